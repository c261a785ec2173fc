// Stand-in for Minecraft's BlockItemStateProperties: only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block-state property values, by name, that a placed block item applies to its state. */
public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public BlockState apply(BlockState state) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            for (Property<?> property : state.getProperties()) {
                if (property.getName().equals(entry.getKey())) {
                    state = withValue(state, property, entry.getValue());
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
