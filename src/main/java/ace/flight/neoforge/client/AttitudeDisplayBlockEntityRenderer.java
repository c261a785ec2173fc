/*
 * Draws an attitude display above its block as line geometry: a square grid of nine lines each way
 * and three arrowed body axes, each part switched on or off by a flag on the block entity. render
 * either draws straight away or, when the block sits on a sub-level, records the current
 * model-view matrix in AttitudeDisplaySubLevelCache, and renderDisplay is the shared drawing entry
 * point for both paths. The orientation comes from AttitudeTargetUtil; the grid is drawn under its
 * inverse, while the axes multiply it back in. Every segment goes through drawLine, which writes
 * two vertices with a direction normal into the lines buffer.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeDisplayClientInstances;
import ace.flight.physics.AttitudeTargetUtil;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

public class AttitudeDisplayBlockEntityRenderer implements BlockEntityRenderer<AttitudeDisplayBlockEntity> {
    private static final float DEFAULT_PROJECTION_HEIGHT = 1.25F;
    /**
     * Half-width of the grid: each grid line runs from -1.55 to 1.55, a 3.1 block span.
     */
    private static final float HORIZON_RADIUS = 1.55F;
    /**
     * Gap between parallel grid lines; with four lines on each side of the centre, the outermost
     * sit at ±1.4, inside the 1.55 radius.
     */
    private static final float HORIZON_STEP = 0.35F;
    private static final int HORIZON_LINE_COUNT = 4;
    private static final float AXIS_LENGTH = 1.15F;
    /**
     * Arrowhead strokes start 0.20 back from the tip (at 0.95) and 0.10 off the shaft in each
     * perpendicular direction.
     */
    private static final float AXIS_ARROW_LENGTH = 0.20F;
    private static final float AXIS_ARROW_WIDTH = 0.10F;
    /**
     * Added to the Y of both ends of every axis segment, so all three axes are raised this much
     * along the local Y, including the Y axis itself.
     */
    private static final float AXIS_LIFT = 0.035F;

    public AttitudeDisplayBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            AttitudeDisplayBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        AttitudeDisplayClientInstances.add(blockEntity);

        // A display on a sub-level is drawn once, after the world, from the matrix cached here.
        if (!cacheSubLevel(blockEntity, poseStack)) {
            // Not on a sub-level and no live cached one, so the display is drawn now in the
            // ordinary block-entity pass.
            renderDisplay(blockEntity, poseStack, bufferSource);
        }
    }

    /** Draws the grid and axes at the pose's block position; the after-world pass calls it too. */
    static void renderDisplay(AttitudeDisplayBlockEntity blockEntity, PoseStack poseStack, MultiBufferSource bufferSource) {
        // With both parts off, nothing is pushed or fetched and the orientation lookup is skipped.
        if (!blockEntity.showGroundPlane && !blockEntity.showAxes) {
            return;
        }

        Quaterniond orientation = resolveOrientation(blockEntity);
        float projHeight = (float) AttitudeDisplayBlockEntity.normalizeDisplayHeight(blockEntity.displayHeight);

        poseStack.pushPose();

        // Moves to the horizontal centre of the block and up by the normalized display height, so
        // both parts are centred there.
        poseStack.translate(0.5, (double) projHeight, 0.5);

        // Rotates by the inverse orientation; the grid keeps this rotation, and its height offset
        // below is applied along this rotated Y.
        poseStack.mulPose(inverseQuaternion(orientation));

        if (blockEntity.showGroundPlane) {
            float gpHeight = (float) AttitudeDisplayBlockEntity.normalizeGroundPlaneHeight(
                    blockEntity.groundPlaneHeight);
            // Nested push so the ground-plane height offset does not carry over into the axes.
            poseStack.pushPose();
            poseStack.translate(0.0F, gpHeight, 0.0F);
            VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
            renderHorizon(poseStack, lines);
            poseStack.popPose();
        }

        if (blockEntity.showAxes) {
            poseStack.pushPose();
            // Multiplying the orientation back in cancels the inverse above, so the axes are drawn
            // in the block's pose frame with no net rotation.
            poseStack.mulPose(toQuaternion(orientation));
            VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
            renderAxes(poseStack, lines);
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(AttitudeDisplayBlockEntity blockEntity) {
        // Off-screen rendering together with the infinite box keeps the frustum check from
        // skipping this renderer, since the projection can reach well beyond the block's own cube
        // and render is also where the sub-level matrix is cached.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(AttitudeDisplayBlockEntity blockEntity) {
        return AABB.INFINITE;
    }

    /**
     * Records the full model-view matrix at this block's render position. It is the global
     * model-view multiplied by the current pose, copied into a new matrix so neither source is
     * changed. Returns whether the display is on a sub-level and so was cached.
     */
    private static boolean cacheSubLevel(AttitudeDisplayBlockEntity blockEntity, PoseStack poseStack) {
        Matrix4f glMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f blockRenderMV = glMV.mul(poseStack.last().pose(), new Matrix4f());

        // A sub-level found now wins, and its entry is overwritten with this frame's matrix.
        ClientSubLevel cs = ClientSubLevelResolver.resolve(blockEntity);
        if (cs != null) {
            AttitudeDisplaySubLevelCache.update(blockEntity, cs, blockRenderMV);
            return true;
        } else {
            // When resolution fails, a cached sub-level that has not been removed is kept with the
            // fresh matrix, so a display already tracked stays in the after-world pass instead of
            // switching back to direct drawing.
            AttitudeDisplaySubLevelCache.Entry existing = AttitudeDisplaySubLevelCache.get(blockEntity);
            if (existing != null && !existing.subLevel().isRemoved()) {
                AttitudeDisplaySubLevelCache.update(blockEntity, existing.subLevel(), blockRenderMV);
                return true;
            }
        }
        // No sub-level now or earlier, so the caller draws directly.
        return false;
    }

    private static Quaterniond resolveOrientation(AttitudeDisplayBlockEntity blockEntity) {
        // Any Throwable from the lookup falls back to an identity quaternion, so the display
        // renders unrotated instead of the error propagating out of the renderer.
        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                    blockEntity.getLevel(),
                    blockEntity.getBlockPos(),
                    blockEntity
            );
            return AttitudeTargetUtil.getRenderOrientation(subLevel);
        } catch (Throwable ignored) {
            return new Quaterniond();
        }
    }

    private static void renderHorizon(PoseStack poseStack, VertexConsumer lines) {
        // The nine values of i from -4 to 4 give offsets -1.4, -1.05, …, 1.4; each draws one line
        // along X and one along Z at that offset, 18 segments in all, flat at local y = 0.
        for (int i = -HORIZON_LINE_COUNT; i <= HORIZON_LINE_COUNT; i++) {
            float offset = i * HORIZON_STEP;
            // The two centre lines (i = 0) are drawn at 0.92 alpha to mark the cross; the rest are
            // fainter at 0.42.
            float alpha = i == 0 ? 0.92F : 0.42F;

            drawLine(poseStack, lines, -HORIZON_RADIUS, 0.0F, offset, HORIZON_RADIUS, 0.0F, offset,
                    1.0F, 0.66F, 0.10F, alpha);
            drawLine(poseStack, lines, offset, 0.0F, -HORIZON_RADIUS, offset, 0.0F, HORIZON_RADIUS,
                    1.0F, 0.66F, 0.10F, alpha);
        }
    }

    private static void renderAxes(PoseStack poseStack, VertexConsumer lines) {
        // X is red, Y green and Z blue; each is a shaft from the origin plus a four-stroke
        // arrowhead.
        renderXAxis(poseStack, lines);
        renderYAxis(poseStack, lines);
        renderZAxis(poseStack, lines);
    }

    private static void renderXAxis(PoseStack poseStack, VertexConsumer lines) {
        drawAxisLine(poseStack, lines, AXIS_LENGTH, 0.0F, 0.0F, 1.0F, 0.12F, 0.12F);

        // Four strokes start 0.10 off the shaft at x = 0.95 and converge on the tip at x = 1.15,
        // forming a pyramid-shaped arrowhead.
        drawAxisLine(poseStack, lines, AXIS_LENGTH - AXIS_ARROW_LENGTH, AXIS_ARROW_WIDTH, 0.0F,
                AXIS_LENGTH, 0.0F, 0.0F, 1.0F, 0.12F, 0.12F);
        drawAxisLine(poseStack, lines, AXIS_LENGTH - AXIS_ARROW_LENGTH, -AXIS_ARROW_WIDTH, 0.0F,
                AXIS_LENGTH, 0.0F, 0.0F, 1.0F, 0.12F, 0.12F);
        drawAxisLine(poseStack, lines, AXIS_LENGTH - AXIS_ARROW_LENGTH, 0.0F, AXIS_ARROW_WIDTH,
                AXIS_LENGTH, 0.0F, 0.0F, 1.0F, 0.12F, 0.12F);
        drawAxisLine(poseStack, lines, AXIS_LENGTH - AXIS_ARROW_LENGTH, 0.0F, -AXIS_ARROW_WIDTH,
                AXIS_LENGTH, 0.0F, 0.0F, 1.0F, 0.12F, 0.12F);
    }

    private static void renderYAxis(PoseStack poseStack, VertexConsumer lines) {
        drawAxisLine(poseStack, lines, 0.0F, AXIS_LENGTH, 0.0F, 0.18F, 1.0F, 0.20F);

        // Same arrowhead as on X, with the strokes offset in X and Z around the Y tip.
        drawAxisLine(poseStack, lines, AXIS_ARROW_WIDTH, AXIS_LENGTH - AXIS_ARROW_LENGTH, 0.0F,
                0.0F, AXIS_LENGTH, 0.0F, 0.18F, 1.0F, 0.20F);
        drawAxisLine(poseStack, lines, -AXIS_ARROW_WIDTH, AXIS_LENGTH - AXIS_ARROW_LENGTH, 0.0F,
                0.0F, AXIS_LENGTH, 0.0F, 0.18F, 1.0F, 0.20F);
        drawAxisLine(poseStack, lines, 0.0F, AXIS_LENGTH - AXIS_ARROW_LENGTH, AXIS_ARROW_WIDTH,
                0.0F, AXIS_LENGTH, 0.0F, 0.18F, 1.0F, 0.20F);
        drawAxisLine(poseStack, lines, 0.0F, AXIS_LENGTH - AXIS_ARROW_LENGTH, -AXIS_ARROW_WIDTH,
                0.0F, AXIS_LENGTH, 0.0F, 0.18F, 1.0F, 0.20F);
    }

    private static void renderZAxis(PoseStack poseStack, VertexConsumer lines) {
        drawAxisLine(poseStack, lines, 0.0F, 0.0F, AXIS_LENGTH, 0.20F, 0.48F, 1.0F);

        // Same arrowhead again, with the strokes offset in X and Y around the Z tip.
        drawAxisLine(poseStack, lines, AXIS_ARROW_WIDTH, 0.0F, AXIS_LENGTH - AXIS_ARROW_LENGTH,
                0.0F, 0.0F, AXIS_LENGTH, 0.20F, 0.48F, 1.0F);
        drawAxisLine(poseStack, lines, -AXIS_ARROW_WIDTH, 0.0F, AXIS_LENGTH - AXIS_ARROW_LENGTH,
                0.0F, 0.0F, AXIS_LENGTH, 0.20F, 0.48F, 1.0F);
        drawAxisLine(poseStack, lines, 0.0F, AXIS_ARROW_WIDTH, AXIS_LENGTH - AXIS_ARROW_LENGTH,
                0.0F, 0.0F, AXIS_LENGTH, 0.20F, 0.48F, 1.0F);
        drawAxisLine(poseStack, lines, 0.0F, -AXIS_ARROW_WIDTH, AXIS_LENGTH - AXIS_ARROW_LENGTH,
                0.0F, 0.0F, AXIS_LENGTH, 0.20F, 0.48F, 1.0F);
    }

    private static void drawAxisLine(
            PoseStack poseStack,
            VertexConsumer lines,
            float x2,
            float y2,
            float z2,
            float red,
            float green,
            float blue
    ) {
        // Shaft overload: the segment always starts at the local origin.
        drawAxisLine(poseStack, lines, 0.0F, 0.0F, 0.0F, x2, y2, z2, red, green, blue);
    }

    private static void drawAxisLine(
            PoseStack poseStack,
            VertexConsumer lines,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float red,
            float green,
            float blue
    ) {
        // Every axis segment gets the same lift and a fixed alpha of 0.92.
        drawLine(
                poseStack,
                lines,
                x1,
                y1 + AXIS_LIFT,
                z1,
                x2,
                y2 + AXIS_LIFT,
                z2,
                red,
                green,
                blue,
                0.92F
        );
    }

    private static void drawLine(
            PoseStack poseStack,
            VertexConsumer lines,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();

        // The lines render type needs a normal on each vertex. The segment's unit direction is
        // used as the normal.
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        // Every segment drawn in this class has nonzero length (the shortest, an arrow stroke, is
        // about 0.224), so the division by len is defined.
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len;
        dy /= len;
        dz /= len;

        // Both vertices share one normal; setNormal takes the pose, so the normal is transformed
        // along with the positions.
        lines.addVertex(matrix, x1, y1, z1)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, dx, dy, dz);

        lines.addVertex(matrix, x2, y2, z2)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, dx, dy, dz);
    }

    private static Quaternionf toQuaternion(Quaterniond q) {
        // Narrows each double component to float, keeping the x, y, z, w order.
        return new Quaternionf((float) q.x, (float) q.y, (float) q.z, (float) q.w);
    }

    private static Quaternionf inverseQuaternion(Quaterniond q) {
        // Copies before inverting because JOML's invert works in place and would otherwise change
        // the caller's orientation.
        return toQuaternion(new Quaterniond(q).invert());
    }
}
