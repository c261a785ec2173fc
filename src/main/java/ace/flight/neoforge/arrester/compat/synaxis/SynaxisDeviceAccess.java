/*
 * Gives a block entity Synaxis network and plant-endpoint access by deriving both from one
 * SynaxisDeviceSupport, so implementers supply only synaxisSupport().
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import com.verr1.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.verr1.synaxis.foundation.blockentity.NetworkBlockEntitySupport;
import com.verr1.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

/** Typed Synaxis surface over an object that owns a declared support field. */
public interface SynaxisDeviceAccess extends PlantEndpointProvider, NetworkBlockEntityAccess {
    SynaxisDeviceSupport synaxisSupport();

    /**
     * Both defaults call synaxisSupport() on every use rather than caching its parts.
     */
    @Override default NetworkBlockEntitySupport networkSupport() { return synaxisSupport().network(); }
    @Override default EndpointId plantEndpointId() { return synaxisSupport().endpointId(); }
}
