// Stand-in for Create's ValueSettingsBoard: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The board a value-settings behaviour shows: a title, the largest value, the step between
 * milestones, one label a row and the value formatter.
 */
public record ValueSettingsBoard(Component title, int maxValue, int milestoneInterval, List<Component> rows,
        ValueSettingsFormatter formatter) {
}
