/*
 * Result of a fixed-structure lookup: the collected group, the provider and registry revision it
 * was computed against, one report per edge and an error string. The compact constructors copy the
 * edge and provider lists into unmodifiable lists, so later changes to the caller's lists do not
 * reach a query.
 */
package ace.flight.structure;

import java.util.List;
import java.util.UUID;

public record FlightStructureQuery(
        FixedStructureGraph.Group group,
        Revision version,
        List<EdgeReport> edges,
        String error
) {
    public FlightStructureQuery {
        edges = List.copyOf(edges);
    }

    public record ProviderRevision(
            String provider,
            RigidConnectionProvider.Availability availability,
            Object token
    ) {}

    public record Revision(
            List<ProviderRevision> providers,
            long registryRevision,
            String dimension
    ) {
        /**
         * Provider-only revisions carry registry revision -1 and a null dimension.
         */
        public Revision(final List<ProviderRevision> providers) {
            this(providers, -1L, null);
        }

        public Revision {
            providers = List.copyOf(providers);
        }
    }

    public record EdgeReport(
            String provider,
            String key,
            UUID bodyA,
            UUID bodyB,
            String kind,
            Boolean active,
            boolean weld,
            boolean ground,
            String source
    ) {}
}
