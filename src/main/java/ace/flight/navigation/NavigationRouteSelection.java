/*
 * Keeps the waypoint index stepped by input pulses; pending stays true after a step until
 * acknowledge records the index actually in use.
 */
package ace.flight.navigation;

public final class NavigationRouteSelection {
	private int waypointIndex;
	private boolean pending;

	public int waypointIndex() { return waypointIndex; }
	public boolean pending() { return pending; }

	public boolean pulse(int direction, int pathCount, boolean inputActive, boolean risingEdge) {
		// Only an active rising edge with direction -1 or 1 steps; index 2 of 3 paths plus 1
		// returns false and changes nothing.
		if (!inputActive || !risingEdge || pathCount <= 0 || direction != -1 && direction != 1) return false;
		int next = waypointIndex + direction;
		if (next < 0 || next >= pathCount) return false;
		waypointIndex = next;
		pending = true;
		return true;
	}

	public void acknowledge(int actualWaypointIndex) {
		if (actualWaypointIndex < 0) throw new IllegalArgumentException("invalid_waypoint_index");
		waypointIndex = actualWaypointIndex;
		pending = false;
	}

	public void reset() { acknowledge(0); }
}
