/*
 * A process-wide on/off flag for altitude-hold diagnostics, made volatile so a change on one
 * thread is seen by the others.
 */
package ace.flight.physics;

public final class AltitudeHoldDiagnostics {
    private static volatile boolean enabled;

    private AltitudeHoldDiagnostics() {
    }

    public static boolean isEnabled() {
        return AltitudeHoldDiagnostics.enabled;
    }

    public static void setEnabled(final boolean enabled) {
        AltitudeHoldDiagnostics.enabled = enabled;
    }
}
