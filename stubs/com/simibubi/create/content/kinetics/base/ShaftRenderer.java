// Stand-in for Create's ShaftRenderer: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Draws a kinetic block as a shaft along its rotation axis.
 */
public class ShaftRenderer<T extends KineticBlockEntity> extends KineticBlockEntityRenderer<T> {
    public ShaftRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
}
