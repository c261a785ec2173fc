// Stand-in for Minecraft's ArrayVoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

/** The plain shape made by {@link Shapes}. */
public final class ArrayVoxelShape extends VoxelShape {
    ArrayVoxelShape(DiscreteVoxelShape shape) {
        super(shape);
    }
}
