/*
 * Maps between the sign of a propeller's spin speed and the direction of its force along the
 * facing axis, for both thrust-direction settings.
 */
package ace.flight.neoforge.compat;

import net.minecraft.core.Direction;

public final class GyroscopicPropellerRotation {
    private GyroscopicPropellerRotation() {}

    public static int positiveSpeedForceSign(Direction facing, int thrustDirection) {
        // Example: facing a positive-axis direction (step +1) with `thrustDirection` 1 gives -1 ×
        // -1 = +1. The opposite facing or the other setting flips the sign.
        int handedness = thrustDirection == 1 ? -1 : 1;
        return -facing.getAxisDirection().getStep() * handedness;
    }

    public static int speedSignForForce(Direction facing,
                                        int thrustDirection,
                                        double[] force,
                                        boolean reversalEnabled) {
        if (!reversalEnabled) {
            return 1;
        }

        // Projects the force onto the facing normal. A zero projection resolves to speed sign +1.
        double signedForce = force[0] * facing.getStepX()
                + force[1] * facing.getStepY()
                + force[2] * facing.getStepZ();
        return signedForce * positiveSpeedForceSign(facing, thrustDirection) >= 0.0D ? 1 : -1;
    }
}
