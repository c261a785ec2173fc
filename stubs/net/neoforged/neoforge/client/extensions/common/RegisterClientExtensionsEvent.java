// Stand-in for NeoForge's RegisterClientExtensionsEvent: only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (this.items.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Item " + item + " already has client extensions");
            }
        }
    }

    public Map<Item, IClientItemExtensions> getItems() {
        return Collections.unmodifiableMap(items);
    }
}
