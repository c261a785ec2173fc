// Stand-in for Create's IHaveGoggleInformation: only the members this mod calls.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A block entity that adds lines to the engineer's goggles overlay.
 */
public interface IHaveGoggleInformation {
    /** Adds lines and reports whether any were added. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }
}
