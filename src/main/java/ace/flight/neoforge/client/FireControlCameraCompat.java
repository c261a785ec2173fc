/*
 * Lets the flight client cooperate with an optional turret-aiming client API that it reaches only
 * through reflection. The API can report whether a turret camera owns the view, and the client can
 * push a world look direction into it. `initialize` runs lazily on the first call to any public
 * entry point and resolves every method handle once. If the API class is absent, `available` stays
 * false and every public entry returns a neutral result. `viewState` first asks
 * `mouseFlightOwnsView`, which gives the view back to mouse flight when both controllers sit in
 * the same sub-level, and caches that answer per game tick. After the first failed reflective
 * call, the bridge is switched off for the rest of the session.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.physics.AttitudeTargetUtil;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.Logger;

public final class FireControlCameraCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Looked up with `Class.forName`; when the class is not on the classpath the compat layer
     * stays disabled, and nothing is logged.
     */
    private static final String CLIENT_AIM_STATE = "com.hooya.stabilizedturret.client.ClientAimState";

    /**
     * Set before any lookup is tried, so a failed lookup is never retried.
     */
    private static boolean initialized;
    private static boolean available;
    /**
     * Keeps repeated invocation failures from logging more than one warning.
     */
    private static boolean invocationFailureLogged;
    private static Method isActive;
    private static Method shouldLockFirstPerson;
    private static Method isScoped;
    private static Method isPodView;
    private static Method isOpticalView;
    private static Method getStableWorldYaw;
    private static Method getStableWorldPitch;
    private static Method applyWorldLook;
    private static Method findControllerForVehicle;
    /**
     * These fields are the cache key and value for `mouseFlightOwnsView`; they are compared by
     * identity, so a new level, vehicle or controller object forces a fresh resolve.
     */
    private static Object cachedLevel;
    private static Entity cachedVehicle;
    private static MouseFlightControllerBlockEntity cachedMouseController;
    /**
     * `Long.MIN_VALUE` serves as a sentinel that no real game time should equal.
     */
    private static long cachedGameTime = Long.MIN_VALUE;
    private static boolean cachedMouseFlightOwnership;

    private FireControlCameraCompat() {
    }

    /**
     * Returns `NONE` when the API is unavailable, when mouse flight owns the view, when the turret
     * aim is inactive, or when any reflective call throws.
     */
    public static ViewState viewState() {
        initialize();
        if (!available) {
            return ViewState.NONE;
        }
        if (mouseFlightOwnsView()) {
            return ViewState.NONE;
        }
        try {
            if (!(boolean) isActive.invoke(null)) {
                return ViewState.NONE;
            }

            boolean scoped = (boolean) isScoped.invoke(null);
            boolean pod = (boolean) isPodView.invoke(null);
            boolean optical = (boolean) isOpticalView.invoke(null);
            boolean stableFirstPerson = (boolean) shouldLockFirstPerson.invoke(null);
            // Ownership takes the first flag that is true in the order pod, optical, stable first
            // person; for example, pod=true with optical=true yields `POD`.
            ViewOwner owner = pod
                    ? ViewOwner.POD
                    : optical
                            ? ViewOwner.OPTICAL
                            : stableFirstPerson ? ViewOwner.STABLE_FIRST_PERSON : ViewOwner.NONE;
            float yaw = ((Number) getStableWorldYaw.invoke(null)).floatValue();
            float pitch = ((Number) getStableWorldPitch.invoke(null)).floatValue();
            // Non-finite angles keep `active` true but drop ownership, so callers never lock the
            // camera to NaN or infinite angles.
            if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
                owner = ViewOwner.NONE;
            }
            return new ViewState(true, owner, stableFirstPerson, scoped, pod, optical, yaw, pitch);
        } catch (Throwable throwable) {
            logInvocationFailure(throwable);
            return ViewState.NONE;
        }
    }

    /**
     * Returns true only when the reflective call completed.
     */
    public static boolean applyWorldLook(LocalPlayer player, Vector3d worldDirection) {
        initialize();
        // A squared length below 1e-8 means a length below 1e-4, which is too short to normalize
        // reliably; such vectors are rejected.
        if (!available || player == null || worldDirection == null || !worldDirection.isFinite()
                || worldDirection.lengthSquared() < 1.0E-8) {
            return false;
        }
        // Normalizes a copy so the caller's vector is left untouched; for example, (0, 0, 2) is
        // sent as (0, 0, 1).
        Vector3d normalized = new Vector3d(worldDirection).normalize();
        try {
            applyWorldLook.invoke(null, player, new Vec3(normalized.x, normalized.y, normalized.z));
            return true;
        } catch (Throwable throwable) {
            logInvocationFailure(throwable);
            return false;
        }
    }

    /**
     * True only when the player rides a vehicle, the active mouse-flight controller is live in the
     * client level, and the API's controller for that vehicle lies in the same sub-level as the
     * mouse-flight controller.
     */
    public static boolean mouseFlightOwnsView() {
        initialize();
        Minecraft minecraft = Minecraft.getInstance();
        MouseFlightControllerBlockEntity mouseController = MouseFlightControllerClient.activeControllerForCompat();
        Entity vehicle = minecraft.player == null ? null : minecraft.player.getVehicle();
        // `findControllerForVehicle` can be null even while `available` is true, because the
        // ownership bridge is resolved separately.
        if (!available || findControllerForVehicle == null || minecraft.level == null || vehicle == null
                || mouseController == null || mouseController.isRemoved() || mouseController.getLevel() != minecraft.level) {
            return false;
        }
        // Resolve at most once per game tick for the same level, vehicle and controller
        long gameTime = minecraft.level.getGameTime();
        if (cachedLevel == minecraft.level && cachedVehicle == vehicle && cachedMouseController == mouseController
                && cachedGameTime == gameTime) {
            return cachedMouseFlightOwnership;
        }

        cachedLevel = minecraft.level;
        cachedVehicle = vehicle;
        cachedMouseController = mouseController;
        cachedGameTime = gameTime;
        // The key fields are stored together with the result, so a repeat call in the same tick
        // with the same objects skips the reflective lookup.
        cachedMouseFlightOwnership = resolveSameStructure(minecraft, vehicle, mouseController);
        return cachedMouseFlightOwnership;
    }

    private static boolean resolveSameStructure(
            Minecraft minecraft,
            Entity vehicle,
            MouseFlightControllerBlockEntity mouseController) {
        try {
            // The returned object must be a live block entity in the current client level;
            // anything else means the two controllers do not share a structure.
            Object fireController = findControllerForVehicle.invoke(null, minecraft.level, vehicle);
            if (!(fireController instanceof BlockEntity fireControllerBlockEntity)
                    || fireControllerBlockEntity.isRemoved()
                    || fireControllerBlockEntity.getLevel() != minecraft.level) {
                return false;
            }
            Object mouseSubLevel = AttitudeTargetUtil.getContainingSubLevel(
                    mouseController.getLevel(), mouseController.getBlockPos(), mouseController);
            Object fireSubLevel = AttitudeTargetUtil.getContainingSubLevel(
                    fireControllerBlockEntity.getLevel(), fireControllerBlockEntity.getBlockPos(), fireControllerBlockEntity);
            return sameSubLevel(mouseSubLevel, fireSubLevel);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Two null-safe steps: first identity or `equals`, then a reflective `getUniqueId` comparison.
     * If either object lacks that method, the result is false.
     */
    private static boolean sameSubLevel(Object first, Object second) {
        if (first == null || second == null) {
            return false;
        }
        if (first == second || Objects.equals(first, second)) {
            return true;
        }
        try {
            Object firstId = first.getClass().getMethod("getUniqueId").invoke(first);
            Object secondId = second.getClass().getMethod("getUniqueId").invoke(second);
            return Objects.equals(firstId, secondId);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            Class<?> aimState = Class.forName(CLIENT_AIM_STATE);
            isActive = aimState.getMethod("isActive");
            shouldLockFirstPerson = aimState.getMethod("shouldLockFirstPerson");
            isScoped = aimState.getMethod("isScoped");
            isPodView = aimState.getMethod("isPodView");
            isOpticalView = aimState.getMethod("isOpticalView");
            getStableWorldYaw = aimState.getMethod("getStableWorldYaw");
            getStableWorldPitch = aimState.getMethod("getStableWorldPitch");
            applyWorldLook = aimState.getMethod("applyWorldLook", LocalPlayer.class, Vec3.class);
            // `available` is set before the ownership bridge is resolved, so the camera API stays
            // usable even when the bridge lookup fails.
            available = true;
            initializeOwnershipBridge();
        } catch (ClassNotFoundException ignored) {
            available = false;
        } catch (Throwable throwable) {
            available = false;
            LOGGER.warn("Create: Fire Control was found, but its camera compatibility API is unsupported", throwable);
        }
    }

    /**
     * Optional second lookup; on failure it only clears `findControllerForVehicle`, which makes
     * `mouseFlightOwnsView` return false.
     */
    private static void initializeOwnershipBridge() {
        try {
            Class<?> controllerTracker = Class.forName("com.hooya.stabilizedturret.content.controller.ControllerTracker");
            findControllerForVehicle = controllerTracker.getMethod("findForVehicle", Level.class, Entity.class);
        } catch (ClassNotFoundException ignored) {
            findControllerForVehicle = null;
        } catch (Throwable throwable) {
            findControllerForVehicle = null;
            LOGGER.warn("Create: Fire Control was found, but same-structure mouse-flight ownership is unsupported", throwable);
        }
    }

    /**
     * Disables every later call for the session; the warning is written only the first time.
     */
    private static void logInvocationFailure(Throwable throwable) {
        available = false;
        if (invocationFailureLogged) {
            return;
        }
        invocationFailureLogged = true;
        LOGGER.warn("Create: Fire Control camera compatibility stopped responding; using native mouse-flight handling", throwable);
    }

    /**
     * Any value other than `NONE` owns the view, but only `POD` also freezes the mouse-flight
     * target.
     */
    public enum ViewOwner {
        NONE,
        STABLE_FIRST_PERSON,
        OPTICAL,
        POD;

        public boolean ownsView() {
            return this != NONE;
        }

        public boolean freezesMouseFlightTarget() {
            return this == POD;
        }
    }

    /**
     * Immutable snapshot of one `viewState` read; `worldYaw` and `worldPitch` are meaningful only
     * when `owner` is not `NONE`.
     */
    public record ViewState(
            boolean active,
            ViewOwner owner,
            boolean stableFirstPerson,
            boolean scoped,
            boolean pod,
            boolean optical,
            float worldYaw,
            float worldPitch) {
        /**
         * Shared neutral result: inactive, no owner, all flags false, zero angles.
         */
        private static final ViewState NONE = new ViewState(false, ViewOwner.NONE, false, false, false, false, 0.0f, 0.0f);

        public boolean ownsView() {
            return owner.ownsView();
        }

        public boolean freezesMouseFlightTarget() {
            return owner.freezesMouseFlightTarget();
        }
    }
}
