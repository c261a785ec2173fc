// Stand-in for NeoForge's ChunkEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Unload {
    }
}
