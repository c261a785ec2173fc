/*
 * Plans one flap-angle command that the servos can reach within the current control step,
 * searching candidate angle sets under a fixed budget of evaluations. solve clips each goal to a
 * rate-limited window with step and reachable, evaluates angle sets through a memoizing cache, and
 * records plans in a local Search whose best field every stage reads and updates. The stages run
 * in a fixed order: preferred and all-zero goals, bounded refinement, optional braking refinement,
 * single-axis probes, their combination, then pairwise probes. prefer and afterGuards compare or
 * fall back between evaluations under the same admissibility limits.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

/** One-command angle planner for finite-rate servo trajectories. */
public final class ReachableFlapPlanning {
    /**
     * Caps the dt that step will honour and is the lookahead time for each goal's future position.
     */
    public static final double HORIZON_SECONDS = 0.5;
    /**
     * Shorter step used for the all-zero goal, the tighter refinement box and the short-trajectory
     * test in plan selection.
     */
    public static final double UNLOADING_STEP_SECONDS = 0.05;
    /**
     * Budget of distinct angle sets per solve call; the cache size counts how much of it has been
     * spent.
     */
    public static final int MAX_EVALUATIONS = 64;

    private ReachableFlapPlanning() {
    }

    /**
     * Maximum travel in one step: the rate is capped at 24 and dt at the horizon; a negative or
     * non-finite rate or a non-positive dt gives zero. Example: rate 30 and dt 0.02 give 0.48;
     * rate 10 and dt 1 give 10 × 0.5 = 5.
     */
    public static double step(double rate, double dt) {
        return !Double.isFinite(rate) || rate < 0 || !Double.isFinite(dt) || dt <= 0
                ? 0
                : Math.min(24.0, rate)
                * Math.min(dt, HORIZON_SECONDS);
    }

    public static double[] reachable(double[] target, double[] current, double[] rate, double dt,
                                     double[] minimum, double[] maximum) {
        double[] out = target.clone();
        // The loop runs over target's length, so the other arrays must be at least that long.
        for (int i = 0; i < out.length; i++) {
            double span = step(rate[i], dt);
            // The rate window is applied first and the bounds last, so the bounds win. Example:
            // current 5, span 2, target 10, maximum 6 gives 7 from the window, then 6.
            out[i] = Math.max(minimum[i], Math.min(maximum[i],
                    Math.max(current[i] - span, Math.min(current[i] + span, out[i]))));
        }
        return out;
    }

    /**
     * Same plan with braking optimization turned off.
     */
    public static JointAerodynamicAllocation.Result solve(double[] force, double[] torque,
                                                          double[] current, double[] preferred,
                                                          double[] minimum, double[] maximum,
                                                          double[] rate, double dt,
                                                          boolean[] groups,
                                                          Function<double[], SymmetricSailFlapAllocation.Wrench> wind,
                                                          JointAerodynamicAllocation.ActuatorSolver solver,
                                                          FlapWrenchSafety.Limits limits,
                                                          int rotation) {
        return solve(force, torque, current, preferred, minimum, maximum, rate, dt, groups,
                wind, solver, limits, rotation, false);
    }

    /** Plans the next reachable flap command, also scoring where each goal leads after the planning horizon. */
    public static JointAerodynamicAllocation.Result solve(double[] force, double[] torque,
                                                          double[] current, double[] preferred,
                                                          double[] minimum, double[] maximum,
                                                          double[] rate, double dt,
                                                          boolean[] groups,
                                                          Function<double[], SymmetricSailFlapAllocation.Wrench> wind,
                                                          JointAerodynamicAllocation.ActuatorSolver solver,
                                                          FlapWrenchSafety.Limits limits,
                                                          int rotation,
                                                          boolean allowBraking) {
        int n = current.length;
        if (preferred.length != n || minimum.length != n || maximum.length != n
                || rate.length != n) throw new IllegalArgumentException("Flap bounds size");
        // A non-finite rate is not rejected here because step already treats it as zero travel.
        for (int i = 0; i < n; i++) {
            if (!Double.isFinite(current[i]) || !Double.isFinite(minimum[i])
                    || !Double.isFinite(maximum[i]) || minimum[i] > maximum[i])
                throw new IllegalArgumentException("Flap bounds");
        }
        // Keys are Arrays.toString of the angles, so angle sets with equal values share one entry;
        // insertion order is kept.
        Map<String, JointAerodynamicAllocation.Evaluation> cache = new LinkedHashMap<>();
        Function<double[], JointAerodynamicAllocation.Evaluation> evaluate = angles -> {
            String key = Arrays.toString(angles);
            // A cached hit is returned even after the budget is spent; only new angle sets are
            // refused, with null, which every caller checks.
            if (cache.containsKey(key)) return cache.get(key);
            if (cache.size() >= MAX_EVALUATIONS) return null;
            JointAerodynamicAllocation.Evaluation result =
                    JointAerodynamicAllocation.evaluate(force, torque, angles, groups, wind, solver);
            cache.put(key, result);
            return result;
        };
        // The live command is the first cache entry and the baseline for admissibility and
        // tracking tests.
        JointAerodynamicAllocation.Evaluation initial = evaluate.apply(current.clone());
        AllocationResult initialWrench = FlapWrenchSafety.composed(initial, force, torque);
        // Recovery mode needs a recovery policy that is active for the live wrench; it changes
        // scoring and turns off effort-based plan choice.
        boolean recovery = limits.recovery() != null && limits.recovery().active(initialWrench);
        // Braking applies only when the demand points backwards by more than 0.05 and the live
        // force overshoots it by more than max(1, 1% of weight). Example: weight 500 gives a
        // margin of 5, demand -10, achieved -4, and -4 > -5 holds.
        boolean optimizeBraking = allowBraking
                && limits.netForward(force) < -0.05
                && limits.netForward(initialWrench.actualForce()) > limits.netForward(force)
                + Math.max(1, limits.weight() * 0.01);
        // When correcting, refinement accepts steps by descent of the correction residual instead
        // of by plan choice.
        boolean correcting = recovery || FlapWrenchSafety.needsCorrection(initialWrench);
        ToDoubleFunction<JointAerodynamicAllocation.Evaluation> score = item -> recovery
                ? limits.recovery().cost(FlapWrenchSafety.composed(item, force, torque))
                : score(item, force, torque);
        // Outside recovery, the residual weights torque axes the live command already tracks well
        // by up to 100.
        Function<JointAerodynamicAllocation.Evaluation, double[]> correctionResidual = recovery
                ? item -> limits.recovery().residual(FlapWrenchSafety.composed(item, force, torque))
                : item -> trackingResidual(item, initialWrench, force, torque, 100);
        ToDoubleFunction<JointAerodynamicAllocation.Evaluation> correctionCost = item -> {
            double value = 0;
            for (double item2 : correctionResidual.apply(item)) value += item2 * item2;
            return value;
        };
        // first is the command reachable this step; future is where the same goal leads after the
        // horizon. Cost and effort both weight the future at 0.35.
        record Plan(JointAerodynamicAllocation.Evaluation first,
                    JointAerodynamicAllocation.Evaluation future,
                    double cost, double effort) {
        }
        // Each add rescans every stored plan, so the choice is recomputed from the whole history
        // rather than compared only with the latest candidate.
        class Search {
            JointAerodynamicAllocation.Evaluation best = initial;
            final List<Plan> plans = new ArrayList<>();

            /**
             * Seeding with the live command keeps it a candidate, as both first and future, if
             * nothing better appears.
             */
            Search() { add(initial, initial); }

            void add(JointAerodynamicAllocation.Evaluation first,
                     JointAerodynamicAllocation.Evaluation future) {
                // Example: a first score of 2 and a future score of 4 give 2 + 0.35 × 4 = 3.4.
                double cost = score.applyAsDouble(first) + 0.35 * score.applyAsDouble(future);
                // A non-finite cost is dropped without touching best.
                if (!Double.isFinite(cost)) return;
                plans.add(new Plan(first, future, cost,
                        first.engineEffort() + 0.35 * future.engineEffort()));
                // The cheapest plan is chosen directly in recovery, and otherwise sets the
                // tracking tolerance band.
                Plan reference = plans.stream().min(Comparator.comparingDouble(Plan::cost)).orElseThrow();
                Plan bestPlan = reference;
                // Outside recovery, among plans that track about as well as the cheapest at both
                // first and future, the least effort wins and cost breaks near-ties.
                if (!recovery) {
                    bestPlan = null;
                    for (Plan candidate : plans) {
                        if (!trackingWithin(candidate.first, reference.first, force, torque)
                                || !trackingWithin(candidate.future, reference.future, force, torque))
                            continue;
                        // A trajectory is short when every axis moves no more than the unloading
                        // travel, plus 1E-8 for rounding.
                        boolean shortTrajectory = true;
                        for (int i = 0; i < n; i++) {
                            if (Math.abs(candidate.first.flaps().targetAnglesDeg()[i]
                                    - current[i]) > step(rate[i], Math.min(dt, UNLOADING_STEP_SECONDS))
                                    + 1E-8) {
                                shortTrajectory = false;
                            }
                        }
                        // Plans whose first step goes beyond the unloading step are kept only if
                        // they track better than the initial state.
                        if (!shortTrajectory && trackingWithin(initial, candidate.first, force, torque)
                                && trackingWithin(initial, candidate.future, force, torque)) continue;
                        // The tolerance scales with effort: an effort of 200 gives 2E-4. When no
                        // plan has been chosen yet, the candidate is taken regardless.
                        double tolerance = 1E-6 * Math.max(1, bestPlan == null ? 0 : bestPlan.effort);
                        if (bestPlan == null || candidate.effort < bestPlan.effort - tolerance
                                || Math.abs(candidate.effort - bestPlan.effort) <= tolerance
                                && candidate.cost < bestPlan.cost) {
                            bestPlan = candidate;
                        }
                    }
                    // The reference can itself be skipped by the short-trajectory rule, so it is
                    // the fallback when every plan is filtered out.
                    if (bestPlan == null) bestPlan = reference;
                }
                best = bestPlan.first;
            }

            /**
             * Refinement points are stored as both first and future, with no horizon projection.
             * The return value tells whether the point became the best.
             */
            boolean refined(JointAerodynamicAllocation.Evaluation item,
                             JointAerodynamicAllocation.Evaluation previous) {
                if (!FlapWrenchSafety.admissible(FlapWrenchSafety.composed(item, force, torque),
                        initialWrench, limits)) return false;
                add(item, item);
                return best == item;
            }

            void goal(double[] terminal) {
                goal(terminal, dt);
            }

            /**
             * If this step's command is inadmissible or over budget the goal is dropped; a failing
             * future falls back to the first step so the plan still counts.
             */
            void goal(double[] terminal, double nominalStep) {
                double[] first = reachable(terminal, current, rate, nominalStep, minimum, maximum);
                JointAerodynamicAllocation.Evaluation now = evaluate.apply(first);
                if (now == null || !FlapWrenchSafety.admissible(
                        FlapWrenchSafety.composed(now, force, torque), initialWrench, limits)) return;
                JointAerodynamicAllocation.Evaluation future = evaluate.apply(reachable(
                        terminal, current, rate, HORIZON_SECONDS, minimum, maximum));
                if (future == null || !FlapWrenchSafety.admissible(
                        FlapWrenchSafety.composed(future, force, torque), initialWrench, limits)) {
                    future = now;
                }
                add(now, future);
            }
        }
        Search search = new Search();
        // The preferred angles are tried first, so they become the starting point for refinement.
        search.goal(preferred);
        // The all-zero goal uses the short unloading step and is skipped during recovery.
        if (!recovery) search.goal(new double[n], Math.min(dt, UNLOADING_STEP_SECONDS));
        double[] lower = new double[n];
        double[] upper = new double[n];
        double[] unloadLower = new double[n];
        double[] unloadUpper = new double[n];
        // Example: current 3, rate 20 and dt 0.1 give a box of [1, 5]; the unloading travel of 20
        // × 0.05 = 1 gives [2, 4]. Both boxes are then clipped to the bounds.
        for (int i = 0; i < n; i++) {
            double span = step(rate[i], dt);
            lower[i] = Math.max(minimum[i], current[i] - span);
            upper[i] = Math.min(maximum[i], current[i] + span);
            double unloadSpan = step(rate[i], Math.min(dt, UNLOADING_STEP_SECONDS));
            unloadLower[i] = Math.max(minimum[i], current[i] - unloadSpan);
            unloadUpper[i] = Math.min(maximum[i], current[i] + unloadSpan);
        }
        // Unless correcting, the evaluator keeps 20 evaluations in reserve for the probes that
        // follow. The effort objective is passed only when not correcting, and the correction
        // residual only when correcting.
        FlapAngleRefinement.refine(search.best, lower, upper, rotation,
                item -> cache.size() < MAX_EVALUATIONS - (correcting ? 0 : 20)
                        ? evaluate.apply(item) : null,
                (item, previous) -> {
                    // refined runs first so every admissible point is recorded in the search,
                    // whichever acceptance rule applies.
                    boolean accepted = search.refined(item, previous);
                    return correcting ? correctionCost.applyAsDouble(item)
                            < correctionCost.applyAsDouble(previous) - 1E-8 : accepted;
                }, force, torque, correcting ? null : JointAerodynamicAllocation.Evaluation::engineEffort,
                unloadLower, unloadUpper, correcting ? correctionResidual : null);
        // Braking refinement uses a gentler axis weight of 10 and can use the whole remaining
        // budget.
        if (optimizeBraking && !correcting) {
            Function<JointAerodynamicAllocation.Evaluation, double[]> brakingResidual = item ->
                    trackingResidual(item, initialWrench, force, torque, 10);
            ToDoubleFunction<JointAerodynamicAllocation.Evaluation> brakingCost = item -> {
                double value = 0;
                for (double part : brakingResidual.apply(item)) value += part * part;
                return value;
            };
            FlapAngleRefinement.refine(search.best, lower, upper, rotation, evaluate,
                    (item, previous) -> {
                        search.refined(item, previous);
                        return brakingCost.applyAsDouble(item) < brakingCost.applyAsDouble(previous) - 1E-8;
                    }, force, torque, null, unloadLower, unloadUpper, brakingResidual);
        }
        // Each axis is probed at plus and minus full horizon travel. The better-scoring sign goes
        // into combined, and stopping leaves 8 evaluations spare.
        double[] combined = current.clone();
        for (int step = 0; step < n && cache.size() < MAX_EVALUATIONS - 8; step++) {
            // floorMod keeps the axis in range for a negative rotation: rotation -1, n 4, step 0
            // gives axis 3.
            int axis = Math.floorMod(rotation + step, n);
            // An axis stays at its current angle unless a probe scores below the live command.
            double bestScore = score.applyAsDouble(initial);
            double bestAngle = current[axis];
            for (int sign : new int[] { -1, 1 }) {
                double[] exploratory = current.clone();
                // Only the bounds are applied here; goal then clips the first step to the rate
                // window.
                exploratory[axis] = Math.max(minimum[axis], Math.min(maximum[axis],
                        current[axis] + sign * step(rate[axis], HORIZON_SECONDS)));
                JointAerodynamicAllocation.Evaluation sampled = evaluate.apply(exploratory);
                // A null result means the budget ran out, and the probe is still offered to goal
                // in case it is cached.
                if (sampled != null && score.applyAsDouble(sampled) < bestScore) {
                    bestScore = score.applyAsDouble(sampled);
                    bestAngle = exploratory[axis];
                }
                search.goal(exploratory);
            }
            combined[axis] = bestAngle;
        }
        // The per-axis winners are tried together as one more goal.
        search.goal(combined);

        // Each pair of axes gets four sign combinations, and the loops stop with one evaluation
        // left.
        for (int i = 0; i < n && cache.size() < MAX_EVALUATIONS - 1; i++) {
            for (int j = i + 1; j < n && cache.size() < MAX_EVALUATIONS - 1; j++) {
                for (int signs = 0; signs < 4 && cache.size() < MAX_EVALUATIONS - 1; signs++) {
                    int first = Math.floorMod(rotation + i, n);
                    int second = Math.floorMod(rotation + j, n);
                    double[] exploratory = current.clone();
                    // Bit 0 sets the sign of the first axis and bit 1 the second: signs = 2 gives
                    // first minus, second plus.
                    exploratory[first] += ((signs & 1) == 0 ? -1 : 1)
                            * step(rate[first], HORIZON_SECONDS);
                    exploratory[second] += ((signs & 2) == 0 ? -1 : 1)
                            * step(rate[second], HORIZON_SECONDS);
                    search.goal(reachable(exploratory, current, rate, HORIZON_SECONDS, minimum, maximum));
                }
            }
        }
        // The cache size is reported as the number of distinct angle sets evaluated, alongside the
        // initial and final error and effort.
        return new JointAerodynamicAllocation.Result(search.best.flaps(), search.best.actuators(),
                initial.error(), search.best.error(), 1, cache.size(),
                initial.engineEffort(), search.best.engineEffort());
    }

    /**
     * A candidate must be admissible against the live wrench. Recovery cost decides when recovery
     * is active; otherwise effort decides if both track within tolerance and differ beyond it, and
     * score decides all remaining cases.
     */
    public static boolean prefer(JointAerodynamicAllocation.Evaluation item,
                                  JointAerodynamicAllocation.Evaluation best,
                                  JointAerodynamicAllocation.Evaluation current,
                                  double[] force, double[] torque,
                                  FlapWrenchSafety.Limits limits) {
        AllocationResult candidate = FlapWrenchSafety.composed(item, force, torque);
        AllocationResult live = FlapWrenchSafety.composed(current, force, torque);
        if (!FlapWrenchSafety.admissible(candidate, live, limits)) return false;
        if (limits.recovery() != null && limits.recovery().active(live)) {
            return limits.recovery().cost(candidate)
                    < limits.recovery().cost(FlapWrenchSafety.composed(best, force, torque)) - 1E-8;
        }
        if (trackingWithin(item, current, force, torque)
                && trackingWithin(best, current, force, torque)) {
            double tolerance = 1E-6 * Math.max(1, best.engineEffort());
            if (item.engineEffort() < best.engineEffort() - tolerance) return true;
            if (item.engineEffort() > best.engineEffort() + tolerance) return false;
        }
        return score(item, force, torque) < score(best, force, torque) - 1E-8;
    }

    public static JointAerodynamicAllocation.Evaluation afterGuards(JointAerodynamicAllocation.Evaluation guarded,
                                                             JointAerodynamicAllocation.Evaluation current,
                                                             Supplier<JointAerodynamicAllocation.Evaluation> reachable,
                                                             double[] force, double[] torque,
                                                             FlapWrenchSafety.Limits limits) {
        // An inadmissible guarded result falls back to the reachable plan, then to the live command.
        AllocationResult live = FlapWrenchSafety.composed(current, force, torque);
        if (FlapWrenchSafety.admissible(FlapWrenchSafety.composed(guarded, force, torque), live, limits)) {
            return guarded;
        }
        // The supplier is called only when the guarded result fails, and a null from it falls
        // through to the live command.
        JointAerodynamicAllocation.Evaluation reachableGuarded = reachable.get();
        return reachableGuarded != null && FlapWrenchSafety.admissible(
                FlapWrenchSafety.composed(reachableGuarded, force, torque), live, limits)
                ? reachableGuarded : current;
    }

    /**
     * Error plus squared opposition: an error of 0.4 and an opposition of 0.3 give 0.49.
     */
    private static double score(JointAerodynamicAllocation.Evaluation item,
                                double[] requestedForce, double[] requestedTorque) {
        double opposition = FlapWrenchSafety.opposition(
                FlapWrenchSafety.composed(item, requestedForce, requestedTorque));
        return item.error() + opposition * opposition;
    }

    /**
     * Force slack is max(1, 0.1% of the force norm), torque slack is max(0.05, 0.1% of the torque
     * norm), and opposition may not grow. Example: a force norm of 2000 allows 2 more force error.
     */
    private static boolean trackingWithin(JointAerodynamicAllocation.Evaluation item,
                                          JointAerodynamicAllocation.Evaluation reference,
                                          double[] force, double[] torque) {
        AllocationResult wrench = FlapWrenchSafety.composed(item, force, torque);
        AllocationResult baseline = FlapWrenchSafety.composed(reference, force, torque);
        return AllocationPriority.error(wrench.actualForce(), force)
                <= AllocationPriority.error(baseline.actualForce(), force) + Math.max(1, .001 * norm(force)) + 1E-8
                && AllocationPriority.error(wrench.actualTorque(), torque)
                <= AllocationPriority.error(baseline.actualTorque(), torque)
                + Math.max(.05, .001 * norm(torque)) + 1E-8
                && FlapWrenchSafety.opposition(wrench) <= FlapWrenchSafety.opposition(baseline) + 1E-8;
    }

    /** Force and torque residuals; torque axes the anchor already tracks closely get up to maxAxisWeight. */
    private static double[] trackingResidual(JointAerodynamicAllocation.Evaluation item,
                                             AllocationResult current, double[] force, double[] torque,
                                             double maxAxisWeight) {
        AllocationResult wrench = FlapWrenchSafety.composed(item, force, torque);
        double[] residual = new double[6];
        for (int i = 0; i < 3; i++) {
            residual[i] = wrench.actualForce()[i] - force[i];
            // Example: a torque norm of 10, demand 0 on this axis and an exact live match give a
            // restraint of 0.05, a divisor of max(1, 0.05) = 1 and a weight of min(cap, 10). A
            // larger live error shrinks the weight toward 1.
            double restraint = .05 + .01 * Math.abs(torque[i]);
            double importance = Math.max(1, Math.min(maxAxisWeight, norm(torque)
                    / Math.max(1, Math.abs(current.actualTorque()[i] - torque[i]) + restraint)));
            residual[i + 3] = (wrench.actualTorque()[i] - torque[i]) * importance;
        }
        return residual;
    }

    /**
     * Euclidean length, used to scale tolerances and axis weights.
     */
    private static double norm(double[] vector) {
        double out = 0;
        for (double item : vector) out += item * item;
        return Math.sqrt(out);
    }
}
