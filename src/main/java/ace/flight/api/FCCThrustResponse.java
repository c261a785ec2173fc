/*
 * Holds one thruster's force envelope, sanitizes the four inputs on construction, and converts a
 * requested force into a throttle fraction, so that commandCapacity is the largest force that
 * throttleForForce can still represent.
 */
package ace.flight.api;

/**
 * Thrust response envelope of one thruster. Forces are clamped to finite non-negative values,
 * envelope and throttle limit to [0, 1].
 */
public record FCCThrustResponse(double fullThrottleForce,
                                double planningEnvelope,
                                double throttleLimit,
                                double currentForce) {

    public static final FCCThrustResponse UNAVAILABLE = new FCCThrustResponse(0, 0, 0, 0);

    /**
     * Any non-finite input, including positive infinity, becomes zero rather than being capped.
     */
    public FCCThrustResponse {
        fullThrottleForce = positive(fullThrottleForce);
        planningEnvelope = fraction(planningEnvelope);
        throttleLimit = fraction(throttleLimit);
        currentForce = positive(currentForce);
    }

    public double commandCapacity() {
        return fullThrottleForce * planningEnvelope * throttleLimit;
    }

    /**
     * Example: a force of 1000, an envelope of 0.8 and a limit of 0.5 give 800 uncapped. A request
     * of 200 yields a throttle of 0.25. A request of 600 would need 0.75, so it caps at 0.5, which
     * matches the capacity of 400.
     */
    public float throttleForForce(double magnitude) {
        double uncappedForce = fullThrottleForce * planningEnvelope;
        // Negligible or invalid requests map to zero throttle.
        return uncappedForce > 1.0e-9
                && Double.isFinite(magnitude)
                && magnitude > 1.0e-9
                ? (float) Math.min(throttleLimit, magnitude / uncappedForce) : 0;
    }

    private static double positive(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double fraction(double value) {
        return Math.min(1.0, positive(value));
    }
}
