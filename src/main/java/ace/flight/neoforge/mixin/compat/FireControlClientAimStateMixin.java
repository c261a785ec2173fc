/*
 * When FireControlCameraCompat.mouseFlightOwnsView() is true, each hooked static method of the
 * targeted aim-state class is cut short at its head. The boolean camera-state queries report
 * false, the camera-type check reports allowed, and the third-person height reads zero. The void
 * routines that turn, snap or restore the camera are cancelled before they run. When that check is
 * false, every hook returns without touching its callback, so the target's own logic runs
 * unchanged. @Pseudo and require = 0 let the mixin load even if the target class or any listed
 * method is absent, in which case that hook simply does nothing.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.client.FireControlCameraCompat;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.hooya.stabilizedturret.client.ClientAimState", remap = false)
public abstract class FireControlClientAimStateMixin {
    /**
     * One handler serves all seven boolean methods; because it declares only the callback and none
     * of the target's parameters, it fits each of them whatever arguments they take.
     */
    @Inject(method = {"isSeatedAtBoundController", "shouldLockFirstPerson",
            "shouldSuppressSableCameraRotation", "isScoped", "isPodView",
            "isOpticalView", "isThermal"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cfc$yieldBooleanCameraState(CallbackInfoReturnable<Boolean> cir) {
        // Forcing false answers every one of these queries as "no" while mouse flight owns the
        // view, so none of the target's seated, scoped, pod, optical or thermal camera paths
        // switch on.
        if (FireControlCameraCompat.mouseFlightOwnsView()) cir.setReturnValue(false);
    }

    @Inject(method = "isAllowedCameraType", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$allowMouseFlightCameraType(CameraType type,
                                                       CallbackInfoReturnable<Boolean> cir) {
        // Returning early leaves the callback untouched, so the target's own camera-type rule
        // decides whenever mouse flight does not own the view.
        if (!FireControlCameraCompat.mouseFlightOwnsView()) return;
        // Any CameraType is accepted here, so the target cannot veto a perspective switch made
        // during mouse flight.
        cir.setReturnValue(true);
    }

    @Inject(method = "getThirdPersonHeight", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$removeFireControlCameraHeight(
            CallbackInfoReturnable<Double> cir) {
        // A zero height removes whatever extra vertical camera offset the target would add in
        // third person.
        if (FireControlCameraCompat.mouseFlightOwnsView()) cir.setReturnValue(0.0D);
    }

    @Inject(method = "turnStableFirstPerson", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$releaseMouseInput(LocalPlayer player, double yawInput, double pitchInput,
                                              CallbackInfoReturnable<Boolean> cir) {
        // The target's turning logic is skipped and false is answered in its place, so the yaw and
        // pitch input is not applied by that code.
        if (FireControlCameraCompat.mouseFlightOwnsView()) cir.setReturnValue(false);
    }

    @Inject(method = "followOpticalLockMotion", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$stopOpticalCameraTracking(Minecraft minecraft, LocalPlayer player,
                                                      CallbackInfo ci) {
        // Cancelling at the head stops the optical-lock routine from moving the camera each time
        // it is called.
        if (FireControlCameraCompat.mouseFlightOwnsView()) ci.cancel();
    }

    @Inject(method = "aimReticleAt", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$stopOpticalCameraSnap(Minecraft minecraft, LocalPlayer player, Vec3 target,
                                                  CallbackInfo ci) {
        if (FireControlCameraCompat.mouseFlightOwnsView()) ci.cancel();
    }

    /**
     * The scope and pod restore routines are cancelled so they cannot write a saved camera state
     * back over the mouse-flight view.
     */
    @Inject(method = "restoreCameraAfterScope", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$stopScopeCameraRestore(Minecraft minecraft, CallbackInfo ci) {
        if (FireControlCameraCompat.mouseFlightOwnsView()) ci.cancel();
    }

    @Inject(method = "restoreCameraAfterPod", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$stopPodCameraRestore(Minecraft minecraft, CallbackInfo ci) {
        if (FireControlCameraCompat.mouseFlightOwnsView()) ci.cancel();
    }

    @Inject(method = "restoreObservedWorldLook", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$stopObservedLookRestore(LocalPlayer player, CallbackInfo ci) {
        if (FireControlCameraCompat.mouseFlightOwnsView()) ci.cancel();
    }

    /**
     * Any look vector handed to applyWorldLook is dropped while mouse flight owns the view, and
     * the player's look is left as mouse flight set it.
     */
    @Inject(method = "applyWorldLook", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void cfc$stopWorldLookWrite(LocalPlayer player, Vec3 look, CallbackInfo ci) {
        if (FireControlCameraCompat.mouseFlightOwnsView()) ci.cancel();
    }
}
