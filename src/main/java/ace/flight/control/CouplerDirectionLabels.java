/*
 * Turns a world axis and the selected forward facing into a pair of motion labels for the positive
 * and negative direction, both for linear motion along the axis and for rotation about it. GUI
 * indices become axes through axis(int), and each Motion yields a translatable component.
 */
package ace.flight.control;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * Names for physical coupler directions when one GUI axis can map to either
 * signed direction depending on the selected forward facing.
 */
public final class CouplerDirectionLabels {
    private CouplerDirectionLabels() {}

    public enum Motion {
        FORWARD("forward"),
        BACKWARD("backward"),
        STRAFE_LEFT("strafe_left"),
        STRAFE_RIGHT("strafe_right"),
        ASCEND("ascend"),
        DESCEND("descend"),
        ROLL_LEFT("roll_left"),
        ROLL_RIGHT("roll_right"),
        PITCH_UP("pitch_up"),
        PITCH_DOWN("pitch_down"),
        YAW_LEFT("yaw_left"),
        YAW_RIGHT("yaw_right");

        private final String serializedName;

        Motion(String serializedName) {
            this.serializedName = serializedName;
        }

        public Component component() {
            // The key is the shared prefix plus the serialized name, for example FORWARD gives the
            // key ending in ".control.forward".
            return Component.translatable("direction.create_flight_control.control." + serializedName);
        }
    }

    public record DirectionPair(Motion positive, Motion negative) {
        public Component positiveComponent() {
            return positive.component();
        }

        public Component negativeComponent() {
            return negative.component();
        }
    }

    public static DirectionPair linear(BodyForwardFacing facing, Direction.Axis axis) {
        // The vertical axis does not depend on facing.
        if (axis == Direction.Axis.Y) {
            return new DirectionPair(Motion.ASCEND, Motion.DESCEND);
        }
        Direction forward = facing.direction();
        // Right is forward turned clockwise seen from above; facing NORTH, right is EAST.
        Direction right = forward.getClockWise();
        Direction positive = positiveDirection(axis);
        // Facing EAST on axis X, positive X is EAST, equal to forward, so positive means FORWARD;
        // facing NORTH on the same axis, EAST is right, giving STRAFE_RIGHT.
        if (positive == forward) {
            return new DirectionPair(Motion.FORWARD, Motion.BACKWARD);
        }
        if (positive == forward.getOpposite()) {
            return new DirectionPair(Motion.BACKWARD, Motion.FORWARD);
        }
        if (positive == right) {
            return new DirectionPair(Motion.STRAFE_RIGHT, Motion.STRAFE_LEFT);
        }
        // Only the case where positive points left of forward remains.
        return new DirectionPair(Motion.STRAFE_LEFT, Motion.STRAFE_RIGHT);
    }

    public static DirectionPair angular(BodyForwardFacing facing, Direction.Axis axis) {
        if (axis == Direction.Axis.Y) {
            // Positive rotation about Y is labeled yaw left.
            return new DirectionPair(Motion.YAW_LEFT, Motion.YAW_RIGHT);
        }
        Direction forward = facing.direction();
        Direction right = forward.getClockWise();
        Direction positive = positiveDirection(axis);
        // The rotation label follows which body axis the positive world axis lines up with:
        // forward or backward gives roll, right or left gives pitch.
        if (positive == forward) {
            return new DirectionPair(Motion.ROLL_RIGHT, Motion.ROLL_LEFT);
        }
        if (positive == forward.getOpposite()) {
            return new DirectionPair(Motion.ROLL_LEFT, Motion.ROLL_RIGHT);
        }
        if (positive == right) {
            return new DirectionPair(Motion.PITCH_UP, Motion.PITCH_DOWN);
        }
        return new DirectionPair(Motion.PITCH_DOWN, Motion.PITCH_UP);
    }

    public static Direction.Axis axis(int index) {
        // Index 1 is Y and 2 is Z; any other value, including 0, is X.
        return switch (index) {
            case 1 -> Direction.Axis.Y;
            case 2 -> Direction.Axis.Z;
            default -> Direction.Axis.X;
        };
    }

    private static Direction positiveDirection(Direction.Axis axis) {
        return switch (axis) {
            case X -> Direction.EAST;
            case Y -> Direction.UP;
            case Z -> Direction.SOUTH;
        };
    }
}
