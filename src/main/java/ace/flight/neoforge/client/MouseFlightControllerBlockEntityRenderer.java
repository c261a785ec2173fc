/*
 * Draws the mouse flight controller's two-axis tray gimbal and aircraft model so they show where
 * the mouse target lies relative to the current airframe. Each frame renderSafe builds the block's
 * base rotation from its front and top and gets the smoothed target rotation relative to the
 * airframe. It re-expresses that rotation in model space, then solves the tray's Z and X gimbal
 * angles and the aircraft's pivot height from it. Smoothing and gimbal-lock hysteresis keep their
 * state in fields on the block entity: the rendered target quaternion, the last render time, the
 * held tray Z and its lock flag. Each frame's result therefore depends on what the previous frame
 * stored.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeHoldBlock;
import ace.flight.block.ControllerOrientation;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.control.BodyForwardFacing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import org.joml.Vector3f;

/**
 * Renders the mouse flight controller's tray gimbal and aircraft model from cached partial models,
 * oriented toward the interpolated mouse target.
 */
public final class MouseFlightControllerBlockEntityRenderer
        extends DirectionalHalfShaftRenderer<MouseFlightControllerBlockEntity> {

    /**
     * Gimbal pivot in model pixels divided by 16. Its Y lies 1/32 below the block centre, matching
     * the -1/32 offset in renderSafe, so the tray translations cancel to zero when no rotation is
     * applied.
     */
    private static final float GIMBAL_PIVOT_X = 8f / 16f;
    private static final float GIMBAL_PIVOT_Y = 7.5f / 16f;
    private static final float GIMBAL_PIVOT_Z = 8f / 16f;
    /**
     * The aircraft's own rotation centre, used as its pivot at low tilt before dynamicPlanePivotY
     * blends it toward the gimbal pivot.
     */
    private static final float PLANE_CENTER_X = 8f / 16f;
    private static final float PLANE_CENTER_Y = 11.7f / 16f;
    private static final float PLANE_CENTER_Z = 8f / 16f;

    /**
     * Tilt range in radians over which the aircraft pivot moves from its centre to the gimbal
     * pivot.
     */
    private static final float PLANE_PIVOT_BLEND_START = (float) Math.toRadians(25.0);
    private static final float PLANE_PIVOT_BLEND_END = (float) Math.toRadians(55.0);
    /**
     * Per-second rate of the exponential smoothing. With a one-tick gap the blend factor is 1 -
     * exp(-8 * 0.05), about 0.33.
     */
    private static final float TARGET_INTERPOLATION_RATE = 8f;
    /**
     * Render-time gaps longer than this many game ticks snap to the target instead of smoothing.
     */
    private static final double MAX_INTERPOLATION_GAP_TICKS = 5.0;
    /**
     * Hysteresis band for tray Z: it locks at or below 0.01 and unlocks only at 0.02 or more. A
     * value such as 0.015 keeps whichever state it already had, so the tray does not flicker near
     * gimbal lock.
     */
    private static final float TRAY_Z_LOCK_HORIZONTAL = 0.01f;
    private static final float TRAY_Z_UNLOCK_HORIZONTAL = 0.02f;

    public MouseFlightControllerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(MouseFlightControllerBlockEntity be, float partialTicks, PoseStack poseStack,
                              MultiBufferSource buffer, int light, int overlay) {
        super.renderSafe(be, partialTicks, poseStack, buffer, light, overlay);
        BlockState state = be.getBlockState();
        // States without TOP get only the shaft drawn by super.
        if (!state.hasProperty(AttitudeHoldBlock.TOP)) return;

        Quaternionf base = baseRotation(state);
        Quaternionf bodyRotation = interpolatedRelativeBodyRotation(be, partialTicks);
        // Each partial is drawn after rotate(base), so the conjugate of base (its inverse, since
        // it is unit length) times the body rotation re-expresses the airframe-relative target in
        // the model's own axes.
        Quaternionf targetModelRotation = new Quaternionf(base)
                .conjugate().mul(bodyRotation).normalize();
        // The tray Z part is the outer ring and the X part the inner one. The same zRotation is
        // applied before xRotation in the X partial, so the inner ring inherits the outer angle.
        TrayAngles angles = trayAngles(be, targetModelRotation);
        Quaternionf zRotation = new Quaternionf().rotateZ(angles.zRad());
        Quaternionf xRotation = new Quaternionf().rotateX(angles.xRad());
        float planePivotY = dynamicPlanePivotY(targetModelRotation);
        VertexConsumer vc = buffer.getBuffer(RenderType.cutoutMipped());

        // Tray Z: base orientation, then the tray's rotation about Z.
        CachedBuffers.partial(FlightClientNeoForge.MOUSE_FLIGHT_TRAY_Z, state)
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(base)
                .translate(0f, -1f / 32f, 0f)
                .rotate(zRotation)
                .translate(-GIMBAL_PIVOT_X, -GIMBAL_PIVOT_Y, -GIMBAL_PIVOT_Z)
                .light(light).renderInto(poseStack, vc);

        // Tray X: nested local axes.
        CachedBuffers.partial(FlightClientNeoForge.MOUSE_FLIGHT_TRAY_X, state)
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(base)
                .translate(0f, -1f / 32f, 0f)
                .rotate(zRotation)
                .rotate(xRotation)
                .translate(-GIMBAL_PIVOT_X, -GIMBAL_PIVOT_Y, -GIMBAL_PIVOT_Z)
                .light(light).renderInto(poseStack, vc);

        // Airplane: base orientation plus the target rotation in model space.
        CachedBuffers.partial(FlightClientNeoForge.MOUSE_FLIGHT_PLANE, state)
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(base)
                .translate(0f, planePivotY - 0.5f, 0f)
                .rotate(targetModelRotation)
                .translate(-0.5f, -planePivotY, -0.5f)
                .light(light).renderInto(poseStack, vc);
    }

    /**
     * Moves the aircraft's pivot from its own center down to the gimbal pivot as it tilts from 25° to
     * 55°, with a smoothstep blend in between.
     */
    private static float dynamicPlanePivotY(Quaternionf targetModelRotation) {
        // Aircraft up expressed in model axes. A zero-length result, which only comes from a
        // degenerate quaternion, keeps the centre pivot.
        Vector3f bodyUpInLocalModel = targetModelRotation.transform(new Vector3f(0f, 1f, 0f));
        if (bodyUpInLocalModel.lengthSquared() < 1.0e-6f) return PLANE_CENTER_Y;
        bodyUpInLocalModel.normalize();
        // Angle between the aircraft's up and model up: 0 when level, π when inverted.
        float elevationRad = (float) Math.acos(Mth.clamp(bodyUpInLocalModel.y, -1f, 1f));
        float t = Mth.clamp((elevationRad - PLANE_PIVOT_BLEND_START)
                / (PLANE_PIVOT_BLEND_END - PLANE_PIVOT_BLEND_START), 0f, 1f);
        // Smoothstep. At 40° tilt t is 0.5 and stays 0.5, giving pivot Y (11.7 + 7.5) / 2 / 16 =
        // 0.6.
        t = t * t * (3f - 2f * t);
        return Mth.lerp(t, PLANE_CENTER_Y, GIMBAL_PIVOT_Y);
    }

    private static TrayAngles trayAngles(MouseFlightControllerBlockEntity be,
                                         Quaternionf bodyRotation) {
        Vector3f bodyUpInLocalModel = bodyRotation.transform(new Vector3f(0f, 1f, 0f));
        if (bodyUpInLocalModel.lengthSquared() < 1.0e-6f) {
            return new TrayAngles(be.renderedMouseTrayZ, 0f);
        }

        bodyUpInLocalModel.normalize();
        // With tray rotation Rz(φ)·Rx(θ) applied to (0,1,0), the result is (-cosθ·sinφ, cosθ·cosφ,
        // sinθ). Hence θ = asin(z) and φ = atan2(-x, y).
        float xRad = (float) Math.asin(Mth.clamp(bodyUpInLocalModel.z, -1f, 1f));
        // horizontal equals cosθ. Near zero the up vector points along ±Z, φ is undefined (gimbal
        // lock), and stableTrayZ holds its previous value.
        float horizontal = Mth.sqrt(bodyUpInLocalModel.x * bodyUpInLocalModel.x
                + bodyUpInLocalModel.y * bodyUpInLocalModel.y);
        float solvedZ = (float) Math.atan2(-bodyUpInLocalModel.x, bodyUpInLocalModel.y);
        float zRad = stableTrayZ(be, horizontal, solvedZ);
        return new TrayAngles(zRad, xRad);
    }

    private static float stableTrayZ(MouseFlightControllerBlockEntity be, float horizontal,
                                     float solvedZ) {
        // First call: Z starts at 0 when already inside the unlock band, otherwise at the solved
        // angle.
        if (!be.hasRenderedMouseTrayZ) {
            boolean locked = horizontal < TRAY_Z_UNLOCK_HORIZONTAL;
            be.renderedMouseTrayZ = locked ? 0f : solvedZ;
            be.hasRenderedMouseTrayZ = true;
            be.renderedMouseTrayZLocked = locked;
            return be.renderedMouseTrayZ;
        }

        // A locked tray keeps its stored Z until horizontal reaches the unlock threshold. An
        // unlocked one keeps tracking until horizontal falls to the lock threshold.
        if (be.renderedMouseTrayZLocked) {
            if (horizontal < TRAY_Z_UNLOCK_HORIZONTAL) return be.renderedMouseTrayZ;
            be.renderedMouseTrayZLocked = false;
        } else if (horizontal <= TRAY_Z_LOCK_HORIZONTAL) {
            be.renderedMouseTrayZLocked = true;
            return be.renderedMouseTrayZ;
        }

        // Shortest signed delta prevents a -π/+π sign flip across the singularity.
        float delta = wrapRadians(solvedZ - be.renderedMouseTrayZ);
        be.renderedMouseTrayZ = wrapRadians(be.renderedMouseTrayZ + delta);
        return be.renderedMouseTrayZ;
    }

    private static float wrapRadians(float radians) {
        // Java % keeps the dividend's sign, giving a value in (-2π, 2π), which the branches shift
        // into (-π, π]. For example 4 becomes about -2.28, and -π becomes π.
        float wrapped = radians % ((float) Math.PI * 2f);
        if (wrapped <= -Math.PI) wrapped += (float) Math.PI * 2f;
        else if (wrapped > Math.PI) wrapped -= (float) Math.PI * 2f;
        return wrapped;
    }

    /**
     * Smoothly interpolates the target's orientation relative to the current airframe, snapping to
     * the target when there is no usable previous render time.
     */
    private static Quaternionf interpolatedRelativeBodyRotation(MouseFlightControllerBlockEntity be,
                                                               float partialTicks) {
        Quaternionf renderTarget = renderRelativeBodyRotation(be);
        // No earlier stored orientation, or no level to read time from: snap to the target.
        if (!be.hasRenderedMouseTargetOrientation || be.getLevel() == null) {
            return initializeRenderedTarget(be, renderTarget, partialTicks);
        }

        double now = be.getLevel().getGameTime() + partialTicks;
        double gap = now - be.lastMouseTargetRenderTime;
        // A NaN last time, stored when there was no level, makes gap NaN, and NaN fails both
        // comparisons, so it needs its own check. Negative or over-long gaps also snap.
        if (!Double.isFinite(be.lastMouseTargetRenderTime)
                || gap < 0.0 || gap > MAX_INTERPOLATION_GAP_TICKS) {
            return initializeRenderedTarget(be, renderTarget, partialTicks);
        }
        be.lastMouseTargetRenderTime = now;

        Quaternionf rendered = renderedTarget(be);
        // q and -q are the same rotation. Flipping the target into the rendered one's hemisphere
        // makes slerp take the shorter arc.
        if (rendered.dot(renderTarget) < 0f) {
            renderTarget.set(-renderTarget.x, -renderTarget.y, -renderTarget.z, -renderTarget.w);
        }
        // The gap is in ticks, and dividing by 20 turns it into seconds. The exponential form
        // makes the result independent of frame rate: two half-tick steps leave exp(-0.2)² =
        // exp(-0.4) of the error, the same as one full tick. A zero gap gives alpha 0 and no
        // movement.
        float alpha = 1f - (float) Math.exp(-TARGET_INTERPOLATION_RATE * (float) (gap / 20.0));
        rendered.slerp(renderTarget, Mth.clamp(alpha, 0f, 1f)).normalize();
        storeRenderedTarget(be, rendered);
        return rendered;
    }

    private static Quaternionf renderRelativeBodyRotation(MouseFlightControllerBlockEntity be) {
        Quaterniond current = currentOrientation(be);
        Quaterniond targetWorld;
        // The stored target is already in world axes. Without one, the target is the airframe
        // turned about its own Y to the neutral nose direction, because rotateY post-multiplies.
        if (be.hasMouseRenderTargetOrientation) {
            targetWorld = normalizedOrIdentity(new Quaterniond(be.mouseRenderTargetQx,
                    be.mouseRenderTargetQy, be.mouseRenderTargetQz, be.mouseRenderTargetQw));
        } else {
            targetWorld = new Quaterniond(current)
                    .rotateY(neutralNoseYaw(be.bodyForwardFacing));
        }
        // current is unit length, so its conjugate is its inverse and this gives the target in
        // airframe axes.
        Quaterniond relative = new Quaterniond(current).conjugate().mul(targetWorld).normalize();
        return new Quaternionf((float) relative.x, (float) relative.y, (float) relative.z,
                (float) relative.w);
    }

    private static Quaterniond currentOrientation(MouseFlightControllerBlockEntity be) {
        return normalizedOrIdentity(new Quaterniond(be.currentOrientationQx,
                be.currentOrientationQy, be.currentOrientationQz, be.currentOrientationQw));
    }

    private static Quaterniond normalizedOrIdentity(Quaterniond quaternion) {
        // Non-finite or near-zero components become identity instead of being normalised into NaN.
        if (!quaternion.isFinite() || quaternion.lengthSquared() < 1.0e-12) {
            return new Quaterniond();
        }
        return quaternion.normalize();
    }

    private static double neutralNoseYaw(BodyForwardFacing facing) {
        // A positive angle about +Y turns -Z (north) toward -X (west), hence WEST is +π/2 and EAST
        // -π/2. As a switch expression over an enum, it must cover every constant, so a new
        // constant needs a case here.
        return switch (facing) {
            case NORTH -> 0.0;
            case EAST -> -Math.PI / 2.0;
            case SOUTH -> Math.PI;
            case WEST -> Math.PI / 2.0;
        };
    }

    private static Quaternionf renderedTarget(MouseFlightControllerBlockEntity be) {
        return new Quaternionf(be.renderedMouseTargetQx, be.renderedMouseTargetQy,
                be.renderedMouseTargetQz, be.renderedMouseTargetQw).normalize();
    }

    private static Quaternionf initializeRenderedTarget(
            MouseFlightControllerBlockEntity be, Quaternionf renderTarget, float partialTicks) {
        storeRenderedTarget(be, renderTarget);
        be.hasRenderedMouseTargetOrientation = true;
        // NaN here forces the next frame to snap again through the isFinite check.
        be.lastMouseTargetRenderTime = be.getLevel() == null
                ? Double.NaN
                : be.getLevel().getGameTime() + partialTicks;
        return new Quaternionf(renderTarget);
    }

    private static void storeRenderedTarget(MouseFlightControllerBlockEntity be,
                                            Quaternionf target) {
        be.renderedMouseTargetQx = target.x;
        be.renderedMouseTargetQy = target.y;
        be.renderedMouseTargetQz = target.z;
        be.renderedMouseTargetQw = target.w;
    }

    private static Quaternionf baseRotation(BlockState state) {
        Vector3f front = directionVector(ControllerOrientation.modelFront(state, Direction.NORTH));
        Vector3f top = directionVector(ControllerOrientation.top(state));
        // front × top gives right. For example front north (0,0,-1) and top up (0,1,0) give east
        // (1,0,0), and the matrix is the identity.
        Vector3f right = new Vector3f(front).cross(top);
        Vector3f back = new Vector3f(front).negate();
        // Columns map model X, Y, Z to right, top, back, so the model's -Z front points at the
        // block's front. setFromNormalized needs these to be orthonormal, which requires front and
        // top to be perpendicular.
        Matrix3f matrix = new Matrix3f()
                .setColumn(0, right)
                .setColumn(1, top)
                .setColumn(2, back);
        return new Quaternionf().setFromNormalized(matrix);
    }

    private static Vector3f directionVector(Direction direction) {
        return new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    /**
     * Tray angles in radians: Z for the outer ring, X for the inner.
     */
    private record TrayAngles(float zRad, float xRad) {
    }
}
