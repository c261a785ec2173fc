// Stand-in for Create's AllDataComponents: only the members this mod calls.
package com.simibubi.create;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;

/**
 * Create's item data components this mod reads.
 */
public final class AllDataComponents {
    /** Progress of an item through a sequenced assembly recipe. */
    public static final DataComponentType<SequencedAssembly> SEQUENCED_ASSEMBLY = new DataComponentType<>() {
    };

    private AllDataComponents() {
    }

    /** The recipe, the step reached and the progress within it. */
    public record SequencedAssembly(ResourceLocation recipe, int step, float progress) {
    }
}
