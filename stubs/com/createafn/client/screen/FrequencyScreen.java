// Stand-in for Create AFN's FrequencyScreen: only the members this mod calls.
package com.createafn.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The frequency board editor: a fixed-size panel scaled and centred in the window. Drawing is
 * not rebuilt.
 */
public class FrequencyScreen extends Screen {
    protected static final int PANEL_WIDTH = 223;
    protected static final int PANEL_HEIGHT = 272;

    private float contentScale = 1.0F;
    private int panelLeft;
    private int panelTop;

    public FrequencyScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        super.init();
        updateViewport();
    }

    /** Fits the panel in the window: scaled down (never up) and centred. */
    protected void updateViewport() {
        contentScale = Math.min(1.0F, Math.min(width / (float) PANEL_WIDTH, height / (float) PANEL_HEIGHT));
        panelLeft = Math.round((width - PANEL_WIDTH * contentScale) / 2.0F);
        panelTop = Math.round((height - PANEL_HEIGHT * contentScale) / 2.0F);
    }
}
