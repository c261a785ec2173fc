// Stand-in for NeoForge's RenderGuiEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
    public static class Post {
    }
}
