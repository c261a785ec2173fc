/*
 * Searches for sail coefficients in [0,1] that a caller's preference rule favours. It combines an
 * expensive full evaluation (solve) with a cheaper prediction (predict) made against fixed
 * actuator results. The initial vector and the all-zero vector are fully evaluated first. Then up
 * to three passes each run a per-coefficient grid and bisection sweep, followed by a shared-offset
 * search, all scored by cached predictions. Each completed pass ends with one full evaluation of
 * the swept vector, which becomes the best result if preferred and supplies the actuator results
 * the next pass predicts against.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class AssembledSailAllocation {
    private AssembledSailAllocation() {}

    /**
     * Immutable holder: coefficients are cloned on the way in and out, so the search can keep
     * mutating its working array without altering a stored result.
     */
    public record Result(double[] coefficients, JointAerodynamicAllocation.Evaluation evaluation) {
        public Result {
            coefficients = coefficients.clone();
        }

        @Override
        public double[] coefficients() {
            return coefficients.clone();
        }
    }

    public static Result solve(
            double[] initial,
            double[] force,
            double[] torque,
            boolean torquePriority,
            Function<double[], JointAerodynamicAllocation.Evaluation> solve,
            BiFunction<double[], AllocationResult, JointAerodynamicAllocation.Evaluation> predict
    ) {
        double[] u = initial.clone();
        Result best = new Result(u, solve.apply(u));
        // With no coefficients there is nothing to search, so the initial full evaluation is
        // returned.
        if (u.length == 0) return best;

        // All-zero coefficients are a fallback candidate; when the initial vector is already zero
        // its evaluation is reused instead of solving twice.
        Result zero = Arrays.equals(u, new double[u.length])
                ? best
                : new Result(new double[u.length], solve.apply(new double[u.length]));
        if (prefer(zero.evaluation, best.evaluation, force, torque, torquePriority)) best = zero;

        u = best.coefficients();
        AllocationResult engines = best.evaluation.actuators();
        // At most three passes; predictions depend on the actuator results of the latest full
        // solve, so each pass rebuilds its cache against them.
        for (int pass = 0; pass < 3; pass++) {
            double[] passStart = u.clone();
            SweepPredictions predictions = new SweepPredictions(predict, engines);
            // Per-coefficient coarse grid search followed by bisection-style refinement.
            for (int index = 0; index < u.length; index++) {
                double selected = u[index];
                // The baseline is the current value, so the grid only replaces it when a grid
                // point is preferred over it.
                JointAerodynamicAllocation.Evaluation selectedEvaluation = predictions.at(u);
                for (int grid = 0; grid <= 8; grid++) {
                    // Nine grid points: 0, 0.125, 0.25, up to 1.
                    u[index] = grid / 8.0;
                    JointAerodynamicAllocation.Evaluation trial = predictions.at(u);
                    if (prefer(trial, selectedEvaluation, force, torque, torquePriority)) {
                        selected = u[index];
                        selectedEvaluation = trial;
                    }
                }

                // Refinement probes the best value by plus and minus 0.125, then 0.0625, down to
                // 0.125/256 after nine halvings, clamping to [0,1]; the anchor is fixed before
                // both signs so both trials probe the same centre.
                double radius = 0.125;
                for (int refinement = 0; refinement < 9; refinement++) {
                    double anchor = selected;
                    for (int sign : new int[] {-1, 1}) {
                        u[index] = Math.max(0.0, Math.min(1.0, anchor + sign * radius));
                        JointAerodynamicAllocation.Evaluation trial = predictions.at(u);
                        if (prefer(trial, selectedEvaluation, force, torque, torquePriority)) {
                            selected = u[index];
                            selectedEvaluation = trial;
                        }
                    }
                    radius *= 0.5;
                }
                // Writes back the winner, because the last trial left u[index] at a probe value.
                u[index] = selected;
            }

            // Search for a common offset applied to all coefficients at once.
            double[] anchor = u.clone();
            // The shift starts at radius 1 and halves twelve times, so it can reach about plus or
            // minus 2 and settles to within 1/2048; each coefficient is clamped separately, so a
            // large shift can saturate some at 0 or 1 while others still move.
            double shift = 0.0;
            double radius = 1.0;
            JointAerodynamicAllocation.Evaluation collective = predictions.at(u);
            for (int refinement = 0; refinement < 12; refinement++) {
                double center = shift;
                for (int sign : new int[] {-1, 1}) {
                    double trialShift = center + sign * radius;
                    for (int i = 0; i < u.length; i++) {
                        u[i] = Math.max(0.0, Math.min(1.0, anchor[i] + trialShift));
                    }
                    JointAerodynamicAllocation.Evaluation trial = predictions.at(u);
                    if (prefer(trial, collective, force, torque, torquePriority)) {
                        shift = trialShift;
                        collective = trial;
                    }
                }
                radius *= 0.5;
            }
            // Reapplies the chosen shift because the last probe left u at a trial value; a shift
            // of zero restores the swept vector.
            for (int i = 0; i < u.length; i++) u[i] = Math.max(0.0, Math.min(1.0, anchor[i] + shift));

            // Nothing moved in this pass, so another full solve would repeat the previous one;
            // stop early.
            if (Arrays.equals(u, passStart)) break;

            Result candidate = new Result(u, solve.apply(u));
            if (prefer(candidate.evaluation, best.evaluation, force, torque, torquePriority)) best = candidate;
            // The next pass predicts around this candidate's actuators even when the candidate
            // lost to best.
            engines = candidate.evaluation.actuators();
        }
        return best;
    }

    /**
     * Per-pass memo of predictions, valid only because engines stays fixed for the pass; the
     * sweeps revisit points such as the unchanged vector at the start of each refinement.
     */
    private static final class SweepPredictions {
        private final BiFunction<double[], AllocationResult, JointAerodynamicAllocation.Evaluation> predict;
        private final AllocationResult engines;
        private final Map<Coefficients, JointAerodynamicAllocation.Evaluation> values = new HashMap<>();

        SweepPredictions(
                BiFunction<double[], AllocationResult, JointAerodynamicAllocation.Evaluation> predict,
                AllocationResult engines
        ) {
            this.predict = predict;
            this.engines = engines;
        }

        JointAerodynamicAllocation.Evaluation at(double[] u) {
            Coefficients key = new Coefficients(u);
            JointAerodynamicAllocation.Evaluation cached = values.get(key);
            if (cached != null) return cached;
            JointAerodynamicAllocation.Evaluation result = predict.apply(u, engines);
            values.put(key, result);
            return result;
        }
    }

    private record Coefficients(double[] values) {
        private Coefficients {
            // Copies the array because callers keep mutating u after a lookup; without the copy a
            // stored key would change and its map entry would be lost.
            values = values.clone();
        }

        /**
         * The record's generated equals and hashCode would compare the array by identity, so these
         * compare contents instead.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Coefficients key && Arrays.equals(values, key.values);
        }
    }

    private static boolean prefer(
            JointAerodynamicAllocation.Evaluation trial,
            JointAerodynamicAllocation.Evaluation previous,
            double[] force,
            double[] torque,
            boolean torquePriority
    ) {
        // Torque-priority mode uses the flap-planning rule with an angle term that is always zero;
        // otherwise the joint allocation's own rule decides.
        return torquePriority
                ? TorquePriorityFlapPlanning.prefer(trial, previous, force, torque, angles -> 0.0)
                : JointAerodynamicAllocation.prefer(trial, previous);
    }
}
