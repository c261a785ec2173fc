/*
 * Estimates how long a lateral cross-track error takes to settle by simulating a rate-limited
 * second-order response, and returns positive infinity when it cannot settle. Both entry points go
 * through predict. predict steps position and lateral velocity with a midpoint rule and requires
 * the settled test to hold without a break for the response time or the dwell, whichever is
 * longer. It then bounds the result below by closed-form scrub and straightening times computed
 * from the initial state.
 */
package ace.flight.navigation;

/** Bounded second-order settling horizon for a dynamic fixed-wing exit. */
final class FixedWingRunwaySettling {
    /**
     * Caps the simulated horizon. With response 1 s and capture time 2 s the step is 1/24 s,
     * giving about 85 s.
     */
    private static final int MAX_STEPS = 2048;
    private FixedWingRunwaySettling() {}

    static double seconds(double cross, double lateralVelocity, double response, double captureTime,
                          double scrubGain, double maxTurnAcceleration, double interceptSpeed,
                          double geometricTolerance, double headingTolerance) {
        return seconds(cross, lateralVelocity, response, captureTime, scrubGain, maxTurnAcceleration,
                interceptSpeed, geometricTolerance, headingTolerance, 0.25D);
    }

    static double seconds(double cross, double lateralVelocity, double response, double captureTime,
                          double scrubGain, double maxTurnAcceleration, double interceptSpeed,
                          double geometricTolerance, double headingTolerance, double maximumStep) {
        // With zero dwell, the settled state only has to hold for one response time.
        return predict(cross, lateralVelocity, response, captureTime, scrubGain, maxTurnAcceleration,
                interceptSpeed, geometricTolerance, headingTolerance, maximumStep, 0.0D);
    }

    /** Also requires the settled state to hold for at least the given dwell. */
    static double secondsIncludingDwell(double cross, double lateralVelocity, double response,
            double captureTime, double scrubGain, double maxTurnAcceleration, double interceptSpeed,
            double geometricTolerance, double headingTolerance, double hold) {
        return predict(cross, lateralVelocity, response, captureTime, scrubGain, maxTurnAcceleration,
                interceptSpeed, geometricTolerance, headingTolerance, 0.25D, hold);
    }

    private static double predict(double cross, double lateralVelocity, double response, double captureTime,
            double scrubGain, double maxTurnAcceleration, double interceptSpeed, double geometricTolerance,
            double headingTolerance, double maximumStep, double hold) {
        // Any non-finite input (caught through the sum) or any non-positive time, gain, tolerance
        // or step makes the horizon infinite.
        if (!Double.isFinite(cross + lateralVelocity + response + captureTime + scrubGain
                + maxTurnAcceleration + interceptSpeed + geometricTolerance + headingTolerance
                + maximumStep + hold) || response <= 0.0D
                || captureTime <= 0.0D || scrubGain <= 0.0D || maxTurnAcceleration < 0.0D
                || interceptSpeed < 0.0D || geometricTolerance <= 0.0D || headingTolerance <= 0.0D
                || maximumStep <= 0.0D || hold < 0.0D) {
            return Double.POSITIVE_INFINITY;
        }
        // Without turn or intercept authority nothing moves the state, so only an already settled
        // state returns a finite time, response plus hold.
        if (maxTurnAcceleration <= 1.0E-9D || interceptSpeed <= 1.0E-9D) {
            return Math.abs(lateralVelocity) <= 1.0E-9D && Math.abs(cross) <= geometricTolerance
                    ? response + hold : Double.POSITIVE_INFINITY;
        }
        // At least 24 steps per shortest time constant, and never longer than maximumStep.
        double dt = Math.min(maximumStep, Math.min(response, captureTime) / 24.0D);
        double quiet = 0.0D;
        double time = 0.0D;
        double x = cross;
        double v = lateralVelocity;
        for (int sample = 0; sample < MAX_STEPS; sample++) {
            double target = target(x, v, captureTime, scrubGain, maxTurnAcceleration, interceptSpeed);
            // Lateral acceleration chases the policy velocity with time constant response and is
            // clamped to ±maxTurnAcceleration.
            double crossAcceleration = clamp((target - v) / response, maxTurnAcceleration);
            // Midpoint step: re-evaluate the policy at the half interval.
            double halfX = x + v * dt * 0.5D;
            double halfV = v + crossAcceleration * dt * 0.5D;
            double halfTarget = target(halfX, halfV, captureTime, scrubGain, maxTurnAcceleration, interceptSpeed);
            crossAcceleration = clamp((halfTarget - halfV) / response, maxTurnAcceleration);
            x += v * dt + 0.5D * crossAcceleration * dt * dt;
            v += crossAcceleration * dt;
            time += dt;
            if (!Double.isFinite(x + v)) return Double.POSITIVE_INFINITY;

            // Where the cross offset would end if v were held for one response and then braked at
            // full turn acceleration, with the braking term signed by v.
            double remaining = x + v * response + Math.copySign(v * v / (2.0D * maxTurnAcceleration), v);
            boolean settled = Math.abs(x) <= geometricTolerance
                    && Math.abs(v) <= headingTolerance
                    && Math.abs(remaining) <= geometricTolerance;
            // quiet counts only consecutive settled time; one unsettled step resets it to zero.
            quiet = settled ? quiet + dt : 0.0D;
            if (quiet + 1.0E-9D >= Math.max(response, hold)) {
                // scrub is response plus the time to brake the initial lateral velocity down to
                // tolerance. Example: v 3, tolerance 0.5, acceleration 2 and response 1 give 2.25
                // s. straightened is the time to fly the initial predicted stopping offset back
                // inside tolerance at intercept speed.
                double scrub = response + Math.max(0.0D, Math.abs(lateralVelocity) - headingTolerance)
                        / maxTurnAcceleration;
                double stoppingCross = cross + lateralVelocity * response
                        + Math.copySign(lateralVelocity * lateralVelocity / (2.0D * maxTurnAcceleration),
                        lateralVelocity);
                double straightened = Math.max(0.0D, Math.abs(stoppingCross) - geometricTolerance)
                        / interceptSpeed;
                return Math.max(time, Math.max(scrub, straightened) + hold);
            }
        }
        // Reached only when the state never settles long enough within the step budget.
        return Double.POSITIVE_INFINITY;
    }

    private static double clamp(double value, double maximum) {
        return Math.max(-maximum, Math.min(maximum, value));
    }

    private static double target(double cross, double lateralVelocity, double captureTime,
                                 double scrubGain, double maxTurnAcceleration, double interceptSpeed) {
        // Policy velocity: close the offset over captureTime and damp the current velocity. The
        // change is then limited to what maxTurnAcceleration can achieve in captureTime and capped
        // at ±interceptSpeed.
        double target = -cross / captureTime - scrubGain * lateralVelocity;
        target = Math.max(lateralVelocity - maxTurnAcceleration * captureTime, Math.min(
                lateralVelocity + maxTurnAcceleration * captureTime, target));
        return clamp(target, interceptSpeed);
    }
}
