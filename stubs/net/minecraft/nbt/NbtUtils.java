// Stand-in for Minecraft's NbtUtils: only the members this mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
