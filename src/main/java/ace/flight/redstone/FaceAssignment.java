package ace.flight.redstone;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable configuration for one redstone face.
 *
 * @param targetOffset block offset from the proxy, or null when unassigned
 * @param actionId selected action id on the target block entity, or null when unassigned
 */
public record FaceAssignment(@Nullable BlockPos targetOffset, @Nullable String actionId) {
    public static final FaceAssignment EMPTY = new FaceAssignment(null, null);

    /**
     * An assignment counts only when both the offset and a non-empty action id are set; a
     * half-filled record behaves as unassigned.
     */
    public boolean hasAssignment() {
        return targetOffset != null && actionId != null && !actionId.isEmpty();
    }

    @Override
    public @Nullable BlockPos targetOffset() {
        return targetOffset;
    }

    @Override
    public @Nullable String actionId() {
        return actionId;
    }
}
