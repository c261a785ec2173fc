// Stand-in for Catnip's PlacementOffset: only the members this mod calls.
package net.createmod.catnip.placement;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Where a helped placement goes, and how the placed state is adjusted; or that it failed. */
public class PlacementOffset {
    private final boolean success;
    private final BlockPos pos;
    private final UnaryOperator<BlockState> stateTransform;

    private PlacementOffset(boolean success, BlockPos pos, UnaryOperator<BlockState> stateTransform) {
        this.success = success;
        this.pos = pos;
        this.stateTransform = stateTransform;
    }

    public static PlacementOffset fail() {
        return new PlacementOffset(false, null, UnaryOperator.identity());
    }

    public static PlacementOffset success(BlockPos pos, UnaryOperator<BlockState> transform) {
        return new PlacementOffset(true, pos, transform);
    }

    public boolean isSuccessful() {
        return success;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
