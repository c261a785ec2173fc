// Stand-in for Minecraft's Registry: only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id the value was registered under, or null when it is not registered. */
    ResourceLocation getKey(T value);

    /** The value registered under the id, or null when there is none. */
    T get(ResourceLocation id);

    HolderLookup.RegistryLookup<T> asLookup();

    /** The ids of every registered value, in registration order. */
    java.util.Set<ResourceLocation> keySet();

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
