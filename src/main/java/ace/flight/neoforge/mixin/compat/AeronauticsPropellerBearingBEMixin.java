/*
 * Hooks the propeller bearing block entity so that, while linked to the flight computer, its own
 * rotation-speed update is skipped and the commanded speed holds. Tooltip lines and NBT
 * persistence for the flight-control state come from AeronauticsPropellerFCCSupport. The save and
 * load hooks run at the end of the target's write and read, so this data is handled after the
 * target's own fields.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCThruster;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCSupport;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCThruster;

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

@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity",
       remap = false)
public abstract class AeronauticsPropellerBearingBEMixin extends BlockEntity
    implements AeronauticsPropellerFCCThruster {

    /**
     * Needed only so the class compiles against BlockEntity.
     */
    protected AeronauticsPropellerBearingBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Inject(method = "updateRotationSpeed", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$keepCommandedRotationSpeed(CallbackInfo ci) {
        if (this instanceof IFCCThruster thruster && thruster.isFCCLinked()) {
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
