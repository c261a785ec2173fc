// Stand-in for Synaxis's LdLibNetworkUiRenderer: only the members this mod calls.
package com.verr1.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.verr1.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import net.minecraft.world.entity.player.Player;

/**
 * Builds the LowDragLib screen of a network block from its screen schema; the widgets themselves
 * are not rebuilt, so the screen is empty.
 */
public final class LdLibNetworkUiRenderer {
    private LdLibNetworkUiRenderer() {
    }

    public static ModularUI render(NetworkBlockEntityAccess access, Player player) {
        access.networkSupport().uiSchema();
        return new ModularUI();
    }
}
