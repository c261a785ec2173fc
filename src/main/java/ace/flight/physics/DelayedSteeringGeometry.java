/*
 * Copies steering directions, capacities and half-angles, pinning each delayed entry. A delayed
 * entry gets a zero half-angle and its unit feedback axis as its direction. If that axis is null,
 * shorter than three components, too short or non-finite, its capacity becomes zero instead.
 * Non-delayed entries are copied unchanged, and the inputs stay unmodified.
 */
package ace.flight.physics;

public final class DelayedSteeringGeometry {
    private DelayedSteeringGeometry() {}

    public record Bounds(double[][] directions, double[] capacities, double[] halfAngles) {}

    public static Bounds capture(double[][] directions, double[] capacities, double[] halfAngles,
            boolean[] delayed, double[][] feedbackAxes) {
        // Sizes follow directions.length, so delayed, capacities, halfAngles and feedbackAxes must
        // be at least that long.
        double[][] cachedDirections = new double[directions.length][3];
        double[] cachedCapacities = capacities.clone();
        double[] cachedAngles = halfAngles.clone();
        for (int index = 0; index < cachedDirections.length; index++) {
            System.arraycopy(directions[index], 0, cachedDirections[index], 0, 3);
            if (!delayed[index]) continue;
            cachedAngles[index] = 0.0;
            double feedbackLength = feedbackAxes[index] == null || feedbackAxes[index].length < 3
                    ? 0.0
                    : Math.sqrt(feedbackAxes[index][0] * feedbackAxes[index][0]
                    + feedbackAxes[index][1] * feedbackAxes[index][1]
                    + feedbackAxes[index][2] * feedbackAxes[index][2]);
            // Example: feedback (0,3,4) has length 5 and gives direction (0, 0.6, 0.8); below 1e-9
            // the copied direction stays and the capacity drops to zero.
            if (Double.isFinite(feedbackLength) && feedbackLength >= 1.0E-9) {
                for (int axis = 0; axis < 3; axis++) {
                    cachedDirections[index][axis] = feedbackAxes[index][axis] / feedbackLength;
                }
            } else {
                cachedCapacities[index] = 0.0;
            }
        }
        return new Bounds(cachedDirections, cachedCapacities, cachedAngles);
    }
}
