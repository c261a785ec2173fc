/*
 * Advances a bank angle toward a target with a second-order response whose rate, acceleration and
 * jerk are capped, splitting each step into slices of at most 25 ms. The returned State carries
 * angle, rate and acceleration into the next call.
 */
package ace.flight.control;

/** Deterministic jerk- and rate-limited bank command (radians, radians/second²). */
public final class BoundedBankTrajectory {
    private BoundedBankTrajectory() {}

    public record State(double angle, double rate, double acceleration) {}

    public static double frequency(double acceleration) {
        // Natural frequency that reaches the acceleration limit at a 2 degree error, capped at 3;
        // an acceleration of 1 gives sqrt(1 / 0.0349) ≈ 5.35, which is clamped to 3.
        return Math.min(3.0, Math.sqrt(Math.max(0.0, acceleration) / Math.toRadians(2.0)));
    }

    public static State step(State state, double target, double targetRate,
            double rateLimit, double accelerationLimit, double bankLimit, double dt) {
        double angle = clamp(state.angle(), -bankLimit, bankLimit);
        double rate = state.rate();
        double alpha = clamp(state.acceleration(), -accelerationLimit, accelerationLimit);
        target = clamp(target, -bankLimit, bankLimit);
        // A non-finite, non-positive or oversized step (over 0.25 s) keeps angle and rate and
        // drops only the acceleration.
        if (!Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) {
            return new State(angle, rate, 0.0);
        }
        if (rateLimit <= 1.0e-9 || accelerationLimit <= 1.0e-9) {
            return new State(angle, 0.0, 0.0);
        }

        double wn = frequency(accelerationLimit);
        // Jerk is eight times the acceleration limit, so swinging from zero to full acceleration
        // takes 1/8 s.
        double jerk = accelerationLimit * 8.0;
        for (double remaining = dt; remaining > 1.0e-9;) {
            double h = Math.min(0.025, remaining);
            double error = target - angle;
            double goal = wn * wn * error + 2.0 * wn
                    * (clamp(targetRate, -rateLimit, rateLimit) - rate);
            double closing = rate * Math.signum(error);
            double ramp = accelerationLimit / jerk;
            // safe is the largest closing rate that can still be stopped within the remaining
            // error when braking must first ramp up at the jerk limit; closing faster brakes at
            // full acceleration.
            double safe = Math.sqrt(accelerationLimit * accelerationLimit * ramp * ramp
                    + 2.0 * accelerationLimit * Math.abs(error))
                    - accelerationLimit * ramp;
            if (closing > safe && Math.abs(error) > 0.001) goal = -Math.signum(rate) * accelerationLimit;
            if (Math.abs(rate) > rateLimit) goal = -Math.signum(rate) * accelerationLimit;
            goal = clamp(goal, -accelerationLimit, accelerationLimit);
            alpha += clamp(goal - alpha, -jerk * h, jerk * h);
            // A rate already past the limit may only come back toward the limit and never
            // overshoots it; otherwise the rate is clamped to ±rateLimit.
            double next = rate > rateLimit ? Math.max(rateLimit, rate + Math.min(0.0, alpha) * h)
                    : rate < -rateLimit ? Math.min(-rateLimit, rate + Math.max(0.0, alpha) * h)
                    : clamp(rate + alpha * h, -rateLimit, rateLimit);
            // Trapezoidal integration: the angle moves by the average of old and new rate over the
            // slice.
            angle += 0.5 * (rate + next) * h;
            rate = next;
            if (angle >= bankLimit || angle <= -bankLimit) {
                angle = clamp(angle, -bankLimit, bankLimit);
                // At the bank limit a rate pushing further outward is zeroed together with
                // acceleration, while a rate heading back inward is kept.
                if (angle * rate > 0.0) {
                    rate = 0.0;
                    alpha = 0.0;
                }
            }
            remaining -= h;
        }
        // Snaps exactly onto the target once nearly settled with no target rate, so repeated calls
        // reach a fixed point.
        if (Math.abs(angle - target) < 0.00001 && Math.abs(rate) < 0.00003
                && Math.abs(alpha) < 0.00009 && Math.abs(targetRate) < 1.0e-9) {
            return new State(target, 0.0, 0.0);
        }
        return new State(angle, rate, alpha);
    }

    private static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }
}
