// Stand-in for NeoForge's InputEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
}
