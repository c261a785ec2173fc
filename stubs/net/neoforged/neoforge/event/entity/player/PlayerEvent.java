// Stand-in for NeoForge's PlayerEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class PlayerLoggedOutEvent {
    }
}
