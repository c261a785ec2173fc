/*
 * Holds capture-planning helpers: unloaded requires straight yaw to have settled, with reference
 * bank within 5 degrees and reference rate within 1 degree, both held in radians.
 */
package ace.flight.navigation;

final class FixedWingCapturePlan
{
    private FixedWingCapturePlan()
    {
    }

    static boolean unloaded(FixedWingGuidance.Settings settings, double yaw, double referenceBank,
        double referenceRate)
    {
        return FixedWingTurnGuidance.straightSettled(settings, yaw)
            && Math.abs(referenceBank) <= Math.toRadians(5.0D)
            && Math.abs(referenceRate) <= Math.toRadians(1.0D);
    }

    static record Forecast(double seconds, double distance, double kineticDistance,
        double unloadSeconds, double minimumSpeed)
    {
        /**
         * Infinite seconds and distance mean any finite forecast compares as shorter than this
         * one.
         */
        static final Forecast UNAVAILABLE = new Forecast(Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY, 0.0D, 0.0D, 0.0D);
    }
}
