// Stand-in for Minecraft's TagKey: only the members this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
