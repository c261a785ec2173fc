/*
 * Applies a batch of long-signal enable and disable changes to AFN endpoints. apply first makes
 * sure each endpoint to enable is authorized, then releases each endpoint to disable. On any
 * failure it releases only the authorizations it obtained itself.
 */
package ace.flight.neoforge.compat.afn;

import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.LongSignalStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

final class AfnLongSignalTransaction {
    record Change(ChannelEndpoint endpoint, boolean enabled) {
    }

    static boolean apply(
        List<Change> changes,
        Function<ChannelEndpoint, LongSignalStatus> authorize,
        Consumer<ChannelEndpoint> releaseAuthorization
    ) {
        final List<ChannelEndpoint> newlyAuthorized = new ArrayList<>();
        var committed = false;
        try {
            for (final var change : changes) {
                if (!change.enabled()) {
                    continue;
                }
                final ChannelEndpoint endpoint = change.endpoint();
                // An endpoint whose restore already reports registered is left alone, and it is
                // never released by the rollback below.
                final boolean alreadyAuthorized = endpoint.restoreLongSignal().registered();
                if (alreadyAuthorized) {
                    continue;
                }
                // A refused authorization aborts at once. The finally block then releases the
                // endpoints this call authorized earlier.
                final LongSignalStatus status = authorize.apply(endpoint);
                if (status.registered()) {
                    newlyAuthorized.add(endpoint);
                }
                if (!status.registered()) {
                    return false;
                }
            }
            for (final var change : changes) {
                if (change.enabled()) {
                    continue;
                }
                releaseAuthorization.accept(change.endpoint());
                // A release that leaves the endpoint open fails the batch. Endpoints already
                // released earlier in this loop stay released, while the new authorizations are
                // undone.
                if (!change.endpoint().closed()) {
                    return false;
                }
            }
            committed = true;
            return true;
        } finally {
            if (!committed) {
                for (final ChannelEndpoint endpoint : newlyAuthorized) {
                    releaseAuthorization.accept(endpoint);
                }
            }
        }
    }
}
