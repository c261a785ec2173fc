/*
 * Keeps a turn reference for an aircraft orbiting a center that may move, smoothing bank and
 * heading between guidance steps. advance must run first on each step: it measures the elapsed
 * time from physics seconds or nanoseconds and restarts the turn when the target index changes,
 * the center drifts past the anchor distance, or the step is missing, negative or longer than 0.25
 * s. feedForward turns the geometric orbit bank into a slewed, clamped bank and turn rate, while
 * reference steps a stored reference nose toward the geometric nose through
 * FixedWingReferenceMotion. Both read elapsed and share turnBank; resume and resetTurn seed or
 * clear that shared state.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Vector3d;

/** Tracks the bank and reference nose of a turn around a possibly moving orbit center. */
final class FixedWingOrbitTransition {

    /**
     * Slew cap for approach, applied as BANK_SLEW * dt, so a 0.05 s step moves the bank by at most
     * 1 degree.
     */
    private static final double BANK_SLEW = Math.toRadians(20.0);
    /**
     * Time constant of the first-order bank response in approach.
     */
    private static final double RESPONSE_SECONDS = 0.5;

    /**
     * Orbit center captured at the last restart; the live center may wander within anchorDistance
     * of it without restarting the turn.
     */
    private Vector3d centerAnchor;
    private int waypoint = -1;
    /**
     * NaN until the first advance, which makes that first step a restart; a negative value means
     * time is taken from nanoTime instead.
     */
    private double physicalTime = Double.NaN;
    private long sampleNanos;
    /**
     * Step length set by advance and read by feedForward and reference; 0.0 marks a freshly
     * restarted or resumed turn.
     */
    private double elapsed;
    private double turnBank;
    private boolean entryHandoff;
    private Vector3d referenceNose;
    private FixedWingReferenceMotion referenceMotion = new FixedWingReferenceMotion();
    private FixedWingGuidance.OrbitFeedForward referenceTurn = FixedWingGuidance.OrbitFeedForward.NONE;

    FixedWingOrbitTransition() {}

    /**
     * Vectors and the reference motion are copied, so the copy and the source evolve
     * independently.
     */
    FixedWingOrbitTransition(FixedWingOrbitTransition source) {
        centerAnchor = source.centerAnchor == null ? null : new Vector3d(source.centerAnchor);
        waypoint = source.waypoint;
        physicalTime = source.physicalTime;
        sampleNanos = source.sampleNanos;
        elapsed = source.elapsed;
        turnBank = source.turnBank;
        entryHandoff = source.entryHandoff;
        referenceNose = source.referenceNose == null ? null : new Vector3d(source.referenceNose);
        referenceMotion = new FixedWingReferenceMotion(source.referenceMotion);
        referenceTurn = source.referenceTurn;
    }

    void advance(double seconds, long nanoTime, Vector3d center, int targetIndex, double anchorDistance) {
        boolean restart = centerAnchor == null || this.waypoint != targetIndex
                || center.distanceSquared(centerAnchor) > anchorDistance * anchorDistance;
        // Physics seconds are used only when both the new and stored values are non-negative, and
        // nanoseconds only when both are negative; a mix yields NaN and forces a restart. Example:
        // stored 10.00 s, new 10.05 s gives dt 0.05.
        double dt = !Double.isNaN(this.physicalTime) && seconds >= 0.0 && this.physicalTime >= 0.0
                ? seconds - this.physicalTime
                : seconds < 0.0 && this.physicalTime < 0.0 ? (nanoTime - sampleNanos) * 1.0e-9 : Double.NaN;
        // Restarting re-anchors at the current center and clears all turn state; a 0.4 s gap, for
        // example, counts as a restart with dt 0.
        if (restart || Double.isNaN(dt) || dt < 0.0 || dt > 0.25) {
            centerAnchor = new Vector3d(center);
            this.waypoint = targetIndex;
            resetTurn();
            dt = 0.0;
        }
        this.physicalTime = seconds;
        sampleNanos = nanoTime;
        elapsed = dt;
    }

    FixedWingGuidance.OrbitFeedForward feedForward(FixedWingGuidance.OrbitFeedForward geometric,
                                          FixedWingGuidance.Settings settings, double speed) {
        // Below 1 m/s the turn-rate division by speed is avoided and the turn is dropped entirely.
        if (speed < 1.0) {
            resetTurn();
            return FixedWingGuidance.OrbitFeedForward.NONE;
        }
        // With execution available and no direct orbit the geometric bank is taken as is;
        // otherwise it is slewed through approach using the last elapsed step.
        turnBank = settings.execution().available() && settings.directOrbit() == null
                ? geometric.bankRadians()
                : approach(turnBank, geometric.bankRadians(), BANK_SLEW, elapsed);
        double maximum = FixedWingGuidance.maneuverBankRadians(settings, speed);
        turnBank = clamp(turnBank, -maximum, maximum);
        if (settings.directOrbit() != null) {
            return new FixedWingGuidance.OrbitFeedForward(geometric.turnRateWorldY(), turnBank);
        }
        if (turnBank == 0.0) {
            return FixedWingGuidance.OrbitFeedForward.NONE;
        }
        // Coordinated-turn rate from bank: gravity 9.81, bank 30 degrees and speed 50 give -9.81 *
        // 0.577 / 50, about -0.113 rad/s.
        return new FixedWingGuidance.OrbitFeedForward(-settings.gravity() * Math.tan(turnBank) / speed, turnBank);
    }

    record Reference(Vector3d nose, FixedWingGuidance.OrbitFeedForward turn) {}

    void entryHandoff(boolean active) {
        entryHandoff = active;
    }

    Reference acceptedReference() {
        return referenceNose == null ? null : new Reference(new Vector3d(referenceNose), referenceTurn);
    }

    Reference reference(FixedWingGuidance.Settings settings, Vector3d nose, Vector3d geometricNose, double speed,
                        FixedWingGuidance.OrbitFeedForward geometricTurn) {
        // Matches the geometric turn rate only when it is not effectively zero.
        return reference(settings, nose, geometricNose, speed, geometricTurn, Math.abs(geometricTurn.turnRateWorldY()) > 1.0e-12);
    }

    Reference reference(FixedWingGuidance.Settings settings, Vector3d nose, Vector3d geometricNose, double speed,
                        FixedWingGuidance.OrbitFeedForward geometricTurn, boolean matchTurnRate) {
        // Without execution, or in a direct orbit, no reference is kept and the geometric nose and
        // turn pass straight through.
        if (!settings.execution().available() || settings.directOrbit() != null) {
            referenceNose = null;
            referenceMotion.reset();
            return new Reference(new Vector3d(geometricNose), geometricTurn);
        }
        if (referenceNose == null) {
            referenceNose = new Vector3d(nose);
        }
        double bankLimit = FixedWingGuidance.referenceBankLimitRadians(settings, speed);
        // A stored turn banked past the current limit, for instance after a speed drop, is cut
        // back to the limit before stepping further.
        if (Math.abs(referenceTurn.bankRadians()) > bankLimit) {
            double bank = clamp(referenceTurn.bankRadians(), -bankLimit, bankLimit);
            referenceMotion.rebase(bank, 0.0);
            turnBank = bank;
            referenceTurn = new FixedWingGuidance.OrbitFeedForward(-settings.gravity()
                    * Math.tan(bank) / Math.max(1.0, speed), bank);
        }
        // On the first step after a restart or resume, the stored reference is returned unchanged.
        if (elapsed == 0.0) {
            return new Reference(new Vector3d(referenceNose), referenceTurn);
        }
        Vector3d current = new Vector3d(referenceNose);
        double limit = FixedWingTurnGuidance.rateLimit(settings, speed);
        // The final numeric argument is 0.0 when following the geometric turn rate and 1.0
        // otherwise.
        Vector3d desired = FixedWingTurnGuidance.advanceMoving(settings, current, geometricNose, speed, limit,
                matchTurnRate ? 0.0 : 1.0, elapsed, geometricTurn.turnRateWorldY());
        // During entry handoff the heading rate is rebuilt from a heading-error gain, damped by a
        // third of the gap between the reference motion's bank-derived turn rate and the reference
        // rate, and bounded by the rate the plain step could reach.
        if (settings.demand() != null && entryHandoff) {
            double base = FixedWingTurnGuidance.rateLimit(settings, speed);
            double referenceRate = matchTurnRate ? geometricTurn.turnRateWorldY() : 0.0;
            Vector3d geometricStep = FixedWingTurnGuidance.advance(settings, current, geometricNose, speed, base,
                    FixedWingTurnGuidance.responseSeconds(settings, speed), elapsed);
            double attainable = Math.abs(FixedWingGuidance.headingError(current, geometricStep) / elapsed);
            double bandwidth = BoundedBankTrajectory.frequency(settings.execution().rollAcceleration());
            double feedback = referenceMotion.bank();
            double turnRate = -settings.gravity() * Math.tan(feedback) / Math.max(1.0, speed);
            // The gain is the smaller of 8/27 of the roll bandwidth and the inverse response time.
            double gain = Math.min(8.0 * bandwidth / 27.0, 1.0
                    / FixedWingTurnGuidance.responseSeconds(settings, speed));
            double rate = referenceRate + clamp(gain * FixedWingGuidance.headingError(current, geometricNose)
                    - (turnRate - referenceRate) / 3.0, -attainable, attainable);
            desired = FixedWingGuidance.steer(current, current, 0.0)
                    .rotateY(clamp(rate, -base, base) * elapsed);
        }
        Vector3d reference = referenceMotion.advance(settings, current, desired, speed, elapsed);
        // The horizontal heading comes from the reference motion, while the pitch is taken from
        // the geometric nose.
        double geometricPitch = Math.asin(clamp(geometricNose.y, -1.0, 1.0));
        reference.mul(Math.cos(geometricPitch));
        reference.y = Math.sin(geometricPitch);
        // The turn and turnBank are re-derived from how far the reference actually moved over
        // elapsed.
        referenceTurn = FixedWingTurnGuidance.referenceTurn(settings, speed, current, reference, elapsed);
        referenceNose = new Vector3d(reference);
        turnBank = referenceTurn.bankRadians();
        return new Reference(reference, referenceTurn);
    }

    void resetTurn() {
        turnBank = 0.0;
        entryHandoff = false;
        referenceNose = null;
        referenceMotion.reset();
        referenceTurn = FixedWingGuidance.OrbitFeedForward.NONE;
    }

    /**
     * Seeds the reference from measured attitude and rates and turns on entry handoff; elapsed 0
     * keeps the next reference call from stepping until advance supplies a step.
     */
    void resume(Vector3d nose, double bank, double rollRate, double yawRate, double physicsTime,
                long sampleTimeNanos) {
        referenceNose = new Vector3d(nose);
        turnBank = bank;
        referenceMotion.rebase(bank, rollRate);
        referenceTurn = new FixedWingGuidance.OrbitFeedForward(yawRate, bank);
        entryHandoff = true;
        physicalTime = physicsTime;
        sampleNanos = sampleTimeNanos;
        elapsed = 0.0;
    }

    double bankRadians() {
        return turnBank;
    }

    private static double approach(double current, double target, double maximum, double dt) {
        // Example: current 0, target 0.5 rad, dt 0.05 gives 0.5 * 0.0952 = 0.0476, cut to the slew
        // cap 0.349 * 0.05 = 0.0175.
        double desired = (target - current) * -Math.expm1(-dt / RESPONSE_SECONDS);
        return current + clamp(desired, -maximum * dt, maximum * dt);
    }

    private static double clamp(double value, double lower, double upper) {
        return Math.max(lower, Math.min(upper, value));
    }
}
