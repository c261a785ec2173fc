/*
 * Adds two hooks to the thruster block. Using an item on the block while the flight control tool
 * gun is held in either hand skips the block's own item handling and returns
 * SKIP_DEFAULT_BLOCK_INTERACTION. When the block is removed on the server and replaced by a
 * different block, the IFCCThruster block entity at that position is unlinked. Both injections use
 * require = 1, so they must apply whenever the target class is present.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCThruster;
import ace.flight.item.FlightControlToolGunItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.rieno.gadgetsandgizmos.content.ThrusterBlock", remap = false)
public abstract class GadgetsThrusterBlockMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true, require = 1)
    private void cfc$gadgetsToolGun(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                    Player player, InteractionHand hand, BlockHitResult hit,
                                    CallbackInfoReturnable<ItemInteractionResult> cir) {
        // The stack argument is the item in the hand being used, so the other hand is worked out
        // to check it as well.
        InteractionHand other = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (stack.getItem() instanceof FlightControlToolGunItem
                || player.getItemInHand(other).getItem() instanceof FlightControlToolGunItem) {
            // This result also skips the block's no-item fallback, which leaves the use to the
            // held item.
            cir.setReturnValue(ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION);
        }
    }

    @Inject(method = "onRemove", at = @At("HEAD"), require = 1)
    private void cfc$gadgetsRemove(BlockState state, Level level, BlockPos pos,
                                   BlockState replacement, boolean moving, CallbackInfo ci) {
        // A state change within the same block, such as a property update, keeps the link. The
        // hook runs at the head, while the block entity can still be looked up, and the client
        // side is skipped.
        if (!level.isClientSide && !state.is(replacement.getBlock())
                && level.getBlockEntity(pos) instanceof IFCCThruster thruster) {
            thruster.clearFCCLinked();
        }
    }
}
