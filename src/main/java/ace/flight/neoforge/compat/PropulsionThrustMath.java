/*
 * Pure arithmetic for the thrust sampler: it combines multipliers into a coefficient, turns
 * startup progress into an envelope, and finds the throttle fraction a resource can sustain.
 * Non-finite or invalid inputs give 0 instead of letting NaN spread.
 */
package ace.flight.neoforge.compat;

public final class PropulsionThrustMath {
    private PropulsionThrustMath() {
    }

    public static double coefficient(double base_thrust, double atmospheric_factor,
        double fuel_multiplier, double fuel_efficiency, double cluster_multiplier,
        double oxidizer_multiplier) {
        double coefficient = base_thrust * atmospheric_factor * fuel_multiplier * fuel_efficiency *
            cluster_multiplier * oxidizer_multiplier;
        // Any single negative factor zeroes the result, even when an even number of negatives
        // would make the product positive.
        return Double.isFinite(coefficient) && base_thrust >= 0.0 && atmospheric_factor >= 0.0 &&
            fuel_multiplier >= 0.0 && fuel_efficiency >= 0.0 && cluster_multiplier >= 0.0 &&
            oxidizer_multiplier >= 0.0 ? Math.max(0.0, coefficient) : 0.0;
    }

    public static double planningEnvelope(double startup_factor) {
        if (!Double.isFinite(startup_factor))
            return 0.0;
        // Adds 0.1 and clamps into 0.1..1.0. Example: 0.5 gives 0.6, 0 gives 0.1 and 0.95 gives
        // 1.0.
        return Math.max(0.1, Math.min(1.0, startup_factor + 0.1));
    }

    public static double resourceThrottleLimit(double available, double drain_accumulator,
        double full_throttle_rate, int elapsed_ticks, double envelope) {
        if (!Double.isFinite(available) || available <= 0.0 ||
            !Double.isFinite(drain_accumulator) || drain_accumulator < 0.0 ||
            !Double.isFinite(full_throttle_rate) || full_throttle_rate < 0.0 ||
            !Double.isFinite(envelope) || envelope <= 0.0 || elapsed_ticks <= 0)
            return 0.0;
        // A resource that is not consumed puts no limit on the throttle.
        if (full_throttle_rate == 0.0)
            return 1.0;
        // Keep a small reserve so the resource is never drained to exactly zero.
        double reserve = Math.max(0.0001, available * 1.0E-6);
        double allowed = available - drain_accumulator - reserve;
        // Example: available 20, accumulator 10, reserve 0.0001, rate 2, 10 ticks and envelope 1
        // give 9.9999 / 20, about 0.5.
        double drain_per_envelope_unit = full_throttle_rate * elapsed_ticks * envelope;
        return Math.max(0.0, Math.min(1.0, allowed / drain_per_envelope_unit));
    }
}
