// Stand-in for Sable's DimensionPhysicsData: only the members this mod calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

public class DimensionPhysicsData {
}
