/*
 * Hooks the Shoulder Surfing camera, which may not be installed at runtime, so that the mouse
 * flight controller can take over the view. While that controller is active, the camera's render
 * tick is skipped entirely. Every rotation result from calcRotations is passed through the
 * controller, which can return its own rotation or the original one.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.client.MouseFlightControllerClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.exopandora.shouldersurfing.client.ShoulderSurfingCamera", remap = false)
public abstract class ShoulderSurfingCameraMixin {
    @Inject(
        method = "renderTick(Lnet/minecraft/world/entity/Entity;F)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void cfc$disableDelayedRecentering(
        Entity cameraEntity,
        float partialTick,
        CallbackInfo ci
    ) {
        // Cancelling at the head skips the whole render tick for this frame, not only the
        // recentering step.
        if (MouseFlightControllerClient.isActive()) {
            MouseFlightControllerClient.debugShoulderRecenteringCancelled();
            ci.cancel();
        }
    }

    /**
     * Lets the mouse flight controller replace the rotations computed by Shoulder Surfing.
     */
    @Inject(
        method = "calcRotations(Lnet/minecraft/world/entity/Entity;F)Lcom/github/exopandora/shouldersurfing/math/Vec2f;",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void cfc$applyMouseFlightCameraRotations(
        Entity cameraEntity,
        float partialTick,
        CallbackInfoReturnable<Object> cir
    ) {
        // This runs on every call, not only during flight; the controller gets the camera instance
        // and Shoulder Surfing's result and decides which rotation to return.
        cir.setReturnValue(MouseFlightControllerClient.overrideShoulderCameraRotations(this, cir.getReturnValue()));
    }
}
