// Stand-in for Sable's Rapier3D: only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;

/**
 * Entry point of the native physics engine; here only collider data are made (no collision).
 */
public final class Rapier3D {
    private Rapier3D() {
    }

    public static RapierVoxelColliderData createVoxelColliderEntry(double friction, double volume, double restitution,
            boolean sensor, Object owner) {
        return new RapierVoxelColliderData(friction, volume, restitution, sensor);
    }
}
