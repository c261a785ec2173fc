// Stand-in for Minecraft's BaseEntityBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class BaseEntityBlock {
}
