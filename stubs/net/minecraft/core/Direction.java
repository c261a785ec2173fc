// Stand-in for Minecraft's Direction: only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public enum Direction implements StringRepresentable {
    // Declared in 3D data value order, so ordinal() == get3DDataValue().
    DOWN("down", 1, AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP("up", 0, AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH("north", 3, AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH("south", 2, AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST("west", 5, AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST("east", 4, AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    private final String name;
    private final int oppositeIndex;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(String name, int oppositeIndex, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.name = name;
        this.oppositeIndex = oppositeIndex;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = normal;
    }

    public int get3DDataValue() {
        return ordinal();
    }

    public static Direction from3DDataValue(int value) {
        return values()[Math.abs(value % 6)];
    }

    public static Direction fromDelta(int dx, int dy, int dz) {
        for (Direction d : values()) {
            if (d.getStepX() == dx && d.getStepY() == dy && d.getStepZ() == dz) return d;
        }
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection axisDirection) {
        for (Direction d : values()) {
            if (d.axis == axis && d.axisDirection == axisDirection) return d;
        }
        throw new IllegalArgumentException("No such direction: " + axis + " " + axisDirection);
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = 0.0;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getNearest(Vec3 v) {
        return getNearest(v.x, v.y, v.z);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Direction getOpposite() {
        return values()[oppositeIndex];
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    /** Clockwise seen from above: north, east, south, west. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    /** Clockwise about the given axis, looking along its positive direction. */
    public Direction getClockWise(Axis about) {
        if (axis == about) return this;
        // Right-handed quarter turn about the axis: v' = axis x v for the negative sense,
        // chosen to match the Y case (north -> east when looking down).
        int ax = about == Axis.X ? 1 : 0;
        int ay = about == Axis.Y ? 1 : 0;
        int az = about == Axis.Z ? 1 : 0;
        int x = getStepX();
        int y = getStepY();
        int z = getStepZ();
        return fromDelta(-(ay * z - az * y), -(az * x - ax * z), -(ax * y - ay * x));
    }

    /** Rotation that carries the up direction onto this direction. */
    public Quaternionf getRotation() {
        return switch (this) {
            case DOWN -> new Quaternionf().rotationX((float) Math.PI);
            case UP -> new Quaternionf();
            case NORTH -> new Quaternionf().rotationXYZ((float) (Math.PI / 2), 0.0F, (float) Math.PI);
            case SOUTH -> new Quaternionf().rotationX((float) (Math.PI / 2));
            case WEST -> new Quaternionf().rotationXYZ((float) (Math.PI / 2), 0.0F, (float) (Math.PI / 2));
            case EAST -> new Quaternionf().rotationXYZ((float) (Math.PI / 2), 0.0F, (float) (-Math.PI / 2));
        };
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public boolean isVertical() {
            return this == Y;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }

    public enum Plane implements Iterable<Direction>, java.util.function.Predicate<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }

        @Override
        public boolean test(Direction direction) {
            // A null direction throws NullPointerException here, since a List.of list rejects null
            // lookups, while Minecraft's Plane.test returns false for null.
            return faces.contains(direction);
        }
    }
}
