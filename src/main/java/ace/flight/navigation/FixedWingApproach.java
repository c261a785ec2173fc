/*
 * Plans a fixed-wing aircraft's path and speed toward a target point through a four-phase state
 * machine. The phases are direct flight, a straight extension to gain room for a steep height
 * change, a turn-in by point turn or waypoint arc, and a final course into the target. speed(...)
 * is the only method that advances previousTime and dt, and it records the measured speed;
 * aim(...) and reference(...) read those values, and motion(...) supplies measured velocity and
 * heading rate. Results are cached across calls and rebuilt only when the target, request or
 * settings move beyond set tolerances.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

public final class FixedWingApproach {
    /**
     * DIRECT aims straight at the target, EXTEND holds the heading recorded at extensionStart,
     * TURN_IN is driven by pointTurn or waypointArc, and FINAL tracks finalCourse.
     */
    public enum Phase { DIRECT, EXTEND, TURN_IN, FINAL }

    private Phase phase = Phase.DIRECT;
    /**
     * Set together when EXTEND is entered: start position, horizontal unit heading and planned
     * length.
     */
    private Vector3d extensionStart;
    private Vector3d extensionHeading;
    /**
     * Horizontal unit direction toward the target, fixed on entering FINAL; passing the target
     * along it by more than the capture radius forces a new turn.
     */
    private Vector3d finalCourse;
    private double extensionLength;
    /**
     * Target the current plan was built for; a move of more than 0.75 resets the phase, point turn
     * and reference in aim, and drops the arc in speed.
     */
    private Vector3d plannedTarget;
    private FixedWingPointTurn pointTurn;
    private FixedWingWaypointArc waypointArc;
    /**
     * Earliest time another arc admission may be tried; NaN means there is no wait.
     */
    private double arcRetryTime = Double.NaN;
    /**
     * Cached result of chooseSpeed, valid while speedRequest stays within tolerance of the
     * request.
     */
    private double selectedSpeed = Double.NaN;
    private double speedRequest;
    /**
     * Slewed speed command; NaN until the first speed call initialises it.
     */
    private double commandedSpeed = Double.NaN;
    /**
     * previousTime is the last time passed to speed; dt is that tick's length, or 0 on the first
     * call, on a zero or backward step, or on a gap over 0.25.
     */
    private double previousTime = Double.NaN;
    private double dt;
    /**
     * Arrival-speed cache and the inputs it was computed from, compared on every arrivalSpeed
     * call.
     */
    private double arrivalSpeed = Double.NaN;
    private double arrivalRequest;
    private double measuredSpeed;
    private FixedWingGuidance.Settings arrivalSettings;
    private Vector3d arrivalHeading;
    private Vector3d measuredVelocity;
    private Vector3d arrivalTouchdown;
    private Vector3d arrivalParking;
    private Vector3d arrivalTarget;
    /**
     * Cache for reference, keyed to the tick time so repeated calls within one tick return the
     * same nose.
     */
    private Vector3d referenceNose;
    private Vector3d referenceDesired;
    private Vector3d referenceForward;
    private Vector3d guidancePosition;
    private Vector3d guidanceTarget;
    private FixedWingGuidance.OrbitFeedForward referenceTurn;
    private FixedWingGuidance.Settings referenceSettings;
    private double referenceTime = Double.NaN;
    private double referenceSpeed;

    private double measuredHeadingRate;

    private FixedWingReferenceMotion referenceMotion = new FixedWingReferenceMotion();

    public FixedWingApproach() {}

    /**
     * Vectors and the pointTurn, waypointArc and referenceMotion helpers are copied, while the
     * settings records and the referenceTurn object are shared with the source.
     */
    public FixedWingApproach(FixedWingApproach source) {
        phase = source.phase;
        extensionStart = copy(source.extensionStart);
        extensionHeading = copy(source.extensionHeading);
        finalCourse = copy(source.finalCourse);
        extensionLength = source.extensionLength;
        plannedTarget = copy(source.plannedTarget);
        pointTurn = source.pointTurn == null ? null : new FixedWingPointTurn(source.pointTurn);
        waypointArc = source.waypointArc == null ? null : new FixedWingWaypointArc(source.waypointArc);
        arcRetryTime = source.arcRetryTime;
        selectedSpeed = source.selectedSpeed;
        speedRequest = source.speedRequest;
        commandedSpeed = source.commandedSpeed;
        previousTime = source.previousTime;
        dt = source.dt;
        arrivalSpeed = source.arrivalSpeed;
        arrivalRequest = source.arrivalRequest;
        measuredVelocity = copy(source.measuredVelocity);
        measuredSpeed = source.measuredSpeed;
        arrivalSettings = source.arrivalSettings;
        arrivalHeading = copy(source.arrivalHeading);
        arrivalTouchdown = copy(source.arrivalTouchdown);
        arrivalParking = copy(source.arrivalParking);
        arrivalTarget = copy(source.arrivalTarget);
        referenceNose = copy(source.referenceNose);
        referenceDesired = copy(source.referenceDesired);
        referenceForward = copy(source.referenceForward);
        guidancePosition = copy(source.guidancePosition);
        guidanceTarget = copy(source.guidanceTarget);
        referenceTurn = source.referenceTurn;
        referenceSettings = source.referenceSettings;
        referenceTime = source.referenceTime;
        referenceSpeed = source.referenceSpeed;
        measuredHeadingRate = source.measuredHeadingRate;
        referenceMotion = new FixedWingReferenceMotion(source.referenceMotion);
    }

    private static Vector3d copy(Vector3d vector) {
        return vector == null ? null : new Vector3d(vector);
    }

    public Phase phase() { return phase; }

    /**
     * Stores a copy so the caller may reuse its vector.
     */
    void motion(Vector3d velocity) {
        measuredVelocity = new Vector3d(velocity);
    }

    void motion(Vector3d velocity, double headingRate) {
        motion(velocity);
        measuredHeadingRate = headingRate;
    }


    /**
     * Locale.ROOT keeps the decimal point a dot; arc telemetry takes precedence over point-turn
     * telemetry, and "turnRadius=0" is printed when neither exists.
     */
    String telemetry() {
        return String.format(java.util.Locale.ROOT, "(speed=%.2f,selectedSpeed=%.2f,arrivalSpeed=%.2f,%s)", commandedSpeed, selectedSpeed, arrivalSpeed, waypointArc != null ? waypointArc.telemetry() : pointTurn == null ? "turnRadius=0" : pointTurn.telemetry());
    }

    /**
     * Priority is the feed-forward from the last reference call, then the arc, then the point
     * turn, else NONE.
     */
    FixedWingGuidance.OrbitFeedForward turn() {
        if (referenceTurn != null) return referenceTurn;
        if (waypointArc != null) return waypointArc.turn();
        return pointTurn == null ? FixedWingGuidance.OrbitFeedForward.NONE : pointTurn.turn();
    }

    /**
     * After this, the next reference call seeds from the forward vector instead of a previous
     * nose.
     */
    void resetReference() {
        referenceForward = referenceDesired = referenceNose = null;
        referenceTurn = null;
        referenceSettings = null;
        referenceTime = Double.NaN;
        referenceMotion.reset();
    }

    /**
     * Turns the desired direction into a rate-limited nose vector; when execution is unavailable
     * or a direct orbit is set, the cache is cleared and desired is returned unchanged.
     */
    Vector3d reference(FixedWingGuidance.Settings settings, Vector3d forward, Vector3d desired, double speed) {
        if (!settings.execution().available() || settings.directOrbit() != null) {
            resetReference();
            return new Vector3d(desired);
        }
        // Same tick and identical inputs return the cached nose, so calling twice in one tick does
        // not advance the turn twice.
        if (referenceNose != null && previousTime == referenceTime && speed == referenceSpeed && settings.equals(referenceSettings)
                && desired.equals(referenceDesired) && forward.equals(referenceForward)) return new Vector3d(referenceNose);
        // Seeding from the previous nose keeps the reference continuous rather than jumping to the
        // current forward vector.
        Vector3d seed = referenceNose == null ? new Vector3d(forward) : new Vector3d(referenceNose);
        double actual = measuredVelocity == null ? speed : Math.hypot(measuredVelocity.x, measuredVelocity.z);
        // Planning never uses less than the commanded or measured horizontal speed, nor less than
        // 1; e.g. 30 commanded and 34 measured plan at 34.
        double planningSpeed = Math.max(1.0, Math.max(speed, actual));
        // Only in FINAL is a feed-forward intercept rate available; a curved arc overrides it with
        // its own geometric rate.
        double intercept = phase == Phase.FINAL && guidancePosition != null && measuredVelocity != null ? FixedWingWaypointGuidance.interceptRate(guidancePosition, guidanceTarget, measuredVelocity) : Double.NaN;
        if (waypointArc != null && waypointArc.curved()) intercept = waypointArc.geometricRate();
        Vector3d nose;
        if (Double.isFinite(intercept)) {
            // Feed-forward plus heading error over the capture time, clamped and applied over dt;
            // e.g. 0.1 rad/s plus 0.3 rad over 3 s gives 0.2, clamped to a 0.15 limit, so a 0.05 s
            // tick rotates 0.0075 rad.
            double rate = intercept + FixedWingGuidance.headingError(seed, desired) / FixedWingTurnGuidance.captureSeconds(settings, planningSpeed);
            double limit = FixedWingTurnGuidance.rateLimit(settings, planningSpeed);
            nose = FixedWingGuidance.steer(seed, seed, 0).rotateY(Math.max(-limit, Math.min(limit, rate)) * dt);
        }
        else nose = FixedWingTurnGuidance.advanceMoving(settings, seed, desired, planningSpeed, FixedWingTurnGuidance.rateLimit(settings, planningSpeed), pointTurn == null ? 1 : pointTurn.convergence(), dt, pointTurn == null ? 0 : pointTurn.turn().turnRateWorldY());
        // With no time step the previous nose is held so nothing advances.
        if (dt == 0 && referenceNose != null) nose = new Vector3d(referenceNose);
        else {
            nose = referenceMotion.advance(settings, seed, nose, planningSpeed, dt);
            // The vertical component is set to desired.y, clamped for asin, and the horizontal
            // part is scaled by cos(pitch); e.g. desired.y 0.5 gives pitch 30°, horizontal scaled
            // by 0.866 and y 0.5.
            double pitch = Math.asin(Math.max(-1, Math.min(1, desired.y)));
            nose.mul(Math.cos(pitch));
            nose.y = Math.sin(pitch);
        }
        referenceTurn = FixedWingTurnGuidance.referenceTurn(settings, planningSpeed, seed, nose, dt);
        referenceNose = new Vector3d(nose);
        referenceDesired = new Vector3d(desired);
        referenceForward = new Vector3d(forward);
        referenceSettings = settings;
        referenceSpeed = speed;
        // Keyed to previousTime so the cache check above expires on the next tick.
        referenceTime = previousTime;
        return nose;
    }

    /**
     * Recomputes only when the target, touchdown or parking point moves over 0.75, or the request
     * changes by more than max(1, 5%), e.g. 2 at 40; it also recomputes when the cached speed is
     * below min(requested, 1.05·vr), a landing setting differs, or the incoming heading turns over
     * 20°.
     */
    double arrivalSpeed(FixedWingGuidance.Settings settings, Vector3d target, Vector3d incoming, Vector3d touchdown, Vector3d parking, double requested, double braking) {
        if (arrivalTarget == null || arrivalTarget.distance(target) > 0.75 || arrivalTouchdown.distance(touchdown) > 0.75
                || arrivalParking.distance(parking) > 0.75
                || Math.abs(requested - arrivalRequest) > Math.max(1.0, requested * 0.05)
                || arrivalSpeed < Math.min(requested, settings.performance().vr() * 1.05)
                || arrivalSettings.approachHeight() != settings.approachHeight() || arrivalSettings.glideDegrees() != settings.glideDegrees()
                || arrivalSettings.stabilizationDistance() != settings.stabilizationDistance()
                || arrivalSettings.minimumTurnRadius() != settings.minimumTurnRadius()
                || Math.abs(arrivalSettings.bankDegrees() - settings.bankDegrees()) > 5
                || Math.abs(FixedWingGuidance.headingError(arrivalHeading, incoming)) > Math.toRadians(20)) {
            // Rollout course from touchdown to parking, flattened; a degenerate course returns
            // requested without caching, so the next call tries again.
            Vector3d course = new Vector3d(parking).sub(touchdown).setComponent(1, 0);
            if (course.lengthSquared() < 1.0E-6) return requested;
            course.normalize();
            // The landing plan's selected speed and the incoming direction scaled to the requested
            // speed feed the intercept-speed choice.
            arrivalSpeed = FixedWingInterceptSpeed.choose(settings, target, incoming, new Vector3d(incoming).mul(requested), touchdown, course, requested, braking, FixedWingLandingSpeed.plan(settings, touchdown.distance(parking), requested, braking).selected()).speed();
            arrivalTarget = new Vector3d(target);
            arrivalTouchdown = new Vector3d(touchdown);
            arrivalParking = new Vector3d(parking);
            arrivalRequest = requested;
            arrivalSettings = settings;
            arrivalHeading = new Vector3d(incoming);
        }
        return arrivalSpeed;
    }

    double speed(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target, double actual, double requested, double arrivalLimit, double braking, double time) {
        braking = FixedWingSegmentSpeed.braking(settings, braking);
        measuredSpeed = actual;
        var elapsed = time - previousTime;
        previousTime = time;
        // Only steps in (0, 0.25] count; e.g. 10.00 then 10.05 gives dt 0.05, but a next call at
        // 10.50 gives 0.45, so dt is 0 and reference motion resets.
        dt = Double.isFinite(elapsed) && elapsed > 0 && elapsed <= 0.25 ? elapsed : 0;
        if (!Double.isFinite(elapsed) || elapsed < 0 || elapsed > 0.25) referenceMotion.reset();
        // Time running backwards clears the retry wait so an arc may be admitted at once.
        if (elapsed < 0) arcRetryTime = Double.NaN;
        var movedTarget = plannedTarget != null && plannedTarget.distance(target) > 0.75;
        // Checked only once a speed has been selected; a request change beyond max(1, 5%)
        // invalidates the arc like a moved target.
        var changedTarget = Double.isFinite(selectedSpeed) && Math.abs(requested - speedRequest) > Math.max(1, requested * 0.05);
        if (movedTarget || changedTarget) {
            waypointArc = null;
            arcRetryTime = Double.NaN;
        }
        // The extra flag tells the arc a time discontinuity occurred; a failed update drops it and
        // delays readmission by 2 s.
        if (waypointArc != null && !waypointArc.update(settings, position, forward, measuredVelocity, target, actual, Double.isFinite(commandedSpeed) ? commandedSpeed : actual, requested, braking, dt, Double.isFinite(elapsed) && (elapsed < 0 || elapsed > 0.25), measuredHeadingRate)) {
            waypointArc = null;
            arcRetryTime = time + 2.0;
        }
        // No arc is admitted during EXTEND; attempts are spaced at least 0.5 s apart whatever
        // admit returns.
        if (waypointArc == null && phase != Phase.EXTEND && (!Double.isFinite(arcRetryTime) || time >= arcRetryTime)) {
            waypointArc = FixedWingWaypointArc.admit(settings, position, forward, target, actual, Double.isFinite(commandedSpeed) ? commandedSpeed : actual, requested, braking);
            arcRetryTime = time + 0.5;
        }
        if (plannedTarget == null || plannedTarget.distance(target) > 0.75 || !Double.isFinite(selectedSpeed)
                || Math.abs(requested - speedRequest) > Math.max(1, requested * 0.05) || selectedSpeed < Math.min(requested, settings.performance().vr() * 1.05)) {
            selectedSpeed = FixedWingPointTurn.chooseSpeed(settings, position, forward, target, actual, requested, braking);
            speedRequest = requested;
        }
        // The arc's speed wins, FINAL uses the plain request, and otherwise the point-turn
        // selection is used.
        double desired = waypointArc != null ? waypointArc.speed() : phase == Phase.FINAL ? requested : selectedSpeed;
        var distance = Math.hypot(target.x - position.x, target.z - position.z);
        // Highest speed that braking can still reduce to arrivalLimit over the distance left after
        // the response delay; e.g. limit 10, braking 2, distance 100, actual 20, response 1 leaves
        // 60, so the ceiling is sqrt(100 + 240) ≈ 18.4.
        var ceiling = Math.sqrt(arrivalLimit * arrivalLimit + 2 * braking * Math.max(0, distance - Math.max(0, actual) * (1 + FixedWingSegmentSpeed.responseSeconds(settings))));
        desired = Math.min(desired, ceiling);
        // Creative configurations start from the measured speed, and others start at no less than
        // the request.
        if (!Double.isFinite(commandedSpeed)) commandedSpeed = FixedWingSegmentSpeed.configuredCreative(settings) ? Math.max(0, actual) : Math.max(requested, actual);
        var acceleration = FixedWingSegmentSpeed.acceleration(settings, Math.max(actual, commandedSpeed), braking);
        // On final with a lower arrival limit, the peak is capped to one reachable and still
        // brakeable over the distance.
        if (phase == Phase.FINAL && arrivalLimit < requested) desired = Math.min(desired, FixedWingSegmentSpeed.feasiblePeak(distance, actual, requested, arrivalLimit, acceleration, braking, 1 + FixedWingSegmentSpeed.responseSeconds(settings)));
        // Slews with acceleration or braking by direction, floored at min(requested, 1.05·vr); the
        // returned value never exceeds requested.
        commandedSpeed = Math.max(Math.min(requested, settings.performance().vr() * 1.05), FixedWingSegmentSpeed.slew(settings, commandedSpeed, desired, desired > commandedSpeed ? acceleration : braking, dt));
        return Math.min(requested, commandedSpeed);
    }

    public Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target, double speed, double captureRadius) {
        // Uses the commanded speed as the actual forward speed.
        return aim(settings, position, forward, target, speed, captureRadius, speed);
    }

    public Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target, double speed, double captureRadius, double actualForwardSpeed) {
        // Stored for reference's final-phase intercept rate.
        guidancePosition = new Vector3d(position); guidanceTarget = new Vector3d(target);
        if (plannedTarget == null || plannedTarget.distance(target) > 0.75) { phase = Phase.DIRECT; plannedTarget = new Vector3d(target); pointTurn = null; resetReference(); }
        Vector3d delta = new Vector3d(target).sub(position);
        double distance = Math.hypot(delta.x, delta.z);
        double planningActual = Math.max(measuredSpeed, actualForwardSpeed);
        double radius = FixedWingGuidance.turnRadius(settings, Math.max(speed, planningActual));
        double headingError = Math.abs(FixedWingGuidance.headingError(forward, delta));
        // At least 10, otherwise 3 s of travel.
        double lookahead = Math.max(10, speed * 3);
        // Climbs use the settings' limit; descents use a fixed 12°.
        double climbLimit = delta.y > 0 ? FixedWingGuidance.climbLimitRadians(settings, actualForwardSpeed) : Math.toRadians(12);
        // Outside FINAL, 0.75 s of travel is reserved; the result is never below 1.
        double availableDistance = Math.max(1, distance - (phase == Phase.FINAL ? 0 : speed * 0.75));
        // Height change is too large for the distance; e.g. distance 200 at speed 40 leaves 170,
        // and a 10° limit scaled to 9° allows about 26.9, so a 40 rise with a smaller capture
        // radius counts.
        boolean shortClimb = Math.abs(delta.y) > Math.max(captureRadius, availableDistance * Math.tan(climbLimit * (phase == Phase.FINAL ? 1 : 0.9)));
        boolean tightTurn = distance < 3 * radius && headingError > Math.toRadians(35);
        boolean creativeTurn = settings.directOrbit() != null && headingError > Math.toRadians(12);
        // True once the aircraft is past the target along finalCourse by more than the capture
        // radius.
        boolean passedFinal = phase == Phase.FINAL && new Vector3d(position).sub(target).dot(finalCourse) > captureRadius;
        // The arc takes priority unless a steep height change needs extension; a null aim drops it
        // and waits 2 s.
        if (waypointArc != null && !shortClimb && phase != Phase.EXTEND) {
            Vector3d aim = waypointArc.aim(settings, position, forward, measuredVelocity, actualForwardSpeed, captureRadius, dt, measuredHeadingRate);
            if (aim != null) { pointTurn = null; phase = Phase.TURN_IN; return aim; }
            waypointArc = null; arcRetryTime = previousTime + 2.0;
        } else if (shortClimb) waypointArc = null;
        // Length is |dy|/tan(max(3°, 0.7·limit)) + 2·speed; e.g. dy 40, limit 10°, speed 40 gives
        // 40/tan 7° ≈ 326 + 80 ≈ 406.
        if (phase != Phase.EXTEND && pointTurn == null && shortClimb) { phase = Phase.EXTEND; extensionStart = new Vector3d(position); extensionHeading = horizontal(forward); extensionLength = Math.abs(delta.y) / Math.tan(Math.max(Math.toRadians(3), climbLimit * 0.7)) + 2 * speed; }
        if (phase == Phase.EXTEND) {
            double along = new Vector3d(position).sub(extensionStart).dot(extensionHeading);
            // Recomputed from the current height difference, capped at the planned length and
            // never below 2·speed.
            double required = Math.min(extensionLength, Math.max(speed * 2, Math.abs(delta.y) / Math.tan(Math.max(Math.toRadians(3), climbLimit * 0.7)) + 2 * speed));
            // Allows leaving early once a little way along, the climb fits, the target is nearly
            // ahead and still far.
            boolean directAvailable = along > speed && !shortClimb && headingError < Math.toRadians(20) && distance > speed * 2;
            if (!directAvailable && (!(along >= required) || shortClimb)) {
                // Aims a lookahead ahead on the extension line, minus the cross-track offset, at
                // the target's height.
                Vector3d cross = new Vector3d(position).sub(extensionStart).fma(-along, extensionHeading); cross.y = 0;
                Vector3d aim = new Vector3d(position).fma(lookahead, extensionHeading).sub(cross); aim.y = target.y; return aim;
            }
            // Leaving EXTEND goes through TURN_IN, which forces a point turn below.
            phase = Phase.TURN_IN;
        }
        if (pointTurn == null && (tightTurn || creativeTurn || passedFinal || phase == Phase.TURN_IN)) { pointTurn = new FixedWingPointTurn(); phase = Phase.TURN_IN; }
        if (pointTurn != null) {
            Vector3d aim = pointTurn.aim(settings, position, forward, target, speed, planningActual, measuredVelocity, dt, measuredHeadingRate);
            // A null aim means the turn is complete, so FINAL starts along the current bearing.
            if (aim != null) return aim; pointTurn = null; phase = Phase.FINAL; finalCourse = horizontal(delta);
        }
        // Roughly aligned and outside the capture radius, flight goes straight to FINAL.
        if (phase != Phase.FINAL && headingError < Math.toRadians(12) && distance > captureRadius) { phase = Phase.FINAL; finalCourse = horizontal(delta); }
        if (phase == Phase.FINAL) return FixedWingWaypointGuidance.aim(position, target, finalCourse, speed, captureRadius);
        return new Vector3d(target);
    }

    private static Vector3d horizontal(Vector3d vector) {
        Vector3d result = new Vector3d(vector); result.y = 0;
        // A purely vertical input falls back to (0, 0, -1) instead of normalising a zero vector.
        return result.lengthSquared() < 1.0E-12 ? result.set(0, 0, -1) : result.normalize();
    }
}
