package ace.flight.physics;

import ace.flight.control.FlightControllerState;

import org.joml.Vector3dc;

/**
 * Conservative settling time of the independently bounded world-velocity loops.  Only axes that the
 * forward vector actually uses contribute, so a demand along x never charges inactive y/z loops.
 */
public final class FixedWingVelocityResponse {
    private FixedWingVelocityResponse() {}

    public record Axis(boolean enabled, double kp, double kd) {
        /** Settling-time estimate from the loop gains; infinite for invalid gains, zero when disabled. */
        double seconds() {
            if (!enabled) return 0.0;
            // A near-zero or non-finite kp would blow up the division, so such gains report an
            // unbounded settling time instead.
            if (!Double.isFinite(kp) || !Double.isFinite(kd) || kp <= 1e-9 || kd < 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            // Example: kp = 2, kd = 0.5 gives 3 * 1.5 / 2 = 2.25 s.  Larger damping lengthens the
            // estimate, a larger kp shortens it.
            return 3.0 * (1.0 + kd) / kp;
        }
    }

    public record Budget(Axis x, Axis y, Axis z) {
        public static final Budget EMPTY = new Budget(new Axis(false, 0, 0), new Axis(false, 0, 0), new Axis(false, 0, 0));

        /**
         * The slowest contributing axis sets the budget; a zero forward vector, or EMPTY, yields
         * 0.
         */
        public double seconds(Vector3dc forward) {
            double result = 0.0;
            if (Math.abs(forward.x()) > 1.0e-8) result = Math.max(result, x.seconds());
            if (Math.abs(forward.y()) > 1.0e-8) result = Math.max(result, y.seconds());
            if (Math.abs(forward.z()) > 1.0e-8) result = Math.max(result, z.seconds());
            return result;
        }
    }

    public static Budget capture(FlightControllerState state) {
        return new Budget(
                new Axis(state.enableVx, state.velocityKpX, state.velocityKdX),
                new Axis(state.enableVy, state.velocityKpY, state.velocityKdY),
                new Axis(state.enableVz, state.velocityKpZ, state.velocityKdZ));
    }
}
