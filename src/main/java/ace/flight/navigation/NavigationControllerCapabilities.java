/*
 * Lists what a controller accepts: whether it takes participation commands and which semantic axes
 * it can target. The stored set is an immutable copy; of() uses Set.of, which throws on null or
 * duplicate axes, while the canonical constructor's Set.copyOf merges duplicates but still rejects
 * nulls.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.Set;

public record NavigationControllerCapabilities(
        boolean participation,
        Set<NavigationControlDomain.SemanticAxis> targetAxes
) {
    public NavigationControllerCapabilities {
        Objects.requireNonNull(targetAxes, "targetAxes");
        targetAxes = Set.copyOf(targetAxes);
    }

    public static NavigationControllerCapabilities of(
            boolean participation,
            NavigationControlDomain.SemanticAxis... targetAxes
    ) {
        return new NavigationControllerCapabilities(participation, Set.of(targetAxes));
    }

    /**
     * A null axis throws instead of returning false.
     */
    public boolean supports(NavigationControlDomain.SemanticAxis axis) {
        return targetAxes.contains(Objects.requireNonNull(axis, "axis"));
    }
}
