// Stand-in for Create AFN's ContainerFrequencyScreen: only the members this mod calls.
package com.createafn.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The frequency board editor opened from a container's board slot; closing it returns to the
 * screen that opened it.
 */
public class ContainerFrequencyScreen extends FrequencyScreen {
    private final Screen parentScreen;

    public ContainerFrequencyScreen(Component title, Screen parentScreen) {
        super(title);
        this.parentScreen = parentScreen;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
}
