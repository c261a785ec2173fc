/*
 * Draws the angular velocity coupler screen from a 256×256 sheet: a 226×165 background, a 14×14
 * status lamp, and axis glyphs. Each glyph takes column 112 + axis × 12, with row 235 for positive
 * and 243 for negative. An active glyph gets an 11×12 frame with the glyph inset by 2 pixels;
 * otherwise the unframed telemetry form is drawn. PRESET_ATLAS supplies source coordinates to the
 * preset slider.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.client.widget.BrassPresetSlider;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class AngularVelocityCouplerGuiTextures {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "create_flight_control",
        "textures/gui/angular_velocity_coupler.png"
    );
    static final int WIDTH = 226;
    static final int HEIGHT = 165;
    /** Preset slider source coordinates in this sheet. */
    static final BrassPresetSlider.Atlas PRESET_ATLAS = new BrassPresetSlider.Atlas(
        213,
        216,
        220,
        205,
        177,
        107
    );

    private static final int SHEET_SIZE = 256;

    private AngularVelocityCouplerGuiTextures() {
    }

    static void renderBackground(GuiGraphics graphics, int x, int y, boolean active) {
        blit(graphics, x, y, 0, 0, WIDTH, HEIGHT);
        // The lamp is read from u 177 when active or u 163 when inactive.
        blit(graphics, x + 14, y + HEIGHT - 22, active ? 177 : 163, 237, 14, 14);
    }

    static void renderAxisGlyph(GuiGraphics graphics, int x, int y, int axis, boolean positive, boolean active) {
        if (active) {
            blit(graphics, x, y, 5, 215, 11, 12);
            x += 2;
            y += 2;
            // For example, axis 2 positive reads from (136, 235).
            blit(graphics, x, y, 112 + axis * 12, positive ? 235 : 243, 7, 8);
            return;
        }
        renderTelemetryAxisGlyph(graphics, x, y, axis, positive, positive);
    }

    /**
     * Draws an unframed axis glyph: the background cell followed by the
     * axis/sign from the atlas.
     */
    static void renderTelemetryAxisGlyph(
        GuiGraphics graphics,
        int x,
        int y,
        int axis,
        boolean positive,
        boolean active
    ) {
        // A 7×8 background cell is taken from v 101 when the active flag is set, or v 118
        // otherwise, and the glyph is drawn on top.
        blit(graphics, x, y, 41, active ? 101 : 118, 7, 8);
        blit(graphics, x, y, 112 + axis * 12, positive ? 235 : 243, 7, 8);
    }

    private static void blit(GuiGraphics graphics, int x, int y, int u, int v, int width, int height) {
        graphics.blit(TEXTURE, x, y, u, v, width, height, SHEET_SIZE, SHEET_SIZE);
    }
}
