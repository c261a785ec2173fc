/*
 * Plans speeds along temporary fixed-wing segments using constant-rate kinematics, v² = v0² ± 2ad.
 * entryPlan and turnEntry pack a turn entry speed, tracking time and authorities into an
 * EntryPlan, whose limit and straightSeconds pass them to feasiblePeak and travelSeconds.
 * straightLimit caps the peak so the turn speed stays reachable after a response delay.
 * feasiblePeak bisects for the fastest peak that fits the distance, and travelSeconds times the
 * accelerate, cruise and brake phases. The authority helpers choose between the axial model, the
 * demand and a physical input, and slew steps a speed toward a target.
 */
package ace.flight.navigation;

/** Physical speed envelopes for temporary fixed-wing control segments. */
final class FixedWingSegmentSpeed {
    private FixedWingSegmentSpeed() {
    }

    /** Speed plan for a straight run that ends at a turn entry speed. */
    record EntryPlan(double cruiseSpeed, double turnSpeed, double commandSpeed,
                     double rate, double turnSeconds,
                     double trackingSeconds, double acceleration,
                     double initialSpeed) {
        double limit(double remainingDistance) {
            // With no distance left the entry speed is commanded directly. Otherwise the peak must
            // be brakeable to commandSpeed, not turnSpeed, and be held through the turn and
            // tracking window plus 0.5 s.
            if (remainingDistance <= 0.0D) return commandSpeed;
            double window = turnSeconds + trackingSeconds + 0.5D;
            return FixedWingSegmentSpeed.feasiblePeak(remainingDistance, initialSpeed, cruiseSpeed,
                    commandSpeed, acceleration, rate, window);
        }

        /** Speed expected at the turn entry when braking over the space left before the turn window. */
        double predictedSpeed(double actualSpeed, double remainingDistance) {
            if (actualSpeed <= turnSpeed || rate <= 0.0D) return actualSpeed;
            // Example: actual 60, remaining 600, turn 3 s and tracking 0.5 s leave 600 − 210 = 390
            // to brake. At rate 2, 3600 − 1560 = 2040 gives about 45.2, which is kept because it
            // is above commandSpeed.
            double brakingSpace = Math.max(0.0D, remainingDistance
                    - actualSpeed * (turnSeconds + trackingSeconds));
            double entrySquared = actualSpeed * actualSpeed
                    - 2.0D * rate * brakingSpace;
            return Math.max(commandSpeed, Math.sqrt(Math.max(0.0D, entrySquared)));
        }

        /** Straight transfer from an attained speed through the tracked turn window. */
        double straightSeconds(double remainingDistance, double initialSpeed) {
            double window = turnSeconds + trackingSeconds + 0.5D;
            // Uses the initialSpeed argument, which shadows the record's own component.
            return FixedWingSegmentSpeed.travelSeconds(remainingDistance, initialSpeed, cruiseSpeed,
                    commandSpeed, acceleration, rate, window);
        }
    }

    /** Uses the same rate for acceleration and deceleration. */
    static EntryPlan entryPlan(double cruiseSpeed, double stressedTurnSpeed, double floorSpeed,
                               double actualSpeed, double commandSpeed, double physicalDeceleration,
                               double staticTurnSeconds, boolean brakingApproach) {
        return entryPlan(cruiseSpeed, stressedTurnSpeed, floorSpeed, actualSpeed, commandSpeed,
                physicalDeceleration, physicalDeceleration, staticTurnSeconds, brakingApproach);
    }

    static EntryPlan entryPlan(double cruiseSpeed, double stressedTurnSpeed, double floorSpeed,
                               double actualSpeed, double commandSpeed, double physicalAcceleration,
                               double physicalDeceleration, double staticTurnSeconds,
                               boolean brakingApproach) {
        double decelerationAuthority = Math.max(0.0D, physicalDeceleration);
        // Only a positive excess of actual speed over a finite command counts as lag. Example: lag
        // 2.5 with deceleration 4 gives tracking 0.5 + 0.5·(2/4) = 0.75 s. Tracking always stays
        // between 0.5 and 1.0 s.
        double lag = Double.isFinite(commandSpeed)
                ? Math.max(0.0D, actualSpeed - commandSpeed) : 0.0D;
        // Extra tracking time, up to half a second, grows with how far actual speed lags above the command.
        double tracking = 0.5D + Math.min(1.0D, Math.max(0.0D, lag - 0.5D)
                / Math.max(0.1D, decelerationAuthority)) * 0.5D;
        // A braking approach lowers the entry by the lag, clamped to between 0.25 and 1.0.
        // Example: stressed 40, floor 35 and lag 3 give an entry of 39. A floor above the stressed
        // speed leaves the entry at the stressed speed.
        double braking = brakingApproach ? Math.max(0.25D, Math.min(1.0D, lag)) : 0.0D;
        double entrySpeed = Math.max(Math.min(floorSpeed, stressedTurnSpeed), stressedTurnSpeed - braking);
        double currentSpeed = Math.max(0.0D, actualSpeed);
        // The turn window is never shorter than 2 s.
        double turnWindow = Math.max(2.0D, staticTurnSeconds + 0.5D);
        return new EntryPlan(cruiseSpeed, stressedTurnSpeed, entrySpeed,
                decelerationAuthority, turnWindow, tracking, Math.max(0.0D, physicalAcceleration), currentSpeed);
    }

    static double endSpeed(double distance, double startSpeed, double endSpeed, double acceleration) {
        // Without a positive rate the speed is held. Otherwise the speed moves toward endSpeed
        // over the distance and never passes it, and the squared speed is floored at zero when
        // slowing.
        if (acceleration <= 0.0D) return startSpeed;
        return endSpeed < startSpeed
                ? Math.max(endSpeed, Math.sqrt(Math.max(0.0D, startSpeed * startSpeed - 2.0D * acceleration * distance)))
                : Math.min(endSpeed, Math.sqrt(startSpeed * startSpeed + 2.0D * acceleration * distance));
    }

    /** Builds a braking turn-entry plan from the configured speed authority. */
    static EntryPlan turnEntry(FixedWingGuidance.Settings settings, double cruiseSpeed,
                               double stressedTurnSpeed, double actualSpeed,
                               double commandSpeed, double physicalBraking) {
        double deceleration = braking(settings, physicalBraking);
        // The floor speed is 5% above the performance vr. The acceleration helper gets the
        // deceleration as its physical input. The static turn time adds the axial response to
        // FixedWingGuidance.rollSeconds at the bank limit.
        return entryPlan(cruiseSpeed, stressedTurnSpeed, settings.performance().vr() * 1.05D,
                actualSpeed, commandSpeed, acceleration(settings, actualSpeed, deceleration),
                deceleration, FixedWingGuidance.rollSeconds(settings, stressedTurnSpeed, 0.0D,
                FixedWingGuidance.bankLimitRadians(settings, stressedTurnSpeed)) + responseSeconds(settings), true);
    }

    /** Time to cover a straight distance: accelerate, cruise, then slow down for the turn window. */
    static double travelSeconds(double distance, double currentSpeed, double cruiseSpeed, double turnSpeed,
                                double acceleration, double response) {
        return travelSeconds(distance, currentSpeed, cruiseSpeed, turnSpeed, acceleration, acceleration, response);
    }

    static double feasiblePeak(double distance, double currentSpeed, double cruiseSpeed, double turnSpeed,
                               double acceleration, double deceleration, double response) {
        // Example: turn 30, distance 1000, deceleration 2 and response 3 give √4936 − 6 ≈ 64.3, so
        // a cruise speed of 50 caps the peak at 50.
        double maximum = straightLimit(cruiseSpeed, turnSpeed, distance, deceleration, response);
        // Without distance or acceleration the speed cannot rise, so the current speed is kept, up
        // to the limit.
        if (distance <= 0.0D || acceleration <= 0.0D) return Math.min(maximum, currentSpeed);
        // low only rises after a passing test, so it is returned unchanged when no candidate fits.
        double low = Math.min(maximum, Math.min(currentSpeed, turnSpeed));
        double high = maximum;
        double requiredTop = Math.max(0.0D, high * high - currentSpeed * currentSpeed) / (2.0D * acceleration);
        double exit = Math.max(0.0D, high * high - turnSpeed * turnSpeed) / (2.0D * Math.max(1.0E-9D, deceleration));
        // Continuing the example with current speed 30 and acceleration 2: 400 + 400 + 50·3 = 950
        // ≤ 1000, so 50 is returned without bisecting.
        if (requiredTop + exit + high * Math.max(0.0D, response) <= distance) return high;
        // Bisect for the highest peak whose acceleration, braking and response distances fit.
        for (int iteration = 0; iteration < 32; iteration++) {
            double candidate = (low + high) * 0.5D;
            double top = Math.max(0.0D, candidate * candidate - currentSpeed * currentSpeed) / (2.0D * acceleration);
            double down = Math.max(0.0D, candidate * candidate - turnSpeed * turnSpeed)
                    / (2.0D * Math.max(1.0E-9D, deceleration));
            if (top + down + candidate * Math.max(0.0D, response) <= distance) low = candidate;
            else high = candidate;
        }
        return low;
    }

    static double travelSeconds(double distance, double currentSpeed, double cruiseSpeed, double turnSpeed,
                                double acceleration, double deceleration, double response) {
        if (distance <= 0.0D) return 0.0D;
        // Speeds are floored at 0.1 so the divisions below stay finite, and cruise is raised to at
        // least the turn speed.
        currentSpeed = Math.max(0.1D, currentSpeed);
        turnSpeed = Math.max(0.1D, turnSpeed);
        cruiseSpeed = Math.max(turnSpeed, cruiseSpeed);
        // Without both rates, the current speed is assumed to hold for the whole distance.
        if (acceleration <= 0.0D || deceleration <= 0.0D) return distance / currentSpeed;
        if (currentSpeed > cruiseSpeed + 1.0E-9D) {
            // Above cruise: brake down to cruise first, then plan the rest from there.
            double braking = Math.min(distance, (currentSpeed * currentSpeed - cruiseSpeed * cruiseSpeed)
                    / (2.0D * deceleration));
            // The braking run either reaches cruise, so the recursive call starts within the 1e-9
            // tolerance, or uses up the distance, so the call returns 0. Either way the recursion
            // goes at most one level deep.
            double afterBrakeSpeed = endSpeed(braking, currentSpeed, cruiseSpeed, deceleration);
            return (currentSpeed - afterBrakeSpeed) / deceleration
                    + travelSeconds(distance - braking, afterBrakeSpeed, cruiseSpeed, turnSpeed,
                    acceleration, deceleration, response);
        }
        double peak = feasiblePeak(distance, currentSpeed, cruiseSpeed, turnSpeed, acceleration, deceleration, response);
        double accelerationDistance = Math.max(0.0D, (peak * peak - currentSpeed * currentSpeed)
                / (2.0D * acceleration));
        double exitDistance = Math.max(0.0D, (peak * peak - turnSpeed * turnSpeed) / (2.0D * deceleration));
        // Example continued: 400 accelerating, 400 braking and 200 cruising give 10 + 10 + 4 = 24
        // s. The response distance reserved by feasiblePeak is flown at peak speed as part of the
        // cruise.
        if (accelerationDistance + exitDistance > distance) {
            // The segment is too short to reach the peak; treat it as a single deceleration.
            double speedAtEnd = endSpeed(distance, currentSpeed, turnSpeed, deceleration);
            return Math.abs(currentSpeed - speedAtEnd) / deceleration;
        }
        double cruiseDistance = Math.max(0.0D, distance - accelerationDistance - exitDistance);
        return Math.max(0.0D, peak - currentSpeed) / acceleration
                + Math.max(0.0D, peak - turnSpeed) / deceleration + cruiseDistance / Math.max(0.1D, peak);
    }

    /** Axial acceleration authority, capped by the demand when one is set. */
    static double acceleration(FixedWingGuidance.Settings settings, double speed, double physicalInput) {
        // An available axial model replaces the physical input, and a demand can only lower the
        // result. braking below uses the same selection.
        double limit = settings.axial().available() ? settings.axial().acceleration() : Math.max(0.0D, physicalInput);
        return settings.demand() != null ? Math.min(settings.demand().acceleration(), limit) : limit;
    }

    /** Axial response delay, or zero when no axial model is available. */
    static double responseSeconds(FixedWingGuidance.Settings settings) {
        return settings.axial().available() ? settings.axial().responseSeconds() : 0.0D;
    }

    static double braking(FixedWingGuidance.Settings settings, double physicalInput) {
        double limit = settings.axial().available() ? settings.axial().braking() : Math.max(0.0D, physicalInput);
        return settings.demand() != null ? Math.min(settings.demand().braking(), limit) : limit;
    }

    /** Highest straight speed from which the turn speed can still be reached after the response delay. */
    static double straightLimit(double cruiseSpeed, double turnSpeed, double distance,
                                double deceleration, double responseSeconds) {
        if (distance <= 0.0D || deceleration <= 0.0D) return Math.min(cruiseSpeed, turnSpeed);
        double response = Math.max(0.0D, responseSeconds);
        double base = deceleration * response;
        double radicand = deceleration * deceleration * response * response + turnSpeed * turnSpeed
                + 2.0D * deceleration * distance;
        double limit = Math.sqrt(radicand) - base;
        return Math.min(cruiseSpeed, Math.max(turnSpeed, limit));
    }

    static double attemptRate(FixedWingGuidance.Settings settings, boolean accelerating,
                              double physicalInput) {
        // Unlike acceleration and braking, this uses the demand's rate as is, with no axial cap.
        return settings.demand() != null
                ? (accelerating ? settings.demand().acceleration() : settings.demand().braking())
                : Math.max(0.0D, physicalInput);
    }

    static boolean configuredCreative(FixedWingGuidance.Settings settings) {
        // True only when settings exist and carry both a direct orbit and a demand.
        return settings != null && settings.directOrbit() != null && settings.demand() != null;
    }

    /** Slews using the demand's acceleration or braking rate, depending on direction. */
    static double slew(FixedWingGuidance.Settings settings, double current, double target,
                       double physicalInput, double dt) {
        // Equal speeds pick the braking rate, which has no effect because the step is zero.
        return slew(current, target, attemptRate(settings, target > current, physicalInput), dt);
    }

    /** Constant-rate distance needed to change speed from current to target. */
    static double changeDistance(double current, double target, double acceleration, double braking) {
        // Example: going from 40 to 30 with braking 2 needs (1600 − 900)/4 = 175. No authority in
        // the needed direction gives infinity.
        if (Math.abs(target - current) <= 1.0E-9D) return 0.0D;
        double authority = target > current ? acceleration : braking;
        return authority > 0.0D
                ? Math.abs(target * target - current * current) / (2.0D * authority)
                : Double.POSITIVE_INFINITY;
    }

    static double slew(double current, double target, double acceleration, double dt) {
        // A non-finite dt, or one outside (0, 0.25], freezes the speed. Example: 40 toward 30 at
        // rate 2 with dt 0.1 gives 39.8.
        double maximumStep = Double.isFinite(dt) && dt > 0.0D && dt <= 0.25D
                ? Math.max(0.0D, acceleration) * dt : 0.0D;
        return current + Math.max(-maximumStep, Math.min(maximumStep, target - current));
    }
}
