// Stand-in for Create's StructureTransform: only the members this mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * How a structure is placed back: a mirror, then quarter turns about an axis.
 */
public class StructureTransform {
    public final Direction.Axis rotationAxis;
    public final Rotation rotation;
    public final Mirror mirror;

    public StructureTransform(Direction.Axis rotationAxis, Rotation rotation, Mirror mirror) {
        this.rotationAxis = rotationAxis;
        this.rotation = rotation;
        this.mirror = mirror;
    }

    public Direction mirrorFacing(Direction facing) {
        return mirror == null ? facing : mirror.mirror(facing);
    }

    public Direction rotateFacing(Direction facing) {
        if (rotation == null || rotationAxis == null) return facing;
        for (int i = 0; i < rotation.ordinal(); i++) {
            if (facing.getAxis() != rotationAxis) facing = facing.getClockWise(rotationAxis);
        }
        return facing;
    }
}
