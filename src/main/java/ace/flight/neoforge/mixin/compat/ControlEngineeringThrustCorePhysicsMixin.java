/*
 * Hooks a thrust core physics-control class from another mod so the flight controller can see
 * which physics body the core is bound to and replace the frame it uses each tick. @Pseudo lets
 * this mixin apply only when that class is present. bind() records the body after it runs, and
 * disable() clears it before its own code runs. Once a host is set through cfc$coreHost, it
 * receives each Supplier.get() result inside tick() and returns the frame tick uses instead.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.ControlEngineeringCoreHost;
import ace.flight.neoforge.compat.ControlEngineeringPhysicsBridge;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.verr1.synaxis.foundation.physics.BodyId;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks a Control Engineering Thrust Core's physics control.
 *
 * <p>Tracks the body the core is bound to and lets the attached
 * {@link ControlEngineeringCoreHost} replace the frame supplied during
 * {@code tick(...)}.</p>
 */
@Pseudo
@Mixin(targets = "com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore.ThrustCorePhysicsControl", remap = false)
public abstract class ControlEngineeringThrustCorePhysicsMixin implements ControlEngineeringPhysicsBridge {

    /**
     * Null until a host is registered; while it is null, tick keeps the supplier's original frame.
     */
    @Unique private volatile ControlEngineeringCoreHost cfc$coreHost;
    /**
     * Holds the BodyId from the last bind, typed as Object for bridge callers; null before any
     * bind and after disable.
     */
    @Unique private volatile Object cfc$coreBody;

    @Override
    public void cfc$coreHost(ControlEngineeringCoreHost owner) {
        cfc$coreHost = owner;
    }

    @Override
    public Object cfc$coreBody() {
        return cfc$coreBody;
    }

    @Inject(method = "bind(Lcom/verr1/synaxis/foundation/physics/BodyId;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)V",
            at = @At("TAIL"), require = 1)
    private void cfc$coreBind(BodyId body, BlockPos pos, Direction facing, CallbackInfo ci) {
        cfc$coreBody = body;
    }

    /**
     * Runs at HEAD, so the body is already unset while the rest of disable executes.
     */
    @Inject(method = "disable()V", at = @At("HEAD"), require = 1)
    private void cfc$coreDisable(CallbackInfo ci) {
        cfc$coreBody = null;
    }

    @ModifyExpressionValue(
            method = "tick(Lcom/verr1/synaxis/foundation/physics/PhysicsStepContext;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/function/Supplier;get()Ljava/lang/Object;"),
            require = 1
    )
    private Object cfc$coreFrame(Object frame) {
        // Reads the volatile field once, so the null check and the call always use the same host
        // even if another thread changes it.
        ControlEngineeringCoreHost owner = cfc$coreHost;
        return owner == null ? frame : owner.cfc$coreEffectiveFrame(frame);
    }
}
