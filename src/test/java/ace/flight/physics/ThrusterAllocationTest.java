/*
 * Solves thrust allocation for two thrusters at x = +1 and x = -1, both pointing up, each capped
 * at 100. One case can be met exactly, and the other asks for 500 up, checking that each thruster
 * saturates while the target is kept as asked.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ThrusterAllocationTest {
    /**
     * Each thruster's position as r, so r × (0, f, 0) gives torque +f about z for the first
     * thruster and -f for the second.
     */
    private static final double[][] R = {{1, 0, 0}, {-1, 0, 0}};
    private static final double[][] N = {{0, 1, 0}, {0, 1, 0}};
    private static final double[] FMAX = {100, 100};
    private static final double[] FIXED = {0, 0};

    @Test
    void twoThrustersMeetDemandedForceAndTorque() {
        AllocationResult result = ThrusterAllocation.solve(R, N, FMAX, FIXED,
                new double[]{0, 50, 0}, new double[]{0, 0, 10}, ThrusterAllocation.DEFAULT_LAMBDA, 0);
        assertArrayEquals(new double[]{0, 50, 0}, result.actualForce(), 0.5);
        assertArrayEquals(new double[]{0, 0, 10}, result.actualTorque(), 0.5);
        // Up thrust at +x rolls the body about +z, so that thruster carries more.
        assertTrue(result.thrusterForceMag(0) > result.thrusterForceMag(1));
    }

    @Test
    void demandBeyondCapacitySaturatesEachThrusterAtItsMaximum() {
        AllocationResult result = ThrusterAllocation.solve(R, N, FMAX, FIXED,
                new double[]{0, 500, 0}, new double[]{0, 0, 0}, ThrusterAllocation.DEFAULT_LAMBDA, 0);
        assertEquals(100, result.thrusterForceMag(0), 1.0);
        assertEquals(100, result.thrusterForceMag(1), 1.0);
        // Worked example: two thrusters at 100 each give 200 of the 500 asked.
        assertEquals(200, result.actualForce()[1], 2.0);
        assertArrayEquals(new double[]{0, 500, 0}, result.targetForce(), 0);
    }
}
