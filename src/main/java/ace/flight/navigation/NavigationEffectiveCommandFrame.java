/*
 * Holds at most one command entry per control domain for a given topology epoch and frame
 * revision. Each entry is tied to a lease identity and generation and carries a deadline. Readers
 * call liveEntry with a domain and the current time, and entries whose deadline has passed are
 * hidden.
 */
package ace.flight.navigation;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable command frame holding one entry per control domain.
 */
public record NavigationEffectiveCommandFrame(
        long topologyEpoch,
        long frameRevision,
        Map<NavigationControlDomain, Entry> commands) {
    public NavigationEffectiveCommandFrame {
        if (topologyEpoch < 0L) {
            throw new IllegalArgumentException("topologyEpoch must not be negative");
        }
        if (frameRevision < 0L) {
            throw new IllegalArgumentException("frameRevision must not be negative");
        }
        // The unmodifiable copy replaces the caller's map; Map.copyOf rejects a null map and null
        // keys or values.
        commands = Map.copyOf(commands);
    }

    public static NavigationEffectiveCommandFrame empty(
            long topologyEpoch,
            long frameRevision) {
        return new NavigationEffectiveCommandFrame(topologyEpoch, frameRevision, Map.of());
    }

    public Optional<Entry> liveEntry(
            NavigationControlDomain domain,
            long nowNanos) {
        // A null domain throws; an absent domain and an expired entry both yield empty.
        Entry entry = commands.get(Objects.requireNonNull(domain, "domain"));
        return entry != null && entry.isLiveAt(nowNanos)
                ? Optional.of(entry)
                : Optional.empty();
    }

    public record Entry(
            NavigationLeaseIdentity identity,
            long leaseGeneration,
            long commandRevision,
            long deadlineNanos,
            NavigationControlCommand command) {
        public static final long UNPUBLISHED_COMMAND_REVISION = -1L;

        public Entry {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(command, "command");
            if (leaseGeneration <= 0L) {
                throw new IllegalArgumentException("leaseGeneration must be positive");
            }
            // UNPUBLISHED_COMMAND_REVISION is the only negative revision allowed.
            if (commandRevision < UNPUBLISHED_COMMAND_REVISION) {
                throw new IllegalArgumentException("commandRevision must be -1 or non-negative");
            }
        }

        public boolean isLiveAt(long nowNanos) {
            // Subtracts instead of comparing directly, so the result stays correct even if the
            // nanosecond counter wraps past Long.MAX_VALUE. An entry is live strictly before its
            // deadline, so at nowNanos equal to deadlineNanos it has already expired.
            return nowNanos - deadlineNanos < 0L;
        }
    }
}
