/*
 * Adds an observation behaviour to Create's smart observer that can take over its tick in state
 * mode. addBehaviours attaches the observation behaviour and a parameter behaviour built around
 * the same instance. In state mode, tick stops just before the isActive check and activates only
 * while the behaviour matches. Activation calls made while it does not match are refused. Outside
 * state mode, or without the behaviour, the observer runs unchanged.
 */
package ace.flight.mixin;

import ace.flight.observation.SmartObserverObservationBehaviour;
import ace.flight.observation.SmartObserverObservationParameterBehaviour;

import com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SmartObserverBlockEntity.class, remap = false)
public abstract class SmartObserverObservationMixin {

    @Inject(method = "addBehaviours(Ljava/util/List;)V", at = @At("TAIL"))
    private void cfc$addObservation(
            final List<BlockEntityBehaviour> behaviours,
            final CallbackInfo ci
    ) {
        final SmartObserverBlockEntity owner = (SmartObserverBlockEntity) (Object) this;
        final SmartObserverObservationBehaviour observation =
                new SmartObserverObservationBehaviour(owner);
        // The parameter behaviour receives this same observation instance, so both work on one
        // object.
        behaviours.add(observation);
        behaviours.add(new SmartObserverObservationParameterBehaviour(owner, observation));
    }

    /**
     * Injects just before isActive is called in tick; cancelling returns from tick, so the rest of
     * the original logic is skipped.
     */
    @Inject(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/redstone/smartObserver/SmartObserverBlockEntity;isActive()Z"
            ),
            cancellable = true
    )
    private void cfc$observeState(final CallbackInfo ci) {
        final SmartObserverBlockEntity observer =
                (SmartObserverBlockEntity) (Object) this;
        final SmartObserverObservationBehaviour behaviour = observer.getBehaviour(
                SmartObserverObservationBehaviour.TYPE
        );
        // Without the behaviour, or outside state mode, the original tick continues uncancelled.
        if (behaviour == null || !behaviour.isStateMode()) {
            return;
        }

        if (behaviour.matches()) {
            // This activate call still passes through the head guard on activate(int), which
            // checks matches again.
            observer.activate();
        }
        // Cancels even when nothing matched, so state mode never reaches the original isActive
        // logic.
        ci.cancel();
    }

    /**
     * Guards every activate(int) call at its head, whatever the pulse length.
     */
    @Inject(
            method = "activate(I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cfc$guardExternalActivation(final int pulseLength, final CallbackInfo ci) {
        final SmartObserverBlockEntity observer =
                (SmartObserverBlockEntity) (Object) this;
        final SmartObserverObservationBehaviour behaviour = observer.getBehaviour(
                SmartObserverObservationBehaviour.TYPE
        );
        // Only state mode with a non-matching behaviour blocks activation; every other case
        // proceeds.
        if (behaviour != null && behaviour.isStateMode() && !behaviour.matches()) {
            ci.cancel();
        }
    }
}
