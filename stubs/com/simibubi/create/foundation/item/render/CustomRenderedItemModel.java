// Stand-in for Create's CustomRenderedItemModel: only the members this mod calls.
package com.simibubi.create.foundation.item.render;

import net.minecraft.client.resources.model.BakedModel;

/**
 * Marks an item model as drawn by a custom renderer; keeps the model it replaces.
 */
public class CustomRenderedItemModel {
    private final BakedModel originalModel;

    /**
     * Unlike Create's, this keeps the model without being a BakedModel itself.
     */
    public CustomRenderedItemModel(BakedModel originalModel) {
        this.originalModel = originalModel;
    }

    public BakedModel getOriginalModel() {
        return originalModel;
    }
}
