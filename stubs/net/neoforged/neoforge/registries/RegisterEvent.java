// Stand-in for NeoForge's RegisterEvent: only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired on the mod bus once for each registry; the values registered are kept by id and, for a
 * registry in {@link BuiltInRegistries}, registered there too.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Map<ResourceLocation, Object> registered = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Creates the value now and registers it under the id, if the key is this event's registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> valueSupplier) {
        if (!this.registryKey.equals(registryKey)) return;
        if (registered.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registryKey);
        T value = valueSupplier.get();
        if (value == null) throw new NullPointerException("Registry value " + id + " is null");
        registered.put(id, value);
        Registry<T> registry = getRegistry(registryKey);
        // Only a registry in BuiltInRegistries gets the value here; NeoForge's event writes into
        // whatever registry it fires for.
        if (registry != null) Registry.register(registry, id, value);
    }

    /** The built-in registry of this event's key, or null when the key names none. */
    public Registry<?> getRegistry() {
        return BuiltInRegistries.REGISTRY.get(registryKey.location());
    }

    @SuppressWarnings("unchecked")
    private <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }

    public Map<ResourceLocation, Object> getRegistered() {
        return Collections.unmodifiableMap(registered);
    }
}
