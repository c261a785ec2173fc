// Stand-in for Minecraft's Shapes: only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
    public static class DoubleLineConsumer {
    }
}
