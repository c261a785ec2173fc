// Stand-in for Minecraft's DirectionProperty: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty {
}
