// Stand-in for Catnip's SuperByteBuffer: only the members this mod calls.
package net.createmod.catnip.render;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * A cached model with the transforms and light queued for its next draw. Drawing emits nothing;
 * the queued state is cleared by each draw, as the real buffer does.
 */
public class SuperByteBuffer {
    private final Matrix4f transforms = new Matrix4f();
    private int packedLight;

    public SuperByteBuffer translate(float x, float y, float z) {
        transforms.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer rotate(Quaternionf quaternion) {
        transforms.rotate(quaternion);
        return this;
    }

    public SuperByteBuffer light(int packedLight) {
        this.packedLight = packedLight;
        return this;
    }

    public void renderInto(PoseStack poseStack, VertexConsumer buffer) {
        transforms.identity();
        packedLight = 0;
    }
}
