/*
 * Geometry for placing integrated sails: a facing opposite the look direction, and the
 * neighbouring cell that a sail extends into.
 */
package ace.flight.block;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class IntegratedSailPlacement {
    private IntegratedSailPlacement() {
    }

    public static Direction facingPlayer(Direction nearestLook) {
        return nearestLook.getOpposite();
    }

    public static Optional<BlockPos> neighbor(
        BlockPos pos,
        Vec3 hit,
        Direction normal,
        Predicate<BlockPos> replaceable
    ) {
        // Of the four directions off the normal's axis, tries them nearest-first to the hit
        // offset. With normal UP and offset (0.4, 0, -0.1), EAST scores 0.37 and beats NORTH at
        // 0.97. It falls back to farther directions when a cell isn't replaceable, and it is empty
        // when none is.
        Vec3 centerToHit = hit.subtract(Vec3.atCenterOf(pos));
        return Arrays.stream(Direction.values())
            .filter(d -> d.getAxis() != normal.getAxis())
            .sorted(Comparator.comparingDouble(d -> Vec3.atLowerCornerOf(d.getNormal()).distanceToSqr(centerToHit)))
            .map(pos::relative)
            .filter(replaceable)
            .findFirst();
    }
}
