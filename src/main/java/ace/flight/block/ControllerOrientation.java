package ace.flight.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Shared orientation convention for rectangular flight controllers.
 *
 * <p>{@link #TOP} is the controller's top face; the shaft direction is the
 * opposite of it.</p>
 */
public final class ControllerOrientation {
    public static final DirectionProperty TOP =
        DirectionProperty.create("top");

    private ControllerOrientation() {
    }

    public static boolean isPresent(BlockState state) {
        return state.hasProperty(TOP);
    }

    public static Direction top(BlockState state) {
        return state.getValue(TOP);
    }

    public static Direction shaftDirection(BlockState state) {
        return top(state).getOpposite();
    }

    /**
     * Turns the top face one quarter clockwise around the given axis, if the state has a top
     * property. States without it come back unchanged.
     */
    public static BlockState rotateAround(BlockState state, Direction.Axis axis) {
        if (!isPresent(state))
            return state;
        Direction top = top(state);
        // A top lying on the rotation axis stays where it is.
        if (top.getAxis() != axis)
            top = top.getClockWise(axis);
        return state.setValue(TOP, top);
    }

    public static BlockState rotate(BlockState state, Rotation rotation) {
        if (!isPresent(state))
            return state;
        return state.setValue(TOP, rotation.rotate(top(state)));
    }

    /**
     * The mirror is applied as the rotation it implies for the current top. States without a top
     * property are not guarded here, unlike rotate and rotateAround.
     */
    public static BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(top(state)));
    }

    /**
     * Maps the front the controller has when upright onto the model front for
     * its current top direction.
     */
    public static Direction modelFront(BlockState state, Direction uprightFront) {
        return switch (top(state)) {
            case UP -> uprightFront;
            case DOWN -> uprightFront.getOpposite();
            case NORTH ->
                uprightFront == Direction.NORTH ? Direction.DOWN : Direction.UP;
            case SOUTH ->
                uprightFront == Direction.NORTH ? Direction.UP : Direction.DOWN;
            case WEST, EAST -> uprightFront;
        };
    }
}
