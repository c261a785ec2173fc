/*
 * Judges and chooses actuator allocations against an anchor, which is the composed result of the
 * normal allocation. admissible applies ordered gates on braking, recovery, finiteness, upward
 * support, force error, forward tracking and per-axis torque. prefer ranks admissible candidates
 * by opposition and then torque error, or by recovery cost and then force error while recovery is
 * active. choose blends thruster forces between the normal and torque allocations at 24 fractions,
 * composes each blend and keeps the one prefer ranks highest.
 */
package ace.flight.physics;

import java.util.List;
import java.util.function.Function;

import org.joml.Vector3d;

/**
 * Physical admissibility for the composed actuator system.
 * It does not choose by a weighted scalar: opposition is compared first, support must
 * be conservative, and tracking must not worsen materially. Torque error decides only
 * among otherwise equal admissible candidates.
 */
public final class FlapWrenchSafety {
    private FlapWrenchSafety() {}
    public record Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery,
                         boolean groundRoll, double forwardNeutralForce) {
        public Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery, boolean groundRoll) {
            this(up, forward, weight, recovery, groundRoll, 0.0);
        }
        public Limits(Vector3d up, Vector3d forward, double weight) { this(up, forward, weight, null); }
        public Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery) {
            this(up, forward, weight, recovery, false);
        }
        public Limits {
            // Invalid or near-zero vectors become zero vectors, so every projection on them is
            // zero.
            up = unit(up); forward = unit(forward);
            weight = Double.isFinite(weight) ? Math.max(0.0, weight) : 0.0;
            if (!Double.isFinite(forwardNeutralForce)) {
                throw new IllegalArgumentException("Invalid forward force frame");
            }
        }
        /** Returns a copy that treats the given forward force as neutral. */
        public Limits withForwardNeutralForce(double force) {
            return new Limits(up, forward, weight, recovery, groundRoll, force);
        }
        /** Forward component of the force, less the neutral forward force. */
        public double netForward(double[] force) {
            // Reads the first three entries of the force.
            return new Vector3d(force).dot(forward) - forwardNeutralForce;
        }
        private static Vector3d unit(Vector3d v) {
            return v == null || !v.isFinite() || v.lengthSquared() <= 1.0e-12
                    ? new Vector3d() : new Vector3d(v).normalize();
        }
        /**
         * Example: a weight of 200 gives a force margin of 20 and a support margin of 4; a weight
         * of zero gives 1 and 0.5.
         */
        double forceMargin() { return Math.max(1.0, weight * 0.10); }
        double supportMargin() { return Math.max(0.5, weight * 0.02); }
    }

    public static double opposition(AllocationResult r) {
        double sum = 0.0;
        for (int k = 0; k < 3; ++k) {
            double target = r.targetTorque()[k], actual = r.actualTorque()[k];
            if (!Double.isFinite(target) || !Double.isFinite(actual)) return Double.POSITIVE_INFINITY;
            // Axes with a target magnitude of 0.5 or less are ignored.
            if (Math.abs(target) <= 0.5) continue;
            // Only the part of actual that pushes against the target's sign beyond 0.05 counts:
            // target 3 with actual -1 adds 0.95 squared.
            double opposed = Math.max(0.0, -Math.signum(target) * actual - 0.05);
            sum += opposed * opposed;
        }
        return Math.sqrt(sum);
    }

    public static boolean needsCorrection(AllocationResult r) { return opposition(r) > 1.0e-6; }

    public static boolean admissible(AllocationResult candidate, AllocationResult anchor, Limits limits) {
        // Ground-roll braking is checked before recovery delegation, so it also binds recovery
        // candidates.
        if (limits.groundRoll() && !preservesBraking(candidate, anchor, limits)) return false;
        if (limits.recovery() != null && limits.recovery().active(anchor)) {
            return limits.recovery().admissible(candidate, anchor, limits);
        }
        for (double x : candidate.actualForce()) if (!Double.isFinite(x)) return false;
        for (double x : candidate.actualTorque()) if (!Double.isFinite(x)) return false;
        Vector3d f = new Vector3d(candidate.actualForce());
        Vector3d before = new Vector3d(anchor.actualForce());
        Vector3d requested = new Vector3d(anchor.targetForce());
        // Example: current up-force 100, requested 120 and margin 4 require at least 96.
        double minimumSupport = Math.min(before.dot(limits.up()), requested.dot(limits.up())) - limits.supportMargin();
        if (f.dot(limits.up()) < minimumSupport - 1.0e-8) return false;
        // The candidate's force error may exceed the anchor's by at most the force margin.
        if (AllocationPriority.error(candidate.actualForce(), anchor.targetForce())
                > AllocationPriority.error(anchor.actualForce(), anchor.targetForce())
                + limits.forceMargin() + 1.0e-8) return false;
        if (!preservesBraking(candidate, anchor, limits)) return false;
        if (Math.abs(new Vector3d(f).sub(requested).dot(limits.forward()))
                > Math.abs(new Vector3d(before).sub(requested).dot(limits.forward()))
                + limits.forceMargin() + 1.0e-8) return false;
        for (int k = 0; k < 3; ++k) {
            double target = anchor.targetTorque()[k];
            // Example: a target of 10 allows 0.15 more error on that axis than the anchor has.
            double allowance = 0.05 + 0.01 * Math.abs(target);
            if (Math.abs(candidate.actualTorque()[k] - target)
                    > Math.abs(anchor.actualTorque()[k] - target) + allowance + 1.0e-8) return false;
        }
        return true;
    }

    /** While braking is requested, the candidate must not gain forward drive. */
    private static boolean preservesBraking(AllocationResult candidate, AllocationResult anchor, Limits limits) {
        double requested = limits.netForward(anchor.targetForce());
        double before = limits.netForward(anchor.actualForce());
        double after = limits.netForward(candidate.actualForce());
        // The candidate must keep at least the weaker of the requested and current braking.
        double ceiling = Math.min(0.0, Math.max(requested, before));
        // Applies only when braking is requested: requested -50 and current -20 cap the candidate
        // at -20, while requested -50 and current +10 cap it at 0.
        return !(requested < -1.0e-8 && after > ceiling + 1.0e-8);
    }

    public static boolean prefer(AllocationResult candidate, AllocationResult previous, AllocationResult anchor, Limits limits) {
        if (!admissible(candidate, anchor, limits)) return false;
        if (limits.recovery() != null && limits.recovery().active(anchor)) {
            double c = limits.recovery().cost(candidate), p = limits.recovery().cost(previous);
            // Recovery cost decides unless it ties within 1e-8; then lower force error wins.
            return Math.abs(c - p) > 1.0e-8 ? c < p : AllocationPriority.error(candidate.actualForce(), anchor.targetForce())
                    < AllocationPriority.error(previous.actualForce(), anchor.targetForce()) - 1.0e-8;
        }
        // Ties within 1e-6 fall through to torque error, and a candidate must be better by more
        // than 1e-6 to replace the previous one.
        double a = opposition(candidate), b = opposition(previous);
        if (a < b - 1.0e-6) return true;
        if (a > b + 1.0e-6) return false;
        return AllocationPriority.error(candidate.actualTorque(), anchor.targetTorque())
                < AllocationPriority.error(previous.actualTorque(), anchor.targetTorque()) - 1.0e-6;
    }

    public record Choice(AllocationResult variable, AllocationResult composed, double fraction, boolean unresolvedOpposition) {}

    /**
     * Sweeps per-thruster forces between the normal and torque allocations, composes each
     * candidate, and keeps the best admissible one. Geometry is supplied by the caller.
     */
    public static Choice choose(AllocationResult normal, AllocationResult torque,
                                List<IntegratedSailAerodynamics.Sample> samples, double[][] arms,
                                Function<AllocationResult, AllocationResult> compose, Limits limits) {
        AllocationResult anchor = compose.apply(normal);
        Choice best = new Choice(normal, anchor, 0, needsCorrection(anchor));
        // Without opposition and outside recovery, the normal allocation is returned unchanged at
        // fraction 0.
        if (!needsCorrection(anchor) && (limits.recovery() == null || !limits.recovery().active(anchor))) return best;
        for (int step = 1; step <= 24; ++step) {
            // The first eight steps probe small fractions finely; the rest cover the full range.
            double fraction = step <= 8 ? step / 128.0 : (step - 7) / 17.0;
            double[][] forces = new double[arms.length][3];
            Vector3d f = new Vector3d(), t = new Vector3d();
            for (int i = 0; i < arms.length; ++i) {
                // samples and the thruster forces of both allocations must have at least
                // arms.length entries.
                IntegratedSailAerodynamics.Sample sample = samples.get(i);
                Vector3d value;
                // Without a sample, the two force vectors are interpolated linearly.
                if (sample == null) {
                    value = new Vector3d(normal.thrusterForces()[i]).lerp(new Vector3d(torque.thrusterForces()[i]), fraction);
                } else {
                    // With a sample, the blend is taken on the coefficient the sample assigns to
                    // each force, and the sample then returns the force for the blended
                    // coefficient.
                    double u0 = sample.coefficientForForce(new Vector3d(normal.thrusterForces()[i]));
                    double u1 = sample.coefficientForForce(new Vector3d(torque.thrusterForces()[i]));
                    value = sample.force(u0 + (u1 - u0) * fraction);
                }
                forces[i] = new double[]{value.x, value.y, value.z};
                f.add(value);
                // Torque sums arm cross force over the thrusters.
                t.add(new Vector3d(arms[i]).cross(value));
            }
            AllocationResult variable = new AllocationResult(forces, array(f), array(t), normal.targetForce(), normal.targetTorque());
            AllocationResult composed = compose.apply(variable);
            // Each blend competes with the best so far, while admissibility is always judged
            // against the anchor.
            if (prefer(composed, best.composed(), anchor, limits)) best = new Choice(variable, composed, fraction, needsCorrection(composed));
        }
        return best;
    }

    /**
     * Adds the flaps' predicted wrench to the actuator totals and labels the result with the given
     * force and torque as targets; thruster forces are passed through.
     */
    public static AllocationResult composed(JointAerodynamicAllocation.Evaluation e, double[] force, double[] torque) {
        Vector3d f = new Vector3d(e.actuators().actualForce()).add(e.flaps().predictedWrench().force());
        Vector3d t = new Vector3d(e.actuators().actualTorque()).add(e.flaps().predictedWrench().torque());
        return new AllocationResult(e.actuators().thrusterForces(), array(f), array(t), force, torque);
    }

    private static double[] array(Vector3d v) { return new double[]{v.x, v.y, v.z}; }
}
