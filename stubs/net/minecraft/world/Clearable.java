// Stand-in for Minecraft's Clearable: only the members this mod calls.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
