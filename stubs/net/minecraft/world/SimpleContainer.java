// Stand-in for Minecraft's SimpleContainer: only the members this mod calls.
package net.minecraft.world;

public class SimpleContainer {
}
