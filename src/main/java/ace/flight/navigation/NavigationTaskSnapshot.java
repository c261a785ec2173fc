/*
 * Holds an immutable view of a navigation task's state at a sampled game time. The compact
 * constructor rejects null phase, reason and detail, negative counters, and a BLOCKED phase
 * without a reason, so every snapshot that is built keeps these rules.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record NavigationTaskSnapshot(
        NavigationTaskPhase phase,
        NavigationTaskBlockReason blockReason,
        String detail,
        long revision,
        long slotGeneration,
        @Nullable NavigationProfileFingerprint profileFingerprint,
        @Nullable UUID taskId,
        long commandRevision,
        long sampledGameTime
) {
    public NavigationTaskSnapshot {
        phase = Objects.requireNonNull(phase, "phase");
        blockReason = Objects.requireNonNull(blockReason, "blockReason");
        detail = Objects.requireNonNull(detail, "detail");
        // commandRevision alone may be -1, which is the value blocked() passes. Any other negative
        // value throws.
        if (revision < 0L || slotGeneration < 0L || commandRevision < -1L) {
            throw new IllegalArgumentException("navigation task revisions must not be negative");
        }
        if (phase == NavigationTaskPhase.BLOCKED
                && blockReason == NavigationTaskBlockReason.NONE) {
            throw new IllegalArgumentException("BLOCKED requires a reason");
        }
    }

    /**
     * Revision is 0 and there is no fingerprint or task id. Passing NONE as the reason throws
     * through the constructor check.
     */
    public static NavigationTaskSnapshot blocked(
            NavigationTaskBlockReason reason,
            String detail,
            long slotGeneration,
            long sampledGameTime
    ) {
        return new NavigationTaskSnapshot(NavigationTaskPhase.BLOCKED, reason, detail, 0L,
                slotGeneration, null, null, -1L, sampledGameTime);
    }
}
