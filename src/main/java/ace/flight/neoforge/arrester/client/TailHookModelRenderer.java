/*
 * Emits the tail hook mesh as textured quads. Each face in TailHookMesh.FACES is turned from
 * model-local coordinates into positions around a given root and direction. It is then written
 * vertex by vertex to an entity cutout buffer with one flat normal per quad.
 */
package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.core.V3;
import ace.flight.neoforge.arrester.model.TailHookMesh;
import ace.flight.neoforge.arrester.model.TailHookModelGeometry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class TailHookModelRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("create_flight_control", "textures/entity/arrester_tail_hook.png");
    private TailHookModelRenderer() {}

    public static void render(PoseStack pose, MultiBufferSource buffers, V3 root, V3 direction, double length, int light) {
        // Cutout without back-face culling, so each quad is visible from both sides.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose last = pose.last();
        // Builds a frame from the direction, the model's down vector and side = down × direction
        // normalized; place uses it to orient every vertex.
        V3 down = TailHookModelGeometry.down(direction), side = down.cross(direction).unit();
        V3[] quad = new V3[4];
        // Each face row holds a part index in slot 0, then four vertices of five numbers each: x,
        // y, z, u, v.
        for (double[] face : TailHookMesh.FACES) {
            for (int vertex = 0; vertex < 4; vertex++) {
                // Vertex n starts at slot 1+5n, so vertex 0 reads slots 1 to 5 and vertex 3 slots
                // 16 to 20; a row needs at least 21 entries.
                int base = 1 + vertex * 5;
                quad[vertex] = TailHookModelGeometry.place(TailHookModelGeometry.local((int)face[0], face[base], face[base + 1], face[base + 2], length), root, direction, down, side);
            }
            // One normal per quad from the cross product of edges 0→1 and 0→2, so all four
            // vertices share flat shading.
            V3 normal = quad[1].sub(quad[0]).cross(quad[2].sub(quad[0])).unit();
            for (int vertex = 0; vertex < 4; vertex++) {
                V3 position = quad[vertex];
                int base = 1 + vertex * 5;
                // White vertex colour leaves the texture untinted.
                consumer.addVertex(last.pose(), (float)position.x(), (float)position.y(), (float)position.z())
                    .setColor(255,255,255,255)
                    .setUv((float)face[base + 3], (float)face[base + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, (float)normal.x(), (float)normal.y(), (float)normal.z());
            }
        }
    }
}
