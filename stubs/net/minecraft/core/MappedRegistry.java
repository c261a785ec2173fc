// Stand-in for Minecraft's MappedRegistry: a registry that keeps its entries by id.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registration is accepted at any time here, while Minecraft's MappedRegistry throws once the
     * registry has been frozen.
     */
    public synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byId.put(id, value);
        ids.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public synchronized java.util.Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return resourceKey -> Optional.ofNullable(get(resourceKey.location()));
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
