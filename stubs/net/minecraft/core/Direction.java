// Stand-in for Minecraft's Direction: only the members this mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN, EAST, NORTH, SOUTH, UP, WEST;
    public enum Axis {
        X, Y, Z;
    }
    public enum AxisDirection {
        POSITIVE;
    }
    public enum Plane {
        HORIZONTAL;
    }
}
