// Stand-in for Minecraft's BlockItem: only the members this mod calls.
package net.minecraft.world.item;

public class BlockItem {
}
