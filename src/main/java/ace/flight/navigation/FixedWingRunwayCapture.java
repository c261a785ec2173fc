/*
 * Holds the steering state for capturing a runway centerline and estimates how much straight run
 * the capture needs. The update method keeps a horizontal path direction, a nose direction, a slip
 * angle and a turn feed-forward from one tick to the next. Each tick it moves them toward a target
 * heading built from a lateral speed target. The static reserve methods turn predicted settling
 * times into distances by multiplying them by closing speed. captureReserve falls back to
 * executionReserve or straightReserve, and executionReserve falls back to straightReserve,
 * whenever a forecast is unusable. reset clears path and nose so that the next update seeds them
 * again.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

final class FixedWingRunwayCapture {
    /**
     * Both are null until the first update seeds them, and each update starts from the values the
     * previous one left.
     */
    private Vector3d path, nose;
    /**
     * slip is in radians. The other four values are overwritten on every update and are read only
     * by telemetry.
     */
    private double slip, lateralSpeed, lateralTarget, lateralAcceleration, response;
    private FixedWingCaptureStopping.Plan stoppingPlan;
    /**
     * Keeps its last value across updates with dt of zero.
     */
    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
    /**
     * Used by the short update overload; the copy constructor copies it through
     * FixedWingReferenceMotion's own copy constructor.
     */
    private FixedWingReferenceMotion noseMotion = new FixedWingReferenceMotion();

    FixedWingRunwayCapture() {
    }

    /**
     * Copies the path and nose vectors so that mutating one instance's vectors does not reach the
     * other; stoppingPlan and turn are shared by reference.
     */
    FixedWingRunwayCapture(FixedWingRunwayCapture source) {
        path = copy(source.path);
        nose = copy(source.nose);
        slip = source.slip;
        lateralSpeed = source.lateralSpeed;
        lateralTarget = source.lateralTarget;
        lateralAcceleration = source.lateralAcceleration;
        response = source.response;
        stoppingPlan = source.stoppingPlan;
        turn = source.turn;
        noseMotion = new FixedWingReferenceMotion(source.noseMotion);
    }

    /**
     * Leaves the telemetry-only fields untouched until the next update overwrites them.
     */
    void reset() {
        nose = path = null;
        slip = 0.0;
        stoppingPlan = null;
        turn = FixedWingGuidance.OrbitFeedForward.NONE;
        noseMotion.reset();
    }

    /**
     * Zeroes only slip and keeps path, nose and turn, so the next update resumes from them.
     */
    void pause() {
        slip = 0.0;
    }

    static double responseSeconds(FixedWingGuidance.Settings settings, double speed) {
        return FixedWingTurnGuidance.responseSeconds(settings, speed);
    }

    static double lateralLimit(FixedWingGuidance.Settings settings, double speed) {
        return FixedWingTurnGuidance.lateralLimit(settings, speed);
    }

    /**
     * Example: tolerance 3 and closing 50 give min(1, 50·sin 2° ≈ 1.745) = 1, which the 0.5 cap
     * reduces to 0.5. Tolerance 0.9 and closing 2 give min(0.3, 0.0698) = 0.0698.
     */
    static double lateralTolerance(double tolerance, double closing) {
        return Math.min(0.5, Math.min(tolerance / 3.0, Math.max(0.1, closing) * Math.sin(Math.toRadians(2.0))));
    }

    /**
     * Returns true only if both the current offset and the predicted stopped offset lie within
     * tolerance. With no usable lateral acceleration, it also requires the lateral speed to be
     * essentially zero.
     */
    static boolean residualWithinCorridor(
            FixedWingGuidance.Settings settings, Vector3d course, Vector3d cross, Vector3d velocity,
            double tolerance) {
        // Perpendicular to course in the x–z plane, so dot products with it give signed
        // cross-track components.
        var side = new Vector3d(-course.z, 0.0, course.x);
        double speed = Math.hypot(velocity.x, velocity.z), lateral = velocity.dot(side);
        double acceleration = lateralLimit(settings, speed);
        if (acceleration <= 1.0e-9) {
            return Math.abs(lateral) < 1.0e-9 && cross.length() <= tolerance;
        }
        // Lateral offset once the response delay has passed and the lateral speed has been braked to zero.
        double stop = cross.dot(side) + lateral * responseSeconds(settings, speed)
                + Math.copySign(lateral * lateral / (2.0 * acceleration), lateral);
        // Example: side offset 1, lateral speed 2, response 0.5 s and acceleration 4 give 1 + 1 +
        // 0.5 = 2.5. copySign keeps the braking distance in the direction of motion.
        return Math.max(cross.length(), Math.abs(stop)) <= tolerance;
    }

    /**
     * Uses the current horizontal speed as the planned speed.
     */
    static double straightReserve(
        FixedWingGuidance.Settings settings, Vector3d course, Vector3d cross, Vector3d velocity,
        double headingRate, double tolerance) {
        var speeds = Math.hypot(velocity.x, velocity.z);
        return straightReserve(settings, course, cross, velocity, headingRate, tolerance, speeds);
    }

    static double straightReserve(
        FixedWingGuidance.Settings settings, Vector3d course, Vector3d cross, Vector3d velocity,
        double headingRate, double tolerance, double plannedSpeed) {
        // A planned speed above the current one raises both speed and closing, so the reserve is
        // sized for the planned speed.
        double speed = Math.max(plannedSpeed, Math.hypot(velocity.x, velocity.z));
        double closing = Math.max(plannedSpeed, Math.max(0.0, velocity.dot(course)));
        // A NaN propagates through Math.max and is caught here along with infinities.
        if (!Double.isFinite(speed + closing + headingRate) || speed < 0.0 || closing < 0.0) {
            return Double.POSITIVE_INFINITY;
        }

        var side = new Vector3d(-course.z, 0.0, course.x);
        var lateral = velocity.dot(side);
        var acceleration = lateralLimit(settings, speed);
        var response = responseSeconds(settings, speed);
        var capture = FixedWingTurnGuidance.captureSeconds(settings, speed, headingRate);
        var lateralCapture = FixedWingRunwaySettling.secondsIncludingDwell(
                cross.dot(side), lateral, response, capture,
                FixedWingTurnGuidance.lateralDamping(settings, speed, capture), acceleration,
                speed * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE), tolerance,
                lateralTolerance(tolerance, closing), 1.0);
        // Scales the response time once the heading rate exceeds 2°/s. Example: response 1.5 s at
        // 6°/s gives a factor of 3, so yaw is 4.5 s.
        var yaw = response * Math.max(1.0, Math.abs(headingRate) / Math.toRadians(2.0));
        var stopping = settings.execution().headingStopping();
        if (stopping.available()) {
            // The heading-stopping time replaces yaw when it is longer.
            yaw = Math.max(yaw, stopping.stopSeconds(headingRate));
        }
        // Adds one second of margin to the yaw time.
        var seconds = Math.max(lateralCapture, yaw + 1.0);
        // Example: closing 40 with seconds 6 gives a reserve of 240.
        return Double.isFinite(seconds) ? closing * seconds : Double.POSITIVE_INFINITY;
    }

    static double rolloutDistance(
            FixedWingGuidance.Settings settings, double speed, double headingRate, double turnRate) {
        return FixedWingTurnGuidance.exitDistance(settings, speed, headingRate, turnRate);
    }

    /**
     * Uses the current horizontal speed as the planned speed.
     */
    static double executionReserve(FixedWingGuidance.Settings settings, Vector3d course,
            Vector3d cross, Vector3d velocity, double headingRate, double tolerance,
            FixedWingRunwayIntercept.Reference accepted) {
        double speeds = Math.hypot(velocity.x, velocity.z);
        return executionReserve(settings, course, cross, velocity, headingRate, tolerance, accepted, speeds);
    }

    static double executionReserve(FixedWingGuidance.Settings settings, Vector3d course,
            Vector3d cross, Vector3d velocity, double headingRate, double tolerance,
            FixedWingRunwayIntercept.Reference accepted, double plannedSpeed) {
        double speed = Math.max(plannedSpeed, Math.hypot(velocity.x, velocity.z));
        double closing = Math.max(plannedSpeed, velocity.dot(course));
        var forecast = FixedWingRunwayExitForecast.executionSeconds(
                settings, course, speed, cross.dot(new Vector3d(-course.z, 0.0, course.x)),
                velocity, headingRate, tolerance, accepted);
        double attained = Math.hypot(velocity.x, velocity.z);
        // When the planned speed is more than 0.05 above the attained speed, the forecast is also
        // taken at the attained speed and the larger result is kept, so the reserve covers both
        // speeds.
        if (speed > attained + 0.05) {
            forecast = Math.max(forecast, FixedWingRunwayExitForecast.executionSeconds(
                    settings, course, attained, cross.dot(new Vector3d(-course.z, 0.0, course.x)),
                    velocity, headingRate, tolerance, accepted));
        }
        // An unusable forecast falls back to the straight-line estimate at the planned speed.
        if (!Double.isFinite(forecast)) {
            return straightReserve(settings, course, cross, velocity, headingRate, tolerance, speed);
        }
        double response = responseSeconds(settings, speed);
        double acceleration = lateralLimit(settings, speed);
        double lateral = velocity.dot(new Vector3d(-course.z, 0.0, course.x));
        if (acceleration <= 1.0e-9) {
            return straightReserve(settings, course, cross, velocity, headingRate, tolerance, speed);
        }
        // Uses the same stopped-offset prediction as residualWithinCorridor.
        double stopped = cross.dot(new Vector3d(-course.z, 0.0, course.x))
                + lateral * response + Math.copySign(lateral * lateral / (2.0 * acceleration), lateral);
        // Response time plus the time needed to shed the lateral speed that exceeds the lateral
        // tolerance.
        double brake = response + Math.max(0.0,
                Math.abs(lateral) - lateralTolerance(tolerance, closing)) / acceleration;
        // Time to close the part of the stopped offset beyond tolerance at the intercept-angle
        // closure rate. The rate is floored at 0.1 so the division stays bounded.
        double intercept = Math.max(0.0, Math.abs(stopped) - tolerance) / Math.max(
                0.1, speed * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE));
        double yaw = settings.execution().headingStopping().stopSeconds(headingRate);
        // The forecast path is padded by one response time, and the braking, intercept and yaw
        // times by one second.
        return closing * Math.max(forecast + response,
                Math.max(Math.max(brake, intercept), yaw) + 1.0);
    }

    static double captureReserve(FixedWingGuidance.Settings settings, Vector3d course,
            Vector3d cross, Vector3d velocity, double headingRate, double tolerance,
            FixedWingRunwayIntercept.Reference accepted, double target, double braking,
            FixedWingApproachBudget progress) {
        double actual = Math.hypot(velocity.x, velocity.z);
        // When there is no demand, a direct orbit is active, there is no execution source, or
        // progress reports capture complete or descending, no speed-capture planning is done.
        if (settings.demand() == null || settings.directOrbit() != null
                || settings.execution().source() == null
                || progress != null && (progress.captureComplete() || progress.descending())) {
            return accepted == null
                    ? straightReserve(settings, course, cross, velocity, headingRate, tolerance, velocity.length())
                    : executionReserve(
                            settings, course, cross, velocity, headingRate, tolerance, accepted, target);
        }
        // low is the requested capture speed and upper is at least the actual speed, so the
        // fallback is sized for whichever is faster.
        double low = FixedWingLandingSpeed.captureRequest(settings, target);
        double upper = Math.max(low, actual);
        double fallback = accepted == null
                ? straightReserve(settings, course, cross, velocity, headingRate, tolerance, upper)
                : executionReserve(
                        settings, course, cross, velocity, headingRate, tolerance, accepted, upper);
        // If the aircraft is already at or below the capture speed, or there is no accepted
        // reference, there is nothing to decelerate through.
        if (actual <= low || accepted == null) {
            return fallback;
        }
        double signed = cross.dot(new Vector3d(-course.z, 0.0, course.x));
        var forecast = FixedWingRunwayExitForecast.captureExecution(settings, course, actual, signed,
                velocity, headingRate, tolerance, accepted, low, braking);
        if (!Double.isFinite(forecast.distance())) {
            return fallback;
        }
        // floor is the stopping time at the actual speed, and it sets a minimum distance.
        double floor = FixedWingRunwayExitForecast.stoppingSeconds(
                settings, actual, signed, velocity.dot(new Vector3d(-course.z, 0.0, course.x)),
                headingRate, tolerance);
        double response = responseSeconds(settings, actual);
        // The result never exceeds the fallback. Otherwise it is the forecast distance less its
        // kinetic part, plus one response time of travel, but no less than the stopping floor.
        return Math.min(fallback, Math.max(actual * floor,
                Math.max(0.0, forecast.distance() - forecast.kineticDistance()) + actual * response));
    }

    /**
     * track is the path direction tilted by the flight-path angle, nose is the nose direction
     * tilted by the feedback pitch, and turn is the feed-forward.
     */
    record Target(Vector3d path, Vector3d nose, FixedWingGuidance.OrbitFeedForward turn) {
    }

    /**
     * Advances this instance's own noseMotion.
     */
    Target update(
            FixedWingGuidance.Settings settings, Vector3d course, Vector3d cross, Vector3d velocity,
            Vector3d forward, double headingRate, double speed, double vertical, double tolerance,
            double dt, Vector3d previousVelocity, Vector3d previousNose) {
        return update(settings, course, cross, velocity, forward, headingRate, speed, vertical,
                tolerance, dt, previousVelocity, previousNose, noseMotion);
    }

    Target update(
            FixedWingGuidance.Settings settings, Vector3d course, Vector3d cross, Vector3d velocity,
            Vector3d forward, double headingRate, double speed, double vertical, double tolerance,
            double dt, Vector3d previousVelocity, Vector3d previousNose,
            FixedWingReferenceMotion acceptedNoseMotion) {
        var side = new Vector3d(-course.z, 0.0, course.x);
        double speeds = Math.hypot(velocity.x, velocity.z);
        response = responseSeconds(settings, speeds);
        lateralAcceleration = lateralLimit(settings, speeds);
        lateralSpeed = velocity.dot(side);
        lateralTarget = FixedWingTurnGuidance.lateralTarget(settings, speed, course, cross, velocity);
        // Horizontal velocity direction whose side component equals lateralTarget. Example: speed
        // 50 and lateralTarget 30 give along-course 40, so the direction is (40·course +
        // 30·side)/50. A lateralTarget at or above speed leaves the along-course part at zero.
        var target = new Vector3d(course)
                .mul(Math.sqrt(Math.max(0.0, speed * speed - lateralTarget * lateralTarget)))
                .fma(lateralTarget, side).normalize();
        // Flight-path angle, with speed floored at 1. Example: vertical −3 and speed 60 give about
        // −2.86°.
        double gamma = Math.atan2(vertical, Math.max(1.0, speed));
        // Seeding order: a moving previous velocity first, then the current velocity when
        // execution is available, otherwise the target itself.
        if (path == null) {
            path = previousVelocity != null && previousVelocity.lengthSquared() > 0.01
                    ? horizontal(previousVelocity)
                    : (settings.execution().available() ? horizontal(velocity) : new Vector3d(target));
        }
        // The turn rate is capped by lateral acceleration divided by speed. Example: 3 / 60 = 0.05
        // rad/s, unless CAPTURE_RATE is lower.
        double maximumRate = Math.min(
                FixedWingTurnGuidance.CAPTURE_RATE, lateralAcceleration / Math.max(1.0, speeds));
        // Saved before advancing because the coordinated branch restarts from the pre-advance
        // path.
        var pathSeed = new Vector3d(path);
        path = FixedWingTurnGuidance.advance(settings, path, target,
                Math.max(1.0, speeds), maximumRate,
                response, dt);
        var track = new Vector3d(path).mul(Math.cos(gamma));
        track.y = Math.sin(gamma);
        var rawNose = FixedWingGuidance.flightPathFeedback(
                settings, track, forward, velocity, velocity.dot(forward));
        // need ramps from 0 when the offset equals tolerance to 1 at tolerance plus max(2,
        // 2·tolerance). Example: tolerance 1 gives 0 at 1 m, 0.5 at 2 m and 1 at 3 m.
        double need = smooth((cross.length() - tolerance) / Math.max(2.0, 2.0 * tolerance));
        // calm is 1 below 1°/s of heading rate and 0 above 4°/s.
        double calm = 1.0 - smooth((Math.abs(headingRate) - Math.toRadians(1.0)) / Math.toRadians(3.0));
        double slipTarget = clamp(FixedWingGuidance.headingError(track, rawNose), -Math.toRadians(5.0), Math.toRadians(5.0))
                * need * calm;
        boolean coordinated = settings.execution().available() && settings.directOrbit() == null;
        if (!coordinated) {
            // First-order lag with a 2 s time constant, with each step limited to 2°/s. Example:
            // dt 0.1 moves slip about 4.9% of the way to slipTarget.
            slip += clamp((slipTarget - slip) * -Math.expm1(-dt / 2.0), -Math.toRadians(2.0) * dt, Math.toRadians(2.0) * dt);
        }
        var desiredNose = horizontal(target).rotateY(coordinated ? slipTarget : slip);
        // Seeding order: previous nose, then forward when execution is available, otherwise the
        // desired nose.
        if (nose == null) {
            nose = previousNose != null ? horizontal(previousNose) : (settings.execution().available() ? horizontal(forward) : new Vector3d(desiredNose));
        }
        var noseSeed = new Vector3d(nose);
        nose = FixedWingTurnGuidance.advance(settings, nose, desiredNose,
                Math.max(1.0, speeds),
                Math.min(FixedWingTurnGuidance.CAPTURE_RATE, lateralAcceleration / Math.max(1.0, speeds)), response, dt);
        // This branch replaces the path and nose advanced above. Without heading stopping, the
        // advanced nose is passed in as an input.
        if (coordinated) {
            FixedWingReferenceMotion.Coordinated reference;
            if (settings.execution().headingStopping().available()) {
                stoppingPlan = FixedWingCaptureStopping.plan(
                        settings, speed, course, cross, velocity, headingRate, pathSeed);
                reference = acceptedNoseMotion.advanceCapture(settings, pathSeed, noseSeed,
                        stoppingPlan.rate(), slipTarget, Math.max(1.0, speeds), dt, maximumRate);
            } else {
                stoppingPlan = null;
                reference = acceptedNoseMotion.advanceCoordinated(settings, pathSeed, noseSeed, nose,
                        slipTarget, Math.max(1.0, speeds), dt, maximumRate);
            }
            path = reference.path();
            nose = reference.nose();
            // A zero-length step keeps the previous turn.
            if (dt != 0.0) {
                turn = reference.turn();
            }
            // Slip, track and rawNose are recomputed from the replaced path and nose so that they
            // match the reference.
            slip = FixedWingGuidance.headingError(path, nose);
            track = new Vector3d(path).mul(Math.cos(gamma));
            track.y = Math.sin(gamma);
            rawNose = FixedWingGuidance.flightPathFeedback(settings, track, forward, velocity, velocity.dot(forward));
        } else {
            nose = acceptedNoseMotion.advance(settings, noseSeed, nose, Math.max(1.0, speeds), dt, maximumRate);
        }
        // The feed-forward is cleared whenever execution is unavailable or a direct orbit is
        // active.
        if (!settings.execution().available() || settings.directOrbit() != null) {
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
        } else if (!coordinated && dt != 0.0) {
            turn = FixedWingTurnGuidance.referenceTurn(settings, Math.max(1.0, speeds), noseSeed, nose, dt);
        }
        // The clamp keeps asin defined; the returned heading keeps the nose's horizontal direction
        // at the feedback pitch.
        double pitch = Math.asin(clamp(rawNose.y, -1.0, 1.0));
        var heading = new Vector3d(nose).mul(Math.cos(pitch));
        heading.y = Math.sin(pitch);
        return new Target(track, heading, turn);
    }

    /**
     * Slip is shown in degrees and stoppingPlan through its string form, which reads null when
     * there is none.
     */
    String telemetry() {
        return String.format(Locale.ROOT,
                "capture=(lateralSpeed=%.3f,lateralTarget=%.3f,lateralAcceleration=%.3f,response=%.3f,slip=%.2f,stopping=%s)",
                lateralSpeed, lateralTarget, lateralAcceleration, response, Math.toDegrees(slip), stoppingPlan);
    }

    private static Vector3d horizontal(Vector3d value) {
        var out = new Vector3d(value.x, 0.0, value.z);
        // A near-zero horizontal vector falls back to +x so that callers always receive a
        // direction.
        return out.lengthSquared() > 1.0e-12 ? out.normalize() : out.set(1.0, 0.0, 0.0);
    }

    private static Vector3d copy(Vector3d value) {
        return value == null ? null : new Vector3d(value);
    }

    private static double smooth(double value) {
        double t = clamp(value, 0.0, 1.0);
        // Smoothstep 3t² − 2t³, which maps 0, 0.5 and 1 to themselves with zero slope at both
        // ends.
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * If min exceeds max, returns min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
