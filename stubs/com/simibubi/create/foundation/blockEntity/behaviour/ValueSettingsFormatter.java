// Stand-in for Create's ValueSettingsFormatter: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.function.Function;

import net.minecraft.network.chat.MutableComponent;

/**
 * Turns a board setting into the text shown for it.
 */
public class ValueSettingsFormatter {
    private final Function<ValueSettingsBehaviour.ValueSettings, MutableComponent> formatter;

    public ValueSettingsFormatter(Function<ValueSettingsBehaviour.ValueSettings, MutableComponent> formatter) {
        this.formatter = formatter;
    }

    public MutableComponent format(ValueSettingsBehaviour.ValueSettings settings) {
        return formatter.apply(settings);
    }
}
