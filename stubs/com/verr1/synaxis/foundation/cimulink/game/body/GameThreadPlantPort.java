// Stand-in for Synaxis's GameThreadPlantPort: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.verr1.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/**
 * A device (plant) on the network, read and written on the game thread.
 */
public interface GameThreadPlantPort {
    EndpointId endpointId();

    EndpointAddress address();

    String deviceName();

    ComponentTypeId componentType();

    ComponentSchema schema();

    boolean supportsDomain(ExecutionDomain domain);

    void applyInput(String port, SignalValue value);

    SignalValue readOutput(String port);
}
