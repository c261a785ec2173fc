package ace.flight.control;

/**
 * Pure helpers for mouse flight that need to remain valid through heading singularities and provide
 * bounded, deterministic control-rate shaping.
 */
public final class MouseFlightControlMath {
    private static final double TWO_PI = Math.PI * 2.0;
    private static final double PI_TIE_EPSILON = 1.0e-10;
    private static final double BANK_GUARD_MARGIN_RADIANS = Math.toRadians(0.25);
    private static final double MIN_BANK_RECOVERY_ZONE_RADIANS = Math.toRadians(0.5);
    private static final double MAX_BANK_RECOVERY_ZONE_RADIANS = Math.toRadians(5.0);
    private static final double BANK_RATE_RECOVERY_SECONDS = 0.20;

    private MouseFlightControlMath() {
    }

    /**
     * Clamp an acceleration so the velocity is driven toward the symmetric envelope of
     * {@code maxVelocity} over a horizon of at least 0.25 seconds.
     */
    public static double limitAngularVelocity(double requestedAcceleration, double velocity,
                                              double maxVelocity, double dt) {
        // Horizon is at least 0.25 s, so a single tick never demands the whole velocity
        // correction; invalid dt uses 0.025.
        double horizon = Math.max(0.25, Double.isFinite(dt) && dt > 0.0 ? dt : 0.025);
        double limit = Math.max(0.0, maxVelocity);
        double lower = (-limit - velocity) / horizon;
        double upper = (limit - velocity) / horizon;
        // Example: max 2, velocity 1, horizon 0.25 gives acceleration limited to [-12, 4].
        return Math.max(lower, Math.min(upper, requestedAcceleration));
    }

    /** Smooth, side-effect-free confidence for deriving heading from horizontal velocity. */
    public static double horizontalHeadingConfidence(double horizontalLength) {
        if (!Double.isFinite(horizontalLength)) {
            return 0.0;
        }
        // Confidence fades in between sin 2° ≈ 0.035 and sin 8° ≈ 0.139 of horizontal length.
        double fadeStart = Math.sin(Math.toRadians(2.0));
        double fadeEnd = Math.sin(Math.toRadians(8.0));
        double t = clamp((horizontalLength - fadeStart) / (fadeEnd - fadeStart), 0.0, 1.0);
        return smoothStep(t);
    }

    /**
     * Select the signed continuous heading nearest to the previous estimate. A wrapped value of +/-pi
     * is a tie, broken by the sign of the previous estimate or, failing that, by the side hint.
     */
    public static double unwrapHeadingNear(double previousUnwrappedRadians, double wrappedRadians,
                                           double turnSidePreference) {
        if (!Double.isFinite(previousUnwrappedRadians) || !Double.isFinite(wrappedRadians)) {
            return 0.0;
        }
        // Shortest signed step from the previous continuous heading.
        double delta = wrapToPi(wrappedRadians - previousUnwrappedRadians);
        // An exact half-turn is ambiguous; it is resolved toward the previous heading's sign, then
        // the hint, then positive.
        if (Math.abs(Math.abs(delta) - Math.PI) <= PI_TIE_EPSILON) {
            double preferred = nonZeroSign(previousUnwrappedRadians, nonZeroSign(turnSidePreference, 1.0));
            delta = Math.copySign(Math.PI, preferred);
        }
        return previousUnwrappedRadians + delta;
    }

    public static double resolveInitialHeading(double wrappedRadians, double turnSidePreference) {
        if (!Double.isFinite(wrappedRadians)) {
            return 0.0;
        }
        if (Math.abs(Math.abs(wrappedRadians) - Math.PI) <= PI_TIE_EPSILON) {
            // A wrapped ±pi start takes the side hint's sign, defaulting to +pi.
            return Math.copySign(Math.PI, nonZeroSign(turnSidePreference, 1.0));
        }
        return wrappedRadians;
    }

    /**
     * Bound an automatic bank command so the roll rate can still be braked before the bank limit
     * within the acceleration and rate limits.
     */
    public static double limitAutomaticBankAcceleration(double requestedAcceleration, double actualBankRadians,
                                                        double rollVelocity, double maxBankRadians,
                                                        double maxAcceleration, double maxVelocity,
                                                        double timeStep) {
        if (!Double.isFinite(requestedAcceleration) || !Double.isFinite(actualBankRadians)
                || !Double.isFinite(rollVelocity)
                || !Double.isFinite(maxBankRadians) || !Double.isFinite(maxAcceleration)
                || !Double.isFinite(maxVelocity) || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) {
            // Invalid input or a tiny step returns the request unchanged.
            return requestedAcceleration;
        }

        double accelerationLimit = Math.max(0.0, Math.abs(maxAcceleration));
        if (accelerationLimit <= 1.0e-9) {
            return 0.0;
        }

        double configuredBankLimit = Math.abs(maxBankRadians);
        // Effective limit is shrunk by at most 0.25° or 10% of the limit, e.g. 30° becomes 29.75°.
        double guardMargin = Math.min(BANK_GUARD_MARGIN_RADIANS, configuredBankLimit * 0.10);
        double bankLimit = Math.max(0.0, configuredBankLimit - guardMargin);
        double velocityLimit = Math.max(0.0, Math.abs(maxVelocity));
        double requested = clamp(requestedAcceleration, -accelerationLimit, accelerationLimit);
        // Recovery zone is a quarter of the limit, kept within 0.5° to 5°.
        double recoveryZone = MouseFlightControlMath.clamp(configuredBankLimit * 0.25,
                MIN_BANK_RECOVERY_ZONE_RADIANS, MAX_BANK_RECOVERY_ZONE_RADIANS);

        // Past the guarded limit, a push back toward level is forced, growing smoothly to full
        // acceleration across the recovery zone.
        if (actualBankRadians > bankLimit + 1.0e-12) {
            double recovery = accelerationLimit
                    * smoothStep(clamp((actualBankRadians - bankLimit) / recoveryZone, 0.0, 1.0));
            requested = Math.min(requested, -recovery);
        } else if (actualBankRadians < -bankLimit - 1.0e-12) {
            double recovery = accelerationLimit
                    * smoothStep(clamp((-bankLimit - actualBankRadians) / recoveryZone, 0.0, 1.0));
            requested = Math.max(requested, recovery);
        }

        double upperMargin = Math.max(0.0, bankLimit - actualBankRadians);
        double lowerMargin = Math.max(0.0, bankLimit + actualBankRadians);
        // Outward roll rates are capped so braking can still stop before the guarded limit.
        double upperVelocity = Math.min(velocityLimit, safeOutwardVelocity(upperMargin, accelerationLimit, timeStep));
        double lowerVelocity = -Math.min(velocityLimit, safeOutwardVelocity(lowerMargin, accelerationLimit, timeStep));

        // A rate already beyond the safe band is pulled back over a softer recovery time instead of a single tick.
        double softRateRecoveryTime = Math.max(timeStep, BANK_RATE_RECOVERY_SECONDS);
        double lowerRateRecoveryTime = rollVelocity < lowerVelocity ? softRateRecoveryTime : timeStep;
        double upperRateRecoveryTime = rollVelocity > upperVelocity ? softRateRecoveryTime : timeStep;
        double lowerAcceleration = Math.max(-accelerationLimit, (lowerVelocity - rollVelocity) / lowerRateRecoveryTime);
        double upperAcceleration = Math.min(accelerationLimit, (upperVelocity - rollVelocity) / upperRateRecoveryTime);
        // Bounds can cross when the rate is outside the band; then full acceleration back toward
        // the band wins.
        if (lowerAcceleration <= upperAcceleration) {
            return clamp(requested, lowerAcceleration, upperAcceleration);
        }
        if (rollVelocity > upperVelocity) {
            return -accelerationLimit;
        }
        if (rollVelocity < lowerVelocity) {
            return accelerationLimit;
        }
        return requested;
    }

    /**
     * Largest outward rate that can still be braked within {@code remainingAngle} at {@code maxAcceleration},
     * allowing one {@code timeStep} of delay.
     */
    private static double safeOutwardVelocity(double remainingAngle, double maxAcceleration, double timeStep) {
        if (remainingAngle <= 0.0) {
            return 0.0;
        }
        // Solves v·t + v²/(2a) = angle for v, allowing one step of reaction, e.g. a=1, t=0.05,
        // angle=0.1 gives ≈0.40.
        return Math.max(0.0, Math.sqrt(maxAcceleration * maxAcceleration * timeStep * timeStep
                + 2.0 * maxAcceleration * remainingAngle) - maxAcceleration * timeStep);
    }

    private static double wrapToPi(double angle) {
        // Java % keeps the dividend's sign, so both directions are corrected into [-pi, pi].
        double wrapped = angle % TWO_PI;
        if (wrapped > Math.PI) {
            wrapped -= TWO_PI;
        }
        if (wrapped < -Math.PI) {
            wrapped += TWO_PI;
        }
        return wrapped;
    }

    private static double nonZeroSign(double value, double fallback) {
        // Values within 1e-12 of zero count as zero and defer to the fallback.
        return Math.abs(value) > 1.0e-12 ? Math.signum(value) : Math.signum(fallback);
    }

    /**
     * Cubic ease with zero slope at 0 and 1; expects input already clamped to [0, 1].
     */
    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
