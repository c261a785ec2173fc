/*
 * Draws the velocity coupler screen from a single texture sheet, with every region addressed in
 * pixel UVs through the shared blit helper. renderBackground draws the panel and then an on/off
 * indicator over it. renderAxisGlyph draws either a selection highlight or a small backing, then
 * the axis letter on top.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.client.widget.BrassPresetSlider;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class VelocityCouplerGuiTextures {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_flight_control",
            "textures/gui/velocity_coupler.png"
    );
    static final int WIDTH = 226;
    static final int HEIGHT = 165;
    static final BrassPresetSlider.Atlas PRESET_ATLAS =
            new BrassPresetSlider.Atlas(213, 216, 220, 205, 177, 107);
    private static final int SHEET_SIZE = 256;

    private VelocityCouplerGuiTextures() {
    }

    static void renderBackground(
            GuiGraphics graphics,
            int left,
            int top,
            boolean on
    ) {
        blit(graphics, left, top, 0, 0, WIDTH, HEIGHT);
        // The indicator is a 14×14 cell taken from u 177 when on and u 163 when off, on row 237.
        blit(graphics, left + 14, top + 143, on ? 177 : 163, 237, 14, 14);
    }

    static void renderAxisGlyph(
            GuiGraphics graphics,
            int gizmoX,
            int gizmoY,
            int axis,
            boolean forward,
            boolean selected
    ) {
        int x = gizmoX;
        int y = gizmoY;
        if (selected) {
            // The selected highlight is larger (11×12), so the 7×8 letter is shifted 2 pixels in
            // each direction to sit inside it.
            blit(graphics, x, y, 5, 215, 11, 12);
            x += 2;
            y += 2;
        } else {
            blit(graphics, x, y, 41, forward ? 101 : 118, 7, 8);
        }
        // Letters sit 12 pixels apart per axis, giving u 108, 120 and 132. The row is 227 for
        // forward and 235 otherwise.
        blit(graphics, x, y, 108 + axis * 12, forward ? 227 : 235, 7, 8);
    }

    private static void blit(
            GuiGraphics graphics,
            int x,
            int y,
            int u,
            int v,
            int width,
            int height
    ) {
        // Passing the 256×256 sheet size makes u and v plain pixel offsets into the texture.
        graphics.blit(
                TEXTURE,
                x,
                y,
                u,
                v,
                width,
                height,
                SHEET_SIZE,
                SHEET_SIZE
        );
    }
}
