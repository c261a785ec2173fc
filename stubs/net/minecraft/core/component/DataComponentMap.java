// Stand-in for Minecraft's DataComponentMap: only the members this mod calls.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = builder().build();

    static Builder builder() {
        return new Builder();
    }

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return keySet().contains(type);
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        public DataComponentMap build() {
            Map<DataComponentType<?>, Object> built = Map.copyOf(values);
            return new DataComponentMap() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T get(DataComponentType<? extends T> type) {
                    return (T) built.get(type);
                }

                @Override
                public Set<DataComponentType<?>> keySet() {
                    return built.keySet();
                }
            };
        }
    }
}
