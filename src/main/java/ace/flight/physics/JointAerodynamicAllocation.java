/*
 * Searches for flap angles that, together with a separate actuator solve for whatever wrench the
 * flaps leave over, best track a target force and torque. Each candidate angle vector is clamped
 * to its bounds and snapped to zero inside the deadzone. The candidate is then scored by
 * predicting the flap wrench, handing the remainder to the actuator solver and summing the squared
 * force and torque residuals. Results are memoized by the clamped angles. A per-axis grid search
 * refines around the current best for up to four passes or 32 distinct evaluations, ranking by
 * tracking error first and engine effort among near-ties.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.joml.Vector3d;

public final class JointAerodynamicAllocation {
    public static final int MAX_PASSES = 4;
    public static final int MAX_EVALUATIONS = 32;
    /**
     * Each axis sweep samples GRID_SEGMENTS + 1 points, both ends of the window included.
     */
    private static final int GRID_SEGMENTS = 4;

    private JointAerodynamicAllocation() {}

    @FunctionalInterface public interface ActuatorSolver {
        AllocationResult solve(double[] force, double[] torque);
        /**
         * Predicts the flap wrench for the angles, then asks solve for only the force and torque
         * the flaps leave uncovered.
         */
        default Evaluation evaluate(double[] force, double[] torque, double[] angles,
                boolean[] engineSlot, Function<double[], SymmetricSailFlapAllocation.Wrench> prediction) {
            SymmetricSailFlapAllocation.Wrench wrench = prediction.apply(angles);
            return evaluated(force, torque, angles, engineSlot, wrench, remaining(force, torque, wrench, this));
        }
    }

    @FunctionalInterface public interface FlapSolver {
        SymmetricSailFlapAllocation.Result solve(double[] force, double[] torque);
    }

    public record Evaluation(SymmetricSailFlapAllocation.Result flaps,
            AllocationResult actuators, double error, double engineEffort) {}

    public record Result(SymmetricSailFlapAllocation.Result flaps, AllocationResult actuators,
            double initialError, double error, int passes, int evaluations,
            double initialEngineEffort, double engineEffort) {}

    public static Result solve(double[] targetForce, double[] targetTorque,
            double[] initialAngles, double[] lowerBounds, double[] upperBounds, double neutralDeadzone,
            boolean[] engineSlots, Function<double[], SymmetricSailFlapAllocation.Wrench> prediction,
            ActuatorSolver actuators) {
        if (initialAngles.length != lowerBounds.length || lowerBounds.length != upperBounds.length) {
            throw new IllegalArgumentException("Flap bound count");
        }
        for (int i = 0; i < lowerBounds.length; i++) {
            if (!Double.isFinite(lowerBounds[i]) || !Double.isFinite(upperBounds[i])
                    || lowerBounds[i] > upperBounds[i])
                throw new IllegalArgumentException("Invalid flap bounds");
        }
        // Keyed by Arrays.toString of the clamped angles, so trials that clamp or snap to the same
        // vector cost nothing, and cache.size() is the count of distinct evaluations the budget
        // limits. Insertion order makes the initial evaluation the first entry, which select falls
        // back to.
        Map<String, Evaluation> cache = new LinkedHashMap<>();
        Function<double[], Evaluation> evaluate = raw -> {
            // Works on a copy, so the caller's arrays and the grid's trial arrays are left
            // unchanged.
            double[] angles = raw.clone();
            for (int i = 0; i < angles.length; i++) {
                angles[i] = Math.max(lowerBounds[i], Math.min(upperBounds[i], angles[i]));
                // Snapping applies only when zero lies within the bounds. For example, with bounds
                // [-30, 30] and a deadzone of 0.5, an angle of 0.3 becomes 0.
                if (lowerBounds[i] <= 0.0 && upperBounds[i] >= 0.0
                        && Math.abs(angles[i]) <= neutralDeadzone)
                    angles[i] = 0.0;
            }
            return cache.computeIfAbsent(Arrays.toString(angles),
                    ignored -> evaluate(targetForce, targetTorque, angles, engineSlots,
                    prediction, actuators));
        };
        Evaluation initial = evaluate.apply(initialAngles);
        Evaluation best = initial;
        int passes;
        // Coarse-to-fine grid search per axis; each pass shrinks the window around the current best.
        for (passes = 0; passes < MAX_PASSES && cache.size() < MAX_EVALUATIONS; passes++) {
            for (int dimension = 0; dimension < initialAngles.length
                    && cache.size() < MAX_EVALUATIONS; dimension++) {
                double[] center = best.flaps().targetAnglesDeg().clone();
                // The window half-width shrinks by a factor of four each pass. With bounds [-20,
                // 20], pass 1 gives span 10, so a center of 5 samples -5, 0, 5, 10 and 15. Pass 0
                // ignores span and sweeps the full range.
                double span = (upperBounds[dimension] - lowerBounds[dimension]) / Math.pow(GRID_SEGMENTS, passes);
                double minimum = passes == 0 ? lowerBounds[dimension]
                        : Math.max(lowerBounds[dimension], center[dimension] - span);
                double maximum = passes == 0 ? upperBounds[dimension]
                        : Math.min(upperBounds[dimension], center[dimension] + span);
                for (int segment = 0; segment <= GRID_SEGMENTS && cache.size() < MAX_EVALUATIONS; segment++) {
                    double[] trial = center.clone();
                    trial[dimension] = minimum + (maximum - minimum) * segment / GRID_SEGMENTS;
                    evaluate.apply(trial);
                }
                // The best is reselected after every axis, so the next axis is centered on the
                // improved angles.
                best = select(cache.values());
            }
        }
        // passes is the number of outer passes entered before a limit stopped the loop.
        // evaluations is the number of distinct cached candidates, the initial one included.
        return new Result(best.flaps(), best.actuators(), initial.error(), best.error(), passes,
                cache.size(), initial.engineEffort(), best.engineEffort());
    }

    /**
     * First finds the lowest error. Among evaluations whose error is equivalent to it, it prefers
     * effort lower by more than the tolerance, and on an effort tie, the lower error. If every
     * error is infinite, nothing matches and the first cached entry is returned.
     */
    private static Evaluation select(Collection<Evaluation> evaluations) {
        double minimum = evaluations.stream().mapToDouble(Evaluation::error).min()
                .orElse(Double.POSITIVE_INFINITY);
        Evaluation selected = null;
        for (Evaluation evaluation : evaluations) {
            if (!trackingEquivalent(evaluation.error(), minimum)) continue;
            if (selected == null
                    || evaluation.engineEffort() < selected.engineEffort()
                    - effortTolerance(selected.engineEffort())
                    || Math.abs(evaluation.engineEffort() - selected.engineEffort())
                    <= effortTolerance(selected.engineEffort())
                    && evaluation.error() < selected.error()) {
                selected = evaluation;
            }
        }
        return selected == null ? evaluations.iterator().next() : selected;
    }

    public static boolean trackingEquivalent(double candidate, double reference) {
        // The tolerance is relative, 1e-6 of the smaller value, and becomes absolute 1e-6 below 1.
        // So 100 and 100.00005 are equivalent, since the tolerance is 1e-4. Non-finite values
        // never match.
        return Double.isFinite(candidate) && Double.isFinite(reference)
                && Math.abs(candidate - reference) <= 1.0e-6 * Math.max(1.0, Math.min(candidate, reference));
    }

    /**
     * A non-finite candidate always loses. When errors are equivalent, effort decides if it
     * differs beyond the reference's tolerance. Otherwise, plain lower error wins.
     */
    public static boolean prefer(Evaluation candidate, Evaluation reference) {
        if (!Double.isFinite(candidate.error())) return false;
        if (trackingEquivalent(candidate.error(), reference.error())) {
            if (candidate.engineEffort() < reference.engineEffort()
                    - effortTolerance(reference.engineEffort())) return true;
            if (reference.engineEffort() < candidate.engineEffort()
                    - effortTolerance(reference.engineEffort())) return false;
        }
        return candidate.error() < reference.error();
    }

    private static double effortTolerance(double effort) {
        return 1.0e-6 * Math.max(1.0, effort);
    }

    public static Evaluation evaluate(double[] targetForce, double[] targetTorque,
            double[] angles, boolean[] engineSlots,
            Function<double[], SymmetricSailFlapAllocation.Wrench> prediction,
            ActuatorSolver actuators) {
        return actuators.evaluate(targetForce, targetTorque, angles, engineSlots, prediction);
    }

    public static Evaluation evaluated(double[] targetForce, double[] targetTorque,
            double[] angles, boolean[] engineSlots,
            SymmetricSailFlapAllocation.Wrench wrench, AllocationResult actuators) {
        // Engine effort sums thruster force magnitudes only at indices flagged in engineSlots,
        // iterating over the actuator's thruster count.
        double engineEffort = 0.0;
        for (int i = 0; i < actuators.thrusterForces().length; i++)
            if (engineSlots[i]) engineEffort += actuators.thrusterForceMag(i);
        double error = score(targetForce, targetTorque, wrench, actuators);
        // Non-finite scores become positive infinity so such candidates rank last in select and
        // prefer.
        if (!Double.isFinite(error)) error = Double.POSITIVE_INFINITY;
        if (!Double.isFinite(engineEffort)) engineEffort = Double.POSITIVE_INFINITY;
        return new Evaluation(new SymmetricSailFlapAllocation.Result(angles, wrench),
                actuators, error, engineEffort);
    }

    public static AllocationResult remaining(double[] targetForce, double[] targetTorque,
            SymmetricSailFlapAllocation.Wrench wrench, ActuatorSolver actuators) {
        // The actuators are asked for the target minus the flap wrench, component by component.
        return actuators.solve(subtract(targetForce, array(wrench.force())),
                subtract(targetTorque, array(wrench.torque())));
    }

    public static double score(double[] targetForce, double[] targetTorque,
            SymmetricSailFlapAllocation.Wrench wrench, AllocationResult actuators) {
        Vector3d force = new Vector3d(actuators.actualForce()).add(wrench.force())
                .sub(new Vector3d(targetForce));
        Vector3d torque = new Vector3d(actuators.actualTorque()).add(wrench.torque())
                .sub(new Vector3d(targetTorque));
        // Force and torque residuals are summed as squared lengths with equal weight.
        return force.lengthSquared() + torque.lengthSquared();
    }

    private static double[] subtract(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] array(Vector3d value) { return new double[]{value.x, value.y, value.z}; }
}
