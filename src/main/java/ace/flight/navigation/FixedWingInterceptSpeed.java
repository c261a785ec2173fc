/*
 * Chooses the speed at which a fixed-wing aircraft flies its runway intercept by scoring candidate
 * speeds with a cost made of the time to reach the approach gate plus a weighted distance term.
 * The two shorter overloads supply a default terminal target and angle tolerance. The full version
 * then sets a speed floor, scores the requested speed as a baseline, and searches lower speeds
 * only when the baseline turn is 60 degrees or more or its score is not finite. Under capability
 * planning it tries a 13-point grid, the clamped current ground speed and an 8-step refinement.
 * Otherwise it tries five fixed fractions of the requested speed. A candidate replaces the
 * requested speed only when it beats the baseline by a margin.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/** Picks an intercept speed that lowers the estimated time and distance to the runway approach gate. */
final class FixedWingInterceptSpeed {
    /**
     * The speed is the chosen speed, score is its cost, and requestedScore is the cost of the
     * requested speed; when braking is not positive, both scores are infinite.
     */
    record Choice(double speed, double score, double requestedScore) {}
    /**
     * The turn angle comes from the intercept preview; the value 2π is paired with an infinite
     * score when the speed cannot be reached by accelerating.
     */
    private record Cost(double score, double turnRadians) {}

    private FixedWingInterceptSpeed() {}

    static Choice choose(
            FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d velocity, Vector3d runwayCenter, Vector3d runwayAxis,
            double requestedSpeed, double airGrade) {
        // The default terminal target is 1.05 times vr, for example 63 when vr is 60.
        return choose(settings, position, forward, velocity, runwayCenter, runwayAxis,
                requestedSpeed, airGrade, settings.performance().vr() * 1.05);
    }

    static Choice choose(
            FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d velocity, Vector3d runwayCenter, Vector3d runwayAxis,
            double requestedSpeed, double airGrade, double terminalTarget) {
        return choose(settings, position, forward, velocity, runwayCenter, runwayAxis,
                requestedSpeed, airGrade, terminalTarget, 2.0);
    }

    static Choice choose(
            FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d velocity, Vector3d runwayCenter, Vector3d runwayAxis,
            double requestedSpeed, double airGrade, double terminalTarget, double terminalAngleTolerance) {
        // The cost divides by this braking rate, so a zero or negative rate returns the requested
        // speed unscored.
        airGrade = FixedWingSegmentSpeed.braking(settings, airGrade);
        if (airGrade <= 0.0) {
            return new Choice(requestedSpeed, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
        // The floor is the lower of the requested speed and 1.2 vr: with vr 60 and a request of
        // 100 it is 72, and with a request of 50 it equals the request, which returns the baseline
        // below.
        double floor = Math.min(requestedSpeed, settings.performance().vr() * 1.2);
        boolean capability = capabilityPlanning(settings);
        if (capability) {
            double currentSpeed = velocity.length();
            double acceleration = FixedWingSegmentSpeed.acceleration(settings, currentSpeed, airGrade);
            // If the aircraft can accelerate, the floor may rise toward the terminal target but
            // never above the request; otherwise it can only fall, to no more than the current
            // horizontal speed. With floor 72, target 63 and horizontal speed 50 and no
            // acceleration, the floor becomes 50.
            double reserve = acceleration > 0.0
                    ? terminalTarget : Math.min(terminalTarget, Math.hypot(velocity.x, velocity.z));
            floor = acceleration > 0.0
                    ? Math.min(requestedSpeed, Math.max(floor, reserve)) : Math.min(floor, reserve);
        }
        Cost baseline = cost(settings, position, forward, velocity, runwayCenter, runwayAxis,
                requestedSpeed, requestedSpeed, airGrade, terminalTarget, terminalAngleTolerance);
        double baselineScore = baseline.score;
        if (floor == requestedSpeed) {
            return new Choice(requestedSpeed, baselineScore, baselineScore);
        }
        // A finite baseline with a gentle turn is kept without searching.
        if (baseline.turnRadians < Math.toRadians(60.0)
                && Double.isFinite(baselineScore)) {
            return new Choice(requestedSpeed, baselineScore, baselineScore);
        }
        double bestSpeed = requestedSpeed;
        double bestScore = baselineScore;
        if (capability) {
            // The grid runs from floor to request inclusive; a floor of 72 and a request of 96
            // gives a step of 2.
            double step = (requestedSpeed - floor) / 12.0;
            for (int index = 0; index <= 12; index++) {
                double speed = floor + index * step;
                double score = cost(settings, position, forward, velocity, runwayCenter, runwayAxis,
                        speed, requestedSpeed, airGrade, terminalTarget, terminalAngleTolerance).score;
                if (score < bestScore) {
                    bestScore = score;
                    bestSpeed = speed;
                }
            }
            // The current ground speed, clamped into range, needs no speed change, so it is scored
            // as its own candidate.
            double actualSpeed = Math.max(floor, Math.min(requestedSpeed,
                    Math.hypot(velocity.x, velocity.z)));
            double actualScore = cost(settings, position, forward, velocity, runwayCenter,
                    runwayAxis, actualSpeed, requestedSpeed, airGrade, terminalTarget,
                    terminalAngleTolerance).score;
            if (actualScore < bestScore) {
                bestScore = actualScore;
                bestSpeed = actualSpeed;
            }
            // The refinement scores 7 interior points within one step of the best speed; with best
            // 80 and step 2 these run from 78.5 to 81.5 in steps of 0.5.
            double low = Math.max(floor, bestSpeed - step);
            double high = Math.min(requestedSpeed, bestSpeed + step);
            for (int index = 1; index < 8; index++) {
                double speed = low + (high - low) * index / 8.0;
                double score = cost(settings, position, forward, velocity, runwayCenter, runwayAxis,
                        speed, requestedSpeed, airGrade, terminalTarget, terminalAngleTolerance).score;
                if (score < bestScore) {
                    bestScore = score;
                    bestSpeed = speed;
                }
            }
            // A baseline of 120 needs an improvement above 1.2, and any finite score wins over an
            // infinite baseline.
            return Double.isFinite(bestScore) && (!Double.isFinite(baselineScore)
                    || baselineScore - bestScore > Math.max(0.5, baselineScore * 0.01))
                    ? new Choice(bestSpeed, bestScore, baselineScore)
                    : new Choice(requestedSpeed, baselineScore, baselineScore);
        }
        // The ratio 0.0 tries the floor itself through the max below.
        for (double ratio : new double[] { 0.85, 0.70, 0.55, 0.40, 0.0 }) {
            double speed = Math.max(floor, requestedSpeed * ratio);
            double score = cost(settings, position, forward, velocity, runwayCenter, runwayAxis,
                    speed, requestedSpeed, airGrade, terminalTarget, terminalAngleTolerance).score;
            if (score < bestScore) {
                bestScore = score;
                bestSpeed = speed;
            }
        }
        // A baseline of 80 without execution needs an improvement above 8, and one with execution
        // needs an improvement above 5.
        double improvement = settings.execution().available()
                ? 5.0 : Math.max(5.0, baselineScore * 0.1);
        return baselineScore - bestScore > improvement
                ? new Choice(bestSpeed, bestScore, baselineScore)
                : new Choice(requestedSpeed, baselineScore, baselineScore);
    }

    /**
     * Because && binds tighter than ||, creative configuration alone is enough; otherwise demand,
     * execution and the absence of a direct orbit are all required.
     */
    private static boolean capabilityPlanning(FixedWingGuidance.Settings settings) {
        return FixedWingSegmentSpeed.configuredCreative(settings) || settings.demand() != null
                && settings.execution().available() && settings.directOrbit() == null;
    }

    /** Estimates time plus weighted distance to reach the approach gate when flying the intercept at {@code speed}. */
    private static Cost cost(
            FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d velocity, Vector3d runwayCenter, Vector3d runwayAxis,
            double speed, double requestedSpeed, double airGrade,
            double terminalTarget, double terminalAngleTolerance) {
        // Only horizontal speed is used. Slowing from 80 to 60 at a braking rate of 4 takes (6400
        // - 3600) / 8 = 350 m and 5 s.
        double currentSpeed = Math.hypot(velocity.x, velocity.z);
        double decelerationDistance = Math.max(0.0, currentSpeed * currentSpeed
                - speed * speed) / (2.0 * airGrade);
        double decelerationTime = Math.max(0.0, currentSpeed - speed) / airGrade;
        double acceleration = FixedWingSegmentSpeed.acceleration(settings, currentSpeed, airGrade);
        // A faster speed with no positive acceleration is unreachable, so it is given an infinite
        // cost.
        if (capabilityPlanning(settings) && speed > currentSpeed + 1.0E-6
                && acceleration <= 0.0) {
            return new Cost(Double.POSITIVE_INFINITY, Math.PI * 2.0);
        }
        // Without capability planning, speeding up adds no time or distance here.
        double accelerationTime = capabilityPlanning(settings)
                ? Math.max(0.0, speed - currentSpeed) / Math.max(1.0E-9, acceleration) : 0.0;
        double accelerationDistance = capabilityPlanning(settings)
                ? Math.max(0.0, speed * speed - currentSpeed * currentSpeed)
                / (2.0 * Math.max(1.0E-9, acceleration)) : 0.0;
        // Each speed change is charged an extra response delay, flown at the current speed when
        // braking and at the target speed when accelerating.
        double response = capabilityPlanning(settings) ? 1.0 + FixedWingSegmentSpeed.responseSeconds(settings) : 1.0;
        if (decelerationTime > 0.0) {
            decelerationDistance += currentSpeed * response;
            decelerationTime += response;
        }
        if (accelerationTime > 0.0) {
            accelerationDistance += speed * response;
            accelerationTime += response;
        }
        // The heading falls back to the forward vector when horizontal velocity is near zero.
        Vector3d direction = new Vector3d(velocity.x, 0.0, velocity.z);
        if (direction.lengthSquared() < 1.0E-9) {
            direction.set(forward.x, 0.0, forward.z);
        }
        direction.normalize();
        // The turn is previewed from where the speed change ends, assuming a straight line until
        // then.
        Vector3d startPosition = new Vector3d(position)
                .fma(decelerationDistance + accelerationDistance, direction);
        FixedWingApproachGeometry approach = FixedWingApproachGeometry.plan(
                settings, speed, terminalTarget, airGrade);
        double finalLength = approach.stabilizationLength();
        double radius = approach.radius();
        // With execution available, the final straight grows so that the gate lies at least at the
        // admission entry distance past the descent.
        if (settings.execution().available()) {
            FixedWingRunwayHandoff handoff = FixedWingRunwayHandoff.predict(settings,
                    runwayAxis, speed, Math.max(radius, speed * 5.0), 1, 0.0, 0.0, 0.0);
            FixedWingLandingSpeed.Plan speedPlan = new FixedWingLandingSpeed.Plan(
                    Math.min(terminalTarget, settings.performance().vr() * 1.05),
                    terminalTarget, terminalTarget, false, "intercept_cost");
            FixedWingLandingAdmission.Plan admission = FixedWingLandingAdmission.afterTurn(
                    settings, speedPlan, runwayAxis, handoff, terminalAngleTolerance,
                    acceleration, airGrade);
            if (Double.isFinite(admission.entryDistance())) {
                finalLength = Math.max(finalLength, admission.entryDistance()
                        - approach.descentLength());
            }
        }
        // The gate sits behind the runway center along the axis by the descent and final lengths,
        // raised by the approach height.
        Vector3d approachPoint = new Vector3d(runwayCenter)
                .fma(-(approach.descentLength() + finalLength), runwayAxis);
        approachPoint.y += settings.approachHeight();
        FixedWingRunwayIntercept.Preview turn = FixedWingRunwayIntercept.preview(settings,
                startPosition, direction, approachPoint, runwayAxis, radius, speed);
        double flightDistance = turn.length() + finalLength;
        FixedWingSegmentSpeed.EntryPlan turnEntry = FixedWingSegmentSpeed.turnEntry(
                settings, requestedSpeed, speed, speed, speed, airGrade);
        double straightTime = turnEntry.straightSeconds(turn.straightLength(), speed);
        double finalTerminalSpeed = FixedWingLandingSpeed.descentCeiling(
                approach, terminalTarget, airGrade, settings.gravity(),
                approach.descentLength());
        double finalTime = FixedWingSegmentSpeed.travelSeconds(finalLength, speed,
                requestedSpeed, finalTerminalSpeed, acceleration, airGrade, 1.0);
        // The first and last lengths are timed at constant speed with a floor of 1 to keep the
        // division bounded.
        double duration = (turn.firstLength() + turn.lastLength()) / Math.max(1.0, speed)
                + straightTime + finalTime;
        // Dividing by the request turns distance into seconds; at weight 0.5, 1000 m at a request
        // of 100 adds 5.
        double distanceScale = capabilityPlanning(settings) ? 0.5
                : settings.execution().available() ? 2.0 : 0.5;
        return new Cost(decelerationTime + accelerationTime + duration
                + distanceScale * (decelerationDistance + accelerationDistance + flightDistance)
                / Math.max(1.0, requestedSpeed), turn.turnRadians());
    }
}
