/*
 * Limits a yaw target rate so the turn can still stop at the target. allowableRate and
 * stoppingAngle are inverses for one braking deceleration and response delay; plan picks that
 * deceleration and delay from its gains and limits, then scales the capped rate by authority.
 */
package ace.flight.control;

/** Predictive yaw braking envelope. */
public final class YawStoppingEnvelope {
    private static final double FAR_RESPONSE_SECONDS = 0.2;
    private static final double TRANSITION_RADIANS = Math.toRadians(15.0);

    private YawStoppingEnvelope() {
    }

    public record Profile(double targetVelocity, double responseTime, double brakingAcceleration) {
    }

    public static double allowableRate(double angleError, double deceleration, double responseTime) {
        // The negated comparisons also send NaN inputs to zero.
        if (!(deceleration > 1.0E-9) || !(Math.abs(angleError) > 1.0E-12)) return 0.0;
        double responseRate = deceleration * Math.max(0.0, responseTime);
        // Largest v with v*t + v²/(2a) = |error|, written without subtraction; for a = 2, t = 0.5,
        // error = 1 it gives 4/(√5 + 1) ≈ 1.236, and stoppingAngle(1.236, 2, 0.5) ≈ 1.
        double rate = 2.0 * deceleration * Math.abs(angleError)
            / (Math.sqrt(responseRate * responseRate + 2.0 * deceleration * Math.abs(angleError))
            + responseRate);
        return Math.copySign(rate, angleError);
    }

    public static double stoppingAngle(double angularVelocity, double deceleration, double responseTime) {
        if (!(Math.abs(angularVelocity) > 1.0E-12)) return 0.0;
        // No usable deceleration means a moving body cannot be stopped.
        if (!(deceleration > 1.0E-9)) return Double.POSITIVE_INFINITY;
        return Math.abs(angularVelocity) * Math.max(0.0, responseTime)
            + angularVelocity * angularVelocity / (2.0 * deceleration);
    }

    /**
     * Returns the usable yaw target rate. A non-finite braking limit is ignored; a non-finite
     * follower lag counts as the maximum of 0.5 seconds.
     */
    public static Profile plan(
        double angleError,
        double maxRate,
        double maxAcceleration,
        double positionGain,
        double rateDamping,
        double authority,
        double directCommandedDeceleration,
        double followerLagSeconds
    ) {
        double extraLag = Double.isFinite(followerLagSeconds)
            ? clamp(followerLagSeconds, 0.0, 0.5)
            : 0.5;
        double rateLimit = Math.max(0.0, maxRate);
        // Missing gains, limits or error yield a zero target while still reporting a response
        // time.
        if (rateLimit <= 1.0E-9 || positionGain <= 1.0E-9 || rateDamping <= 1.0E-9
            || maxAcceleration <= 1.0E-9 || Math.abs(angleError) <= 1.0E-12) {
            return new Profile(
                0.0,
                Math.max(FAR_RESPONSE_SECONDS, rateDamping / Math.max(positionGain, 1.0E-9)) + extraLag,
                0.0
            );
        }

        // Braking is the smaller of the acceleration limit and the damping needed at the rate
        // limit, further capped by a finite direct command.
        double braking = Math.min(maxAcceleration, rateDamping * rateLimit);
        if (Double.isFinite(directCommandedDeceleration)) {
            braking = Math.min(braking, Math.max(0.0, directCommandedDeceleration));
        }
        if (braking <= 1.0E-9) return new Profile(0.0, FAR_RESPONSE_SECONDS + extraLag, 0.0);

        // Response time blends from the near-rest value toward FAR_RESPONSE_SECONDS as the error grows.
        double farGain = Math.max(FAR_RESPONSE_SECONDS, rateDamping / positionGain);
        double normalizedError = Math.abs(angleError) / TRANSITION_RADIANS;
        double responseTime = FAR_RESPONSE_SECONDS
            + (farGain - FAR_RESPONSE_SECONDS) / (1.0 + normalizedError * normalizedError)
            + extraLag;
        double allowable = Math.abs(allowableRate(angleError, braking, responseTime));
        double rate = Math.copySign(Math.min(rateLimit, allowable), angleError);
        // Authority scales only the target; the reported braking stays unscaled.
        return new Profile(rate * clamp(authority, 0.0, 1.0), responseTime, braking);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
