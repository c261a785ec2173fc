/*
 * Identifies the velocity, altitude and optional attitude controllers a navigation plan is bound
 * to, each by a positive index paired with a node incarnation UUID, plus the control domains it
 * covers.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record NavigationPlanBinding(
        int velocityControllerIndex, UUID velocityNodeIncarnation,
        int altitudeControllerIndex, UUID altitudeNodeIncarnation,
        @Nullable Integer attitudeControllerIndex, @Nullable UUID attitudeNodeIncarnation,
        Set<NavigationControlDomain> domains) {
    public NavigationPlanBinding {
        if (velocityControllerIndex <= 0 || altitudeControllerIndex <= 0)
            throw new IllegalArgumentException("controller indices must be positive");
        Objects.requireNonNull(velocityNodeIncarnation, "velocityNodeIncarnation");
        Objects.requireNonNull(altitudeNodeIncarnation, "altitudeNodeIncarnation");
        // Attitude index and incarnation come as a pair, so usesAttitudeHold can test the index
        // alone.
        if ((attitudeControllerIndex == null) != (attitudeNodeIncarnation == null))
            throw new IllegalArgumentException("attitude binding must be complete or absent");
        if (attitudeControllerIndex != null && attitudeControllerIndex <= 0)
            throw new IllegalArgumentException("attitude controller index must be positive");
        // Set.copyOf stores an unmodifiable copy, so later changes to the caller's set are not
        // seen, and it throws on null elements.
        domains = Set.copyOf(Objects.requireNonNull(domains, "domains"));
    }

    public boolean usesAttitudeHold() {
        return attitudeControllerIndex != null;
    }
}
