// Stand-in for Synaxis's ConstraintTopologyEdge: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.constraint.topology;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKind;

/**
 * A joint as the physics engine holds it, with the key of the declared constraint it came from.
 */
public record ConstraintTopologyEdge(ConstraintKey declaredKey, ConstraintKind kind, BodyId bodyA, BodyId bodyB) {
}
