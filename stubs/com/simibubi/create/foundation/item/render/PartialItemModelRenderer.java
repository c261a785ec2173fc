// Stand-in for Create's PartialItemModelRenderer: only the members this mod calls.
package com.simibubi.create.foundation.item.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;

/**
 * Draws models for a custom item renderer; drawing is not rebuilt.
 */
public class PartialItemModelRenderer {
    public void render(BakedModel model, RenderType type, int light) {
    }
}
