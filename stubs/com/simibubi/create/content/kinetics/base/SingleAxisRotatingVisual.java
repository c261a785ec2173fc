// Stand-in for Create's SingleAxisRotatingVisual: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.core.Direction;

/**
 * A kinetic block shown as one model turning about the block's rotation axis at its speed.
 */
public class SingleAxisRotatingVisual<T extends KineticBlockEntity> implements BlockEntityVisual<T> {
    protected final VisualizationContext visualizationContext;
    protected final T blockEntity;
    protected final Model model;
    protected final RotatingInstance rotatingModel = new RotatingInstance();

    public SingleAxisRotatingVisual(VisualizationContext context, T blockEntity, float partialTick, Direction from,
            Model model) {
        this.visualizationContext = context;
        this.blockEntity = blockEntity;
        this.model = model;
        rotatingModel.rotateToFace(from, from.getAxis());
        rotatingModel.setRotationalSpeed(blockEntity.getSpeed());
    }

    @Override
    public void update(float partialTick) {
        rotatingModel.setRotationalSpeed(blockEntity.getSpeed());
    }
}
