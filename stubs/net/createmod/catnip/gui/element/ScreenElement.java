// Stand-in for Catnip's ScreenElement: only the members this mod calls.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface ScreenElement {
    void render(GuiGraphics graphics, int x, int y);
}
