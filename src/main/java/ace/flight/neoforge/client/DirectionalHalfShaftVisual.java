/*
 * Provides the instanced-rendering form of the half-shaft: a rotating visual whose model is turned
 * from an up or down source face to point along the controller's shaft direction, and is hidden
 * whenever the controller says the shaft should not render. controlled builds a visualizer factory
 * around one partial model. The constructor sets the first orientation and visibility. Each update
 * reads both again from the block entity before the base class applies the spin.
 */
package ace.flight.neoforge.client;

import ace.flight.block.ControllerOrientation;
import ace.flight.block.ShaftRenderControl;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import net.minecraft.core.Direction;

public final class DirectionalHalfShaftVisual<T extends KineticBlockEntity & ShaftRenderControl>
        extends SingleAxisRotatingVisual<T> {
    private final T controller;

    private DirectionalHalfShaftVisual(VisualizationContext context, T controller, float partialTick, Model model) {
        super(context, controller, partialTick, sourceFace(ControllerOrientation.shaftDirection(controller.getBlockState())), model);
        this.controller = controller;
        // Visibility is set at construction so that a hidden shaft does not appear for the frames
        // before the first update.
        this.rotatingModel.setVisible(controller.shouldRenderShaft());
    }

    public static <T extends KineticBlockEntity & ShaftRenderControl> SimpleBlockEntityVisualizer.Factory<T> controlled(PartialModel partialModel) {
        return (context, blockEntity, partialTick) -> new DirectionalHalfShaftVisual<>(context, blockEntity, partialTick,
                Models.partial(partialModel));
    }

    @Override
    public void update(float partialTick) {
        boolean shouldRender = controller.shouldRenderShaft();
        rotatingModel.setVisible(shouldRender);
        // A hidden shaft skips the base update completely, so its rotation is only recomputed once
        // it is shown again.
        if (!shouldRender) {
            return;
        }

        Direction shaftDirection = ControllerOrientation.shaftDirection(controller.getBlockState());
        // Resetting to identity first stops rotateToFace from stacking on top of the orientation
        // left by a previous update, so a changed shaft direction takes effect from a clean start.
        rotatingModel.rotation.identity();
        rotatingModel.rotateToFace(sourceFace(shaftDirection), shaftDirection.getAxis());
        super.update(partialTick);
    }

    // Face the model is rotated from so that it ends up pointing along the shaft.
    private static Direction sourceFace(Direction shaftDirection) {
        // Positive directions such as EAST or UP map to DOWN, and negative ones such as WEST or
        // DOWN map to UP; for example, shaft NORTH (negative Z) uses source face UP.
        return shaftDirection.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? Direction.DOWN
                : Direction.UP;
    }
}
