/*
 * Lifecycle phases a navigation task reports in its snapshots.
 */
package ace.flight.navigation;

public enum NavigationTaskPhase {
    READY,
    STARTING,
    RUNNING,
    HOLDING,
    PREEMPTED,
    BLOCKED,
    PAUSED,
    COMPLETED,
    WAITING_REFERENCE
}
