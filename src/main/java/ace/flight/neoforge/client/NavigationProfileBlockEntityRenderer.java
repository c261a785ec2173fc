/*
 * Draws the items held in a navigation profile block's depot behaviour, reusing the depot item
 * renderer.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationProfileHolderBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.depot.DepotRenderer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Renders the items held by a navigation profile block's depot behaviour.
 */
public final class NavigationProfileBlockEntityRenderer<T extends NavigationProfileHolderBlockEntity>
        extends SafeBlockEntityRenderer<T> {

    /**
     * The context is not used, since the renderer keeps no state of its own.
     */
    public NavigationProfileBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                              int light, int overlay) {
        // Item placement and animation come entirely from the depot renderer, using the behaviour
        // the block entity returns.
        DepotRenderer.renderItemsOf(be, partialTicks, ms, buffer, light, overlay,
                be.getDepotBehaviour());
    }
}
