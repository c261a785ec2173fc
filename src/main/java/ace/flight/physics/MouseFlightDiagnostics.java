/*
 * Holds a process-wide mouse-flight diagnostics flag that starts off; being volatile, a change
 * made on one thread is seen by the others.
 */
package ace.flight.physics;

/** Opt-in diagnostic switch for mouse flight. */
public final class MouseFlightDiagnostics {
    private static volatile boolean enabled = false;

    private MouseFlightDiagnostics() {}

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
