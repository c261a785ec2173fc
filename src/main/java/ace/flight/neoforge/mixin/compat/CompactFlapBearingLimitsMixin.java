/*
 * Supplies flight-computer angle limits for the compact flap bearing from its angle scroll input.
 * The range is symmetric around zero, bounded by the magnitude of the input value.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "dev.qwxon.compactflap.content.blocks.compact_flap_bearing.CompactFlapBearingBlockEntity", remap = false)
public abstract class CompactFlapBearingLimitsMixin implements IFCCFlapBearing {

    @Shadow(remap = false)
    public ScrollValueBehaviour angleInput;

    @Override
    public double getFCCFlapMinTargetAngleDeg() {
        return -cfc$configuredMaxAngle();
    }

    @Override
    public double getFCCFlapMaxTargetAngleDeg() {
        return cfc$configuredMaxAngle();
    }

    @Unique
    private double cfc$configuredMaxAngle() {
        // Without the input behaviour the limit is 45; otherwise the absolute value is clamped to
        // 1..180, so -200 gives ±180 and 0 gives ±1.
        if (angleInput == null) return 45.0D;
        return Math.max(1.0D, Math.min(180.0D, Math.abs(angleInput.getValue())));
    }
}
