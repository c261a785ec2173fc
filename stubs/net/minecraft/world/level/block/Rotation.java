// Stand-in for Minecraft's Rotation: only the members this mod calls.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE;
}
