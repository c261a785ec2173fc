// Stand-in for Minecraft's BlockItemStateProperties: only the members this mod calls.
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
