// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
