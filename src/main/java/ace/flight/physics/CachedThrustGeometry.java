/*
 * Snapshots per-thruster capacities and baseline force vectors, freezing each thruster that has a
 * response sample. A frozen thruster's capacity becomes zero. Its baseline becomes its direction
 * scaled by its current force, or zero when output is disabled, its current axis is degenerate, or
 * its planned force maps to no throttle. Entries without a sample keep their capacity and a copy
 * of their baseline, and the input arrays are left unmodified.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustResponse;

public final class CachedThrustGeometry {
    private CachedThrustGeometry() {}

    public record Bounds(double[] capacities, double[][] baselines) {}

    public static Bounds capture(double[][] directions, double[] capacities, double[][] baselines,
            FCCThrustResponse[] samples, double[][] plannedForces, double[][] currentDirections,
            boolean outputEnabled) {
        double[] cachedCapacities = capacities.clone();
        // Only the first three components of each baseline are copied, so every baseline needs at
        // least three.
        double[][] cachedBaselines = new double[baselines.length][3];
        for (int index = 0; index < cachedBaselines.length; index++) {
            System.arraycopy(baselines[index], 0, cachedBaselines[index], 0, 3);
            if (samples[index] == null) continue;
            cachedCapacities[index] = 0.0;
            // For example, with output enabled, a unit current axis and a planned force whose
            // throttle is positive, the baseline is direction times currentForce(); a null planned
            // force has length 0 here.
            double force = outputEnabled && validAxis(currentDirections[index])
                    && samples[index].throttleForForce(length(plannedForces[index])) > 0.0F
                    ? samples[index].currentForce()
                    : 0.0;
            for (int axis = 0; axis < 3; axis++) {
                cachedBaselines[index][axis] = directions[index][axis] * force;
            }
        }
        return new Bounds(cachedCapacities, cachedBaselines);
    }

    private static boolean validAxis(double[] vector) {
        return length(vector) > 1.0E-9;
    }

    private static double length(double[] vector) {
        // Null, short or non-finite vectors all count as length 0, which makes validAxis false.
        if (vector == null || vector.length < 3) return 0.0;
        double result = Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        return Double.isFinite(result) ? result : 0.0;
    }
}
