/*
 * Lets the swivel bearing toggle assembly only with an empty hand, and unlinks it from the flight
 * computer when it is broken. The use hook runs before the block's own useItemOn and can end it
 * early. The removal override clears the mount's links on the server and then hands off to the
 * normal removal.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.item.FlightControlToolGunItem;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogwheelBlockItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds mount-block lifecycle cleanup for the swivel bearing and limits
 * assembly toggling to an empty hand.
 */
@Mixin(
        targets = "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock",
        remap = false
)
public abstract class SwivelBearingBlockMixin extends DirectionalKineticBlock {

    protected SwivelBearingBlockMixin(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Cogwheel items return without setting a result, so the block's own handling still runs for
     * them. Any other held item returns SKIP_DEFAULT_BLOCK_INTERACTION, which stops assembly from
     * toggling. So does an empty hand while the other hand holds the tool gun. For example, a
     * click with an empty main hand and the tool gun in the off hand is skipped, while a click
     * with both hands empty falls through to the block.
     */
    @Inject(
            method = "useItemOn",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void cfc$onlyEmptyHandTogglesAssembly(
            final ItemStack stack,
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final InteractionHand hand,
            final BlockHitResult hit,
            final CallbackInfoReturnable<ItemInteractionResult> cir) {
        if (stack.getItem() instanceof CogwheelBlockItem) {
            return;
        }
        final InteractionHand otherHand = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        final boolean otherHandHasToolGun = player.getItemInHand(otherHand).getItem() instanceof FlightControlToolGunItem;
        if (!stack.isEmpty() || otherHandHasToolGun) {
            cir.setReturnValue(ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION);
        }
    }

    @Override
    public void onRemove(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState newState,
            final boolean movedByPiston) {
        // Cleanup runs before super.onRemove because the base removal drops the block entity when
        // the block changes, and after that the mount links could no longer be read.
        cfc$handleMountBlockRemoved(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static void cfc$handleMountBlockRemoved(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final BlockState newState) {
        // Client levels and state changes that keep the same block, such as a new facing, leave
        // the links in place; only a real break or replacement unlinks.
        if (level.isClientSide || state.is(newState.getBlock())) {
            return;
        }
        final BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof IFCCSwivelMount mount)) {
            return;
        }
        final BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
        // The computer is told to drop this mount only if its position still holds a link host;
        // the mount's own thruster, sensor and link state is cleared either way.
        if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost computer) {
            computer.removeMountAt(pos);
        }
        mount.clearFCCMountedThrusters();
        mount.clearFCCMountedSensors();
        mount.clearFCCMountLinked();
    }
}
