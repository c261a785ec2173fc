package ace.flight.navigation;

import java.util.Objects;
import java.util.Optional;

/**
 * What a profile slot held at one slot generation: its status, the parsed definition and its
 * fingerprint when VALID, and the reason when it is not.
 */
public record NavigationProfileSlotSnapshot(
        long slotGeneration,
        Status status,
        Optional<NavigationProfileDefinition> definition,
        Optional<NavigationProfileFingerprint> fingerprint,
        String reason
) {
    public enum Status {
        EMPTY,
        UNCONFIGURED,
        INVALID,
        VALID,
        TRANSITIONING
    }

    public NavigationProfileSlotSnapshot {
        Objects.requireNonNull(status, "status");
        definition = Objects.requireNonNull(definition, "definition");
        fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
        // A null reason is stored as an empty string, so reason() never returns null.
        reason = reason == null ? "" : reason;
    }

    /**
     * Status alone is not enough: the constructor does not tie VALID to a present definition, so
     * both are checked.
     */
    public boolean hasValidDefinition() {
        return status == Status.VALID && definition.isPresent();
    }
}
