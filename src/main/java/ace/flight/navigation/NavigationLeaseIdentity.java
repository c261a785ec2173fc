/*
 * Identifies a lease holder by dimension, structure, terminal position, task and planning session.
 * Its owner key keeps only the first three. The broker stores one lease per owner key but compares
 * the full identity when validating a token, so a new task at the same terminal replaces the old
 * lease rather than sharing it.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

/**
 * Identity of a navigation control lease holder.  Leases are keyed by the
 * owner part (dimension, structure and terminal position).
 */
public record NavigationLeaseIdentity(
    String dimensionId,
    UUID structureId,
    long terminalPosition,
    UUID taskId,
    UUID planningSession
) {
    /**
     * The convenience form uses the task id as the planning session too.
     */
    public NavigationLeaseIdentity(
        String dimensionId,
        UUID structureId,
        long terminalPosition,
        UUID taskId
    ) {
        this(
            dimensionId,
            structureId,
            terminalPosition,
            taskId,
            taskId
        );
    }

    public NavigationLeaseIdentity {
        Objects.requireNonNull(dimensionId, "dimensionId");
        if (dimensionId.isBlank()) {
            throw new IllegalArgumentException(
                "dimensionId must not be blank"
            );
        }
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(planningSession, "planningSession");
    }

    /**
     * Leaves out taskId and planningSession, so identities that differ only in those map to the
     * same owner.
     */
    public OwnerKey ownerKey() {
        return new OwnerKey(dimensionId, structureId, terminalPosition);
    }

    public record OwnerKey(
        String dimensionId,
        UUID structureId,
        long terminalPosition
    ) {
        public OwnerKey {
            Objects.requireNonNull(dimensionId, "dimensionId");
            Objects.requireNonNull(structureId, "structureId");
        }
    }
}
