/*
 * On the server, breaking or replacing a compact swivel flap with a different block removes the
 * mount from its linked computer, then clears its mounted thrusters, sensors and link before the
 * normal block removal runs.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCSwivelMount;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "dev.qwxon.compactflap.content.blocks.compact_swivel_flap.CompactSwivelFlapBlock", remap = false)
public abstract class CompactFlapSwivelBearingBlockMixin extends DirectionalKineticBlock {

    protected CompactFlapSwivelBearingBlockMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void onRemove(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean movedByPiston
    ) {
        // The mount cleanup runs first, so the block entity is looked up before the inherited
        // removal logic.
        cfc$handleMountBlockRemoved(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static void cfc$handleMountBlockRemoved(Level level, BlockPos pos, BlockState state, BlockState newState) {
        // State changes that keep the same block, such as a property update, leave the link
        // intact; clients never do the cleanup.
        if (level.isClientSide || state.is(newState.getBlock())) return;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof IFCCSwivelMount mount) {
            BlockPos ccPos = mount.getFCCMountLinkedComputerPos();
            // The computer is told only when a link host exists at the stored position; the
            // mount's own lists are cleared either way.
            if (ccPos != null && level.getBlockEntity(ccPos) instanceof FlapBearingLinkHost computer) {
                computer.removeMountAt(pos);
            }
            mount.clearFCCMountedThrusters();
            mount.clearFCCMountedSensors();
            mount.clearFCCMountLinked();
        }
    }
}
