// Stand-in for NeoForge's IEventBus: only the members this mod calls.
package net.neoforged.bus.api;

public interface IEventBus {
}
