// Stand-in for NeoForge's RegisterColorHandlersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            // Only kept in this event's map, where NeoForge registers it with the game's block
            // colors.
            for (net.minecraft.world.level.block.Block block : blocks) colors.put(block, color);
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            // Only kept in this event's map, where NeoForge registers it with the game's item
            // colors.
            for (ItemLike item : items) colors.put(item, color);
        }

        public Map<ItemLike, ItemColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }
}
