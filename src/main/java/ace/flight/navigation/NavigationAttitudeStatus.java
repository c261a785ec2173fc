/*
 * Immutable attitude-control status of a mode name, a controller index and a bounded list of
 * suppressed controller indices, all checked when the record is built.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Objects;

public record NavigationAttitudeStatus(
        String mode,
        int controllerIndex,
        List<Integer> suppressedControllers
) {
    /**
     * The empty mode skips mode parsing, so this constant passes validation.
     */
    public static final NavigationAttitudeStatus EMPTY = new NavigationAttitudeStatus("", 0, List.of());

    public NavigationAttitudeStatus(
            String mode,
            int controllerIndex,
            List<Integer> suppressedControllers
    ) {
        Objects.requireNonNull(mode, "mode");
        if (!mode.isEmpty()) {
            // The parsed value is discarded; the call is only a check that a non-empty mode is a
            // known serialized name.
            NavigationProfileDefinition.AttitudeControl.fromSerializedName(mode);
        }
        // Index 0 is allowed here, while suppressed indices must start at 1.
        if (controllerIndex < 0) throw new IllegalArgumentException(
                "invalid_attitude_controller_index"
        );
        // Copying before validation means later changes to the caller's list cannot affect this
        // record; List.copyOf also rejects null elements. At most 256 entries are allowed.
        suppressedControllers = List.copyOf(suppressedControllers);
        if (suppressedControllers.size() > 256
                || suppressedControllers.stream().anyMatch(i -> i <= 0)) {
            throw new IllegalArgumentException("invalid_suppressed_controllers");
        }
        this.mode = mode;
        this.controllerIndex = controllerIndex;
        this.suppressedControllers = suppressedControllers;
    }
}
