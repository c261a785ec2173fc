/*
 * Shapes fixed-wing flap planning around takeoff and braking. allowBrakes gates drag by airspeed
 * against the estimate's VR, and planningForce removes part or all of the upward component of a
 * requested force below VR. solve wraps JointAerodynamicAllocation.solve: when braking or landing
 * with nonzero ground velocity, it compares the ordinary allocation with the fixed ground flap
 * angles. It then greedily tries lower/upper angle corners for each flap pair, keeping a candidate
 * only if safe and prefer accept it. Both judge totals made of actuator output plus predicted flap
 * wrench.
 */
package ace.flight.physics;

import java.util.function.Function;

import org.joml.Vector3d;

/** Pure flap scheduling helpers. */
public final class FixedWingFlapPlanning {
    private FixedWingFlapPlanning() {
    }

    /** Allows drag during ground roll, or once airspeed is above VR (with margin unless already deployed). */
    public static boolean allowBrakes(
            FixedWingPerformance.Estimate performance,
            double speed,
            boolean alreadyDeployed,
            boolean groundRoll) {
        // Not-ready estimates, non-finite speeds and speeds at or below 1e-3 refuse. The 5% margin
        // applies only before deployment, giving hysteresis: with VR 40, brakes first open above
        // 42 but, once deployed, stay allowed down to just above 40.
        return performance.ready() && Double.isFinite(speed) && speed > 1.0e-3 && (groundRoll
                || speed > performance.vr() * (alreadyDeployed ? 1.0 : 1.05));
    }

    /**
     * Airborne variant, equivalent to passing groundRoll as false.
     */
    public static double[] planningForce(
            double[] force,
            Vector3d climbAxis,
            double airspeed,
            FixedWingPerformance.Estimate performance) {
        return planningForce(force, climbAxis, airspeed, performance, false);
    }

    /** During ground roll all upward force along the climb axis is removed. */
    public static double[] planningForce(
            double[] force,
            Vector3d climbAxis,
            double airspeed,
            FixedWingPerformance.Estimate performance,
            boolean groundRoll) {
        Vector3d planned = new Vector3d(force);
        // Without a ready estimate the requested force passes through unchanged, as a copy.
        if (!performance.ready())
            return force.clone();
        // Fraction of the way from V1 to VR, clamped to [0, 1]. The divisor floor of 0.1 keeps a
        // VR at or below V1 from dividing by zero or flipping the sign. Ground roll pins it to 0.
        double requestedLift = groundRoll ? 0.0 : Math.max(0.0, Math.min(1.0,
                (airspeed - performance.v1()) / Math.max(0.1, performance.vr() - performance.v1())));
        // Only a positive component along the climb axis is reduced, by the share 1 -
        // smoothstep(requestedLift); downward force is kept. Example: V1 30, VR 40 and airspeed 35
        // give 0.5 and smoothstep 0.5, so half the upward part is removed; at 0 all of it goes, at
        // 1 none. The removal is exact when climbAxis has unit length.
        double clearedLift = planned.dot(climbAxis);
        // Upward force is faded in smoothly between V1 and VR, depending only on the airspeed.
        if (clearedLift > 0.0)
            planned.fma(
                    -clearedLift * (1.0 - requestedLift * requestedLift * (3.0 - 2.0 * requestedLift)),
                    climbAxis);
        return new double[] { planned.x, planned.y, planned.z };
    }

    /**
     * Non-landing form. The mask is forwarded as the airborne sail mask, and the normalized ground
     * velocity serves as body forward, which the full overload reads only when landing.
     */
    public static JointAerodynamicAllocation.Result solve(
            double[] force,
            double[] torque,
            double[] groundFlapAnglesDeg,
            double[] lowerAnglesDeg,
            double[] upperAnglesDeg,
            double airborneRotationErrorNm,
            boolean[] nativeRotationFlaps,
            Function<double[], SymmetricSailFlapAllocation.Wrench> flapWrench,
            JointAerodynamicAllocation.ActuatorSolver actuatorSolver,
            Vector3d groundVelocity,
            Vector3d climbAxis,
            boolean brakesDeployed,
            double totalMass) {
        return solve(
                force,
                torque,
                groundFlapAnglesDeg,
                lowerAnglesDeg,
                upperAnglesDeg,
                airborneRotationErrorNm,
                nativeRotationFlaps,
                flapWrench,
                actuatorSolver,
                groundVelocity,
                climbAxis,
                brakesDeployed,
                totalMass,
                false,
                new Vector3d(groundVelocity).normalize());
    }

    /** Adds pairwise corner searches when braking or landing. */
    public static JointAerodynamicAllocation.Result solve(
            double[] force,
            double[] torque,
            double[] groundFlapAnglesDeg,
            double[] lowerAnglesDeg,
            double[] upperAnglesDeg,
            double airborneRotationErrorNm,
            boolean[] airborneSailMask,
            Function<double[], SymmetricSailFlapAllocation.Wrench> flapWrench,
            JointAerodynamicAllocation.ActuatorSolver actuatorSolver,
            Vector3d groundVelocity,
            Vector3d climbAxis,
            boolean brakesDeployed,
            double totalMass,
            boolean landing,
            Vector3d bodyForward) {
        // The ordinary allocation is computed first and is the answer whenever the corner search
        // is skipped; its passes count is reported unchanged either way.
        JointAerodynamicAllocation.Result baseline = JointAerodynamicAllocation.solve(
                force,
                torque,
                groundFlapAnglesDeg,
                lowerAnglesDeg,
                upperAnglesDeg,
                airborneRotationErrorNm,
                airborneSailMask,
                flapWrench,
                actuatorSolver);
        // The search runs only when brakes are deployed or landing, and only with a ground
        // velocity whose squared length reaches 1e-6.
        if (!brakesDeployed && !landing || groundVelocity.lengthSquared() < 1.0e-6)
            return baseline;
        // The fixed ground flap angles form the reference. safe measures each candidate against
        // it, and its error and engine effort are reported as the starting values in the result.
        JointAerodynamicAllocation.Evaluation groundSolution = JointAerodynamicAllocation.evaluate(
                force, torque, groundFlapAnglesDeg, airborneSailMask, flapWrench, actuatorSolver);
        JointAerodynamicAllocation.Evaluation best = groundSolution;
        // The ordinary allocation is a candidate too; corner pairs are then tried from the best so far.
        JointAerodynamicAllocation.Evaluation zeroFlaps = JointAerodynamicAllocation.evaluate(
                force, torque, baseline.flaps().targetAnglesDeg(), airborneSailMask, flapWrench, actuatorSolver);
        // Counts the baseline's own evaluations plus the two above; the corner search stops once
        // this total reaches 64.
        int evaluations = baseline.evaluations() + 2;
        if (safe(
                zeroFlaps,
                groundSolution,
                torque,
                climbAxis,
                totalMass)
                && prefer(
                        zeroFlaps,
                        best,
                        groundSolution,
                        force,
                        torque,
                        climbAxis,
                        bodyForward,
                        totalMass,
                        landing))
            best = zeroFlaps;
        // Each pair of flaps, with the first index below the second, gets four corners, so n flaps
        // allow n(n-1)/2 * 4 trials, cut off by the 64-evaluation budget. Example: a baseline
        // using 30 evaluations leaves 32 trials, enough for all 24 corners of 4 flaps.
        for (int firstFlap = 0; firstFlap < groundFlapAnglesDeg.length && evaluations < 64; firstFlap++)
            for (int secondFlap = firstFlap + 1; secondFlap < groundFlapAnglesDeg.length && evaluations < 64;
                 secondFlap++)
                for (int corner = 0; corner < 4 && evaluations < 64; corner++) {
                    // Corners start from the current best angles, so an accepted corner carries
                    // into later pairs and the search is greedy; other flaps keep their
                    // best-so-far angles.
                    double[] angles = best.flaps().targetAnglesDeg().clone();
                    // Bit 0 of corner picks the first flap's limit and bit 1 the second's: 0 is
                    // lower/lower, 1 upper/lower, 2 lower/upper, 3 upper/upper.
                    angles[firstFlap] = (corner & 1) == 0 ? lowerAnglesDeg[firstFlap] : upperAnglesDeg[firstFlap];
                    angles[secondFlap] = (corner & 2) == 0
                            ? lowerAnglesDeg[secondFlap]
                            : upperAnglesDeg[secondFlap];
                    JointAerodynamicAllocation.Evaluation candidate = JointAerodynamicAllocation.evaluate(
                            force,
                            torque,
                            angles,
                            airborneSailMask,
                            flapWrench,
                            actuatorSolver);
                    evaluations++;
                    // The climb axis is passed where safe and prefer take their direction
                    // argument, so vertical support is measured along it.
                    if (safe(
                            candidate,
                            groundSolution,
                            torque,
                            climbAxis,
                            totalMass)
                            && prefer(
                                    candidate,
                                    best,
                                    groundSolution,
                                    force,
                                    torque,
                                    climbAxis,
                                    bodyForward,
                                    totalMass,
                                    landing)) {
                        best = candidate;
                    }
                }
        // Reports the ground solution's error and engine effort as the before values and the
        // chosen candidate's as the after values, with the total evaluations spent.
        return new JointAerodynamicAllocation.Result(
                best.flaps(),
                best.actuators(),
                groundSolution.error(),
                best.error(),
                baseline.passes(),
                evaluations,
                groundSolution.engineEffort(),
                best.engineEffort());
    }

    /**
     * Outside landing this is just JointAerodynamicAllocation.prefer. When landing, an unsafe
     * candidate loses. If the ground solution itself needs landing correction,
     * LandingAllocationSafety decides on the composed totals. Otherwise a candidate that would
     * newly need correction is rejected before the ordinary comparison.
     */
    public static boolean prefer(
            JointAerodynamicAllocation.Evaluation candidate,
            JointAerodynamicAllocation.Evaluation current,
            JointAerodynamicAllocation.Evaluation groundSolution,
            double[] force,
            double[] torque,
            Vector3d groundVelocity,
            Vector3d bodyForward,
            double totalMass,
            boolean landing) {
        if (landing) {
            if (!safe(candidate, groundSolution, torque, groundVelocity, totalMass))
                return false;
            AllocationResult groundTotal = composed(groundSolution, force, torque);
            AllocationResult candidateTotal = composed(candidate, force, torque);
            if (LandingAllocationSafety.needsCorrection(groundTotal, groundVelocity, totalMass))
                return LandingAllocationSafety.prefer(
                        candidateTotal,
                        composed(current, force, torque),
                        groundTotal,
                        groundVelocity,
                        bodyForward,
                        totalMass);
            if (LandingAllocationSafety.needsCorrection(candidateTotal, groundVelocity, totalMass))
                return false;
        }
        return JointAerodynamicAllocation.prefer(candidate, current);
    }

    /**
     * Packs an evaluation into an AllocationResult whose achieved force and torque include the
     * flap wrench, so the landing checks see the same totals as safe.
     */
    private static
    AllocationResult composed(JointAerodynamicAllocation.Evaluation evaluation, double[] desiredForce,
            double[] desiredTorque) {
        Vector3d force = totalForce(evaluation);
        Vector3d torque = new Vector3d(evaluation.actuators().actualTorque())
                .add(evaluation.flaps().predictedWrench().torque());
        return new
                AllocationResult(evaluation.actuators().thrusterForces(), new double[] { force.x, force.y, force.z
        }, new double[] { torque.x, torque.y, torque.z }, desiredForce, desiredTorque);
    }

    /**
     * A candidate passes when its total force along the given axis reaches the ground solution's,
     * capped at totalMass, less a slack of 2% of max(1, mass). Its torque error must also be no
     * worse than the larger of 2.5% of max(1, mass) and the ground solution's own error. Example:
     * mass 100 and ground support 150 require at least 98; ground support 80 requires 78, with
     * torque error at most max(2.5, ground error).
     */
    static boolean safe(
            JointAerodynamicAllocation.Evaluation candidate,
            JointAerodynamicAllocation.Evaluation groundSolution,
            double[] desiredTorque,
            Vector3d groundVelocity,
            double totalMass) {
        Vector3d candidateForce = totalForce(candidate);
        Vector3d groundForce = totalForce(groundSolution);
        double requiredVerticalSupport = Math.min(totalMass, groundForce.dot(groundVelocity))
                - 0.02 * Math.max(1.0, totalMass);
        double maximumTorqueError = Math.max(
                0.025 * Math.max(1.0, totalMass),
                torqueError(groundSolution, desiredTorque));
        return candidateForce.dot(groundVelocity) >= requiredVerticalSupport && torqueError(
                candidate,
                desiredTorque) <= maximumTorqueError + 1.0e-8;
    }

    /**
     * Achieved force is actuator output plus the flap model's predicted force.
     */
    private static Vector3d totalForce(JointAerodynamicAllocation.Evaluation evaluation) {
        return new Vector3d(evaluation.actuators().actualForce())
                .add(evaluation.flaps().predictedWrench().force());
    }

    /**
     * Euclidean norm of the achieved torque (actuators plus flaps) minus the desired torque.
     */
    private static
    double torqueError(JointAerodynamicAllocation.Evaluation evaluation, double[] desiredTorque) {
        return new Vector3d(evaluation.actuators().actualTorque())
                .add(evaluation.flaps().predictedWrench().torque()).sub(new Vector3d(desiredTorque)).length();
    }
}
