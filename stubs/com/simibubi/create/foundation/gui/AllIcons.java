// Stand-in for Create's AllIcons: only the members this mod calls.
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;

/**
 * 16×16 icons of Create's icon sheet, by their cell on the sheet. Drawing is not rebuilt.
 */
public class AllIcons implements ScreenElement {
    public static final int ICON_SIZE = 16;

    public static final AllIcons I_ADD = new AllIcons(0, 0);
    public static final AllIcons I_TRASH = new AllIcons(1, 0);
    public static final AllIcons I_CONFIRM = new AllIcons(0, 1);
    public static final AllIcons I_DISABLE = new AllIcons(1, 1);
    public static final AllIcons I_ACTIVE = new AllIcons(2, 1);
    public static final AllIcons I_FLIP = new AllIcons(3, 1);
    public static final AllIcons I_CONFIG_SAVE = new AllIcons(0, 2);
    public static final AllIcons I_CONFIG_DISCARD = new AllIcons(1, 2);
    public static final AllIcons I_CONFIG_OPEN = new AllIcons(2, 2);
    public static final AllIcons I_CONFIG_BACK = new AllIcons(3, 2);
    public static final AllIcons I_CONFIG_PREV = new AllIcons(4, 2);
    public static final AllIcons I_CONFIG_NEXT = new AllIcons(5, 2);

    private final int iconX;
    private final int iconY;

    public AllIcons(int column, int row) {
        this.iconX = column * ICON_SIZE;
        this.iconY = row * ICON_SIZE;
    }

    public int getIconX() {
        return iconX;
    }

    public int getIconY() {
        return iconY;
    }

    /**
     * Draws nothing in this stub, while Create's AllIcons draws this icon's cell of its icon sheet
     * at x, y.
     */
    public void render(GuiGraphics graphics, int x, int y) {
    }
}
