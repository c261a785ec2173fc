// Stand-in for Synaxis's WeldConstraintService: only the members this mod calls.
package com.verr1.synaxis.compat.sableblueprint.weld;

import java.util.Optional;
import java.util.UUID;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.SynaxisPhysics;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKey;
import com.verr1.synaxis.foundation.physics.constraint.ConstraintKind;
import com.verr1.synaxis.foundation.physics.constraint.graph.ConstraintEdge;
import net.minecraft.world.level.Level;

/**
 * Welds bodies together: each weld is a FIXED constraint declared under this service's keys.
 */
public class WeldConstraintService {
    private static final String SERVICE = "synaxis:weld";

    /** Welds two bodies of the level (a null id is the ground) and returns the weld's key. */
    public static ConstraintKey weld(Level level, UUID bodyA, UUID bodyB) {
        ConstraintKey key = new ConstraintKey(SERVICE, Optional.empty(), bodyA + "/" + bodyB);
        SynaxisPhysics.constraintGraph().add(new ConstraintEdge(key, ConstraintKind.FIXED,
                new BodyId(level.dimension(), bodyA), new BodyId(level.dimension(), bodyB), true));
        return key;
    }

    /** Removes a weld; false when it was already gone. */
    public static boolean unweld(ConstraintKey key) {
        return isWeldKey(key) && SynaxisPhysics.constraintGraph().remove(key);
    }

    public static boolean isWeldKey(ConstraintKey key) {
        return key != null && SERVICE.equals(key.service());
    }
}
