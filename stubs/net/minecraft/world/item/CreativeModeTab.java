// Stand-in for Minecraft's CreativeModeTab: only the members this mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Output {
    }
}
