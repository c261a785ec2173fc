// Stand-in for NeoForge's ModelEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
    public static class ModifyBakingResult {
    }
}
