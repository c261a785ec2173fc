// Stand-in for Create AFN's MenuBoardHost: only the members this mod calls.
package com.createafn.network;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu whose frequency-board slots can be edited from the board screen.
 */
public interface MenuBoardHost {
    BoardGroup afnBoardGroup(int slotIndex);

    List<ItemStack> afnBoardGroupStacks(int slotIndex);

    boolean afnCanEditBoard(int slotIndex, Player player);

    boolean afnSetBoard(int slotIndex, ItemStack content, Player player);

    /** A run of board slots: first slot index and count. */
    record BoardGroup(int start, int size) {
    }
}
