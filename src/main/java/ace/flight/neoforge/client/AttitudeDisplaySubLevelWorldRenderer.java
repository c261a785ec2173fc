package ace.flight.neoforge.client;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Frame bookkeeping for the attitude display's sub-level cache: one frame per finished world, and
 * an empty cache once the client leaves the world.
 */
final class AttitudeDisplaySubLevelWorldRenderer {
    private AttitudeDisplaySubLevelWorldRenderer() {
    }

    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        if (Minecraft.getInstance().level == null) {
            AttitudeDisplaySubLevelCache.clear();
            return;
        }
        AttitudeDisplaySubLevelCache.beginFrame();
    }
}
