package ace.flight.mixin;

import ace.flight.physics.AngularSubstepDiagnostics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens each body's angular substep audit before its actors run: at the head of Sable's
 * per-body pre-physics tick, which runs the body's actors in every substep.
 */
@Mixin(value = ServerSubLevel.class, remap = false)
public abstract class AngularSubstepDiagnosticsMixin {

    /**
     * remap is off because the target is a Sable class. The descriptor must match Sable's method
     * signature exactly, or the audit never opens.
     */
    @Inject(
            method = "prePhysicsTick(Ldev/ryanhcode/sable/sublevel/system/SubLevelPhysicsSystem;Ldev/ryanhcode/sable/api/physics/handle/RigidBodyHandle;D)V",
            at = @At("HEAD")
    )
    private void cfc$beforeActors(
            final SubLevelPhysicsSystem system,
            final RigidBodyHandle handle,
            final double dt,
            final CallbackInfo ci
    ) {
        // The double cast is needed because this mixin class is not statically a ServerSubLevel.
        // At runtime, this is the ServerSubLevel being ticked.
        AngularSubstepDiagnostics.beforeActors(system, (ServerSubLevel) (Object) this, handle, dt);
    }
}
