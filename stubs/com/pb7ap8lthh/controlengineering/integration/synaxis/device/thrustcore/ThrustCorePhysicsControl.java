// Stand-in for ControlEngineering's ThrustCorePhysicsControl: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore;

import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreGeometry;
import net.minecraft.core.Direction;

/**
 * Turns a thrust core's frame into forces on its body.
 */
public class ThrustCorePhysicsControl {
    /**
     * The core's axes for a facing: thrust along the facing; for a horizontal facing, horizontal
     * is its clockwise neighbour and vertical is up; for up or down, horizontal is east and
     * vertical is south.
     */
    public static ThrustCoreGeometry.Basis basis(Direction facing) {
        ThrustCoreGeometry.Vector thrust = vector(facing);
        if (facing.getAxis() == Direction.Axis.Y) {
            return new ThrustCoreGeometry.Basis(thrust, vector(Direction.EAST), vector(Direction.SOUTH));
        }
        return new ThrustCoreGeometry.Basis(thrust, vector(facing.getClockWise()), vector(Direction.UP));
    }

    private static ThrustCoreGeometry.Vector vector(Direction direction) {
        return new ThrustCoreGeometry.Vector(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
