/*
 * Turns a profile sink rate into a commanded vertical speed, one update per step. Each update
 * softens the descent while the heading error is predicted to grow, and learns how fast the
 * aircraft actually recovers from sinking. Near the ground it limits the sink to what that
 * recovery can still arrest above the clearance height. State carries between calls: reset starts
 * fresh, pauseObservation drops the last sample, and the copy constructor lets a copy be advanced
 * separately.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Stateful descent limiter: reduces the commanded sink while the heading error is growing and
 * flares before the ground using the observed recovery acceleration.
 */
final class FixedWingLandingDescent {
    /**
     * Contact sink the flare aims for while settling; otherwise it aims for zero.
     */
    static final double TOUCHDOWN_SINK = 0.8;

    private double headingScale = 1.0;
    /**
     * NaN until the first update seeds it from the budget acceleration.
     */
    private double recoveryAcceleration = Double.NaN;
    /**
     * Previous vertical speed and target; NaN in either blocks the recovery measurement on the
     * next update.
     */
    private double lastVertical = Double.NaN;
    private double lastTarget = Double.NaN;
    private double flareHeight;
    private double predictedHeading;
    private boolean flaring;

    FixedWingLandingDescent() {
    }

    FixedWingLandingDescent(FixedWingLandingDescent other) {
        headingScale = other.headingScale;
        recoveryAcceleration = other.recoveryAcceleration;
        lastVertical = other.lastVertical;
        lastTarget = other.lastTarget;
        flareHeight = other.flareHeight;
        predictedHeading = other.predictedHeading;
        flaring = other.flaring;
    }

    static double planningAcceleration(FixedWingGuidance.Settings settings, double airspeed) {
        return FixedWingLandingBudget.plan(settings, airspeed).acceleration();
    }

    void reset() {
        headingScale = 1.0;
        lastTarget = Double.NaN;
        lastVertical = Double.NaN;
        recoveryAcceleration = Double.NaN;
        predictedHeading = 0.0;
        flareHeight = 0.0;
        flaring = false;
    }

    double update(double dt, FixedWingGuidance.Settings settings, double airspeed,
            double naturalHeight, double vertical, double heading, double relativeYawRate,
            double profileSink) {
        return update(dt, settings, airspeed, naturalHeight, vertical, heading,
                relativeYawRate, profileSink, false);
    }

    /** While settling, the flare aims at the touchdown sink instead of zero. */
    double update(double dt, FixedWingGuidance.Settings settings, double airspeed,
            double naturalHeight, double vertical, double heading, double relativeYawRate,
            double profileSink, boolean settle) {
        return update(dt, FixedWingLandingBudget.plan(settings, airspeed), naturalHeight, vertical,
                heading, relativeYawRate, profileSink, settle ? TOUCHDOWN_SINK : 0.0);
    }

    double update(double dt, FixedWingLandingBudget budget, double naturalHeight, double vertical,
            double heading, double relativeYawRate, double profileSink, double contactSink) {
        double reserveAcceleration = budget.acceleration();
        if (!Double.isFinite(recoveryAcceleration)) {
            recoveryAcceleration = reserveAcceleration;
        }
        // Measures only when the last sample was sinking faster than 0.5 and the last target asked
        // for at least 0.5 more upward speed, so an arrest was in progress.
        if (dt > 0.0 && Double.isFinite(lastVertical) && Double.isFinite(lastTarget)
                && lastVertical < -0.5 && lastTarget > lastVertical + 0.5) {
            // The measured rate is clamped to [0.3, budget] and blended in with a 0.5 s time
            // constant, so dt 0.1 moves it 20% of the way.
            double measured = Math.max(0.3, Math.min(reserveAcceleration,
                    (vertical - lastVertical) / dt));
            recoveryAcceleration += (measured - recoveryAcceleration) * Math.min(1.0, dt / 0.5);
        }
        double responseSeconds = budget.responseSeconds();
        // Heading error predicted one response time ahead, counting only yaw rate that increases
        // it.
        predictedHeading = heading + Math.max(0.0, relativeYawRate) * responseSeconds;
        // Ramps from 0 at 3 degrees to 1 at 5 degrees. Above 0.5 degrees per second of yaw rate,
        // this lowers the target scale to as little as 0.5.
        double cutWindow = Math.max(0.0, Math.min(1.0,
                (predictedHeading - Math.toRadians(3.0)) / Math.toRadians(2.0)));
        double receding = relativeYawRate > Math.toRadians(0.5) ? 1.0 - 0.5 * cutWindow : 1.0;
        // The scale slews by at most dt per update.
        headingScale += Math.max(-dt, Math.min(dt, receding - headingScale));
        // Only descent targets are scaled; climb or zero targets pass through unchanged.
        double target = profileSink < 0.0 ? profileSink * headingScale : profileSink;

        double fallingRate = Math.max(0.0, -vertical);
        FixedWingLandingBudget recovery = budget.observed(recoveryAcceleration);
        // Arrest height uses the budget limited to the learned recovery.
        flareHeight = recovery.arrestHeight(fallingRate, contactSink);
        // Flares only above ground, when falling faster than 0.5 and already within the arrest
        // height.
        flaring = naturalHeight > 0.0 && fallingRate > 0.5 && naturalHeight <= flareHeight;
        if (flaring) {
            double flareSink = recovery.safeSink(naturalHeight, fallingRate, contactSink);
            // Both values are negative, so Math.max keeps the shallower sink.
            target = Math.max(target, -flareSink);
        }

        lastVertical = vertical;
        lastTarget = target;
        return target;
    }

    /** Drops the last sample so the next update does not measure recovery across a gap. */
    void pauseObservation() {
        lastTarget = Double.NaN;
        lastVertical = Double.NaN;
    }

    boolean flaring() {
        return flaring;
    }

    String telemetry() {
        return String.format(Locale.ROOT,
                "descentReserve=(headingScale=%.3f,predictedHeading=%.2f,flareHeight=%.2f," +
                "recoveryAcceleration=%.3f,flaring=%s)",
                headingScale, Math.toDegrees(predictedHeading), flareHeight,
                recoveryAcceleration, flaring);
    }
}
