// Stand-in for NeoForge's IModBusEvent: only the members this mod calls.
package net.neoforged.fml.event;

/** Marks the events that are fired on a mod's own event bus rather than the game bus. */
public interface IModBusEvent {
}
