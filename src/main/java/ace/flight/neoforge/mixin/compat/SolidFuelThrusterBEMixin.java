/*
 * Replaces a solid-fuel thruster's power with the throttle allocated by the flight controller
 * whenever the thruster is linked. Unlinked thrusters keep their own power calculation.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCThruster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity", remap = false)
public abstract class SolidFuelThrusterBEMixin implements IFCCThruster {

    @Inject(method = "getPower", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$useAllocatedThrottle(CallbackInfoReturnable<Float> cir) {
        // The throttle is clamped to the range 0 to 1, so 1.3 gives 1.0 and −0.2 gives 0.0.
        if (!isFCCLinked()) return;
        cir.setReturnValue(Math.max(0.0F, Math.min(1.0F, getFCCDebugThrottle())));
    }
}
