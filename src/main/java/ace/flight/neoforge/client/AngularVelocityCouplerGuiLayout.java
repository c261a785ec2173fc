package ace.flight.neoforge.client;

import ace.flight.control.BodyForwardFacing;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

final class AngularVelocityCouplerGuiLayout {
    private AngularVelocityCouplerGuiLayout() {
    }

    /** Body axis of one row and whether its first arm points along the positive direction. */
    record AxisPair(int axis, boolean firstPositive) {
        boolean positive(boolean first) {
            return first == firstPositive;
        }

        /**
         * Only the arm pointing along the body component gets speed; the other reads 0. For
         * example, component -3 on a positive first arm gives first 0 and second 3.
         */
        double speed(boolean first, double bodyComponent) {
            double signedBodyToOutputSpeed = positive(first) ? bodyComponent : -bodyComponent;
            return Math.max(0.0d, signedBodyToOutputSpeed);
        }
    }

    /** Atlas cell for one axis glyph in a readout row. */
    record ReadoutCell(int column, boolean top) {
    }

    /**
     * Rows 0 and 1 use the top and bottom cells of columns 0-1; row 2 uses
     * both cells of column 2.
     */
    static ReadoutCell readoutCell(int row, boolean first) {
        return switch (row) {
            case 0 -> new ReadoutCell(first ? 0 : 1, true);
            case 1 -> new ReadoutCell(first ? 0 : 1, false);
            case 2 -> new ReadoutCell(2, first);
            default -> throw new IllegalArgumentException("Invalid axis row: " + row);
        };
    }

    /**
     * Maps a row to a body axis relative to the body-forward facing. Without a
     * facing, the row index is used directly as the axis with a positive first arm.
     */
    static AxisPair forRow(@Nullable BodyForwardFacing facing, int row) {
        if (row < 0 || row > 2) {
            throw new IllegalArgumentException("Invalid axis row: " + row);
        }
        if (facing == null) {
            return new AxisPair(row, true);
        }

        // Row 0 is vertical, row 1 points against the facing, and row 2 points to its clockwise
        // side.
        Direction direction = switch (row) {
            case 0 -> Direction.UP;
            case 1 -> facing.direction().getOpposite();
            default -> facing.direction().getClockWise();
        };
        int axis = switch (direction.getAxis()) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
        return new AxisPair(axis, direction.getAxisDirection() == Direction.AxisDirection.POSITIVE);
    }
}
