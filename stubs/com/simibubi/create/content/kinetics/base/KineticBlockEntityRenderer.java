// Stand-in for Create's KineticBlockEntityRenderer: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws a kinetic block's rotating model; drawing itself is not rebuilt.
 */
public class KineticBlockEntityRenderer<T extends KineticBlockEntity> extends SafeBlockEntityRenderer<T> {
    public KineticBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        // This stub draws nothing: it fetches the state, model and render type and discards them,
        // unlike Create, which renders the rotated model into the buffer.
        BlockState state = getRenderedBlockState(be);
        getRotatedModel(be, state);
        getRenderType(be, state);
    }

    protected BlockState getRenderedBlockState(T be) {
        return be.getBlockState();
    }

    protected SuperByteBuffer getRotatedModel(T be, BlockState state) {
        return CachedBuffers.block(state);
    }

    protected RenderType getRenderType(T be, BlockState state) {
        return RenderType.solid();
    }
}
