/*
 * Holds a process-wide switch for balloon diagnostics. It is volatile, so a change made on one
 * thread is seen by the others.
 */
package ace.flight.compat;

public final class BalloonDiagnostics {
    private static volatile boolean enabled;

    private BalloonDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        BalloonDiagnostics.enabled = enabled;
    }
}
