// Stand-in for Minecraft's HolderLookup: only the members this mod calls.
package net.minecraft.core;

public interface HolderLookup {
    public interface Provider {
    }
}
