// Stand-in for Minecraft's BlockEntityType: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    public static class Builder {
    }
}
