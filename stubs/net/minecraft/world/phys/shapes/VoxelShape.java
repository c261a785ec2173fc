// Stand-in for Minecraft's VoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A block shape: a union of boxes (held by its {@link DiscreteVoxelShape}). */
public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    /** The sorted box boundaries along an axis. */
    public DoubleList getCoords(Direction.Axis axis) {
        // Only the shape's own box edges: box(0,0,0,0.5,1,1) gives X [0, 0.5] here, where
        // Minecraft's grid-aligned shape gives [0, 0.5, 1].
        TreeSet<Double> coords = new TreeSet<>();
        for (AABB box : shape.boxes) {
            switch (axis) {
                case X -> {
                    coords.add(box.minX);
                    coords.add(box.maxX);
                }
                case Y -> {
                    coords.add(box.minY);
                    coords.add(box.maxY);
                }
                case Z -> {
                    coords.add(box.minZ);
                    coords.add(box.maxZ);
                }
            }
        }
        return new DoubleArrayList(coords);
    }

    public boolean isEmpty() {
        return shape.isEmpty();
    }

    public List<AABB> toAabbs() {
        return shape.boxes;
    }

    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB bounds = shape.boxes.get(0);
        for (AABB box : shape.boxes) {
            bounds = bounds.minmax(box);
        }
        return bounds;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : shape.boxes) {
            moved.add(box.move(dx, dy, dz));
        }
        return Shapes.of(moved);
    }

    /** Drops boxes that lie inside another box of the shape. */
    public VoxelShape optimize() {
        // Only drops boxes contained in another, keeping the first of equal ones; Minecraft's
        // optimize rebuilds the shape as one merged union.
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < shape.boxes.size(); i++) {
            AABB box = shape.boxes.get(i);
            boolean covered = false;
            for (int j = 0; j < shape.boxes.size() && !covered; j++) {
                AABB other = shape.boxes.get(j);
                covered = j != i && other.minX <= box.minX && other.minY <= box.minY && other.minZ <= box.minZ
                        && other.maxX >= box.maxX && other.maxY >= box.maxY && other.maxZ >= box.maxZ
                        && (!other.equals(box) || j < i);
            }
            if (!covered) {
                kept.add(box);
            }
        }
        return Shapes.of(kept);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB box : shape.boxes) {
            consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }

    /** The twelve edges of each box. */
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        // Twelve edges per box, so shared and inner edges repeat; Minecraft's forAllEdges walks
        // the outline of the merged grid.
        for (AABB b : shape.boxes) {
            double[] xs = {b.minX, b.maxX};
            double[] ys = {b.minY, b.maxY};
            double[] zs = {b.minZ, b.maxZ};
            for (double y : ys) {
                for (double z : zs) {
                    consumer.consume(b.minX, y, z, b.maxX, y, z);
                }
            }
            for (double x : xs) {
                for (double z : zs) {
                    consumer.consume(x, b.minY, z, x, b.maxY, z);
                }
            }
            for (double x : xs) {
                for (double y : ys) {
                    consumer.consume(x, y, b.minZ, x, y, b.maxZ);
                }
            }
        }
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : "VoxelShape" + shape.boxes;
    }
}
