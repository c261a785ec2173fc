// Stand-in for Sable's Pose3dc: only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Read-only pose: world = position + orientation * (scale * (local - rotationPoint)).
 */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    default Vector3d transformPosition(Vector3d local) {
        return transformPosition(local, local);
    }

    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        dest.set(local).sub(rotationPoint()).mul(scale());
        orientation().transform(dest);
        return dest.add(position());
    }

    default Vector3d transformPositionInverse(Vector3d world) {
        return transformPositionInverse(world, world);
    }

    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        dest.set(world).sub(position());
        orientation().transformInverse(dest);
        return dest.div(scale()).add(rotationPoint());
    }

    default Vector3d transformNormal(Vector3d local) {
        return transformNormal(local, local);
    }

    default Vector3d transformNormal(Vector3dc local, Vector3d dest) {
        return orientation().transform(dest.set(local));
    }

    default Vector3d transformNormalInverse(Vector3d world) {
        return transformNormalInverse(world, world);
    }

    default Vector3d transformNormalInverse(Vector3dc world, Vector3d dest) {
        return orientation().transformInverse(dest.set(world));
    }
}
