// Stand-in for NeoForge's IClientItemExtensions: only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The renderer for items drawn by a custom renderer; none by default. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Gives null in this stub. NeoForge's default returns the game's shared block entity item
        // renderer.
        return null;
    }
}
