// Stand-in for Ponder's PonderUI: only the members this mod calls.
package net.createmod.ponder.foundation.ui;

import java.util.List;

import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen that plays scenes, showing one of them at a time. */
public class PonderUI extends Screen {
    private final List<PonderScene> scenes;
    private int index;

    public PonderUI(List<PonderScene> scenes) {
        super(Component.empty());
        this.scenes = List.copyOf(scenes);
    }

    public PonderScene getActiveScene() {
        return scenes.get(index);
    }

    @Override
    public void tick() {
        getActiveScene().tick();
    }
}
