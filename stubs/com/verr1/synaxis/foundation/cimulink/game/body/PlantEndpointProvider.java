// Stand-in for Synaxis's PlantEndpointProvider: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/**
 * A block entity that is a network device, by its endpoint id.
 */
public interface PlantEndpointProvider {
    EndpointId plantEndpointId();
}
