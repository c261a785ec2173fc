/*
 * Computes how much torque propulsion may impose on the craft, then shrinks that torque as other
 * controls take over. propulsionTorque spreads the requested force over fixed-direction rows that
 * have no aerodynamic sample and point along the request, and it sums the torques from their arms.
 * allowance takes that torque and scales it down as counter-torque authority, forward speed and
 * spin rate grow. It then caps the angular acceleration the scaled torque would cause through the
 * inverse inertia.
 */
package ace.flight.physics;

import java.util.List;
import java.util.Objects;

import org.joml.Matrix3d;
import org.joml.Vector3d;

public final class FixedWingLaunchAssist {
    public static final double MAX_REQUEST_FRACTION = 0.35;
    public static final double MAX_ANGULAR_ACCELERATION = 0.35;
    public static final double FADE_START_SPEED = 6.0;
    public static final double FADE_END_SPEED = 14.0;

    private FixedWingLaunchAssist() {}

    public static Vector3d propulsionTorque(
        List<IntegratedSailAerodynamics.Sample> samples, double[][] arms, double[][] directions,
        double[] maxima, double[] cones, double[] requestedForce
    ) {
        // Rows that have a sample are excluded below, yet the method still needs at least one
        // sample present; an empty or all-null list gives zero torque.
        if (samples.stream().noneMatch(Objects::nonNull)) return new Vector3d();
        Vector3d demand = new Vector3d(requestedForce);
        double length = demand.length();
        if (!demand.isFinite() || length < 1.0e-6) return new Vector3d();
        demand.div(length);
        double stable = 0.0;
        // A row counts only if it has no sample, a zero cone, and a direction within about 18
        // degrees of the unit demand (dot above 0.95, for unit directions). stable is the total
        // non-negative capacity of those rows.
        for (int index = 0; index < arms.length; index++) {
            if (samples.get(index) == null && cones[index] < 1.0e-8 && new Vector3d(directions[index]).dot(demand) > 0.95) {
                stable += Math.max(0.0, maxima[index]);
            }
        }
        if (stable < 1.0e-6) return new Vector3d();

        Vector3d torque = new Vector3d();
        for (int index = 0; index < arms.length; index++) {
            if (samples.get(index) == null && cones[index] < 1.0e-8 && new Vector3d(directions[index]).dot(demand) > 0.95) {
                // Each qualifying row takes the same fraction of its own maximum, so shares follow
                // capacity and add up to the requested magnitude, capped at full capacity; a
                // request of 50 against a capacity of 200 loads each row to 25 percent.
                double force = Math.min(1.0, length / stable) * Math.max(0.0, maxima[index]);
                torque.add(new Vector3d(arms[index]).cross(new Vector3d(directions[index]).mul(force)));
            }
        }
        return torque;
    }

    public static Vector3d allowance(
        Vector3d propulsionTorque, double counterTorqueAuthority, double forwardSpeed,
        Vector3d angularVelocity, Matrix3d inertia
    ) {
        if (!propulsionTorque.isFinite() || !angularVelocity.isFinite() || !Double.isFinite(forwardSpeed)
            || !Double.isFinite(counterTorqueAuthority) || !inertia.isFinite()
            || Math.abs(inertia.determinant()) < 1.0e-9) return new Vector3d();
        double required = propulsionTorque.length();
        if (required < 1.0e-6) return new Vector3d();
        // Each factor falls from 1 to 0. lift reaches 0 once authority matches the required
        // torque, speed fades between 6 and 14 (a speed of 10 gives 0.5), and spin fades between
        // 15 and 45 degrees per second.
        double lift = 1.0 - smooth(Math.max(0.0, counterTorqueAuthority) / required);
        double speed = 1.0 - smooth((Math.abs(forwardSpeed) - FADE_START_SPEED) / (FADE_END_SPEED - FADE_START_SPEED));
        double spin = 1.0 - smooth((angularVelocity.length() - Math.toRadians(15.0)) / Math.toRadians(30.0));
        Vector3d allowance = new Vector3d(propulsionTorque).mul(MAX_REQUEST_FRACTION * lift * speed * spin);
        // Above the limit the whole vector is scaled, so its direction is kept and only its size
        // shrinks.
        double acceleration = new Matrix3d(inertia).invert().transform(new Vector3d(allowance)).length();
        if (!Double.isFinite(acceleration)) return new Vector3d();
        if (acceleration > MAX_ANGULAR_ACCELERATION) allowance.mul(MAX_ANGULAR_ACCELERATION / acceleration);
        return allowance;
    }

    /**
     * Clamped smoothstep: inputs outside 0..1 saturate, and 0.5 maps to 0.5.
     */
    private static double smooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value * value * (3.0 - 2.0 * value);
    }
}
