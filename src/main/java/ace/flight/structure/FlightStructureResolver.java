/*
 * Finds which physics bodies are rigidly joined to a root body by asking each registered
 * connection provider for edges and walking them with FixedStructureGraph.collect. The result
 * bundles the group, per-edge reports and a revision stamp. The provider list is an immutable
 * snapshot that is swapped under the class lock, so readers never lock. Each inspection samples
 * provider revisions before and after the walk and marks the group "changed" if they differ.
 * isCurrent later compares a stored stamp with a fresh one, and failures come back as a one-body
 * group instead of exceptions.
 */
package ace.flight.structure;

import ace.flight.compat.pocket.PocketRigidConnectionProvider;
import ace.flight.compat.weld.SynaxisRigidConnectionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.Level;

public final class FlightStructureResolver {
    public enum QueryMode { READ_ONLY, PHYSICS_REFRESH }
    /**
     * The provider list is immutable and the revision counter goes up on every change; callers
     * compare whole Registry instances by identity to detect a swap.
     */
    private record Registry(List<RigidConnectionProvider> providers, long revision) {}
    /**
     * Qualifying the provider's key with the provider id lets two providers use the same key
     * without colliding.
     */
    private record ConnectionKey(String provider, String connection) {}
    /**
     * Volatile so a reader sees a complete snapshot; starts with two built-in providers at
     * revision 0.
     */
    private static volatile Registry registry = new Registry(List.of(
            new SynaxisRigidConnectionProvider(),
            new PocketRigidConnectionProvider()
    ), 0L);
    private FlightStructureResolver() {}
    /**
     * Synchronized so two concurrent registrations cannot both pass the duplicate-id check or
     * overwrite each other's snapshot. A null, blank or duplicate id is rejected.
     */
    public static synchronized AutoCloseable register(RigidConnectionProvider provider) {
        Objects.requireNonNull(provider);
        if (provider.id() == null || provider.id().isBlank() || registry.providers().stream().anyMatch(p -> p.id().equals(provider.id()))) {
            throw new IllegalArgumentException("Duplicate or empty connection provider ID: " + provider.id());
        }
        ArrayList<RigidConnectionProvider> next = new ArrayList<>(registry.providers());
        next.add(provider);
        registry = new Registry(List.copyOf(next), registry.revision() + 1L);
        // The flag makes closing idempotent: a second close returns at once instead of bumping the
        // revision again.
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            synchronized (FlightStructureResolver.class) {
                if (!closed.compareAndSet(false, true)) return;
                List<RigidConnectionProvider> retained = registry.providers().stream()
                        .filter(p -> p != provider).toList();
                // The revision only increases when the provider was actually found by identity and
                // removed.
                if (retained.size() != registry.providers().size()) {
                    registry = new Registry(retained, registry.revision() + 1L);
                }
            }
        };
    }
    public static FlightStructureQuery inspect(Level level, UUID root, QueryMode mode) {
        // Keeps the snapshot used for the walk; if the registry is replaced meanwhile, the group
        // reason becomes "changed" so the result is not trusted.
        Registry expected = registry;
        FlightStructureQuery query = inspect(level, root, mode, expected.providers());
        FixedStructureGraph.Group group = registry == expected
                ? query.group()
                : new FixedStructureGraph.Group(query.group().members(), query.group().welded(), "changed");
        // Replaces the -1 placeholder revision with the snapshot's registry revision, so a later
        // version(level) matches only if the registry is unchanged.
        return new FlightStructureQuery(group, query.version() == null
                ? null
                : new FlightStructureQuery.Revision(query.version().providers(),
                expected.revision(), query.version().dimension()), query.edges(), query.error());
    }
    /**
     * Returns null when the registry changed during sampling or any provider failed, so isCurrent
     * compares against null and reports false.
     */
    public static FlightStructureQuery.Revision version(Level level) {
        Registry expected = registry;
        try {
            FlightStructureQuery.Revision version = version(level, expected.providers());
            return registry == expected
                    ? new FlightStructureQuery.Revision(version.providers(),
                    expected.revision(), version.dimension()) : null;
        } catch (RuntimeException | LinkageError failure) {
            return null;
        }
    }
    /**
     * Throws on a blank or duplicate id, an INCOMPATIBLE provider, or an AVAILABLE provider with
     * no revision token. ABSENT providers get a null token. The registry revision is left at -1
     * and the dimension is null when the level or its dimension is missing.
     */
    private static FlightStructureQuery.Revision version(Level level,
                                                         List<RigidConnectionProvider> sources) {
        ArrayList<FlightStructureQuery.ProviderRevision> versions = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (RigidConnectionProvider source : sources) {
            if (source.id() == null || source.id().isBlank() || !ids.add(source.id())) {
                throw new IllegalArgumentException("Duplicate or empty connection provider ID");
            }
            RigidConnectionProvider.Availability availability = Objects.requireNonNull(source.availability());
            if (availability == RigidConnectionProvider.Availability.INCOMPATIBLE) {
                throw new IllegalStateException(source.id() + ": incompatible API");
            }
            Object token = availability == RigidConnectionProvider.Availability.AVAILABLE
                    ? Objects.requireNonNull(source.revision(level), source.id() + ": missing revision") : null;
            versions.add(new FlightStructureQuery.ProviderRevision(source.id(), availability,
                    new AdapterRevision(source, token)));
        }
        return new FlightStructureQuery.Revision(versions, -1L,
                level == null || level.dimension() == null ? null : level.dimension().location().toString());
    }
    /**
     * Two revisions are equal only for the same provider instance with equal tokens, so a
     * re-registered provider with the same id still counts as a change.
     */
    private static final class AdapterRevision {
        private final transient RigidConnectionProvider adapter;
        private final int adapterIdentity;
        private final Object token;

        AdapterRevision(RigidConnectionProvider adapter, Object token) {
            this.adapter = adapter;
            this.adapterIdentity = System.identityHashCode(adapter);
            this.token = token;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof AdapterRevision value
                    && adapter == value.adapter && Objects.equals(token, value.token);
        }

        @Override
        public int hashCode() {
            // Uses the identity hash, to match the identity comparison in equals.
            return 31 * System.identityHashCode(adapter) + Objects.hashCode(token);
        }

        @Override
        public String toString() {
            // Guarded because id() runs provider code that may throw.
            try {
                return adapter.id() + ":" + token;
            } catch (RuntimeException | LinkageError failure) {
                return "<unprintable revision>";
            }
        }
    }
    /**
     * False for a null query, a query without a revision, any failure, or any difference in
     * provider tokens, dimension or registry revision.
     */
    public static boolean isCurrent(Level level, FlightStructureQuery query) {
        try {
            return query != null && query.version() != null
                    && query.version().equals(version(level));
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }
    /**
     * The fresh revision here carries -1 as its registry revision, so it matches only queries from
     * the overload that takes sources, not those stamped by the registry-based inspect.
     */
    public static boolean isCurrent(Level level, FlightStructureQuery query,
                                    List<RigidConnectionProvider> sources) {
        if (query == null || query.version() == null) return false;
        try {
            return query.version().equals(version(level, List.copyOf(sources)));
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }
    public static FlightStructureQuery inspect(Level level, UUID root, QueryMode mode,
                                               List<RigidConnectionProvider> sources) {
        Objects.requireNonNull(root);
        Objects.requireNonNull(mode);
        // Copied so the walk and both revision samples use the same fixed list.
        List<RigidConnectionProvider> adapters = List.copyOf(sources);
        // Reports keep first-seen order for output. facts keeps the raw connection because a
        // report holds only a boolean for role, and the full role is needed for the conflict
        // check.
        LinkedHashMap<ConnectionKey, FlightStructureQuery.EdgeReport> reports = new LinkedHashMap<>();
        HashMap<ConnectionKey, RigidConnectionProvider.Connection> facts = new HashMap<>();
        try {
            FlightStructureQuery.Revision before = version(level, adapters);
            // collect calls this for each body it visits, and it returns edges from that body to
            // its neighbours.
            FixedStructureGraph.Group group = FixedStructureGraph.collect(root, id -> {
                ArrayList<FixedStructureGraph.Edge> edges = new ArrayList<>();
                for (RigidConnectionProvider adapter : adapters) {
                    // Only AVAILABLE providers are queried; ABSENT ones contribute no edges.
                    if (adapter.availability() != RigidConnectionProvider.Availability.AVAILABLE) continue;
                    for (RigidConnectionProvider.Connection edge
                            : adapter.connections(level, id, mode)) {
                        // Each connection needs a non-blank key and a role, and one endpoint must
                        // be the body being expanded.
                        if (edge.key() == null || edge.key().isBlank()
                                || edge.role() == null
                                || (!id.equals(edge.bodyA()) && !id.equals(edge.bodyB()))) {
                            throw new IllegalStateException(adapter.id() + ": invalid connection");
                        }
                        ConnectionKey key = new ConnectionKey(adapter.id(), edge.key());
                        FlightStructureQuery.EdgeReport report =
                                new FlightStructureQuery.EdgeReport(adapter.id(), edge.key(),
                                        edge.bodyA(), edge.bodyB(), edge.kind(), edge.active(),
                                        edge.role() != RigidConnectionProvider.Role.DIAGNOSTIC,
                                        edge.ground(), edge.source());
                        // The same connection is normally seen once from each endpoint. The first
                        // report is kept, and later ones must agree on endpoints in either order,
                        // kind, active, role and ground. For example, (A,B) seen from A and (B,A)
                        // seen from B passes, but differing ground flags throw
                        // ConflictingConnection.
                        FlightStructureQuery.EdgeReport old = reports.putIfAbsent(key, report);
                        RigidConnectionProvider.Connection previous =
                                facts.putIfAbsent(key, edge);
                        if (old != null && (!sameEndpoints(old, report)
                                || !Objects.equals(old.kind(), report.kind())
                                || !Objects.equals(old.active(), report.active())
                                || previous.role() != edge.role()
                                || old.ground() != report.ground())) {
                            throw new ConflictingConnection(key.toString());
                        }
                        // When both endpoints equal id, the edge leads back to the same body.
                        UUID other = id.equals(edge.bodyA()) ? edge.bodyB() : edge.bodyA();
                        // The edge counts as structural unless DIAGNOSTIC, as fixed only for
                        // FIXED, and as active only for Boolean.TRUE, so a null active counts as
                        // inactive.
                        edges.add(new FixedStructureGraph.Edge(other, edge.ground(),
                                edge.role() != RigidConnectionProvider.Role.DIAGNOSTIC,
                                edge.role() == RigidConnectionProvider.Role.FIXED,
                                Boolean.TRUE.equals(edge.active())));
                    }
                }
                return edges;
            });
            // If a provider's token moved during the walk, the members are kept but the reason
            // becomes "changed".
            FlightStructureQuery.Revision after = version(level, adapters);
            if (!before.equals(after)) {
                group = new FixedStructureGraph.Group(group.members(), group.welded(), "changed");
            }
            return new FlightStructureQuery(group, after, List.copyOf(reports.values()), "");
        } catch (RuntimeException | LinkageError failure) {
            // On failure the group is the root alone and not welded, with the reports gathered so
            // far and the failure text.
            return new FlightStructureQuery(new FixedStructureGraph.Group(Set.of(root), false,
                    failure instanceof ConflictingConnection
                            ? "conflicting_connection" : "unavailable"), null,
                    List.copyOf(reports.values()), failure.toString());
        }
    }
    private static boolean sameEndpoints(FlightStructureQuery.EdgeReport a,
                                         FlightStructureQuery.EdgeReport b) {
        // Endpoint comparison ignores order, so (A,B) equals (B,A).
        return Objects.equals(a.bodyA(), b.bodyA()) && Objects.equals(a.bodyB(), b.bodyB())
                || Objects.equals(a.bodyA(), b.bodyB()) && Objects.equals(a.bodyB(), b.bodyA());
    }
    /**
     * A separate type lets the catch label the reason "conflicting_connection" rather than
     * "unavailable".
     */
    private static final class ConflictingConnection extends IllegalStateException {
        ConflictingConnection(String key) { super("Conflicting connection: " + key); }
    }
}
