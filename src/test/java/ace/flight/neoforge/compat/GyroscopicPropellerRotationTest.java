package ace.flight.neoforge.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

/** A reversible gyroscopic propeller spins backwards for a demand against its positive-speed thrust. */
class GyroscopicPropellerRotationTest {
    /**
     * Demanded force straight up or straight down.
     */
    private static final double[] UP = {0, 1, 0};
    private static final double[] DOWN = {0, -1, 0};

    @Test
    void spinSignFollowsTheDemandOnlyWhenReversalIsAllowed() {
        // Facing up, positive speed pushes down; the "reversed" thrust-direction option pushes up.
        assertEquals(1, GyroscopicPropellerRotation.speedSignForForce(Direction.UP, 0, DOWN, true));
        // Facing up with reversal allowed, an upward demand needs the rotor turning backwards.
        assertEquals(-1, GyroscopicPropellerRotation.speedSignForForce(Direction.UP, 0, UP, true));
        // With the reversed option (1), positive speed already pushes up, so the upward demand
        // keeps +1.
        assertEquals(1, GyroscopicPropellerRotation.speedSignForForce(Direction.UP, 1, UP, true));
        // Facing down flips the sense: positive speed pushes up, so an upward demand needs -1.
        assertEquals(-1, GyroscopicPropellerRotation.speedSignForForce(Direction.DOWN, 0, UP, true));
        // Without reversal the rotor always keeps its positive direction.
        assertEquals(1, GyroscopicPropellerRotation.speedSignForForce(Direction.UP, 0, UP, false));
    }
}
