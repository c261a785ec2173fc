/*
 * Wraps a pressure sampler so that air density depends on height as well. Pressure queries pass
 * through unchanged. Density is computed from a world height worked out linearly from the local
 * offset, using the pose's height change per local axis.
 */
package ace.flight.physics;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Vector3d;

public final class IntegratedFlapEnvironment {

    private IntegratedFlapEnvironment() {
    }

    public static SymmetricSailFlapAllocation.PressureSampler capture(
            SymmetricSailFlapAllocation.PressureSampler external, Pose3dc pose, double origin) {
        // Uses zero for the fluid surface height.
        return capture(external, pose, origin, 0.0);
    }

    public static SymmetricSailFlapAllocation.PressureSampler capture(
            SymmetricSailFlapAllocation.PressureSampler external, Pose3dc pose, double origin, double fluidSurfaceTopY) {
        Vector3d transformedOrigin = pose.transformPosition(new Vector3d());
        // World height change per unit step along each local axis, taken once so that each density
        // query costs only a dot product.
        double xHeight = pose.transformPosition(new Vector3d(1.0, 0.0, 0.0)).y - transformedOrigin.y;
        double yHeight = pose.transformPosition(new Vector3d(0.0, 1.0, 0.0)).y - transformedOrigin.y;
        double zHeight = pose.transformPosition(new Vector3d(0.0, 0.0, 1.0)).y - transformedOrigin.y;
        // The surface height is added to the origin's world height.
        double altitude = transformedOrigin.y + fluidSurfaceTopY;
        return new SymmetricSailFlapAllocation.PressureSampler() {
            @Override
            public double getPressure(double dx, double dy, double dz) {
                return external.getPressure(dx, dy, dz);
            }

            @Override
            public double integratedDensity(double dx, double dy, double dz) {
                // The origin argument acts as sea level; at altitude 100 with origin 64, the
                // exponent is -0.144 and the density is about 0.866.
                return IntegratedSailAerodynamics.density(altitude + xHeight * dx + yHeight * dy + zHeight * dz, origin);
            }
        };
    }
}
