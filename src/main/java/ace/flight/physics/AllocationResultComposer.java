/*
 * Builds the final AllocationResult by adding fixed per-thruster baseline forces to the solver's
 * variable forces and recomputing the net force and torque from the totals. Net force starts from
 * the external baseline force and adds each thruster's total force times a scale factor. Net
 * torque starts from the external baseline torque and adds arm × force without scaling. The target
 * vectors are copied into the result as given.
 */
package ace.flight.physics;

public final class AllocationResultComposer {
    private AllocationResultComposer() {
    }

    public static AllocationResult withBaselines(
            final AllocationResult variableResult,
            final double[][] perThrusterBaselineForces,
            final double[] externalBaselineForce,
            final double[] externalBaselineTorque,
            final double[][] momentArms,
            final double[] targetForce,
            final double[] targetTorque) {
        // Uses a scale of 1.0, so net force is the plain sum of thruster forces plus the external
        // baseline.
        return withBaselines(
                variableResult,
                perThrusterBaselineForces,
                externalBaselineForce,
                externalBaselineTorque,
                momentArms,
                targetForce,
                targetTorque,
                1.0);
    }

    public static AllocationResult withBaselines(
            final AllocationResult variableResult,
            final double[][] perThrusterBaselineForces,
            final double[] externalBaselineForce,
            final double[] externalBaselineTorque,
            final double[][] momentArms,
            final double[] targetForce,
            final double[] targetTorque,
            final double actuatorToNetForceScale) {
        // NaN, infinite or negative scales fall back to 1.0. A scale of zero is kept, which leaves
        // only the external baseline in the net force.
        final double safeForceScale = Double.isFinite(actuatorToNetForceScale)
                && actuatorToNetForceScale >= 0.0
                ? actuatorToNetForceScale
                : 1.0;
        final double[][] variableForces = variableResult.thrusterForces();
        final int thrusterCount = variableForces.length;
        final double[][] totalForces = new double[thrusterCount][3];
        // Null or short external vectors, and non-finite components, count as zero.
        final double[] actualForce = {
                componentOrZero(externalBaselineForce, 0),
                componentOrZero(externalBaselineForce, 1),
                componentOrZero(externalBaselineForce, 2)
        };
        final double[] actualTorque = {
                componentOrZero(externalBaselineTorque, 0),
                componentOrZero(externalBaselineTorque, 1),
                componentOrZero(externalBaselineTorque, 2)
        };
        for (int i = 0; i < thrusterCount; i++) {
            // Thrusters past the end of the baseline array get a zero baseline. momentArms has no
            // such guard and needs at least thrusterCount rows.
            final double baselineX = i < perThrusterBaselineForces.length
                    ? perThrusterBaselineForces[i][0]
                    : 0.0;
            final double baselineY = i < perThrusterBaselineForces.length
                    ? perThrusterBaselineForces[i][1]
                    : 0.0;
            final double baselineZ = i < perThrusterBaselineForces.length
                    ? perThrusterBaselineForces[i][2]
                    : 0.0;
            final double forceX = variableForces[i][0] + baselineX;
            final double forceY = variableForces[i][1] + baselineY;
            final double forceZ = variableForces[i][2] + baselineZ;
            totalForces[i][0] = forceX;
            totalForces[i][1] = forceY;
            totalForces[i][2] = forceZ;
            // The scale applies only to net force, not to the stored per-thruster forces or to
            // torque.
            actualForce[0] += forceX * safeForceScale;
            actualForce[1] += forceY * safeForceScale;
            actualForce[2] += forceZ * safeForceScale;
            final double armX = momentArms[i][0];
            final double armY = momentArms[i][1];
            final double armZ = momentArms[i][2];
            // This is the cross product arm × force. For example, arm (1,0,0) with force (0,0,2)
            // adds torque (0,-2,0).
            actualTorque[0] += armY * forceZ - armZ * forceY;
            actualTorque[1] += armZ * forceX - armX * forceZ;
            actualTorque[2] += armX * forceY - armY * forceX;
        }
        return new AllocationResult(
                totalForces,
                actualForce,
                actualTorque,
                new double[]{targetForce[0], targetForce[1], targetForce[2]},
                new double[]{targetTorque[0], targetTorque[1], targetTorque[2]});
    }

    private static double componentOrZero(final double[] values, final int index) {
        return values != null && values.length > index && Double.isFinite(values[index])
                ? values[index]
                : 0.0;
    }
}
