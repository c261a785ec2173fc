/*
 * Computes the shape of a fixed-wing landing approach from guidance settings and speeds: a turn
 * radius, a straight stabilization leg before the gate, and a descent profile. The descent is made
 * of a curved entry, a straight cone, a flare and a terminal sink, all measured as horizontal
 * distance back from touchdown. planAtSpeed sizes each piece from the landing budget's
 * acceleration, response time and arrest height. heightAt and slopeAt later read the same pieces
 * back for any remaining distance, and withHorizontal swaps only the radius and stabilization
 * length.
 */
package ace.flight.navigation;

record FixedWingApproachGeometry(
        double radius,
        double stabilizationLength,
        double descentLength,
        double roundingLength,
        double slope,
        double height,
        FixedWingLandingBudget budget,
        double speed,
        double touchdownSink,
        double terminalLength,
        double entryLength,
        boolean speedTransitionFeasible
) {
    static FixedWingApproachGeometry plan(FixedWingGuidance.Settings settings, double speed, double minimumSpeed, double deceleration) {
        return planAtSpeed(settings, speed, minimumSpeed, minimumSpeed, deceleration);
    }

    static FixedWingApproachGeometry planAtSpeed(
            FixedWingGuidance.Settings settings, double speed, double minimumSpeed,
            double descentSpeed, double deceleration
    ) {
        // At least two seconds of travel or 1.35 turn radii: at speed 20 with a turn radius of 25,
        // max(40, 33.75) = 40.
        double radius = Math.max(speed * 2.0, 1.35 * FixedWingGuidance.turnRadius(settings, speed));
        double angle = Math.toRadians(settings.glideDegrees());
        double nominalSlope = Math.tan(angle);
        FixedWingLandingBudget budget = FixedWingLandingBudget.plan(settings, minimumSpeed);
        double acceleration = budget.acceleration();
        double response = budget.responseSeconds();
        double height = settings.approachHeight();
        // Reference speed for the whole descent profile, never below 1.
        double descentSpeedReference = Math.max(1.0, Math.max(minimumSpeed, descentSpeed));
        // Peak sink rate is limited by the nominal glide slope and by what the finite acceleration
        // and response time allow within the usable height.
        double availableWithoutAbort = Math.max(0.0, height - 0.25);
        // The positive root t of t² − 2·response·t = 4·available/acceleration.
        double horizontalFlightBound = response
                + Math.sqrt(response * response + 4.0 * availableWithoutAbort / acceleration);
        // Despite the name this is a sink rate: the reference speed times the glide tangent,
        // limited so the usable height is lost within that time bound.
        double peakNominalSlope = Math.min(descentSpeedReference * nominalSlope, 2.0 * availableWithoutAbort / horizontalFlightBound);
        // Sink rate at wheel contact, capped at 0.8.
        double touchdownSink = Math.min(0.8, peakNominalSlope);
        // Horizontal distance flown at the reference speed while the touchdown sink loses its
        // arrest height; the flare time at that speed is then added for floatLength.
        double terminalPlusFloatLength = peakNominalSlope > 0.0
                ? descentSpeedReference * budget.arrestHeight(touchdownSink, 0.0) / touchdownSink : 0.0;
        double floatLength = peakNominalSlope > 0.0
                ? terminalPlusFloatLength + descentSpeedReference * budget.flareSeconds(peakNominalSlope, touchdownSink) : 0.0;
        // Distance flown while the sink rate builds from zero to its peak at the budget's
        // acceleration.
        double entryLength = (descentSpeedReference * peakNominalSlope) / acceleration;
        // The height left after the peak-sink arrest height and the v²/2a drop of the entry arc is
        // flown at peak sink.
        double coneLength = peakNominalSlope > 0.0
                ? descentSpeedReference * Math.max(0.0, height - budget.arrestHeight(peakNominalSlope, 0.0) - (peakNominalSlope * peakNominalSlope) / (2.0 * acceleration)) / peakNominalSlope : 0.0;
        double descentLength = floatLength + coneLength + entryLength;
        // Stored as slope: height lost per unit of horizontal distance.
        double effectiveSlope = peakNominalSlope / descentSpeedReference;
        // Estimated speed at descent entry, used to size the braking distance before the gate.
        double finalSpeedSquared = Math.max(minimumSpeed * minimumSpeed,
                minimumSpeed * minimumSpeed + 2.0 * deceleration * descentLength - 2.0 * settings.gravity() * settings.approachHeight());
        // The energy balance floors the squared speed at the minimum speed's square, and the
        // result never exceeds the approach speed.
        double finalSpeed = Math.min(speed, Math.sqrt(finalSpeedSquared));
        double transitionDistance = FixedWingSegmentSpeed.changeDistance(speed, finalSpeed, 0.0, deceleration);
        // A non-finite change distance flags the plan as infeasible and counts as zero toward the
        // stabilization leg.
        boolean feasible = Double.isFinite(transitionDistance);
        if (!feasible) {
            transitionDistance = 0.0;
        }
        double mathematicalMinimumStabilization = FixedWingGuidance.rollDistance(settings, speed);
        // The stabilization leg is the largest of the roll distance, three seconds of travel, half
        // the radius, and the speed-change distance plus (2 + response) seconds of travel, and it
        // is never shorter than the configured distance.
        double empiricalSafeStabilization = Math.max(mathematicalMinimumStabilization, Math.max(speed * 3.0, Math.max(radius * 0.5,
                transitionDistance + (2.0 + FixedWingSegmentSpeed.responseSeconds(settings)) * speed)));
        return new FixedWingApproachGeometry(
                radius,
                Math.max(settings.stabilizationDistance(), empiricalSafeStabilization),
                descentLength,
                floatLength, effectiveSlope, height,
                budget, descentSpeedReference,
                touchdownSink,
                terminalPlusFloatLength, entryLength, feasible
        );
    }

    FixedWingApproachGeometry withHorizontal(double radius, double stabilizationLength) {
        return new FixedWingApproachGeometry(
                radius,
                stabilizationLength,
                descentLength,
                roundingLength,
                slope,
                height,
                budget,
                speed,
                touchdownSink,
                terminalLength,
                entryLength,
                speedTransitionFeasible
        );
    }

    double gateDistance() {
        return descentLength + stabilizationLength;
    }

    double heightAt(double remaining) {
        // remaining is clamped into the descent, and a zero-length descent returns the full
        // approach height. Regions are checked from touchdown outward, so terminal wins over flare
        // and flare over entry where they overlap. Example: with speed 20 and touchdown sink 0.8,
        // 5 out gives 0.8 × 5 / 20 = 0.2.
        double value = Math.max(0.0, Math.min(descentLength, remaining));
        if (descentLength == 0.0) {
            return height;
        }
        if (value <= terminalLength) {
            return touchdownSink * value / speed;
        }
        if (value < roundingLength) {
            return budget.arrestHeight(flareSink(value), 0.0);
        }
        if (value > descentLength - entryLength) {
            double arcLength = descentLength - value;
            // Parabolic entry: the drop grows with the square of the distance flown since the
            // descent start.
            return height - budget.acceleration() * arcLength * arcLength / (2.0 * speed * speed);
        }
        // Straight cone rising from the flare's start height at the steady slope.
        return budget.arrestHeight(slope * speed, 0.0) + slope * (value - roundingLength);
    }

    double slopeAt(double remaining) {
        if (remaining < 0.0 || remaining >= descentLength) {
            return 0.0;
        }
        if (remaining <= terminalLength) {
            return touchdownSink / speed;
        }
        if (remaining < roundingLength) {
            return flareSink(remaining) / speed;
        }
        // Across the cone and entry, the gradient grows linearly from 0 at the descent start up to
        // the steady slope, matching the derivative of the entry parabola.
        return Math.min(slope, budget.acceleration() * (descentLength - remaining) / (speed * speed));
    }

    private double flareSink(double remaining) {
        // Bisects between the touchdown sink and the cone sink for the sink whose flare time
        // equals the time left to fly past the terminal segment. A flare time below target moves
        // the lower bound up, and 48 halvings shrink the interval by a factor of 2^48.
        double target = (remaining - terminalLength) / speed;
        double low = touchdownSink;
        double high = slope * speed;
        for (int i = 0; i < 48; ++i) {
            double sink = 0.5 * (low + high);
            if (budget.flareSeconds(sink, touchdownSink) < target) {
                low = sink;
            } else {
                high = sink;
            }
        }
        return 0.5 * (low + high);
    }

}
