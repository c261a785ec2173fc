// Stand-in for NeoForge's ClientTickEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Post {
    }
}
