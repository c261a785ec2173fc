// Stand-in for Minecraft's GameRules: only the members this mod calls.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {
    }
    public enum Category {
        MISC;
    }
    public static class Key<T> {
    }
}
