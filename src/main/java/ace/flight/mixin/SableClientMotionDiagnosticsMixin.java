/*
 * Forwards Sable client interpolation events to SublevelMotionDiagnostics. At the end of each
 * received snapshot it passes the sub-level, snapshot index and receive mode, but only while
 * MotionDiagnostics.clientEnabled() is true. At the end of every interpolation-state tick it
 * passes the state itself, with no enabled check.
 */
package ace.flight.mixin;

import ace.flight.client.SublevelMotionDiagnostics;
import ace.flight.physics.MotionDiagnostics;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientSableInterpolationState.class, remap = false)
public abstract class SableClientMotionDiagnosticsMixin {

    /**
     * Runs at the end of receiveSnapshot; the pose argument is not forwarded.
     */
    @Inject(
            method = "receiveSnapshot(Ldev/ryanhcode/sable/sublevel/ClientSubLevel;ILdev/ryanhcode/sable/companion/math/Pose3dc;Ldev/ryanhcode/sable/network/packets/PacketReceiveMode;)V",
            at = @At("TAIL")
    )
    private void cfc$received(
            final ClientSubLevel subLevel,
            final int snapshotIndex,
            final Pose3dc pose,
            final PacketReceiveMode mode,
            final CallbackInfo ci
    ) {
        if (MotionDiagnostics.clientEnabled()) {
            SublevelMotionDiagnostics.received(subLevel, snapshotIndex, mode);
        }
    }

    @Inject(method = "tick()V", at = @At("TAIL"))
    private void cfc$motionTick(final CallbackInfo ci) {
        // Called on every tick regardless of the client diagnostics switch.
        SublevelMotionDiagnostics.tick((ClientSableInterpolationState) (Object) this);
    }
}
