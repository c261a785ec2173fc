package ace.flight.physics;

/** Control-response evidence for usable braking authority in one pitch direction. */
public final class DirectionalBrakingFeedback {
    private static final double MAX_AGE_SECONDS = 1.0;

    private DirectionalBrakingFeedback() {}

    /** Expiring achieved braking, rising conservatively and falling quickly to its limit. */
    public record Estimate(double acceleration, double exposureSeconds, double ageSeconds) {}

    public record State(Estimate positive, Estimate negative) {
        public static State empty() {
            return new State(null, null);
        }

        /** Returns whichever is lower: configured braking or recently observed zero-clamped braking. */
        public double limit(double configured, double motionSign) {
            double observed = observed(motionSign);
            return Double.isFinite(observed) ? Math.min(configured, observed) : configured;
        }

        public double observed(double motionSign) {
            // A motion sign of exactly zero reads the positive estimate.
            Estimate value = motionSign >= 0.0 ? positive : negative;
            // Below 0.05 s of accumulated braking exposure, or above one second of age, the
            // estimate is ignored and NaN is returned.
            return value != null && value.exposureSeconds() >= 0.05 && value.ageSeconds() <= MAX_AGE_SECONDS
                    ? value.acceleration()
                    : Double.NaN;
        }
    }

    /**
     * @param beforeRate rate observed at the beginning of the completed tick
     * @param afterRate rate observed at the end
     * @param acceptedCommand signed command accepted for the tick
     * @param configuredLimit configured braking limit
     * @param deltaSeconds elapsed time for the completed tick
     */
    public static State observe(
        State previous,
        double beforeRate,
        double afterRate,
        double acceptedCommand,
        double configuredLimit,
        double deltaSeconds
    ) {
        // Any non-finite input, a non-positive limit, or a tick longer than 0.25 s clears both
        // directions instead of keeping stale evidence.
        if (
            !Double.isFinite(beforeRate) || !Double.isFinite(afterRate) || !Double.isFinite(acceptedCommand) ||
                !Double.isFinite(configuredLimit) || configuredLimit <= 0.0 || !Double.isFinite(deltaSeconds) ||
                deltaSeconds <= 0.0 || deltaSeconds > 0.25
        ) return State.empty();

        // Estimates age by the tick length whether or not this tick produces a new observation, so
        // evidence that is not renewed expires after one second.
        Estimate positive = decay(previous.positive(), deltaSeconds);
        Estimate negative = decay(previous.negative(), deltaSeconds);
        double magnitude = Math.abs(beforeRate);
        // Only counts ticks that are already rotating noticeably and whose command opposes that
        // rotation by more than 0.03; any other tick just ages the estimates.
        if (magnitude > 0.03 && Math.signum(beforeRate) * acceptedCommand < -0.03) {
            // Positive value means that this input actually reduced the existing rate.
            double observed = Math.max(0.0, -Math.signum(beforeRate) * (afterRate - beforeRate) / deltaSeconds);
            // The rate's sign before the tick picks the direction, so a command braking a positive
            // rate updates the positive estimate.
            if (beforeRate > 0.0) positive = update(positive, observed, configuredLimit, deltaSeconds);
            else negative = update(negative, observed, configuredLimit, deltaSeconds);
        }
        return new State(positive, negative);
    }

    private static Estimate decay(Estimate value, double deltaSeconds) {
        // Drops the estimate once its age would pass one second, so the state never carries an
        // expired value.
        if (value == null || value.ageSeconds() + deltaSeconds > MAX_AGE_SECONDS) return null;
        return new Estimate(value.acceleration(), value.exposureSeconds(), value.ageSeconds() + deltaSeconds);
    }

    private static Estimate update(Estimate old, double observed, double configuredLimit, double deltaSeconds) {
        // A first observation starts from the configured limit, so the estimate only falls from
        // there and never rises above the limit.
        double previous = old == null ? configuredLimit : Math.min(configuredLimit, old.acceleration());
        double target = Math.min(configuredLimit, observed);
        // Shortfalls are adopted quickly; improvements converge more slowly.
        double tau = target < previous ? 0.10 : 2.0;
        // Example: at a 0.05 s tick, a shortfall moves about 39% of the gap per tick, while an
        // improvement moves only about 2.5%.
        double alpha = 1.0 - Math.exp(-deltaSeconds / tau);
        return new Estimate(
            previous + (target - previous) * alpha,
            (old == null ? 0.0 : old.exposureSeconds()) + deltaSeconds,
            0.0);
    }
}
