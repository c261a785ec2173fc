/*
 * Computes the body-frame force that makes a vehicle follow an orbit guidance sample. It requires
 * velocity coupling with all three axes enabled and stores the sample velocity as the controller's
 * body-frame targets. It turns the velocity coupler's force into an acceleration and rotates it by
 * the vehicle's quaternion. The guidance then combines it with the sample command, and the result
 * is turned back into a body-frame force.
 */
package ace.flight.physics;

import ace.flight.control.FlightControllerState;
import ace.flight.navigation.CreativeOrbitGuidance;
import ace.flight.navigation.NavigationVehicleStateSnapshot;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class CreativeOrbitControl {
    private CreativeOrbitControl() {
    }

    public static Vector3d force(FlightControllerState controller, CreativeOrbitGuidance.Sample sample,
            NavigationVehicleStateSnapshot vehicle, double mass, double dt) {
        if (!controller.velocityCoupling
                || !controller.enableVx || !controller.enableVy || !controller.enableVz) {
            throw new IllegalArgumentException("direct_orbit_requires_all_velocity_axes");
        }
        if (!Double.isFinite(mass) || mass <= 0.0 || !Double.isFinite(dt) || dt <= 0.0) {
            throw new IllegalArgumentException("invalid_direct_orbit_physics");
        }
        Vector3d targetBody = vehicle.worldToBody(sample.velocity().x, sample.velocity().y, sample.velocity().z);
        // The controller is changed in place, so its targets stay at the orbit velocity after this
        // returns.
        controller.targetVx = targetBody.x;
        controller.targetVy = targetBody.y;
        controller.targetVz = targetBody.z;
        Vector3d velocity = vehicle.worldToBody(vehicle.worldVelocityX(),
                vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        // Dividing by mass turns the correction into an acceleration, so it can be combined with
        // the guidance acceleration.
        Vector3d correction = FlightPhysicsController.computeVelocityCouplerForce(controller, velocity, mass, dt)
                .div(mass);
        // Rotates the correction in place by the vehicle's orientation before passing it to the
        // guidance.
        new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW())
                .transform(correction);
        Vector3d worldAcceleration = CreativeOrbitGuidance.acceleration(sample.command(), sample, correction);
        // Multiplying by mass converts the body-frame acceleration back into a force.
        return vehicle.worldToBody(worldAcceleration.x, worldAcceleration.y, worldAcceleration.z).mul(mass);
    }
}
