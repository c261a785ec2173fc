// Stand-in for Minecraft's HolderGetter: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /**
     * Returns the value itself; Minecraft's returns an optional holder reference.
     */
    Optional<T> get(ResourceKey<T> key);
}
