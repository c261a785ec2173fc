/*
 * Moves a flap angle toward its target by at most speedRpm × 6 degrees per second, since one rpm
 * is 360° per 60 s; rejects invalid inputs.
 */
package ace.flight.physics;

public final class CreativeFlapSlew {
    private CreativeFlapSlew() {
    }

    public static double advance(double current, double target, double speedRpm, double deltaSeconds) {
        if (!Double.isFinite(current) || !Double.isFinite(target)
                || !Double.isFinite(speedRpm) || speedRpm < 0.0
                || !Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0) {
            throw new IllegalArgumentException("Invalid flap motion step");
        }
        // Example: 16 rpm over 0.05 s allows 4.8°.
        double maxStep = speedRpm * 6.0 * deltaSeconds;
        return current + Math.max(-maxStep, Math.min(maxStep, target - current));
    }
}
