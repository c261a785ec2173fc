/*
 * Validates a batch of variable channels for one device: the device id must be non-null and
 * nonzero, the persisted owner generation non-null, and channel names and endpoint channel ids
 * unique.
 */
package ace.flight.compat.afn;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record AfnVariableBatchRequest(
        UUID deviceId,
        UUID persistedRemoteOwnerGeneration,
        List<AfnVariableChannelRequest> channels
) {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    public AfnVariableBatchRequest {
        deviceId = requireNonZero(deviceId, "deviceId");
        // Only a null check, so an all-zero generation is accepted here.
        persistedRemoteOwnerGeneration = Objects.requireNonNull(
                persistedRemoteOwnerGeneration,
                "persistedRemoteOwnerGeneration"
        );
        // List.copyOf rejects null entries; the loop then stops at the first repeated name or
        // endpoint id, checking the name first.
        channels = List.copyOf(Objects.requireNonNull(channels, "channels"));
        Set<String> names = new HashSet<>();
        Set<UUID> endpointIds = new HashSet<>();
        for (AfnVariableChannelRequest channel : channels) {
            Objects.requireNonNull(channel, "channel");
            if (!names.add(channel.name())) {
                throw new IllegalArgumentException("duplicate_afn_variable_channel_name");
            }
            if (!endpointIds.add(channel.endpointChannelId())) {
                throw new IllegalArgumentException("duplicate_afn_endpoint_channel_id");
            }
        }
    }

    /**
     * False for an empty channel list.
     */
    public boolean requestsInfiniteRange() {
        return channels.stream().anyMatch(AfnVariableChannelRequest::infiniteRange);
    }

    /**
     * The name feeds the message, so a zero deviceId throws "zero_deviceId".
     */
    private static UUID requireNonZero(UUID value, String name) {
        Objects.requireNonNull(value, name);
        if (value.getMostSignificantBits() == 0L && value.getLeastSignificantBits() == 0L) {
            throw new IllegalArgumentException("zero_" + name);
        }
        return value;
    }
}
