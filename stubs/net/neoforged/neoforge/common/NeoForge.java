// Stand-in for NeoForge's NeoForge: only the members this mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game event bus. */
    public static final IEventBus EVENT_BUS = new EventBus(false);
}
