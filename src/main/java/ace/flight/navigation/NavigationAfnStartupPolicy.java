/*
 * Decides whether a game tick still falls inside a fixed startup grace window after a recorded
 * start tick.
 */
package ace.flight.navigation;

public final class NavigationAfnStartupPolicy {
    public static final long GRACE_TICKS = 40L;

    private NavigationAfnStartupPolicy() {
    }

    /**
     * Long.MIN_VALUE means no start was recorded; with start 100, ticks 100 to 139 are within
     * grace, while 140 and anything before 100 are not.
     */
    public static boolean withinGrace(long startedGameTime, long gameTime) {
        return startedGameTime != Long.MIN_VALUE
                && gameTime >= startedGameTime
                && gameTime - startedGameTime < GRACE_TICKS;
    }
}
