// Stand-in for Synaxis's SynaxisCreativeTabs: only the members this mod calls.
package com.verr1.synaxis.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Synaxis's creative tabs.
 */
public final class SynaxisCreativeTabs {
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            DeferredHolder.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("synaxis", "main"));

    private SynaxisCreativeTabs() {
    }
}
