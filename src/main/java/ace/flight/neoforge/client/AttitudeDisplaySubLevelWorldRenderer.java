/*
 * Acts only at the AFTER_LEVEL stage: it takes the cache's frame number and a snapshot of its
 * entries, then redraws each live display with the model-view matrix stored when its block was
 * rendered. The global model-view stack is pushed and set to identity for the pass, and the
 * finally block pops and reapplies it, so the caller's matrix is restored even if a display draw
 * throws.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/**
 * Draws the attitude displays of sub-levels after the world, each from the model-view matrix its
 * block render cached; an empty cache once the client leaves the world.
 */
final class AttitudeDisplaySubLevelWorldRenderer {
    private AttitudeDisplaySubLevelWorldRenderer() {
    }

    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            AttitudeDisplaySubLevelCache.clear();
            return;
        }
        // The returned frame is the reference for the staleness test below; with current 10,
        // entries stamped 9 or 10 are drawn and one stamped 8 is skipped.
        long current = AttitudeDisplaySubLevelCache.beginFrame();
        Map<AttitudeDisplayBlockEntity, AttitudeDisplaySubLevelCache.Entry> snapshot = AttitudeDisplaySubLevelCache.snapshot();
        if (snapshot.isEmpty()) {
            return;
        }

        MultiBufferSource.BufferSource consumers = mc.renderBuffers().bufferSource();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // Pushed before identity() so that popMatrix in the finally block brings back the caller's
        // matrix.
        modelView.pushMatrix();
        try {
            // Cached matrices already include the view transform.
            modelView.identity();
            RenderSystem.applyModelViewMatrix();
            for (Map.Entry<AttitudeDisplayBlockEntity, AttitudeDisplaySubLevelCache.Entry> e : snapshot.entrySet()) {
                AttitudeDisplaySubLevelCache.Entry ce = e.getValue();
                // Entries stamped this frame or the previous one are drawn.
                if (e.getKey().isRemoved() || ce == null || ce.frame() < current - 1L) {
                    continue;
                }
                // A fresh PoseStack for each display, its top pose overwritten with the cached
                // matrix, so one display's transforms never carry into the next.
                PoseStack poseStack = new PoseStack();
                poseStack.last().pose().set(ce.blockRenderMV());
                AttitudeDisplayBlockEntityRenderer.renderDisplay(e.getKey(), poseStack, consumers);
            }
            // Flushed inside the try, while the identity model-view is still applied.
            consumers.endBatch(RenderType.lines());
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
