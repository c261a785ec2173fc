/*
 * Both injections walk every sub-level that is not removed and hand that sub-level's physics
 * handle to each IntegratedSailBlockEntity among its block entity actors. The command step opened
 * during preparation is flushed by the apply hook later in the same tick. A wrapper around the
 * whole tick clears the decorative flap bodies afterwards, even if the tick throws.
 */
package ace.flight.mixin;

import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.compat.DecorativeFlapBodies;
import ace.flight.compat.weld.WeldPhysicsBarrier;
import ace.flight.physics.AssembledSailCommand;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks embedded sails into Sable's pipeline physics tick:
 *   before the third sub-level lookup: starts the sail command step, prepares
 *         decorative flap bodies and calls
 *         {@link IntegratedSailBlockEntity#prepare(ServerSubLevel, RigidBodyHandle)}
 *         on every sail, then prepares the weld barrier.
 *   before prePhysicsTick: validates sail outputs, flushes queued sail
 *         commands and calls {@link IntegratedSailBlockEntity#apply} on every sail.
 * Decorative flap bodies are cleared once the tick finishes.
 */
@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class IntegratedSailPhysicsSystemMixin {

    @Inject(
            method = "tickPipelinePhysics(Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;getAllSubLevels()Ljava/util/List;",
                    ordinal = 2
            )
    )
    private void cfc$prepareAllSails(final ServerSubLevelContainer container, final CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not statically a
        // SubLevelPhysicsSystem, although at runtime this is the target instance.
        final SubLevelPhysicsSystem self = (SubLevelPhysicsSystem) (Object) this;
        // Opens the step before any sail is prepared; cfc$applyAllSails flushes it on the same
        // system instance.
        AssembledSailCommand.beginStep(self);
        DecorativeFlapBodies.prepare(container);

        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            // Removed sub-levels are skipped before their physics handle is requested.
            if (subLevel.isRemoved()) {
                continue;
            }
            // One handle per sub-level, shared by every sail on that sub-level.
            final RigidBodyHandle handle = self.getPhysicsHandle(subLevel);
            for (final BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                if (actor instanceof IntegratedSailBlockEntity sail) {
                    sail.prepare(subLevel, handle);
                }
            }
        }

        // Runs only after every sail on every sub-level has been prepared.
        WeldPhysicsBarrier.prepare(container, self);
    }

    @Inject(
            method = "tickPipelinePhysics(Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/platform/SableEventPublishPlatform;prePhysicsTick(Ldev/ryanhcode/sable/sublevel/system/SubLevelPhysicsSystem;D)V"
            )
    )
    private void cfc$applyAllSails(final ServerSubLevelContainer container, final CallbackInfo ci) {
        // With substepsPerTick 4, fixedDelta is 0.05 / 4 = 0.0125 s; with 0 it becomes Infinity,
        // because this is double division.
        final SubLevelPhysicsSystem self = (SubLevelPhysicsSystem) (Object) this;

        // One 0.05 s tick split across the configured substeps.
        final double fixedDelta = 0.05 / self.getConfig().substepsPerTick;

        // Validation and the flush run once per tick, before the per-sail loop.
        WeldPhysicsBarrier.validateSailOutputs(container);
        AssembledSailCommand.flush(self);

        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved()) {
                continue;
            }
            final RigidBodyHandle handle = self.getPhysicsHandle(subLevel);
            for (final BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                if (actor instanceof IntegratedSailBlockEntity sail) {
                    // Each sail receives the per-substep delta, not the full 0.05 s tick.
                    sail.apply(subLevel, handle, fixedDelta);
                }
            }
        }
    }

    /**
     * require = 1 makes Mixin fail if this wrap cannot be applied. Wrapping the whole method makes
     * the clear run after both injections above, and the finally block also runs it when the tick
     * throws.
     */
    @WrapMethod(method = "tickPipelinePhysics(Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;)V", require = 1)
    private void cfc$clearDecorativeBodies(
            final ServerSubLevelContainer container,
            final Operation<Void> operation
    ) {
        try {
            operation.call(container);
        } finally {
            DecorativeFlapBodies.clear();
        }
    }
}
