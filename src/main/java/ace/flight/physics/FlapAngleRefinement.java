/*
 * Improves a set of flap angles against a six-component force and torque error by repeated local
 * linearization. Each of up to three passes measures finite-difference slopes for a window of at
 * most ten flap indices, starting at start and wrapping around. It then forms damped normal
 * equations and tries a full step, then the two most promising two-flap steps, then, when an
 * effort function is given, a step that lowers effort while trying to leave the error unchanged.
 * Every candidate comes from the caller's evaluate function and is kept only when the caller's
 * better predicate prefers it to the best held at that moment. A null evaluation ends the search
 * with the best found so far.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

final class FlapAngleRefinement {
    private FlapAngleRefinement() {}

    /**
     * Refinement without effort unloading; effortLower and effortUpper are filled with the angle
     * bounds but are never read while effort is null.
     */
    static JointAerodynamicAllocation.Evaluation refine(JointAerodynamicAllocation.Evaluation initial,
                                                        double[] lower,
                                                        double[] upper,
                                                        int start,
                                                        Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
                                                        BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> better,
                                                        double[] target,
                                                        double[] residual) {
        return refine(initial, lower, upper, start, evaluate, better, target, residual,
                null, lower, upper);
    }

    /**
     * Refinement with the default objective, which is the composed force and torque error against
     * target and residual.
     */
    static JointAerodynamicAllocation.Evaluation refine(JointAerodynamicAllocation.Evaluation initial,
                                                        double[] lower,
                                                        double[] upper,
                                                        int start,
                                                        Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
                                                        BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> better,
                                                        double[] target,
                                                        double[] residual,
                                                        ToDoubleFunction<JointAerodynamicAllocation.Evaluation> effort,
                                                        double[] effortLower,
                                                        double[] effortUpper) {
        return refine(initial, lower, upper, start, evaluate, better, target, residual, effort,
                effortLower, effortUpper, null);
    }

    /**
     * Refines flap angles with damped Gauss-Newton steps on the force/torque residual.  A custom
     * objective residual switches the main step to a bounded line search.  When an effort function is
     * given, a null-space unloading step follows.
     */
    static JointAerodynamicAllocation.Evaluation refine(JointAerodynamicAllocation.Evaluation initial,
                                                        double[] lower,
                                                        double[] upper,
                                                        int start,
                                                        Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
                                                        BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> better,
                                                        double[] target,
                                                        double[] residual,
                                                        ToDoubleFunction<JointAerodynamicAllocation.Evaluation> effort,
                                                        double[] effortLower,
                                                        double[] effortUpper,
                                                        Function<JointAerodynamicAllocation.Evaluation, double[]> objectiveResidual) {
        // The objective must return at least six components, because the Jacobian and gradient
        // read rows 0 to 5; the default puts force error in 0–2 and torque error in 3–5.
        Function<JointAerodynamicAllocation.Evaluation, double[]> objective =
                objectiveResidual != null ? objectiveResidual : e -> residual(e, target, residual);
        JointAerodynamicAllocation.Evaluation best = initial;
        int limit = lower.length;
        // At most ten flaps are refined per call, and the window wraps: with 12 flaps and start 7
        // it covers indices 7 to 11 and then 0 to 4.
        int active = Math.min(limit, 10);
        if (active == 0) return best;
        // At most three linearize-and-step passes; the loop also stops early when a pass accepts
        // nothing.
        for (int pass = 0; pass < 3; pass++) {
            // Every trial in this pass, including the pair and unloading searches, is offset from
            // these pass-start angles, not from a candidate accepted earlier in the same pass.
            double[] base = best.flaps().targetAnglesDeg().clone();
            double[] value = objective.apply(best);
            double[][] jacobian = new double[6][active];
            double[] effortSlope = new double[active];
            int[] axes = new int[active];
            for (int i = 0; i < active; i++) {
                int axis = axes[i] = Math.floorMod(start + i, limit);
                // The probe window is ±0.30 around the current angle, clipped to the bounds, so at
                // a bound the difference becomes one-sided: base 9.9 with upper 10 probes at 9.6
                // and 10.0.
                double lowA = Math.max(lower[axis], base[axis] - 0.30);
                double upA = Math.min(upper[axis], base[axis] + 0.30);
                // A flap whose window is narrower than 1e-9 keeps an all-zero Jacobian column and
                // a zero effort slope, so the damped solves give it a zero step.
                if (upA - lowA < 1.0e-9) continue;
                double[] low = base.clone();
                double[] high = base.clone();
                low[axis] = lowA;
                high[axis] = upA;
                JointAerodynamicAllocation.Evaluation lowEvaluation = evaluate.apply(low);
                JointAerodynamicAllocation.Evaluation highEvaluation = evaluate.apply(high);
                // Abandons the whole refinement, not just this flap, and returns the best angles
                // found so far.
                if (lowEvaluation == null || highEvaluation == null) return best;
                double[] lowResidual = objective.apply(lowEvaluation);
                double[] highResidual = objective.apply(highEvaluation);
                for (int row = 0; row < 6; row++) {
                    jacobian[row][i] = (highResidual[row] - lowResidual[row]) / (upA - lowA);
                }
                if (effort != null) {
                    // The effort slope uses the same secant; a non-finite estimate leaves the
                    // slope at zero.
                    double estimate = (effort.applyAsDouble(highEvaluation) - effort.applyAsDouble(lowEvaluation)) / (upA - lowA);
                    if (Double.isFinite(estimate)) effortSlope[i] = estimate;
                }
            }

            // Builds J^T J and -J^T r, so solving (J^T J + mu I) step = -J^T r gives a damped
            // Gauss-Newton step toward zero residual.
            double[][] normal = new double[active][active];
            double[] gradient = new double[active];
            double trace = 0.0;
            for (int row = 0; row < active; row++) {
                for (int j = 0; j < 6; j++) {
                    gradient[row] -= jacobian[j][row] * value[j];
                    for (int column = 0; column < active; column++) {
                        normal[row][column] += jacobian[j][row] * jacobian[j][column];
                    }
                }
                trace += normal[row][row];
            }
            // Damping is 1e-4 of the mean diagonal, floored at 1e-8; a trace of 20 over 10 flaps
            // gives mu = 2e-4. It keeps the system solvable when columns are zero or collinear.
            double mu = Math.max(1.0e-8, trace / active * 1.0e-4);
            for (int i = 0; i < active; i++) normal[i][i] += mu;
            // The default objective gets an unconstrained solve that is clipped below. A custom
            // objective gets a step that already holds still any flap sitting on a bound that
            // would push past it.
            double[] step = objectiveResidual == null
                    ? solve(copy(normal), gradient.clone())
                    : boundedStep(normal, gradient, base, axes, lower, upper);
            // A singular or non-finite system ends refinement with the current best.
            if (step == null) break;

            // Identity snapshot, compared after all three stages to tell whether this pass
            // accepted anything.
            JointAerodynamicAllocation.Evaluation beforeQp = best;
            if (objectiveResidual == null) {
                // Linearized residual is trusted only near the current trim.  Trust-region clipping and
                // geometric backtracking protect against local surface-model nonlinearities.
                for (int i = 0; i < active; i++) {
                    step[i] = Math.max(-3.0, Math.min(3.0, step[i]));
                }
                // Each trial clamps every flap into its bounds, so the applied move can point in a
                // different direction than the solved step; the first scale that the better
                // predicate accepts wins.
                for (double alpha : new double[] {1.0, 0.5, 0.25, 0.125}) {
                    double[] trial = base.clone();
                    for (int i = 0; i < active; i++) {
                        int axis = axes[i];
                        trial[axis] = Math.max(lower[axis], Math.min(upper[axis],
                                base[axis] + alpha * step[i]));
                    }
                    JointAerodynamicAllocation.Evaluation candidate = evaluate.apply(trial);
                    if (candidate == null) return best;
                    if (better.test(candidate, best)) {
                        best = candidate;
                        break;
                    }
                }
            } else {
                // A custom objective uses a bounded one-dimensional search along the step instead of
                // the linear trust region.
                best = search(best, base, axes, step, lower, upper, evaluate, better);
            }
            // Pair search always runs, reusing this pass's linearization and damped normal matrix,
            // even after a main step was accepted.
            best = searchPairs(best, base, axes, jacobian, value, normal, gradient,
                    lower, upper, evaluate, better);
            if (effort != null) {
                // Null-space unloading: descend the effort gradient while keeping the residual nearly
                // unchanged.  Each Jacobian row is normalized before forming J^T J.
                double[][] projector = new double[active][active];
                // Rows with a squared norm above one are scaled to unit length, so a large force
                // row does not swamp small torque rows; rows below one are left as they are.
                for (int j = 0; j < 6; j++) {
                    double scale = 0.0;
                    for (int i = 0; i < active; i++) scale += jacobian[j][i] * jacobian[j][i];
                    scale = Math.max(1.0, scale);
                    for (int row = 0; row < active; row++) {
                        for (int column = 0; column < active; column++) {
                            projector[row][column] += jacobian[j][row] * jacobian[j][column] / scale;
                        }
                    }
                }
                // Solving (P + w I) d = -w g with a tiny w makes d close to -g along directions
                // the normalized Jacobian does not see, and nearly zero along directions that
                // change the residual.
                double weight = 1.0e-6;
                for (int i = 0; i < active; i++) {
                    projector[i][i] += weight;
                    effortSlope[i] *= -weight;
                }
                // Unloading respects the effort bounds rather than the angle bounds, and so does
                // the line search that follows.
                double[] unload = boundedStep(projector, effortSlope, base, axes, effortLower, effortUpper);
                if (unload != null) {
                    double largest = 0.0;
                    for (double value2 : unload) largest = Math.max(largest, Math.abs(value2));
                    if (largest > 1.0e-9) {
                        // Rescales so the largest flap move is 3; an unload of (0.002, -0.001)
                        // becomes (3, -1.5), which search then shrinks to fit the bounds.
                        for (int i = 0; i < active; i++) unload[i] *= 3.0 / largest;
                        best = search(best, base, axes, unload, effortLower, effortUpper, evaluate, better);
                    }
                }
            }
            // Stops when neither the main step, the pair search nor unloading replaced best in
            // this pass.
            if (best == beforeQp) break;
        }
        return best;
    }

    /**
     * A two-flap step candidate, with its predicted drop in squared residual.
     */
    private record Pair(int[] axes, double[] direction, double improvement) {}

    /**
     * Tries coordinated moves of two flaps. Every pair of window flaps is ranked by its linearized
     * gain (45 pairs for ten flaps), and only the top two are line-searched.
     */
    private static JointAerodynamicAllocation.Evaluation searchPairs(
            JointAerodynamicAllocation.Evaluation initial,
            double[] base,
            int[] axes,
            double[][] jacobian,
            double[] value,
            double[][] normal,
            double[] gradient,
            double[] lower,
            double[] upper,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> better) {
        JointAerodynamicAllocation.Evaluation best = initial;
        ArrayList<Pair> pairs = new ArrayList<>();
        for (int i = 0; i < axes.length; i++) {
            for (int j = i + 1; j < axes.length; j++) {
                int[] candidateAxes = new int[] {axes[i], axes[j]};
                // Sub-block of the damped normal matrix and gradient for flaps i and j, so each
                // pair solves its own 2×2 damped problem.
                double[][] pairNormal = new double[][] {
                        {normal[i][i], normal[i][j]},
                        {normal[j][i], normal[j][j]}
                };
                double[] rhs = new double[] {gradient[i], gradient[j]};
                double[] candidate = boundedStep(pairNormal, rhs, base, candidateAxes, lower, upper);
                if (candidate == null) continue;
                // Skips a pair whose bounded solve fails, or whose scale comes out at zero because
                // a flap already sits on the bound it moves toward.
                double alpha = scaleLimit(base, candidateAxes, candidate, lower, upper);
                if (alpha <= 1.0e-9) continue;
                // Predicted gain is ||r||^2 - ||r + alpha J d||^2 from the linear model; a single
                // residual of 2 predicted to fall to 1 gives a gain of 3.
                double gain = 0.0;
                for (int row = 0; row < value.length; row++) {
                    double projected = value[row] + alpha * (jacobian[row][i] * candidate[0]
                            + jacobian[row][j] * candidate[1]);
                    gain += value[row] * value[row] - projected * projected;
                }
                if (gain > 1.0e-10) pairs.add(new Pair(candidateAxes, candidate, gain));
            }
        }
        // Largest predicted gain first. Both pairs search from the same base, so the second pair's
        // candidate must beat whatever the first pair left as best.
        pairs.sort(Comparator.comparingDouble(Pair::improvement).reversed());
        for (int i = 0; i < Math.min(2, pairs.size()); i++) {
            Pair pair = pairs.get(i);
            best = search(best, base, pair.axes(), pair.direction(), lower, upper, evaluate, better);
        }
        return best;
    }

    /**
     * Backtracking line search along direction over the given flaps. The direction is first scaled
     * by scaleLimit, so no trial leaves the bounds or moves a flap by more than 3, and the first
     * of the scales 1, 1/2, 1/4, 1/8 that better accepts is returned.
     */
    private static JointAerodynamicAllocation.Evaluation search(
            JointAerodynamicAllocation.Evaluation initial,
            double[] base,
            int[] axes,
            double[] direction,
            double[] lower,
            double[] upper,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> better) {
        JointAerodynamicAllocation.Evaluation best = initial;
        double limit = scaleLimit(base, axes, direction, lower, upper);
        if (limit <= 1.0e-9) return best;
        for (double alpha : new double[] {1.0, 0.5, 0.25, 0.125}) {
            double[] trial = base.clone();
            for (int i = 0; i < axes.length; i++) {
                trial[axes[i]] += alpha * limit * direction[i];
            }
            JointAerodynamicAllocation.Evaluation candidate = evaluate.apply(trial);
            if (candidate == null) return best;
            if (better.test(candidate, best)) return candidate;
        }
        return best;
    }

    /**
     * Returns the largest factor up to 1 that keeps every move within 3 and inside the bounds. For
     * delta 6 from base 10 with upper 12 it gives min(1, 0.5, 0.333) = 0.333. Components up to
     * 1e-12 in size are ignored.
     */
    private static double scaleLimit(double[] base, int[] axes, double[] direction,
                                     double[] lower, double[] upper) {
        double alpha = 1.0;
        for (int i = 0; i < axes.length; i++) {
            double delta = direction[i];
            int axis = axes[i];
            if (Math.abs(delta) <= 1.0e-12) continue;
            alpha = Math.min(alpha, 3.0 / Math.abs(delta));
            alpha = Math.min(alpha, delta > 0.0 ? (upper[axis] - base[axis]) / delta
                    : (lower[axis] - base[axis]) / delta);
        }
        return alpha;
    }

    private static double[][] copy(double[][] value) {
        double[][] out = new double[value.length][];
        for (int i = 0; i < value.length; i++) out[i] = value[i].clone();
        return out;
    }

    /**
     * Solves the system while keeping flaps already on a bound from stepping outward. Each such
     * flap is locked by turning its row and column into an identity row with a zero right side,
     * which forces its step to zero, and the system is solved again. Locks accumulate across
     * passes. Null is returned if a solve fails or if locking has not settled within axes.length +
     * 1 solves.
     */
    private static double[] boundedStep(double[][] matrix, double[] rhs,
                                        double[] base, int[] axes,
                                        double[] lower, double[] upper) {
        double[][] a = copy(matrix);
        double[] b = rhs.clone();
        for (int pass = 0; pass <= axes.length; pass++) {
            double[] selected = solve(copy(a), b.clone());
            if (selected == null) return null;
            boolean locked = false;
            for (int i = 0; i < axes.length; i++) {
                int axis = axes[i];
                // Both the position test and the step test use a 1e-9 tolerance, so tiny outward
                // steps do not trigger a lock.
                if ((base[axis] <= lower[axis] + 1.0e-9 && selected[i] < -1.0e-9)
                        || (base[axis] >= upper[axis] - 1.0e-9 && selected[i] > 1.0e-9)) {
                    for (int j = 0; j < axes.length; j++) {
                        a[i][j] = 0.0;
                        a[j][i] = 0.0;
                    }
                    a[i][i] = 1.0;
                    b[i] = 0.0;
                    locked = true;
                }
            }
            if (!locked) return selected;
        }
        return null;
    }

    /**
     * Default objective, computed from the evaluation's composed allocation: force error against
     * target in components 0–2, and torque error against residual in 3–5.
     */
    private static double[] residual(JointAerodynamicAllocation.Evaluation evaluation,
                                     double[] target,
                                     double[] residual) {
        AllocationResult actual = FlapWrenchSafety.composed(evaluation, target, residual);
        double[] value = new double[6];
        for (int i = 0; i < 3; i++) {
            value[i] = actual.actualForce()[i] - target[i];
            value[i + 3] = actual.actualTorque()[i] - residual[i];
        }
        return value;
    }

    /**
     * Gaussian elimination with partial pivoting. It overwrites a and b, which is why callers pass
     * copies, and it returns null for a pivot below 1e-12, a non-finite pivot or a non-finite
     * solution.
     */
    private static double[] solve(double[][] a, double[] b) {
        int size = b.length;
        for (int row = 0; row < size; row++) {
            int pivot = row;
            for (int i = row + 1; i < size; i++) {
                if (Math.abs(a[i][row]) > Math.abs(a[pivot][row])) pivot = i;
            }
            if (!Double.isFinite(a[pivot][row]) || Math.abs(a[pivot][row]) < 1.0e-12) return null;
            double[] tmp = a[row];
            a[row] = a[pivot];
            a[pivot] = tmp;
            double tmpValue = b[row];
            b[row] = b[pivot];
            b[pivot] = tmpValue;
            for (int i = row + 1; i < size; i++) {
                double factor = a[i][row] / a[row][row];
                for (int j = row; j < size; j++) a[i][j] -= factor * a[row][j];
                b[i] -= factor * b[row];
            }
        }
        double[] solution = new double[size];
        for (int row = size - 1; row >= 0; row--) {
            double total = b[row];
            for (int column = row + 1; column < size; column++) total -= a[row][column] * solution[column];
            solution[row] = total / a[row][row];
            if (!Double.isFinite(solution[row])) return null;
        }
        return solution;
    }
}
