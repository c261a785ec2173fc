/*
 * After each getSampleAt call on a snapshot interpolator, while client diagnostics are on, reports
 * the interpolator, the sample pointer and its private stopped flag to SublevelMotionDiagnostics.
 */
package ace.flight.mixin;

import ace.flight.client.SublevelMotionDiagnostics;
import ace.flight.physics.MotionDiagnostics;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelSnapshotInterpolator.class, remap = false)
public abstract class SableInterpolationDiagnosticsMixin {

    /**
     * Shadowed so that the value read at the end of getSampleAt can be passed on; the destination
     * pose is not forwarded.
     */
    @Shadow
    private boolean stopped;

    @Inject(method = "getSampleAt(DLdev/ryanhcode/sable/companion/math/Pose3d;)V", at = @At("TAIL"))
    private void cfc$sampled(
            final double pointer,
            final Pose3d destination,
            final CallbackInfo ci
    ) {
        if (MotionDiagnostics.clientEnabled()) {
            SublevelMotionDiagnostics.sampled((SubLevelSnapshotInterpolator) (Object) this, pointer, stopped);
        }
    }
}
