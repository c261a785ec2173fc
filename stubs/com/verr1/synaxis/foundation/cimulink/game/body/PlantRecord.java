// Stand-in for Synaxis's PlantRecord: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/**
 * What the network's directory knows of a registered device, as of its last refresh.
 */
public record PlantRecord(EndpointId id, EndpointAddress address, String deviceName, ComponentTypeId componentType,
        ComponentSchema schema, long refreshedTick) {
    public static PlantRecord of(GameThreadPlantPort port, long tick) {
        return new PlantRecord(port.endpointId(), port.address(), port.deviceName(), port.componentType(), port.schema(), tick);
    }
}
