/*
 * One received value: a status, its components and a non-negative delivery version, with the
 * number of components tied to the status.
 */
package ace.flight.compat.afn;

import java.util.List;
import java.util.Objects;

public record AfnVariableSample(
        AfnVariableReceiveStatus status,
        List<Double> components,
        long deliveryVersion
) {
    public AfnVariableSample {
        Objects.requireNonNull(status, "status");
        components = List.copyOf(Objects.requireNonNull(components, "components"));
        if (deliveryVersion < 0L) {
            throw new IllegalArgumentException("negative_afn_delivery_version");
        }
        // Non-finite values such as NaN or infinity throw here.
        if (components.stream().anyMatch(value -> value == null || !Double.isFinite(value))) {
            throw new IllegalArgumentException("non_finite_afn_component");
        }
        // Pose data is normalized through AfnPose, which also checks the position range and
        // requires seven values: (1, 2, 3, 0, 0, 0, -1) is stored as (1, 2, 3, 0, 0, 0, 1).
        if (status == AfnVariableReceiveStatus.POSE) {
            components = AfnPose.fromComponents(components).components();
        }
        int expected = switch (status) {
            case SCALAR -> 1;
            case XYZ -> 3;
            case POSE -> 7;
            default -> 0;
        };
        if (components.size() != expected) {
            throw new IllegalArgumentException("afn_component_count_mismatch");
        }
    }

    /**
     * Builds a sample with no components and version 0, so it works only for statuses that expect
     * no components.
     */
    public static AfnVariableSample status(AfnVariableReceiveStatus status) {
        return new AfnVariableSample(status, List.of(), 0L);
    }

    public boolean accepted() {
        return status == AfnVariableReceiveStatus.SCALAR
                || status == AfnVariableReceiveStatus.XYZ
                || status == AfnVariableReceiveStatus.POSE;
    }
}
