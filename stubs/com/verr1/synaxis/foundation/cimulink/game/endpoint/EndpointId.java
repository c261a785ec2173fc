// Stand-in for Synaxis's EndpointId: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import java.util.UUID;

/**
 * Stable id of a network endpoint.
 */
public record EndpointId(UUID value) {
    public static EndpointId of(UUID value) {
        return new EndpointId(value);
    }

    public static EndpointId random() {
        return new EndpointId(UUID.randomUUID());
    }
}
