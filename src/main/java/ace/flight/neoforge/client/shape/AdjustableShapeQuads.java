/*
 * Turns one block model quad into a deformed, reoriented copy: each vertex is moved by the
 * geometry's deform, then mapped by the basis, and optionally its UV is recomputed from the
 * deformed position so the sprite is cropped rather than stretched. The winding is checked against
 * the mapped face direction and flipped if needed, and the resulting normal is packed into every
 * vertex. writeNormal is also used by AdjustableShapeMesh for the quads it bakes.
 */
package ace.flight.neoforge.client.shape;

import ace.flight.shape.AdjustableBlockShape;
import ace.flight.shape.BlockShapeOrientation;

import com.simibubi.create.foundation.model.BakedQuadHelper;

import java.util.Arrays;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class AdjustableShapeQuads {
    private AdjustableShapeQuads() {}

    /**
     * Returns null when the transformed quad has no area, so callers must skip null. The input
     * quad's vertex array is copied, not modified.
     */
    public static BakedQuad transform(
        BakedQuad quad,
        AdjustableBlockShape geometry,
        BlockShapeOrientation.Basis basis,
        boolean cropMaterialUv
    ) {
        int[] data = Arrays.copyOf(quad.getVertices(), quad.getVertices().length);
        Vec3[] points = new Vec3[4];
        Vec3[] original = new Vec3[4];
        Vec3[] localPoints = new Vec3[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            Vec3 p = BakedQuadHelper.getXYZ(data, vertex);
            original[vertex] = p;
            Vec3 deformed = geometry.deform(p);
            localPoints[vertex] = deformed;
            points[vertex] = basis.mapLocal(deformed);
            BakedQuadHelper.setXYZ(data, vertex, points[vertex]);
        }
        if (cropMaterialUv) {
            // UV axes are found from the original positions but evaluated at the deformed local
            // positions, before the basis mapping.
            remapUvByPosition(data, quad, original, localPoints);
        }

        Direction mappedDirection = basis.mapLocalDirection(quad.getDirection());
        Vec3 normal = points[1].subtract(points[0]).cross(points[2].subtract(points[0]));
        Vec3 expected = Vec3.atLowerCornerOf(mappedDirection.getNormal());
        // If triangle 0,1,2 collapsed, e.g. two vertices merged by the deform, triangle 0,2,3 is
        // tried.
        if (normal.lengthSqr() < 1e-8) {
            normal = points[2].subtract(points[0]).cross(points[3].subtract(points[0]));
        }
        if (normal.lengthSqr() < 1e-8) {
            return null;
        }
        normal = normal.normalize();
        if (normal.dot(expected) < 0) {
            // Swapping whole vertices 1 and 3 reverses the winding; points is swapped too so it
            // matches data.
            swapVertices(data, 1, 3);
            Vec3 p = points[1];
            points[1] = points[3];
            points[3] = p;
            normal = normal.scale(-1);
        }

        for (int vertex = 0; vertex < 4; vertex++) {
            writeNormal(data, vertex, normal);
        }
        Direction lightingDirection = normal.lengthSqr() < 1e-8
            ? mappedDirection
            : Direction.getNearest(normal);
        return new BakedQuad(data, quad.getTintIndex(), lightingDirection, quad.getSprite(),
            quad.isShade(), quad.hasAmbientOcclusion());
    }

    // Packs the normal as signed bytes into the vertex's normal element
    static void writeNormal(int[] data, int vertex, Vec3 normal) {
        // Each component is scaled by 127, rounded and kept as its low byte: 1 becomes 0x7F, -1
        // becomes 0x81, 0.5 becomes 64. x fills the low byte, y the next, z the third, and the top
        // byte is zero.
        int x = (int) Math.round(Math.clamp(normal.x, -1, 1) * 127) & 0xFF;
        int y = (int) Math.round(Math.clamp(normal.y, -1, 1) * 127) & 0xFF;
        int z = (int) Math.round(Math.clamp(normal.z, -1, 1) * 127) & 0xFF;
        data[vertex * BakedQuadHelper.VERTEX_STRIDE + 7] = x | (y << 8) | (z << 16);
    }

    /**
     * New UV is the sprite start plus coordinate times the sprite span, where coordinate is the
     * chosen axis value of the deformed point or 1 minus it; u tied to x with x 0.25 lands a
     * quarter of the way across.
     */
    private static void remapUvByPosition(int[] data, BakedQuad quad, Vec3[] original, Vec3[] transformed) {
        UvAxis uAxis = findUvAxis(data, original, true, quad.getSprite().getU0(), quad.getSprite().getU1());
        UvAxis vAxis = findUvAxis(data, original, false, quad.getSprite().getV0(), quad.getSprite().getV1());
        for (int i = 0; i < 4; i++) {
            double u = uAxis.coordinate(transformed[i]);
            double v = vAxis.coordinate(transformed[i]);
            BakedQuadHelper.setU(data, i,
                (float) (quad.getSprite().getU0() + u * (quad.getSprite().getU1() - quad.getSprite().getU0())));
            BakedQuadHelper.setV(data, i,
                (float) (quad.getSprite().getV0() + v * (quad.getSprite().getV1() - quad.getSprite().getV0())));
        }
    }

    // Picks the position axis whose values correlate most strongly with the texture coordinate
    private static UvAxis findUvAxis(int[] data, Vec3[] points, boolean u, float min, float max) {
        // Starts below zero so axis 0 wins when all covariances are zero; on ties the lower axis
        // (x, then y, then z) stays.
        double best = -1;
        int bestAxis = 0;
        boolean positive = true;
        for (int axis = 0; axis < 3; axis++) {
            double meanP = 0, meanUv = 0;
            for (int i = 0; i < 4; i++) {
                meanP += component(points[i], axis);
                float raw = u ? BakedQuadHelper.getU(data, i) : BakedQuadHelper.getV(data, i);
                // UVs are normalised to 0..1 within the sprite before comparing.
                meanUv += (raw - min) / (max - min);
            }
            meanP /= 4;
            meanUv /= 4;
            double covariance = 0;
            for (int i = 0; i < 4; i++) {
                float raw = u ? BakedQuadHelper.getU(data, i) : BakedQuadHelper.getV(data, i);
                covariance += (component(points[i], axis) - meanP) * ((raw - min) / (max - min) - meanUv);
            }
            if (Math.abs(covariance) > best) {
                best = Math.abs(covariance);
                bestAxis = axis;
                positive = covariance >= 0;
            }
        }
        return new UvAxis(bestAxis, positive);
    }

    private static double component(Vec3 point, int axis) {
        return axis == 0 ? point.x : axis == 1 ? point.y : point.z;
    }

    private static void swapVertices(int[] data, int a, int b) {
        // Swaps the full stride, so position, colour, UV and normal move together.
        for (int i = 0; i < BakedQuadHelper.VERTEX_STRIDE; i++) {
            int indexA = a * BakedQuadHelper.VERTEX_STRIDE + i;
            int indexB = b * BakedQuadHelper.VERTEX_STRIDE + i;
            int value = data[indexA];
            data[indexA] = data[indexB];
            data[indexB] = value;
        }
    }

    private record UvAxis(int axis, boolean positive) {
        double coordinate(Vec3 point) {
            double value = component(point, axis);
            // A negative correlation mirrors the axis, so the texture coordinate falls as position
            // rises.
            return positive ? value : 1 - value;
        }
    }
}
