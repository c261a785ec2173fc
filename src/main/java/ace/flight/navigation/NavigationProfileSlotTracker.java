/*
 * Keeps a generation counter for one navigation profile slot and publishes the slot's current
 * snapshot. invalidate() marks the slot as changing and publishes a TRANSITIONING snapshot. The
 * next observe() records the settled Content and publishes it under the current generation. Both
 * methods share the generation, the invalidation flag and the last observed content, so a change
 * is counted once whether it is announced by invalidate() or detected by observe(). Content is the
 * immutable value being observed; it rejects TRANSITIONING and any status that disagrees with
 * whether a definition is present.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.Optional;

public final class NavigationProfileSlotTracker {
    private long slotGeneration;
    private boolean invalidatedSinceObservation;
    private Content lastContent = Content.empty();
    /**
     * The initial snapshot describes empty content at generation 0, so snapshot() never returns
     * null.
     */
    private NavigationProfileSlotSnapshot snapshot = lastContent.toSnapshot(0L);

    public NavigationProfileSlotSnapshot snapshot() {
        return snapshot;
    }

    public NavigationProfileSlotSnapshot invalidate() {
        // Repeated invalidations before an observation advance the generation only once. From 0,
        // two invalidate() calls leave it at 1, and observe() then keeps 1.
        if (!invalidatedSinceObservation) {
            slotGeneration++;
            invalidatedSinceObservation = true;
        }
        // A transitioning snapshot carries no definition or fingerprint, even if the last observed
        // content was valid.
        snapshot = new NavigationProfileSlotSnapshot(slotGeneration,
                NavigationProfileSlotSnapshot.Status.TRANSITIONING, Optional.empty(), Optional.empty(),
                "slot_content_invalidated");
        return snapshot;
    }

    public NavigationProfileSlotSnapshot observe(Content content, boolean rawContentChanged) {
        Objects.requireNonNull(content, "content");
        // A preceding invalidate() already advanced the generation for this change.
        if (!invalidatedSinceObservation && (rawContentChanged || !content.equals(lastContent))) {
            slotGeneration++;
        }
        invalidatedSinceObservation = false;
        lastContent = content;
        snapshot = content.toSnapshot(slotGeneration);
        return snapshot;
    }

    public record Content(NavigationProfileSlotSnapshot.Status status,
            Optional<NavigationProfileDefinition> definition, String reason) {
        public Content {
            Objects.requireNonNull(status, "status");
            definition = Objects.requireNonNull(definition, "definition");
            // A null reason is stored as an empty string, so later equality checks and snapshots
            // never see null.
            reason = reason == null ? "" : reason;
            if (status == NavigationProfileSlotSnapshot.Status.TRANSITIONING) {
                throw new IllegalArgumentException("transitioning_is_not_observed_content");
            }
            // A definition must be present exactly when the status is VALID. For example, INVALID
            // with a definition is rejected, and so is VALID without one.
            if (definition.isPresent() != (status == NavigationProfileSlotSnapshot.Status.VALID)) {
                throw new IllegalArgumentException("slot_content_state_mismatch");
            }
        }

        public static Content empty() {
            return new Content(NavigationProfileSlotSnapshot.Status.EMPTY, Optional.empty(), "");
        }

        public static Content unconfigured() {
            return new Content(NavigationProfileSlotSnapshot.Status.UNCONFIGURED, Optional.empty(),
                    "profile_unconfigured");
        }

        public static Content invalid(String reason) {
            return new Content(NavigationProfileSlotSnapshot.Status.INVALID, Optional.empty(),
                    reason == null || reason.isBlank() ? "invalid_profile" : reason);
        }

        public static Content valid(NavigationProfileDefinition definition) {
            return new Content(NavigationProfileSlotSnapshot.Status.VALID,
                    Optional.of(Objects.requireNonNull(definition, "definition")), "");
        }

        private NavigationProfileSlotSnapshot toSnapshot(long slotGeneration) {
            // The fingerprint is computed from the definition, so it is present only for VALID
            // content.
            Optional<NavigationProfileFingerprint> fingerprint = definition.map(NavigationProfileDefinition::fingerprint);
            return new NavigationProfileSlotSnapshot(slotGeneration, status, definition, fingerprint, reason);
        }
    }
}
