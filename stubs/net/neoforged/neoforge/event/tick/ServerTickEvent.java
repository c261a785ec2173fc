// Stand-in for NeoForge's ServerTickEvent: only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
