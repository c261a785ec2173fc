// Stand-in for ControlEngineering's ThrustCoreBlock: only the members this mod calls.
package com.pb7ap8lthh.controlengineering.block;

import com.pb7ap8lthh.controlengineering.blockentity.thrustcore.AbstractThrustCoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The thrust core block.
 */
public class ThrustCoreBlock extends Block {
    public ThrustCoreBlock(Properties properties) {
        super(properties);
    }

    /** A core whose block goes away stops pushing before its block entity is dropped. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AbstractThrustCoreBlockEntity core) core.destroy();
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** The stand-in core takes no items; using one goes on to the block's default interaction. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }
}
