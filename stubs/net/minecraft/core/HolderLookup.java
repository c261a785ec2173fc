// Stand-in for Minecraft's HolderLookup: only the members this mod calls.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    public interface Provider {
    }

    public interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
