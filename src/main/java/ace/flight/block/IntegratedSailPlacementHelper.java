/*
 * Create placement helper that applies when a player holds an integrated sail item and aims at an
 * integrated sail block. It offers the next free cell in the sail's plane. It passes the choice of
 * cell to IntegratedSailPlacement.neighbor, using the block's FACING as the excluded axis. The
 * placed block then copies the target's FACING, ROLL and MIRRORED so the new sail lines up with
 * the old one. When no neighbouring cell is replaceable, the offset fails.
 */
package ace.flight.block;

import ace.flight.item.IntegratedSailItem;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class IntegratedSailPlacementHelper implements IPlacementHelper {
    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem() instanceof IntegratedSailItem;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() instanceof IntegratedSailBlock;
    }

    /**
     * Copies only these three orientation properties from source; every other property of target
     * stays as given.
     */
    public static BlockState copyOrientation(BlockState target, BlockState source) {
        return target
            .setValue(IntegratedSailBlock.FACING, source.getValue(IntegratedSailBlock.FACING))
            .setValue(IntegratedSailBlock.ROLL, source.getValue(IntegratedSailBlock.ROLL))
            .setValue(IntegratedSailBlock.MIRRORED, source.getValue(IntegratedSailBlock.MIRRORED));
    }

    @Override
    public PlacementOffset getOffset(Player player, Level world, BlockState state, BlockPos pos, BlockHitResult ray) {
        return IntegratedSailPlacement
            .neighbor(
                pos,
                ray.getLocation(),
                state.getValue(IntegratedSailBlock.FACING),
                next -> world.getBlockState(next).canBeReplaced()
            )
            .map(next -> PlacementOffset.success(next, placed -> copyOrientation(placed, state)))
            .orElseGet(PlacementOffset::fail);
    }
}
