/*
 * Copies each channel write and each hub clear made through Drive by Wire's ControllerSignalStore
 * into ControllerSignalInputs. It injects at the head of the store's static setSignal and clear
 * methods, so the copy happens before the store's own code. It cannot cancel or change that code.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.remote.ControllerSignalInputs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Samples Drive by Wire controller channel writes and clears. */
@Pseudo
@Mixin(targets = "edn.stratodonut.drivebywire.compat.ControllerSignalStore", remap = false)
public abstract class ControllerSignalStoreMixin {

    /**
     * Forwards the level, hub, channel and strength exactly as setSignal received them.
     */
    @Inject(method = "setSignal", at = @At("HEAD"), require = 1, remap = false)
    private static void cfc$sampleControllerInput(
            Level level,
            BlockPos hub,
            String channel,
            int strength,
            CallbackInfo ci
    ) {
        ControllerSignalInputs.update(level, hub, channel, strength);
    }

    /**
     * Forwards the clear for this hub so the sampled inputs follow the store.
     */
    @Inject(method = "clear", at = @At("HEAD"), require = 1, remap = false)
    private static void cfc$clearControllerInput(Level level, BlockPos hub, CallbackInfo ci) {
        ControllerSignalInputs.clear(level, hub);
    }
}
