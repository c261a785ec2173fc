/*
 * Rotates relative block offsets about the Y axis and works out which horizontal rotation turns
 * one facing into another. Both helpers are static and stateless, so they can be combined to
 * re-rotate stored offsets after a facing change.
 */
package ace.flight.redstone;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Rotates relative offsets around the Y axis and infers the horizontal rotation between two
 * facings.
 */
public final class RedstoneProxyRotation {
    private RedstoneProxyRotation() {
    }

    /**
     * Y is kept and X/Z are swapped or negated per quarter turn; e.g. (1, 0, 0) with CLOCKWISE_90
     * becomes (0, 0, 1).
     */
    public static BlockPos rotateRelative(BlockPos offset, Rotation rotation) {
        Objects.requireNonNull(offset, "offset");
        Objects.requireNonNull(rotation, "rotation");
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
        };
    }

    /**
     * Tries each Rotation in declaration order until one maps oldFacing to newFacing, e.g. NORTH
     * to EAST yields CLOCKWISE_90; UP or DOWN on either side throws first.
     */
    public static Rotation inferHorizontalRotation(Direction oldFacing, Direction newFacing) {
        Objects.requireNonNull(oldFacing, "oldFacing");
        Objects.requireNonNull(newFacing, "newFacing");
        if (oldFacing.getAxis() == Direction.Axis.Y || newFacing.getAxis() == Direction.Axis.Y) {
            throw new IllegalArgumentException("Both facings must be horizontal");
        }
        for (Rotation rotation : Rotation.values()) {
            if (rotation.rotate(oldFacing) == newFacing) {
                return rotation;
            }
        }
        throw new IllegalArgumentException("No horizontal rotation maps " + oldFacing + " to " + newFacing);
    }
}
