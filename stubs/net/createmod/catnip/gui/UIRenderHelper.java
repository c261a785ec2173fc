// Stand-in for Catnip's UIRenderHelper: only the members this mod calls.
package net.createmod.catnip.gui;

import net.minecraft.client.gui.GuiGraphics;

import com.simibubi.create.foundation.gui.AllGuiTextures;

public class UIRenderHelper {
    /**
     * This draws nothing, while Catnip's version draws the texture stretched to the given size.
     */
    public static void drawStretched(GuiGraphics graphics, int left, int top, int width, int height, int z,
            AllGuiTextures texture) {
    }
}
