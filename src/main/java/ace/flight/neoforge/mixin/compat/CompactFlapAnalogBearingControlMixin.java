/*
 * While flap control is active, the analog compact flap bearing's getTargetAngle returns the
 * flight computer's angle, narrowed to float; otherwise it returns the bearing's own value.
 * getFCCFlapNativeTargetAngleDeg calls the same hooked method, so while control is active it
 * reports the commanded angle rather than the bearing's own.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.qwxon.compactflap.content.blocks.analog_compact_flap.AnalogCompactFlapBearingBlockEntity", remap = false)
public abstract class CompactFlapAnalogBearingControlMixin implements IFCCFlapBearing {

    @Shadow
    protected abstract float getTargetAngle();

    @Override
    public double getFCCFlapNativeTargetAngleDeg() {
        return getTargetAngle();
    }

    @Inject(method = "getTargetAngle()F", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$useFlightComputerFlapTarget(CallbackInfoReturnable<Float> cir) {
        // When the instanceof test fails or control is inactive, the original getTargetAngle runs.
        if (this instanceof IFCCFlapBearing bearing && bearing.isFCCFlapControlActive()) {
            cir.setReturnValue((float) bearing.getFCCFlapTargetAngleDeg());
        }
    }
}
