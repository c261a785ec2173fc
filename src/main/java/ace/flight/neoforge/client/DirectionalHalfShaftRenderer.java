/*
 * Draws a kinetic block entity as one rotating half-shaft that points along the direction
 * ControllerOrientation derives from its block state, and draws nothing when the entity reports
 * that the shaft should be hidden. renderSafe gates the base kinetic rendering, and the base
 * rendering asks getRotatedModel for the model. getRotatedModel loads the cached bottom-half
 * partial model and turns it about the block centre to face the shaft direction.
 */
package ace.flight.neoforge.client;

import ace.flight.block.ControllerOrientation;
import ace.flight.block.ShaftRenderControl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

public class DirectionalHalfShaftRenderer<T extends KineticBlockEntity & ShaftRenderControl>
        extends KineticBlockEntityRenderer<T> {

    public DirectionalHalfShaftRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(T blockEntity, float partialTicks, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, int overlay) {
        // Returning before the super call means no model is fetched or buffered for this frame
        // while the shaft is hidden.
        if (!blockEntity.shouldRenderShaft()) {
            return;
        }
        super.renderSafe(blockEntity, partialTicks, poseStack, bufferSource, light, overlay);
    }

    @Override
    protected SuperByteBuffer getRotatedModel(T blockEntity, BlockState renderedState) {
        Direction shaft = ControllerOrientation.shaftDirection(blockEntity.getBlockState());
        // The half-shaft model points down; turn it towards the shaft direction.
        Quaternionf orientation = new Quaternionf().rotationTo(
                0.0F, -1.0F, 0.0F,
                shaft.getStepX(), shaft.getStepY(), shaft.getStepZ()
        );

        SuperByteBuffer modelBuffer = CachedBuffers.partial(
                FlightClientNeoForge.SHAFT_BOTTOM_HALF,
                renderedState
        );
        // Moving to the block centre before rotating and back afterwards makes the turn happen
        // about (0.5, 0.5, 0.5) rather than the block corner, so the model stays inside its own
        // cell; for shaft direction UP the rotation is a half turn, and the downward half becomes
        // an upward half in the same cell.
        modelBuffer.translate(0.5F, 0.5F, 0.5F).rotate(orientation).translate(-0.5F, -0.5F, -0.5F);
        return modelBuffer;
    }

    @Override
    protected RenderType getRenderType(T blockEntity, BlockState renderedState) {
        return RenderType.cutoutMipped();
    }
}
