// Stand-in for Create's BakedQuadHelper: only the members this mod calls.
package com.simibubi.create.foundation.model;

import net.minecraft.world.phys.Vec3;

/**
 * Reads and writes vertices in baked quad data: eight ints a vertex (x, y, z as float bits,
 * colour, u, v as float bits, light, normal).
 */
public final class BakedQuadHelper {
    public static final int VERTEX_STRIDE = 8;
    public static final int X_OFFSET = 0;
    public static final int Y_OFFSET = 1;
    public static final int Z_OFFSET = 2;
    public static final int U_OFFSET = 4;
    public static final int V_OFFSET = 5;

    private BakedQuadHelper() {
    }

    public static Vec3 getXYZ(int[] vertexData, int vertex) {
        int base = vertex * VERTEX_STRIDE;
        return new Vec3(Float.intBitsToFloat(vertexData[base + X_OFFSET]), Float.intBitsToFloat(vertexData[base + Y_OFFSET]),
                Float.intBitsToFloat(vertexData[base + Z_OFFSET]));
    }

    public static void setXYZ(int[] vertexData, int vertex, Vec3 xyz) {
        int base = vertex * VERTEX_STRIDE;
        vertexData[base + X_OFFSET] = Float.floatToRawIntBits((float) xyz.x);
        vertexData[base + Y_OFFSET] = Float.floatToRawIntBits((float) xyz.y);
        vertexData[base + Z_OFFSET] = Float.floatToRawIntBits((float) xyz.z);
    }

    public static float getU(int[] vertexData, int vertex) {
        return Float.intBitsToFloat(vertexData[vertex * VERTEX_STRIDE + U_OFFSET]);
    }

    public static float getV(int[] vertexData, int vertex) {
        return Float.intBitsToFloat(vertexData[vertex * VERTEX_STRIDE + V_OFFSET]);
    }

    public static void setU(int[] vertexData, int vertex, float u) {
        vertexData[vertex * VERTEX_STRIDE + U_OFFSET] = Float.floatToRawIntBits(u);
    }

    public static void setV(int[] vertexData, int vertex, float v) {
        vertexData[vertex * VERTEX_STRIDE + V_OFFSET] = Float.floatToRawIntBits(v);
    }
}
