// Stand-in for Synaxis's BodyId: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

import java.util.UUID;

/**
 * A physics body by sub-level id, or the ground (the world itself) when the id is null.
 */
public record BodyId(UUID subLevel) {
    public static final BodyId GROUND = new BodyId(null);

    public boolean isGround() {
        return subLevel == null;
    }
}
