/*
 * Draws the attitude-hold block as a two-axis gimbal: an optional shaft from the superclass, then
 * a tray turned about Z, a second tray turned about Z then X, and a wheel that also spins about Y
 * on top of both. Each frame the target up direction is taken into the block's local frame by the
 * inverse of its current orientation, eased from the last drawn direction, then taken into model
 * space by the inverse block-state rotation. The tray angles are solved from that vector. The
 * easing state lives in fields on the block entity, which these static helpers read and overwrite
 * on every render call.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeHoldBlock;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.ControllerOrientation;
import ace.flight.control.AttitudeHoldMode;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.ShaftRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class AttitudeHoldBlockEntityRenderer extends ShaftRenderer<AttitudeHoldBlockEntity> {
    private static final float DEG_TO_RAD = (float) Math.PI / 180.0F;
    // Pivot of the tray and wheel partial models, in block units.
    private static final float PIVOT_X = 0.5F;
    /**
     * 0.5 minus the 0.03125 drop applied in renderSafe equals this value, so with zero angles the
     * parts stay where they were modelled and every rotation turns about this point.
     */
    private static final float PIVOT_Y = 0.46875F;
    private static final float PIVOT_Z = 0.5F;
    /**
     * Easing rate per second: with one tick (0.05 s) between frames the blend is 1 - e^-0.3, about
     * 0.26 of the remaining angle.
     */
    private static final float GIMBAL_INTERPOLATION_RATE = 6.0F;
    /**
     * Frame gaps longer than this many ticks snap the tray to its target instead of easing.
     */
    private static final double MAX_INTERPOLATION_GAP_TICKS = 5.0D;

    public AttitudeHoldBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(AttitudeHoldBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Only the shaft depends on this flag; the tray and wheel below are drawn either way.
        if (blockEntity.shouldRenderShaft()) {
            super.renderSafe(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        }

        BlockState state = blockEntity.getBlockState();
        // Only states with the TOP property get the tray and wheel; others stop after the shaft.
        if (!state.hasProperty(AttitudeHoldBlock.TOP)) {
            return;
        }

        Quaternionf baseRotation = baseRotation(state);
        TrayAngles angles = trayAngles(blockEntity, baseRotation, partialTick);
        Quaternionf trayZRotation = new Quaternionf().rotateZ(angles.zRad());
        Quaternionf trayXRotation = new Quaternionf().rotateX(angles.xRad());
        Quaternionf wheelRotation = new Quaternionf().rotateY(wheelSpinRad(blockEntity, partialTick));

        // All three parts share one transform prefix: move to the block centre, apply the
        // block-state rotation, drop 1/32 block, then rotate. Each later part repeats its parent's
        // rotations first, so the X tray rides on the Z tray and the wheel rides on both.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.cutoutMipped());
        CachedBuffers.partial(FlightClientNeoForge.ATTITUDE_HOLD_TRAY_Z, state)
            .translate(0.5F, 0.5F, 0.5F)
            .rotate(baseRotation)
            .translate(0.0F, -0.03125F, 0.0F)
            .rotate(trayZRotation)
            .translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z)
            .light(packedLight)
            .renderInto(poseStack, buffer);

        CachedBuffers.partial(FlightClientNeoForge.ATTITUDE_HOLD_TRAY_X, state)
            .translate(0.5F, 0.5F, 0.5F)
            .rotate(baseRotation)
            .translate(0.0F, -0.03125F, 0.0F)
            .rotate(trayZRotation)
            .rotate(trayXRotation)
            .translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z)
            .light(packedLight)
            .renderInto(poseStack, buffer);

        CachedBuffers.partial(FlightClientNeoForge.ATTITUDE_HOLD_WHEEL, state)
            .translate(0.5F, 0.5F, 0.5F)
            .rotate(baseRotation)
            .translate(0.0F, -0.03125F, 0.0F)
            .rotate(trayZRotation)
            .rotate(trayXRotation)
            .rotate(wheelRotation)
            .translate(-PIVOT_X, -PIVOT_Y, -PIVOT_Z)
            .light(packedLight)
            .renderInto(poseStack, buffer);
    }

    /**
     * Solves the gimbal angles that carry model +Y onto the desired vector: turning up by X then Z
     * gives (-sin z·cos x, cos z·cos x, sin x), so x = asin(z) and z = atan2(-x, y). Desired
     * (0,0,1) gives x = 90° and z = 0; a near-zero vector leaves both trays level.
     */
    private static TrayAngles trayAngles(AttitudeHoldBlockEntity blockEntity, Quaternionf baseRotation, float partialTick) {
        Vector3f desired = desiredWheelUpInModelSpace(blockEntity, baseRotation, partialTick);
        if (desired.lengthSquared() < 1.0e-6F) {
            return new TrayAngles(0.0F, 0.0F);
        }
        desired.normalize();
        // The clamp keeps asin defined if rounding after normalize leaves z just past ±1.
        float xRad = (float) Math.asin(Mth.clamp(desired.z, -1.0F, 1.0F));
        float zRad = (float) Math.atan2(-desired.x, desired.y);
        return new TrayAngles(zRad, xRad);
    }

    /**
     * With no displayed attitude the world vector is used unchanged. Easing runs in the local
     * frame; only its result is moved into model space.
     */
    private static Vector3f desiredWheelUpInModelSpace(AttitudeHoldBlockEntity blockEntity, Quaternionf baseRotation,
                                                       float partialTick) {
        Vector3d targetUpWorld = targetUpWorld(blockEntity);
        Vector3d currentLocal = new Vector3d(targetUpWorld);
        if (blockEntity.hasDisplayedAttitude) {
            new Quaterniond(
                blockEntity.currentOrientationQx,
                blockEntity.currentOrientationQy,
                blockEntity.currentOrientationQz,
                blockEntity.currentOrientationQw
            ).normalize().conjugate().transform(currentLocal);
        }

        Vector3f modelSpace = new Vector3f((float) currentLocal.x, (float) currentLocal.y, (float) currentLocal.z);
        modelSpace = interpolateWheelUp(blockEntity, modelSpace, partialTick);
        new Quaternionf(baseRotation).conjugate().transform(modelSpace);
        return modelSpace;
    }

    /**
     * Calling this also advances the easing state. A near-zero target returns the last drawn
     * direction, or +Y, and leaves the state alone. The first call, or any call with no level,
     * snaps to target; with no level the time is stored as NaN, which forces another snap on the
     * next call.
     */
    private static Vector3f interpolateWheelUp(AttitudeHoldBlockEntity blockEntity, Vector3f target, float partialTick) {
        if (target.lengthSquared() < 1.0e-6F) {
            return blockEntity.hasRenderedWheelUp ? renderedWheelUp(blockEntity) : new Vector3f(0.0F, 1.0F, 0.0F);
        }
        target.normalize();

        if (!blockEntity.hasRenderedWheelUp || blockEntity.getLevel() == null) {
            storeRenderedWheelUp(blockEntity, target);
            blockEntity.hasRenderedWheelUp = true;
            blockEntity.lastWheelUpRenderTime = blockEntity.getLevel() == null
                ? Double.NaN
                : blockEntity.getLevel().getGameTime() + partialTick;
            return new Vector3f(target);
        }

        double now = blockEntity.getLevel().getGameTime() + partialTick;
        double elapsedTicks = now - blockEntity.lastWheelUpRenderTime;
        // A non-finite last time, a clock that went backwards, or a gap over five ticks snap to
        // target and restart timing from now.
        if (!Double.isFinite(blockEntity.lastWheelUpRenderTime)
            || elapsedTicks < 0.0D
            || elapsedTicks > MAX_INTERPOLATION_GAP_TICKS) {
            storeRenderedWheelUp(blockEntity, target);
            blockEntity.lastWheelUpRenderTime = now;
            return new Vector3f(target);
        }

        blockEntity.lastWheelUpRenderTime = now;
        float elapsedSeconds = (float) (elapsedTicks / 20.0D);
        // Independent of frame rate: two half-tick frames leave (1-b1)(1-b2) = e^-(rate × total
        // seconds) of the angle, the same as one full-tick frame.
        float blend = 1.0F - (float) Math.exp(-GIMBAL_INTERPOLATION_RATE * elapsedSeconds);
        Vector3f interpolated = slerpDirection(renderedWheelUp(blockEntity), target, Mth.clamp(blend, 0.0F, 1.0F));
        storeRenderedWheelUp(blockEntity, interpolated);
        return interpolated;
    }

    /**
     * Both arguments are normalized and then overwritten in place, so callers must pass vectors
     * they no longer need.
     */
    private static Vector3f slerpDirection(Vector3f from, Vector3f to, float blend) {
        from.normalize();
        to.normalize();
        float dot = Mth.clamp(from.dot(to), -1.0F, 1.0F);
        // Near-equal directions put sinAngle close to zero, so a normalized linear blend replaces
        // the division.
        if (dot > 0.9995F) {
            return from.lerp(to, blend).normalize();
        }
        if (dot < -0.9995F) {
            // The tray cannot meaningfully interpolate through a 180-degree
            // singularity, so rotate about a deterministic orthogonal axis.
            Vector3f orthogonal = Math.abs(from.x) < 0.9F
                ? new Vector3f(from).cross(1.0F, 0.0F, 0.0F)
                : new Vector3f(from).cross(0.0F, 1.0F, 0.0F);
            orthogonal.normalize();
            float angle = (float) Math.PI * blend;
            return from.mul((float) Math.cos(angle)).add(orthogonal.mul((float) Math.sin(angle))).normalize();
        }
        float angle = (float) Math.acos(dot);
        float sinAngle = (float) Math.sin(angle);
        // At blend 0 the weights are 1 and 0, and at blend 1 they are 0 and 1.
        float fromWeight = (float) Math.sin((1.0F - blend) * angle) / sinAngle;
        float toWeight = (float) Math.sin(blend * angle) / sinAngle;
        return from.mul(fromWeight).add(to.mul(toWeight)).normalize();
    }

    private static Vector3f renderedWheelUp(AttitudeHoldBlockEntity blockEntity) {
        return new Vector3f(
            blockEntity.renderedWheelUpX,
            blockEntity.renderedWheelUpY,
            blockEntity.renderedWheelUpZ
        );
    }

    private static void storeRenderedWheelUp(AttitudeHoldBlockEntity blockEntity, Vector3f direction) {
        blockEntity.renderedWheelUpX = direction.x;
        blockEntity.renderedWheelUpY = direction.y;
        blockEntity.renderedWheelUpZ = direction.z;
    }

    /**
     * Only HOLD_CURRENT and CUSTOM modes with a render target set aim at the target's rotated +Y;
     * every other case aims at world up.
     */
    private static Vector3d targetUpWorld(AttitudeHoldBlockEntity blockEntity) {
        boolean useTargetOrientation = blockEntity.mode == AttitudeHoldMode.HOLD_CURRENT
            || blockEntity.mode == AttitudeHoldMode.CUSTOM;
        if (useTargetOrientation && blockEntity.hasRenderTargetOrientation) {
            Vector3d up = new Vector3d(0.0D, 1.0D, 0.0D);
            new Quaterniond(
                blockEntity.renderTargetQx,
                blockEntity.renderTargetQy,
                blockEntity.renderTargetQz,
                blockEntity.renderTargetQw
            ).normalize().transform(up);
            return up;
        }
        return new Vector3d(0.0D, 1.0D, 0.0D);
    }

    /**
     * The angle comes from absolute game time, so it stays continuous across frames with no stored
     * state. kp clamped to 1..500 maps linearly to 16..256 rpm, and rpm × 0.3 is degrees per tick
     * at 20 ticks per second: kp 1 gives 4.8° per tick. Unpowered blocks, or any with no level,
     * hold the wheel at 0.
     */
    private static float wheelSpinRad(AttitudeHoldBlockEntity blockEntity, float partialTick) {
        if (!blockEntity.lastTotalPowered || blockEntity.getLevel() == null) {
            return 0.0F;
        }
        float kp = (float) Mth.clamp(blockEntity.kp, 1.0D, 500.0D);
        float rpm = 16.0F + (kp - 1.0F) * 0.48096192F;
        float ticks = blockEntity.getLevel().getGameTime() + partialTick;
        return ticks * rpm * 0.3F * DEG_TO_RAD;
    }

    /**
     * Columns right = front × top, top, and back = -front send model +X, +Y, +Z onto those axes;
     * front north with top up gives east and south, the identity. setFromNormalized needs
     * orthonormal columns, so front must be perpendicular to top.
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
        return new Quaternionf().setFromNormalized(transform);
    }

    private static Vector3f directionVector(Direction direction) {
        return new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    /**
     * Radians about Z then X, the order renderSafe applies them.
     */
    private record TrayAngles(float zRad, float xRad) {
    }
}
