// Stand-in for Minecraft's DataComponentMap: only the members this mod calls.
package net.minecraft.core.component;

public class DataComponentMap {
    public static class Builder {
    }
}
