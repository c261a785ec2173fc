/*
 * Renders the tail hook into a recording VertexConsumer and checks its faces. The output must be
 * 48 vertices, read as two box parts of six four-vertex faces each. Every face's first normal must
 * point away from the centre of its part. The render call maps every render type to the one
 * recorder, so all vertices land in order in a single list.
 */
package ace.flight.neoforge.arrester.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.neoforge.arrester.core.V3;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The tail hook is lit from outside: every face's normal points away from its part. */
class TailHookModelRendererTest {
    @Test
    void everyFaceNormalPointsOutOfItsBox() {
        List<V3> positions = new ArrayList<>(), normals = new ArrayList<>();
        // Records only positions and normals, discarding colour and texture calls; the checks
        // below index normals one per vertex, in step with positions.
        VertexConsumer recorder = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { positions.add(new V3(x, y, z)); return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { normals.add(new V3(x, y, z)); return this; }
        };
        // A hook trailing aft and down from (1, 2, 3), 1.5 long.
        TailHookModelRenderer.render(new PoseStack(), type -> recorder, new V3(1, 2, 3), new V3(0.6, -0.8, 0), 1.5, 0);

        assertEquals(48, positions.size());
        int outward = 0;
        for (int part = 0; part < 2; part++) {
            V3 centre = V3.ZERO;
            // A part's centre is the mean of its 24 vertices, 6 faces of 4 corners each.
            for (int i = part * 24; i < part * 24 + 24; i++) centre = centre.add(positions.get(i).mul(1 / 24.0));
            for (int face = part * 6; face < part * 6 + 6; face++) {
                // Corners 0 and 2 of a quad are diagonally opposite, so their midpoint is the face
                // centre.
                V3 faceCentre = positions.get(face * 4).lerp(positions.get(face * 4 + 2), 0.5);
                // A positive dot product means the normal leans away from the part's centre; all
                // 12 faces, 6 per part, must do so.
                if (normals.get(face * 4).dot(faceCentre.sub(centre)) > 0) outward++;
            }
        }
        assertEquals(12, outward);
    }
}
