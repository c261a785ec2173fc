// Stand-in for Create's DepotRenderer: only the members this mod calls.
package com.simibubi.create.content.logistics.depot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Draws the items held on a depot; drawing is not rebuilt.
 */
public final class DepotRenderer {
    private DepotRenderer() {
    }

    public static <T extends SmartBlockEntity> void renderItemsOf(T be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, DepotBehaviour depotBehaviour) {
    }
}
