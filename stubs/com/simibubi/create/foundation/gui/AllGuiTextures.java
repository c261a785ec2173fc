// Stand-in for Create's AllGuiTextures: only the members this mod calls.
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Regions of Create's GUI texture sheets. Drawing is not rebuilt.
 */
public class AllGuiTextures implements ScreenElement {
    public static final AllGuiTextures JEI_SLOT = new AllGuiTextures("jei/widgets", 0, 0, 18, 18);
    public static final AllGuiTextures VALUE_SETTINGS_OUTER_BG = new AllGuiTextures("value_settings", 57, 0, 64, 64);

    public final String location;
    public final int startX;
    public final int startY;
    public final int width;
    public final int height;

    public AllGuiTextures(String location, int startX, int startY, int width, int height) {
        this.location = location;
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    public void render(GuiGraphics graphics, int x, int y) {
    }
}
