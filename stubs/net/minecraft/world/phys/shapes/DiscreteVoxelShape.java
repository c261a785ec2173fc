// Stand-in for Minecraft's DiscreteVoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** The filled part of a shape, kept here as its list of boxes in block-local coordinates. */
public final class DiscreteVoxelShape {
    final List<AABB> boxes;

    DiscreteVoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }
}
