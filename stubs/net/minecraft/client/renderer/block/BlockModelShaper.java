// Stand-in for Minecraft's BlockModelShaper: only the members this mod calls.
package net.minecraft.client.renderer.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    /** The variant string of a block state's model, such as {@code facing=north,powered=false}. */
    public static String statePropertiesToString(Map<Property<?>, Comparable<?>> values) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(entry.getKey().getName()).append('=').append(getValue(entry.getKey(), entry.getValue()));
        }
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String getValue(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
