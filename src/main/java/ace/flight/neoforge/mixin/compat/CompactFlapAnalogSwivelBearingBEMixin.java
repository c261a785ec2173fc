/*
 * While the block reports active decorative flight-computer control, the analog swivel bearing's
 * computeTargetAngleDegrees returns that mount's target angle instead of computing its own. In
 * every other case the original method runs.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCDecorativeFlapMount;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.qwxon.compactflap.content.blocks.analog_swivel_bearing.AnalogSwivelBearingBlockEntity", remap = false)
public abstract class CompactFlapAnalogSwivelBearingBEMixin {

    @Inject(method = "computeTargetAngleDegrees()D", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void cfc$useFlightComputerTargetAngle(CallbackInfoReturnable<Double> cir) {
        if (this instanceof IFCCDecorativeFlapMount mount && mount.isFCCDecorativeControlActive()) {
            cir.setReturnValue(mount.getFCCDecorativeTargetAngle());
        }
    }
}
