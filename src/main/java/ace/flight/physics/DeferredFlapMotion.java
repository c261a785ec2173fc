/*
 * Holds a flap's sampled angle in degrees with its rotation axis and pivot, rejecting non-finite
 * values and near-zero axes, and storing the axis normalized.
 */
package ace.flight.physics;

import net.minecraft.world.phys.Vec3;

public record DeferredFlapMotion(double sampledAngleDeg, Vec3 axis, Vec3 pivot) {
    public DeferredFlapMotion {
        if (!Double.isFinite(sampledAngleDeg) || !Double.isFinite(axis.lengthSqr())
                || axis.lengthSqr() < 1.0e-12 || !Double.isFinite(pivot.lengthSqr())) {
            throw new IllegalArgumentException("Invalid deferred flap motion");
        }
        axis = axis.normalize();
    }
}
