/*
 * Hooks every block entity's setRemoved at its head to tear down flight-control links. Supported
 * propellers that are thrusters go through AeronauticsPropellerFCCSupport.onRemoved, and encased
 * fans get their own removal callback. All other block entities pass through untouched.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCThruster;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCSupport;
import ace.flight.neoforge.compat.EncasedFanFCCThruster;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class AeronauticsPropellerRemovalMixin {

    @Inject(method = "setRemoved()V", at = @At("HEAD"))
    private void cfc$removeAeronauticsPropellerLink(CallbackInfo ci) {
        final BlockEntity blockEntity = (BlockEntity) (Object) this;
        // The propeller branch is tested first, so a block entity matching both cases only gets
        // the propeller cleanup.
        if (blockEntity instanceof IFCCThruster
            && AeronauticsPropellerFCCSupport.isSupportedPropeller(blockEntity)) {
            AeronauticsPropellerFCCSupport.onRemoved(blockEntity);
        } else if (blockEntity instanceof EncasedFanFCCThruster fan) {
            fan.cfc$onRemovedFromLevel();
        }
    }
}
