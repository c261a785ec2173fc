/*
 * Defines the four horizontal forward facings, each with a name, a control index and a unit vector
 * that it can write into a FlightControllerState. Every lookup falls back to NORTH on null or
 * unmatched input, so callers always get a facing back.
 */
package ace.flight.control;

import net.minecraft.core.Direction;

public enum BodyForwardFacing {
    // North maps to -Z and east maps to +X.
    NORTH("north", 0, 0.0, 0.0, -1.0),
    EAST("east", 1, 1.0, 0.0, 0.0),
    SOUTH("south", 2, 0.0, 0.0, 1.0),
    WEST("west", 3, -1.0, 0.0, 0.0);

    private final String serializedName;
    private final int controlIndex;
    private final double x;
    private final double y;
    private final double z;

    BodyForwardFacing(String serializedName, int controlIndex, double x, double y, double z) {
        this.serializedName = serializedName;
        this.controlIndex = controlIndex;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String serializedName() {
        return serializedName;
    }

    public int controlIndex() {
        return controlIndex;
    }

    public Direction direction() {
        return switch (this) {
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case NORTH -> Direction.NORTH;
        };
    }

    public String translationKey() {
        return "direction.create_flight_control." + serializedName;
    }

    /**
     * Writes the name and the vector together so the state's forward fields agree with each other;
     * the given state is changed in place.
     */
    public void applyTo(FlightControllerState state) {
        state.bodyForwardName = serializedName;
        state.bodyForwardX = x;
        state.bodyForwardY = y;
        state.bodyForwardZ = z;
    }

    /**
     * Linear search over values(); an unknown index such as 7 or -1 gives NORTH.
     */
    public static BodyForwardFacing fromControlIndex(int index) {
        for (BodyForwardFacing facing : values()) {
            if (facing.controlIndex == index) {
                return facing;
            }
        }
        return NORTH;
    }

    public static BodyForwardFacing fromDirection(Direction direction) {
        // UP and DOWN have no horizontal forward, so like null they fall back to NORTH.
        if (direction == null || direction.getAxis().isVertical()) {
            return NORTH;
        }
        return switch (direction) {
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> NORTH;
        };
    }

    public static BodyForwardFacing fromSerializedName(String name) {
        if (name == null) {
            return NORTH;
        }
        for (BodyForwardFacing facing : values()) {
            // Matching ignores case, so "East" and "EAST" both give EAST.
            if (facing.serializedName.equalsIgnoreCase(name)) {
                return facing;
            }
        }
        return NORTH;
    }
}
