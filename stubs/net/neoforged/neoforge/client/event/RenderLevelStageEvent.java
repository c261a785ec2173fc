// Stand-in for NeoForge's RenderLevelStageEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
