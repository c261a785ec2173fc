/*
 * Returns a block entity for a server payload only when the player is within 8 blocks of the
 * block's centre and the entity has the requested type; otherwise it returns null.
 */
package ace.flight.neoforge.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

final class ServerBlockEntityPayloadGuard {
    /**
     * 64 is 8 squared, compared with distanceToSqr so no square root is needed.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0;

    private ServerBlockEntityPayloadGuard() {}

    static <T extends BlockEntity> T getNearby(Player player, BlockPos pos, Class<T> type) {
        if (!isWithinRangeSquared(player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5))) return null;
        BlockEntity blockEntity = player.level().getBlockEntity(pos);
        return type.isInstance(blockEntity) ? type.cast(blockEntity) : null;
    }

    static boolean isWithinRangeSquared(double distanceSqr) {
        // NaN and infinite distances fail isFinite, and negative ones fail the lower bound, so all
        // of them count as out of range.
        return Double.isFinite(distanceSqr) && distanceSqr >= 0.0 && distanceSqr <= MAX_DISTANCE_SQUARED;
    }
}
