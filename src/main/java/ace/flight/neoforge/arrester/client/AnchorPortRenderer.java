/*
 * Draws the stepped port that frames the cable opening on the side of a wire anchor block that
 * faces its partner. render works out which side faces the partner, then calls face three times.
 * Each call adds one textured iron quad that is smaller and darker than the one before and sits a
 * little farther out along that side, so the quads read as nested steps.
 */
package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.core.V3;
import ace.flight.neoforge.arrester.model.AnchorPortGeometry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/** Renders the decorative stepped port around each cable opening. */
public final class AnchorPortRenderer {
    private static final ResourceLocation METAL =
        ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");

    private AnchorPortRenderer() {}

    public static void render(
        DeviceBE be,
        PoseStack pose,
        MultiBufferSource buffers,
        int light
    ) {
        // An anchor with no partner has no cable, so it gets no port.
        if (be.partner == null) return;
        Direction facing = be.getBlockState().getValue(DeviceBlock.FACING);
        V3 n = new V3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        BlockPos d = be.partner.subtract(be.getBlockPos());
        V3 side = AnchorPortGeometry.side(n, new V3(d.getX(), d.getY(), d.getZ()));
        // A side vector shorter than 0.5 means no usable direction toward the partner, so nothing
        // is drawn.
        if (side.length() < 0.5) return;
        // Place the port slightly inward from the mounting face.
        V3 center = new V3(0.5, 0.5, 0.5).sub(n.mul(0.35));
        // The offsets grow by 0.0005 per step, from 0.3755 to 0.3765, so each smaller quad lies
        // just in front of the larger one. The last offset matches the lateral distance
        // cableExitPoint uses.
        face(pose, buffers, center.add(side.mul(0.3755)),
            n, side, 0.150, 0.085, 135, light);
        face(pose, buffers, center.add(side.mul(0.3760)),
            n, side, 0.125, 0.065, 52, light);
        face(pose, buffers, center.add(side.mul(0.3765)),
            n, side, 0.103, 0.049, 18, light);
    }

    /**
     * Callers pass the mounting normal as up and the port side as n. The quad therefore spans ±w
     * along up×n and ±h along the mounting normal, and it faces outward along the side.
     */
    private static void face(
        PoseStack stack,
        MultiBufferSource buffers,
        V3 c,
        V3 up,
        V3 n,
        double w,
        double h,
        int color,
        int light
    ) {
        V3 right = up.cross(n).mul(w);
        V3 vertical = up.mul(h);
        V3[] corners = {
            c.sub(right).add(vertical),
            c.sub(right).sub(vertical),
            c.add(right).sub(vertical),
            c.add(right).add(vertical)
        };
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(METAL));
        PoseStack.Pose pose = stack.last();
        // Corners run top-left, bottom-left, bottom-right, top-right, giving UVs (0,0), (0,1),
        // (1,1) and (1,0).
        for (int i = 0; i < 4; i++) {
            V3 v = corners[i];
            out
                .addVertex(pose.pose(), (float) v.x(), (float) v.y(), (float) v.z())
                .setColor(color, color, color, 255)
                .setUv(i < 2 ? 0F : 1F, i == 0 || i == 3 ? 0F : 1F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x(), (float) n.y(), (float) n.z());
        }
    }
}
