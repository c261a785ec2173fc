/*
 * Records an immutable view of a navigation control network at a sampled game time: link status,
 * computer position, working flag and mode, topology epoch, revision and per-controller snapshots.
 * The canonical constructor rejects a negative epoch and keeps immutable copies of the position
 * and the controller list. The shorter constructor and unavailable() fill defaults for an epoch of
 * 0 and for an unlinked network.
 */
package ace.flight.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public record NavigationControlNetworkSnapshot(
        Status status,
        @Nullable String dimensionId,
        @Nullable BlockPos computerPosition,
        boolean computerWorking,
        int computerMode,
        long topologyEpoch,
        long revision,
        long sampledGameTime,
        List<NavigationControllerSnapshot> controllers
) {
    public NavigationControlNetworkSnapshot {
        if (topologyEpoch < 0L) {
            throw new IllegalArgumentException("topologyEpoch must not be negative");
        }
        // BlockPos may be a mutable subclass, so storing immutable() keeps later changes to the
        // caller's object out of the snapshot.
        computerPosition = computerPosition == null ? null : computerPosition.immutable();
        // List.copyOf throws on a null list or null elements and gives an unmodifiable list.
        controllers = List.copyOf(controllers);
    }

    /**
     * Builds the snapshot with topologyEpoch set to 0.
     */
    public NavigationControlNetworkSnapshot(
            Status status,
            @Nullable String dimensionId,
            @Nullable BlockPos computerPosition,
            boolean computerWorking,
            int computerMode,
            long revision,
            long sampledGameTime,
            List<NavigationControllerSnapshot> controllers
    ) {
        this(status, dimensionId, computerPosition, computerWorking, computerMode, 0L,
                revision, sampledGameTime, controllers);
    }

    /**
     * For statuses without a usable computer: no dimension or position, not working, mode -1,
     * sample time Long.MIN_VALUE and no controllers. Only the revision is kept.
     */
    public static NavigationControlNetworkSnapshot unavailable(Status status, long revision) {
        return new NavigationControlNetworkSnapshot(status, null, null, false, -1,
                0L, revision, Long.MIN_VALUE, List.of());
    }

    @Override
    public @Nullable BlockPos computerPosition() {
        return computerPosition;
    }

    public enum Status {
        UNLINKED,
        COMPUTER_UNAVAILABLE,
        LINK_MISMATCH,
        AVAILABLE
    }
}
