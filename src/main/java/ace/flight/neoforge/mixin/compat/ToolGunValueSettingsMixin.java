/*
 * Stops Create's value-settings click handling when a player uses the flight control tool gun on a
 * swivel mount or on a supported flap bearing. The handler is otherwise left to run. The hook runs
 * before the handler's body and cancels it only after three checks: the player holds a tool gun,
 * the target is resolved through any selection-redirect anchor, and the target is one of those two
 * kinds.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCToolGunSelectionRedirect;
import ace.flight.item.FlightControlToolGunItem;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsInputHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ValueSettingsInputHandler.class, remap = false)
public abstract class ToolGunValueSettingsMixin {

    @Inject(
            method = "onBlockActivated(Lnet/neoforged/neoforge/event/entity/player/PlayerInteractEvent$RightClickBlock;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    static void cfc$preferBearingToolGun(
            PlayerInteractEvent.RightClickBlock event,
            CallbackInfo callback
    ) {
        ItemStack stack = event.getItemStack();
        // The other hand is needed because an empty event hand still counts as using the tool gun
        // if that hand holds one.
        InteractionHand other = event.getHand() == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        // For example, a right click with an empty main hand and a tool gun in the off hand
        // counts. A non-empty main hand holding something else does not, even with the tool gun in
        // the off hand.
        boolean holdingToolGun = stack.getItem() instanceof FlightControlToolGunItem
                || (stack.isEmpty()
                    && event.getEntity().getItemInHand(other).getItem()
                    instanceof FlightControlToolGunItem);

        if (!holdingToolGun) {
            return;
        }

        Level level = event.getLevel();
        BlockEntity clicked = level.getBlockEntity(event.getPos());

        // A block that redirects tool-gun selection is swapped for the block entity at its anchor.
        // A null anchor keeps the clicked entity. An anchor with no block entity gives null, and
        // nothing is cancelled.
        if (clicked instanceof IFCCToolGunSelectionRedirect redirect) {
            BlockPos owner = redirect.getFCCToolGunSelectionAnchorPos();

            if (owner != null) {
                clicked = level.getBlockEntity(owner);
            }
        }

        // Because && binds tighter than ||, every swivel mount cancels, but a flap bearing cancels
        // only when it reports support.
        if (clicked instanceof IFCCSwivelMount
                || clicked instanceof IFCCFlapBearing flap && flap.isFCCFlapBearingSupported()) {
            callback.cancel();
        }
    }
}
