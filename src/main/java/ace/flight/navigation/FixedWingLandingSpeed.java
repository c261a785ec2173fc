/*
 * Derives fixed-wing landing speeds from the guidance settings. The minimum comes from the
 * declared Vr and the landing pitch. The runway maximum is found by bisection over stopping
 * distance plus response travel. The approach target is the fastest speed whose approach distance
 * fits the remaining distance. Stopping figures combine the stopping-distance model, taken at half
 * capacity, with the coupled axial braking, and use whichever is more conservative.
 * approachDistance can also report its parts through a DistanceCapture. None of the methods change
 * the settings they are given.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingStoppingDistance;

/** Fixed-wing landing-speed model and explicitly conservative numeric rules. */
final class FixedWingLandingSpeed {
    /**
     * Model deceleration is multiplied by this factor and model distance is divided by it, so a
     * READY model's stopping distance is doubled.
     */
    private static final double CAPACITY_RESERVE = 0.5;

    private FixedWingLandingSpeed() {
    }

    /**
     * selected is requested clamped into minimum..maximum. When maximum falls below minimum,
     * selected becomes minimum and runwayLimited is true.
     */
    record Plan(
            double minimum,
            double maximum,
            double selected,
            boolean runwayLimited,
            String source
    ) {
    }

    /** Conservative distance reserved for one coupled approach speed change. */
    record DistanceBudget(
            double speedChange,
            double stable,
            double response,
            double descent,
            double total
    ) {
    }

    /** Optional report sink for applying the same budget without duplicate solving. */
    static final class DistanceCapture {
        /**
         * Filled by approachDistance only when a capture object is passed; otherwise it stays
         * untouched.
         */
        DistanceBudget value;
    }

    /**
     * Clamps only automatic demand from below the effective landing attitude's
     * declared minimum-control speed. Explicit maneuver velocities stay exact.
     */
    static double captureRequest(FixedWingGuidance.Settings settings, double value) {
        // Caps automatic demand at 1.5 × Vr, for example at 30 when Vr is 20.
        return lowRequest(settings, value, 1.5);
    }

    private static double lowRequest(
            FixedWingGuidance.Settings settings,
            double value,
            double margin
    ) {
        // Requests with no demand, or with a direct orbit, pass through unchanged.
        if (settings.demand() == null || settings.directOrbit() != null) return value;
        // The floor is applied last, so if minimum() exceeds Vr × margin the result is minimum().
        return Math.max(minimum(settings), Math.min(value, settings.performance().vr() * margin));
    }

    /** Lowest landing speed from the declared Vr and the landing path pitch. */
    private static double minimum(FixedWingGuidance.Settings settings) {
        // Example: Vr 20 at a 5° pitch gives 21 / sqrt(0.9962) ≈ 21.04. The 0.1 floor on the
        // cosine keeps the divisor positive.
        return settings.performance().vr() * 1.05
                / Math.sqrt(Math.max(0.1, Math.cos(Math.toRadians(settings.landingPitchDegrees()))));
    }

    static double braking(
            FixedWingGuidance.Settings settings,
            double speed,
            double commandedBase
    ) {
        return FixedWingSegmentSpeed.braking(settings, commandedBase);
    }

    /** Used only while already on the single-axis landing roll. */
    static double rolloutBraking(
            FixedWingGuidance.Settings settings,
            double speed,
            double commandedCoefficient
    ) {
        // A configured creative setup uses its fixed braking with a zero coefficient and ignores
        // the model.
        if (FixedWingSegmentSpeed.configuredCreative(settings)) {
            return FixedWingSegmentSpeed.braking(settings, 0.0);
        }
        FixedWingStoppingDistance.Estimate estimate = settings.stopping();
        // Only a READY model gives deceleration, at half its capacity; every other status
        // contributes 0.
        double model = estimate.status() == FixedWingStoppingDistance.Status.READY
                ? estimate.profile().deceleration(speed) * CAPACITY_RESERVE : 0.0;
        // With coupled braking the smaller value wins, so a model that is not READY makes this
        // return 0.
        if (settings.demand() != null && settings.axial().available()) {
            return Math.min(model,
                    FixedWingSegmentSpeed.braking(settings, commandedCoefficient));
        }
        // Without a coupled budget, the commanded coefficient, floored at 0.1, is used when the
        // model gives nothing.
        return model > 0.0 ? model : Math.max(0.1, commandedCoefficient);
    }

    /** Larger of the rollout model distance and the coupled braking distance. */
    static double stoppingDistance(
            FixedWingGuidance.Settings settings,
            double speed,
            double commandedCoefficient
    ) {
        double distance = rolloutModelDistance(settings, speed,
                commandedCoefficient);
        if (settings.demand() != null && settings.axial().available()) {
            double coupled = FixedWingSegmentSpeed.braking(settings,
                    commandedCoefficient);
            // Kinematic distance v²/(2a): 30 m/s at 3 m/s² needs 150 m. Non-positive braking gives
            // infinity, which makes maximum() bisect downward.
            distance = Math.max(distance, coupled > 0.0
                    ? speed * speed / (2.0 * coupled)
                    : Double.POSITIVE_INFINITY);
        }
        return distance;
    }

    /** Roll-only stopping envelope. */
    static double rolloutModelDistance(
            FixedWingGuidance.Settings settings,
            double speed,
            double commandedCoefficient
    ) {
        // Creative setups use the configured braking kinematically, or infinity when it is not
        // positive.
        if (FixedWingSegmentSpeed.configuredCreative(settings)) {
            double configured = FixedWingSegmentSpeed.braking(settings, 0.0);
            return configured > 0.0 ? speed * speed / (2.0 * configured)
                    : Double.POSITIVE_INFINITY;
        }
        FixedWingStoppingDistance.Estimate estimate = settings.stopping();
        double model = estimate.status() == FixedWingStoppingDistance.Status.READY
                ? estimate.profile().distance(speed) : Double.POSITIVE_INFINITY;
        // UNAVAILABLE falls back to kinematics with a coefficient of at least 0.1. READY doubles
        // the model distance. Any other status yields infinity.
        return estimate.status() == FixedWingStoppingDistance.Status.UNAVAILABLE
                ? speed * speed / (2.0 * Math.max(0.1, commandedCoefficient))
                : model / CAPACITY_RESERVE;
    }

    static Plan plan(
            FixedWingGuidance.Settings settings,
            double runwayLength,
            double requested,
            double commandedCoefficient
    ) {
        double minimum = minimum(settings);
        // 5 m of the runway is held back, and a shorter runway leaves 0.
        double usableLength = Math.max(0.0, runwayLength - 5.0);
        // The search starts from at least the minimum, and response time counts as at least 1 s of
        // travel.
        double maximum = maximum(settings, usableLength, Math.max(minimum, requested),
                commandedCoefficient,
                Math.max(1.0, FixedWingSegmentSpeed.responseSeconds(settings)));
        boolean modeled = settings.stopping().status()
                == FixedWingStoppingDistance.Status.READY;
        // The source string records which braking basis limited the plan: coupled or model when
        // READY, otherwise no braking or the kinematic fallback.
        return new Plan(minimum, maximum, Math.max(minimum, Math.min(requested, maximum)),
                maximum < minimum,
                modeled
                        ? settings.demand() != null && settings.axial().available()
                                ? "coupled_braking_reserved" : "axial_model_reserved"
                        : settings.stopping().status()
                        == FixedWingStoppingDistance.Status.NO_BRAKING
                        ? "no_braking" : "kinematic_fallback");
    }

    static double approachTarget(
            FixedWingGuidance.Settings settings,
            Plan runway,
            double speed,
            double remaining,
            double acceleration,
            double commandedCoefficient,
            double rolloutReserve
    ) {
        // The target is searched between the runway minimum and the selected speed.
        double minimum = runway.minimum();
        double maximum = runway.selected();
        // Unknown acceleration cannot fund a speed increase, including
        // recovery from a conservative low-speed selection.
        if (acceleration <= 0.0) maximum = Math.max(minimum, Math.min(maximum, speed));
        // If the highest candidate already fits within the remaining distance, no search is
        // needed.
        if (approachDistance(settings, maximum, speed, acceleration,
                commandedCoefficient, rolloutReserve) <= remaining) return maximum;
        // 32 halvings narrow the interval to a tiny fraction of its width. The lower bound is
        // returned, so when even the minimum does not fit, the result collapses to the minimum.
        for (int iteration = 0; iteration < 32; iteration++) {
            double middle = 0.5 * (minimum + maximum);
            if (approachDistance(settings, middle, speed, acceleration,
                    commandedCoefficient, rolloutReserve) <= remaining) minimum = middle;
            else maximum = middle;
        }
        return minimum;
    }

    static double approachDistance(
            FixedWingGuidance.Settings settings,
            double targetSpeed,
            double speed,
            double acceleration,
            double commandedCoefficient,
            double rolloutReserve
    ) {
        // Convenience form with neither capture nor budget.
        return approachDistance(settings, targetSpeed, speed, acceleration,
                commandedCoefficient, rolloutReserve, null);
    }

    static double approachDistance(
            FixedWingGuidance.Settings settings,
            double targetSpeed,
            double speed,
            double acceleration,
            double commandedCoefficient,
            double rolloutReserve,
            DistanceCapture capture
    ) {
        // Convenience form without an approach budget.
        return approachDistance(settings, targetSpeed, speed, acceleration,
                commandedCoefficient, rolloutReserve, capture, null);
    }

    static double approachDistance(
            FixedWingGuidance.Settings settings,
            double targetSpeed,
            double speed,
            double acceleration,
            double commandedCoefficient,
            double rolloutReserve,
            DistanceCapture capture,
            FixedWingApproachBudget budget
    ) {
        double actual = speed;
        double planning = budget == null ? speed : budget.planningSpeed(speed);
        FixedWingApproachGeometry geometry =
                geometry(settings, planning, targetSpeed, commandedCoefficient, budget);
        // With a budget that admits the target, no available acceleration and an aircraft slower
        // than the target, the change is measured to the current speed, so no increase is
        // reserved.
        double levelTarget = budget != null && budget.speedAdmissible(targetSpeed)
                && acceleration <= 0.0 && actual < targetSpeed
                ? actual : targetSpeed;
        // Reserve the speed change from both the measured and the planning speed.
        double changeDistance = Math.max(
                FixedWingSegmentSpeed.changeDistance(actual, levelTarget,
                        acceleration, commandedCoefficient),
                FixedWingSegmentSpeed.changeDistance(planning,
                        levelTarget, acceleration, commandedCoefficient));
        // Roll distance at the planning speed is one of the floors for the stable segment.
        double prepare = FixedWingGuidance.rollDistance(settings, planning);
        // stable is the largest of the stabilization distance, the rollout reserve, the roll
        // distance, 3 × the planning speed (75 at 25) and half the curve radius.
        double stable = Math.max(settings.stabilizationDistance(), Math.max(
                rolloutReserve, Math.max(prepare,
                        Math.max(3.0 * planning, geometry.radius() * 0.5))));
        stable = budget == null ? stable
                : budget.stableDistance(settings, stable);
        // Travel during the response delay: for example, a target of 22 with 2 s response and no
        // budget reserves 22 × 3 = 66.
        double responseReserve = targetSpeed * (budget == null
                ? 1.0 + FixedWingSegmentSpeed.responseSeconds(settings)
                : budget.responseSeconds(settings, targetSpeed));
        // The descent length, stable segment, speed-change distance and response reserve are
        // summed.
        double total = geometry.descentLength() + stable + changeDistance
                + responseReserve;
        if (capture != null) {
            capture.value = new DistanceBudget(changeDistance, stable,
                    responseReserve, geometry.descentLength(), total);
        }
        return total;
    }

    static FixedWingApproachGeometry geometry(
            FixedWingGuidance.Settings settings,
            double speed,
            double touchdown,
            double commandedCoefficient
    ) {
        // Without demand the plain geometry plan is used. With demand, the curve is planned at the
        // faster of the current and touchdown speeds.
        return settings.demand() == null
                ? FixedWingApproachGeometry.plan(settings, speed, touchdown,
                commandedCoefficient)
                : FixedWingApproachGeometry.planAtSpeed(settings, speed,
                touchdown, Math.max(speed, touchdown), commandedCoefficient);
    }

    static FixedWingApproachGeometry geometry(
            FixedWingGuidance.Settings settings,
            double speed,
            double touchdown,
            double commandedCoefficient,
            FixedWingApproachBudget budget
    ) {
        // A budget replaces both the planning speed and the curve speed with its own values.
        return budget == null
                ? geometry(settings, speed, touchdown, commandedCoefficient)
                : FixedWingApproachGeometry.planAtSpeed(settings,
                budget.planningSpeed(speed), touchdown,
                budget.curveSpeed(speed, touchdown), commandedCoefficient);
    }

    static double maximum(
            FixedWingGuidance.Settings settings,
            double usableLength,
            double requested,
            double commandedCoefficient,
            double responseSeconds
    ) {
        double minimum = 0.0;
        // Negative requests become 0, and the bisection searches 0..requested.
        double maximum = Math.max(0.0, requested);
        // Example: usable length 295, 1 s response and 30 m/s with a 150 m stop gives 180 ≤ 295,
        // so 30 is returned as is.
        if (stoppingDistance(settings, maximum, commandedCoefficient)
                + maximum * Math.max(0.0, responseSeconds)
                <= Math.max(0.0, usableLength)) return maximum;
        // When even small speeds fail, the lower bound stays near 0. The caller then flags
        // runwayLimited.
        for (int iteration = 0; iteration < 32; iteration++) {
            double middle = 0.5 * (minimum + maximum);
            if (stoppingDistance(settings, middle, commandedCoefficient)
                    + middle * Math.max(0.0, responseSeconds)
                    <= Math.max(0.0, usableLength)) minimum = middle;
            else maximum = middle;
        }
        return minimum;
    }

    /**
     * Highest speed that still reaches the supplied touchdown speed with the
     * given constant deceleration, accounting for the descent height at the
     * remaining distance.
     */
    static double descentCeiling(
            FixedWingApproachGeometry geometry,
            double touchdownSpeed,
            double acceleration,
            double gravity,
            double remainingDistance
    ) {
        // Distance is clamped to 0..descentLength.
        double distance = Math.max(0.0, Math.min(geometry.descentLength(),
                remainingDistance));
        // v² = vt² + 2·a·d − 2·g·h. With vt 20, a 1, d 100, g 10 and h 5, this is 400 + 200 − 100
        // = 500, giving about 22.4.
        double energy = touchdownSpeed * touchdownSpeed
                + 2.0 * acceleration * distance
                - 2.0 * gravity * geometry.heightAt(distance);
        // The result never drops below the touchdown speed, even when the energy term is smaller
        // or negative.
        return Math.sqrt(Math.max(touchdownSpeed * touchdownSpeed, energy));
    }

    /** Conservative actual-state envelope through level approach and descent. */
    static double ceiling(
            FixedWingApproachGeometry geometry,
            double selected,
            double touchdownSpeed,
            double acceleration,
            double gravity,
            double remainingDistance,
            double actualSpeed
    ) {
        // Starts from the ceiling at the top of the full descent.
        double fromDescent = descentCeiling(geometry, touchdownSpeed,
                acceleration, gravity, geometry.descentLength());
        if (remainingDistance > geometry.descentLength()) {
            // Before the descent, the level stretch gives up one second of travel at the actual
            // speed, then allows acceleration over the remainder.
            double level = Math.max(0.0, remainingDistance
                    - geometry.descentLength() - Math.max(0.0, actualSpeed));
            fromDescent = Math.sqrt(fromDescent * fromDescent
                    + 2.0 * acceleration * level);
        }
        // Inside the descent, the ceiling is recomputed at the remaining distance, replacing the
        // level result.
        if (remainingDistance <= geometry.descentLength()) {
            fromDescent = descentCeiling(geometry, touchdownSpeed, acceleration,
                    gravity, remainingDistance);
        }
        // The envelope never raises the speed above the selected speed.
        return Math.min(selected, fromDescent);
    }

    static double speedTolerance(double touchdownSpeed) {
        // 10% of touchdown speed with a 0.5 floor: 20 gives 2.0, and 4 gives 0.5.
        return Math.max(0.5, touchdownSpeed * 0.1);
    }
}
