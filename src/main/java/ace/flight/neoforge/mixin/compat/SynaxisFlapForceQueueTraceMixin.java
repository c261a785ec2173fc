/*
 * Traces each point force that the Synaxis force sink queues on a Sable sub-level, while still
 * queuing it unchanged. The one wrapped call always reaches the original queue operation. Only
 * while SynaxisFlapNativeTrace reports an active trace are the point and force copied and passed,
 * with the owning sub-level, to its queued hook once the original call has returned.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.SynaxisFlapNativeTrace;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.verr1.synaxis.foundation.physics.sable.SableForceSink", remap = false)
public abstract class SynaxisFlapForceQueueTraceMixin {

    /**
     * The sink's own sub-level, read only to tag each traced force with the sub-level it was
     * queued on.
     */
    @Shadow
    @Final
    private ServerSubLevel subLevel;

    @WrapOperation(
            method = "applyLocalImpulseAtLocalPoint(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/physics/force/QueuedForceGroup;applyAndRecordPointForce(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V"
            ),
            require = 1
    )
    private void cfc$queue(
            QueuedForceGroup group,
            Vector3dc pos,
            Vector3dc force,
            Operation<Void> operation
    ) {
        // With no active trace, the call is passed straight through without allocating copies.
        if (!SynaxisFlapNativeTrace.active()) {
            operation.call(group, pos, force);
            return;
        }

        // The inputs are copied before the original call, so the trace gets the values that were
        // passed in, whatever the shared vectors hold later.
        Vector3d localPoint = new Vector3d(pos);
        Vector3d worldForce = new Vector3d(force);
        operation.call(group, pos, force);
        SynaxisFlapNativeTrace.queued(subLevel, localPoint, worldForce);
    }
}
