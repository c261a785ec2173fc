// Stand-in for Sable's BoundingBox3dc: only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default Vector3d center(Vector3d dest) {
        return dest.set((minX() + maxX()) * 0.5, (minY() + maxY()) * 0.5, (minZ() + maxZ()) * 0.5);
    }

    default Vector3d size(Vector3d dest) {
        return dest.set(maxX() - minX(), maxY() - minY(), maxZ() - minZ());
    }
}
