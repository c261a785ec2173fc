/*
 * Guards landing allocations against yaw torque that works against the requested yaw.
 * needsCorrection detects that case. choose blends each thruster force from the normal allocation
 * toward a variable one in eighths, optionally reshaping it through a sail sample, composes the
 * result, and keeps the blend that prefer accepts.
 */
package ace.flight.physics;

import java.util.List;
import java.util.function.Function;

import org.joml.Vector3d;

public final class LandingAllocationSafety {
    private LandingAllocationSafety() {}

    public static boolean needsCorrection(AllocationResult allocation, Vector3d up, double mass) {
        double yaw = new Vector3d(allocation.targetTorque()).dot(up);
        // The yaw demand must exceed max(1, 1% of mass), so mass 500 gives a threshold of 5. The
        // actual yaw must also have the opposite sign.
        return Math.abs(yaw) > Math.max(1.0, mass * 0.01)
                && Math.signum(yaw) * new Vector3d(allocation.actualTorque()).dot(up) < 0.0;
    }

    /**
     * reference is the fixed baseline for the force and transverse-torque checks, while current is
     * the running best used only for the yaw comparison. Any check that fails rejects the
     * candidate.
     */
    public static boolean prefer(AllocationResult candidate, AllocationResult current,
            AllocationResult reference, Vector3d up, Vector3d forward, double mass) {
        for (double v : candidate.actualForce()) if (!Double.isFinite(v)) return false;
        for (double v : candidate.actualTorque()) if (!Double.isFinite(v)) return false;
        double forceSlack = Math.max(1.0, mass * 0.1);
        Vector3d force = new Vector3d(candidate.actualForce());
        Vector3d referenceForce = new Vector3d(reference.actualForce());
        Vector3d referenceTarget = new Vector3d(reference.targetForce());
        // Rejects pushing forward when the reference target asks to brake (forward below -1) and
        // the reference itself produces no forward force.
        if (referenceTarget.dot(forward) < -1.0 && referenceForce.dot(forward) <= 0.0
                && force.dot(forward) > 0.0) return false;
        // Rejects losing more upward force than max(0.5, 2% of mass) relative to the reference.
        if (force.dot(up) < referenceForce.dot(up) - Math.max(0.5, mass * 0.02)) return false;
        if (Math.abs(new Vector3d(candidate.actualForce()).sub(new Vector3d(candidate.targetForce())).dot(forward))
                > Math.abs(new Vector3d(reference.actualForce()).sub(new Vector3d(reference.targetForce())).dot(forward))
                + forceSlack) return false;
        if (AllocationPriority.error(candidate.actualForce(), candidate.targetForce())
                > AllocationPriority.error(reference.actualForce(), reference.targetForce()) + forceSlack) return false;
        Vector3d target = new Vector3d(reference.targetTorque());
        Vector3d errorVector = new Vector3d(candidate.actualTorque()).sub(target);
        Vector3d referenceError = new Vector3d(reference.actualTorque()).sub(target);
        // fma removes the component along up, which is a true projection when up has unit length,
        // leaving the roll/pitch error.
        Vector3d transverse = new Vector3d(errorVector).fma(-errorVector.dot(up), up);
        Vector3d referenceTransverse = new Vector3d(referenceError)
                .fma(-referenceError.dot(up), up);
        if (transverse.length() > referenceTransverse.length() + Math.max(0.1, mass * 0.005))
            return false;
        double yawError = Math.abs(errorVector.dot(up));
        // Comparing against current means each accepted blend must reduce yaw error below the
        // previous pick by at least 1e-6.
        double referenceYaw = Math.abs(new Vector3d(current.actualTorque()).sub(target).dot(up));
        return Double.isFinite(yawError) && yawError < referenceYaw - 1.0e-6;
    }

    public record Choice(AllocationResult variable, AllocationResult composed, double fraction) {}

    public static Choice choose(AllocationResult normal, AllocationResult primaryVariable,
            List<IntegratedSailAerodynamics.Sample> sails, double[][] arms,
            Function<AllocationResult, AllocationResult> compose,
            Vector3d up, Vector3d forward, double mass) {
        // The unblended normal allocation is the fraction-0 starting choice and the baseline for
        // every check.
        AllocationResult reference = compose.apply(normal);
        Choice selected = new Choice(normal, reference, 0.0);
        for (int step = 1; step <= 8; step++) {
            // Fractions run 0.125, 0.25, ... 1.0. A later fraction replaces an earlier one only if
            // it passes prefer against the current choice.
            double fraction = step / 8.0;
            double[][] forces = new double[arms.length][3];
            Vector3d force = new Vector3d(), torque = new Vector3d();
            for (int i = 0; i < arms.length; i++) {
                IntegratedSailAerodynamics.Sample lift = sails.get(i);
                Vector3d engine = new Vector3d(normal.thrusterForces()[i])
                        .lerp(new Vector3d(primaryVariable.thrusterForces()[i]), fraction);
                // When a sail sample exists, the blended force is replaced by the sail's force at
                // the coefficient the sample derives from that force.
                if (lift != null) engine = lift.force(lift.coefficientForForce(engine));
                forces[i] = new double[]{engine.x, engine.y, engine.z};
                force.add(engine);
                torque.add(new Vector3d(arms[i]).cross(engine));
            }
            // Totals are rebuilt from the per-slot forces, and the targets are copied from the
            // normal allocation.
            AllocationResult variable = new AllocationResult(forces,
                    new double[]{force.x, force.y, force.z}, new double[]{torque.x, torque.y, torque.z},
                    normal.targetForce(), normal.targetTorque());
            AllocationResult composed = compose.apply(variable);
            if (prefer(composed, selected.composed(), reference, up, forward, mass))
                selected = new Choice(variable, composed, fraction);
        }
        return selected;
    }
}
