// Stand-in for Minecraft's ResourceKey: only the members this mod calls.
package net.minecraft.resources;

public interface ResourceKey<T> {
}
