// Stand-in for LowDragLib2's BlockUIMenuType: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.factory;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The menu type that opens a block's own UI for a player. */
public class BlockUIMenuType {
    public interface BlockUI {
        ModularUI createUI(BlockUIHolder holder);

        boolean stillValid(BlockUIHolder holder);
    }

    public static class BlockUIHolder {
        public final Player player;
        public final BlockPos pos;

        public BlockUIHolder(Player player, BlockPos pos) {
            this.player = player;
            this.pos = pos;
        }
    }
}
