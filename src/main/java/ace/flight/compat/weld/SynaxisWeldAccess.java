/*
 * Reads Synaxis constraint data through reflection and turns it into rigid connections for the
 * flight structure resolver. Reflection handles are resolved once into a static Api. When that
 * fails, availability reports the reason, version returns null and inspect returns a single-body
 * group marked unavailable. inspect runs the resolver with only the Synaxis provider, which calls
 * back into connections for each body. It then copies the resolver's group and edges into this
 * package's report types.
 */
package ace.flight.compat.weld;

import ace.flight.structure.FixedStructureGraph;
import ace.flight.structure.FlightStructureQuery;
import ace.flight.structure.FlightStructureResolver;
import ace.flight.structure.RigidConnectionProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SynaxisWeldAccess {
    private static final String BASE = "com.verr1.synaxis.foundation.physics.";
    /**
     * Null when any required Synaxis class, constructor or method cannot be resolved. Each entry
     * point checks it before doing anything else.
     */
    private static final Api API = load();

    private SynaxisWeldAccess() {}

    public static boolean available() { return API != null; }

    public static RigidConnectionProvider.Availability availability() {
        if (API != null) return RigidConnectionProvider.Availability.AVAILABLE;
        // Probes the main Synaxis class without initialising it. Present but unusable gives
        // INCOMPATIBLE, missing gives ABSENT, and a linkage failure also counts as INCOMPATIBLE.
        try {
            Class.forName(BASE + "SynaxisPhysics", false, SynaxisWeldAccess.class.getClassLoader());
            return RigidConnectionProvider.Availability.INCOMPATIBLE;
        } catch (ClassNotFoundException absent) {
            return RigidConnectionProvider.Availability.ABSENT;
        } catch (LinkageError incompatible) {
            return RigidConnectionProvider.Availability.INCOMPATIBLE;
        }
    }

    public record Version(long graph, long topology) {}

    /**
     * Pairs the constraint graph and topology version counters for the level's dimension. Returns
     * null if the API is absent or if either read fails.
     */
    public static Version version(Level level) {
        if (API == null) return null;
        try {
            return new Version((long) API.graphVersion.invoke(API.graph.invoke(null), level.dimension()),
                               (long) API.topologyVersion.invoke(API.topology.invoke(null), level.dimension()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return null; }
    }

    private static Api load() {
        try { return new Api(); } catch (ReflectiveOperationException | LinkageError e) { return null; }
    }

    public record EdgeReport(String key, UUID bodyA, UUID bodyB, String kind, Boolean active, boolean weld, boolean ground, String source) {}
    public record Query(FixedWeldGraph.Group group, Version version, List<EdgeReport> edges, String error) {
        public Query { edges = List.copyOf(edges); }
    }

    public static FixedWeldGraph.Group query(Level level, UUID root, boolean refresh) {
        return inspect(level, root, refresh).group();
    }

    public static Query inspect(Level level, UUID root, boolean refresh) {
        if (API == null) {
            // Without the API, the root stands alone as a non-welded group with reason
            // unavailable, so its valid() is false.
            return new Query(new FixedWeldGraph.Group(Set.of(root), false, "unavailable"), null, List.of(), "Synaxis API absent or incompatible");
        }
        FlightStructureQuery query = FlightStructureResolver.inspect(level, root, refresh
                ? FlightStructureResolver.QueryMode.PHYSICS_REFRESH
                : FlightStructureResolver.QueryMode.READ_ONLY, List.of(new SynaxisRigidConnectionProvider()));
        FixedStructureGraph.Group group = query.group();
        return new Query(new FixedWeldGraph.Group(group.members(), group.welded(), group.reason()),
                query.version() == null ? null : version(level),
                query.edges().stream().map(e -> new EdgeReport(e.key(), e.bodyA(), e.bodyB(), e.kind(), e.active(), e.weld(), e.ground(), e.source())).toList(),
                query.error());
    }

    /**
     * Builds the connection list for one body from two sources: declared constraint-graph edges
     * and native topology edges. Failures are not swallowed here as they are in the motor check:
     * any reflective or runtime error is rethrown as IllegalStateException with the cause
     * attached.
     */
    static List<RigidConnectionProvider.Connection> connections(Level level, UUID id, boolean refresh) {
        if (API == null) throw new IllegalStateException("Synaxis API unavailable");
        try {
            Object graph = API.graph.invoke(null);
            Object topology = API.topology.invoke(null);
            Object body = API.body.newInstance(level.dimension(), id);
            var result = new ArrayList<RigidConnectionProvider.Connection>();
            var declared = new HashSet<Object>();

            for (Object edge : (List<?>) API.edges.invoke(graph, body, refresh)) {
                Object key = API.key.invoke(edge);
                // Active keys are recorded before the NO_CONTACT/FREE filter, so even an active
                // constraint of those kinds suppresses its topology duplicate below.
                if ((Boolean) API.active.invoke(edge)) declared.add(key);
                String kind = API.kind.invoke(edge).toString();
                if (nonMechanical(kind)) continue;
                Object a = API.a.invoke(edge); Object b = API.b.invoke(edge);
                // The far body is whichever end is not the queried one, and a is used if neither
                // end matches. Its ground flag becomes the connection's ground flag.
                Object other = body.equals(a) ? b : a;
                boolean motorBoundary = SynaxisMotorBoundary.matches(level, key, kind,
                        (UUID) API.id.invoke(a), (UUID) API.id.invoke(b));
                boolean weld = (boolean) API.isWeld.invoke(null, key);
                // Role rule: a non-weld key is DIAGNOSTIC, a weld of kind FIXED is FIXED, and a
                // weld of any other kind is UNSUPPORTED.
                result.add(new RigidConnectionProvider.Connection("declared:" + key, (UUID) API.id.invoke(a), (UUID) API.id.invoke(b),
                        kind, (boolean) API.active.invoke(edge), !weld ? RigidConnectionProvider.Role.DIAGNOSTIC
                        : kind.equals("FIXED") ? RigidConnectionProvider.Role.FIXED : RigidConnectionProvider.Role.UNSUPPORTED,
                        (boolean) API.ground.invoke(other), motorBoundary ? "declared_motor_boundary" : "declared"));
            }
            // Native topology edges already covered by an active declared constraint are skipped
            for (Object edge : (List<?>) API.topologyEdges.invoke(topology, body)) {
                // The remaining native edges carry no active flag and are only DIAGNOSTIC. Each is
                // keyed by the edge's string form.
                if (declared.contains(API.declaredKey.invoke(edge)) || nonMechanical(API.topologyKind.invoke(edge).toString())) continue;
                Object a = API.topologyA.invoke(edge);
                Object b = API.topologyB.invoke(edge);
                Object other = body.equals(a) ? b : a;
                result.add(new RigidConnectionProvider.Connection("native:" + edge, (UUID) API.id.invoke(a), (UUID) API.id.invoke(b),
                        API.topologyKind.invoke(edge).toString(), null, RigidConnectionProvider.Role.DIAGNOSTIC,
                        (boolean) API.ground.invoke(other), "native_unknown"));
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw new IllegalStateException("Synaxis adjacency query failed", e);
        }
    }

    /**
     * Kinds that both passes drop entirely, so they yield no connection at all.
     */
    private static boolean nonMechanical(String kind) { return kind.equals("NO_CONTACT") || kind.equals("FREE"); }

    private static final class Api {
        final Constructor<?> body;
        final Method graph, topology, edges, key, kind, a, b, active, id, ground;
        final Method isWeld, topologyEdges, declaredKey, topologyKind, topologyA, topologyB, graphVersion, topologyVersion;

        /**
         * Resolves every handle eagerly, so one missing class or method fails the whole Api and
         * leaves API null.
         */
        Api() throws ReflectiveOperationException {
            var physics = Class.forName(BASE + "SynaxisPhysics");
            var bodyType = Class.forName(BASE + "BodyId");
            var keyType = Class.forName(BASE + "constraint.ConstraintKey");
            var edge = Class.forName(BASE + "constraint.graph.ConstraintEdge");
            var topologyEdge = Class.forName(BASE + "constraint.topology.ConstraintTopologyEdge");
            body = bodyType.getConstructor(ResourceKey.class, UUID.class);
            id = bodyType.getMethod("id");
            ground = bodyType.getMethod("isGround");
            graph = physics.getMethod("constraintGraph");
            topology = physics.getMethod("constraintTopology");
            edges = Class.forName(BASE + "constraint.graph.ConstraintGraphAccess")
                    .getMethod("edgesOf", bodyType, boolean.class);
            graphVersion = Class.forName(BASE + "constraint.graph.ConstraintGraphAccess")
                    .getMethod("version", ResourceKey.class);
            topologyVersion = Class.forName(BASE + "constraint.topology.ConstraintTopologyView")
                    .getMethod("version", ResourceKey.class);
            key = edge.getMethod("key");
            kind = edge.getMethod("kind");
            a = edge.getMethod("bodyA");
            b = edge.getMethod("bodyB");
            active = edge.getMethod("active");
            isWeld = Class.forName("com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService")
                    .getMethod("isWeldKey", keyType);
            topologyEdges = Class.forName(BASE + "constraint.topology.ConstraintTopologyView")
                    .getMethod("edgesOf", bodyType);
            declaredKey = topologyEdge.getMethod("declaredKey");
            topologyKind = topologyEdge.getMethod("kind");
            topologyA = topologyEdge.getMethod("bodyA");
            topologyB = topologyEdge.getMethod("bodyB");
        }
    }
}
