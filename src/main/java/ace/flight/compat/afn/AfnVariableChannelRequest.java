package ace.flight.compat.afn;

import java.util.UUID;

/** One named AFN channel of a batch request: its endpoint id, frequency and range grant. */
public record AfnVariableChannelRequest(
        String name,
        UUID endpointChannelId,
        AfnFrequencyAddress frequency,
        boolean infiniteRange
) {
}
