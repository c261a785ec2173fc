/*
 * Draws the altitude hold block's moving parts over the half shaft drawn by the superclass: a
 * yaw-only tray, a second tray that also tilts, and a crystal that slides along the tilted tray's
 * own Y axis. A base rotation is built from the block state, and world up is brought into that
 * model frame. If a containing sub-level is found, its body up is used instead of world up. That
 * up vector is split into a yaw and a tilt that keep the trays level. The yaw and the crystal
 * offset are eased frame by frame. Their progress is written back into fields on the block entity,
 * so each render call reads and updates that shared state.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AltitudeHoldBlock;
import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.ControllerOrientation;
import ace.flight.physics.AttitudeTargetUtil;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class AltitudeHoldBlockEntityRenderer extends DirectionalHalfShaftRenderer<AltitudeHoldBlockEntity> {
    private static final float PIVOT_X = 0.5f;
    /**
     * The point the parts turn about, in block units; with an identity base rotation it maps back
     * onto itself in transformedPart, so rotations happen around it.
     */
    private static final float PIVOT_Y = 10.0f / 16.0f;
    private static final float PIVOT_Z = 0.5f;
    /**
     * Crystal travel at full-scale error, 2.3 sixteenths of a block, reached once the altitude
     * error is MAX_ALTITUDE_ERROR blocks or more.
     */
    private static final float MAX_CRYSTAL_OFFSET = 2.3f / 16.0f;
    private static final float MIN_CRYSTAL_SPEED = 1.0f / 8.0f;
    /**
     * Crystal speeds in blocks per second; the gain kp picks a value between these two.
     */
    private static final float MAX_CRYSTAL_SPEED = 10.0f / 16.0f;
    private static final double MAX_ALTITUDE_ERROR = 10.0d;
    /**
     * Hysteresis on the horizontal part of up: the yaw locks at 0.01 or less and unlocks only at
     * 0.02 or more, so values in between keep the current state instead of flickering near the
     * axis where yaw is undefined.
     */
    private static final float GIMBAL_Y_LOCK_HORIZONTAL = 0.01f;
    private static final float GIMBAL_Y_UNLOCK_HORIZONTAL = 0.02f;
    /**
     * One full turn per second; wrapRadians also uses it as 2π.
     */
    private static final float MAX_GIMBAL_Y_SPEED = (float) (Math.PI * 2.0d);

    public AltitudeHoldBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(
        AltitudeHoldBlockEntity blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay
    ) {
        super.renderSafe(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);

        BlockState state = blockEntity.getBlockState();
        // Without TOP, only the half shaft is drawn.
        if (!state.hasProperty(AltitudeHoldBlock.TOP)) {
            return;
        }

        Quaternionf baseRotation = baseRotation(state);
        GimbalAngles angles = gimbalAngles(blockEntity, baseRotation, partialTick);
        // The yaw is shared by all three parts; the tilt applies only to the Z tray and the
        // crystal.
        Quaternionf trayYRotation = new Quaternionf().rotateY(angles.yRad());
        Quaternionf trayZRotation = new Quaternionf().rotateZ(angles.zRad());
        float crystalOffset = animateCrystalOffset(blockEntity, partialTick);
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.cutoutMipped());

        transformedPart(FlightClientNeoForge.ALTITUDE_HOLD_TRAY_Y, state, baseRotation, trayYRotation, null, 0.0f)
            .light(packedLight)
            .renderInto(poseStack, buffer);
        transformedPart(FlightClientNeoForge.ALTITUDE_HOLD_TRAY_Z, state, baseRotation, trayYRotation, trayZRotation, 0.0f)
            .light(packedLight)
            .renderInto(poseStack, buffer);

        // Variant 1 selects the second crystal model; any other value uses the first.
        transformedPart(
            blockEntity.crystalModelVariant == 1
                ? FlightClientNeoForge.ALTITUDE_HOLD_CRYSTAL_2
                : FlightClientNeoForge.ALTITUDE_HOLD_CRYSTAL,
            state,
            baseRotation,
            trayYRotation,
            trayZRotation,
            crystalOffset
        )
            .light(packedLight)
            .renderInto(poseStack, buffer);
    }

    private static SuperByteBuffer transformedPart(
        PartialModel model,
        BlockState state,
        Quaternionf baseRotation,
        Quaternionf trayYRotation,
        Quaternionf trayZRotation,
        float localYOffset
    ) {
        // Vertices take these steps in reverse order: pivot moved to the origin, shifted along the
        // tray's Y, tilted, yawed, lifted 0.125, base-rotated, then moved to the block centre. For
        // example, the pivot (0.5, 0.625, 0.5) goes to the origin, stays there through the
        // rotations, becomes (0, 0.125, 0) and ends at (0.5, 0.625, 0.5).
        SuperByteBuffer buffer = CachedBuffers.partial(model, state)
            .translate(0.5f, 0.5f, 0.5f)
            .rotate(baseRotation)
            .translate(0.0f, 0.125f, 0.0f)
            .rotate(trayYRotation);
        // A null tilt is passed for the Y tray, which only yaws.
        if (trayZRotation != null) {
            buffer.rotate(trayZRotation);
        }
        return buffer
            .translate(0.0f, localYOffset, 0.0f)
            .translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
    }

    /**
     * Chooses the angles so that rotateY(yaw)·rotateZ(tilt) carries model +Y onto up; for example,
     * up (0, 0, 1) gives a yaw of π/2 and a tilt of π/2.
     */
    private static GimbalAngles gimbalAngles(
        AltitudeHoldBlockEntity blockEntity,
        Quaternionf baseRotation,
        float partialTick
    ) {
        Vector3f up = worldUpInModelSpace(blockEntity, baseRotation);
        // A near-zero up vector keeps the last yaw with no tilt.
        if (up.lengthSquared() < 1.0E-6f) {
            return new GimbalAngles(blockEntity.renderedGimbalY, 0.0f);
        }
        up.normalize();
        // Because up is a unit vector, this is the sine of the tilt.
        float horizontal = Mth.sqrt(up.x * up.x + up.z * up.z);
        float yRad = animateGimbalY(
            blockEntity,
            horizontal,
            (float) Math.atan2(up.z, -up.x),
            partialTick
        );
        float zRad = (float) Math.atan2(horizontal, up.y);
        return new GimbalAngles(yRad, zRad);
    }

    /**
     * Steps the rendered yaw toward solvedY along the shorter way, at no more than
     * MAX_GIMBAL_Y_SPEED per second; now is NaN when there is no level.
     */
    private static float animateGimbalY(
        AltitudeHoldBlockEntity blockEntity,
        float horizontal,
        float solvedY,
        float partialTick
    ) {
        Level level = blockEntity.getLevel();
        double now = level == null ? Double.NaN : level.getGameTime() + partialTick;
        // The first call snaps to the solved yaw, or to 0 and locked when up is too close to
        // vertical to give a yaw.
        if (!blockEntity.hasRenderedGimbalY) {
            boolean singular = horizontal < GIMBAL_Y_UNLOCK_HORIZONTAL;
            blockEntity.renderedGimbalY = singular ? 0.0f : solvedY;
            blockEntity.hasRenderedGimbalY = true;
            blockEntity.renderedGimbalYLocked = singular;
            blockEntity.lastGimbalRenderTime = now;
            return blockEntity.renderedGimbalY;
        }

        // While locked, the yaw is held until the horizontal part reaches 0.02; while unlocked, it
        // locks once that part drops to 0.01 or less.
        if (blockEntity.renderedGimbalYLocked) {
            if (horizontal < GIMBAL_Y_UNLOCK_HORIZONTAL) {
                blockEntity.lastGimbalRenderTime = now;
                return blockEntity.renderedGimbalY;
            }
            blockEntity.renderedGimbalYLocked = false;
        } else if (horizontal <= GIMBAL_Y_LOCK_HORIZONTAL) {
            blockEntity.renderedGimbalYLocked = true;
            blockEntity.lastGimbalRenderTime = now;
            return blockEntity.renderedGimbalY;
        }

        // Wrapping picks the shorter turn: solved 3.0 and rendered -3.0 differ by 6.0, which wraps
        // to about -0.283.
        float delta = wrapRadians(solvedY - blockEntity.renderedGimbalY);
        // If the time is unknown or went backwards, the clock is reset and the yaw is held.
        if (!Double.isFinite(now) || !Double.isFinite(blockEntity.lastGimbalRenderTime) || now < blockEntity.lastGimbalRenderTime) {
            blockEntity.lastGimbalRenderTime = now;
            return blockEntity.renderedGimbalY;
        }

        // Game time is in ticks at 20 per second, and gaps are capped at 5 ticks (0.25 s), so one
        // frame moves the yaw by at most π/2.
        float elapsedSeconds = (float) (Mth.clamp(now - blockEntity.lastGimbalRenderTime, 0.0d, 5.0d) / 20.0d);
        blockEntity.lastGimbalRenderTime = now;
        float maxStep = MAX_GIMBAL_Y_SPEED * elapsedSeconds;
        blockEntity.renderedGimbalY += Mth.clamp(delta, -maxStep, maxStep);
        blockEntity.renderedGimbalY = wrapRadians(blockEntity.renderedGimbalY);
        return blockEntity.renderedGimbalY;
    }

    /**
     * Java's % keeps the dividend's sign, giving (-2π, 2π); one shift lands in (-π, π], e.g. 4.0
     * becomes about -2.283.
     */
    private static float wrapRadians(float angle) {
        float twoPi = MAX_GIMBAL_Y_SPEED;
        angle %= twoPi;
        if (angle <= -Math.PI) {
            angle += twoPi;
        } else if (angle > Math.PI) {
            angle -= twoPi;
        }
        return angle;
    }

    /**
     * The conjugate of the unit base rotation is its inverse; it is applied to a copy, so the
     * caller's quaternion is left as it was.
     */
    private static Vector3f worldUpInModelSpace(AltitudeHoldBlockEntity blockEntity, Quaternionf baseRotation) {
        Vector3d localUp = new Vector3d(0.0d, 1.0d, 0.0d);
        Level level = blockEntity.getLevel();
        if (level != null) {
            try {
                Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, blockEntity.getBlockPos(), blockEntity);
                localUp = AttitudeTargetUtil.rotateRenderWorldToBody(subLevel, localUp);
            } catch (Throwable ignored) {
                // Any failure here falls back to plain world up.
            }
        }

        Vector3f modelUp = new Vector3f((float) localUp.x, (float) localUp.y, (float) localUp.z);
        new Quaternionf(baseRotation).conjugate().transform(modelUp);
        return modelUp;
    }

    /**
     * With no level, the target is returned directly; otherwise the stored offset is moved toward
     * the target at a speed set by kp.
     */
    private static float animateCrystalOffset(AltitudeHoldBlockEntity blockEntity, float partialTick) {
        float targetOffset = targetCrystalOffset(blockEntity);
        Level level = blockEntity.getLevel();
        if (level == null) {
            return targetOffset;
        }

        double now = level.getGameTime() + partialTick;
        // If the stored time is not finite or lies ahead of now, the clock is reset and the
        // current offset is kept.
        if (!Double.isFinite(blockEntity.lastCrystalRenderTime) || now < blockEntity.lastCrystalRenderTime) {
            blockEntity.lastCrystalRenderTime = now;
            return blockEntity.renderedCrystalOffset;
        }

        float elapsedSeconds = (float) (Mth.clamp(now - blockEntity.lastCrystalRenderTime, 0.0d, 5.0d) / 20.0d);
        blockEntity.lastCrystalRenderTime = now;
        // kp of 0 or less gives 1/8 block/s and kp of 20 or more gives 10/16 block/s; kp 10 gives
        // pFactor 0.5 and a speed of 0.375 block/s.
        float pFactor = (float) Mth.clamp(blockEntity.kp / 20.0d, 0.0d, 1.0d);
        float speed = Mth.lerp(pFactor, MIN_CRYSTAL_SPEED, MAX_CRYSTAL_SPEED);
        // The offset moves by at most speed × elapsed seconds toward the target.
        blockEntity.renderedCrystalOffset = Mth.approach(
            blockEntity.renderedCrystalOffset,
            targetOffset,
            speed * elapsedSeconds
        );
        return blockEntity.renderedCrystalOffset;
    }

    /**
     * Returns 0 unless the controller is active with finite readings; otherwise it is linear in
     * the error. For example, target 105 at altitude 100 gives an error of 5, so 0.5 × 2.3/16 ≈
     * 0.072.
     */
    private static float targetCrystalOffset(AltitudeHoldBlockEntity blockEntity) {
        if (
            !blockEntity.lastActive
                || !blockEntity.hasDisplayedAltitude
                || !Double.isFinite(blockEntity.displayedAltitude)
                || !Double.isFinite(blockEntity.displayedTargetAltitude)
        ) {
            return 0.0f;
        }

        double error = blockEntity.displayedTargetAltitude - blockEntity.displayedAltitude;
        return (float) (Mth.clamp(error / MAX_ALTITUDE_ERROR, -1.0d, 1.0d) * MAX_CRYSTAL_OFFSET);
    }

    /**
     * The columns map model X, Y and Z to right, top and back. A front of north with a top of up
     * gives a right of (1, 0, 0), so the matrix is the identity. The FACING yaw is then applied in
     * the model frame first.
     */
    private static Quaternionf baseRotation(BlockState state) {
        Vector3f front = directionVector(ControllerOrientation.modelFront(state, Direction.NORTH));
        Vector3f top = directionVector(ControllerOrientation.top(state));
        Vector3f right = new Vector3f(front).cross(top);
        Vector3f back = new Vector3f(front).negate();
        Matrix3f transform = new Matrix3f()
            .setColumn(0, right)
            .setColumn(1, top)
            .setColumn(2, back);
        return new Quaternionf().setFromNormalized(transform).rotateY(modelEastYaw(state));
    }

    /**
     * EAST gives 0, NORTH π/2, SOUTH -π/2 and WEST π; a state without FACING gives 0, and a
     * vertical value throws.
     */
    private static float modelEastYaw(BlockState state) {
        if (!state.hasProperty(AltitudeHoldBlock.FACING)) {
            return 0.0f;
        }
        return switch (state.getValue(AltitudeHoldBlock.FACING)) {
            case NORTH -> (float) (Math.PI / 2.0d);
            case SOUTH -> (float) (-Math.PI / 2.0d);
            case WEST -> (float) Math.PI;
            case EAST -> 0.0f;
            default -> throw new IllegalArgumentException("Altitude hold facing must be horizontal");
        };
    }

    private static Vector3f directionVector(Direction direction) {
        return new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    private record GimbalAngles(float yRad, float zRad) {
    }
}
