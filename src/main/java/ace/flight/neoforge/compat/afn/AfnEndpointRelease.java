/*
 * Tries to fully close an AFN endpoint: restores its long signal, detaches, closes, and detaches
 * again if close failed or did not take; returns whether it ended closed.
 */
package ace.flight.neoforge.compat.afn;

import com.createafn.api.channel.ChannelEndpoint;

final class AfnEndpointRelease {
    private AfnEndpointRelease() {
    }

    static boolean attempt(ChannelEndpoint endpoint) {
        if (endpoint.closed()) {
            return true;
        }
        endpoint.restoreLongSignal();
        endpoint.detach();
        try {
            endpoint.close();
        } finally {
            if (!endpoint.closed()) {
                endpoint.detach();
            }
        }
        return endpoint.closed();
    }
}
