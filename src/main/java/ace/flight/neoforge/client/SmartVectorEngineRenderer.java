/*
 * Renders the vectoring thruster's GeckoLib model and then its exhaust effects through a second
 * renderer, whose view distance, off-screen flag and bounding box it also reuses. Cluster members
 * draw nothing here, leaving the controller to draw the 2x2 model. The model is turned to its
 * facing, and the engine_4 bone gets an extra full-bright emissive pass whose strength follows the
 * thrust fraction.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.specialty.DynamicGeoBlockRenderer;

public final class SmartVectorEngineRenderer
        extends DynamicGeoBlockRenderer<SmartVectorThrusterBlockEntity> {
    private static final ResourceLocation EMISSIVE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_flight_control",
                    "textures/block/smart_vector_engine_emissive.png");
    private static final ResourceLocation EMISSIVE_TEXTURE_2X2 =
            ResourceLocation.fromNamespaceAndPath("create_flight_control",
                    "textures/block/smart_vector_engine_2x2_emissive.png");

    private final SmartVectorEngineGeoModel engineModel;
    private final SmartVectorThrusterBlockEntityRenderer effects;

    public SmartVectorEngineRenderer(BlockEntityRendererProvider.Context context) {
        this(context, new SmartVectorEngineGeoModel());
    }

    private SmartVectorEngineRenderer(BlockEntityRendererProvider.Context context,
            SmartVectorEngineGeoModel model) {
        super(model);
        this.engineModel = model;
        this.effects = new SmartVectorThrusterBlockEntityRenderer(context, false);
    }

    @Override
    public void render(SmartVectorThrusterBlockEntity engine, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (engine.isClusterMember()) {
            return;
        }
        super.render(engine, partialTick, poseStack, buffers, packedLight, packedOverlay);
        float targetOpen = SmartVectorEngineGeoModel.apertureOpenTarget(
                SmartVectorEngineGeoModel.thrustFraction(engine));
        // The flame uses the smaller of the smoothed and target openness, read after super.render.
        // It shrinks at once when thrust drops but widens no faster than the animated aperture:
        // smoothed 0.6 with target 0.2 gives 0.2, and smoothed 0.3 with target 1 gives 0.3.
        float flameOpen = Math.min(engineModel.apertureOpen(engine), targetOpen);
        effects.renderWithAperture(engine, partialTick, poseStack, buffers, packedLight, packedOverlay,
                flameOpen);
    }

    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        Placement.rotate(facing, poseStack);
    }

    static final class Placement {
        private Placement() {}

        /**
         * Rotates about a point half a block up, so vertical facings pivot around the block's
         * middle height. The angles match the model's baseRotation, and SOUTH stays unrotated.
         */
        static void rotate(Direction facing, PoseStack poseStack) {
            poseStack.translate(0.0D, 0.5D, 0.0D);
            switch (facing) {
                case UP -> poseStack.mulPose(Axis.XN.rotationDegrees(90.0F));
                case DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                case NORTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                case WEST -> poseStack.mulPose(Axis.YN.rotationDegrees(90.0F));
                case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
                default -> { }
            }
            poseStack.translate(0.0D, -0.5D, 0.0D);
        }
    }

    protected boolean boneRenderOverride(PoseStack poseStack, GeoBone bone,
            MultiBufferSource buffers, VertexConsumer buffer, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        // Other bones return false and are left to the default drawing path.
        if (!"engine_4".equals(bone.getName())) {
            return false;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        float thrust = SmartVectorEngineGeoModel.thrustFraction(animatable);
        if (thrust > 0.0F) {
            ResourceLocation emissive = animatable.isClusterController()
                    ? EMISSIVE_TEXTURE_2X2 : EMISSIVE_TEXTURE;
            // Thrust becomes a grey tint that dims the glow at low thrust: 0.5 gives 128, which is
            // 0xFF808080.
            int brightness = Math.clamp(Math.round(thrust * 255.0F), 0, 255);
            int tint = 0xFF000000 | (brightness << 16) | (brightness << 8) | brightness;
            // The override is cleared in finally so later bones never pick up the emissive
            // texture, even if drawing throws.
            textureOverride = emissive;
            try {
                // The eyes render type with full-bright packed light makes the overlay glow
                // regardless of world light.
                super.renderCubesOfBone(poseStack, bone,
                        buffers.getBuffer(RenderType.eyes(emissive)),
                        15728880, packedOverlay, tint);
            } finally {
                textureOverride = null;
            }
        }
        return true;
    }

    /**
     * Delegated so the model culls with the same distance and bounds as its exhaust effects.
     */
    public int getViewDistance() {
        return effects.getViewDistance();
    }

    @Override
    public boolean shouldRenderOffScreen(SmartVectorThrusterBlockEntity engine) {
        return effects.shouldRenderOffScreen(engine);
    }

    @Override
    public AABB getRenderBoundingBox(SmartVectorThrusterBlockEntity engine) {
        return effects.getRenderBoundingBox(engine);
    }
}
