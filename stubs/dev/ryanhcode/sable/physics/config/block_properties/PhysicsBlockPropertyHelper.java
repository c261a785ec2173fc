// Stand-in for Sable's PhysicsBlockPropertyHelper: only the members this mod calls.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Physical properties of a block state for its collider: friction, volume and restitution.
 */
public final class PhysicsBlockPropertyHelper {
    private PhysicsBlockPropertyHelper() {
    }

    public static double getFriction(BlockState state) {
        return state.getBlock().getFriction();
    }

    public static double getVolume(BlockState state) {
        return state.isAir() ? 0.0 : 1.0;
    }

    public static double getRestitution(BlockState state) {
        return 0.0;
    }
}
