// Stand-in for Create's AllBlocks: only the members this mod calls.
package com.simibubi.create;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Create's blocks this mod refers to, by registry id.
 */
public final class AllBlocks {
    public static final Entry COPYCAT_BASE = new Entry(ResourceLocation.fromNamespaceAndPath("create", "copycat_base"));

    private AllBlocks() {
    }

    /** A registered block looked up by id. */
    public static final class Entry {
        private final ResourceLocation id;

        Entry(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation getId() {
            return id;
        }

        public Block get() {
            return BuiltInRegistries.BLOCK.get(id);
        }

        public boolean has(BlockState state) {
            return state != null && id.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        }
    }
}
