// Stand-in for Minecraft's ItemColor: only the members this mod calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** The tint for the layer, as 0xRRGGBB, or -1 for none. */
    int getColor(ItemStack stack, int tintIndex);
}
