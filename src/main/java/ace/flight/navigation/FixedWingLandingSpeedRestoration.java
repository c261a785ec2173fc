/*
 * Tracks whether landing acceleration has recovered far enough above a baseline recorded by arm()
 * to fund a bounded speed increase. observe() is called once per physics sample. It accumulates
 * settled time while the selected speed is held, and after at least one second returns a reduced
 * Budget. reviewed(), interrupt() and reset() clear the accumulated evidence; reset() also
 * disarms. The copy constructor copies every field.
 */
package ace.flight.navigation;

/**
 * Confirms that landing acceleration has recovered above the downgrade
 * baseline before a bounded speed increase is allowed.
 */
final class FixedWingLandingSpeedRestoration {
    private boolean armed;
    private double baseline = Double.NaN;
    private double previousTime = Double.NaN;
    private double seconds;
    private double target = Double.NaN;
    private double acceleration = Double.NaN;
    private double braking = Double.NaN;
    private String reason = "inactive";

    FixedWingLandingSpeedRestoration() {
    }

    FixedWingLandingSpeedRestoration(FixedWingLandingSpeedRestoration other) {
        armed = other.armed;
        baseline = other.baseline;
        previousTime = other.previousTime;
        seconds = other.seconds;
        target = other.target;
        acceleration = other.acceleration;
        braking = other.braking;
        reason = other.reason;
    }

    void arm(double legacyAxialRate, double physicsTime) {
        // Summing the two values rejects NaN or infinity in either, and a negative rate also
        // fails. An invalid downgrade still records the time.
        armed = Double.isFinite(legacyAxialRate + physicsTime)
                && legacyAxialRate >= 0.0;
        baseline = armed ? legacyAxialRate : Double.NaN;
        previousTime = physicsTime;
        clear(armed ? "downgraded" : "invalid_downgrade");
    }

    void reset() {
        armed = false;
        previousTime = Double.NaN;
        baseline = Double.NaN;
        clear("inactive");
    }

    /** Drops interval evidence without erasing a valid one-way baseline. */
    void interrupt() {
        previousTime = Double.NaN;
        clear("interrupted");
    }

    private void clear(String why) {
        seconds = 0.0;
        acceleration = braking = target = Double.NaN;
        reason = why;
    }

    Budget observe(
            double physicsTime,
            boolean capabilityEligible,
            double currentAcceleration,
            double currentBraking,
            double selectedSpeed,
            double actualSpeed,
            double appliedAxialSpeed
    ) {
        // The time advances even while unarmed. The first sample after reset or interrupt has a
        // NaN gap and is handled by the next check.
        double dt = physicsTime - previousTime;
        previousTime = physicsTime;
        if (!armed) return Budget.UNAVAILABLE;
        // Gaps longer than 0.25 s, or time that does not advance, discard the progress.
        if (!Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) {
            clear("sample_gap");
            return Budget.UNAVAILABLE;
        }
        // Acceleration must exceed the baseline by max(0.1, 25%): a baseline of 2 needs more than
        // 2.5, and a baseline of 0 needs more than 0.1.
        if (!capabilityEligible || !Double.isFinite(currentAcceleration
                + currentBraking + selectedSpeed + actualSpeed + appliedAxialSpeed)
                || selectedSpeed <= 0.0 || actualSpeed < 0.0
                || appliedAxialSpeed < 0.0 || currentBraking <= 0.0
                || currentAcceleration <= baseline
                + Math.max(0.1, baseline * 0.25)) {
            clear("capability_or_capture_unconfirmed");
            return Budget.UNAVAILABLE;
        }
        // The actual speed must be within max(0.5, 3%) of the selection (0.9 at 30), and the
        // applied speed within 0.5.
        double resultTolerance = Math.max(0.5, selectedSpeed * 0.03);
        if (Math.abs(actualSpeed - selectedSpeed) > resultTolerance
                || Math.abs(appliedAxialSpeed - selectedSpeed) > 0.5) {
            clear("accepted_action_unsettled");
            return Budget.UNAVAILABLE;
        }
        // A new or moved target, beyond max(0.05, 0.5%), restarts confirmation. The interval of
        // the sample that starts it is not counted.
        if (!Double.isFinite(target) || Math.abs(target - selectedSpeed)
                > Math.max(0.05, selectedSpeed * 0.005)) {
            clear("confirming");
            target = selectedSpeed;
            acceleration = currentAcceleration;
            braking = currentBraking;
            return Budget.UNAVAILABLE;
        }
        // The lowest values seen during confirmation are kept.
        acceleration = Double.isFinite(acceleration)
                ? Math.min(acceleration, currentAcceleration) : currentAcceleration;
        braking = Double.isFinite(braking)
                ? Math.min(braking, currentBraking) : currentBraking;
        seconds += dt;
        reason = "confirming";
        // At least one second must accumulate. The epsilon allows sums such as 20 × 0.05 s that
        // fall just short in floating point.
        if (seconds + 1.0E-9 < 1.0) return Budget.UNAVAILABLE;
        reason = "confirmed";
        // seconds is not reset here, so later settled samples keep returning a budget until
        // reviewed() or another clear.
        return new Budget(acceleration * 0.75, braking * 0.90);
    }

    void reviewed(boolean accepted) {
        clear(accepted ? "bounded_increase_accepted" : "increase_unfunded");
    }

    /**
     * Allows up to max(3, 25%) above the selection, capped by runway capacity: 20 gives 25, and 8
     * gives 11.
     */
    static double maximum(double selected, double runwayCapacity) {
        return Math.min(runwayCapacity, selected
                + Math.max(3.0, selected * 0.25));
    }

    /**
     * The largest of 30, axial speed × max(2, response), and 15% of the remaining runway. With
     * speed 20, response 1 and 400 remaining, this is max(30, 40, 60) = 60.
     */
    static double reserve(double runwayRemaining, double axialSpeed, double response) {
        return Math.max(30.0, Math.max(Math.max(0.0, axialSpeed)
                * Math.max(2.0, response), Math.max(0.0, runwayRemaining) * 0.15));
    }

    String telemetry() {
        return "(armed=" + armed + ",baseline=" + baseline
                + ",seconds=" + seconds + ",acceleration=" + acceleration
                + ",braking=" + braking + ",reason=" + reason + ")";
    }

    record Budget(double acceleration, double braking) {
        static final Budget UNAVAILABLE = new Budget(0.0, 0.0);

        /**
         * Both parts must be positive, so UNAVAILABLE is never available.
         */
        boolean available() {
            return acceleration > 0.0 && braking > 0.0;
        }
    }
}
