// Stand-in for Sable's RapierVoxelColliderData: only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier.collider;

public class RapierVoxelColliderData {
}
