/*
 * Computes one PD step whose derivative state is passed in and returned, so the caller carries the
 * filtered value between ticks.
 */
package ace.flight.control;

/** Stateless PD law in angular-velocity space with a low-pass filtered derivative term. */
public final class RedstoneAngularVelocityPd {
    private RedstoneAngularVelocityPd() {
    }

    public record Output(double acceleration, double filteredDerivative) {
    }

    public static Output step(
        double targetVelocity,
        double currentVelocity,
        double measuredRateDerivative,
        double previousFilteredRateDerivative,
        double kP,
        double kD,
        double dt,
        boolean allowWarmStart
    ) {
        double filtered = 0.0;
        // Without warm start, or with no derivative gain, the filter restarts from zero.
        if (allowWarmStart && kD > 0.0) {
            // With kD 0.5 and dt 0.05, 2*kD*dt is 0.05, raised to 0.10, giving alpha 0.05/0.15 =
            // 1/3.
            double timeConstant = Math.max(0.10, 2.0 * kD * dt);
            double alpha = dt / (timeConstant + dt);
            filtered = previousFilteredRateDerivative
                + alpha * (measuredRateDerivative - previousFilteredRateDerivative);
        }
        return new Output(kP * (targetVelocity - currentVelocity) - kD * filtered, filtered);
    }
}
