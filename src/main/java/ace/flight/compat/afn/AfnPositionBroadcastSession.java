/*
 * Contract for a session that sends a device's position on two frequency boards. Implementations
 * supply broadcast and close. The defaults send a pose by position only, turn down long-signal
 * setup, report an all-zero owner generation and treat detach as close.
 */
package ace.flight.compat.afn;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public interface AfnPositionBroadcastSession extends AutoCloseable {

    AfnPositionBroadcastStatus broadcast(
            ServerLevel level,
            BlockPos devicePosition,
            UUID deviceId,
            UUID deviceOwner,
            ItemStack frequencyA,
            ItemStack frequencyB,
            boolean infiniteRange,
            UUID ownerGeneration,
            Vec3 position
    );

    /**
     * A request for precise rotation returns ERROR without sending; otherwise the rotation is
     * dropped and only the pose position goes through broadcast.
     */
    default AfnPositionBroadcastStatus broadcastPose(
            ServerLevel level,
            BlockPos devicePosition,
            UUID deviceId,
            UUID deviceOwner,
            ItemStack frequencyA,
            ItemStack frequencyB,
            boolean infiniteRange,
            UUID ownerGeneration,
            AfnPose pose,
            boolean preciseRotation
    ) {
        if (preciseRotation) {
            return AfnPositionBroadcastStatus.ERROR;
        }
        return broadcast(
                level,
                devicePosition,
                deviceId,
                deviceOwner,
                frequencyA,
                frequencyB,
                infiniteRange,
                ownerGeneration,
                new Vec3(pose.x(), pose.y(), pose.z())
        );
    }

    default UUID remoteOwnerGeneration() {
        return new UUID(0L, 0L);
    }

    default boolean configureLongSignal(
            ServerPlayer player,
            ServerLevel level,
            BlockPos devicePosition,
            UUID deviceId,
            ItemStack frequencyA,
            ItemStack frequencyB,
            boolean enabled
    ) {
        return false;
    }

    /**
     * Unless overridden, detaching ends the session just as close does.
     */
    default void detach() {
        close();
    }

    /**
     * Redeclared without throws, so try-with-resources over a session needs no catch for
     * Exception.
     */
    @Override
    void close();

}
