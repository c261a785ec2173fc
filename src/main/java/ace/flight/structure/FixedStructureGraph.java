/*
 * Walks breadth-first from a root body over the edges returned by the supplied function,
 * collecting every body reached through edges that are active, recognized and fixed into an
 * immutable Group. Ground edges, non-fixed joints and edges with no far body are never followed;
 * they only change the reason string. The walk stops early with "too_large" once the set grows
 * past 256 bodies, and a Group counts as valid only when its reason is still "ready".
 */
package ace.flight.structure;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class FixedStructureGraph {
    private FixedStructureGraph() {}

    public record Edge(UUID other, boolean ground, boolean recognized, boolean fixed, boolean active) {}

    public record Group(Set<UUID> members, boolean welded, String reason) {
        public Group {
            members = Set.copyOf(members);
        }

        public boolean valid() {
            return reason.equals("ready");
        }
    }

    public static Group collect(final UUID root, final Function<UUID, List<Edge>> edges) {
        final var members = new LinkedHashSet<UUID>();
        final var queue = new ArrayDeque<UUID>();
        boolean welded = false;
        String reason = "ready";
        members.add(root);
        queue.add(root);
        while (!queue.isEmpty()) {
            for (final var edge : edges.apply(queue.remove())) {
                if (!edge.active() || !edge.recognized()) continue;
                // Any active, recognized edge marks the group as welded, even one that is then
                // skipped as ground, non-fixed or missing its far body.
                welded = true;
                if (edge.ground()) {
                    reason = "grounded";
                    continue;
                }
                if (!edge.fixed()) {
                    // A "grounded" reason is never replaced by "unsupported_joint", so ground wins
                    // whichever edge is seen first.
                    reason = reason.equals("grounded") ? reason : "unsupported_joint";
                    continue;
                }
                if (edge.other() == null) {
                    // "unavailable" is recorded only while nothing else has been, so it never
                    // hides grounding or an unsupported joint.
                    reason = reason.equals("ready") ? "unavailable" : reason;
                    continue;
                }
                if (members.add(edge.other())) {
                    // The size check runs after the add, so a too-large group holds exactly 257
                    // members and is always marked welded.
                    if (members.size() > 256) return new Group(members, true, "too_large");
                    queue.add(edge.other());
                }
            }
        }
        return new Group(members, welded, reason);
    }
}
