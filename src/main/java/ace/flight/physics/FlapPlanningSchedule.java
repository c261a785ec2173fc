/*
 * Runs a replanning timer: advance adds the step and reports whether to replan, and consume
 * restarts the timer, stores the planned torque and clears the residual flag. A replan is due on a
 * topology change or after a full period, or after the shorter minimum period when the torque
 * turns against the last plan or observe has flagged a severe residual.
 */
package ace.flight.physics;

/**
 * Decides when the joint flap allocation should be replanned.
 */
public final class FlapPlanningSchedule {
    public static final double PERIOD_SECONDS = 0.125;
    public static final double MIN_PERIOD_SECONDS = 0.05;
    public static final double RATE_DEGREES_PER_SECOND = 24.0;

    /**
     * Starts at a full period so the first advance asks for a plan.
     */
    private double elapsed = PERIOD_SECONDS;
    private double[] plannedTorque;
    private boolean severeResidual;

    public void reset() {
        elapsed = PERIOD_SECONDS;
        plannedTorque = null;
        severeResidual = false;
    }

    public void observe(AllocationResult output) {
        if (output == null) {
            severeResidual = false;
            return;
        }
        double requested = AllocationPriority.error(output.targetTorque(), new double[3]);
        double error = AllocationPriority.error(output.actualTorque(), output.targetTorque());
        // Example: a requested magnitude of 40 flags errors above 20 or opposition above 4; a
        // non-finite error never flags.
        severeResidual = Double.isFinite(error)
                && (error > Math.max(10.0, requested * 0.5)
                || FlapWrenchSafety.opposition(output) > Math.max(2.0, requested * 0.10));
    }

    public boolean severeResidual() {
        return severeResidual;
    }

    public boolean advance(double dt, double[] torque, boolean topologyChanged) {
        if (Double.isFinite(dt) && dt > 0.0) elapsed += dt;
        boolean reversal = false;
        if (plannedTorque != null) {
            double dot = 0.0;
            double magnitude = 0.0;
            for (int i = 0; i < 3; i++) {
                dot += plannedTorque[i] * torque[i];
                magnitude += torque[i] * torque[i];
            }
            // A negative dot product means the torque points more than 90 degrees away from the
            // plan.
            reversal = dot < 0.0 && Math.sqrt(magnitude) > 4.0 * AllocationPriority.torqueTolerance(torque);
        }
        return topologyChanged || elapsed + 1.0e-9 >= PERIOD_SECONDS
                || ((reversal || severeResidual) && elapsed + 1.0e-9 >= MIN_PERIOD_SECONDS);
    }

    public double consume(double[] torque) {
        double duration = Math.min(PERIOD_SECONDS, elapsed);
        elapsed = 0.0;
        plannedTorque = torque.clone();
        severeResidual = false;
        return duration;
    }
}
