/*
 * Holds one process-wide diagnostics switch; the field is volatile, so a value set on one thread
 * is seen by readers on others.
 */
package ace.flight.physics;

public final class FccDiagnostics {
    private static volatile boolean enabled;

    private FccDiagnostics() {}

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        FccDiagnostics.enabled = enabled;
    }
}
