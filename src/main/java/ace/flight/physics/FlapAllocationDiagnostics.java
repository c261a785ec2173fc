/*
 * Holds one process-wide on/off flag for flap allocation diagnostics; it is volatile, so a change
 * made on one thread is seen by readers on others.
 */
package ace.flight.physics;

/**
 * Global switch for flap allocation diagnostics.
 */
public final class FlapAllocationDiagnostics {
    private static volatile boolean enabled;

    private FlapAllocationDiagnostics() {}

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
