/*
 * Computes a lift that cancels gravity in proportion to the squared ratio of forward speed to a
 * threshold speed, and can remove the part handled by velocity coupling.
 */
package ace.flight.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class CreativeFixedWingLift {
    private CreativeFixedWingLift() {
    }

    public static Vector3d force(Vector3dc gravityWorld, double mass, double forwardSpeed, double v1MetersPerSecond) {
        if (gravityWorld == null || !gravityWorld.isFinite() || !Double.isFinite(mass) || mass <= 0.0
                || !Double.isFinite(forwardSpeed) || !Double.isFinite(v1MetersPerSecond)
                || v1MetersPerSecond <= 0.0) {
            // Invalid input yields zero force instead of an exception.
            return new Vector3d();
        }
        // Example: v1 = 40 and forward speed 20 give ratio 0.5, so lift is −0.25·m·g; negative
        // speed counts as 0, and speeds above v1 cap at full weight.
        double ratio = Math.min(1.0, Math.max(0.0, forwardSpeed) / v1MetersPerSecond);
        return new Vector3d(gravityWorld).mul(-mass * ratio * ratio);
    }

    public static Vector3d additionalForce(Vector3d liftBody, boolean coupling, boolean velocityX,
            boolean velocityY, boolean velocityZ, Vector3d altitudeHoldAxisBody) {
        Vector3d externalForce = new Vector3d(liftBody);
        // With coupling on, the vector returned for the enabled axes and altitude-hold axis is
        // subtracted, and only the remainder is returned.
        if (coupling) {
            Vector3d uncontrolled = SableVelocitySemantics.projectOntoControlledBodySubspace(
                    liftBody, velocityX, velocityY, velocityZ, altitudeHoldAxisBody);
            externalForce.sub(uncontrolled);
        }
        return externalForce;
    }
}
