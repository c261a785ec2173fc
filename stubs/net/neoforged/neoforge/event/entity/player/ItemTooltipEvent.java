// Stand-in for NeoForge's ItemTooltipEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent {
}
