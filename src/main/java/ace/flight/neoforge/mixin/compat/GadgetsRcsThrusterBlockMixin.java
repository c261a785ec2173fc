/*
 * When a player uses an RCS thruster block with an empty hand while holding the flight control
 * tool gun in either hand, the block's own handler is cut off and answers PASS, so it takes no
 * action of its own. With require = 1, the injection must apply whenever the target class is
 * present.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.item.FlightControlToolGunItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.rieno.gadgetsandgizmos.content.RcsThrusterBlock", remap = false)
public abstract class GadgetsRcsThrusterBlockMixin {
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true, require = 1)
    private void cfc$rcsToolGun(BlockState state, Level level, BlockPos pos, Player player,
                                BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        // Both hands are checked because useWithoutItem receives neither a stack nor a hand. For
        // example, a tool gun held only in the off hand still makes the block answer PASS.
        if (player.getMainHandItem().getItem() instanceof FlightControlToolGunItem
                || player.getOffhandItem().getItem() instanceof FlightControlToolGunItem) {
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
