// Stand-in for Synaxis's ConstraintEdge: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.constraint.graph;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKind;

/**
 * One declared constraint between two bodies and whether it is in force.
 */
public record ConstraintEdge(ConstraintKey key, ConstraintKind kind, BodyId bodyA, BodyId bodyB, boolean active) {
}
