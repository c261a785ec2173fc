/*
 * Static, stateless heading and lateral guidance helpers for fixed-wing turns. Response-time
 * estimates feed rate limits, damping and capture times. advance and advanceMoving rotate a
 * heading vector toward a target at no more than the rate from which the measured heading-stopping
 * envelope can still brake in time. Line-tracking helpers turn cross-track offset and velocity
 * into a bounded lateral speed and direction. Exit helpers decide how far before a turn ends to
 * start blending the turning path and its bank back into the straight course.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;
import ace.flight.control.YawStoppingEnvelope;

import org.joml.Vector3d;

final class FixedWingTurnGuidance {
    static final double CAPTURE_RATE = Math.toRadians(8.0);
    static final double INTERCEPT_ANGLE = Math.toRadians(12.0);
    static final double LATERAL_DAMPING = 0.8;

    private FixedWingTurnGuidance() {}

    static boolean straightAligned(Vector3d forward, Vector3d velocity, Vector3d course) {
        // With under 1 m/s of horizontal speed the track is meaningless, so the aircraft is never
        // reported aligned.
        if (Math.hypot(velocity.x, velocity.z) < 1.0) return false;
        double slip = clamp(
            FixedWingGuidance.headingError(forward, velocity),
            -Math.toRadians(15.0),
            Math.toRadians(15.0)
        );
        // The expected nose heading is the course offset by the present slip, limited to ±15°.
        // Both the track and the nose must then lie within 8° of their references.
        Vector3d nose = new Vector3d(course).rotateY(-slip);
        return Math.abs(FixedWingGuidance.headingError(velocity, course)) <= Math.toRadians(8.0)
            && Math.abs(FixedWingGuidance.headingError(forward, nose)) <= Math.toRadians(8.0);
    }

    static boolean straightSettled(FixedWingGuidance.Settings settings, double headingRate) {
        // && binds tighter than ||, so this is true with no execution data, or when bank is within
        // 5° and heading rate is within 2°/s.
        return !settings.execution().available()
            || Math.abs(settings.execution().measuredBank()) <= Math.toRadians(5.0)
            && Math.abs(headingRate) <= Math.toRadians(2.0);
    }

    static double responseSeconds(FixedWingGuidance.Settings settings, double speed) {
        return Math.max(
            0.5,
            FixedWingGuidance.rollSeconds(settings, speed, 0.0, FixedWingGuidance.maneuverBankRadians(settings, speed))
        );
    }

    static double incrementResponseSeconds(
        FixedWingGuidance.Settings settings,
        double speed,
        double fromBank,
        double toBank,
        boolean speedChanged
    ) {
        // Estimates the time to roll from one bank to another and takes the largest of three
        // estimates; with no bank change only the 0.5 s floor and the speed term remain.
        double delta = Math.abs(toBank - fromBank);
        double roll = 0.0;
        if (delta > 1.0e-9) {
            // Scales the configured roll time by the square root of the bank change over the
            // configured bank (which is floored at 5°); a quarter of that bank takes half the
            // time.
            double observed =
                settings.maneuver().rollSeconds()
                    * Math.sqrt(delta / Math.max(Math.toRadians(5.0), settings.maneuver().bankRadians()));
            double modeled = settings.maneuverModel().ready()
                ? settings.maneuverModel().rollTime(Math.max(1.0, speed), delta)
                : 0.0;
            FixedWingExecutionBudget.Limits execution = settings.execution();
            // With a direct orbit set, the execution budget is ignored.
            double bounded = settings.directOrbit() != null ? 0.0 : execution.rollSeconds(delta);
            if (settings.directOrbit() == null && execution.available()) {
                double wn = BoundedBankTrajectory.frequency(execution.rollAcceleration());
                if (wn <= 1.0e-9) {
                    // Zero natural frequency means the bank never settles, so the estimate is
                    // infinite.
                    bounded = Double.POSITIVE_INFINITY;
                } else {
                    // Bisect for the critically damped settle time where bank error and rate are within tolerance.
                    double lo = 1.0;
                    double hi = 32.0;
                    for (int i = 0; i < 24; i++) {
                        double x = (lo + hi) * 0.5;
                        double e = Math.exp(-x);
                        if (delta * (1.0 + x) * e > Math.toRadians(0.5)
                            || wn * delta * x * e > Math.toRadians(1.0)) {
                            lo = x;
                        } else {
                            // hi always stays on the satisfied side, so after 24 halvings hi/wn
                            // slightly overestimates the settle time rather than underestimating
                            // it.
                            hi = x;
                        }
                    }
                    bounded = Math.max(bounded, hi / wn) + 0.125;
                }
            }
            roll = Math.max(Math.max(observed, modeled), bounded);
        }
        return Math.max(
            0.5,
            Math.max(roll, speedChanged ? FixedWingSegmentSpeed.responseSeconds(settings) : 0.0)
        );
    }

    static double rateLimit(FixedWingGuidance.Settings settings, double speed) {
        // Coordinated-turn rate g·tan(bank)·efficiency/V; with g 9.81, a 30° bank, efficiency 1
        // and 20 m/s, this gives 0.283 rad/s ≈ 16°/s.
        return Math.max(
            0.0,
            settings.gravity() * Math.tan(FixedWingGuidance.maneuverBankRadians(settings, speed))
                * settings.maneuver().efficiency() / Math.max(1.0, speed)
        );
    }

    static double captureSeconds(FixedWingGuidance.Settings settings, double speed) {
        return captureSeconds(settings, speed, settings.execution().headingStopping().measuredRate());
    }

    static double captureSeconds(FixedWingGuidance.Settings settings, double speed, double headingRate) {
        double response = responseSeconds(settings, speed);
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        // The measured stopping time can only lengthen the response, and only when no direct orbit
        // is set.
        if (stopping.available() && settings.directOrbit() == null) {
            response = Math.max(response, stopping.stopSeconds(headingRate));
        }
        // Capture takes twice the response, but never less than 3 s.
        return Math.max(3.0, 2.0 * response);
    }

    static double lateralDamping(FixedWingGuidance.Settings settings, double speed) {
        return lateralDamping(settings, speed, captureSeconds(settings, speed));
    }

    static double lateralDamping(FixedWingGuidance.Settings settings, double speed, double captureSeconds) {
        if (settings.execution().available() && settings.directOrbit() == null) {
            // Damping grows as capture time shrinks relative to response: response 1 s and capture
            // 3 s give 2·√(2/3) ≈ 1.63, which replaces 0.8.
            return Math.max(
                LATERAL_DAMPING,
                2.0 * Math.sqrt(2.0 * responseSeconds(settings, speed) / captureSeconds)
            );
        }
        return LATERAL_DAMPING;
    }

    static double lateralLimit(FixedWingGuidance.Settings settings, double speed) {
        // Lateral acceleration is capped by speed times 8°/s and by the bank-limited turn
        // acceleration.
        return Math.min(
            Math.max(0.0, speed) * CAPTURE_RATE,
            settings.gravity()
                * Math.tan(FixedWingGuidance.maneuverBankRadians(settings, speed))
                * settings.maneuver().efficiency()
        );
    }

    static Vector3d advance(
        FixedWingGuidance.Settings settings,
        Vector3d from,
        Vector3d target,
        double speed,
        double maximumRate,
        double dt
    ) {
        // The response is the time to roll the measured bank back to wings level, at least 0.5 s.
        double response = settings.execution().available()
            ? Math.max(
                0.5,
                FixedWingGuidance.rollSeconds(settings, speed, settings.execution().measuredBank(), 0.0)
            )
            : 0.5;
        return advance(settings, from, target, speed, maximumRate, response, dt);
    }

    static Vector3d advance(
        FixedWingGuidance.Settings settings,
        Vector3d from,
        Vector3d target,
        double speed,
        double maximumRate,
        double response,
        double dt
    ) {
        if (!Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) return FixedWingGuidance.steer(from, target, 0.0);
        double limit = Math.max(0.0, maximumRate);
        if (settings.execution().available() && settings.directOrbit() == null) {
            limit = Math.min(limit, rateLimit(settings, speed));
            double error = FixedWingGuidance.headingError(from, target);
            // A deceleration of limit/response stops the turn in about one response time, and
            // measured braking can lower it further.
            double acceleration = limit / Math.max(0.5, response);
            FixedWingExecutionBudget.HeadingStopping stopping =
                settings.execution().headingStopping();
            if (stopping.available()) {
                // Below 0.03 rad/s the measured rate is too small to signal a direction, so the
                // heading error supplies the sign passed to braking.
                double motion = Math.abs(stopping.measuredRate()) > 0.03
                    ? stopping.measuredRate() : error;
                acceleration = Math.min(acceleration, stopping.braking(motion));
            }
            double delay = response + (stopping.available() ? stopping.delaySeconds() : 0.0);
            // The allowable rate is the one from which the heading can still stop at the target
            // after the response and actuator delay.
            limit = Math.min(
                limit,
                Math.abs(YawStoppingEnvelope.allowableRate(error, acceleration, delay))
            );
        }
        return FixedWingGuidance.steer(from, target, limit * dt);
    }

    static Vector3d advanceMoving(
        FixedWingGuidance.Settings settings,
        Vector3d from,
        Vector3d target,
        double speed,
        double maximumRate,
        double convergence,
        double dt
    ) {
        return advanceMoving(settings, from, target, speed, maximumRate, convergence, dt, 0.0);
    }

    static Vector3d advanceMoving(
        FixedWingGuidance.Settings settings,
        Vector3d from,
        Vector3d target,
        double speed,
        double maximumRate,
        double convergence,
        double dt,
        double geometricRate
    ) {
        if (!Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) return FixedWingGuidance.steer(from, target, 0.0);
        convergence = clamp(convergence, 0.0, 1.0);
        // Uses the longer capture time as the response, so the envelope-limited step is gentler
        // than in advance.
        double response = captureSeconds(settings, speed);
        Vector3d limited = advance(settings, from, target, speed, maximumRate, response, dt);
        // stopped is the rate that advance actually allowed on this step.
        double stopped = Math.abs(FixedWingGuidance.headingError(from, limited)) / dt;
        // When a target that is itself turning supplies a geometric rate, the step follows that
        // rate plus a correction that closes the error over one response time.
        if (Math.abs(geometricRate) > 1.0e-12 && convergence < 1.0) {
            double correction = FixedWingGuidance.headingError(from, target) / response;
            double moving = geometricRate + correction;
            // convergence 0 follows the moving target, and 1 uses the stopping-limited rate with
            // the sign of the error; the result is clamped to ±maximumRate.
            double rate = moving * (1.0 - convergence)
                + Math.copySign(stopped, FixedWingGuidance.headingError(from, target)) * convergence;
            return FixedWingGuidance.steer(from, from, 0.0)
                .rotateY(clamp(rate, -maximumRate, maximumRate) * dt);
        }
        // With no geometric rate, the step blends the full rate and the stopped rate; convergence
        // 0.5, max 0.2 and stopped 0.1 give 0.15·dt.
        return FixedWingGuidance.steer(
            from,
            target,
            dt * (maximumRate * (1.0 - convergence) + stopped * convergence)
        );
    }

    static FixedWingGuidance.OrbitFeedForward referenceTurn(
        FixedWingGuidance.Settings settings,
        double speed,
        Vector3d previousNose,
        Vector3d nose,
        double dt
    ) {
        if (!Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) return FixedWingGuidance.OrbitFeedForward.NONE;
        double noseRate = FixedWingGuidance.headingError(previousNose, nose) / dt;
        if (Math.abs(noseRate) <= 1.0e-12) return FixedWingGuidance.OrbitFeedForward.NONE;
        // The bank is the one that holds the observed nose rate in a coordinated turn: at 20 m/s,
        // 0.283 rad/s and g 9.81, atan(0.577) gives -30°.
        double bank = -Math.atan2(Math.max(1.0, speed) * noseRate, settings.gravity());
        double limit = FixedWingGuidance.referenceBankLimitRadians(settings, speed);
        return new FixedWingGuidance.OrbitFeedForward(noseRate, clamp(bank, -limit, limit));
    }

    static double exitDistance(
        FixedWingGuidance.Settings settings,
        double speed,
        double headingRate,
        double turnRate
    ) {
        // Returns the distance flown while the turn rate decays to zero, at least two seconds of
        // travel.
        double response = responseSeconds(settings, speed);
        double rate = Math.max(Math.abs(headingRate), Math.abs(turnRate));
        // The deceleration that removes the larger rate in one response time, floored at 0.5°/s².
        double acceleration = Math.max(Math.toRadians(0.5), rate / response);
        FixedWingExecutionBudget.HeadingStopping stopping =
            settings.execution().headingStopping();
        double angle;
        if (stopping.available()) {
            // With stopping data, delay is added, and each rate is checked against its own braking
            // limit.
            response += stopping.delaySeconds();
            angle = Math.max(
                YawStoppingEnvelope.stoppingAngle(
                    headingRate,
                    Math.min(acceleration, stopping.braking(headingRate)),
                    response
                ),
                YawStoppingEnvelope.stoppingAngle(
                    turnRate,
                    Math.min(acceleration, stopping.braking(turnRate)),
                    response
                )
            );
        } else {
            angle = YawStoppingEnvelope.stoppingAngle(rate, acceleration, response);
        }
        // The stopping angle divided by the turn rate (floored at 0.5°/s) gives a time, and
        // multiplying by speed turns it into distance.
        return Math.max(
            speed * 2.0,
            speed * angle / Math.max(Math.toRadians(0.5), Math.abs(turnRate))
        );
    }

    static double exitBlend(
        FixedWingGuidance.Settings settings,
        double speed,
        double headingRate,
        double turnRate,
        double remaining,
        double reserve,
        Vector3d forward,
        Vector3d velocity,
        Vector3d course
    ) {
        if (settings.directOrbit() != null) return 0.0;
        double distance = Math.max(reserve, exitDistance(settings, speed, headingRate, turnRate));
        if (!Double.isFinite(distance)) return 0.0;
        // The heading window is the turn covered over that distance plus 10°, kept between 30° and
        // 60°.
        double window = Math.max(
            Math.toRadians(30.0),
            Math.min(Math.toRadians(60.0), distance * Math.abs(turnRate) / Math.max(1.0, speed) + Math.toRadians(10.0))
        );
        double error = Math.abs(FixedWingGuidance.headingError(velocity, course));
        // At near-zero ground speed, the nose replaces the velocity track.
        if (Math.hypot(velocity.x, velocity.z) < 1.0) error = Math.abs(FixedWingGuidance.headingError(forward, course));
        // The distance term ramps from the exit distance down to half a second of travel; the
        // heading term is 1 at 10° error or less and 0 at the window edge.
        return distanceBlend(distance, speed * 0.5, remaining) * smooth(
            (window - error) / (window - Math.toRadians(10.0))
        );
    }

    static double distanceBlend(double begin, double end, double remaining) {
        if (!Double.isFinite(begin) || !Double.isFinite(end) || !Double.isFinite(remaining)) return 0.0;
        // Ramps from 0 at remaining = begin to 1 at remaining = end; begin 100, end 10 and
        // remaining 55 give 0.5, and smooth(0.5) = 0.5.
        return smooth((begin - remaining) / Math.max(1.0, begin - end));
    }

    static double lateralTarget(
        FixedWingGuidance.Settings settings,
        double speed,
        Vector3d course,
        Vector3d cross,
        Vector3d velocity
    ) {
        double actual = Math.hypot(velocity.x, velocity.z);
        // This is the lateral speed along the course's left normal (-z, 0, x).
        double lateral = velocity.dot(new Vector3d(-course.z, 0.0, course.x));
        double response = captureSeconds(settings, actual);
        double acceleration = lateralLimit(settings, actual);
        // The desired lateral speed closes the cross-track offset in one capture time, minus
        // damping on the present lateral speed.
        double desired = -cross.dot(new Vector3d(-course.z, 0.0, course.x)) / response
            - lateralDamping(settings, actual) * lateral;
        // The change from the present lateral speed is limited to what lateral acceleration allows
        // in one capture time. The result is then kept within ±speed·sin 12°, which is ±4.16 m/s
        // at 20 m/s.
        return clamp(
            clamp(desired, lateral - acceleration * response, lateral + acceleration * response),
            -speed * Math.sin(INTERCEPT_ANGLE),
            speed * Math.sin(INTERCEPT_ANGLE)
        );
    }

    static Vector3d lineDirection(
        FixedWingGuidance.Settings settings,
        double speed,
        Vector3d course,
        Vector3d cross,
        Vector3d velocity
    ) {
        double lateral = lateralTarget(settings, speed, course, cross, velocity);
        // The along-course part is √(speed² − lateral²), so 4.16 m/s lateral at 20 m/s leaves
        // 19.56 m/s along the course before normalizing.
        return new Vector3d(course)
            .mul(Math.sqrt(Math.max(0.0, speed * speed - lateral * lateral)))
            .fma(lateral, new Vector3d(-course.z, 0.0, course.x))
            .normalize();
    }

    record Exit(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {}

    static Exit blendExit(
        Vector3d direction,
        FixedWingGuidance.OrbitFeedForward turn,
        Vector3d straight,
        double gravity,
        double speed,
        double blend
    ) {
        // A blend that is non-finite or non-positive keeps the turn unchanged; values above 1 are
        // treated as 1.
        if (!Double.isFinite(blend) || blend <= 0.0) return new Exit(new Vector3d(direction), turn);
        blend = Math.min(1.0, blend);
        Vector3d path = new Vector3d(direction).lerp(straight, blend);
        // Opposite directions halfway blended cancel to zero length, so the turn is kept instead
        // of normalizing a zero vector.
        if (path.lengthSquared() < 1.0e-12) return new Exit(new Vector3d(direction), turn);
        path.normalize();
        // The bank fades linearly, and the turn rate is recomputed from it with the same sign as
        // in referenceTurn, so the two stay coordinated.
        double bank = turn.bankRadians() * (1.0 - blend);
        return new Exit(path, new FixedWingGuidance.OrbitFeedForward(
            -gravity * Math.tan(bank) / Math.max(1.0, speed),
            bank
        ));
    }

    static double smooth(double value) {
        double t = clamp(value, 0.0, 1.0);
        // Smoothstep 3t² − 2t³ has zero slope at both ends, so blends start and finish without a
        // jump in rate.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
