package ace.flight.navigation;

/** Rate-limited speed command that follows a target speed. */
public final class FixedWingSpeedReference {
    private double time = Double.NaN;
    private double command = Double.NaN;

    public FixedWingSpeedReference() {
    }

    public FixedWingSpeedReference(FixedWingSpeedReference other) {
        this.time = other.time;
        this.command = other.command;
    }

    /** Advances the command toward the target; restarts from the actual speed after a gap. */
    public double update(FixedWingGuidance.Settings settings, double actualSpeed,
                         double target, double now) {
        // Without a demand the target is passed through with no rate limit.
        if (settings.demand() == null) return target;
        double dt = now - time;
        // Restarts from actual speed on the first call, a backward time step, or a gap over 0.25
        // s.
        if (!Double.isFinite(command) || !Double.isFinite(dt) || dt < 0.0D || dt > 0.25D) {
            command = Math.max(0.0D, actualSpeed);
            dt = 0.0D;
        }
        command = FixedWingSegmentSpeed.slew(settings,
                command, Math.max(0.0D, target), 0.0D, dt);
        time = now;
        return command;
    }
}
