// Stand-in for Synaxis's ConstraintTopologyView: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.constraint.topology;

import java.util.List;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.graph.ConstraintEdge;
import com.verr1.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The joints in force in the physics engine: the stand-in engine builds one for every active
 * declared constraint, so the view follows the graph and shares its versions.
 */
public final class ConstraintTopologyView {
    private final ConstraintGraphAccess graph;

    public ConstraintTopologyView(ConstraintGraphAccess graph) {
        this.graph = graph;
    }

    public List<ConstraintTopologyEdge> edgesOf(BodyId body) {
        return graph.edgesOf(body, false).stream().filter(ConstraintEdge::active)
                .map(edge -> new ConstraintTopologyEdge(edge.key(), edge.kind(), edge.bodyA(), edge.bodyB())).toList();
    }

    public long version(ResourceKey<Level> dimension) {
        return graph.version(dimension);
    }
}
