/*
 * Allocates thruster forces for a target force and torque, then keeps each forward/reverse slot
 * pair from pushing both ways. solve runs allocate once with the caller's limits and walks each
 * forward slot to the reverse slot with the same linkedIndex. For each pair that carries force it
 * picks a side and zeroes the other side's limit in a cloned limit array, then runs allocate
 * again. enforceMutualExclusion clears any pair still loaded on both sides and rebuilds the
 * totals. The instance's rememberedDirections array carries the accepted sign of each pair from
 * one solve to the next until reset.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

import java.util.Collections;
import java.util.List;

/**
 * Keeps each reversible slot on one signed axis between solves.
 *
 * <p>The allocator solves once unconstrained, closes the unused or neutral side
 * of each forward/reverse pair (with hysteresis against the remembered sign),
 * solves again if anything was closed, and finally zeros the weaker member of
 * any pair that still carries force in both directions.
 */
public final class ReversibleThrusterAllocator {
    /**
     * A forward and a reverse member of a pair share linkedIndex and differ only in reverse(); the
     * default forcePlaneNormal returns null.
     */
    public interface Slot {
        int linkedIndex();
        boolean reverse();

        default double[] forcePlaneNormal() {
            return null;
        }
    }

    // Pairs whose larger force is below this fraction of capacity are switched off.
    private static final double NEUTRAL_FRACTION = 0.04;
    // A sign change against the remembered direction below this fraction switches the pair off.
    private static final double SWITCH_FRACTION = 0.65;

    /**
     * Last accepted sign per linkedIndex: +1 forward, -1 reverse, 0 unknown; it is resized only
     * when solve is called with rememberDirections.
     */
    private int[] rememberedDirections = new int[0];

    /**
     * After this, pairs have no hysteresis until a direction is recorded again.
     */
    public void reset() {
        rememberedDirections = new int[0];
    }

    /**
     * Uses BALANCED priority with no aerodynamic samples and no correction.
     */
    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections,
            double[] maximumForces, double[] halfAngles, double[] thrusterCorrectionForce,
            double[] targetTorque, double angleRegularization, double fuelSparsity,
            List<? extends Slot> slots, boolean rememberDirections, int fixedThrusterCount) {
        return solve(momentArms, nozzleDirections, maximumForces, halfAngles, thrusterCorrectionForce,
                targetTorque, angleRegularization, fuelSparsity, slots, rememberDirections,
                fixedThrusterCount, AllocationPriority.BALANCED, null);
    }

    /**
     * Passes no aerodynamic correction, so allocate never takes its coupled path.
     */
    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections,
            double[] maximumForces, double[] halfAngles, double[] thrusterCorrectionForce,
            double[] targetTorque, double angleRegularization, double fuelSparsity,
            List<? extends Slot> slots, boolean rememberDirections, int fixedThrusterCount,
            AllocationPriority priority, List<IntegratedSailAerodynamics.Sample> aerodynamicSamples) {
        return solve(momentArms, nozzleDirections, maximumForces, halfAngles,
                thrusterCorrectionForce, targetTorque, angleRegularization, fuelSparsity, slots,
                rememberDirections, fixedThrusterCount, priority, aerodynamicSamples, null);
    }

    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections,
            double[] maximumForces, double[] halfAngles, double[] thrusterCorrectionForce,
            double[] targetTorque, double angleRegularization, double fuelSparsity,
            List<? extends Slot> slots, boolean rememberDirections, int fixedThrusterCount,
            AllocationPriority priority,
            List<IntegratedSailAerodynamics.Sample> aerodynamicSamples,
            TorquePriorityAllocation.WrenchCorrection aerodynamicCorrection) {
        // Computed once and reused by both passes.
        double[][] forcePlanes = ForcePlaneConstraint.normals(slots);
        AllocationResult pass1 = allocate(priority, aerodynamicSamples, aerodynamicCorrection,
                momentArms, nozzleDirections, maximumForces, halfAngles, thrusterCorrectionForce,
                targetTorque, angleRegularization, fuelSparsity, forcePlanes);
        // Resizing before the loop keeps the linkedIndex bounds checks below in line with
        // fixedThrusterCount.
        if (rememberDirections)
            ensureRememberedDirections(fixedThrusterCount);

        // Stays null unless some pair carries force; null means pass1 is returned without a second
        // solve.
        double[] pass2Limits = null;
        double[][] forces = pass1.thrusterForces();
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (slot.reverse())
                continue;
            // Forward slots with no reverse partner keep their pass-one force.
            int reverse = findSlot(slots, slot.linkedIndex(), true);
            if (reverse < 0)
                continue;

            double forward = forceMagnitude(forces, i);
            double backward = forceMagnitude(forces, reverse);
            // A pair with both sides idle leaves the limits untouched and cannot trigger the
            // second pass.
            if (forward <= 1.0e-6 && backward <= 1.0e-6)
                continue;

            double capacity = Math.max(maximumForces[i], maximumForces[reverse]);
            double magnitude = Math.max(forward, backward);
            // Ties favour the forward side.
            int requested = forward >= backward ? 1 : -1;
            // Outside the array, or when remembering is off, this is 0, and the switch check below
            // is skipped.
            int remembered =
                rememberDirections
                    && slot.linkedIndex() >= 0
                    && slot.linkedIndex() < rememberedDirections.length
                        ? rememberedDirections[slot.linkedIndex()]
                        : 0;
            int chosen = requested;
            // Zero or unbounded capacity skips the neutral and hysteresis checks.
            if (capacity <= 1.0e-9 || FCCThrustCapacity.isUnbounded(maximumForces[i])
                || FCCThrustCapacity.isUnbounded(maximumForces[reverse])) {
                // Such pairs keep the requested side and do not update the remembered sign.
                chosen = requested;
            } else if (magnitude < capacity * NEUTRAL_FRACTION) {
                // Example: with a capacity of 100 N, a larger force of 3 N is below the 4 N
                // threshold, so both sides close.
                chosen = 0;
            } else if (remembered != 0
                    && requested != remembered
                    && magnitude < capacity * SWITCH_FRACTION) {
                // Example: remembered +1, and pass one prefers reverse at 50 N of a 100 N
                // capacity; 50 is below 65, so the pair is switched off for this step instead of
                // flipping, and the memory keeps +1.
                chosen = 0;
            } else if (rememberDirections
                    && slot.linkedIndex() >= 0
                    && slot.linkedIndex() < rememberedDirections.length) {
                // Only a direction that passed both checks is stored; closed pairs keep their
                // earlier sign.
                rememberedDirections[slot.linkedIndex()] = requested;
            }

            // Cloned lazily, so the caller's maximumForces array is not written.
            if (pass2Limits == null)
                pass2Limits = maximumForces.clone();
            // The chosen side keeps its full limit and its partner is capped at zero.
            if (chosen > 0) {
                pass2Limits[reverse] = 0.0;
            } else if (chosen < 0) {
                pass2Limits[i] = 0.0;
            } else {
                // A neutral pair or a refused switch gets zero limit on both sides in pass two.
                pass2Limits[i] = 0.0;
                pass2Limits[reverse] = 0.0;
            }
        }

        // The second pass reuses every input except the tightened limits.
        AllocationResult result = pass2Limits == null
            ? pass1
            : allocate(priority, aerodynamicSamples, aerodynamicCorrection, momentArms,
                nozzleDirections, pass2Limits, halfAngles, thrusterCorrectionForce, targetTorque,
                angleRegularization, fuelSparsity, forcePlanes);
        // Runs on whichever result was chosen, so the returned totals are always rebuilt from the
        // final per-thruster forces.
        return enforceMutualExclusion(result, slots, momentArms);
    }

    /**
     * With an aerodynamic correction, solves the engines alone against the target minus the
     * correction's prediction for all-zero input. That result warm-starts a coupled solve on the
     * same residual. A final coupled solve then runs against the full target with the correction.
     * Without a correction, the wrench-priority solve is returned as is for BALANCED; other
     * priorities refine it with TorquePriorityAllocation.solve.
     */
    private static AllocationResult allocate(AllocationPriority priority,
            List<IntegratedSailAerodynamics.Sample> aerodynamicSamples,
            TorquePriorityAllocation.WrenchCorrection aerodynamicCorrection,
            double[][] momentArms, double[][] nozzleDirections, double[] maximumForces,
            double[] halfAngles, double[] thrusterCorrectionForce, double[] targetTorque,
            double angleRegularization, double fuelSparsity, double[][] forcePlanes) {
        if (aerodynamicCorrection != null) {
            // Missing samples become a list of nulls, one per thruster.
            List<IntegratedSailAerodynamics.Sample> samples = aerodynamicSamples == null
                ? Collections.nCopies(momentArms.length, null)
                : aerodynamicSamples;
            // Prediction for one zero 3-vector per thruster, which is the baseline subtracted from
            // both targets.
            SymmetricSailFlapAllocation.Wrench neutral =
                aerodynamicCorrection.predict(new double[momentArms.length][3]);
            double[] residualForce = {
                thrusterCorrectionForce[0] - neutral.force().x,
                thrusterCorrectionForce[1] - neutral.force().y,
                thrusterCorrectionForce[2] - neutral.force().z
            };
            double[] residualTorque = {
                targetTorque[0] - neutral.torque().x,
                targetTorque[1] - neutral.torque().y,
                targetTorque[2] - neutral.torque().z
            };
            AllocationResult engineOnly = ThrusterAllocation.solveWrenchPriority(momentArms,
                nozzleDirections, maximumForces, halfAngles, residualForce, residualTorque,
                angleRegularization, fuelSparsity, forcePlanes);
            AllocationResult warmStart = TorquePriorityAllocation.solveCoupled(
                samples, momentArms, nozzleDirections, maximumForces, halfAngles,
                residualForce, residualTorque, engineOnly, AllocationBudget.current(), priority,
                null, forcePlanes);
            // The last stage sees the full targets plus the correction, unlike the two stages
            // before it.
            return TorquePriorityAllocation.solveCoupled(samples, momentArms, nozzleDirections,
                maximumForces, halfAngles, thrusterCorrectionForce, targetTorque, warmStart,
                AllocationBudget.current(), priority, aerodynamicCorrection, forcePlanes);
        }

        AllocationResult result = ThrusterAllocation.solveWrenchPriority(
            momentArms, nozzleDirections, maximumForces, halfAngles, thrusterCorrectionForce,
            targetTorque, angleRegularization, fuelSparsity, forcePlanes);
        return priority == AllocationPriority.BALANCED
            ? result
            : TorquePriorityAllocation.solve(
                aerodynamicSamples == null
                    ? Collections.nCopies(momentArms.length, null)
                    : aerodynamicSamples,
                momentArms, nozzleDirections, maximumForces, halfAngles,
                thrusterCorrectionForce, targetTorque, result, AllocationBudget.current(),
                forcePlanes);
    }

    /**
     * Works on a copy of the forces, so the input result is left unchanged; the target force and
     * torque pass through unchanged.
     */
    static AllocationResult enforceMutualExclusion(AllocationResult result,
            List<? extends Slot> slots, double[][] momentArms) {
        double[][] source = result.thrusterForces();
        double[][] forces = new double[source.length][3];
        for (int i = 0; i < source.length; i++)
            System.arraycopy(source[i], 0, forces[i], 0, 3);

        // When both members of a pair still carry force, zero the weaker one;
        // ties keep the forward slot.
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (slot.reverse())
                continue;
            int reverse = findSlot(slots, slot.linkedIndex(), true);
            if (reverse < 0)
                continue;
            double forward = forceMagnitude(forces, i);
            double backward = forceMagnitude(forces, reverse);
            // A side at or below 1e-6 counts as idle, so only pairs loaded on both sides are
            // touched.
            if (forward <= 1.0e-6 || backward <= 1.0e-6)
                continue;
            // Example: forward 5 N and reverse 2 N zero the reverse slot; 2 N forward and 5 N
            // reverse zero the forward slot.
            int remove = forward >= backward ? reverse : i;
            forces[remove][0] = 0.0;
            forces[remove][1] = 0.0;
            forces[remove][2] = 0.0;
        }

        double[] force = new double[3];
        double[] torque = new double[3];
        // Totals cover every thruster, paired or not; momentArms needs at least as many rows as
        // there are forces.
        for (int i = 0; i < forces.length; i++) {
            double fx = forces[i][0];
            double fy = forces[i][1];
            double fz = forces[i][2];
            force[0] += fx;
            force[1] += fy;
            force[2] += fz;
            double rx = momentArms[i][0];
            double ry = momentArms[i][1];
            double rz = momentArms[i][2];
            // Component form of r × f.
            torque[0] += ry * fz - rz * fy;
            torque[1] += rz * fx - rx * fz;
            torque[2] += rx * fy - ry * fx;
        }
        return new AllocationResult(forces, force, torque, result.targetForce(), result.targetTorque());
    }

    /**
     * New entries start at 0; shrinking drops the signs of indices at or above fixedCount.
     */
    private void ensureRememberedDirections(int fixedCount) {
        if (rememberedDirections.length == fixedCount)
            return;
        int[] next = new int[fixedCount];
        System.arraycopy(rememberedDirections, 0, next, 0, Math.min(rememberedDirections.length, next.length));
        rememberedDirections = next;
    }

    /**
     * The first match wins, and -1 means no slot has that linkedIndex and direction.
     */
    private static int findSlot(List<? extends Slot> slots, int linkedIndex, boolean reverse) {
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (slot.linkedIndex() == linkedIndex && slot.reverse() == reverse)
                return i;
        }
        return -1;
    }

    /**
     * Out-of-range indices read as zero force, so slots past the end of the force array count as
     * idle.
     */
    private static double forceMagnitude(double[][] forces, int slot) {
        if (slot < 0 || slot >= forces.length)
            return 0.0;
        double[] force = forces[slot];
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }
}
