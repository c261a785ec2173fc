// Stand-in for Synaxis's StateKey: only the members this mod calls.
package com.verr1.synaxis.foundation.state;

import net.minecraft.resources.ResourceLocation;

/**
 * A named, typed field of a block's synced state with its default value.
 */
public record StateKey<T>(ResourceLocation id, Class<T> type, T defaultValue) {
    public static StateKey<Boolean> bool(ResourceLocation id, boolean defaultValue) {
        return new StateKey<>(id, Boolean.class, defaultValue);
    }

    public static StateKey<Double> doubleKey(ResourceLocation id, double defaultValue) {
        return new StateKey<>(id, Double.class, defaultValue);
    }

    public static StateKey<String> string(ResourceLocation id, String defaultValue) {
        return new StateKey<>(id, String.class, defaultValue);
    }
}
