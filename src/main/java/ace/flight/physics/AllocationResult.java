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
}
