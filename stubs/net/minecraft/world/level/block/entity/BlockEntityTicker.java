// Stand-in for Minecraft's BlockEntityTicker: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public interface BlockEntityTicker<T> {
}
