// Stand-in for Minecraft's StateDefinition: only the members this mod calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T1, T2> {
    }
}
