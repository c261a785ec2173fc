// Stand-in for Synaxis's ConstraintGraphAccess: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.constraint.graph;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The declared constraints by key, with a version per dimension that moves whenever a constraint
 * there is added or removed.
 */
public final class ConstraintGraphAccess {
    private final Map<ConstraintKey, ConstraintEdge> edges = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Long> versions = new HashMap<>();

    /** Declares the edge, replacing one with the same key. */
    public synchronized void add(ConstraintEdge edge) {
        ConstraintEdge old = edges.put(edge.key(), edge);
        if (old != null) bump(old);
        bump(edge);
    }

    /** Removes the constraint with this key; false when there was none. */
    public synchronized boolean remove(ConstraintKey key) {
        ConstraintEdge old = edges.remove(key);
        if (old != null) bump(old);
        return old != null;
    }

    /**
     * The constraints that touch the body. The stand-in keeps no physics-side copy, so a refresh
     * reads the same declared edges.
     */
    public synchronized List<ConstraintEdge> edgesOf(BodyId body, boolean refresh) {
        return edges.values().stream().filter(edge -> edge.bodyA().equals(body) || edge.bodyB().equals(body)).toList();
    }

    public synchronized long version(ResourceKey<Level> dimension) {
        return versions.getOrDefault(dimension, 0L);
    }

    private void bump(ConstraintEdge edge) {
        // The shared ground body may carry no dimension; it moves no version of its own.
        if (edge.bodyA().dimension() != null) versions.merge(edge.bodyA().dimension(), 1L, Long::sum);
        if (edge.bodyB().dimension() != null && !edge.bodyB().dimension().equals(edge.bodyA().dimension()))
            versions.merge(edge.bodyB().dimension(), 1L, Long::sum);
    }
}
