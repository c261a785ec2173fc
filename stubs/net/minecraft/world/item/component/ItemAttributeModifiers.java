// Stand-in for Minecraft's ItemAttributeModifiers: only the members this mod calls.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
}
