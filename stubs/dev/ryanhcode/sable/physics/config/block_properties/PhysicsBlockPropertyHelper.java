// Stand-in for Sable's PhysicsBlockPropertyHelper: only the members this mod calls.
package dev.ryanhcode.sable.physics.config.block_properties;

public class PhysicsBlockPropertyHelper {
}
