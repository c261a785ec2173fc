// Stand-in for Create's IWrenchable: only the members this mod calls.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * A block the wrench turns (right click) or picks up (sneak right click).
 */
public interface IWrenchable {
    /** Turns the block about the clicked face's axis. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (!rotated.canSurvive(level, pos)) return InteractionResult.PASS;
        // Only sets the state here; Create also lets the block adjust the wrenched state and plays
        // a rotate sound.
        level.setBlock(pos, rotated, 3);
        return InteractionResult.SUCCESS;
    }

    /** Breaks the block and gives its drops to the player (none in creative). */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player != null && !player.isCreative()) {
            net.minecraft.world.level.block.Block.getDrops(state, (net.minecraft.server.level.ServerLevel) level, pos,
                    level.getBlockEntity(pos), player, context.getItemInHand())
                    .forEach(stack -> player.getInventory().placeItemBackInInventory(stack));
        }
        level.destroyBlock(pos, false);
        return InteractionResult.SUCCESS;
    }

    /** The state turned a quarter clockwise about the face's axis, through its facing or axis property. */
    default BlockState getRotatedBlockState(BlockState original, Direction targetedFace) {
        Direction.Axis axis = targetedFace.getAxis();
        if (original.hasProperty(BlockStateProperties.FACING)) {
            Direction facing = original.getValue(BlockStateProperties.FACING);
            return facing.getAxis() == axis ? original
                    : original.setValue(BlockStateProperties.FACING, facing.getClockWise(axis));
        }
        if (original.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && axis == Direction.Axis.Y) {
            return original.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    original.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise());
        }
        if (original.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis current = original.getValue(BlockStateProperties.AXIS);
            if (current == axis) return original;
            Direction turned = Direction.fromAxisAndDirection(current, Direction.AxisDirection.POSITIVE).getClockWise(axis);
            return original.setValue(BlockStateProperties.AXIS, turned.getAxis());
        }
        return original;
    }
}
