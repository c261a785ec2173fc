// Stand-in for Create's AllItems: only the members this mod calls.
package com.simibubi.create;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Create's items this mod refers to, by registry id.
 */
public final class AllItems {
    public static final Entry WRENCH = new Entry(ResourceLocation.fromNamespaceAndPath("create", "wrench"));

    // Create's wrench item, registered when this class loads.
    static {
        // A plain item, unlike Create's wrench, which turns and dismantles blocks.
        Registry.register(BuiltInRegistries.ITEM, WRENCH.id, new Item(new Item.Properties()));
    }

    private AllItems() {
    }

    /** A registered item looked up by id. */
    public static final class Entry {
        private final ResourceLocation id;

        Entry(ResourceLocation id) {
            this.id = id;
        }

        public ItemStack asStack() {
            return new ItemStack(BuiltInRegistries.ITEM.get(id));
        }

        public boolean isIn(ItemStack stack) {
            return stack != null && !stack.isEmpty() && id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
    }
}
