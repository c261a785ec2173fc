// Stand-in for Create's DirectedDirectionalBlock: only the members this mod calls.
package com.simibubi.create.content.redstone;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * A block attached to a floor, ceiling or wall, facing horizontally; it targets the face it is
 * attached to.
 */
public class DirectedDirectionalBlock {
    private DirectedDirectionalBlock() {
    }

    /**
     * A state without an attach face counts as wall here; Create throws.
     */
    public static Direction getTargetDirection(BlockState state) {
        AttachFace face = state.hasProperty(BlockStateProperties.ATTACH_FACE)
                ? state.getValue(BlockStateProperties.ATTACH_FACE) : AttachFace.WALL;
        return switch (face) {
            case CEILING -> Direction.UP;
            case FLOOR -> Direction.DOWN;
            default -> state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        };
    }
}
