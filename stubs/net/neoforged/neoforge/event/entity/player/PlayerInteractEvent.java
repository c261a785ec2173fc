// Stand-in for NeoForge's PlayerInteractEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class LeftClickBlock {
        public static class Action {
        }
    }
    public static class RightClickBlock {
    }
}
