/*
 * Renders the thruster and nozzle items as GeckoLib models, with the model variant and base scale
 * chosen by the constructor's nozzle flag. preRender adjusts the pose around GeckoLib's own
 * preRender. Before it, hand views get a centring offset. After it, GUI and hand views get a 180°
 * turn. renderByItem temporarily swaps the nozzle's scale for GUI rendering and puts it back
 * afterwards.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Renders smart thruster items as GeckoLib models.
 *
 * The nozzle instance is told to render at 1.15× scale in the GUI so it visually balances the
 * thruster block in the creative tab. The default nozzle scale is restored after each render so
 * the scale change doesn't leak.
 */
public final class SmartVectorItemRenderer<T extends Item & GeoItem> extends GeoItemRenderer<T> {
    /**
     * Picks both the model variant and whether renderByItem applies the GUI scale swap.
     */
    private final boolean nozzle;

    public SmartVectorItemRenderer(boolean nozzle) {
        super(new SmartVectorItemGeoModel<>(nozzle));
        this.nozzle = nozzle;
        // Base scale is 0.75 for the nozzle and 0.27 for the thruster body.
        withScale(nozzle ? 0.75F : 0.27F);
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource buffers,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int renderColor) {
        boolean inHand = this.renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || this.renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        if (!isReRender && inHand) {
            // Recentres the shrunk model in the block cell. With both scales at 0.27, x and z
            // shift by 0.5 × 0.73 = 0.365 and y by 0.5 − 0.1377 = 0.3623. This is skipped on
            // re-renders so the offset is not stacked twice.
            poseStack.translate(0.5F * (1.0F - this.scaleWidth), 0.5F - 0.51F * this.scaleHeight, 0.5F * (1.0F - this.scaleWidth));
        }
        super.preRender(poseStack, animatable, model, buffers, buffer, isReRender, partialTick, packedLight,
                packedOverlay, renderColor);
        if (!isReRender && (this.renderPerspective == ItemDisplayContext.GUI || inHand)) {
            // Applied after the base preRender, so the half turn composes on top of GeckoLib's
            // transforms rather than before them.
            poseStack.mulPose(Axis.YP.rotationDegrees(180F));
        }
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (this.nozzle && displayContext == ItemDisplayContext.GUI) {
            withScale(1.15F);
        }
        // The finally block restores the default nozzle scale even if rendering throws, so the GUI
        // size never carries into other contexts.
        try {
            super.renderByItem(stack, displayContext, poseStack, buffer, packedLight, packedOverlay);
        } finally {
            if (this.nozzle) {
                withScale(0.75F);
            }
        }
    }
}
