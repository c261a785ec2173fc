// Stand-in for Create AFN's ChannelFrequencyPair: only the members this mod calls.
package com.createafn.api.channel;

import net.minecraft.world.item.ItemStack;

/**
 * The two frequency items (like a redstone link's) that select a channel.
 */
public record ChannelFrequencyPair(ItemStack first, ItemStack second) {
    public static ChannelFrequencyPair of(ItemStack first, ItemStack second) {
        return new ChannelFrequencyPair(first.copyWithCount(1), second.copyWithCount(1));
    }

    public boolean matches(ChannelFrequencyPair other) {
        return ItemStack.isSameItemSameComponents(first, other.first)
                && ItemStack.isSameItemSameComponents(second, other.second);
    }
}
