// Stand-in for Minecraft (com.mojang)'s RenderSystem: only the members this mod calls.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** Keeps the model-view and projection matrices that renderers read; no drawing state. */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Matrix4f PROJECTION_MATRIX = new Matrix4f();

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION_MATRIX;
    }
}
