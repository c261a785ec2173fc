package ace.flight.navigation;

/** Landing arithmetic from one acceleration and response bound. */
record FixedWingLandingBudget(double acceleration, double responseSeconds) {
    /** Height margin kept when arresting the sink rate. */
    static final double CLEARANCE = 0.25;

    /**
     * Acceleration grows with the speed margin above v1 and is clamped; the response follows the
     * roll time.
     */
    static FixedWingLandingBudget plan(FixedWingGuidance.Settings settings, double speed) {
        // The speed ratio to v1 uses a v1 floored at 1 to avoid division by zero.
        double ratio = speed / Math.max(1.0,
                settings.performance().v1());
        // Example: gravity 9.81, ratio 1.2: 9.81 * 0.35 * 0.44 = 1.51. Below v1 the factor is
        // floored at 0.1, and the result is clamped to 0.5..3.
        double acceleration = Math.max(0.5, Math.min(3.0,
                settings.gravity() * 0.35 * Math.max(0.1, ratio * ratio - 1.0)));
        return new FixedWingLandingBudget(acceleration,
                Math.max(0.5, Math.min(1.5, settings.maneuver().rollSeconds())));
    }

    /** Keeps the more conservative values of both budgets. */
    FixedWingLandingBudget restrict(FixedWingLandingBudget other) {
        return new FixedWingLandingBudget(Math.min(acceleration, other.acceleration),
                Math.max(responseSeconds, other.responseSeconds));
    }

    /** Limits the acceleration to the observed recovery, but not below 0.3. */
    FixedWingLandingBudget observed(double observedAcceleration) {
        return new FixedWingLandingBudget(Math.max(0.3,
                Math.min(acceleration, observedAcceleration)), responseSeconds);
    }

    double arrestHeight(double sink, double contactSink) {
        // Height needed to arrest the sink: the clearance, the distance fallen during the
        // response, and the deceleration distance (v² - c²)/2a, which is zero when already at or
        // below the contact sink.
        return CLEARANCE + sink * responseSeconds
                + Math.max(0.0, sink * sink - contactSink * contactSink)
                        / (2.0 * acceleration);
    }

    /** Highest sink rate from which the contact sink is still reached above the clearance. */
    double safeSink(double height, double sink, double contactSink) {
        // Inverts arrestHeight for the sink at the given height; the result is never below the
        // contact sink.
        return Math.sqrt(contactSink * contactSink + 2.0 * acceleration
                * Math.max(0.0, height - CLEARANCE - sink * responseSeconds));
    }

    double flareSeconds(double sink, double contactSink) {
        // A zero contact sink makes the log infinite, and a sink at or below zero makes it
        // undefined.
        return responseSeconds * Math.log(sink / contactSink)
                + (sink - contactSink) / acceleration;
    }
}
