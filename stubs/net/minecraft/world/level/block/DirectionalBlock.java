// Stand-in for Minecraft's DirectionalBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class DirectionalBlock {
}
