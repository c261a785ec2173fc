// Stand-in for Minecraft's DimensionDataStorage: only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name: loaded from the saved tag when there is one, made fresh otherwise. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    /**
     * Tags are held in memory only. Minecraft writes each entry to a file in the world.
     */
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? factory.deserializer().apply(tag.copy(), registries) : factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty entry to its saved tag. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                saved.put(entry.getKey(), entry.getValue().save(new CompoundTag(), registries));
                entry.getValue().setDirty(false);
            }
        }
    }
}
