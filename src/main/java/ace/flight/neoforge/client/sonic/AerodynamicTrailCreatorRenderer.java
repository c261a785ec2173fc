/*
 * Block entity renderer that hands drawing of the trail creator to SonicBoomClientEffects each
 * frame, passing the partial tick, pose stack and buffers but not the light or overlay values.
 */
package ace.flight.neoforge.client.sonic;

import ace.flight.block.AerodynamicTrailCreatorBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class AerodynamicTrailCreatorRenderer implements BlockEntityRenderer<AerodynamicTrailCreatorBlockEntity> {
    public AerodynamicTrailCreatorRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(AerodynamicTrailCreatorBlockEntity controller, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        SonicBoomClientEffects.renderAerodynamicTrailCreator(controller, partialTick, poseStack, buffers);
    }

    @Override
    public boolean shouldRenderOffScreen(AerodynamicTrailCreatorBlockEntity controller) {
        // True keeps rendering when the block's own bounds are off screen, so effects drawn away
        // from the block are not culled with it.
        return true;
    }

    @Override
    public int getViewDistance() {
        // View distance in blocks.
        return 512;
    }
}
