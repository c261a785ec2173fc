/*
 * Immutable record of a forward reference's state: a status, an optional body facing, an optional
 * source block position and a non-negative revision. The compact constructor ties which fields may
 * be present to the status, and each static factory builds one status with exactly the fields it
 * allows.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public record NavigationForwardReferenceSnapshot(
        Status status,
        @Nullable BodyForwardFacing facing,
        @Nullable BlockPos sourcePos,
        long revision) {
    public NavigationForwardReferenceSnapshot {
        Objects.requireNonNull(status, "status");
        if (revision < 0) {
            throw new IllegalArgumentException("revision must not be negative");
        }
        // Stores the immutable form of the position, so later changes to a mutable BlockPos passed
        // in cannot alter the record; null stays null.
        sourcePos = sourcePos == null ? null : sourcePos.immutable();
        // VALID needs both facing and sourcePos, MISSING allows neither, and SOURCE_UNLOADED or
        // INVALID need a sourcePos with no facing; any other mix throws.
        switch (status) {
            case VALID -> {
                Objects.requireNonNull(facing, "valid forward reference facing");
                Objects.requireNonNull(sourcePos, "valid forward reference sourcePos");
            }
            case MISSING -> {
                if (facing != null || sourcePos != null) {
                    throw new IllegalArgumentException("missing forward reference must not carry facing or sourcePos");
                }
            }
            case SOURCE_UNLOADED, INVALID -> {
                if (facing != null || sourcePos == null) {
                    throw new IllegalArgumentException(status + " forward reference requires sourcePos and no facing");
                }
            }
        }
    }

    public static NavigationForwardReferenceSnapshot valid(
            BodyForwardFacing facing, BlockPos sourcePos, long revision) {
        return new NavigationForwardReferenceSnapshot(Status.VALID, facing, sourcePos, revision);
    }

    public static NavigationForwardReferenceSnapshot missing(long revision) {
        return new NavigationForwardReferenceSnapshot(Status.MISSING, null, null, revision);
    }

    public static NavigationForwardReferenceSnapshot sourceUnloaded(BlockPos sourcePos, long revision) {
        return new NavigationForwardReferenceSnapshot(Status.SOURCE_UNLOADED, null, sourcePos, revision);
    }

    public static NavigationForwardReferenceSnapshot invalid(BlockPos sourcePos, long revision) {
        return new NavigationForwardReferenceSnapshot(Status.INVALID, null, sourcePos, revision);
    }

    public boolean isValid() {
        return status == Status.VALID;
    }

    @Override
    @Nullable
    public BodyForwardFacing facing() {
        return facing;
    }

    @Override
    @Nullable
    public BlockPos sourcePos() {
        return sourcePos;
    }

    public enum Status {
        VALID,
        MISSING,
        SOURCE_UNLOADED,
        INVALID
    }
}
