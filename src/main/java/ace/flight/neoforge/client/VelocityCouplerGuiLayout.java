/*
 * Maps each velocity coupler GUI row to a world axis index (0 = X, 1 = Y, 2 = Z) and which sign
 * counts as positive. Rows follow the body's forward direction, then its counter-clockwise side,
 * then up. With no facing, row n maps directly to axis n, positive.
 */
package ace.flight.neoforge.client;

import ace.flight.control.BodyForwardFacing;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

final class VelocityCouplerGuiLayout {
    private VelocityCouplerGuiLayout() {
    }

    record AxisPair(int axis, boolean firstPositive) {
        boolean positive(boolean primary) {
            return primary == firstPositive;
        }

        /**
         * speed keeps only the component in the chosen direction. With firstPositive false and
         * primary true, a forward of 3 gives 0 and a forward of −3 gives 3.
         */
        double speed(boolean primary, double forward) {
            return Math.max(0.0D, positive(primary) ? forward : -forward);
        }
    }

    static AxisPair forRow(@Nullable BodyForwardFacing facing, int row) {
        // Only rows 0, 1 and 2 exist; any other row throws.
        if (row < 0 || row > 2) {
            throw new IllegalArgumentException("Invalid axis row: " + row);
        }
        if (facing == null) return new AxisPair(row, true);
        Direction direction = switch (row) {
            // For north: row 0 is NORTH, giving axis 2 and negative; row 1 is WEST, giving axis 0
            // and negative; row 2 is UP, giving axis 1 and positive.
            case 0 -> facing.direction();
            case 1 -> facing.direction().getCounterClockWise();
            default -> Direction.UP;
        };
        int axis = switch (direction.getAxis()) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
        return new AxisPair(
                axis,
                direction.getAxisDirection() == Direction.AxisDirection.POSITIVE
        );
    }
}
