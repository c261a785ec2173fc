/*
 * Returns mass times ω × target velocity, the force that turns the target velocity at rate ω;
 * rejects non-finite or non-positive mass.
 */
package ace.flight.physics;

import org.joml.Vector3d;

public final class CreativeFixedWingControl {
    private CreativeFixedWingControl() {
    }

    public static Vector3d turningForce(Vector3d targetVelocityBody, Vector3d angularVelocityBody, double mass) {
        if (!Double.isFinite(mass) || mass <= 0.0) throw new IllegalArgumentException("invalid_fixed_wing_mass");
        return new Vector3d(angularVelocityBody).cross(targetVelocityBody).mul(mass);
    }
}
