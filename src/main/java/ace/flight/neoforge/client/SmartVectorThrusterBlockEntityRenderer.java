/*
 * Draws a vectoring thruster's nozzle and its flame on the client each frame. The render entry
 * skips cluster members and sends the small variants to a pan/tilt path. For other thrusters it
 * eases a nozzle quaternion toward the target exhaust direction at the block entity's rotation
 * speed. Both paths turn the allocated force into a 0..1 throttle, then either spawn and draw
 * stretched exhaust boxes or cone cuboids that drift out from the nozzle mouth, start near white
 * and fade with age. Maps keyed by BlockPos.asLong carry nozzle state, live boxes and last spawn
 * times between frames, and a direction jump over 5 degrees clears that position's boxes.
 */
package ace.flight.neoforge.client;

import ace.flight.block.CreativeSmallSmartVectorThrusterBlock;
import ace.flight.block.CreativeSmallSmartVectorThrusterBlockEntity;
import ace.flight.block.SmallSmartVectorIonThrusterBlockEntity;
import ace.flight.block.SmallSmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the nozzle block model, constant exhaust particles, and a cone-shaped
 * flame based on the currently allocated thrust vector.
 */
public class SmartVectorThrusterBlockEntityRenderer implements BlockEntityRenderer<SmartVectorThrusterBlockEntity> {

    private static final float HALF_PI = (float) (Math.PI / 2);
    /**
     * Squared threshold below which a force or direction counts as zero; 1e-6 squared means a
     * magnitude under 0.001.
     */
    private static final double MIN_FORCE_SQUARED = 1e-6;
    /**
     * Flame length in blocks at full throttle and multiplier 1 for a single thruster; the cluster
     * value below replaces it for a cluster controller, and both also size the render bounding
     * box.
     */
    private static final float DEFAULT_MAX_FLAME_LENGTH_BLOCKS = 7.0f;
    private static final float CLUSTER_MAX_FLAME_LENGTH_BLOCKS = 10.0f;
    /**
     * Upper clamp on the block entity's flameLengthMultiplier, so the longest flame is three times
     * the lengths above, e.g. 30 blocks for a cluster.
     */
    private static final float MAX_FLAME_LENGTH_MULTIPLIER = 3.0f;
    /**
     * Small-model hinges in block units: the pan hinge sits 3/16 up and the tilt hinge 11/16 up on
     * the block's vertical centre line. The same values place both partial models, the mouth point
     * and its exhaust direction, so changing one set without the others moves the flame away from
     * the drawn nozzle.
     */
    private static final float SMALL_PAN_PIVOT_X = 0.5f;
    private static final float SMALL_PAN_PIVOT_Y = 3.0f / 16.0f;
    private static final float SMALL_PAN_PIVOT_Z = 0.5f;
    private static final float SMALL_TILT_PIVOT_X = 0.5f;
    private static final float SMALL_TILT_PIVOT_Y = 11.0f / 16.0f;
    private static final float SMALL_TILT_PIVOT_Z = 0.5f;
    /**
     * Mouth of the small nozzle at zero pan and tilt on an UP mount; smallNozzleMouthPosition
     * carries it around both hinges.
     */
    private static final float SMALL_NOZZLE_MOUTH_X = 0.5f;
    private static final float SMALL_NOZZLE_MOUTH_Y = 11.0f / 16.0f;
    private static final float SMALL_NOZZLE_MOUTH_Z = -0.28125f;
    /**
     * When the target's horizontal part in mount space is below this, the target lies along the
     * pan axis and pan is undefined, so the previous pan is kept.
     */
    private static final float SMALL_PAN_SINGULAR_HORIZONTAL = 1.0e-4f;
    /**
     * Idle pitch in degrees that maps to zero render tilt; see smallIdlePitchToRenderTilt.
     */
    private static final float SMALL_MODEL_PITCH_BASE_DEG = -90.0f;
    /**
     * Fixed pivot and mouth offsets in blocks, in the unrotated frame whose exhaust axis is +Z,
     * used only when the nozzle model is not drawn. The large mouth is 3/16 before its pivot along
     * Z, the cluster mouth 12/16 beyond it, and the cluster pair is shifted by -0.5 in X and +0.5
     * in Y.
     */
    private static final float[] LARGE_NOZZLE_PIVOT = {0f, 0f, 31.0f / 16.0f};
    private static final float[] LARGE_NOZZLE_MOUTH = {0f, 0f, 28.0f / 16.0f};
    private static final float[] CLUSTER_NOZZLE_PIVOT = {-0.5f, 0.5f, 38.0f / 16.0f};
    private static final float[] CLUSTER_NOZZLE_MOUTH = {-0.5f, 0.5f, 50.0f / 16.0f};

    /**
     * Exhaust tuning: base spawn count per frame before scaling, lifetime in ms, sideways spawn
     * scatter in blocks, and the minimum half length of each box.
     */
    private static final int EXHAUST_GEN_PER_FRAME = 5;
    private static final long EXHAUST_LIFETIME_MS = 250;
    private static final float SPREAD = 0.03f;
    private static final float EXHAUST_MIN_HALF_L = 1.5f;

    /**
     * Pan about the small model's vertical axis and tilt about its hinge, both in radians.
     */
    private record PanTiltAngles(float panRad, float tiltRad) {}

    /** Short-lived exhaust particle that flies outward from the nozzle and fades away. */
    private static final class ExhaustParticle {
        /**
         * Birth centre (already moved forward by halfL), velocity in blocks per ms, length axis,
         * and the two cross-section axes of the box.
         */
        final float ox, oy, oz;
        final float vx, vy, vz;
        final float lx, ly, lz;
        final float wx, wy, wz;
        final float hx, hy, hz;
        /**
         * Half extents along and across the length axis, and the alpha before the age fade.
         */
        final float halfL, halfT;
        final float baseAlpha;
        /**
         * Birth time can lie in the past when one frame's spawns are spread over the frame gap;
         * see temporalBirthMs.
         */
        final long  birthMs;
        final long  lifeMs;

        ExhaustParticle(float ox, float oy, float oz,
                        float vx, float vy, float vz,
                        float lx, float ly, float lz,
                        float wx, float wy, float wz,
                        float hx, float hy, float hz,
                        float halfL, float halfT, float baseAlpha,
                        long birthMs, long lifeMs) {
            this.ox = ox; this.oy = oy; this.oz = oz;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.lx = lx; this.ly = ly; this.lz = lz;
            this.wx = wx; this.wy = wy; this.wz = wz;
            this.hx = hx; this.hy = hy; this.hz = hz;
            this.halfL = halfL; this.halfT = halfT;
            this.baseAlpha = baseAlpha; this.birthMs = birthMs; this.lifeMs = lifeMs;
        }

        /**
         * True while the age in ms is below lifeMs; a particle aged exactly lifeMs is dropped.
         */
        boolean alive(long now) { return (now - birthMs) < lifeMs; }

        /**
         * Age as a fraction of lifetime capped at 1, e.g. 125 ms into 250 ms gives 0.5.
         */
        float ageNorm(long now) { return Math.min(1f, (float)(now - birthMs) / lifeMs); }

        /**
         * Straight-line motion from the origin; the age is capped at lifeMs so the position stops
         * at the end of its path instead of running on.
         */
        void fillCenter(long now, float[] out3) {
            long t = Math.min(now - birthMs, lifeMs);
            out3[0] = ox + vx * t;
            out3[1] = oy + vy * t;
            out3[2] = oz + vz * t;
        }
    }

    /**
     * Client-only continuity state keyed by block position. Smooths the rendered
     * nozzle rotation toward the target exhaust direction.
     */
    private static final class NozzleState {
        /**
         * Eased rotation of the large nozzle away from its facing's base direction, updated once
         * per frame.
         */
        final Quaternionf current = new Quaternionf();
        /**
         * Wall-clock ms of the last update; -1 until the first frame, which snaps to the target
         * instead of easing.
         */
        long lastMs = -1L;
        /**
         * Last target direction on the small path, compared with the next frame's target to detect
         * jumps.
         */
        boolean hasTargetDir = false;
        float lastTargetX, lastTargetY, lastTargetZ;
        /**
         * Last rendered exhaust direction on the large path, read and written by
         * resetFlameTrailIfDirectionJumped.
         */
        boolean hasFlameDir = false;
        float lastFlameX, lastFlameY, lastFlameZ;
        /**
         * Small-path pan and tilt in radians; the flag stays false until the first frame seeds
         * them from the target.
         */
        boolean hasPanTilt = false;
        float currentPanRad;
        float currentTiltRad;
    }

    /**
     * Radius limit of the large flame in blocks, from how far the aperture is open; non-finite
     * input means no limit. Openness is clamped to 0..1 and closes a hinge by up to 7.5 degrees.
     * Fully open gives theta 0, localY 7.6 and radius hypot(1.5, 7.6)/16 ≈ 0.484; fully closed
     * gives localY ≈ 7.535 − 1.697 = 5.838 and radius ≈ 6.028/16 ≈ 0.377.
     */
    private static float largeFlameRadius(float apertureOpen) {
        if (!Float.isFinite(apertureOpen)) return Float.POSITIVE_INFINITY;
        double theta = Math.toRadians(7.5 * (1.0 - Mth.clamp(apertureOpen, 0f, 1f)));
        double localY = 7.6 * Math.cos(theta) - 13.0 * Math.sin(theta);
        return (float)(Math.hypot(1.5, localY) / 16.0);
    }

    // Direction jumps of more than 5 degrees discard the visual trail.
    private static final float FLAME_DIRECTION_RESET_DOT =
            (float) Math.cos(Math.toRadians(5.0));
    /**
     * Upper bound on how far back one frame's spawns are spread, so a long stall does not backdate
     * new boxes to ages near expiry.
     */
    private static final long MAX_TEMPORAL_SPAWN_SWEEP_MS = 50L;

    /**
     * Per-position lists keyed by BlockPos.asLong; boxes persist across frames and are redrawn
     * each frame until they expire.
     */
    private final Map<Long, List<ConeCuboid>> coneCuboids = new HashMap<>();
    private final Map<Long, List<ExhaustParticle>> exhaustParticles = new HashMap<>();
    /**
     * Wall-clock time of the last spawn pass per position, read and replaced by
     * temporalSpawnWindowMs.
     */
    private final Map<Long, Long> lastConeSpawnMs = new HashMap<>();
    private final Map<Long, Long> lastExhaustSpawnMs = new HashMap<>();
    private final Map<Long, NozzleState> nozzleStates = new HashMap<>();

    /** Whether this renderer draws the nozzle partial model. */
    private final boolean renderNozzleModel;

    /**
     * Scratch buffers shared by every spawn and draw pass to avoid allocation; each pass
     * overwrites them, so values are used right after being filled.
     */
    private final float[] scratchPerp = new float[6];
    private final float[] scratchBirthPerp = new float[6];
    private final float[] scratchCenter = new float[3];
    private final float[] scratchVertexX = new float[8];
    private final float[] scratchVertexY = new float[8];
    private final float[] scratchVertexZ = new float[8];

    public SmartVectorThrusterBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        // Constructor used by the renderer provider; it always draws the nozzle model.
        this(context, true);
    }

    /**
     * @param renderNozzleModel whether the nozzle partial model is drawn; when false the
     *        fixed large/cluster nozzle pivots and mouths are used for the flame.
     */
    SmartVectorThrusterBlockEntityRenderer(BlockEntityRendererProvider.Context context,
                                                  boolean renderNozzleModel) {
        this.renderNozzleModel = renderNozzleModel;
    }

    public int getViewDistance() {
        return 512;
    }

    @Override
    public boolean shouldRenderOffScreen(SmartVectorThrusterBlockEntity blockEntity) {
        // Cluster members mirror the controller (which renders off-screen); suppress their own
        // rendering so we don't double-draw when the flame is rendered "centered" for clusters.
        return !blockEntity.isClusterMember();
    }

    @Override
    public AABB getRenderBoundingBox(SmartVectorThrusterBlockEntity blockEntity) {
        // Inflates the block box by three times the maximum flame length plus 8 blocks, enough for
        // the flame at the highest length multiplier: 29 blocks for a single thruster, 38 for a
        // cluster controller.
        return new AABB(blockEntity.getBlockPos()).inflate(maxFlameLengthBlocks(blockEntity) * 3.0f + 8.0);
    }

    @Override
    public void render(SmartVectorThrusterBlockEntity blockEntity, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       int packedOverlay) {
        // A NaN aperture makes largeFlameRadius return infinity, so the plain render path never
        // clamps the flame radius.
        renderWithAperture(blockEntity, partialTick, poseStack, bufferSource,
                packedLight, packedOverlay, Float.NaN);
    }

    /**
     * Renders with the given aperture openness (0..1) limiting the large flame radius,
     * or non-finite for an unlimited radius.
     */
    void renderWithAperture(SmartVectorThrusterBlockEntity blockEntity, float partialTick,
                            PoseStack poseStack, MultiBufferSource bufferSource,
                            int packedLight, int packedOverlay, float apertureOpen) {
        BlockState state = blockEntity.getBlockState();
        // States without FACING are skipped, since every transform below is built from that
        // direction.
        if (!state.hasProperty(SmartVectorThrusterBlock.FACING)) {
            return;
        }

        // Cluster members don't render the nozzle themselves; the controller renders one nozzle
        // for the whole 2×2 cluster.
        if (blockEntity.isClusterMember()) {
            return;
        }

        Direction facing = state.getValue(SmartVectorThrusterBlock.FACING);
        // Small variants take a separate pan/tilt path with their own model parts and mouth
        // geometry, and no radius limit.
        if (blockEntity instanceof CreativeSmallSmartVectorThrusterBlockEntity
                || blockEntity instanceof SmallSmartVectorThrusterBlockEntity
                || blockEntity instanceof SmallSmartVectorIonThrusterBlockEntity) {
            renderSmallThruster(blockEntity, facing, state, poseStack, bufferSource,
                    packedLight, packedOverlay);
            return;
        }

        // Wall-clock time rather than partialTick drives easing and particle ages, so motion speed
        // does not depend on frame or tick rate.
        long posKey = blockEntity.getBlockPos().asLong();
        long nowMs  = System.currentTimeMillis();

        // State is created the first time a position is rendered and reused every later frame.
        NozzleState ns = nozzleStates.computeIfAbsent(posKey, k -> new NozzleState());
        Vector3f baseDir = directionVector(facing);
        Vector3f targetDir = targetExhaustDirection(blockEntity, facing);
        // Target rotation turns the facing's unrotated exhaust axis onto the target direction by
        // the shortest arc.
        Quaternionf targetRot = new Quaternionf().rotationTo(baseDir, targetDir);

        // First frame: snap to the target so a newly loaded nozzle does not sweep in from the base
        // rotation.
        if (ns.lastMs < 0) {
            ns.current.set(targetRot);
            ns.lastMs = nowMs;
        } else {
            // Elapsed time is capped at 50 ms, so after a pause the nozzle moves at most one 50 ms
            // step rather than jumping.
            float deltaS = Math.min((nowMs - ns.lastMs) * 0.001f, 0.05f);
            ns.lastMs = nowMs;

            // Rotate toward the target at no more than the nozzle rotation speed.
            float dot = ns.current.x * targetRot.x + ns.current.y * targetRot.y
                    + ns.current.z * targetRot.z + ns.current.w * targetRot.w;
            // The absolute quaternion dot treats q and -q as the same rotation; the angle between
            // them is 2·acos(|dot|), with the dot clamped to 1 to keep acos defined.
            dot = Math.min(1f, Math.abs(dot));
            float angleRad = (float)(Math.acos(dot) * 2.0);
            if (angleRad > 1.0e-6f) {
                float rotationSpeedRadS = blockEntity.nozzleRotationSpeedDegPerSec * DEG_TO_RAD;
                // Slerp fraction that covers exactly the allowed angle this frame, capped at 1 to
                // land on the target. At 90 deg/s and a 50 ms step the budget is 4.5 degrees
                // (0.0785 rad), so a 0.5 rad gap gives alpha ≈ 0.157.
                float alpha = Math.min(1f, rotationSpeedRadS * deltaS / angleRad);
                ns.current.slerp(targetRot, alpha, ns.current);
            }
        }

        // The flame needs a nozzle, an active block entity, a finite positive length multiplier
        // and an allocated force above 0.001 in magnitude.
        if (shouldRenderFlame(blockEntity)) {
            double[] allocForce = blockEntity.allocatedForce;
            if (allocForce != null) {
                double fx = allocForce[0];
                double fy = allocForce[1];
                double fz = allocForce[2];
                double magSq = fx * fx + fy * fy + fz * fz;
                if (magSq > MIN_FORCE_SQUARED) {
                    // The flame follows the eased nozzle rotation, not the raw target, so it stays
                    // attached to the drawn nozzle while it swings.
                    Vector3f currentExhaustDir = currentExhaustDirection(baseDir, ns.current);
                    resetFlameTrailIfDirectionJumped(posKey, ns, currentExhaustDir);

                    // With the model drawn, the pivot and spawn offsets come from the block
                    // entity; otherwise the fixed large or cluster constants are used. Particles
                    // and cone have separate spawn offsets around the same pivot.
                    float[] visualPivot = renderNozzleModel
                            ? blockEntity.getLocalThrustCenterOffset()
                            : (blockEntity.isClusterController() ? CLUSTER_NOZZLE_PIVOT : LARGE_NOZZLE_PIVOT);
                    Vector3f currentParticleSpawn = currentFlameSpawnPosition(
                            facing,
                            ns.current,
                            visualPivot,
                            renderNozzleModel
                                    ? blockEntity.getLocalParticleFlameSpawnOffset()
                                    : (blockEntity.isClusterController() ? CLUSTER_NOZZLE_MOUTH : LARGE_NOZZLE_MOUTH));
                    Vector3f currentConeSpawn = currentFlameSpawnPosition(
                            facing,
                            ns.current,
                            visualPivot,
                            renderNozzleModel
                                    ? blockEntity.getLocalConeFlameSpawnOffset()
                                    : (blockEntity.isClusterController() ? CLUSTER_NOZZLE_MOUTH : LARGE_NOZZLE_MOUTH));

                    // Throttle is force magnitude over the effective maximum, with the maximum
                    // floored at 1 so it is never zero and the ratio capped at 1: 500 against 2000
                    // gives 0.25.
                    double effectiveMax = Math.max(1.0, blockEntity.getEffectiveMaxThrustForComputer());
                    double throttle = Math.min(1.0, Math.sqrt(magSq) / effectiveMax);
                    // flameMode 0 selects exhaust boxes and any other value the cone flame; each
                    // multiplies the aperture limit by its own radius scale.
                    if (blockEntity.flameMode == 0) {
                        renderExhaustParticles(blockEntity, facing, poseStack, bufferSource,
                                (float) throttle, currentExhaustDir, currentParticleSpawn,
                                largeFlameRadius(apertureOpen) * blockEntity.getFlameRadiusScale());
                    } else {
                        renderConeFame(blockEntity, facing, poseStack, bufferSource,
                                (float) throttle, currentExhaustDir, currentConeSpawn,
                                largeFlameRadius(apertureOpen) * blockEntity.getConeFlameRadiusScale());
                    }
                }
            }
        }

        // The nozzle model is drawn only when this renderer was built with renderNozzleModel.
        if (blockEntity.hasNozzleForThrust() && renderNozzleModel) {
            float[] lco = blockEntity.getLocalThrustCenterOffset();
            float[] modelOffset = blockEntity.getLocalNozzleModelOffset();
            // Rotate about the thrust center, then apply the facing rotation
            // and the model offset.
            float[] bo = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(lco, facing);
            // Read from the innermost call out: the model is shifted by its offset minus the block
            // centre, turned to the facing, and moved so the thrust centre is at the origin. It is
            // then turned by the eased nozzle rotation and placed back at the thrust centre in
            // block space, so the nozzle pivots about its thrust centre.
            float tcX = 0.5f + bo[0];
            float tcY = 0.5f + bo[1];
            float tcZ = 0.5f + bo[2];
            // A cluster controller draws the 2x2 exhaust part instead of the single one.
            CachedBuffers.partial(blockEntity.isClusterController()
                            ? FlightClientNeoForge.SMART_VECTOR_THRUSTER_2X2_EXHAUST
                            : FlightClientNeoForge.SMART_VECTOR_THRUSTER_EXHAUST,
                            state)
                    .translate(tcX, tcY, tcZ)
                    .rotate(ns.current)
                    .translate(-bo[0], -bo[1], -bo[2])
                    .rotate(baseRotation(facing))
                    .translate(modelOffset[0] - 0.5f, modelOffset[1] - 0.5f,
                            modelOffset[2] - 0.5f)
                    .light(packedLight)
                    .renderInto(poseStack, bufferSource.getBuffer(RenderType.cutoutMipped()));
        }
    }

    private void renderSmallThruster(SmartVectorThrusterBlockEntity blockEntity, Direction facing,
                                     BlockState state, PoseStack poseStack,
                                     MultiBufferSource bufferSource,
                                     int packedLight, int packedOverlay) {
        // The small path shares the nozzle state map but uses its pan, tilt and target fields
        // instead of the quaternion.
        long posKey = blockEntity.getBlockPos().asLong();
        long nowMs = System.currentTimeMillis();
        NozzleState ns = nozzleStates.computeIfAbsent(posKey, k -> new NozzleState());
        // Mount face defaults to UP for states without MOUNT_FACE, which gives an identity mount
        // rotation.
        Direction mountFace = state.hasProperty(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                ? state.getValue(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                : Direction.UP;

        Vector3f targetDir;
        PanTiltAngles targetAngles;
        // Idle angles come straight from the stored yaw and pitch. Otherwise the angles are solved
        // from the target direction, passing the current pan for the case where the target lies on
        // the pan axis.
        if (shouldUseSmallIdleNozzleAngles(blockEntity)) {
            targetAngles = new PanTiltAngles(
                    blockEntity.smallIdleYawDeg * DEG_TO_RAD,
                    smallIdlePitchToRenderTilt(blockEntity.smallIdlePitchDeg));
            targetDir = smallPanTiltExhaustDirection(mountFace,
                    targetAngles.panRad(), targetAngles.tiltRad());
        } else {
            targetDir = targetExhaustDirection(blockEntity, facing);
            targetAngles = targetSmallPanTiltAngles(
                    mountFace, targetDir, ns.hasPanTilt ? ns.currentPanRad : 0f);
        }

        // Unit targets are compared by dot product against cos 5° ≈ 0.9962; below that, both box
        // lists for this position are dropped.
        if (ns.hasTargetDir) {
            float targetDot = ns.lastTargetX * targetDir.x
                    + ns.lastTargetY * targetDir.y
                    + ns.lastTargetZ * targetDir.z;
            if (targetDot < FLAME_DIRECTION_RESET_DOT) {
                coneCuboids.remove(posKey);
                exhaustParticles.remove(posKey);
            }
        }
        ns.lastTargetX = targetDir.x;
        ns.lastTargetY = targetDir.y;
        ns.lastTargetZ = targetDir.z;
        ns.hasTargetDir = true;

        // After the first frame, pan takes the shorter way around the circle and tilt moves
        // linearly, each by at most speed times elapsed time, with elapsed capped at 50 ms. At 120
        // deg/s a full step is 6 degrees.
        if (ns.hasPanTilt && ns.lastMs >= 0) {
            float deltaS = Math.min((nowMs - ns.lastMs) * 0.001f, 0.05f);
            ns.lastMs = nowMs;
            float maxStep = blockEntity.nozzleRotationSpeedDegPerSec * DEG_TO_RAD * deltaS;
            ns.currentPanRad = approachAngle(ns.currentPanRad, targetAngles.panRad(), maxStep);
            ns.currentTiltRad = approach(ns.currentTiltRad, targetAngles.tiltRad(), maxStep);
        } else {
            // First frame: snap to the target angles and start the clock.
            ns.currentPanRad = targetAngles.panRad();
            ns.currentTiltRad = targetAngles.tiltRad();
            ns.hasPanTilt = true;
            ns.lastMs = nowMs;
        }

        if (shouldRenderFlame(blockEntity)) {
            double[] allocForce = blockEntity.allocatedForce;
            if (allocForce != null) {
                double fx = allocForce[0];
                double fy = allocForce[1];
                double fz = allocForce[2];
                double magSq = fx * fx + fy * fy + fz * fz;
                if (magSq > MIN_FORCE_SQUARED) {
                    // Flame direction and mouth come from the eased angles, so the flame tracks
                    // the drawn nozzle while it moves.
                    Vector3f currentExhaustDir = smallPanTiltExhaustDirection(
                            mountFace, ns.currentPanRad, ns.currentTiltRad);
                    Vector3f currentNozzleMouth = smallNozzleMouthPosition(
                            mountFace, ns.currentPanRad, ns.currentTiltRad);

                    double effectiveMax = Math.max(1.0, blockEntity.getEffectiveMaxThrustForComputer());
                    double throttle = Math.min(1.0, Math.sqrt(magSq) / effectiveMax);
                    if (blockEntity.flameMode == 0) {
                        // No radius limit is passed on this path, so the overloads fill in an
                        // infinite limit and skip clamping.
                        renderExhaustParticles(blockEntity, facing, poseStack, bufferSource,
                                (float) throttle, currentExhaustDir, currentNozzleMouth);
                    } else {
                        renderConeFame(blockEntity, facing, poseStack, bufferSource,
                                (float) throttle, currentExhaustDir, currentNozzleMouth);
                    }
                }
            }
        }

        // Without a nozzle nothing more is drawn, though the angles above were still updated.
        if (!blockEntity.hasNozzleForThrust()) {
            return;
        }

        // Both partials start like smallNozzleMouthPosition: block centre, mount rotation, then up
        // to the pan hinge and pan. The pan part then returns to its pivot; the exhaust part goes
        // on to the tilt hinge, tilts and returns to the tilt pivot.
        Quaternionf baseRotation = smallMountRotation(mountFace);
        Quaternionf panRotation = new Quaternionf().rotateY(ns.currentPanRad);
        Quaternionf tiltRotation = new Quaternionf().rotateX(ns.currentTiltRad);
        var partialBuffer = bufferSource.getBuffer(RenderType.cutoutMipped());
        CachedBuffers.partial(FlightClientNeoForge.SMART_VECTOR_THRUSTER_SMALL_PAN, state)
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(baseRotation)
                .translate(0f, SMALL_PAN_PIVOT_Y - 0.5f, 0f)
                .rotate(panRotation)
                .translate(-SMALL_PAN_PIVOT_X, -SMALL_PAN_PIVOT_Y, -SMALL_PAN_PIVOT_Z)
                .light(packedLight)
                .renderInto(poseStack, partialBuffer);
        CachedBuffers.partial(FlightClientNeoForge.SMART_VECTOR_THRUSTER_SMALL_EXHAUST, state)
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(baseRotation)
                .translate(0f, SMALL_PAN_PIVOT_Y - 0.5f, 0f)
                .rotate(panRotation)
                .translate(0f, SMALL_TILT_PIVOT_Y - SMALL_PAN_PIVOT_Y, 0f)
                .rotate(tiltRotation)
                .translate(-SMALL_TILT_PIVOT_X, -SMALL_TILT_PIVOT_Y,
                        -SMALL_TILT_PIVOT_Z)
                .light(packedLight)
                .renderInto(poseStack, partialBuffer);
    }

    /**
     * Exhaust direction as a unit vector. It uses the stored target direction if finite with
     * magnitude at least 0.001, else the negated allocated force, else the facing direction. A
     * force of (0, 10, 0) with no target gives (0, -1, 0).
     */
    private static Vector3f targetExhaustDirection(
            SmartVectorThrusterBlockEntity blockEntity,
            Direction fallback) {
        double[] target = blockEntity.targetExhaustDirection;
        if (target != null && target.length >= 3) {
            Vector3f targetDir = normalizedDirection(target[0], target[1], target[2]);
            if (targetDir != null) {
                return targetDir;
            }
        }

        double[] forces = blockEntity.allocatedForce;
        if (forces == null || forces.length < 3) {
            return directionVector(fallback);
        }
        double x = -forces[0];
        double y = -forces[1];
        double z = -forces[2];
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return directionVector(fallback);
        }
        double magnitudeSquared = x * x + y * y + z * z;
        if (magnitudeSquared < MIN_FORCE_SQUARED) {
            return directionVector(fallback);
        }
        Vector3f forceDir = normalizedDirection(x, y, z);
        return forceDir != null ? forceDir : directionVector(fallback);
    }

    /**
     * True when the small nozzle should hold its stored idle yaw and pitch. That happens when the
     * block is inactive, or when it has no usable target and its allocated force is missing,
     * shorter than three entries, non-finite or below 0.001 in magnitude.
     */
    private static boolean shouldUseSmallIdleNozzleAngles(
            SmartVectorThrusterBlockEntity blockEntity) {
        if (!blockEntity.active) return true;
        if (hasValidTargetExhaustDirection(blockEntity)) return false;

        double[] forces = blockEntity.allocatedForce;
        if (forces == null || forces.length < 3) return true;

        double x = forces[0];
        double y = forces[1];
        double z = forces[2];
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return true;
        }
        return x * x + y * y + z * z < MIN_FORCE_SQUARED;
    }

    /**
     * Valid means at least three finite components with magnitude of at least 0.001, the same test
     * normalizedDirection applies.
     */
    private static boolean hasValidTargetExhaustDirection(
            SmartVectorThrusterBlockEntity blockEntity) {
        double[] target = blockEntity.targetExhaustDirection;
        if (target == null || target.length < 3) return false;
        double x = target[0];
        double y = target[1];
        double z = target[2];
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && x * x + y * y + z * z >= MIN_FORCE_SQUARED;
    }

    /**
     * Flame gate shared by both paths; a multiplier that is zero, negative, NaN or infinite turns
     * the flame off.
     */
    private static boolean shouldRenderFlame(SmartVectorThrusterBlockEntity blockEntity) {
        float lengthMultiplier = blockEntity.flameLengthMultiplier;
        return blockEntity.hasNozzleForThrust()
                && blockEntity.active
                && Float.isFinite(lengthMultiplier)
                && lengthMultiplier > 0.0f;
    }

    /**
     * Returns null for non-finite input or magnitude below 0.001 so callers can fall back;
     * otherwise it scales to unit length, e.g. (3, 0, 4) becomes (0.6, 0, 0.8).
     */
    private static Vector3f normalizedDirection(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return null;
        }
        double magnitudeSquared = x * x + y * y + z * z;
        if (magnitudeSquared < MIN_FORCE_SQUARED) {
            return null;
        }
        float invMag = (float)(1.0 / Math.sqrt(magnitudeSquared));
        return new Vector3f((float) x * invMag, (float) y * invMag, (float) z * invMag);
    }

    /**
     * Turns the facing's base axis by the nozzle rotation and renormalizes to absorb float drift;
     * a near-zero result falls back to the base axis.
     */
    private static Vector3f currentExhaustDirection(Vector3f baseDir, Quaternionf rotation) {
        Vector3f out = new Vector3f(baseDir);
        rotation.transform(out);
        float lenSq = out.x * out.x + out.y * out.y + out.z * out.z;
        if (lenSq < 1.0e-9f) return new Vector3f(baseDir);
        return out.mul((float)(1.0 / Math.sqrt(lenSq)));
    }

    /**
     * Clears a position's box lists when the rendered direction turned more than 5 degrees since
     * the last frame, then stores the new direction for the next comparison; the first call only
     * stores it.
     */
    private void resetFlameTrailIfDirectionJumped(
            long posKey, NozzleState ns, Vector3f renderedDir) {
        if (ns.hasFlameDir) {
            float dot = ns.lastFlameX * renderedDir.x
                    + ns.lastFlameY * renderedDir.y
                    + ns.lastFlameZ * renderedDir.z;
            if (dot < FLAME_DIRECTION_RESET_DOT) {
                coneCuboids.remove(posKey);
                exhaustParticles.remove(posKey);
            }
        }
        ns.lastFlameX = renderedDir.x;
        ns.lastFlameY = renderedDir.y;
        ns.lastFlameZ = renderedDir.z;
        ns.hasFlameDir = true;
    }

    /**
     * Block-space position of a spawn point that swings with the nozzle. Both offsets are turned
     * to the facing, and the spawn is taken relative to the thrust centre. That arm is turned by
     * the nozzle rotation and re-anchored at the thrust centre plus the block centre 0.5; with
     * identity rotation the result is 0.5 plus the turned spawn offset.
     */
    private static Vector3f currentFlameSpawnPosition(Direction facing, Quaternionf nozzleRotation,
                                                      float[] localThrustCenter,
                                                      float[] localSpawn) {
        float[] thrustCenterBody = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localThrustCenter, facing);
        float[] spawnBody = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localSpawn, facing);
        Vector3f relative = new Vector3f(
                spawnBody[0] - thrustCenterBody[0],
                spawnBody[1] - thrustCenterBody[1],
                spawnBody[2] - thrustCenterBody[2]);
        nozzleRotation.transform(relative);
        return new Vector3f(
                0.5f + thrustCenterBody[0] + relative.x,
                0.5f + thrustCenterBody[1] + relative.y,
                0.5f + thrustCenterBody[2] + relative.z);
    }

    private static PanTiltAngles targetPanTiltAngles(Direction facing, Vector3f targetDir) {
        Quaternionf inverseBase = baseRotation(facing).conjugate();
        Vector3f localTarget = new Vector3f(targetDir);
        inverseBase.transform(localTarget);
        float lenSq = localTarget.x * localTarget.x + localTarget.y * localTarget.y
                + localTarget.z * localTarget.z;
        if (lenSq < 1.0e-9f) {
            return new PanTiltAngles(0f, 0f);
        }
        localTarget.mul((float)(1.0 / Math.sqrt(lenSq)));
        float panRad = (float) Math.atan2(localTarget.x, localTarget.z);
        float horizontal = (float) Math.sqrt(localTarget.x * localTarget.x + localTarget.z * localTarget.z);
        float tiltRad = -(float) Math.atan2(localTarget.y, horizontal);
        return new PanTiltAngles(panRad, tiltRad);
    }

    /**
     * Solves the pan and tilt that point the small nozzle's neutral axis (0, 0, -1) along the
     * target. The target goes into mount space by the inverse mount rotation, then pan = atan2(-x,
     * -z) and tilt = atan2(y, horizontal). This inverts smallPanTiltExhaustDirection, which yields
     * (-cos t·sin p, sin t, -cos t·cos p) in mount space.
     */
    private static PanTiltAngles targetSmallPanTiltAngles(Direction mountFace, Vector3f targetDir,
                                                          float fallbackPanRad) {
        Quaternionf inverseBase = new Quaternionf(smallMountRotation(mountFace)).conjugate();
        Vector3f localTarget = new Vector3f(targetDir);
        inverseBase.transform(localTarget);
        float lenSq = localTarget.x * localTarget.x + localTarget.y * localTarget.y
                + localTarget.z * localTarget.z;
        if (lenSq < 1.0e-9f) {
            return new PanTiltAngles(0f, 0f);
        }
        localTarget.mul((float)(1.0 / Math.sqrt(lenSq)));
        float horizontal = (float) Math.sqrt(localTarget.x * localTarget.x + localTarget.z * localTarget.z);
        // A near-vertical target in mount space makes atan2 unstable, so the caller's current pan
        // is reused to keep the pan part from spinning.
        float panRad = horizontal < SMALL_PAN_SINGULAR_HORIZONTAL
                ? fallbackPanRad
                : (float) Math.atan2(-localTarget.x, -localTarget.z);
        float tiltRad = (float) Math.atan2(localTarget.y, horizontal);
        return new PanTiltAngles(panRad, tiltRad);
    }

    private static Vector3f panTiltExhaustDirection(Direction facing, float panRad, float tiltRad) {
        Quaternionf rotation = new Quaternionf(baseRotation(facing))
                .rotateY(panRad)
                .rotateX(tiltRad);
        Vector3f out = new Vector3f(0f, 0f, 1f);
        rotation.transform(out);
        float lenSq = out.x * out.x + out.y * out.y + out.z * out.z;
        if (lenSq < 1.0e-9f) {
            return directionVector(facing);
        }
        out.mul((float)(1.0 / Math.sqrt(lenSq)));
        return out;
    }

    /**
     * Turns the neutral axis (0, 0, -1) by mount, pan and tilt; JOML multiplies on the right, so
     * tilt reaches the vector first. With zero angles the result equals
     * smallNeutralNozzleDirection, which is also the fallback.
     */
    private static Vector3f smallPanTiltExhaustDirection(Direction mountFace,
                                                         float panRad, float tiltRad) {
        Quaternionf rotation = new Quaternionf(smallMountRotation(mountFace))
                .rotateY(panRad)
                .rotateX(tiltRad);
        Vector3f out = new Vector3f(0f, 0f, -1f);
        rotation.transform(out);
        float lenSq = out.x * out.x + out.y * out.y + out.z * out.z;
        if (lenSq < 1.0e-9f) {
            return smallNeutralNozzleDirection(mountFace);
        }
        out.mul((float)(1.0 / Math.sqrt(lenSq)));
        return out;
    }

    /**
     * Carries the mouth point through the same hinge chain as the exhaust partial in
     * renderSmallThruster. At zero angles on an UP mount the steps give (0, 0, -0.78125), then (0,
     * 0.5, -0.78125), then (0, 0.1875, -0.78125), and after adding 0.5 the starting point (0.5,
     * 0.6875, -0.28125).
     */
    private static Vector3f smallNozzleMouthPosition(Direction mountFace,
                                                     float panRad, float tiltRad) {
        Vector3f point = new Vector3f(
                SMALL_NOZZLE_MOUTH_X,
                SMALL_NOZZLE_MOUTH_Y,
                SMALL_NOZZLE_MOUTH_Z);
        point.sub(SMALL_TILT_PIVOT_X, SMALL_TILT_PIVOT_Y, SMALL_TILT_PIVOT_Z);
        new Quaternionf().rotateX(tiltRad).transform(point);
        point.add(0f, SMALL_TILT_PIVOT_Y - SMALL_PAN_PIVOT_Y, 0f);
        new Quaternionf().rotateY(panRad).transform(point);
        point.add(0f, SMALL_PAN_PIVOT_Y - 0.5f, 0f);
        smallMountRotation(mountFace).transform(point);
        point.add(0.5f, 0.5f, 0.5f);
        return point;
    }

    /**
     * Moves current toward target by at most maxStep and lands exactly on it when close; a
     * non-positive step, such as a zero rotation speed, leaves current unchanged. From 0 toward 1
     * with step 0.2 it gives 0.2.
     */
    private static float approach(float current, float target, float maxStep) {
        if (maxStep <= 0f) return current;
        float delta = target - current;
        if (Math.abs(delta) <= maxStep) return target;
        return current + Math.signum(delta) * maxStep;
    }

    /**
     * Angular form of approach: the difference is wrapped to −180..180 degrees first, so pan takes
     * the short way. From 170° toward −170° the wrapped difference is +20°, not −340°; the result
     * itself is not wrapped back into range.
     */
    private static float approachAngle(float current, float target, float maxStep) {
        float deltaDeg = Mth.wrapDegrees((target - current) / DEG_TO_RAD);
        float deltaRad = deltaDeg * DEG_TO_RAD;
        return current + approach(0f, deltaRad, maxStep);
    }

    /**
     * Idle pitch −90° gives tilt 0, and pitch 0° gives tilt π/2.
     */
    private static float smallIdlePitchToRenderTilt(float pitchDeg) {
        return (pitchDeg - SMALL_MODEL_PITCH_BASE_DEG) * DEG_TO_RAD;
    }

    private static Vector3f directionVector(Direction direction) {
        return new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    /**
     * Rotation taking the model's +Z axis onto the facing: UP maps (0, 0, 1) to (0, 1, 0), WEST to
     * (−1, 0, 0), and SOUTH needs no turn.
     */
    private static Quaternionf baseRotation(Direction facing) {
        Quaternionf rotation = new Quaternionf();
        return switch (facing) {
            case UP -> rotation.rotateX(-HALF_PI);
            case DOWN -> rotation.rotateX(HALF_PI);
            case NORTH -> rotation.rotateY((float) Math.PI);
            case WEST -> rotation.rotateY(-HALF_PI);
            case EAST -> rotation.rotateY(HALF_PI);
            case SOUTH -> rotation;
        };
    }

    /**
     * Rotation taking the small model's +Y axis onto the mount face direction, e.g. NORTH maps +Y
     * to (0, 0, −1). WEST and EAST first lay the model over with the X turn and then turn it about
     * Y.
     */
    private static Quaternionf smallMountRotation(Direction mountFace) {
        Quaternionf rotation = new Quaternionf();
        return switch (mountFace) {
            case UP -> rotation;
            case DOWN -> rotation.rotateX((float) Math.PI);
            case NORTH -> rotation.rotateX(-HALF_PI);
            case WEST -> rotation.rotateY(HALF_PI).rotateX(-HALF_PI);
            case EAST -> rotation.rotateY(-HALF_PI).rotateX(-HALF_PI);
            case SOUTH -> rotation.rotateX(HALF_PI);
        };
    }

    /**
     * Each value is smallMountRotation applied to the neutral axis (0, 0, -1); it is used when the
     * turned axis degenerates.
     */
    private static Vector3f smallNeutralNozzleDirection(Direction mountFace) {
        return switch (mountFace) {
            case UP -> new Vector3f(0f, 0f, -1f);
            case DOWN -> new Vector3f(0f, 0f, 1f);
            case NORTH, WEST, EAST -> new Vector3f(0f, -1f, 0f);
            case SOUTH -> new Vector3f(0f, 1f, 0f);
        };
    }

    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /**
     * Cluster controllers get the longer flame; the result feeds flame speed, flame length and the
     * render box.
     */
    private static float maxFlameLengthBlocks(SmartVectorThrusterBlockEntity blockEntity) {
        return blockEntity.isClusterController()
                ? CLUSTER_MAX_FLAME_LENGTH_BLOCKS
                : DEFAULT_MAX_FLAME_LENGTH_BLOCKS;
    }

    // Cone particle constants
    private static final int   CONE_GEN_PER_FRAME = 10; // spawn rate per nozzle
    /**
     * Cone tuning: lifetime in ms, base radius of the spawn disc, minimum half length, and minimum
     * overall cone length in blocks.
     */
    private static final long  CONE_LIFETIME_MS   = 250;
    private static final float CONE_RADIUS        = 0.75f;
    private static final float CONE_MIN_HALF_L    = 0.1f;
    private static final float CONE_MIN_LENGTH    = 1.5f;

    /**
     * Short-lived flame cuboid that moves outward from the nozzle and fades away.
     */
    private static final class ConeCuboid {
        /**
         * Birth centre, axial velocity in blocks per ms, unit radial direction and the radial
         * offset at birth; the offset shrinks to zero over the lifetime.
         */
        final float ox, oy, oz, avx, avy, avz, rdx, rdy, rdz, birthRadial;
        /**
         * Length axis, tilted slightly off the exhaust axis, and its two cross-section axes built
         * by buildPerp.
         */
        final float lx, ly, lz;
        final float wx, wy, wz;
        final float hx, hy, hz;
        final float halfL, halfT;
        final float baseAlpha;
        final long  birthMs;
        final long  lifeMs;

        ConeCuboid(float ox, float oy, float oz, float avx, float avy, float avz,
                   float rdx, float rdy, float rdz, float birthRadial,
                   float lx, float ly, float lz,
                   float wx, float wy, float wz,
                   float hx, float hy, float hz,
                   float halfL, float halfT, float baseAlpha, long birthMs, long lifeMs) {
            this.ox = ox; this.oy = oy; this.oz = oz;
            this.avx = avx; this.avy = avy; this.avz = avz;
            this.rdx = rdx; this.rdy = rdy; this.rdz = rdz;
            this.birthRadial = birthRadial;
            this.lx = lx; this.ly = ly; this.lz = lz;
            this.wx = wx; this.wy = wy; this.wz = wz;
            this.hx = hx; this.hy = hy; this.hz = hz;
            this.halfL = halfL; this.halfT = halfT;
            this.baseAlpha = baseAlpha; this.birthMs = birthMs; this.lifeMs = lifeMs;
        }

        boolean alive(long now) { return (now - birthMs) < lifeMs; }

        /** Normalized age: 0 = birth, 1 = fully aged out. Drives the birth-to-base color ramp and fade. */
        float ageNorm(long now) {
            return Math.min(1f, (float)(now - birthMs) / lifeMs);
        }

        /**
         * Current center of this cuboid: it moves along its axial velocity while
         * its radial birth offset shrinks to zero over the lifetime.
         */
        void fillCenter(long now, float[] out3) {
            // A cuboid born 0.3 blocks off axis is 0.15 off at 125 ms of a 250 ms life and on the
            // axis at the end, so the spray narrows toward the tip.
            long t = Math.min(now - birthMs, lifeMs);
            float radialScale = 1f - (float) t / lifeMs;
            out3[0] = ox + avx * t + rdx * birthRadial * radialScale;
            out3[1] = oy + avy * t + rdy * birthRadial * radialScale;
            out3[2] = oz + avz * t + rdz * birthRadial * radialScale;
        }
    }

    /**
     * Writes two unit vectors perpendicular to {@code d} (assumed unit) and to each
     * other into {@code out[0..2]} (perp1) and {@code out[3..5]} (perp2).
     * Used to build a local disc orientation from the exhaust axis.
     */
    private static void buildPerp(float dx, float dy, float dz, float[] out) {
        // Choose any non-parallel axis to cross with d.
        float p1x, p1y, p1z;
        // The 0.9 threshold keeps d away from the chosen axis, so the cross product has length of
        // at least about 0.44 and normalizing stays stable. For d = (1, 0, 0) the Y branch gives
        // perp1 (0, 0, 1) and perp2 (0, −1, 0).
        if (Math.abs(dx) < 0.9f) {
            // cross(d, X_axis)
            p1x =  0f;
            p1y =  dz;
            p1z = -dy;
        } else {
            // cross(d, Y_axis)
            p1x = -dz;
            p1y =  0f;
            p1z =  dx;
        }
        float len = (float) Math.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
        p1x /= len; p1y /= len; p1z /= len;

        // perp2 = cross(d, perp1)
        float p2x = dy * p1z - dz * p1y;
        // Since d and perp1 are unit and orthogonal, perp2 is already unit and needs no
        // renormalizing.
        float p2y = dz * p1x - dx * p1z;
        float p2z = dx * p1y - dy * p1x;

        out[0] = p1x; out[1] = p1y; out[2] = p1z;
        out[3] = p2x; out[4] = p2y; out[5] = p2z;
    }

    /**
     * Spawns new cuboids each frame, drops expired ones, then draws the rest.
     */
    private void renderConeFame(SmartVectorThrusterBlockEntity be, Direction facing,
                                 PoseStack poseStack, MultiBufferSource bufferSource,
                                 float throttle, Vector3f exhaustDir) {
        // Shorter overloads default the spawn to the block entity's cone offset along the axis and
        // the radius limit to infinity.
        renderConeFame(be, facing, poseStack, bufferSource, throttle, exhaustDir, null);
    }

    private void renderConeFame(SmartVectorThrusterBlockEntity be, Direction facing,
                                 PoseStack poseStack, MultiBufferSource bufferSource,
                                 float throttle, Vector3f exhaustDir, Vector3f spawnOverride) {
        renderConeFame(be, facing, poseStack, bufferSource, throttle, exhaustDir,
                spawnOverride, Float.POSITIVE_INFINITY);
    }

    private void renderConeFame(SmartVectorThrusterBlockEntity be, Direction facing,
                                 PoseStack poseStack, MultiBufferSource bufferSource,
                                 float throttle, Vector3f exhaustDir, Vector3f spawnOverride,
                                 float radiusLimit) {
        // Renormalizes the given direction and draws nothing for a near-zero one.
        float ex = exhaustDir.x, ey = exhaustDir.y, ez = exhaustDir.z;
        float dirSq = ex * ex + ey * ey + ez * ez;
        if (dirSq < 1.0e-9f) return;
        float invDir = (float)(1.0 / Math.sqrt(dirSq));
        ex *= invDir;
        ey *= invDir;
        ez *= invDir;

        float nozX, nozY, nozZ;
        if (spawnOverride != null) {
            nozX = spawnOverride.x;
            nozY = spawnOverride.y;
            nozZ = spawnOverride.z;
        } else {
            // Fallback spawn: the thrust centre in block space pushed along the exhaust axis by
            // the Z distance between the spawn and thrust-centre offsets.
            float[] localThrustCenter = be.getLocalThrustCenterOffset();
            float[] localSpawn = be.getLocalConeFlameSpawnOffset();
            float[] tcbo = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localThrustCenter, facing);
            float spawnDist = localSpawn[2] - localThrustCenter[2];
            nozX = 0.5f + tcbo[0] + ex * spawnDist;
            nozY = 0.5f + tcbo[1] + ey * spawnDist;
            nozZ = 0.5f + tcbo[2] + ez * spawnDist;
        }

        float[] perp = scratchPerp;
        buildPerp(ex, ey, ez, perp);
        float p1x = perp[0], p1y = perp[1], p1z = perp[2];
        float p2x = perp[3], p2y = perp[4], p2z = perp[5];

        long posKey = be.getBlockPos().asLong();
        long nowMs  = System.currentTimeMillis();
        List<ConeCuboid> cubes = coneCuboids.computeIfAbsent(posKey, k -> new java.util.ArrayList<>());
        // Expired cuboids are dropped before spawning, so the list holds only boxes younger than
        // the 250 ms lifetime.
        cubes.removeIf(c -> !c.alive(nowMs));

        // Spawn new ones each frame.
        float lengthMultiplier = Mth.clamp(be.flameLengthMultiplier, 0f, MAX_FLAME_LENGTH_MULTIPLIER);
        // The clamp to 0..3 can give zero; then nothing is spawned or drawn this frame, although
        // expired boxes were already removed.
        if (lengthMultiplier <= 0f) return;
        // Longer flames spawn more cuboids to keep their density, but never fewer than the base
        // count.
        float densityMultiplier = Math.max(1.0f, lengthMultiplier);
        float maxConeLength = maxFlameLengthBlocks(be);
        // Cone length never drops below 1.5 blocks, even at low throttle. A single thruster at
        // multiplier 1 and throttle 0.5 gives max(1.5, 3.5) = 3.5 blocks, covered in 250 ms at
        // 0.014 blocks per ms.
        float effectiveConeLength = Math.max(CONE_MIN_LENGTH, maxConeLength * lengthMultiplier * throttle);
        float speed = effectiveConeLength / CONE_LIFETIME_MS; // blocks per ms
        float flameScale    = be.getConeFlameRadiusScale();
        float densityScale  = be.getFlameDensityScale(); // count only, never individual size
        // Count grows with the square of the radius scale so a wider flame keeps its density:
        // scale 1, multiplier 2 and density 1 give 20 per frame, and the floor is 1.
        int genPerFrame = Math.max(1, Math.round(
                CONE_GEN_PER_FRAME * flameScale * flameScale * densityMultiplier * densityScale));
        java.util.concurrent.ThreadLocalRandom rng = java.util.concurrent.ThreadLocalRandom.current();
        // This frame's spawns are spread back over the time since the last spawn pass, up to 50
        // ms, so frame gaps do not show as bands in the flame.
        long spawnWindowMs = temporalSpawnWindowMs(lastConeSpawnMs, posKey, nowMs);

        for (int i = 0; i < genPerFrame; i++) {
            float angle = rng.nextFloat() * (float)(Math.PI * 2);
            // With a finite limit the spawn disc is 82% of it, keeping births inside the clamp;
            // otherwise the disc radius is 0.48 times the radius scale.
            float birthRadius = Float.isFinite(radiusLimit)
                    ? radiusLimit * 0.82f
                    : CONE_RADIUS * flameScale * 0.64f;
            // Taking the square root of a uniform value spreads births evenly over the disc area
            // instead of bunching them at the centre.
            float birthRadial = birthRadius * (float) Math.sqrt(rng.nextFloat());
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            float rdx = p1x * cosA + p2x * sinA;
            float rdy = p1y * cosA + p2y * sinA;
            float rdz = p1z * cosA + p2z * sinA;
            // Each cuboid's long axis leans off the exhaust axis by up to 0.12 in a random
            // perpendicular direction, about 6.8 degrees, and is then renormalized.
            float tiltAngle = rng.nextFloat() * (float)(Math.PI * 2);
            float tiltMagnitude = rng.nextFloat() * 0.12f;
            float tiltCos = (float) Math.cos(tiltAngle);
            float tiltSin = (float) Math.sin(tiltAngle);
            float lx = ex + (p1x * tiltCos + p2x * tiltSin) * tiltMagnitude;
            float ly = ey + (p1y * tiltCos + p2y * tiltSin) * tiltMagnitude;
            float lz = ez + (p1z * tiltCos + p2z * tiltSin) * tiltMagnitude;
            float len = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
            lx /= len;
            ly /= len;
            lz /= len;
            float[] bp  = scratchBirthPerp;
            buildPerp(lx, ly, lz, bp);
            float perpWx = bp[0], perpWy = bp[1], perpWz = bp[2];
            float perpHx = bp[3], perpHy = bp[4], perpHz = bp[5];

            // Half length is 0.20–0.56 scaled by throttle and at least 0.1; half thickness is
            // 0.038–0.076 times the radius scale; alpha is 0.77–0.92.
            float halfL     = Math.max(CONE_MIN_HALF_L, (0.20f + rng.nextFloat() * 0.36f) * throttle);
            float halfT     = (0.038f + rng.nextFloat() * 0.038f) * flameScale; // size independent of density config
            float baseA     = 0.92f - rng.nextFloat() * 0.15f;
            long birthMs = temporalBirthMs(nowMs, spawnWindowMs, i, genPerFrame, rng);

            float birthDist = halfL; // nozzle attachment point = back face of cuboid
            cubes.add(new ConeCuboid(
                    nozX + ex * birthDist, nozY + ey * birthDist, nozZ + ez * birthDist,
                    ex * speed, ey * speed, ez * speed,
                    rdx, rdy, rdz, birthRadial,
                    lx, ly, lz,
                    perpWx, perpWy, perpWz,
                    perpHx, perpHy, perpHz,
                    halfL, halfT, baseA, birthMs, CONE_LIFETIME_MS));
        }
        if (cubes.isEmpty()) return;

        // Base flame color from config (hex 0xRRGGBB), lightened toward white at birth.
        float baseR = ((be.flameColor >> 16) & 0xff) / 255f;
        float baseG = ((be.flameColor >>  8) & 0xff) / 255f;
        float baseB = ( be.flameColor        & 0xff) / 255f;
        // Birth colour moves 60% of the way to white: base 0xFF6600 gives base (1, 0.4, 0) and
        // birth (1, 0.76, 0.6).
        float birthR = baseR + (1f - baseR) * 0.6f;
        float birthG = baseG + (1f - baseG) * 0.6f;
        float birthB = baseB + (1f - baseB) * 0.6f;

        // All cuboids go into one CONE_FLAME buffer under the current pose matrix; their positions
        // are already in block-local space.
        VertexConsumer vc = bufferSource.getBuffer(FlightRenderTypes.CONE_FLAME);
        Matrix4f mat = poseStack.last().pose();
        float[] ctr = scratchCenter;
        float[] vx = scratchVertexX;
        float[] vy = scratchVertexY;
        float[] vz = scratchVertexZ;

        for (ConeCuboid c : cubes) {
            float t = c.ageNorm(nowMs);
            c.fillCenter(nowMs, ctr);
            // Colour slides from the birth tint to the base colour, and alpha falls as 1 − t², so
            // at half life alpha is 75% of its base.
            float r = Mth.lerp(t, birthR, baseR);
            float g = Mth.lerp(t, birthG, baseG);
            float b = Mth.lerp(t, birthB, baseB);
            float alpha = c.baseAlpha * (1f - t * t); // fade quadratically as it ages (mirrors exhaust particles)

            // Bits of v pick the sign on each local axis: bit 0 length, bit 1 width, bit 2 height,
            // matching the corner table below.
            for (int v = 0; v < 8; v++) {
                float sl = (v & 1) == 0 ? -c.halfL : c.halfL;
                float sw = (v & 2) == 0 ? -c.halfT : c.halfT;
                float sh = (v & 4) == 0 ? -c.halfT : c.halfT;
                vx[v] = ctr[0] + c.lx * sl + c.wx * sw + c.hx * sh;
                vy[v] = ctr[1] + c.ly * sl + c.wy * sw + c.hy * sh;
                vz[v] = ctr[2] + c.lz * sl + c.wz * sw + c.hz * sh;
            }
            // Vertices, not centres, are pulled toward the axis, so boxes past the limit are
            // flattened against it rather than removed.
            if (Float.isFinite(radiusLimit)) {
                clampFlameRadius(vx, vy, vz, nozX, nozY, nozZ, ex, ey, ez, radiusLimit);
            }

            // Box vertex corners (by local-axis sign combination):
            // v0=(-l,-w,-h) v1=(+l,-w,-h) v2=(-l,+w,-h) v3=(+l,+w,-h)
            // v4=(-l,-w,+h) v5=(+l,-w,+h) v6=(-l,+w,+h) v7=(+l,+w,+h)
            addBoxFace(vc, mat, vx, vy, vz, 0, 4, 5, 1, r, g, b, alpha); // -w
            // Only the four side faces are emitted; the two end caps along the length axis are not
            // drawn.
            addBoxFace(vc, mat, vx, vy, vz, 2, 3, 7, 6, r, g, b, alpha); // +w
            addBoxFace(vc, mat, vx, vy, vz, 0, 1, 3, 2, r, g, b, alpha); // -h
            addBoxFace(vc, mat, vx, vy, vz, 4, 6, 7, 5, r, g, b, alpha); // +h
        }
    }

    /**
     * Limits each vertex's distance from the axis line through the origin. The offset is split
     * into its part along the unit axis and the rest, and only the rest is scaled down to the
     * radius. A vertex 0.5 off axis with radius 0.4 is scaled by 0.8, and its axial position is
     * kept.
     */
    private static void clampFlameRadius(float[] vx, float[] vy, float[] vz,
                                         float originX, float originY, float originZ,
                                         float axisX, float axisY, float axisZ,
                                         float radius) {
        float radiusSq = radius * radius;
        for (int i = 0; i < 8; i++) {
            float dx = vx[i] - originX;
            float dy = vy[i] - originY;
            float dz = vz[i] - originZ;
            float axial = dx * axisX + dy * axisY + dz * axisZ;
            float radialX = dx - axial * axisX;
            float radialY = dy - axial * axisY;
            float radialZ = dz - axial * axisZ;
            float radialSq = radialX * radialX + radialY * radialY + radialZ * radialZ;
            if (radialSq <= radiusSq) continue;
            float scale = radius / (float) Math.sqrt(radialSq);
            vx[i] = originX + axial * axisX + radialX * scale;
            vy[i] = originY + axial * axisY + radialY * scale;
            vz[i] = originZ + axial * axisZ + radialZ * scale;
        }
    }

    /**
     * Records now as this position's last spawn time and returns the elapsed ms, limited to 0..50.
     * The first call for a position, or a clock that went backwards, gives 0, so that frame's
     * spawns are all born now.
     */
    private long temporalSpawnWindowMs(Map<Long, Long> lastSpawnMs, long posKey, long nowMs) {
        Long previous = lastSpawnMs.put(posKey, nowMs);
        if (previous == null || previous > nowMs) return 0L;
        return Math.min(MAX_TEMPORAL_SPAWN_SWEEP_MS, Math.max(0L, nowMs - previous));
    }

    /**
     * Stratified backdating: spawn index i of count gets a random fraction in [i/count,
     * (i+1)/count) of the window. With a 40 ms window and 10 spawns, index 3 is born 12–16 ms
     * before now, so its position and fade already show that age.
     */
    private static long temporalBirthMs(long nowMs, long spawnWindowMs,
                                        int index, int count,
                                        java.util.concurrent.ThreadLocalRandom rng) {
        if (spawnWindowMs <= 0L || count <= 0) return nowMs;
        double fraction = (index + rng.nextDouble()) / count;
        long ageMs = Math.round(spawnWindowMs * fraction);
        return nowMs - ageMs;
    }

    /** Emits the 4 vertices of one quad face of a box from pre-computed vertex arrays. */
    private static void addBoxFace(VertexConsumer vc, Matrix4f mat,
                                   float[] vx, float[] vy, float[] vz,
                                   int a, int b, int c, int d,
                                   float r, float g, float bv, float alpha) {
        vc.addVertex(mat, vx[a], vy[a], vz[a]).setColor(r, g, bv, alpha);
        vc.addVertex(mat, vx[b], vy[b], vz[b]).setColor(r, g, bv, alpha);
        vc.addVertex(mat, vx[c], vy[c], vz[c]).setColor(r, g, bv, alpha);
        vc.addVertex(mat, vx[d], vy[d], vz[d]).setColor(r, g, bv, alpha);
    }

    private static void addFlatQuad(VertexConsumer vc, Matrix4f mat,
                                    float cx, float cy, float cz,
                                    float ax, float ay, float az,
                                    float bx, float by, float bz,
                                    float r, float g, float bv, float alpha) {
        vc.addVertex(mat, cx - ax + bx, cy - ay + by, cz - az + bz).setColor(r, g, bv, alpha);
        vc.addVertex(mat, cx + ax + bx, cy + ay + by, cz + az + bz).setColor(r, g, bv, alpha);
        vc.addVertex(mat, cx + ax - bx, cy + ay - by, cz + az - bz).setColor(r, g, bv, alpha);
        vc.addVertex(mat, cx - ax - bx, cy - ay - by, cz - az - bz).setColor(r, g, bv, alpha);
    }

    /**
     * Spawns new exhaust particles each frame, drops expired ones, then draws the rest.
     */
    private void renderExhaustParticles(SmartVectorThrusterBlockEntity be, Direction facing,
                                        PoseStack poseStack, MultiBufferSource bufferSource,
                                        float throttle, Vector3f exhaustDir) {
        // Shorter overloads default the spawn to the block entity's particle offset along the axis
        // and the radius limit to infinity.
        renderExhaustParticles(be, facing, poseStack, bufferSource, throttle, exhaustDir, null);
    }

    private void renderExhaustParticles(SmartVectorThrusterBlockEntity be, Direction facing,
                                        PoseStack poseStack, MultiBufferSource bufferSource,
                                        float throttle, Vector3f exhaustDir, Vector3f spawnOverride) {
        renderExhaustParticles(be, facing, poseStack, bufferSource, throttle, exhaustDir,
                spawnOverride, Float.POSITIVE_INFINITY);
    }

    private void renderExhaustParticles(SmartVectorThrusterBlockEntity be, Direction facing,
                                        PoseStack poseStack, MultiBufferSource bufferSource,
                                        float throttle, Vector3f exhaustDir, Vector3f spawnOverride,
                                        float radiusLimit) {
        float ex = exhaustDir.x, ey = exhaustDir.y, ez = exhaustDir.z;
        float dirSq = ex * ex + ey * ey + ez * ez;
        if (dirSq < 1.0e-9f) return;
        float invDir = (float)(1.0 / Math.sqrt(dirSq));
        ex *= invDir;
        ey *= invDir;
        ez *= invDir;

        float spawnX, spawnY, spawnZ;
        if (spawnOverride != null) {
            spawnX = spawnOverride.x;
            spawnY = spawnOverride.y;
            spawnZ = spawnOverride.z;
        } else {
            // Fallback spawn as in the cone path, but using the particle spawn offset.
            float[] localThrustCenter = be.getLocalThrustCenterOffset();
            float[] localSpawn = be.getLocalParticleFlameSpawnOffset();
            float[] tcbo = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localThrustCenter, facing);
            float spawnDist = localSpawn[2] - localThrustCenter[2];
            spawnX = 0.5f + tcbo[0] + ex * spawnDist;
            spawnY = 0.5f + tcbo[1] + ey * spawnDist;
            spawnZ = 0.5f + tcbo[2] + ez * spawnDist;
        }

        float[] perp = scratchPerp;
        buildPerp(ex, ey, ez, perp);
        float p1x = perp[0], p1y = perp[1], p1z = perp[2];
        float p2x = perp[3], p2y = perp[4], p2z = perp[5];

        long posKey = be.getBlockPos().asLong();
        long nowMs  = System.currentTimeMillis();
        List<ExhaustParticle> particles = exhaustParticles.computeIfAbsent(posKey, k -> new java.util.ArrayList<>());
        particles.removeIf(p -> !p.alive(nowMs));

        // Unlike the cone, exhaust speed has no floor: the full length times multiplier times
        // throttle is covered in 250 ms. Seven blocks at multiplier 1 and full throttle gives
        // 0.028 blocks per ms, and zero throttle leaves the boxes in place.
        float lengthMultiplier = Mth.clamp(be.flameLengthMultiplier, 0f, MAX_FLAME_LENGTH_MULTIPLIER);
        if (lengthMultiplier <= 0f) return;
        float speedMs = maxFlameLengthBlocks(be) * lengthMultiplier * throttle / EXHAUST_LIFETIME_MS;
        float flameScale    = be.getFlameRadiusScale();
        float densityScale  = be.getFlameDensityScale();
        // Base count 5 scaled by the square of the radius scale and by density, at least 1; unlike
        // the cone, the length multiplier does not raise it.
        int genPerFrame = Math.max(1, Math.round(
                EXHAUST_GEN_PER_FRAME * flameScale * flameScale * densityScale));
        java.util.concurrent.ThreadLocalRandom rng = java.util.concurrent.ThreadLocalRandom.current();
        long spawnWindowMs = temporalSpawnWindowMs(lastExhaustSpawnMs, posKey, nowMs);

        for (int i = 0; i < genPerFrame; i++) {
            float offAngle = rng.nextFloat() * (float)(Math.PI * 2);
            // Spawn points scatter across the axis by up to 0.03 blocks times the radius scale.
            float offDist  = rng.nextFloat() * SPREAD * flameScale; // independent of density config
            float cosO = (float) Math.cos(offAngle);
            float sinO = (float) Math.sin(offAngle);
            float sx = spawnX + (p1x * cosO + p2x * sinO) * offDist;
            float sy = spawnY + (p1y * cosO + p2y * sinO) * offDist;
            float sz = spawnZ + (p1z * cosO + p2z * sinO) * offDist;

            // Each velocity component gets a random nudge of up to ±1% of the speed.
            float jitter = speedMs * 0.02f;
            float vx = ex * speedMs + (rng.nextFloat() - 0.5f) * jitter;
            float vy = ey * speedMs + (rng.nextFloat() - 0.5f) * jitter;
            float vz = ez * speedMs + (rng.nextFloat() - 0.5f) * jitter;

            // The random term is at most throttle, which the callers cap at 1, so the 1.5 floor
            // sets halfL and boxes are 3 blocks long.
            float halfL    = Math.max(EXHAUST_MIN_HALF_L, (0.5f + rng.nextFloat() * 0.5f) * throttle);
            // Half thickness is 0.088–0.176 times the radius scale; alpha is 0.70–0.90.
            float halfT    = (0.088f + rng.nextFloat() * 0.088f) * flameScale; // size independent of density config
            float baseA    = 0.70f + rng.nextFloat() * 0.20f;
            long birthMs = temporalBirthMs(nowMs, spawnWindowMs, i, genPerFrame, rng);

            // The birth centre is moved forward by halfL so the box's back face starts at the
            // spawn point. Boxes keep the shared exhaust axis and cross-section frame rather than
            // a tilted one.
            particles.add(new ExhaustParticle(sx + ex * halfL, sy + ey * halfL, sz + ez * halfL,
                    vx, vy, vz, ex, ey, ez,
                    p1x, p1y, p1z, p2x, p2y, p2z,
                    halfL, halfT, baseA, birthMs, EXHAUST_LIFETIME_MS));
        }
        if (particles.isEmpty()) return;

        // Base flame color from config (hex 0xRRGGBB), lightened toward white at birth.
        float baseR = ((be.flameColor >> 16) & 0xff) / 255f;
        float baseG = ((be.flameColor >>  8) & 0xff) / 255f;
        float baseB = ( be.flameColor        & 0xff) / 255f;
        float birthR = baseR + (1f - baseR) * 0.6f;
        float birthG = baseG + (1f - baseG) * 0.6f;
        float birthB = baseB + (1f - baseB) * 0.6f;

        // One cone buffer for all quads
        VertexConsumer vc = bufferSource.getBuffer(FlightRenderTypes.CONE_FLAME);
        Matrix4f mat = poseStack.last().pose();
        float[] ctr = scratchCenter;
        float[] vx = scratchVertexX;
        float[] vy = scratchVertexY;
        float[] vz = scratchVertexZ;

        for (ExhaustParticle p : particles) {
            float t = p.ageNorm(nowMs);
            p.fillCenter(nowMs, ctr);
            float r = Mth.lerp(t, birthR, baseR);
            float g = Mth.lerp(t, birthG, baseG);
            float b = Mth.lerp(t, birthB, baseB);
            float alpha = p.baseAlpha * (1f - t * t); // fade quadratically as it ages

            for (int v = 0; v < 8; v++) {
                float sl = (v & 1) == 0 ? -p.halfL : p.halfL;
                float sw = (v & 2) == 0 ? -p.halfT : p.halfT;
                float sh = (v & 4) == 0 ? -p.halfT : p.halfT;
                vx[v] = ctr[0] + p.lx * sl + p.wx * sw + p.hx * sh;
                vy[v] = ctr[1] + p.ly * sl + p.wy * sw + p.hy * sh;
                vz[v] = ctr[2] + p.lz * sl + p.wz * sw + p.hz * sh;
            }
            // The clamp is measured from the spawn point without the halfL shift, along the
            // normalized axis.
            if (Float.isFinite(radiusLimit)) {
                clampFlameRadius(vx, vy, vz, spawnX, spawnY, spawnZ, ex, ey, ez, radiusLimit);
            }

            addBoxFace(vc, mat, vx, vy, vz, 0, 4, 5, 1, r, g, b, alpha); // -w
            addBoxFace(vc, mat, vx, vy, vz, 2, 3, 7, 6, r, g, b, alpha); // +w
            addBoxFace(vc, mat, vx, vy, vz, 0, 1, 3, 2, r, g, b, alpha); // -h
            addBoxFace(vc, mat, vx, vy, vz, 4, 6, 7, 5, r, g, b, alpha); // +h
        }
    }
}
