/*
 * Judges allocation results for recovering a rotating body's attitude, working in angular
 * acceleration obtained by applying the inverse inertia to torques. residual and angularCost score
 * how far the achieved angular acceleration falls from the target, with extra weight when a spin
 * is not braked enough. admissible accepts a candidate only if its force, forward motion, braking,
 * predicted spin and angular cost are no worse than an anchor result beyond fixed margins.
 */
package ace.flight.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AttitudeRecovery {
    public static final double VELOCITY_ERROR_ACCELERATION_ALLOWANCE = 4.0;
    public static final double REVERSE_ACCELERATION_ALLOWANCE = 1.0;

    private final Matrix3d inverseInertia;
    private final Vector3d omega;
    private final double mass;

    public AttitudeRecovery(Matrix3dc inertia, Vector3dc omega, double mass) {
        // Rejects near-singular inertia (determinant at most 1e-9) so the inverse stays usable;
        // all inputs are copied.
        if (inertia == null || !new Matrix3d(inertia).isFinite() || inertia.determinant() <= 1e-9
                || omega == null || !new Vector3d(omega).isFinite()
                || !Double.isFinite(mass) || mass <= 0.0) {
            throw new IllegalArgumentException("Invalid recovery body state");
        }
        this.inverseInertia = new Matrix3d(inertia).invert();
        this.omega = new Vector3d(omega);
        this.mass = mass;
    }

    public Vector3d acceleration(double[] torque) {
        return inverseInertia.transform(new Vector3d(torque));
    }

    public boolean active(AllocationResult anchor) {
        Vector3d requested = acceleration(anchor.targetTorque());
        double error = acceleration(anchor.actualTorque()).sub(requested).length();
        // Recovery applies only when achieved and requested angular acceleration differ by more
        // than 0.12, and the body either spins faster than 0.1 or requests more than 0.25.
        return error > 0.12 && (omega.length() > 0.1 || requested.length() > 0.25);
    }

    public double[] residual(AllocationResult result) {
        Vector3d desired = acceleration(result.targetTorque());
        Vector3d actual = acceleration(result.actualTorque());
        double[] residual = new double[6];
        for (int i = 0; i < 3; i++) {
            double w = omega.get(i);
            double a = actual.get(i);
            double d = desired.get(i);
            residual[i] = a - d;
            // When an axis spins above 0.05 and the target opposes that spin, too little braking
            // adds a second term weighted by 2 in the squared cost. Example: w = 1, d = -2, a = -1
            // gives 1 + 2 = 3, while over-braking at a = -3 gives only 1.
            if (Math.abs(w) > 0.05 && w * d < 0.0) {
                double shortfall = Math.max(0.0, Math.signum(w) * (a - d));
                residual[i + 3] = Math.sqrt(2.0) * shortfall;
            }
        }
        return residual;
    }

    public double angularCost(AllocationResult result) {
        double cost = 0.0;
        for (double value : residual(result)) cost += value * value;
        return cost;
    }

    public double cost(AllocationResult result) {
        return angularCost(result);
    }

    public boolean admissible(AllocationResult candidate, AllocationResult anchor, FlapWrenchSafety.Limits limits) {
        Vector3d f = new Vector3d(candidate.actualForce());
        Vector3d original = new Vector3d(anchor.actualForce());
        Vector3d requested = new Vector3d(anchor.targetForce());
        if (!f.isFinite() || !new Vector3d(candidate.actualTorque()).isFinite()) return false;

        // The upward force may drop at most max(0.5, a quarter of weight) below the lower of the
        // anchor's and the requested values; a weight of 10 allows 2.5.
        double supportFloor = Math.min(original.dot(limits.up()), requested.dot(limits.up()))
                - Math.max(0.5, 0.25 * limits.weight());
        if (f.dot(limits.up()) < supportFloor - 1e-8) return false;

        // Force error, both overall and along forward, may grow by at most mass times 4 over the
        // anchor's error.
        if (f.distance(requested) > original.distance(requested) + mass * VELOCITY_ERROR_ACCELERATION_ALLOWANCE + 1e-8) return false;
        Vector3d error = new Vector3d(f).sub(requested);
        Vector3d oldError = new Vector3d(original).sub(requested);
        if (Math.abs(error.dot(limits.forward())) > Math.abs(oldError.dot(limits.forward())) + mass * VELOCITY_ERROR_ACCELERATION_ALLOWANCE + 1e-8) return false;
        double desiredForward = limits.netForward(anchor.targetForce());
        // When the target asks for net forward below -1, the candidate may not push forward more
        // than the larger of the anchor's net forward and mass times 1.
        if (desiredForward < -REVERSE_ACCELERATION_ALLOWANCE
                && limits.netForward(candidate.actualForce())
                > Math.max(limits.netForward(anchor.actualForce()), mass * REVERSE_ACCELERATION_ALLOWANCE) + 1e-8) return false;

        // Predicted angular velocity a quarter second ahead.
        Vector3d next = acceleration(candidate.actualTorque()).mul(0.25).add(omega);
        Vector3d oldNext = acceleration(anchor.actualTorque()).mul(0.25).add(omega);
        Vector3d desiredNext = acceleration(anchor.targetTorque()).mul(0.25).add(omega);
        // Squared spin, and squared distance to the desired spin, may each exceed the anchor's
        // value by at most 0.04.
        if (next.lengthSquared() > Math.max(oldNext.lengthSquared(), desiredNext.lengthSquared()) + 0.04) return false;
        if (next.distanceSquared(desiredNext) > oldNext.distanceSquared(desiredNext) + 0.04) return false;

        // Finally, the angular cost must not rise above the anchor's.
        return angularCost(candidate) <= angularCost(anchor) + 1e-8;
    }
}
