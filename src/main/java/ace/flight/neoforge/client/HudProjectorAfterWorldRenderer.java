/*
 * At the AFTER_LEVEL stage, redraws every HUD projector whose cached matrix is recent, using
 * HUD_PROJECTOR after the rest of the world has rendered. Each call advances the cache frame
 * counter and then iterates a snapshot.
 */
package ace.flight.neoforge.client;

import ace.flight.block.HudProjectorBlockEntity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

final class HudProjectorAfterWorldRenderer {
    private HudProjectorAfterWorldRenderer() {
    }

    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level, cached projectors are dropped so none are drawn once a world is
            // loaded again.
            HudProjectorAfterWorldCache.clear();
            return;
        }

        // For example, when current is 10, an entry stamped 9 was updated since the last call and
        // is drawn, while one stamped 8 is skipped.
        long current = HudProjectorAfterWorldCache.beginFrame();
        Map<HudProjectorBlockEntity, HudProjectorAfterWorldCache.Entry> snapshot = HudProjectorAfterWorldCache.snapshot();
        if (snapshot.isEmpty()) {
            return;
        }

        MultiBufferSource.BufferSource consumers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = consumers.getBuffer(FlightRenderTypes.HUD_PROJECTOR);

        // The model-view matrix is set to identity so that the cached matrix alone places the
        // vertices. It is pushed here and popped in finally, so later rendering sees the original
        // matrix even if drawing throws.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            modelView.identity();
            RenderSystem.applyModelViewMatrix();

            for (Map.Entry<HudProjectorBlockEntity, HudProjectorAfterWorldCache.Entry> e : snapshot.entrySet()) {
                HudProjectorBlockEntity be = e.getKey();
                HudProjectorAfterWorldCache.Entry ce = e.getValue();
                // Skip projectors whose cached matrix was not refreshed during the previous frame
                if (be.isRemoved() || ce == null || ce.frame() < current - 1L) {
                    continue;
                }

                Matrix4f mv = ce.blockRenderMV();
                // Derives the HUD's screen-plane matrix from the cached block matrix and this
                // projector's state.
                Matrix4f screenMV = HudProjectorBlockEntityRenderer.projectorMatrix(mv, be);
                HudProjectorBlockEntityRenderer.renderHud(
                        screenMV, vc,
                        be.hasAttitudeData, be.displayedPitch, be.displayedYaw, be.displayedRoll, be.displayedSpeed
                );
            }

            // Flushed inside the try, so the draw happens while the identity model-view is still
            // applied.
            consumers.endBatch(FlightRenderTypes.HUD_PROJECTOR);
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
