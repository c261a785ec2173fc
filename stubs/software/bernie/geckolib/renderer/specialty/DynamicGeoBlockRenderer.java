// Stand-in for GeckoLib's DynamicGeoBlockRenderer: only the members this mod calls.
package software.bernie.geckolib.renderer.specialty;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renders a block entity through its geo model, with per-bone overrides. Each frame the
 * animation controllers and the model's custom animations run; drawing does nothing.
 */
public class DynamicGeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected ResourceLocation textureOverride;

    public DynamicGeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public void render(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        this.animatable = animatable;
        long instanceId = animatable.getBlockPos().asLong();
        AnimationState<T> state = new AnimationState<>(animatable, partialTick);
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(state);
        }
        model.setCustomAnimations(animatable, instanceId, state);
    }

    /**
     * Empty in this stub; GeckoLib's rotateBlock turns the pose stack to match the block's facing
     * direction.
     */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
    }

    protected boolean boneRenderOverride(PoseStack poseStack, GeoBone bone, MultiBufferSource bufferSource,
            VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        return false;
    }

    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, int colour) {
    }
}
