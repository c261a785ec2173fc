// Stand-in for Synaxis's EndpointAddress: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import com.verr1.synaxis.foundation.physics.BodyId;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where an endpoint is: dimension, block position and the body it rides (null when unknown).
 */
public record EndpointAddress(ResourceKey<Level> dimension, BlockPos pos, BodyId body) {
    public static EndpointAddress of(ResourceKey<Level> dimension, BlockPos pos) {
        return new EndpointAddress(dimension, pos.immutable(), null);
    }

    public static EndpointAddress of(Level level, BlockPos pos) {
        return of(level.dimension(), pos);
    }

    public EndpointAddress withBody(BodyId body) {
        return new EndpointAddress(dimension, pos, body);
    }
}
