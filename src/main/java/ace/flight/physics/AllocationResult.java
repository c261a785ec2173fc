package ace.flight.physics;

/**
 * Result of one thrust, flap and sail allocation: the force each actuator gives, the net force and
 * torque those forces make, and the force and torque that were asked for.
 */
public record AllocationResult(
        double[][] thrusterForces,
        double[] actualForce,
        double[] actualTorque,
        double[] targetForce,
        double[] targetTorque) {

    /**
     * Magnitude of one actuator's force; 0 for a missing, short or out-of-range row.
     */
    public double thrusterForceMag(int index) {
        if (thrusterForces == null || index < 0 || index >= thrusterForces.length) return 0.0;
        double[] force = thrusterForces[index];
        if (force == null || force.length < 3) return 0.0;
        // Only the first three entries count, so a longer row gives the magnitude of its x, y, z
        // part.
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }
}
