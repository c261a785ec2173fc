/*
 * Stateless helpers that judge whether a vehicle state sample can be used and feed
 * distance-to-target samples into a Progress. fresh() gates a sample on availability, age and
 * dimension. route() and direct() each compute one distance and a reached flag, then pass them to
 * progress.sample(). Both sampling methods dereference the vehicle, so callers pass a non-null
 * sample.
 */
package ace.flight.navigation;

import java.util.Objects;

public final class NavigationProgressObservation {
    private NavigationProgressObservation() {
    }

    /**
     * Objects.equals makes a null dimension match only a null vehicle dimension.
     */
    public static boolean fresh(NavigationVehicleStateSnapshot vehicle, String dimension, long now, long maxAge) {
        return vehicle != null && vehicle.available() && vehicle.isFreshAt(now, maxAge)
                && Objects.equals(vehicle.dimensionId(), dimension);
    }

    public static void route(NavigationGoggleTelemetry.Progress progress, int index,
            NavigationProfileDefinition.Waypoint target, NavigationVehicleStateSnapshot vehicle,
            double tolerance) {
        double distance = Math.sqrt(Math.pow(target.x() - vehicle.positionX(), 2.0)
                + Math.pow(target.y() - vehicle.positionY(), 2.0)
                + Math.pow(target.z() - vehicle.positionZ(), 2.0));
        progress.sample(index, distance, distance <= tolerance);
    }

    public static void direct(NavigationGoggleTelemetry.Progress progress,
            NavigationProfileDefinition definition, NavigationVehicleStateSnapshot vehicle) {
        NavigationProfileDefinition.Target target = definition.target();
        // Direct flight measures horizontal (x/z) and vertical (y) distance separately, so each
        // has its own tolerance.
        double horizontal = Math.hypot(target.x() - vehicle.positionX(), target.z() - vehicle.positionZ());
        double vertical = Math.abs(target.y() - vehicle.positionY());
        // The reported distance combines both parts and is always at index 0. A horizontal offset
        // of (3, 4) gives 5, and with a vertical offset of 12 the reported distance is 13.
        progress.sample(0, Math.hypot(horizontal, vertical),
                horizontal <= definition.directFlyTo().horizontalTolerance()
                        && vertical <= definition.directFlyTo().verticalTolerance());
    }
}
