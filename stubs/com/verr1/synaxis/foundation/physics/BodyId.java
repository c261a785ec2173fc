// Stand-in for Synaxis's BodyId: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A physics body by dimension and sub-level id, or the ground (the world itself) when the id is
 * null.
 */
public record BodyId(ResourceKey<Level> dimension, UUID id) {
    public static final BodyId GROUND = new BodyId(null, null);

    public boolean isGround() {
        return id == null;
    }
}
