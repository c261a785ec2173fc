/*
 * Holds the altitude hold screen's texture on a 256×256 sheet and draws the 182×155 panel from its
 * top-left corner.
 */
package ace.flight.neoforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class AltitudeHoldGuiTextures {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "create_flight_control",
        "textures/gui/altitude_hold_block.png"
    );
    static final int WIDTH = 182;
    static final int HEIGHT = 155;

    private static final int SHEET_SIZE = 256;

    private AltitudeHoldGuiTextures() {
    }

    static void renderBackground(GuiGraphics graphics, int x, int y, boolean active) {
        graphics.blit(TEXTURE, x, y, 0.0f, 0.0f, WIDTH, HEIGHT, SHEET_SIZE, SHEET_SIZE);
        // A 14×14 indicator near the bottom left, taken from u 172 when active or u 158 when
        // inactive.
        graphics.blit(TEXTURE, x + 14, y + HEIGHT - 22, active ? 172.0f : 158.0f, 236.0f, 14, 14, SHEET_SIZE, SHEET_SIZE);
    }
}
