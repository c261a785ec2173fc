// Stand-in for Create's ValueSettingsBehaviour: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A behaviour whose value is picked on a board of rows and values, and that can be copied with
 * a clipboard.
 */
public interface ValueSettingsBehaviour {
    ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult);

    void setValueSettings(Player player, ValueSettings valueSetting, boolean ctrlDown);

    ValueSettings getValueSettings();

    default int netId() {
        return 0;
    }

    default String getClipboardKey() {
        return "Settings";
    }

    default boolean writeToClipboard(HolderLookup.Provider registries, CompoundTag tag, Direction side) {
        return false;
    }

    default boolean readFromClipboard(HolderLookup.Provider registries, CompoundTag tag, Player player, Direction side,
            boolean simulate) {
        return false;
    }

    /** A chosen row and value on the board. */
    record ValueSettings(int row, int value) {
    }
}
