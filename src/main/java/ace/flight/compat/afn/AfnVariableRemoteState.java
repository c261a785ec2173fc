/*
 * Holds the remote status, owner generation, cleared flag and detail of a batch sample, apart from
 * the per-channel samples.
 */
package ace.flight.compat.afn;

import java.util.Objects;
import java.util.UUID;

public record AfnVariableRemoteState(
        AfnVariableRemoteStatus status,
        UUID ownerGeneration,
        boolean configurationCleared,
        String detail
) {
    /**
     * Has the same values that AfnVariableBatchSample.local sets.
     */
    public static final AfnVariableRemoteState LOCAL_ONLY = new AfnVariableRemoteState(
            AfnVariableRemoteStatus.LOCAL_ONLY,
            AfnVariableBatchRequest.NIL_UUID,
            false,
            "local_only"
    );

    public AfnVariableRemoteState {
        status = Objects.requireNonNull(status, "status");
        ownerGeneration = Objects.requireNonNull(ownerGeneration, "ownerGeneration");
        detail = detail == null ? "" : detail;
    }

    /**
     * Copies the four remote fields unchanged; the sample's detail is already non-null.
     */
    public static AfnVariableRemoteState from(AfnVariableBatchSample sample) {
        return new AfnVariableRemoteState(
                sample.remoteStatus(),
                sample.remoteOwnerGeneration(),
                sample.remoteConfigurationCleared(),
                sample.detail()
        );
    }
}
