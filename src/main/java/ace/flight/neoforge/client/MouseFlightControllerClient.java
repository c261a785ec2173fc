/*
 * Drives mouse-steered flight on the client and keeps a world-space target direction in static
 * state that three event handlers share. Each client tick, tick picks the controller whose seat
 * the player occupies, reacts to changes in the controller's flags and sends the target to the
 * server. Each camera-angles event, cameraAngles moves the target or free-look direction by the
 * mouse delta, cancels the vehicle structure's rotation and eases the player's or Shoulder
 * Surfing's view toward it. Each GUI render, render projects the aircraft nose and the target onto
 * the screen as markers. The camera and HUD handlers do nothing until tick has set an active
 * controller, and failures in the optional camera integrations are caught so they fall back to
 * leaving the view alone.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.neoforge.MouseFlightSeatAccess;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class MouseFlightControllerClient {
    /**
     * Yaw and pitch in degrees, in the convention used by viewAngles and directionFromView: yaw 0
     * faces +Z, yaw 90 faces -X, and positive pitch looks down.
     */
    public record ViewAngles(float yaw, float pitch) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads; debugLoggingEnabled ORs it with the runtime flag, so either
     * one turns on every rate-limited debug log below.
     */
    private static final boolean DEBUG_LOGGING = Boolean.parseBoolean(System.getProperty("create_flight_control.debug.mouse_flight", "false"));
    /**
     * Volatile, so a change made through setRuntimeDebugEnabled on any thread is seen by the next
     * debugLoggingEnabled check.
     */
    private static volatile boolean runtimeDebugLogging;
    /**
     * Controller block entities seen recently, mapped to the System.nanoTime of their last
     * tickBlockEntity call. Weak keys let unloaded block entities be collected, and tick also
     * prunes removed or stale entries. The map is not synchronized.
     */
    private static final Map<MouseFlightControllerBlockEntity, Long> INSTANCES = new WeakHashMap<>();
    /**
     * 500,000,000 ns is half a second: a controller that has not ticked for longer than this is
     * pruned and can no longer be selected.
     */
    private static final long INSTANCE_TIMEOUT_NANOS = 500_000_000L;
    /**
     * Mouse deltas below this on both axes count as no input, so the target does not drift from
     * tiny float differences between the stored and the read angles.
     */
    private static final float RIDING_MOUSE_DEADZONE_DEGREES = 0.003F;
    /**
     * 6.25 is 2.5 squared: a marker that moves 2.5 GUI pixels or less keeps its previous screen
     * position.
     */
    private static final double HUD_MARKER_DEADZONE_SQUARED = 6.25D;
    /**
     * Structure rotations smaller than 0.0001 rad between camera events are not applied to the
     * camera look.
     */
    private static final double SUBLEVEL_ROTATION_DEADZONE_RADIANS = 0.0001D;
    /**
     * Markers are scaled by GUI height divided by 1440; with a GUI height of 360 the scale is
     * 0.25, so the 65-pixel target circle is drawn about 16 pixels wide.
     */
    private static final float HUD_REFERENCE_HEIGHT = 1440.0F;
    private static final ResourceLocation AIRCRAFT_CROSSHAIR_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "create_flight_control",
                    "textures/gui/mouse_flight_aircraft_crosshair.png");
    private static final ResourceLocation TARGET_CIRCLE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "create_flight_control", "textures/gui/mouse_flight_target.png");
    /**
     * Each texture is square; its ORIGIN is the texel drawn exactly on the marker point, the
     * centre texel for these odd sizes (19 of 0..38, 32 of 0..64).
     */
    private static final int AIRCRAFT_CROSSHAIR_TEXTURE_SIZE = 39;
    private static final int AIRCRAFT_CROSSHAIR_TEXTURE_ORIGIN = 19;
    private static final int TARGET_CIRCLE_TEXTURE_SIZE = 65;
    private static final int TARGET_CIRCLE_TEXTURE_ORIGIN = 32;
    /**
     * Rate of the exponential camera easing in followCameraLook: alpha = 1 - exp(-8 * dt), so at
     * 60 fps (dt about 0.0167 s) each event closes about 12.5 percent of the remaining angle.
     */
    private static final double CAMERA_FOLLOW_RESPONSE_PER_SECOND = 8.0D;
    /**
     * Fixed scale for the preview draw methods, used instead of the window-dependent
     * referencePixelScale.
     */
    private static final float HUD_PREVIEW_PIXEL_SCALE = 0.36F;

    /**
     * Controller selected by tick; null when the player is not seated at an eligible controller.
     * Every other handler checks it through isActive.
     */
    private static MouseFlightControllerBlockEntity active;
    /**
     * Cached copies of the controller's flags, compared against the live fields each tick so that
     * turning either flag on or off runs its setup or teardown once.
     */
    private static boolean mouseControlEnabled;
    private static boolean viewLockEnabled;
    /**
     * World-space unit direction that tick sends to the server every tick; the camera handlers
     * move it and render draws it. Starts facing -Z until a controller seeds it.
     */
    private static Vector3d targetDirection = new Vector3d(0.0D, 0.0D, -1.0D);
    /**
     * World-space camera direction used only while the view lock is off; null makes
     * freeLookCameraAngles reseed it from the current input angles.
     */
    private static Vector3d freeLookDirection;
    /**
     * Revision last adopted from a server sync, echoed in every target payload; reset to 0
     * whenever the controller or mouse control changes.
     */
    private static long appliedRevision;
    /**
     * While true, mouse movement leaves targetDirection unchanged in every camera path.
     */
    private static boolean redstoneFollowNose;
    /**
     * Yaw and pitch last written to the view; the next mouse delta is the input angle minus these.
     */
    private static float lastCompensatedYaw;
    private static float lastCompensatedPitch;
    private static boolean hasCompensatedView;
    /**
     * The camera mode recorded with the current compensation; when the live mode differs, the
     * camera handlers reseed instead of applying a delta measured in another mode.
     */
    private static boolean compensatedThirdPerson;
    private static CameraType compensatedCameraType;
    private static boolean compensatedShoulderSurfing;
    private static boolean compensatedShoulderFollowAligned;
    /**
     * Pitch added to the camera, in degrees, so that the target lands mouseTargetYOffset of the
     * screen height below the centre; see configuredCameraPitchOffsetDegrees.
     */
    private static float thirdPersonPitchOffset;
    /**
     * Last drawn marker positions, used by stabilizeScreenPoint; null when the marker was hidden
     * or compensation was cleared.
     */
    private static ScreenPoint stabilizedNoseCrosshair;
    private static ScreenPoint stabilizedTargetFrame;
    /**
     * Render orientation of the vehicle's structure at the previous camera event. The rotation
     * from it to the current orientation is the structure motion that the camera cancels. Null
     * means the next event reseeds.
     */
    private static Quaterniond previousRidingRenderOrientation;
    /**
     * Same role as previousRidingRenderOrientation, but only for the unlocked third-person path,
     * which keeps its own copy so clearing one path does not disturb the other.
     */
    private static Quaterniond unlockedBackViewPreviousRenderOrientation;
    /**
     * Set before the reflective lookup runs, so a missing Shoulder Surfing API is looked up only
     * once.
     */
    private static boolean shoulderSurfingApiChecked;
    private static Method shoulderSurfingGetInstance;
    private static Method shoulderSurfingIsActive;
    private static Method shoulderSurfingIsCameraDecoupled;
    private static Method shoulderSurfingGetCamera;
    private static Method shoulderSurfingGetClientConfig;
    private static Method shoulderSurfingConfigGetAlignmentMode;
    private static Method shoulderSurfingCameraGetXRot;
    private static Method shoulderSurfingCameraGetYRot;
    private static Method shoulderSurfingCameraSetXRot;
    private static Method shoulderSurfingCameraSetYRot;
    /**
     * Cached constructor for the rotation object returned from overrideShoulderCameraRotations;
     * replaced if the native object turns out to be another class.
     */
    private static Constructor<?> shoulderSurfingRotationsConstructor;
    /**
     * Angles written by alignPlayerView and substituted into Shoulder Surfing's rotation hook
     * while Mouse Flight is active.
     */
    private static ViewAngles shoulderRenderOverride;
    /**
     * World angles set by applyShoulderWorldView; cleared at the start of every camera-angles
     * event so finalShoulderFollowWorldView never returns a value from an earlier frame.
     */
    private static ViewAngles shoulderFinalWorldOverride;
    /**
     * Camera object last passed to overrideShoulderCameraRotations and when;
     * resolveShoulderCameraView prefers it for one second after it was seen.
     */
    private static Object renderedShoulderCamera;
    private static long renderedShoulderCameraNanos;
    /**
     * Cached reflective handles, each re-fetched when the concrete class differs from the class
     * that declared the cached one.
     */
    private static Field shoulderSurfingCameraInstance;
    private static Method shoulderSurfingInstanceIsCameraDecoupled;
    /**
     * Fire Control view owner seen at the last refresh; a change clears all view compensation.
     */
    private static FireControlCameraCompat.ViewOwner fireControlViewOwner = FireControlCameraCompat.ViewOwner.NONE;
    /**
     * Set when a view reset arrives while a Fire Control pod freezes the target; tick carries out
     * the reset once the owner is no longer the pod, and the camera handlers leave the view alone
     * until then.
     */
    private static boolean deferredFireControlReset;
    /**
     * Earliest System.nanoTime at which each debug log may write again; zero lets the next call
     * write at once.
     */
    private static long nextFireControlViewportDebugNanos;
    private static long nextFireControlFinalDebugNanos;
    private static long nextCameraDebugNanos;
    private static long nextHudDebugNanos;
    private static long nextShoulderMixinDebugNanos;
    private static long nextClientStateDebugNanos;
    /**
     * Time of the last camera easing step. Zero makes the next followCameraLook snap fully to the
     * desired look instead of easing.
     */
    private static long lastCameraFollowNanos;

    private MouseFlightControllerClient() {
    }

    /**
     * True only with a selected controller, mouse control on, and the local player seated at that
     * controller; the camera, HUD and Shoulder Surfing hooks all gate on this.
     */
    public static boolean isActive() {
        return active != null && mouseControlEnabled && MouseFlightSeatAccess.isSeatedPlayer(active,
                Minecraft.getInstance().player);
    }

    /**
     * Turns the rate-limited Mouse Flight client diagnostics on or off at runtime.
     */
    static void setRuntimeDebugEnabled(boolean enabled) {
        // Zeroing each rate-limit time lets every debug log write on its next call instead of
        // waiting out an old interval.
        runtimeDebugLogging = enabled;
        nextFireControlViewportDebugNanos = 0L;
        nextFireControlFinalDebugNanos = 0L;
        nextCameraDebugNanos = 0L;
        nextHudDebugNanos = 0L;
        nextShoulderMixinDebugNanos = 0L;
        nextClientStateDebugNanos = 0L;
        LOGGER.info("[MouseFlightDebug] structureUuid={} client diagnostics {}",
                PhysicsStructureIdentity.display(null), enabled ? "enabled" : "disabled");
    }

    private static boolean debugLoggingEnabled() {
        return DEBUG_LOGGING || runtimeDebugLogging;
    }

    /**
     * Exposes the controller only while isActive holds, so callers never see a controller whose
     * mouse control is off or whose seat the player has left.
     */
    static MouseFlightControllerBlockEntity activeControllerForCompat() {
        return isActive() ? active : null;
    }

    /**
     * Heartbeat from the block entity's client tick; a controller stays selectable only while this
     * keeps its timestamp within INSTANCE_TIMEOUT_NANOS.
     */
    static void tickBlockEntity(MouseFlightControllerBlockEntity controller) {
        INSTANCES.put(controller, System.nanoTime());
    }

    /**
     * Runs once per client tick: prunes stale controllers, selects one, applies controller or flag
     * changes, lets Fire Control update the target, and sends the target. Leaving the world,
     * dismounting or opening any screen deactivates and releases the server target.
     */
    static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            deactivate();
            return;
        }
        long now = System.nanoTime();
        // Entries go when the block entity is removed or has not ticked for over half a second;
        // for example a heartbeat 0.6 s old is dropped.
        INSTANCES.entrySet().removeIf(
                entry -> entry.getKey().isRemoved() || now - entry.getValue() > INSTANCE_TIMEOUT_NANOS);
        MouseFlightControllerBlockEntity selected = selectController(minecraft);
        if (selected == null || minecraft.screen != null) {
            deactivate();
            return;
        }
        // Switching controllers: the old one is told to release first, and the sync state is
        // cleared so a revision adopted from the old controller is not echoed to the new one.
        if (active != selected) {
            if (active != null && mouseControlEnabled) {
                releaseServerTarget(active);
            }
            clearMouseFlightTargetSync();
            debugFor(selected, "activate controller={} cameraType={} vehicle={}",
                    selected.getBlockPos(), minecraft.options.getCameraType().name(),
                    minecraft.player.getVehicle() == null ? "none"
                            : minecraft.player.getVehicle().getClass().getName());
            clearViewCompensation();
            fireControlViewOwner = FireControlCameraCompat.ViewOwner.NONE;
            deferredFireControlReset = false;
            active = selected;
            // With the view lock on, the target starts where the camera is looking; without it, at
            // the aircraft nose. The view is then turned to the nose either way.
            mouseControlEnabled = selected.mouseControlEnabled;
            viewLockEnabled = selected.mouseViewLockEnabled;
            if (mouseControlEnabled) {
                targetDirection = viewLockEnabled ? targetFromCurrentView(minecraft)
                        : initialFreeViewTarget(minecraft);
                resetViewToAircraftForward(minecraft, active);
            }
        }
        // Mouse control turned on or off on the controller itself. Turning it off sends the
        // release payload and clears the sync state, after which tick stops sending targets.
        if (mouseControlEnabled != active.mouseControlEnabled) {
            mouseControlEnabled = active.mouseControlEnabled;
            viewLockEnabled = active.mouseViewLockEnabled;
            clearViewCompensation();
            if (mouseControlEnabled) {
                targetDirection = viewLockEnabled ? targetFromCurrentView(minecraft)
                        : initialFreeViewTarget(minecraft);
                resetViewToAircraftForward(minecraft, active);
            } else {
                releaseServerTarget(active);
                clearMouseFlightTargetSync();
            }
        }
        // View lock toggled: on, the target jumps to the aircraft nose and compensation restarts;
        // off, only the view state is dropped and the current target is kept.
        if (viewLockEnabled != active.mouseViewLockEnabled) {
            viewLockEnabled = active.mouseViewLockEnabled;
            if (viewLockEnabled) {
                debug("view lock enabled controller={}", active.getBlockPos());
                Vector3d aircraftForward = resolveAircraftForward(active);
                if (aircraftForward != null) {
                    targetDirection = aircraftForward;
                }
                clearViewCompensation();
                // Start the follow timer now so the camera eases toward the new target
                // instead of snapping to it on the next camera event.
                lastCameraFollowNanos = System.nanoTime();
            } else {
                debug("view lock disabled controller={}", active.getBlockPos());
                suspendViewLock();
            }
        }
        if (!mouseControlEnabled) {
            return;
        }
        // Passing true lets this call carry out a deferred Fire Control reset; the camera handler
        // passes false, so deferred resets happen only here.
        FireControlCameraCompat.ViewState fireControlView = refreshFireControlView(minecraft, true);
        if (viewLockEnabled && minecraft.player.getVehicle() == null
                && !fireControlView.ownsView()) {
            previousRidingRenderOrientation = null;
            targetDirection = cameraForward(minecraft.gameRenderer.getMainCamera());
        }
        debugClientState(minecraft, fireControlView);
        // Sent every tick with the current revision; the direction is cast to floats. A release
        // sends a zero vector instead of a unit direction.
        PacketDistributor.sendToServer(new SetMouseFlightTargetPayload(active.getBlockPos(),
                appliedRevision, (float) targetDirection.x, (float) targetDirection.y,
                (float) targetDirection.z));
    }

    /**
     * Returns the current controller while it stays eligible, so the choice does not flip between
     * controllers as distances change; otherwise the nearest eligible one. No vehicle or an
     * unreadable vehicle sub-level means none.
     */
    private static MouseFlightControllerBlockEntity selectController(Minecraft minecraft) {
        if (minecraft.player.getVehicle() == null) {
            return null;
        }
        Object playerSubLevel;
        try {
            playerSubLevel = AttitudeTargetUtil.getVehicleSubLevel(minecraft.player);
        } catch (Throwable ignored) {
            return null;
        }
        if (isEligibleController(active, minecraft, playerSubLevel)) {
            return active;
        }

        // Prefer the nearest eligible controller; the position ordering breaks ties
        // deterministically instead of depending on hash iteration order.
        Vector3d localPosition = new Vector3d(
                minecraft.player.getVehicle().getX(),
                minecraft.player.getVehicle().getY(),
                minecraft.player.getVehicle().getZ());
        // The vehicle's coordinates are treated as local to the vehicle's sub-level. Ties in
        // distance fall back to block x, then y, then z, so equal candidates are chosen the same
        // way every tick.
        return INSTANCES.keySet().stream()
                .filter(controller -> isEligibleController(controller, minecraft, playerSubLevel))
                .min(Comparator.comparingDouble((MouseFlightControllerBlockEntity controller) ->
                                controllerDistanceSquared(controller, localPosition, playerSubLevel))
                        .thenComparingInt(controller -> controller.getBlockPos().getX())
                        .thenComparingInt(controller -> controller.getBlockPos().getY())
                        .thenComparingInt(controller -> controller.getBlockPos().getZ()))
                .orElse(null);
    }

    /**
     * Distance squared from the vehicle to the controller block's centre. Example in one
     * sub-level: vehicle at (10, 64, 10) and block at (12, 64, 10) give dx 2.5, dy 0.5, dz 0.5, so
     * 6.25 + 0.25 + 0.25 = 6.75.
     */
    private static double controllerDistanceSquared(
            MouseFlightControllerBlockEntity controller, Vector3d playerLocalPosition,
            Object playerSubLevel) {
        if (playerLocalPosition == null) {
            return 0.0D;
        }
        var pos = controller.getBlockPos();
        try {
            Object controllerSubLevel = AttitudeTargetUtil.getContainingSubLevel(
                    controller.getLevel(), pos, controller);
            // In different sub-levels, local coordinates are not comparable, so both points are
            // first mapped into render-world space.
            if (!AttitudeTargetUtil.sameSubLevel(playerSubLevel, controllerSubLevel)) {
                Vector3d playerWorld = AttitudeTargetUtil.localToRenderWorld(
                        playerSubLevel, playerLocalPosition);
                Vector3d controllerWorld = AttitudeTargetUtil.localToRenderWorld(
                        controllerSubLevel, new Vector3d(pos.getX() + 0.5D,
                                pos.getY() + 0.5D, pos.getZ() + 0.5D));
                return playerWorld.distanceSquared(controllerWorld);
            }
        } catch (Exception unavailable) {
            // A controller whose sub-level cannot be resolved sorts after every reachable one.
            return Double.POSITIVE_INFINITY;
        }
        double dx = pos.getX() + 0.5D - playerLocalPosition.x;
        double dy = pos.getY() + 0.5D - playerLocalPosition.y;
        double dz = pos.getZ() + 0.5D - playerLocalPosition.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static boolean isEligibleController(
            MouseFlightControllerBlockEntity controller, Minecraft minecraft,
            Object playerSubLevel) {
        // Eligible only if not removed, still heartbeating, in the client's current level, powered
        // as of its last update, and has the local player in its seat; the sub-level check comes
        // last because it may throw.
        if (controller == null || controller.isRemoved() || !INSTANCES.containsKey(controller)
                || controller.getLevel() != minecraft.level || !controller.lastTotalPowered
                || !MouseFlightSeatAccess.isSeatedPlayer(controller, minecraft.player)) {
            return false;
        }
        try {
            return controller.isMouseSeatStructure(playerSubLevel);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!isActive() || minecraft.player == null || minecraft.options.hideGui) {
            return;
        }
        // Hide the markers while a Fire Control pod freezes the Mouse Flight target.
        if (FireControlCameraCompat.viewState().freezesMouseFlightTarget()) {
            // Clearing the stored points makes the markers appear fresh at their true positions
            // once the freeze ends.
            stabilizedNoseCrosshair = null;
            stabilizedTargetFrame = null;
            return;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        AircraftFrame aircraft = resolveAircraftFrame(active);
        if (aircraft == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        double markerDistance = active.noseCrosshairDistance;
        ScreenPoint renderedBore = null;
        ScreenPoint renderedTarget = null;
        if (markerDistance > 0.0D) {
            Vector3d crosshairPoint = new Vector3d(aircraft.origin())
                    .fma(markerDistance, aircraft.forward());
            ScreenPoint bore = stabilizeScreenPoint(
                    projectWorldPoint(minecraft, camera, crosshairPoint), stabilizedNoseCrosshair);
            renderedBore = bore;
            // Only a visible point is stored, so the next frame never stabilizes against an
            // off-screen position.
            stabilizedNoseCrosshair = bore.visible() ? bore : null;
            if (bore.visible()) {
                drawAircraftCrosshair(graphics, bore.x(), bore.y());
            }
        } else {
            stabilizedNoseCrosshair = null;
        }
        if (markerDistance > 0.0D) {
            Vector3d targetPoint = new Vector3d(aircraft.origin())
                    .fma(markerDistance, targetDirection);
            ScreenPoint target = stabilizeScreenPoint(
                    projectWorldPoint(minecraft, camera, targetPoint), stabilizedTargetFrame);
            renderedTarget = target;
            stabilizedTargetFrame = target.visible() ? target : null;
            if (target.visible()) {
                drawTargetCircle(graphics, target.x(), target.y());
            }
        } else if ((!viewLockEnabled || compensatedThirdPerson) && hasCompensatedView) {
            ScreenPoint target = stabilizeScreenPoint(
                    projectDirection(minecraft, camera, targetDirection), stabilizedTargetFrame);
            renderedTarget = target;
            stabilizedTargetFrame = target.visible() ? target : null;
            if (target.visible()) {
                drawTargetCircle(graphics, target.x(), target.y());
            }
        } else {
            stabilizedTargetFrame = null;
            // Screen centre moved down by mouseTargetYOffset of the GUI height; with a height of
            // 240 and an offset of 0.1 the circle is drawn at y = 120 + 24 = 144.
            drawTargetCircle(graphics, minecraft.getWindow().getGuiScaledWidth() / 2,
                    minecraft.getWindow().getGuiScaledHeight() / 2
                            + (int) Math.round(active.mouseTargetYOffset
                            * minecraft.getWindow().getGuiScaledHeight()));
        }
        debugHudFrame(camera, aircraft, markerDistance, renderedBore, renderedTarget);
    }

    /**
     * Handles one camera-angles event and chooses one path: free look when the view lock is off,
     * world-view preservation for a seated player whose mouse control is off, or locked tracking,
     * where the camera follows the target while the structure's rotation is cancelled.
     */
    static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        shoulderFinalWorldOverride = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (isActive() && !viewLockEnabled) {
            freeLookCameraAngles(event, minecraft);
            return;
        }
        if (shouldPreserveUnlockedBackThirdPersonWorldView(minecraft)) {
            preserveUnlockedBackThirdPersonWorldView(event, minecraft);
            return;
        }
        clearUnlockedBackThirdPersonWorldView();
        if (!isActive() || minecraft.player == null || minecraft.player.getVehicle() == null) {
            previousRidingRenderOrientation = null;
            return;
        }
        FireControlCameraCompat.ViewState fireControlView = refreshFireControlView(minecraft, false);
        // While Fire Control owns the view or a reset waits for it, the camera is left alone and
        // the previous orientation is dropped so tracking reseeds when control returns.
        if (fireControlView.ownsView() || deferredFireControlReset) {
            previousRidingRenderOrientation = null;
            debugFireControlViewportFrame(event, fireControlView);
            return;
        }
        // Locked tracking works in the vehicle's local frame: the player's yaw and pitch are read
        // as local angles, and the structure's render orientation maps them to the world.
        try {
            Object vehicleSubLevel = AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            Quaterniond currentOrientation = AttitudeTargetUtil.getRenderOrientation(vehicleSubLevel);
            CameraType cameraType = minecraft.options.getCameraType();
            boolean thirdPerson = !cameraType.isFirstPerson();
            ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
            boolean shoulderSurfing = shoulderCamera != null;
            boolean shoulderFollowAligned = shoulderCamera != null && shoulderCamera.followAligned();
            // Sable's unlocked structure view takes its input in world space.
            if (shoulderCamera == null && usesWorldSpaceUnlockedView(cameraType)) {
                trackWorldSpaceUnlockedCamera(event, cameraType);
                return;
            }
            // A camera mode change makes the stored angles and orientation meaningless, so
            // everything is reseeded; otherwise the first delta after the switch would swing the
            // target.
            if (cameraType != compensatedCameraType
                    || shoulderSurfing != compensatedShoulderSurfing
                    || shoulderSurfing && shoulderFollowAligned != compensatedShoulderFollowAligned) {
                compensatedCameraType = cameraType;
                compensatedThirdPerson = thirdPerson;
                compensatedShoulderSurfing = shoulderSurfing;
                compensatedShoulderFollowAligned = shoulderFollowAligned;
                thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
                hasCompensatedView = false;
                previousRidingRenderOrientation = null;
                lastCameraFollowNanos = 0L;
            }
            thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
            // A fixed Shoulder Surfing camera ignores the player's rotation, so it is steered in
            // world space on its own path.
            if (shoulderCamera != null && !shoulderCamera.followAligned()) {
                trackFixedShoulderCamera(event, currentOrientation, cameraType, shoulderCamera);
                return;
            }
            // Seed the compensator from the live pose on the first camera event.
            if (!hasCompensatedView || previousRidingRenderOrientation == null) {
                // Use the Shoulder Surfing camera when present, otherwise the player rotation.
                lastCompensatedYaw = shoulderSurfing ? shoulderCamera.yaw() : minecraft.player.getYRot();
                lastCompensatedPitch = shoulderSurfing ? shoulderCamera.pitch() : minecraft.player.getXRot();
                // The first event after seeding measures no mouse delta, because the stored angles
                // equal the input angles just read.
                hasCompensatedView = true;
                previousRidingRenderOrientation = new Quaterniond(currentOrientation);
                if (lastCameraFollowNanos == 0L) {
                    lastCameraFollowNanos = System.nanoTime();
                }
            }

            // Move the target by the mouse delta since the last camera event.
            ShoulderCameraView inputCamera = resolveShoulderCameraView();
            boolean useShoulderInput = inputCamera != null;
            float inputYaw = useShoulderInput ? inputCamera.yaw() : minecraft.player.getYRot();
            float inputPitch = useShoulderInput ? inputCamera.pitch() : minecraft.player.getXRot();
            // Yaw is wrapped so crossing the seam gives a small delta: last 179 and input -179
            // give -358, wrapped to 2. Pitch is not wrapped, since the view keeps it within about
            // ±90.
            float mouseYawDelta = wrapDegrees(inputYaw - lastCompensatedYaw);
            float mousePitchDelta = inputPitch - lastCompensatedPitch;
            boolean hasMouseInput = Math.abs(mouseYawDelta) >= RIDING_MOUSE_DEADZONE_DEGREES
                    || Math.abs(mousePitchDelta) >= RIDING_MOUSE_DEADZONE_DEGREES;
            // The delta is applied in the previous frame's local space: the target is rotated into
            // that frame, turned by the delta, and rotated back, so the mouse steers relative to
            // the aircraft as it was when the input was read.
            if (!redstoneFollowNose && hasMouseInput) {
                Vector3d previousTargetLocal = new Vector3d(targetDirection);
                previousRidingRenderOrientation.transformInverse(previousTargetLocal).normalize();
                ViewAngles previousTargetAngles = viewAngles(previousTargetLocal);
                Vector3d movedTargetLocal = directionFromView(
                        previousTargetAngles.yaw() + mouseYawDelta,
                        clampPitch(previousTargetAngles.pitch() + mousePitchDelta));
                targetDirection = previousRidingRenderOrientation
                        .transform(movedTargetLocal, new Vector3d()).normalize();
            }

            // The camera's last look, in local angles, is carried through the structure's rotation
            // since the last event, current⁻¹ × previous, so it keeps pointing the same way in the
            // world while the aircraft turns under it.
            Vector3d previousCameraLocalLook = directionFromView(
                    lastCompensatedYaw, lastCompensatedPitch);
            Quaterniond frameCompensation = new Quaterniond(currentOrientation)
                    .invert().mul(previousRidingRenderOrientation);
            double rotationAngle = quaternionAngle(frameCompensation);
            Vector3d compensatedCameraLook = rotationAngle >= SUBLEVEL_ROTATION_DEADZONE_RADIANS
                    ? frameCompensation.transform(previousCameraLocalLook, new Vector3d()).normalize()
                    : previousCameraLocalLook;
            // The desired camera look is the target in the current local frame, pitched by the
            // configured offset so the target sits below the screen centre instead of on it.
            Vector3d desiredCameraLocal = new Vector3d(targetDirection);
            currentOrientation.transformInverse(desiredCameraLocal).normalize();
            ViewAngles desiredCameraAngles = viewAngles(desiredCameraLocal);
            desiredCameraLocal = directionFromView(
                    desiredCameraAngles.yaw(),
                    clampPitch(desiredCameraAngles.pitch() + thirdPersonPitchOffset));
            // Eases from the compensated look toward the desired one, then writes the result into
            // the player's rotation, which also stores it as the angles for the next delta.
            Vector3d followedLook = followCameraLook(compensatedCameraLook, desiredCameraLocal);
            alignPlayerView(minecraft, followedLook);
            // Must be updated after every successful event; otherwise the next event would cancel
            // this frame's rotation a second time.
            previousRidingRenderOrientation.set(currentOrientation);
            // Without Shoulder Surfing the camera takes the player's local angles; with it, the
            // look is converted to world angles and recorded for the final-view override.
            if (!useShoulderInput) {
                event.setYaw(minecraft.player.getYRot());
                event.setPitch(minecraft.player.getXRot());
            } else {
                applyShoulderWorldView(event, currentOrientation, followedLook);
            }
            applyThirdPersonHorizonLock(event, minecraft, currentOrientation);
            debugCameraFrame("track", event, cameraType, inputCamera, followedLook);
        } catch (Throwable failure) {
            // Sable is optional. A missing or unexpected API must not affect first-person play.
            debugError("camera compensation failed", failure);
            // After a failure both are reset so the next event reseeds from the live pose instead
            // of using state that may be half updated.
            previousRidingRenderOrientation = null;
            hasCompensatedView = false;
        }
    }

    private static boolean shouldPreserveUnlockedBackThirdPersonWorldView(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.player.getVehicle() == null) {
            return false;
        }
        // A controller the player is seated at but whose mouse control is off.
        boolean hasController = active != null && !mouseControlEnabled
                && MouseFlightSeatAccess.isSeatedPlayer(active, minecraft.player);
        String cameraTypeName = minecraft.options.getCameraType().name();
        // If the decision is false even with the Shoulder Surfing, Fire Control and deferred-reset
        // inputs all false, this returns false before any of those inputs is resolved.
        if (!MouseFlightUnlockedCamera.shouldPreserveWorldView(
                hasController, viewLockEnabled, cameraTypeName,
                false, false, false)) {
            return false;
        }
        return MouseFlightUnlockedCamera.shouldPreserveWorldView(
                hasController, viewLockEnabled, cameraTypeName,
                resolveShoulderCameraView() != null,
                FireControlCameraCompat.viewState().ownsView(), deferredFireControlReset);
    }

    /**
     * Keeps a third-person world view steady while the structure turns and mouse flight is off:
     * the player's look is carried through the structure's rotation since the last event. The
     * first event after a clear only records the orientation.
     */
    private static void preserveUnlockedBackThirdPersonWorldView(
            ViewportEvent.ComputeCameraAngles event, Minecraft minecraft) {
        try {
            Object vehicleSubLevel = AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            Quaterniond currentOrientation = AttitudeTargetUtil.getRenderOrientation(vehicleSubLevel);
            Quaterniond previousOrientation = unlockedBackViewPreviousRenderOrientation;
            if (previousOrientation != null) {
                Vector3d inputLocalLook = directionFromView(
                        minecraft.player.getYRot(), minecraft.player.getXRot());
                Vector3d compensatedLocalLook = MouseFlightUnlockedCamera.compensateLocalLook(
                        currentOrientation,
                        previousOrientation, inputLocalLook, SUBLEVEL_ROTATION_DEADZONE_RADIANS);
                ViewAngles compensatedAngles = viewAngles(compensatedLocalLook);
                setUnlockedBackThirdPersonPlayerView(
                        minecraft, compensatedAngles.yaw(), compensatedAngles.pitch());
            }
            // The event angles are taken from the player after the update so camera and player
            // agree this frame.
            event.setYaw(minecraft.player.getYRot());
            event.setPitch(minecraft.player.getXRot());
            applyThirdPersonHorizonLock(event, minecraft, currentOrientation);
            if (unlockedBackViewPreviousRenderOrientation == null) {
                unlockedBackViewPreviousRenderOrientation = new Quaterniond(currentOrientation);
            } else {
                unlockedBackViewPreviousRenderOrientation.set(currentOrientation);
            }
        } catch (Throwable failure) {
            clearUnlockedBackThirdPersonWorldView();
            debugError("unlocked third-person camera compensation failed", failure);
        }
    }

    /**
     * Writes the current and previous-tick rotation fields alike, so rendering between ticks shows
     * no interpolated turn. Unlike alignPlayerView it leaves the compensation angles and Shoulder
     * Surfing state alone.
     */
    private static void setUnlockedBackThirdPersonPlayerView(
            Minecraft minecraft, float yaw, float pitch) {
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
        minecraft.player.setYHeadRot(yaw);
        minecraft.player.yBodyRot = yaw;
        minecraft.player.yRotO = yaw;
        minecraft.player.xRotO = pitch;
        minecraft.player.yHeadRotO = yaw;
        minecraft.player.yBodyRotO = yaw;
    }

    private static void clearUnlockedBackThirdPersonWorldView() {
        unlockedBackViewPreviousRenderOrientation = null;
    }

    /**
     * With the view lock off the camera looks around freely: the mouse moves freeLookDirection,
     * not the target, and the camera eases toward it while the structure's rotation is cancelled.
     * A fixed Shoulder Surfing camera and the unlocked structure view take world-space input; the
     * other modes take vehicle-local input.
     */
    private static void freeLookCameraAngles(ViewportEvent.ComputeCameraAngles event,
                                             Minecraft minecraft) {
        if (minecraft.player == null || minecraft.player.getVehicle() == null) {
            clearViewCompensation();
            return;
        }
        if (FireControlCameraCompat.viewState().ownsView() || deferredFireControlReset) {
            clearViewCompensation();
            return;
        }
        try {
            Object vehicleSubLevel = AttitudeTargetUtil
                    .getContainingSubLevel(minecraft.player.getVehicle());
            Quaterniond currentOrientation = AttitudeTargetUtil.getRenderOrientation(vehicleSubLevel);
            CameraType cameraType = minecraft.options.getCameraType();
            ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
            boolean fixedShoulder = shoulderCamera != null && !shoulderCamera.followAligned();
            boolean worldSpaceInput = fixedShoulder || usesWorldSpaceUnlockedView(cameraType);
            float inputYaw = fixedShoulder ? shoulderCamera.yaw() : minecraft.player.getYRot();
            float inputPitch = fixedShoulder
                    ? shoulderCamera.pitch() : minecraft.player.getXRot();
            // The last clause detects a switch between fixed and follow alignment: the stored flag
            // is !fixedShoulder, so stored true (follow) with a now fixed camera gives true ==
            // true, which counts as a change.
            boolean modeChanged = cameraType != compensatedCameraType
                    || (shoulderCamera != null) != compensatedShoulderSurfing
                    || shoulderCamera != null
                    && fixedShoulder == compensatedShoulderFollowAligned;
            if (modeChanged) {
                clearViewCompensation();
                compensatedCameraType = cameraType;
                compensatedShoulderSurfing = shoulderCamera != null;
                compensatedShoulderFollowAligned = !fixedShoulder;
            }
            // Seeding: the direction starts from the input angles, rotated into the world when
            // they are vehicle-local. This event only sets the camera angles and returns without
            // easing.
            if (!hasCompensatedView || freeLookDirection == null
                    || previousRidingRenderOrientation == null) {
                freeLookDirection = directionFromView(inputYaw, inputPitch);
                // World-space input is used as is; vehicle-relative input is rotated into the world.
                if (!worldSpaceInput) {
                    currentOrientation.transform(freeLookDirection);
                }
                freeLookDirection.normalize();
                lastCompensatedYaw = inputYaw;
                lastCompensatedPitch = inputPitch;
                hasCompensatedView = true;
                compensatedThirdPerson = !cameraType.isFirstPerson();
                previousRidingRenderOrientation = new Quaterniond(currentOrientation);
                lastCameraFollowNanos = System.nanoTime();
                if (fixedShoulder) {
                    event.setYaw(inputYaw);
                    event.setPitch(inputPitch);
                    event.setRoll(0.0F);
                    return;
                }
                event.setYaw(minecraft.player.getYRot());
                event.setPitch(minecraft.player.getXRot());
                if (shoulderCamera != null) {
                    applyShoulderWorldView(event, currentOrientation,
                            directionFromView(inputYaw, inputPitch));
                }
                if (worldSpaceInput) {
                    event.setRoll(0.0F);
                } else {
                    applyThirdPersonHorizonLock(event, minecraft, currentOrientation);
                }
                return;
            }
            // Same delta rule as the locked path, but the result moves freeLookDirection and is
            // applied whether or not the target follows the nose.
            float mouseYawDelta = wrapDegrees(inputYaw - lastCompensatedYaw);
            float mousePitchDelta = inputPitch - lastCompensatedPitch;
            if (Math.abs(mouseYawDelta) >= RIDING_MOUSE_DEADZONE_DEGREES
                    || Math.abs(mousePitchDelta) >= RIDING_MOUSE_DEADZONE_DEGREES) {
                // Move the free-look direction by the mouse delta.
                Vector3d previousTarget = new Vector3d(freeLookDirection);
                // Vehicle-local input is turned in the previous frame's local space, like the
                // target in the locked path; world-space input is turned directly.
                if (!worldSpaceInput) {
                    previousRidingRenderOrientation.transformInverse(previousTarget);
                }
                ViewAngles targetAngles = viewAngles(previousTarget);
                Vector3d movedTarget = directionFromView(
                        targetAngles.yaw() + mouseYawDelta,
                        clampPitch(targetAngles.pitch() + mousePitchDelta));
                freeLookDirection = worldSpaceInput ? movedTarget.normalize()
                        : previousRidingRenderOrientation
                                .transform(movedTarget).normalize();
            }

            // For vehicle-local modes the last look is carried through the structure's rotation
            // and the desired look is taken into the current local frame, so both vectors are in
            // the same space before easing.
            Vector3d previousCameraLook = directionFromView(lastCompensatedYaw, lastCompensatedPitch);
            Vector3d desiredCameraLook = new Vector3d(freeLookDirection);
            if (!worldSpaceInput) {
                previousCameraLook = MouseFlightUnlockedCamera.compensateLocalLook(
                        currentOrientation, previousRidingRenderOrientation,
                        previousCameraLook, SUBLEVEL_ROTATION_DEADZONE_RADIANS);
                currentOrientation.transformInverse(desiredCameraLook);
            }
            Vector3d followedLook = followCameraLook(previousCameraLook, desiredCameraLook);
            // A fixed camera does not follow the player, so its angles and the stored compensation
            // angles are written directly and roll is zeroed.
            if(fixedShoulder){
                ViewAngles followedAngles = viewAngles(followedLook);
                setShoulderCameraAngles(
                        shoulderCamera, followedAngles.yaw(), followedAngles.pitch());
                lastCompensatedYaw = followedAngles.yaw();
                lastCompensatedPitch = followedAngles.pitch();
                event.setYaw(followedAngles.yaw());
                event.setPitch(followedAngles.pitch());
                event.setRoll(0.0F);
            } else{
                alignPlayerView(minecraft, followedLook);
                event.setYaw(minecraft.player.getYRot());
                event.setPitch(minecraft.player.getXRot());
                if (shoulderCamera != null) {
                    applyShoulderWorldView(event, currentOrientation, followedLook);
                }
                if (worldSpaceInput) {
                    event.setRoll(0.0F);
                } else {
                    applyThirdPersonHorizonLock(event, minecraft, currentOrientation);
                }
            }
            // Recorded even when the input is in world space, since the seeding check above needs
            // it non-null.
            previousRidingRenderOrientation.set(currentOrientation);
        } catch (Throwable failure) {
            clearViewCompensation();
            debugError("free-look camera compensation failed", failure);
        }
    }

    /**
     * Unlocked structure view: the player's rotation is in world space here, so the target is
     * moved by world angles, the camera eases toward the target plus the pitch offset, and no
     * structure orientation is used.
     */
    private static void trackWorldSpaceUnlockedCamera(
            ViewportEvent.ComputeCameraAngles event, CameraType cameraType) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        float inputYaw = minecraft.player.getYRot();
        float inputPitch = minecraft.player.getXRot();
        // Also counts as a change when the last mode was first person or Shoulder Surfing, since
        // those leave stored angles in another space.
        boolean modeChanged = cameraType != compensatedCameraType
                || !compensatedThirdPerson
                || compensatedShoulderSurfing;
        if (modeChanged) {
            thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
            compensatedCameraType = cameraType;
            compensatedThirdPerson = true;
            compensatedShoulderSurfing = false;
            compensatedShoulderFollowAligned = false;
            hasCompensatedView = false;
            lastCameraFollowNanos = 0L;
        }
        thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
        if (!hasCompensatedView && lastCameraFollowNanos == 0L) {
            lastCameraFollowNanos = System.nanoTime();
        }
        // No delta is applied on the first event after a change; the stored angles are not yet
        // valid for this mode.
        if (hasCompensatedView) {
            float mouseYawDelta = wrapDegrees(inputYaw - lastCompensatedYaw);
            float mousePitchDelta = inputPitch - lastCompensatedPitch;
            if (!redstoneFollowNose
                    && (Math.abs(mouseYawDelta) >= RIDING_MOUSE_DEADZONE_DEGREES
                    || Math.abs(mousePitchDelta) >= RIDING_MOUSE_DEADZONE_DEGREES)) {
                ViewAngles previousTargetAngles = viewAngles(targetDirection);
                targetDirection = directionFromView(
                        previousTargetAngles.yaw() + mouseYawDelta,
                        clampPitch(previousTargetAngles.pitch() + mousePitchDelta))
                        .normalize();
            }
        }

        ViewAngles targetAngles = viewAngles(targetDirection);
        Vector3d desiredWorldCameraLook = directionFromView(
                targetAngles.yaw(), clampPitch(targetAngles.pitch() + thirdPersonPitchOffset))
                .normalize();
        // Before any compensation the ease starts from the player's current angles, so the first
        // frame does not jump.
        Vector3d currentWorldCameraLook = hasCompensatedView
                ? directionFromView(lastCompensatedYaw, lastCompensatedPitch)
                : directionFromView(inputYaw, inputPitch);
        Vector3d worldCameraLook = followCameraLook(
                currentWorldCameraLook, desiredWorldCameraLook);
        alignPlayerView(minecraft, worldCameraLook);
        // Dropped so the locked path reseeds if the camera leaves this mode.
        previousRidingRenderOrientation = null;
        event.setYaw(minecraft.player.getYRot());
        event.setPitch(minecraft.player.getXRot());
        event.setRoll(0.0F);
        debugCameraFrame("world-unlocked", event, cameraType, null, worldCameraLook);
    }

    /**
     * Ignores syncs for another controller, a lower revision, or the same revision unless
     * follow-nose is set in the payload or locally. Example: applied revision 4 and payload
     * revision 4 with both follow-nose flags false is ignored; revision 5 is adopted.
     */
    static void applyMouseFlightTargetSync(SyncMouseFlightTargetPayload payload) {
        if (payload == null || active == null || !mouseControlEnabled
                || !MouseFlightSeatAccess.isSeatedPlayer(active, Minecraft.getInstance().player)
                || !active.getBlockPos().equals(payload.pos())
                || payload.revision() < appliedRevision
                || payload.revision() == appliedRevision
                && !payload.followNose() && !redstoneFollowNose) {
            return;
        }
        Vector3d synchronizedDirection = new Vector3d(
                payload.directionX(), payload.directionY(), payload.directionZ());
        // A non-finite direction or one with length under 1e-4 rejects the whole sync, revision
        // included.
        if (!synchronizedDirection.isFinite()
                || synchronizedDirection.lengthSquared() < 1.0E-8D) {
            return;
        }
        // The local target direction is kept; only the revision and follow-nose state are adopted.
        appliedRevision = payload.revision();
        redstoneFollowNose = payload.followNose();
        // Clearing the stored point lets the target circle jump to its position at once.
        stabilizedTargetFrame = null;
        debug("target sync controller={} revision={} followNose={} retainedTarget={}",
                payload.pos(), appliedRevision, redstoneFollowNose, targetDirection);
    }

    /**
     * Reset request for one controller: ignored unless it is the active controller at that
     * position, in the client's level, with mouse control on and the player in its seat.
     */
    static void resetView(BlockPos controllerPos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        MouseFlightControllerBlockEntity controller = active;
        if (controller == null || controller.getLevel() != minecraft.level
                || !controller.getBlockPos().equals(controllerPos)
                || !controller.mouseControlEnabled
                || !MouseFlightSeatAccess.isSeatedPlayer(controller, minecraft.player)) {
            return;
        }
        resetViewToAircraftForward(minecraft, controller);
    }

    /**
     * Points the view and the target along the aircraft nose. While a pod freezes the target the
     * reset is deferred; while Fire Control otherwise owns the view it is asked to apply the look;
     * otherwise the player's view is set here. Returns false only when the nose cannot be
     * resolved.
     */
    private static boolean resetViewToAircraftForward(
            Minecraft minecraft, MouseFlightControllerBlockEntity controller) {
        Vector3d aircraftForward = resolveAircraftForward(controller);
        if (aircraftForward == null) {
            debug("reset could not resolve aircraft forward controller={}", controller.getBlockPos());
            return false;
        }
        FireControlCameraCompat.ViewState fireControlView =
                FireControlCameraCompat.viewState();
        if (fireControlView.freezesMouseFlightTarget()) {
            // Defer the view reset until the Fire Control pod releases the view.
            deferredFireControlReset = true;
            // The owner is recorded so the next refresh sees no owner change and does not clear
            // the state again.
            fireControlViewOwner = fireControlView.owner();
            targetDirection = new Vector3d(aircraftForward);
            clearViewCompensation();
            debug("reset deferred for Fire Control pod controller={} aircraftWorld={}",
                    controller.getBlockPos(), aircraftForward);
            return true;
        }
        if (fireControlView.ownsView()) {
            // Fire Control owns the view; let it apply the aircraft-forward look.
            boolean applied = FireControlCameraCompat.applyWorldLook(
                    minecraft.player, aircraftForward);
            deferredFireControlReset = false;
            fireControlViewOwner = fireControlView.owner();
            targetDirection = new Vector3d(aircraftForward);
            clearViewCompensation();
            debug("reset through Fire Control controller={} owner={} applied={} aircraftWorld={}",
                    controller.getBlockPos(), fireControlView.owner(), applied,
                    aircraftForward);
            return true;
        }
        deferredFireControlReset = false;
        // Store the equivalent local look so ordinary camera-bound mouse rotation can be
        // transformed by the Sable pose supplied for that rendered frame.
        Vector3d playerLookDirection = playerLocalLookDirection(minecraft, aircraftForward);
        // The compensation mode is recorded now so the next camera event sees no mode change and
        // does not reseed over this reset.
        compensatedThirdPerson = minecraft.player != null && minecraft.player.getVehicle() != null
                && !minecraft.options.getCameraType().isFirstPerson();
        compensatedCameraType = minecraft.options.getCameraType();
        ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
        boolean worldSpaceUnlocked = shoulderCamera == null
                && usesWorldSpaceUnlockedView(compensatedCameraType);
        compensatedShoulderSurfing = shoulderCamera != null;
        compensatedShoulderFollowAligned = shoulderCamera != null
                && shoulderCamera.followAligned();
        thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
        ViewAngles fixedShoulderWorldAngles = null;
        // In third person the camera must look along the nose plus the pitch offset. The unlocked
        // structure view takes world angles, a fixed Shoulder camera gets world angles while the
        // player gets their local equivalent, and the other modes add the offset to the local nose
        // angles.
        if (compensatedThirdPerson) {
            if (worldSpaceUnlocked) {
                ViewAngles forwardWorldAngles = viewAngles(aircraftForward);
                playerLookDirection = directionFromView(
                        forwardWorldAngles.yaw(),
                        clampPitch(forwardWorldAngles.pitch() + thirdPersonPitchOffset));
            } else if (shoulderCamera != null && !shoulderCamera.followAligned()) {
                ViewAngles forwardWorldAngles = viewAngles(aircraftForward);
                Vector3d fixedShoulderWorldLook = directionFromView(
                        forwardWorldAngles.yaw(),
                        clampPitch(forwardWorldAngles.pitch() + thirdPersonPitchOffset));
                fixedShoulderWorldAngles = viewAngles(fixedShoulderWorldLook);
                playerLookDirection = playerLocalLookDirection(minecraft, fixedShoulderWorldLook);
            } else {
                ViewAngles forwardAngles = viewAngles(playerLookDirection);
                playerLookDirection = directionFromView(forwardAngles.yaw(),
                        clampPitch(forwardAngles.pitch() + thirdPersonPitchOffset));
            }
        }
        // Writes the player rotation and the stored compensation angles; a follow-aligned Shoulder
        // camera is synced through the same call.
        alignPlayerView(minecraft, playerLookDirection);
        if (fixedShoulderWorldAngles != null) {
            // A fixed Shoulder Surfing camera does not follow the player rotation, so its
            // angles are set directly.
            setShoulderCameraAngles(shoulderCamera, fixedShoulderWorldAngles.yaw(),
                    fixedShoulderWorldAngles.pitch());
            lastCompensatedYaw = fixedShoulderWorldAngles.yaw();
            lastCompensatedPitch = fixedShoulderWorldAngles.pitch();
        }
        ViewAngles resetAngles = viewAngles(playerLookDirection);
        debug("reset controller={} cameraType={} shoulder={} decoupled={} followAligned={} worldSpaceUnlocked={} aircraftWorld={} playerLook={} yaw={} pitch={} pitchOffset={} fixedShoulderWorld={}",
                controller.getBlockPos(), compensatedCameraType.name(),
                shoulderCamera != null,
                shoulderCamera != null && shoulderCamera.decoupled(),
                shoulderCamera != null && shoulderCamera.followAligned(),
                worldSpaceUnlocked,
                aircraftForward, playerLookDirection, resetAngles.yaw(), resetAngles.pitch(),
                thirdPersonPitchOffset, fixedShoulderWorldAngles);
        // The target is set only after the view, and the follow timer is restarted, so easing
        // continues smoothly from the reset view.
        targetDirection = new Vector3d(aircraftForward);
        previousRidingRenderOrientation = null;
        lastCameraFollowNanos = System.nanoTime();
        return true;
    }

    /**
     * Reads the Fire Control view state once per call. An owner change clears all compensation. A
     * deferred reset runs only when allowed and once the pod no longer owns the view, and while
     * Fire Control owns the view without freezing the target the locked target follows its stable
     * direction.
     */
    private static FireControlCameraCompat.ViewState refreshFireControlView(
            Minecraft minecraft, boolean allowDeferredReset) {
        FireControlCameraCompat.ViewState state = FireControlCameraCompat.viewState();
        FireControlCameraCompat.ViewOwner previousOwner = fireControlViewOwner;
        FireControlCameraCompat.ViewOwner nextOwner = state.owner();
        if (previousOwner != nextOwner) {
            fireControlViewOwner = nextOwner;
            clearViewCompensation();
            debug("Fire Control view owner {} -> {} active={} lock={} scoped={} pod={} optical={} stableYaw={} stablePitch={}",
                    previousOwner, nextOwner, state.active(), state.stableFirstPerson(),
                    state.scoped(), state.pod(), state.optical(),
                    state.worldYaw(), state.worldPitch());
        }
        if (nextOwner != FireControlCameraCompat.ViewOwner.POD && deferredFireControlReset
                && allowDeferredReset && active != null) {
            deferredFireControlReset = false;
            resetViewToAircraftForward(minecraft, active);
            // The reset can change the Fire Control view, so the state is read again and its owner
            // recorded, keeping the next call from seeing a false owner change.
            state = FireControlCameraCompat.viewState();
            fireControlViewOwner = state.owner();
        }
        if (viewLockEnabled && !redstoneFollowNose && state.ownsView()
                && !state.freezesMouseFlightTarget()) {
            // Follow Fire Control's stable view direction while it owns the camera.
            targetDirection = directionFromView(state.worldYaw(), state.worldPitch()).normalize();
        }
        return state;
    }

    /**
     * Drops everything tied to the current camera mode, so the next camera event reseeds. It
     * leaves targetDirection, appliedRevision and the selected controller untouched.
     */
    private static void clearViewCompensation() {
        hasCompensatedView = false;
        compensatedThirdPerson = false;
        compensatedCameraType = null;
        compensatedShoulderSurfing = false;
        compensatedShoulderFollowAligned = false;
        thirdPersonPitchOffset = 0.0F;
        shoulderRenderOverride = null;
        shoulderFinalWorldOverride = null;
        stabilizedNoseCrosshair = null;
        stabilizedTargetFrame = null;
        previousRidingRenderOrientation = null;
        freeLookDirection = null;
        clearUnlockedBackThirdPersonWorldView();
        // Zero makes the next camera follow step snap instead of easing.
        lastCameraFollowNanos = 0L;
    }

    /**
     * Converts a world direction into the vehicle structure's body frame; with no vehicle or on
     * any failure it returns a copy of the world direction unchanged.
     */
    private static Vector3d playerLocalLookDirection(
            Minecraft minecraft, Vector3d worldDirection) {
        if (minecraft.player == null || minecraft.player.getVehicle() == null) {
            return new Vector3d(worldDirection);
        }
        try {
            Object vehicleSubLevel = AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            return AttitudeTargetUtil.rotateRenderWorldToBody(vehicleSubLevel, worldDirection).normalize();
        } catch (Throwable ignored) {
            return new Vector3d(worldDirection);
        }
    }

    /**
     * Pinhole projection in GUI pixels: depth is the component along the view, and offsets are
     * scaled by focal length over depth. Example with height 240 and fov 70: focal length = 120 /
     * tan 35° ≈ 171.4; a direction with up 0.1 and depth 0.995 lands at y ≈ 120 - 17.2, rounded to
     * 103.
     */
    private static ScreenPoint projectDirection(Minecraft minecraft, Camera camera,
                                                Vector3d direction) {
        Vector3d look = cameraForward(camera);
        Vector3d up = toVector(camera.getUpVector());
        Vector3d left = toVector(camera.getLeftVector());
        double depth = direction.dot(look);
        // Points behind the camera or near the edge of the view plane cannot be projected and are
        // reported as not visible.
        if (depth <= 0.02D) {
            return new ScreenPoint(0, 0, false);
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        double fov = Math.toRadians(minecraft.options.fov().get());
        double focalLength = height * 0.5D / Math.tan(fov * 0.5D);
        // Left and up are subtracted because screen x grows rightward and y downward.
        int x = (int) Math.round(width * 0.5D - direction.dot(left) * focalLength / depth);
        int y = (int) Math.round(height * 0.5D - direction.dot(up) * focalLength / depth);
        // Visible means within 16 pixels of the screen, so a marker can be partly drawn at the
        // edge.
        return new ScreenPoint(x, y, x >= -16 && x <= width + 16 && y >= -16 && y <= height + 16);
    }

    private static ScreenPoint projectWorldPoint(
            Minecraft minecraft, Camera camera, Vector3d worldPoint) {
        Vec3 cameraPosition = camera.getPosition();
        Vector3d cameraToPoint = new Vector3d(
                worldPoint.x - cameraPosition.x,
                worldPoint.y - cameraPosition.y,
                worldPoint.z - cameraPosition.z);
        // A point at the camera position has no direction and is reported as not visible.
        if (cameraToPoint.lengthSquared() < 1.0E-8D) {
            return new ScreenPoint(0, 0, false);
        }
        return projectDirection(minecraft, camera, cameraToPoint);
    }

    /**
     * Example: previous (100, 100) and current (102, 101) give 4 + 1 = 5 ≤ 6.25, so the previous
     * point is kept; current (103, 100) gives 9 and the marker moves.
     */
    private static ScreenPoint stabilizeScreenPoint(ScreenPoint current, ScreenPoint previous) {
        if (!current.visible() || previous == null || !previous.visible()) {
            return current;
        }
        double dx = current.x() - previous.x();
        double dy = current.y() - previous.y();
        // View compensation is deliberately authoritative; projection is only HUD composition and
        // may keep the previous pixel while one input event advances the target by a small amount.
        return dx * dx + dy * dy <= HUD_MARKER_DEADZONE_SQUARED ? previous : current;
    }

    private static void drawAircraftCrosshair(GuiGraphics graphics, int x, int y) {
        drawAircraftCrosshairAtScale(graphics, x, y, referencePixelScale());
    }

    static void drawAircraftCrosshairPreview(GuiGraphics graphics, int x, int y) {
        drawAircraftCrosshairAtScale(graphics, x, y, HUD_PREVIEW_PIXEL_SCALE);
    }

    /**
     * The pose is moved to the marker point and then scaled, and the texture is drawn at minus its
     * origin, so the origin texel lands on (x, y) at any scale; push and pop keep the transform
     * local.
     */
    private static void drawAircraftCrosshairAtScale(
            GuiGraphics graphics, int x, int y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.blit(AIRCRAFT_CROSSHAIR_TEXTURE, -AIRCRAFT_CROSSHAIR_TEXTURE_ORIGIN,
                -AIRCRAFT_CROSSHAIR_TEXTURE_ORIGIN, 0.0F, 0.0F,
                AIRCRAFT_CROSSHAIR_TEXTURE_SIZE, AIRCRAFT_CROSSHAIR_TEXTURE_SIZE,
                AIRCRAFT_CROSSHAIR_TEXTURE_SIZE, AIRCRAFT_CROSSHAIR_TEXTURE_SIZE);
        graphics.pose().popPose();
    }

    private static void drawTargetCircle(GuiGraphics graphics, int x, int y) {
        drawTargetCircleAtScale(graphics, x, y, referencePixelScale());
    }

    static void drawTargetCirclePreview(GuiGraphics graphics, int x, int y) {
        drawTargetCircleAtScale(graphics, x, y, HUD_PREVIEW_PIXEL_SCALE);
    }

    private static void drawTargetCircleAtScale(
            GuiGraphics graphics, int x, int y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.blit(TARGET_CIRCLE_TEXTURE, -TARGET_CIRCLE_TEXTURE_ORIGIN,
                -TARGET_CIRCLE_TEXTURE_ORIGIN, 0.0F, 0.0F,
                TARGET_CIRCLE_TEXTURE_SIZE, TARGET_CIRCLE_TEXTURE_SIZE,
                TARGET_CIRCLE_TEXTURE_SIZE, TARGET_CIRCLE_TEXTURE_SIZE);
        graphics.pose().popPose();
    }

    /**
     * Scales markers with the GUI height relative to 1440, so they keep the same share of the
     * screen at any window size.
     */
    private static float referencePixelScale() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight() / HUD_REFERENCE_HEIGHT;
    }

    private static Vector3d cameraForward(Camera camera) {
        Vector3d look = toVector(camera.getLookVector());
        return look.normalize();
    }

    /**
     * Seeds a locked target: under a freezing pod from the aircraft nose, while Fire Control owns
     * the view from its stable direction, otherwise from what the camera currently shows.
     */
    private static Vector3d targetFromCurrentView(Minecraft minecraft) {
        FireControlCameraCompat.ViewState view = FireControlCameraCompat.viewState();
        if (view.freezesMouseFlightTarget()) {
            return initialFreeViewTarget(minecraft);
        }
        // While Fire Control owns the view, start from its stable world direction.
        if (view.ownsView()) {
            return directionFromView(view.worldYaw(), view.worldPitch()).normalize();
        }
        return targetForObservedCamera(minecraft, cameraForward(minecraft.gameRenderer.getMainCamera()));
    }

    /**
     * Falls back to the camera's forward when the aircraft frame cannot be resolved.
     */
    private static Vector3d initialFreeViewTarget(Minecraft minecraft) {
        Vector3d aircraftForward = resolveAircraftForward(active);
        return aircraftForward != null ? aircraftForward : cameraForward(minecraft.gameRenderer.getMainCamera());
    }

    /**
     * Reverses the pitch offset on an observed camera look, giving the direction the on-screen
     * target marker points at. Example: fov 70 and target offset 0.1 give an offset of about -7.97
     * degrees, so a camera pitched -7.97 maps to a target pitch of about 0.
     */
    private static Vector3d targetForObservedCamera(Minecraft minecraft, Vector3d observedWorldLook) {
        Vector3d localLook = new Vector3d(observedWorldLook);
        Quaterniond orientation = null;
        ShoulderCameraView shoulder = resolveShoulderCameraView();
        boolean worldSpace = shoulder != null && !shoulder.followAligned()
                || shoulder == null
                && usesWorldSpaceUnlockedView(minecraft.options.getCameraType());
        // World-space camera views are already in world coordinates and are not rotated again.
        if (!worldSpace && minecraft.player != null && minecraft.player.getVehicle() != null) {
            try {
                Object subLevel = AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
                orientation = AttitudeTargetUtil.getRenderOrientation(subLevel);
                orientation.transformInverse(localLook);
            } catch (Throwable ignored) {
                // If the orientation cannot be read the look is used as if it were world space,
                // and the result is not rotated back.
                orientation = null;
            }
        }
        ViewAngles observedAngles = viewAngles(localLook);
        Vector3d target = directionFromView(observedAngles.yaw(),
                clampPitch(observedAngles.pitch() - configuredCameraPitchOffsetDegrees(minecraft)));
        if (orientation != null) {
            orientation.transform(target);
        }
        return target.normalize();
    }

    /**
     * Null whenever resolveAircraftFrame cannot resolve the frame.
     */
    private static Vector3d resolveAircraftForward(MouseFlightControllerBlockEntity controller) {
        AircraftFrame frame = resolveAircraftFrame(controller);
        return frame != null ? frame.forward() : null;
    }

    /**
     * Builds the aircraft's render-world frame: the controller's bodyForwardFacing picks a body
     * axis, which is rotated into the world, and the origin is the controller block's centre. Any
     * failure gives null.
     */
    private static AircraftFrame resolveAircraftFrame(
            MouseFlightControllerBlockEntity controller) {
        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                    controller.getLevel(), controller.getBlockPos(), controller);
            // EAST, SOUTH and WEST map to +X, +Z and -X; every other value, NORTH included, maps
            // to -Z.
            Vector3d bodyForward = switch (controller.bodyForwardFacing) {
                case EAST -> new Vector3d(1.0D, 0.0D, 0.0D);
                case SOUTH -> new Vector3d(0.0D, 0.0D, 1.0D);
                case WEST -> new Vector3d(-1.0D, 0.0D, 0.0D);
                default -> new Vector3d(0.0D, 0.0D, -1.0D);
            };
            Vector3d forward = AttitudeTargetUtil.rotateBodyToWorld(subLevel, bodyForward).normalize();
            var pos = controller.getBlockPos();
            Vector3d origin = AttitudeTargetUtil.localToRenderWorld(subLevel, new Vector3d(
                    pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D));
            return new AircraftFrame(origin, forward);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Turns the player to face a direction and records those angles for the next mouse delta.
     * hasCompensatedView ends up true only while riding, so after dismounting the next camera
     * event reseeds.
     */
    private static void alignPlayerView(Minecraft minecraft, Vector3d direction) {
        if (minecraft.player == null) {
            return;
        }
        ViewAngles angles = viewAngles(direction);
        float yaw = angles.yaw();
        float pitch = angles.pitch();
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
        minecraft.player.setYHeadRot(yaw);
        minecraft.player.yBodyRot = yaw;
        // The previous-tick fields are set too, so rendering between ticks shows no interpolated
        // swing back to the old angles.
        minecraft.player.yRotO = yaw;
        minecraft.player.xRotO = pitch;
        minecraft.player.yHeadRotO = yaw;
        minecraft.player.yBodyRotO = yaw;
        // Stored for the Shoulder Surfing rotation hook, and pushed straight onto a follow-aligned
        // Shoulder camera.
        shoulderRenderOverride = new ViewAngles(yaw, pitch);
        syncCoupledShoulderCamera(yaw, pitch);
        lastCompensatedYaw = yaw;
        lastCompensatedPitch = pitch;
        hasCompensatedView = minecraft.player.getVehicle() != null;
    }

    /**
     * Inverse of directionFromView: (0, 0, 1) gives yaw 0 and pitch 0, (-1, 0, 0) gives yaw 90,
     * and (0, 1, 0) gives pitch -90. A zero vector gives (0, 0), because atan2(0, 0) is 0.
     */
    private static ViewAngles viewAngles(Vector3d direction) {
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, horizontal));
        return new ViewAngles(yaw, pitch);
    }

    /**
     * Unit vector for a yaw and pitch: yaw 90 and pitch 0 give (-1, 0, 0), and pitch 90 gives (0,
     * -1, 0), straight down.
     */
    private static Vector3d directionFromView(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRadians);
        return new Vector3d(-Math.sin(yawRadians) * horizontal, -Math.sin(pitchRadians),
                Math.cos(yawRadians) * horizontal);
    }

    /**
     * One easing step from the current look toward the desired look, using time since the last
     * step. A zero timer snaps the view, and elapsed time is capped at 0.1 s, so after a long
     * stall alpha is at most 1 - e^-0.8 ≈ 0.55.
     */
    private static Vector3d followCameraLook(Vector3d currentDirection, Vector3d desiredDirection) {
        long now = System.nanoTime();
        double alpha;
        if (lastCameraFollowNanos == 0L) {
            alpha = 1.0D;
        } else {
            double elapsedSeconds = Math.min(0.1D,
                    Math.max(0.0D, (now - lastCameraFollowNanos) / 1_000_000_000.0D));
            alpha = 1.0D - Math.exp(-CAMERA_FOLLOW_RESPONSE_PER_SECOND * elapsedSeconds);
        }
        lastCameraFollowNanos = now;
        ViewAngles current = viewAngles(new Vector3d(currentDirection).normalize());
        ViewAngles desired = viewAngles(new Vector3d(desiredDirection).normalize());
        // Yaw eases along the shorter way round: current 170, desired -170 and alpha 0.5 give
        // wrap(-340) = 20, so the new yaw is 180. Pitch eases linearly and is clamped.
        float yaw = current.yaw() + wrapDegrees(desired.yaw() - current.yaw())
                * (float) alpha;
        float pitch = (float) (current.pitch()
                + (desired.pitch() - current.pitch()) * alpha);
        return directionFromView(yaw, clampPitch(pitch)).normalize();
    }

    /**
     * Pitch offset that puts the target mouseTargetYOffset of the screen height below centre.
     * Example: fov 70 and offset 0.1 give slope 2 × 0.1 × tan 35° ≈ 0.14, so the offset is
     * -atan(0.14) ≈ -7.97 degrees, pitching the camera up.
     */
    private static float configuredCameraPitchOffsetDegrees(Minecraft minecraft) {
        if (!isActive()) {
            return 0.0F;
        }
        double fovRadians = Math.toRadians(minecraft.options.fov().get());
        double screenSlope = 2.0D * active.mouseTargetYOffset * Math.tan(fovRadians * 0.5D);
        return (float) -Math.toDegrees(Math.atan(screenSlope));
    }

    /**
     * Wraps into [-180, 180); Java's % keeps the sign of the dividend, hence both checks.
     * Examples: 190 gives -170, -190 gives 170, and 540 gives 180 and then -180.
     */
    private static float wrapDegrees(float angle) {
        float wrapped = angle % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * Keeps pitch just short of vertical, where yaw would be undefined and viewAngles could not
     * recover it.
     */
    private static float clampPitch(float pitch) {
        return Math.max(-89.9F, Math.min(89.9F, pitch));
    }

    /**
     * Rotation angle of a quaternion, using |w| so q and -q give the same, smaller angle. The
     * argument is normalized in place.
     */
    private static double quaternionAngle(Quaterniond rotation) {
        double w = Math.max(-1.0D, Math.min(1.0D, Math.abs(rotation.normalize().w)));
        return 2.0D * Math.acos(w);
    }

    /**
     * In back third person and the structure views, removes the roll that the structure's
     * orientation adds to the camera. The player's local view is rotated into the world, and the
     * signed angle about the view axis between world up and the camera's up is subtracted from the
     * event roll.
     */
    private static void applyThirdPersonHorizonLock(
            ViewportEvent.ComputeCameraAngles event, Minecraft minecraft,
            Quaterniond subLevelOrientation) {
        if (minecraft.player == null
                || !usesWorldHorizonRollLock(minecraft.options.getCameraType())) {
            return;
        }
        ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
        // A fixed Shoulder camera supplies its own basis, so the event roll is left unchanged.
        if (shoulderCamera != null && !shoulderCamera.followAligned()) {
            // Fixed Shoulder Surfing supplies its own camera basis.
            return;
        }
        if (shoulderCamera != null) {
            // Shoulder Surfing aims by world yaw/pitch, so keep the level world horizon.
            event.setRoll(0.0F);
            return;
        }
        float yaw = shoulderCamera != null ? shoulderCamera.yaw() : minecraft.player.getYRot();
        float pitch = shoulderCamera != null ? shoulderCamera.pitch() : minecraft.player.getXRot();
        Vector3d worldForward = subLevelOrientation
                .transform(directionFromView(yaw, pitch), new Vector3d())
                .normalize();
        Vector3d worldCameraUp = subLevelOrientation
                .transform(upFromView(yaw, pitch), new Vector3d())
                .normalize();
        // World up with its component along the view removed; looking nearly straight up or down
        // leaves almost nothing, and the roll is left alone.
        Vector3d horizonUp = new Vector3d(0.0D, 1.0D, 0.0D)
                .sub(new Vector3d(worldForward).mul(worldForward.y));
        if (horizonUp.lengthSquared() < 1.0E-8D) {
            return;
        }
        horizonUp.normalize();
        worldCameraUp.sub(new Vector3d(worldForward).mul(worldCameraUp.dot(worldForward)));
        if (worldCameraUp.lengthSquared() < 1.0E-8D) {
            return;
        }
        worldCameraUp.normalize();
        // Signed roll: the sine comes from the cross product measured along the view axis, and the
        // cosine from the clamped dot product.
        double sin = worldForward.dot(horizonUp.cross(worldCameraUp, new Vector3d()));
        double cos = Math.max(-1.0D, Math.min(1.0D, horizonUp.dot(worldCameraUp)));
        float inheritedRoll = (float) Math.toDegrees(Math.atan2(sin, cos));
        event.setRoll(event.getRoll() - inheritedRoll);
    }

    /**
     * Only back third person and the two structure views get the horizon lock; first person and
     * front third person keep the roll they inherit.
     */
    private static boolean usesWorldHorizonRollLock(CameraType cameraType) {
        return cameraType == CameraType.THIRD_PERSON_BACK || usesSableStructureView(cameraType);
    }

    private static boolean usesSableStructureView(CameraType cameraType) {
        if (cameraType == null) {
            return false;
        }
        // Compared by name, so no compile-time reference to these camera-type constants is needed.
        String cameraTypeName = cameraType.name();
        return "SUB_LEVEL_VIEW".equals(cameraTypeName)
                || "SUB_LEVEL_VIEW_UNLOCKED".equals(cameraTypeName);
    }

    private static boolean usesWorldSpaceUnlockedView(CameraType cameraType) {
        return cameraType != null
                && "SUB_LEVEL_VIEW_UNLOCKED".equals(cameraType.name());
    }

    /**
     * Converts a vehicle-local look into world angles for the event and records them as this
     * frame's final Shoulder Surfing world view.
     */
    private static void applyShoulderWorldView(
            ViewportEvent.ComputeCameraAngles event, Quaterniond subLevelOrientation,
            Vector3d localLook) {
        Vector3d worldLook = subLevelOrientation
                .transform(localLook, new Vector3d())
                .normalize();
        ViewAngles worldAngles = viewAngles(worldLook);
        event.setYaw(worldAngles.yaw());
        event.setPitch(worldAngles.pitch());
        shoulderFinalWorldOverride = worldAngles;
    }

    /**
     * Returns the world view to force on the rendered Shoulder Surfing camera, or null when Mouse
     * Flight does not drive the main camera this frame.
     */
    public static ViewAngles finalShoulderFollowWorldView(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returned only for the main camera, while active, riding, not under Fire Control and in a
        // horizon-lock camera type.
        if (shoulderFinalWorldOverride != null && isActive() && minecraft.player != null
                && minecraft.player.getVehicle() != null
                && camera == minecraft.gameRenderer.getMainCamera()
                && !FireControlCameraCompat.viewState().ownsView()
                && usesWorldHorizonRollLock(minecraft.options.getCameraType())) {
            return shoulderFinalWorldOverride;
        }
        return null;
    }

    /**
     * Vertical offset for the Sable structure-view camera of the seated structure, or null when
     * none applies.
     */
    public static net.minecraft.world.phys.Vec3 sableCameraCenterOffset(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        // Null unless active and riding with the main camera in a structure view, not under Fire
        // Control, and with an offset of at least 1e-6 blocks.
        if (!isActive() || minecraft.player == null || minecraft.player.getVehicle() == null
                || camera != minecraft.gameRenderer.getMainCamera()
                || !usesSableStructureView(minecraft.options.getCameraType())
                || FireControlCameraCompat.viewState().ownsView()
                || Math.abs(active.sableCameraCenterYOffset) < 1.0E-6D) {
            return null;
        }
        try {
            Object vehicleSubLevel = AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            // The offset applies only when the vehicle's sub-level is the controller's mouse-seat
            // structure.
            if (!active.isMouseSeatStructure(vehicleSubLevel)) {
                return null;
            }
            return new net.minecraft.world.phys.Vec3(0.0D, active.sableCameraCenterYOffset, 0.0D);
        } catch (Throwable failure) {
            debugError("could not apply Sable camera centre offset", failure);
            return null;
        }
    }

    /**
     * Logs the final camera direction against the Fire Control, player, aircraft and target
     * directions.
     *
     * <p>{@code cameraStableErrorDeg} compares the camera with Fire Control's stable view, while
     * {@code cameraTargetErrorDeg} compares it with the Mouse Flight target.</p>
     */
    public static void debugFinalCamera(Camera camera) {
        if (!debugLoggingEnabled() || !isActive() || camera == null) {
            return;
        }
        FireControlCameraCompat.ViewState state = FireControlCameraCompat.viewState();
        // Logs only while the Fire Control state reports active.
        if (!state.active()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextFireControlFinalDebugNanos) {
            return;
        }
        // The slot is claimed before the player and camera checks, so a call that returns at those
        // checks still delays the next log by half a second.
        nextFireControlFinalDebugNanos = now + 500_000_000L;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || camera != minecraft.gameRenderer.getMainCamera()) {
            return;
        }
        Vector3d cameraWorld = cameraForward(camera);
        Vector3d stableWorld = directionFromView(state.worldYaw(), state.worldPitch()).normalize();
        Vector3d playerRaw = directionFromView(minecraft.player.getYRot(), minecraft.player.getXRot())
                .normalize();
        AircraftFrame aircraft = resolveAircraftFrame(active);
        Vector3d aircraftWorld = aircraft == null ? null : aircraft.forward();
        LOGGER.info("[MouseFlightDebug] structureUuid={} FireControl final-camera active={} owner={} "
                        + "lock={} scoped={} pod={} optical={} cameraType={} stableYaw={} "
                        + "stablePitch={} playerYaw={} playerPitch={} cameraYaw={} cameraPitch={} "
                        + "cameraPos={} playerRaw={} stableWorld={} cameraWorld={} aircraftWorld={} "
                        + "targetWorld={} cameraStableErrorDeg={} cameraTargetErrorDeg={} "
                        + "aircraftTargetErrorDeg={} cameraHorizonRollDeg={}",
                structureUuidFor(active),
                state.active(), state.owner(), state.stableFirstPerson(), state.scoped(),
                state.pod(), state.optical(), minecraft.options.getCameraType().name(),
                state.worldYaw(), state.worldPitch(), minecraft.player.getYRot(),
                minecraft.player.getXRot(), camera.getYRot(), camera.getXRot(),
                camera.getPosition(), playerRaw, stableWorld, cameraWorld,
                aircraftWorld, targetDirection,
                directionErrorDegrees(cameraWorld, stableWorld),
                directionErrorDegrees(cameraWorld, targetDirection),
                directionErrorDegrees(aircraftWorld, targetDirection),
                cameraHorizonRollDegrees(camera));
    }

    /**
     * A fixed Shoulder Surfing camera does not follow the player's head rotation, so it is
     * steered directly in world space toward the target.
     */
    private static void trackFixedShoulderCamera(
            ViewportEvent.ComputeCameraAngles event, Quaterniond currentOrientation,
            CameraType cameraType, ShoulderCameraView shoulderCamera) {
        // The Shoulder camera's own angles are the input; they are world-space because this camera
        // does not follow the player's rotation.
        float inputYaw = shoulderCamera.yaw();
        float inputPitch = shoulderCamera.pitch();
        if (!hasCompensatedView) {
            lastCompensatedYaw = inputYaw;
            lastCompensatedPitch = inputPitch;
            hasCompensatedView = true;
            if (lastCameraFollowNanos == 0L) {
                lastCameraFollowNanos = System.nanoTime();
            }
        }
        float mouseYawDelta = wrapDegrees(inputYaw - lastCompensatedYaw);
        float mousePitchDelta = inputPitch - lastCompensatedPitch;
        // The target is turned in world angles by the camera's delta, with no structure frame
        // involved.
        if (!redstoneFollowNose && (Math.abs(mouseYawDelta) >= RIDING_MOUSE_DEADZONE_DEGREES
                || Math.abs(mousePitchDelta) >= RIDING_MOUSE_DEADZONE_DEGREES)) {
            ViewAngles previousTargetAngles = viewAngles(targetDirection);
            targetDirection = directionFromView(
                    previousTargetAngles.yaw() + mouseYawDelta,
                    clampPitch(previousTargetAngles.pitch() + mousePitchDelta)).normalize();
        }
        thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(Minecraft.getInstance());
        ViewAngles targetAngles = viewAngles(targetDirection);
        Vector3d desiredWorldCameraLook = directionFromView(targetAngles.yaw(),
                clampPitch(targetAngles.pitch() + thirdPersonPitchOffset));
        Vector3d currentWorldCameraLook = directionFromView(
                lastCompensatedYaw, lastCompensatedPitch);
        // The eased angles go to the Shoulder camera, the stored angles and the event alike, so
        // the next delta is measured from what was rendered.
        ViewAngles followedAngles = viewAngles(
                followCameraLook(currentWorldCameraLook, desiredWorldCameraLook));
        setShoulderCameraAngles(shoulderCamera, followedAngles.yaw(), followedAngles.pitch());
        lastCompensatedYaw = followedAngles.yaw();
        lastCompensatedPitch = followedAngles.pitch();
        previousRidingRenderOrientation = new Quaterniond(currentOrientation);
        event.setYaw(followedAngles.yaw());
        event.setPitch(followedAngles.pitch());
        // Roll is zeroed only in the camera types that use the horizon lock.
        if (usesWorldHorizonRollLock(cameraType)) {
            event.setRoll(0.0F);
        }
        debugCameraFrame("fixed", event, cameraType, shoulderCamera,
                directionFromView(followedAngles.yaw(), followedAngles.pitch()));
    }

    private static ShoulderCameraView resolveShoulderCameraView() {
        // Prefer the camera seen by the rotation hook within the last second over the API lookup.
        Object directlyRenderedCamera = System.nanoTime() - renderedShoulderCameraNanos <= 1_000_000_000L
                ? renderedShoulderCamera : null;
        // The camera seen by the rotation hook in the last second wins; if it cannot be read, the
        // API lookup follows.
        if (directlyRenderedCamera != null) {
            ShoulderCameraView direct = readShoulderCameraView(directlyRenderedCamera);
            if (direct != null) {
                return direct;
            }
        }
        if (!shoulderSurfingApiChecked) {
            initializeShoulderSurfingApi();
        }
        // Null when the API could not be loaded.
        if (shoulderSurfingGetInstance == null) {
            return null;
        }
        try {
            Object instance = shoulderSurfingGetInstance.invoke(null);
            // Null while Shoulder Surfing is not in use, so callers treat the view as an ordinary
            // camera.
            if (!(boolean) shoulderSurfingIsActive.invoke(instance)) {
                return null;
            }
            boolean decoupled = (boolean) shoulderSurfingIsCameraDecoupled.invoke(instance);
            Object camera = shoulderSurfingGetCamera.invoke(instance);
            // The decoupled flag is taken from the API instance, replacing the one
            // readShoulderCameraView read.
            ShoulderCameraView view = readShoulderCameraView(camera);
            return view == null ? null : new ShoulderCameraView(
                    camera, view.yaw(), view.pitch(), decoupled, view.followAligned());
        } catch (Throwable failure) {
            debugError("could not read concrete ShoulderSurfingCamera", failure);
            return null;
        }
    }

    /**
     * Reads pitch (getXRot) and yaw (getYRot) through the cached API methods, or by name on the
     * concrete class when the API was not loaded. Any failure gives null.
     */
    private static ShoulderCameraView readShoulderCameraView(Object camera) {
        try {
            Method getXRot = shoulderSurfingCameraGetXRot != null
                    ? shoulderSurfingCameraGetXRot : camera.getClass().getMethod("getXRot");
            Method getYRot = shoulderSurfingCameraGetYRot != null
                    ? shoulderSurfingCameraGetYRot : camera.getClass().getMethod("getYRot");
            float pitch = ((Number) getXRot.invoke(camera)).floatValue();
            float yaw = ((Number) getYRot.invoke(camera)).floatValue();
            return new ShoulderCameraView(
                    camera, yaw, pitch, resolveShoulderCameraDecoupled(camera),
                    resolveShoulderFollowAlignment());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the coupling from the camera's private instance field and that instance's
     * isCameraDecoupled, caching both per class; then from the API; false when neither works.
     */
    private static boolean resolveShoulderCameraDecoupled(Object camera) {
        // Read the coupling from the camera's own instance first, then fall back to the API.
        try {
            Field instanceField = shoulderSurfingCameraInstance;
            if (instanceField == null || instanceField.getDeclaringClass() != camera.getClass()) {
                instanceField = camera.getClass().getDeclaredField("instance");
                instanceField.setAccessible(true);
                shoulderSurfingCameraInstance = instanceField;
            }
            Object instance = instanceField.get(camera);
            Method isDecoupled = shoulderSurfingInstanceIsCameraDecoupled;
            if (isDecoupled == null || isDecoupled.getDeclaringClass() != instance.getClass()) {
                isDecoupled = instance.getClass().getMethod("isCameraDecoupled");
                shoulderSurfingInstanceIsCameraDecoupled = isDecoupled;
            }
            return (boolean) isDecoupled.invoke(instance);
        } catch (Throwable failure) {
            debugError("could not read Shoulder camera coupling from instance", failure);
        }
        if (!shoulderSurfingApiChecked) {
            initializeShoulderSurfingApi();
        }
        if (shoulderSurfingGetInstance == null) {
            return false;
        }
        try {
            Object instance = shoulderSurfingGetInstance.invoke(null);
            return (boolean) shoulderSurfingIsCameraDecoupled.invoke(instance);
        } catch (Throwable failure) {
            debugError("could not read Shoulder camera coupling from API", failure);
            return false;
        }
    }

    /**
     * True for FOLLOW alignment, and also when the API, its config or the mode cannot be read, so
     * an unknown setup is handled as follow-aligned.
     */
    private static boolean resolveShoulderFollowAlignment() {
        if (!shoulderSurfingApiChecked) {
            initializeShoulderSurfingApi();
        }
        if (shoulderSurfingGetInstance == null || shoulderSurfingGetClientConfig == null
                || shoulderSurfingConfigGetAlignmentMode == null) {
            return true;
        }
        try {
            Object instance = shoulderSurfingGetInstance.invoke(null);
            Object config = shoulderSurfingGetClientConfig.invoke(instance);
            Object alignment = shoulderSurfingConfigGetAlignmentMode.invoke(config);
            // Accepts an enum or any value whose string form is FOLLOW.
            return alignment instanceof Enum<?> enumValue
                    ? "FOLLOW".equals(enumValue.name())
                    : "FOLLOW".equals(String.valueOf(alignment));
        } catch (Throwable failure) {
            debugError("could not read Shoulder camera alignment mode", failure);
            return true;
        }
    }

    /**
     * Only a follow-aligned Shoulder camera is given the player's angles; a fixed one is steered
     * by its own paths.
     */
    private static void syncCoupledShoulderCamera(float yaw, float pitch) {
        ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
        if (shoulderCamera == null || !shoulderCamera.followAligned()) {
            return;
        }
        setShoulderCameraAngles(shoulderCamera, yaw, pitch);
    }

    private static void setShoulderCameraAngles(
            ShoulderCameraView shoulderCamera, float yaw, float pitch) {
        // If the API lookup failed these handles are null; invoking on them throws
        // NullPointerException, a RuntimeException, which is caught and logged.
        try {
            shoulderSurfingCameraSetXRot.invoke(shoulderCamera.camera(), pitch);
            shoulderSurfingCameraSetYRot.invoke(shoulderCamera.camera(), yaw);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            debugError("could not set Shoulder camera angles", failure);
        }
    }

    private static void initializeShoulderSurfingApi() {
        // Marked checked first, so a failed lookup is never retried.
        shoulderSurfingApiChecked = true;
        try {
            Class<?> entrypoint = Class.forName("com.github.exopandora.shouldersurfing.api.client.ShoulderSurfing");
            Class<?> api = Class.forName("com.github.exopandora.shouldersurfing.api.client.IShoulderSurfing");
            Class<?> cameraApi = Class.forName("com.github.exopandora.shouldersurfing.api.client.IShoulderSurfingCamera");
            Class<?> clientConfigApi = Class.forName("com.github.exopandora.shouldersurfing.api.client.IClientConfig");
            Class<?> rotations = Class.forName("com.github.exopandora.shouldersurfing.math.Vec2f");
            shoulderSurfingGetInstance = entrypoint.getMethod("getInstance");
            shoulderSurfingIsActive = api.getMethod("isShoulderSurfing");
            shoulderSurfingIsCameraDecoupled = api.getMethod("isCameraDecoupled");
            shoulderSurfingGetCamera = api.getMethod("getCamera");
            shoulderSurfingGetClientConfig = api.getMethod("getClientConfig");
            shoulderSurfingConfigGetAlignmentMode = clientConfigApi.getMethod("getCameraAlignmentMode");
            shoulderSurfingCameraGetXRot = cameraApi.getMethod("getXRot");
            shoulderSurfingCameraGetYRot = cameraApi.getMethod("getYRot");
            shoulderSurfingCameraSetXRot = cameraApi.getMethod("setXRot", float.class);
            shoulderSurfingCameraSetYRot = cameraApi.getMethod("setYRot", float.class);
            shoulderSurfingRotationsConstructor = rotations.getConstructor(float.class, float.class);
        } catch (Throwable failure) {
            // Keep the Shoulder Surfing integration inert if the API is missing or unsupported.
            debugError("Shoulder Surfing API initialization failed", failure);
            // Only this handle is cleared on failure, and callers test it to decide whether the
            // API is usable.
            shoulderSurfingGetInstance = null;
        }
    }

    /**
     * Records the camera seen by Shoulder Surfing's rotation hook and, while Mouse Flight is active
     * in follow alignment, replaces its rotations with Mouse Flight's view.
     */
    public static Object overrideShoulderCameraRotations(Object camera, Object nativeRotations) {
        // Records the camera on every call, whether or not Mouse Flight is active, so
        // resolveShoulderCameraView can prefer it.
        renderedShoulderCamera = camera;
        renderedShoulderCameraNanos = System.nanoTime();
        debugShoulderMixin("calcRotations hit camera={} active={} override={}",
                camera.getClass().getName(), active != null, shoulderRenderOverride);
        if (!isActive() || shoulderRenderOverride == null) {
            return nativeRotations;
        }
        // With fixed alignment the camera is steered through its setters instead.
        if (!resolveShoulderFollowAlignment()) {
            // Fixed alignment keeps Shoulder Surfing's own rotations.
            debugShoulderMixin("calcRotations kept native result: FIXED alignment");
            return nativeRotations;
        }
        try {
            Constructor<?> constructor = shoulderSurfingRotationsConstructor;
            // The constructor is re-fetched when the native object's class differs from the cached
            // one's declaring class.
            if (constructor == null || constructor.getDeclaringClass() != nativeRotations.getClass()) {
                constructor = nativeRotations.getClass().getConstructor(float.class, float.class);
                shoulderSurfingRotationsConstructor = constructor;
            }
            // The arguments are passed pitch first, then yaw.
            return constructor.newInstance(shoulderRenderOverride.pitch(), shoulderRenderOverride.yaw());
        } catch (Throwable failure) {
            debugError("could not construct Shoulder calcRotations override", failure);
            return nativeRotations;
        }
    }

    /**
     * Logs that Shoulder Surfing's delayed recentering was cancelled.
     */
    public static void debugShoulderRecenteringCancelled() {
        debugShoulderMixin("renderTick delayed recentering cancelled");
    }

    private static void debugClientState(Minecraft minecraft,
                                         FireControlCameraCompat.ViewState fireControlView) {
        // Logs the client state at most every half second.
        if (!debugLoggingEnabled() || active == null || minecraft.player == null) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextClientStateDebugNanos) {
            return;
        }
        nextClientStateDebugNanos = now + 500_000_000L;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vector3d cameraWorld = cameraForward(camera);
        AircraftFrame aircraft = resolveAircraftFrame(active);
        Vector3d aircraftWorld = aircraft == null ? null : aircraft.forward();
        LOGGER.info("[MouseFlightDebug] structureUuid={} client controller={} viewLock={} cameraType={} "
                        + "vehicle={} direct={} linkedComputer={} targetWorld={} cameraWorld={} "
                        + "aircraftWorld={} cameraTargetErrorDeg={} aircraftTargetErrorDeg={} "
                        + "playerYaw={} playerPitch={} lastCompensatedYaw={} lastCompensatedPitch={} "
                        + "targetRevision={} redstoneFollowNose={} targetYOffset={} "
                        + "cameraPitchOffset={} fireControlOwner={}",
                structureUuidFor(active),
                active.getBlockPos(),
                viewLockEnabled, minecraft.options.getCameraType().name(),
                minecraft.player.getVehicle() == null
                        ? "none" : minecraft.player.getVehicle().getClass().getName(),
                active.applyTorqueDirectly, active.getLinkedComputerPos(),
                targetDirection, cameraWorld, aircraftWorld,
                directionErrorDegrees(cameraWorld, targetDirection),
                directionErrorDegrees(aircraftWorld, targetDirection),
                minecraft.player.getYRot(), minecraft.player.getXRot(),
                lastCompensatedYaw, lastCompensatedPitch,
                appliedRevision, redstoneFollowNose, active.mouseTargetYOffset,
                configuredCameraPitchOffsetDegrees(minecraft), fireControlView.owner());
    }

    private static void debugFireControlViewportFrame(
            ViewportEvent.ComputeCameraAngles event, FireControlCameraCompat.ViewState state) {
        // Logs at most every half second, only while Fire Control is active.
        if (!debugLoggingEnabled() || !state.active()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextFireControlViewportDebugNanos) {
            return;
        }
        nextFireControlViewportDebugNanos = now + 500_000_000L;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vector3d stableWorld = directionFromView(state.worldYaw(), state.worldPitch()).normalize();
        Vector3d playerRaw = directionFromView(minecraft.player.getYRot(), minecraft.player.getXRot())
                .normalize();
        Vector3d cameraBefore = cameraForward(camera);
        AircraftFrame aircraft = active == null ? null : resolveAircraftFrame(active);
        Vector3d aircraftWorld = aircraft == null ? null : aircraft.forward();
        LOGGER.info("[MouseFlightDebug] structureUuid={} FireControl viewport-yield active={} owner={} "
                        + "lock={} scoped={} pod={} optical={} cameraType={} stableYaw={} "
                        + "stablePitch={} playerYaw={} playerPitch={} eventYaw={} eventPitch={} "
                        + "eventRoll={} playerRaw={} cameraBefore={} stableWorld={} aircraftWorld={} "
                        + "targetWorld={} cameraTargetErrorDeg={} aircraftTargetErrorDeg={}",
                structureUuidFor(active),
                state.active(), state.owner(), state.stableFirstPerson(), state.scoped(),
                state.pod(), state.optical(), minecraft.options.getCameraType().name(),
                state.worldYaw(), state.worldPitch(), minecraft.player.getYRot(),
                minecraft.player.getXRot(), event.getYaw(), event.getPitch(), event.getRoll(),
                playerRaw, cameraBefore, stableWorld, aircraftWorld, targetDirection,
                directionErrorDegrees(cameraBefore, targetDirection),
                directionErrorDegrees(aircraftWorld, targetDirection));
    }

    private static void debugCameraFrame(
            String stage, ViewportEvent.ComputeCameraAngles event, CameraType cameraType,
            ShoulderCameraView shoulderCamera, Vector3d compensatedLocalLook) {
        // Logs at most once a second.
        if (!debugLoggingEnabled()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextCameraDebugNanos) {
            return;
        }
        nextCameraDebugNanos = now + 1_000_000_000L;
        Minecraft minecraft = Minecraft.getInstance();
        AircraftFrame aircraft = active == null ? null : resolveAircraftFrame(active);
        double aircraftTargetErrorDegrees = aircraft == null ? Double.NaN
                : Math.toDegrees(Math.acos(clamp(aircraft.forward().dot(targetDirection), -1.0D, 1.0D)));
        // The rendered camera direction, after any Shoulder Surfing adjustments.
        Vector3d renderedCameraLook = cameraForward(minecraft.gameRenderer.getMainCamera());
        LOGGER.info("[MouseFlightDebug] structureUuid={} camera stage={} type={} shoulder={} decoupled={} "
                        + "followAligned={} shoulderYaw={} shoulderPitch={} localLook={} "
                        + "eventYaw={} eventPitch={} eventRoll={} cameraWorld={} "
                        + "aircraftWorld={} targetWorld={} aircraftTargetErrorDeg={}",
                structureUuidFor(active),
                stage, cameraType.name(), shoulderCamera != null,
                shoulderCamera != null && shoulderCamera.decoupled(),
                shoulderCamera != null && shoulderCamera.followAligned(),
                shoulderCamera == null ? "n/a" : shoulderCamera.yaw(),
                shoulderCamera == null ? "n/a" : shoulderCamera.pitch(),
                compensatedLocalLook, event.getYaw(), event.getPitch(), event.getRoll(),
                renderedCameraLook, aircraft == null ? "n/a" : aircraft.forward(),
                targetDirection, aircraftTargetErrorDegrees);
    }

    /**
     * Logs at most once a second; the structure display is put first to fill the structureUuid
     * placeholder that every message starts with.
     */
    private static void debugShoulderMixin(String message, Object... arguments) {
        if (!debugLoggingEnabled()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextShoulderMixinDebugNanos) {
            return;
        }
        nextShoulderMixinDebugNanos = now + 1_000_000_000L;
        LOGGER.info("[MouseFlightDebug] structureUuid={} Shoulder Mixin: " + message,
                prependArgument(structureUuidFor(active), arguments));
    }

    private static void debugHudFrame(
            Camera camera, AircraftFrame aircraft, double markerDistance,
            ScreenPoint bore, ScreenPoint target) {
        if (!debugLoggingEnabled()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextHudDebugNanos) {
            return;
        }
        nextHudDebugNanos = now + 1_000_000_000L;
        // NaN when either marker was not drawn, so the pixel separation is only logged for two
        // visible markers.
        double separationPixels = bore == null || !bore.visible() || target == null || !target.visible()
                ? Double.NaN : Math.hypot(target.x() - bore.x(), target.y() - bore.y());
        // The aircraft frame is never null here; render returns before drawing when it is.
        double aircraftTargetErrorDegrees = Math.toDegrees(
                Math.acos(clamp(aircraft.forward().dot(targetDirection), -1.0D, 1.0D)));
        LOGGER.info("[MouseFlightDebug] structureUuid={} hud markerDistance={} bore={} target={} "
                        + "separationPx={} aircraftTargetErrorDeg={} cameraWorld={} "
                        + "cameraHorizonRollDeg={}",
                structureUuidFor(active), markerDistance, bore, target, separationPixels,
                aircraftTargetErrorDegrees, cameraForward(camera), cameraHorizonRollDegrees(camera));
    }

    private static void debug(String message, Object... arguments) {
        debugFor(active, message, arguments);
    }

    private static void debugFor(
            MouseFlightControllerBlockEntity controller, String message, Object... arguments) {
        if (debugLoggingEnabled()) {
            LOGGER.info("[MouseFlightDebug] structureUuid={} " + message,
                    prependArgument(structureUuidFor(controller), arguments));
        }
    }

    private static void debugError(String message, Throwable throwable) {
        if (debugLoggingEnabled()) {
            LOGGER.warn("[MouseFlightDebug] structureUuid={} " + message,
                    structureUuidFor(active), throwable);
        }
    }

    /**
     * Display form of the controller's structure UUID for log lines.
     */
    private static String structureUuidFor(MouseFlightControllerBlockEntity controller) {
        // A null controller is passed as null to the display helper, which is how logs without a
        // controller still fill the placeholder.
        return PhysicsStructureIdentity.display(
                controller == null ? null : ClientSubLevelResolver.resolve(controller));
    }

    /**
     * Puts one value before the rest: [a, b] becomes [first, a, b], and an empty array becomes
     * [first].
     */
    private static Object[] prependArgument(Object first, Object[] remaining) {
        Object[] combined = new Object[remaining.length + 1];
        combined[0] = first;
        System.arraycopy(remaining, 0, combined, 1, remaining.length);
        return combined;
    }

    /**
     * Camera up vector for a yaw and pitch, perpendicular to directionFromView: yaw 0 and pitch 0
     * give (0, 1, 0), and pitch 90 gives (0, 0, 1) while the view points straight down.
     */
    private static Vector3d upFromView(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        return new Vector3d(
                -Math.sin(yawRadians) * Math.sin(pitchRadians),
                Math.cos(pitchRadians),
                Math.cos(yawRadians) * Math.sin(pitchRadians));
    }

    /**
     * Signed rotation around the camera's view vector from the world horizon. Zero is a leveled
     * world horizon.
     */
    private static double cameraHorizonRollDegrees(Camera camera) {
        Vector3d forward = cameraForward(camera);
        Vector3d cameraUp = toVector(camera.getUpVector()).normalize();
        // Same construction as applyThirdPersonHorizonLock, but on the rendered camera's own
        // vectors; NaN when the view is nearly vertical or the up vector is degenerate.
        Vector3d horizonUp = new Vector3d(0.0D, 1.0D, 0.0D)
                .sub(new Vector3d(forward).mul(forward.y));
        if (horizonUp.lengthSquared() < 1.0E-8D) {
            return Double.NaN;
        }
        horizonUp.normalize();
        cameraUp.sub(new Vector3d(forward).mul(cameraUp.dot(forward)));
        if (cameraUp.lengthSquared() < 1.0E-8D) {
            return Double.NaN;
        }
        cameraUp.normalize();
        double sin = forward.dot(horizonUp.cross(cameraUp, new Vector3d()));
        double cos = clamp(horizonUp.dot(cameraUp), -1.0D, 1.0D);
        return Math.toDegrees(Math.atan2(sin, cos));
    }

    private static Vector3d toVector(Vec3 vector) {
        return new Vector3d(vector.x, vector.y, vector.z);
    }

    private static Vector3d toVector(Vector3f vector) {
        return new Vector3d(vector.x, vector.y, vector.z);
    }

    private static void releaseServerTarget(MouseFlightControllerBlockEntity controller) {
        Minecraft minecraft = Minecraft.getInstance();
        // Sent only while connected and when the controller is in the client's current level.
        if (minecraft.level != null && minecraft.getConnection() != null
                && controller.getLevel() == minecraft.level) {
            // Zero direction with the current revision; it differs from every unit target that
            // tick sends.
            PacketDistributor.sendToServer(new SetMouseFlightTargetPayload(controller.getBlockPos(),
                    appliedRevision, 0.0F, 0.0F, 0.0F));
        }
    }

    private static void deactivate() {
        if (active != null) {
            debug("deactivate controller={}", active.getBlockPos());
            // The release is sent only if mouse control was on, since otherwise no target was
            // being sent.
            if (mouseControlEnabled) {
                releaseServerTarget(active);
            }
        }
        active = null;
        mouseControlEnabled = false;
        viewLockEnabled = false;
        clearMouseFlightTargetSync();
        clearViewCompensation();
        fireControlViewOwner = FireControlCameraCompat.ViewOwner.NONE;
        deferredFireControlReset = false;
        // The hook's camera record is dropped so a later activation does not use a camera seen
        // before.
        renderedShoulderCamera = null;
        renderedShoulderCameraNanos = 0L;
    }

    /**
     * Drops the view compensation and Fire Control state when the view lock is turned off.
     * The direction in {@link #targetDirection} is retained.
     */
    private static void suspendViewLock() {
        clearViewCompensation();
        fireControlViewOwner = FireControlCameraCompat.ViewOwner.NONE;
        deferredFireControlReset = false;
    }

    private static void clearMouseFlightTargetSync() {
        // Revision 0 lets any later sync through the revision check, since a higher revision is
        // always adopted.
        appliedRevision = 0L;
        redstoneFollowNose = false;
        stabilizedTargetFrame = null;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Angular difference between two view directions, in degrees, or NaN when either is missing,
     * not finite or near zero length.
     */
    private static double directionErrorDegrees(Vector3d first, Vector3d second) {
        if (first == null || second == null || !first.isFinite() || !second.isFinite()
                || first.lengthSquared() < 1.0E-8D || second.lengthSquared() < 1.0E-8D) {
            return Double.NaN;
        }
        // Example: (1, 0, 0) and (0, 0, 2) normalize to perpendicular units with cosine 0, giving
        // 90 degrees.
        double cosine = new Vector3d(first).normalize()
                .dot(new Vector3d(second).normalize());
        return Math.toDegrees(Math.acos(clamp(cosine, -1.0D, 1.0D)));
    }

    /**
     * Controller block centre in render-world space and the unit nose direction in world space.
     */
    private record AircraftFrame(Vector3d origin, Vector3d forward) {}

    /**
     * Keeps the camera object so setShoulderCameraAngles can call its setters.
     */
    private record ShoulderCameraView(
            Object camera, float yaw, float pitch, boolean decoupled,
            boolean followAligned) {}

    /**
     * GUI-scaled pixels; a point that is not visible is neither drawn nor used for stabilization.
     */
    private record ScreenPoint(int x, int y, boolean visible) {}
}
