/*
 * Rate-limits two pitch angles toward their targets on every sample: a nose pitch and a
 * flight-path pitch, each with its own clock state so that they can be updated separately. Each
 * update takes its time step from physical time when both the new and the stored time are
 * non-negative, and from nanosecond stamps when both are negative. Steps that are non-finite,
 * negative or above 0.25 s are dropped. targetPathPitch computes the climb target that callers
 * pass into pathPitch, the limit methods cap the state, levelled tests it, and telemetry reports
 * it in degrees.
 */
package ace.flight.navigation;

import java.util.Locale;

final class FixedWingTakeoffTransition {
    private static final double CLIMB_RATE = Math.toRadians(8.0);
    private static final double LEVEL_RATE = Math.toRadians(12.0);

    private double pitch;
    /**
     * NaN fails both the >= 0 and the < 0 tests, so the first update after construction gets dt 0
     * and leaves the pitch unchanged.
     */
    private double physicalTime = Double.NaN;
    private long sampleNanos;
    private double pathPitch;
    private double targetPathPitch;
    private double pathPhysicalTime = Double.NaN;
    private long pathSampleNanos;

    FixedWingTakeoffTransition() {}

    FixedWingTakeoffTransition(FixedWingTakeoffTransition other) {
        pitch = other.pitch;
        physicalTime = other.physicalTime;
        sampleNanos = other.sampleNanos;
        pathPitch = other.pathPitch;
        targetPathPitch = other.targetPathPitch;
        pathPhysicalTime = other.pathPhysicalTime;
        pathSampleNanos = other.pathSampleNanos;
    }

    double pitch(double target, double physicalTime, long sampleNanos) {
        double dt = physicalTime >= 0.0 && this.physicalTime >= 0.0 ? physicalTime - this.physicalTime
                : physicalTime < 0.0 && this.physicalTime < 0.0 ? (sampleNanos - this.sampleNanos) * 1.0e-9 : 0.0;
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) dt = 0.0;
        this.physicalTime = physicalTime;
        this.sampleNanos = sampleNanos;
        // The step is capped at +8°/s upward and -12°/s downward; with dt 0.1 and a target well
        // above, the pitch rises by 0.8°.
        pitch += Math.max(-LEVEL_RATE * dt, Math.min(CLIMB_RATE * dt, target - pitch));
        return pitch;
    }

    double pathPitch(double target, double physicalTime, long sampleNanos) {
        double dt = physicalTime >= 0.0 && pathPhysicalTime >= 0.0 ? physicalTime - pathPhysicalTime
                : physicalTime < 0.0 && pathPhysicalTime < 0.0 ? (sampleNanos - pathSampleNanos) * 1.0e-9 : 0.0;
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) dt = 0.0;
        pathPhysicalTime = physicalTime;
        pathSampleNanos = sampleNanos;
        targetPathPitch = target;
        // Uses the same asymmetric cap as pitch, but with its own clock, so calls to pitch never
        // shorten this step.
        pathPitch += Math.max(-LEVEL_RATE * dt, Math.min(CLIMB_RATE * dt, target - pathPitch));
        return pathPitch;
    }

    static double targetPathPitch(
        FixedWingGuidance.Settings settings,
        double actualForwardSpeed,
        double horizontalSpeed,
        double remainingHeight
    ) {
        // Below rotation speed (vr, with a 1e-6 tolerance) the target stays level.
        if (actualForwardSpeed + 1.0e-6 < settings.performance().vr()) return 0.0;
        double configured = Math.toRadians(settings.climbDegrees());
        // The time allowed to reach the climb is at least 2 s; a 15° climb gives 15/12 = 1.25 s,
        // which is raised to 2 s.
        double responseSeconds = Math.max(2.0, configured / LEVEL_RATE);
        double height = Math.max(0.0, remainingHeight);
        // The angle aims to gain the remaining height over the distance flown in that time; height
        // 20 at 20 m/s over 2 s gives atan2(20, 40) ≈ 26.6°, then capped at the configured climb.
        return Math.min(configured, Math.atan2(height, Math.max(1.0, horizontalSpeed) * responseSeconds));
    }

    double limitPathPitch(double maximum) {
        return pathPitch = Math.min(pathPitch, maximum);
    }

    boolean levelled() {
        // Counts as levelled once the path pitch is within 0.5° of level, or anywhere below it.
        return pathPitch <= Math.toRadians(0.5);
    }

    String telemetry() {
        return String.format(
            Locale.ROOT,
            "(targetPathPitch=%.2f,pathPitch=%.2f,nosePitch=%.2f)",
            Math.toDegrees(targetPathPitch),
            Math.toDegrees(pathPitch),
            Math.toDegrees(pitch)
        );
    }

    void limitPitch(double maximum) {
        pitch = Math.min(pitch, maximum);
    }
}
