/*
 * Applies the bearing's hooks to the shared base class of small propellers: while linked, the
 * rotation-speed update is skipped, and tooltip lines and NBT data are added through
 * AeronauticsPropellerFCCSupport. Unlike the bearing, holding speed here also requires
 * shouldHoldCommandedRotationSpeed to agree, so a linked small propeller can still update
 * normally.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCThruster;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCSupport;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.propeller.small.BasePropellerBlockEntity",
       remap = false)
public abstract class AeronauticsSmallPropellerBEMixin extends BlockEntity {

    /**
     * Needed only so the class compiles against BlockEntity.
     */
    protected AeronauticsSmallPropellerBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Inject(method = "updateRotationSpeed", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$keepCommandedRotationSpeed(CallbackInfo ci) {
        // Both the support check and a live link are required before the target's speed update is
        // skipped.
        if (AeronauticsPropellerFCCSupport.shouldHoldCommandedRotationSpeed(this)
            && this instanceof IFCCThruster thruster && thruster.isFCCLinked()) {
            ci.cancel();
        }
    }

    @Inject(method = "addToGoggleTooltip", at = @At("TAIL"), cancellable = true, remap = false)
    private void cfc$appendFlightControlTooltip(List<Component> tooltip,
                                                boolean isPlayerSneaking,
                                                CallbackInfoReturnable<Boolean> cir) {
        if (AeronauticsPropellerFCCSupport.addToGoggleTooltip(this, tooltip)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$saveFlightControlState(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        AeronauticsPropellerFCCSupport.save(this, tag, clientPacket);
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$loadFlightControlState(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        AeronauticsPropellerFCCSupport.load(this, tag, clientPacket);
    }
}
