/*
 * Shared wrench behavior for flight blocks, layered on Create's IWrenchable: turning can be
 * switched off per block, blocks with a controller orientation rotate around the clicked face's
 * axis, and sneak-wrenching a smart vector thruster hands its installed nozzle back to the player.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

interface FlightWrenchable extends IWrenchable {
    @Override
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        if (!supportsWrenchRotation()) return InteractionResult.PASS;
        return IWrenchable.super.onWrenched(state, context);
    }

    @Override
    default BlockState getRotatedBlockState(BlockState original, Direction targetedFace) {
        // Clicking a top or bottom face leaves the state unchanged.
        if (targetedFace.getAxis() == Direction.Axis.Y) return original;
        if (ControllerOrientation.isPresent(original)) {
            return ControllerOrientation.rotateAround(original, targetedFace.getAxis());
        }
        return IWrenchable.super.getRotatedBlockState(original, targetedFace);
    }

    default boolean supportsWrenchRotation() {
        return true;
    }

    @Override
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        final var player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        final var level = context.getLevel();
        final var pos = context.getClickedPos();
        // Checked before the parent call, since dismantling removes the block entity whose nozzle
        // is inspected.
        final boolean returnNozzle = shouldReturnInstalledNozzle(state, level, pos, player);
        final var result = IWrenchable.super.onSneakWrenched(state, context);
        // The nozzle is handed back only if the block at the position changed, meaning the
        // dismantle went through.
        if (returnNozzle && !level.getBlockState(pos).is(state.getBlock())) {
            player.getInventory().placeItemBackInInventory(
                    new ItemStack(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM));
        }
        return result;
    }

    private static boolean shouldReturnInstalledNozzle(
            BlockState state, Level level, BlockPos pos, Player player) {
        // Only on the server, for non-creative players, when the nozzle item exists and this
        // thruster block drops installed nozzles.
        if (!(level instanceof ServerLevel) || player.isCreative()
                || PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM == null
                || !(state.getBlock() instanceof SmartVectorThrusterBlock thrusterBlock)
                || !thrusterBlock.shouldDropInstalledNozzle()) return false;
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof SmartVectorThrusterBlockEntity thruster && thruster.hasNozzleForThrust();
    }
}
