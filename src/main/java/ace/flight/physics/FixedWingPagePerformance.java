/*
 * Groups the performance, stopping-distance and turn estimates for one page in a single immutable
 * record.
 */
package ace.flight.physics;

/** Performance, stopping and turn estimates grouped for one page. */
public record FixedWingPagePerformance(
        FixedWingPerformance.Estimate performance,
        FixedWingStoppingDistance.Estimate stopping,
        FixedWingTurnReference.Estimate turn) {
    /**
     * Bundles each component's own unavailable estimate.
     */
    public static FixedWingPagePerformance unavailable() {
        return new FixedWingPagePerformance(FixedWingPerformance.Estimate.unavailable(),
                FixedWingStoppingDistance.Estimate.unavailable(),
                FixedWingTurnReference.Estimate.unavailable());
    }
}
