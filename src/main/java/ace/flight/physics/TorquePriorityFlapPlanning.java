/*
 * Chooses flap angles by a coarse-to-fine coordinate grid search, scoring each angle vector
 * through JointAerodynamicAllocation.evaluate. Candidates are ranked by torque error, then by
 * force error within tolerance bands, then by a caller-given stability score, engine effort and
 * torque error. Evaluations are cached by their clamped, dead-zoned angle vector, so a repeated
 * vector costs nothing, and the cache size doubles as the search budget. The top candidates and
 * the initial angles are re-evaluated outside the candidate budget before the final pick.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

public final class TorquePriorityFlapPlanning {
   private TorquePriorityFlapPlanning() {}

   public static double torqueError(JointAerodynamicAllocation.Evaluation evaluation) {
      return LaunchTorqueAllowance.error(evaluation.actuators().actualTorque(), evaluation.actuators().targetTorque());
   }

   public static double forceError(JointAerodynamicAllocation.Evaluation evaluation) {
      return AllocationPriority.error(evaluation.actuators().actualForce(), evaluation.actuators().targetForce());
   }

   /**
    * If no candidate has a finite error, the first one in iteration order is returned unranked; an
    * empty collection makes iterator().next() throw.
    */
   public static JointAerodynamicAllocation.Evaluation select(
           Collection<JointAerodynamicAllocation.Evaluation> candidates,
           double[] force,
           double[] torque,
           ToDoubleFunction<double[]> stability
   ) {
      List<JointAerodynamicAllocation.Evaluation> finite = candidates.stream()
              .filter(evaluation -> Double.isFinite(evaluation.error()))
              .toList();
      if (finite.isEmpty()) {
         return candidates.iterator().next();
      }
      candidates = finite;
      double minimumTorque = candidates.stream().mapToDouble(TorquePriorityFlapPlanning::torqueError).min().orElseThrow();
      // Example: torque errors 1.0, 1.05 and 2.0 with a tolerance of 0.1 leave only the first two
      // in the torque band.
      double torqueLimit = minimumTorque + AllocationPriority.torqueTolerance(torque);
      // The force minimum is taken only within the torque band. The candidate that reaches it
      // passes both filters below, so the final orElseThrow always finds one.
      double minimumForce = candidates.stream()
            .filter(evaluation -> torqueError(evaluation) <= torqueLimit)
            .mapToDouble(TorquePriorityFlapPlanning::forceError)
            .min()
            .orElseThrow();
      double forceLimit = minimumForce + AllocationPriority.forceTolerance(force);
      return candidates.stream()
            .filter(evaluation -> torqueError(evaluation) <= torqueLimit
                  && forceError(evaluation) <= forceLimit)
            .min(Comparator
                  .comparingDouble((JointAerodynamicAllocation.Evaluation evaluation) ->
                        stability.applyAsDouble(evaluation.flaps().targetAnglesDeg()))
                  .thenComparingDouble(JointAerodynamicAllocation.Evaluation::engineEffort)
                  .thenComparingDouble(TorquePriorityFlapPlanning::torqueError))
            .orElseThrow();
   }

   /**
    * A candidate with a non-finite error never wins, and beats a reference with a non-finite
    * error. Otherwise the candidate is preferred only when select returns that same instance.
    */
   public static boolean prefer(
           JointAerodynamicAllocation.Evaluation candidate,
           JointAerodynamicAllocation.Evaluation reference,
           double[] force,
           double[] torque,
           ToDoubleFunction<double[]> stability
   ) {
      if (!Double.isFinite(candidate.error())) {
         return false;
      }
      if (!Double.isFinite(reference.error())) {
         return true;
      }
      return select(List.of(reference, candidate), force, torque, stability) == candidate;
   }

   public static JointAerodynamicAllocation.Result solve(
           double[] force,
         double[] torque,
         double[] initialAngles,
         double[] min,
         double[] max,
         double deadzone,
         boolean[] engineMask,
         Function<double[], SymmetricSailFlapAllocation.Wrench> basis,
          JointAerodynamicAllocation.ActuatorSolver solver,
          ToDoubleFunction<double[]> stability,
          int deterministicOffset
   ) {
      // All three arrays must have the same length, and every bound must be finite with min <=
      // max.
      if (initialAngles.length != min.length || min.length != max.length) {
         throw new IllegalArgumentException("Flap bound count");
      } else {
         for (int i = 0; i < min.length; i++) {
            if (!Double.isFinite(min[i]) || !Double.isFinite(max[i]) || min[i] > max[i]) {
               throw new IllegalArgumentException("Invalid flap bounds");
            }
         }

         Map<String, JointAerodynamicAllocation.Evaluation> candidates = new LinkedHashMap<>();
         // Clamps the angles to their bounds, then zeroes any angle within the deadzone, but only
         // where zero is itself in bounds. With deadzone 0.5, an angle of 0.3 becomes 0 under
         // bounds [-10,10], but 2 under bounds [2,10].
         Function<double[], JointAerodynamicAllocation.Evaluation> evaluate = raw -> {
            double[] angles = raw.clone();
            for (int i = 0; i < angles.length; i++) {
               angles[i] = Math.max(min[i], Math.min(max[i], angles[i]));
               if (min[i] <= 0.0 && max[i] >= 0.0 && Math.abs(angles[i]) <= deadzone) {
                  angles[i] = 0.0;
               }
            }
            return candidates.computeIfAbsent(Arrays.toString(angles), ignored -> {
               // Fresh evaluations run inside the AllocationBudget.candidates() scope, so search
               // candidates get that scope's iteration budget.
               try (AllocationBudget budget = AllocationBudget.candidates()) {
                  return JointAerodynamicAllocation.evaluate(force, torque, angles, engineMask, basis, solver);
               }
            });
         };
         // Evaluated first, so the initial angles are the first entry in the insertion-ordered
         // cache.
         JointAerodynamicAllocation.Evaluation initial = evaluate.apply(initialAngles);
         JointAerodynamicAllocation.Evaluation best = initial;
         int refinements = 0;
         int n = initialAngles.length;
         // Coordinate grid search; each pass narrows the window around the current best by a factor of 4.
         for (; refinements < 4 && candidates.size() < 32; refinements++) {
            double[] bestAngles = best.flaps().targetAnglesDeg().clone();
            for (int sample = 0; sample < 5; sample++) {
               for (int step = 0; step < n && candidates.size() < 32; step++) {
                  // The offset rotates which flap is probed first, which decides which flaps get
                  // samples when the 32-candidate cap is hit mid-pass; floorMod keeps negative
                  // offsets in range.
                  int i = Math.floorMod(deterministicOffset + step, n);
                  // The window shrinks by a factor of four per pass. For a 40-degree range, pass 0
                  // samples the full range in steps of 10, and pass 1 samples ±10 around the best
                  // angle, clipped to bounds, in steps of 5.
                  double span = (max[i] - min[i]) / Math.pow(4.0, refinements);
                  double localMin = refinements == 0 ? min[i] : Math.max(min[i], bestAngles[i] - span);
                  double localMax = refinements == 0 ? max[i] : Math.min(max[i], bestAngles[i] + span);
                  double[] attempt = bestAngles.clone();
                  attempt[i] = localMin + (localMax - localMin) * sample / 4.0;
                  evaluate.apply(attempt);
               }
            }
            // best is refreshed only after a full pass; refinements ends as the number of
            // completed passes.
            best = select(candidates.values(), force, torque, stability);
         }
         // Re-evaluate the initial angles and the best candidates outside the candidate budget.
         List<JointAerodynamicAllocation.Evaluation> ties =
                 new ArrayList<>(candidates.values());
         List<JointAerodynamicAllocation.Evaluation> finalists = new ArrayList<>();
         // Evaluated outside the candidate budget scope, so the reported initial error uses the
         // same budget as the finalists it is compared with.
         JointAerodynamicAllocation.Evaluation canonicalInitial = JointAerodynamicAllocation.evaluate(
                 force, torque, initial.flaps().targetAnglesDeg(), engineMask, basis, solver);
         finalists.add(canonicalInitial);
         // Removes the cached initial entry, so the initial angles are not added again as a
         // finalist.
         ties.remove(initial);
         // Repeatedly takes the current select winner and removes it, giving up to six top-ranked
         // candidates in rank order.
         for (int finalist = 0;
              finalist < 6 && !ties.isEmpty();
              finalist++) {
            JointAerodynamicAllocation.Evaluation selected =
                    select(ties, force, torque, stability);
            finalists.add(JointAerodynamicAllocation.evaluate(
                    force, torque, selected.flaps().targetAnglesDeg(), engineMask, basis, solver));
            ties.remove(selected);
         }
         // The final pick is among at most seven fresh evaluations. The result also reports the
         // cache size as the number of candidates explored.
         best = select(finalists, force, torque, stability);
         return new JointAerodynamicAllocation.Result(best.flaps(), best.actuators(),
                 canonicalInitial.error(), best.error(), refinements, candidates.size(),
                 canonicalInitial.engineEffort(), best.engineEffort());
      }
   }
}
