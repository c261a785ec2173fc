// Stand-in for Minecraft's DiscreteVoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class DiscreteVoxelShape {
}
