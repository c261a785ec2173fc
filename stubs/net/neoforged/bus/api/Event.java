// Stand-in for NeoForge's Event: only the members this mod calls.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;

    protected Event() {
    }
}
