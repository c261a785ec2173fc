// Stand-in for Synaxis's NetworkBlockEntityAccess: only the members this mod calls.
package com.verr1.synaxis.foundation.blockentity;

import com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.verr1.synaxis.foundation.redstone.RedstoneControlProxy;
import com.verr1.synaxis.foundation.state.StateKey;
import com.verr1.synaxis.foundation.ui.ldlib.LdLibNetworkUiRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A block entity on the Synaxis network: its support object does the work.
 */
public interface NetworkBlockEntityAccess {
    NetworkBlockEntitySupport networkSupport();

    Level getLevel();

    BlockPos getBlockPos();

    boolean canPlayerUse(Player player);

    /** Builds the state, commands, redstone inputs and screen on first use. */
    default void ensureNetworkInfrastructure() {
        networkSupport().ensure();
    }

    default RedstoneControlProxy redstone() {
        return networkSupport().redstone();
    }

    default void markStateDirty(StateKey<?> key) {
        networkSupport().markDirty(key);
    }

    /** Opens the settings screen session for the player, if the player may use the block. */
    default boolean openSettings(ServerPlayer player) {
        return canPlayerUse(player) && networkSupport().openSession(player);
    }

    default ModularUI createModularUI(BlockUIMenuType.BlockUIHolder holder) {
        return LdLibNetworkUiRenderer.render(this, holder.player);
    }
}
