/*
 * Reports, server-side only, whether a block entity's block has been replaced in the world,
 * answering false whenever the check cannot be made.
 */
package ace.flight.util;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityRemovalUtil {
    private BlockEntityRemovalUtil() {
    }

    public static boolean isBlockBeingRemoved(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        if (level == null || level.isClientSide) {
            return false;
        }

        try {
            if (!level.hasChunkAt(blockEntity.getBlockPos())) {
                return false;
            }
            BlockState currentState = level.getBlockState(blockEntity.getBlockPos());
            // Compares blocks, not full states, so a property change on the same block counts as
            // not removed.
            return !currentState.is(blockEntity.getBlockState().getBlock());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
