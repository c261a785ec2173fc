package ace.flight.neoforge.client;

import ace.flight.mixin.GameRendererAccessor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModel;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer;
import com.simibubi.create.foundation.item.render.PartialItemModelRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Renders the tool gun model and, in first person, records where its muzzle
 * ended up together with the projection used for the item pass.
 */
public final class FlightControlToolGunItemRenderer extends CustomRenderedItemModelRenderer {
    private static final double MODEL_MUZZLE_X = 8.0;
    private static final double MODEL_MUZZLE_Y = 11.0;
    private static final double MODEL_MUZZLE_Z = -0.25;
    /**
     * One capture per hand, reused every frame; values persist until the next first person render
     * overwrites them.
     */
    private static final MuzzleCapture RIGHT_HAND_MUZZLE = new MuzzleCapture();
    private static final MuzzleCapture LEFT_HAND_MUZZLE = new MuzzleCapture();

    @Override
    protected void render(
            ItemStack stack,
            CustomRenderedItemModel model,
            PartialItemModelRenderer renderer,
            ItemDisplayContext transformType,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        renderer.render(model.getOriginalModel(), Sheets.cutoutBlockSheet(), light);
        // Only first person passes record a muzzle; other display contexts just draw the model.
        if (!transformType.firstPerson()) {
            return;
        }

        poseStack.pushPose();
        // Offset to the muzzle and transform it with the current hand pose.
        poseStack.translate(0.0, 0.1875, -0.515625);
        Vector3f transformedMuzzle = new Vector3f();
        // Transforming the origin gives the muzzle position in the item pass's view space.
        poseStack.last().pose().transformPosition(transformedMuzzle);

        MuzzleCapture capture = transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                ? LEFT_HAND_MUZZLE : RIGHT_HAND_MUZZLE;
        capture.position.set(transformedMuzzle.x, transformedMuzzle.y, transformedMuzzle.z);
        // The projection is copied now because the item pass uses its own projection, unlike the
        // world pass.
        capture.itemProjection.set(RenderSystem.getProjectionMatrix());
        capture.valid = true;
        poseStack.popPose();
    }

    /** Converts the last captured first-person muzzle position to a camera-relative offset. */
    @Nullable
    static Vec3 getFirstPersonMuzzleOffset(boolean rightSide, float partialTick) {
        MuzzleCapture capture = rightSide ? RIGHT_HAND_MUZZLE : LEFT_HAND_MUZZLE;
        // Null until that hand has been rendered in first person at least once.
        if (!capture.valid) {
            return null;
        }

        GameRenderer gameRenderer = Minecraft.getInstance().gameRenderer;
        Camera camera = gameRenderer.getMainCamera();
        Vector3d muzzle = new Vector3d(capture.position);

        // Remove the camera rotation from the captured position.
        Quaternionf orientation = camera.rotation();
        orientation.transformInverse(muzzle);

        // Undo the world projection for this frame, then apply the projection the item was rendered with.
        Vector4f projected = new Vector4f((float) muzzle.x, (float) muzzle.y, (float) muzzle.z, 1.0f);
        // Recomputes this frame's world FOV so the item projection can be swapped for the world
        // one.
        double fov = ((GameRendererAccessor) gameRenderer).createFlightControl$invokeGetFov(camera, partialTick, true);
        Matrix4f actualProjection = gameRenderer.getProjectionMatrix(fov);
        // Inverting the world projection and then applying the item projection maps the point
        // between the two view spaces.
        actualProjection.invert(new Matrix4f()).transform(projected);
        capture.itemProjection.transform(projected);

        // Restore the camera rotation and scale by the field of view.
        muzzle.set(projected.x, projected.y, projected.z);
        orientation.transform(muzzle);
        // Scaled by 100 divided by the FOV, e.g. at FOV 70 the offset grows by about 1.43.
        muzzle.mul(100.0 / fov);
        return new Vec3(muzzle.x, muzzle.y, muzzle.z);
    }

    private static final class MuzzleCapture {
        private final Vector3d position = new Vector3d();
        private final Matrix4f itemProjection = new Matrix4f();
        private boolean valid;
    }
}
