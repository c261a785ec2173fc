/*
 * Deferred action an accepted NavigationPortResult runs on commit; NOOP does nothing.
 */
package ace.flight.navigation;

@FunctionalInterface
public interface NavigationPortCommit {
	NavigationPortCommit NOOP = () -> {
	};

	void commit();
}
