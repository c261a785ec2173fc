// Stand-in for Synaxis's WorldBlockPos: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A block position together with the dimension it is in.
 */
public record WorldBlockPos(ResourceKey<Level> dimension, BlockPos pos) {
}
