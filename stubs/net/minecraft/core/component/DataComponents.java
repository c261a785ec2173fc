// Stand-in for Minecraft's DataComponents: only the members this mod calls.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = named("custom_data");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = named("dyed_color");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = named("block_state");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = named("block_entity_data");

    private DataComponents() {
    }

    /**
     * Types here have no codec and no registry entry, unlike Minecraft's component types.
     */
    private static <T> DataComponentType<T> named(String name) {
        return new DataComponentType<>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
