/*
 * Result of sampling a batch: per-channel samples keyed by channel name, plus the remote status,
 * owner generation, cleared flag and detail text. The map is copied and a null detail becomes "".
 */
package ace.flight.compat.afn;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record AfnVariableBatchSample(
        Map<String, AfnVariableSample> samples,
        AfnVariableRemoteStatus remoteStatus,
        UUID remoteOwnerGeneration,
        boolean remoteConfigurationCleared,
        String detail
) {
    public AfnVariableBatchSample {
        samples = Map.copyOf(Objects.requireNonNull(samples, "samples"));
        remoteStatus = Objects.requireNonNull(remoteStatus, "remoteStatus");
        remoteOwnerGeneration = Objects.requireNonNull(
                remoteOwnerGeneration,
                "remoteOwnerGeneration"
        );
        detail = detail == null ? "" : detail;
    }

    /**
     * Builds the result for purely local sampling, with the all-zero generation and nothing
     * cleared.
     */
    public static AfnVariableBatchSample local(Map<String, AfnVariableSample> samples) {
        return new AfnVariableBatchSample(
                samples,
                AfnVariableRemoteStatus.LOCAL_ONLY,
                AfnVariableBatchRequest.NIL_UUID,
                false,
                "local_only"
        );
    }
}
