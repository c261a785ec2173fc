/*
 * Records the intermediate values of a flap control's physics tick for tracing, while passing
 * every original value through unchanged. The whole tick is wrapped in a SynaxisFlapNativeTrace
 * run tied to its step context, so the other hooks, which fire during that tick, report into that
 * run. They report the config read from a supplier, each angle read in normalWorld, the summed
 * point velocity, the normal that normalWorld returns and the world force with its local point
 * before it reaches the force sink.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.SynaxisFlapNativeTrace;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.verr1.synaxis.foundation.physics.control.flap.FlapControl", remap = false)
public abstract class SynaxisFlapNativeTraceMixin {

    /**
     * Wrapping the whole method lets the trace open its scope before the tick's first read and
     * close it after its last force. The original tick runs only inside the callback given to run.
     */
    @WrapMethod(
            method = "tick(Lcom/verr1/synaxis/foundation/physics/PhysicsStepContext;)V",
            require = 1
    )
    private void cfc$traceTick(
            @Coerce Object ctx,
            Operation<Void> operation
    ) {
        SynaxisFlapNativeTrace.run(ctx, () -> operation.call(ctx));
    }

    /**
     * This matches every Supplier.get call in tick, and at least one must exist. Each result is
     * reported as config and returned as is.
     */
    @WrapOperation(
            method = "tick(Lcom/verr1/synaxis/foundation/physics/PhysicsStepContext;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/function/Supplier;get()Ljava/lang/Object;"
            ),
            require = 1
    )
    private Object cfc$config(
            Supplier<?> getConfig,
            Operation<Object> operation
    ) {
        Object config = operation.call(getConfig);
        SynaxisFlapNativeTrace.config(config);
        return config;
    }

    /**
     * At least two DoubleSupplier reads must exist in normalWorld, and every one is reported
     * through angle. So one normal computation can report several angles in the order they are
     * read.
     */
    @WrapOperation(
            method = "normalWorld(Lcom/verr1/synaxis/foundation/physics/PhysicsBodyView;Lcom/verr1/synaxis/foundation/physics/control/flap/FlapConfig;)Lorg/joml/Vector3d;",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/function/DoubleSupplier;getAsDouble()D"
            ),
            require = 2
    )
    private double cfc$angle(
            DoubleSupplier getAngle,
            Operation<Double> operation
    ) {
        double angle = operation.call(getAngle);
        SynaxisFlapNativeTrace.angle(angle);
        return angle;
    }

    /**
     * The sum is reported after add runs, so the trace gets the combined velocity, not either part
     * alone. The same returned vector goes back to tick.
     */
    @WrapOperation(
            method = "tick(Lcom/verr1/synaxis/foundation/physics/PhysicsStepContext;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Vector3d;add(Lorg/joml/Vector3dc;)Lorg/joml/Vector3d;"
            ),
            require = 1
    )
    private Vector3d cfc$pointVelocity(
            Vector3d pointVelocity,
            Vector3dc rotationalVelocity,
            Operation<Vector3d> operation
    ) {
        Vector3d total = operation.call(pointVelocity, rotationalVelocity);
        SynaxisFlapNativeTrace.pointVelocity(total);
        return total;
    }

    /**
     * Runs at each return of normalWorld and reads the vector it is about to return. The body and
     * config arguments are needed only to match the signature.
     */
    @Inject(
            method = "normalWorld(Lcom/verr1/synaxis/foundation/physics/PhysicsBodyView;Lcom/verr1/synaxis/foundation/physics/control/flap/FlapConfig;)Lorg/joml/Vector3d;",
            at = @At("RETURN"),
            require = 1
    )
    private void cfc$normal(
            @Coerce Object body,
            @Coerce Object config,
            CallbackInfoReturnable<Vector3d> callback
    ) {
        SynaxisFlapNativeTrace.normal(callback.getReturnValue());
    }

    /**
     * Unlike the queue trace, the force is reported before the sink call. So the force and point
     * are recorded even if the sink call then fails.
     */
    @WrapOperation(
            method = "tick(Lcom/verr1/synaxis/foundation/physics/PhysicsStepContext;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/verr1/synaxis/foundation/physics/PhysicsForceSink;applyWorldForceAtLocalPoint(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V"
            ),
            require = 1
    )
    private void cfc$force(
            @Coerce Object sink,
            Vector3dc force,
            Vector3dc point,
            Operation<Void> operation
    ) {
        SynaxisFlapNativeTrace.force(force, point);
        operation.call(sink, force, point);
    }
}
