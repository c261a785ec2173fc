/*
 * Exposes the fixed-structure graph search to weld code under its own edge and group types. Each
 * caller edge is converted into the structure graph's edge form, and the resulting group is
 * converted back.
 */
package ace.flight.compat.weld;

import ace.flight.structure.FixedStructureGraph;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class FixedWeldGraph {
    private FixedWeldGraph() {}

    public record Edge(UUID other,
                       boolean ground,
                       boolean weld,
                       boolean fixed,
                       boolean active,
                       boolean motorBoundary) {
        /**
         * Shorter form for edges that are not motor boundaries; collect drops motorBoundary anyway
         * when it converts edges.
         */
        public Edge(UUID other, boolean ground, boolean weld, boolean fixed, boolean active) {
            this(other, ground, weld, fixed, active, false);
        }
    }

    public record Group(Set<UUID> members, boolean welded, String reason) {
        /**
         * Members are copied into an immutable set, so later changes to the caller's set do not
         * reach the group.
         */
        public Group { members = Set.copyOf(members); }
        public boolean valid() { return reason.equals("ready"); }
    }

    public static Group collect(UUID root, Function<UUID, List<Edge>> edges) {
        FixedStructureGraph.Group group = FixedStructureGraph.collect(root,
                id -> edges.apply(id).stream().map(edge -> new FixedStructureGraph.Edge(
                        edge.other(), edge.ground(), edge.weld(), edge.fixed(), edge.active())).toList());
        return new Group(group.members(), group.welded(), group.reason());
    }
}
