/*
 * Names the four actions a navigation task can be asked to take.
 */
package ace.flight.navigation;

public enum NavigationTaskAction {
	START,
	PAUSE,
	RESUME,
	CANCEL;
}
