/*
 * Turns a direct-fly-to profile and the current vehicle state into one tick of commands: a
 * horizontal velocity toward the target, rotated into the body frame, plus the target altitude.
 * Horizontal speed is the plan's maximum, scaled down linearly inside the slowdown radius, and
 * zero within the horizontal tolerance. Vertical motion is left to the altitude target. Arrival
 * requires both the position test and a low world speed.
 */
package ace.flight.navigation;

import java.util.Objects;

import org.joml.Vector3d;

/** Stateless World->body reduction for one compiled direct-fly-to tick. */
public final class NavigationDirectFlyToPlanner {
    private NavigationDirectFlyToPlanner() {
    }

    public record Output(
            double desiredBodyVelocityX,
            double desiredBodyVelocityZ,
            double altitudeTarget,
            double horizontalDistance,
            double verticalError,
            boolean positionReached,
            boolean speedReached) {
        public boolean arrived() {
            return positionReached && speedReached;
        }
    }

    public static Output compute(
            NavigationProfileDefinition definition,
            NavigationVehicleStateSnapshot vehicle) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(vehicle, "vehicle");
        if (!definition.isDirectFlyToV1()) {
            throw new IllegalArgumentException("unsupported_profile_schema");
        }
        if (!vehicle.available()) {
            throw new IllegalArgumentException("vehicle state is unavailable");
        }
        var target = definition.target();
        var plan = definition.directFlyTo();
        double dx = target.x() - vehicle.positionX();
        double dz = target.z() - vehicle.positionZ();
        double horizontalDistance = Math.hypot(dx, dz);
        double verticalError = target.y() - vehicle.positionY();
        double worldVx = 0.0D;
        double worldVz = 0.0D;
        // Example: with maxSpeed 10, slowdownRadius 20 and a distance of 5, speedScale is 0.25 and
        // speed is 2.5 along the unit vector (dx, dz) divided by the distance. At a distance of 30
        // the scale caps at 1 and speed is 10. Inside the tolerance the world velocity stays zero.
        if (horizontalDistance > plan.horizontalTolerance()) {
            double speedScale = Math.min(
                    1.0D,
                    horizontalDistance / plan.slowdownRadius());
            double speed = plan.maxSpeed() * speedScale;
            worldVx = dx / horizontalDistance * speed;
            worldVz = dz / horizontalDistance * speed;
        }
        // Only the horizontal world velocity is rotated, with zero passed as the vertical
        // component, and the body Y result is not used.
        Vector3d bodyTarget = vehicle.worldToBody(worldVx, 0.0D, worldVz);
        // Rejects NaN or infinite body components instead of returning them as targets.
        if (!Double.isFinite(bodyTarget.x) || !Double.isFinite(bodyTarget.z)) {
            throw new IllegalArgumentException("computed body target is not finite");
        }
        // Position counts as reached only when both the horizontal distance and the absolute
        // vertical error are within their tolerances. Speed is judged separately on the vehicle's
        // overall world speed.
        boolean positionReached = horizontalDistance <= plan.horizontalTolerance()
                && Math.abs(verticalError) <= plan.verticalTolerance();
        boolean speedReached =
                vehicle.worldSpeed() <= plan.arrivalSpeedTolerance();
        return new Output(
                bodyTarget.x,
                bodyTarget.z,
                target.y(),
                horizontalDistance,
                verticalError,
                positionReached,
                speedReached);
    }
}
