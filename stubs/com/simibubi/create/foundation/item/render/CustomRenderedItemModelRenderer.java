// Stand-in for Create's CustomRenderedItemModelRenderer: only the members this mod calls.
package com.simibubi.create.foundation.item.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * An item renderer given the item's custom model and a model drawer.
 */
public abstract class CustomRenderedItemModelRenderer extends BlockEntityWithoutLevelRenderer {
    protected CustomRenderedItemModelRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    public void renderByItem(ItemStack stack, CustomRenderedItemModel model, ItemDisplayContext transformType,
            PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        // This stub passes in the model and a new renderer that draws nothing, while Create looks
        // up the stack's custom model and builds a renderer for this display context that draws.
        render(stack, model, new PartialItemModelRenderer(), transformType, poseStack, buffer, light, overlay);
    }

    protected abstract void render(ItemStack stack, CustomRenderedItemModel model, PartialItemModelRenderer renderer,
            ItemDisplayContext transformType, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay);
}
