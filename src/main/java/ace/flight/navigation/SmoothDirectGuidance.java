/*
 * Steers a vehicle toward a target, one sample per update call, and returns a direction and a
 * speed limit. Each call may first reset the plan when the target or cruise altitude changes, time
 * jumps or runs backward, or the position leaps. While a cruise altitude is still out of reach it
 * climbs along the departure heading. After that it tracks a SmoothDirectPath by projecting onto
 * it and aiming at a look-ahead point, and rebuilds the path when it drifts, stalls or the turn
 * radius changes. Speed caps from the path, curvature, heading alignment and climb are combined,
 * then slew-limited into plannedSpeed. State is kept between calls, and results are handed out as
 * copies.
 */
package ace.flight.navigation;

import java.util.Optional;

import org.joml.Vector3d;

/** Guidance toward a destination: path following with speed limits, and a climbing phase toward a cruise altitude. */
public final class SmoothDirectGuidance {

    public record Output(
            Vector3d direction,
            double remaining,
            double speedLimit,
            boolean reached,
            String phase,
            double crossTrackError,
            int replans,
            double requestedSpeed,
            double pathSpeedLimit,
            double lookAhead,
            double turnRadius,
            FollowHeadingGuidance.Motion turnMotion
    ) {}

    private static final double HEIGHT_TOLERANCE = 0.1;
    private static final double SPEED_SLEW = 10.0;

    /**
     * Target of the current plan; null until the first update, which always starts a plan.
     */
    private Vector3d destination;
    /**
     * Position where the current plan started. Its height tells the climb which side of the cruise
     * altitude it began on.
     */
    private Vector3d origin;
    private Vector3d departure;
    private Vector3d previousPosition;
    private Optional<Double> altitude = Optional.empty();
    private SmoothDirectPath path;
    private FollowHeadingGuidance heading = new FollowHeadingGuidance();
    /**
     * Arc length along path of the vehicle's projection; previewCursor is the arc length of the
     * last look-ahead point.
     */
    private double cursor;
    private double previewCursor;
    /**
     * Seconds spent barely moving while off the path; reset whenever progress resumes or the path
     * is rebuilt.
     */
    private double stalledTime;
    /**
     * Slew-limited speed that becomes the output limit; NaN only until the first plan sets it from
     * the current speed.
     */
    private double plannedSpeed = Double.NaN;
    /**
     * Sample time of the previous call; NaN before the first call, so the first dt defaults to
     * 0.05.
     */
    private double lastTime = Double.NaN;
    private boolean climbing;
    private int replans;
    private Output output;

    public SmoothDirectGuidance() {}

    /**
     * The vectors and heading guidance are duplicated, but path and altitude are the same
     * references as in previous.
     */
    public SmoothDirectGuidance(SmoothDirectGuidance previous) {
        this.destination = copy(previous.destination);
        this.origin = copy(previous.origin);
        this.departure = copy(previous.departure);
        this.previousPosition = copy(previous.previousPosition);
        this.altitude = previous.altitude;
        this.path = previous.path;
        this.heading = new FollowHeadingGuidance(previous.heading);
        this.cursor = previous.cursor;
        this.previewCursor = previous.previewCursor;
        this.stalledTime = previous.stalledTime;
        this.lastTime = previous.lastTime;
        this.climbing = previous.climbing;
        this.plannedSpeed = previous.plannedSpeed;
        this.replans = previous.replans;
        this.output = previous.output == null ? null : copy(previous.output);
    }

    public Output update(
            Vector3d target,
            Optional<Double> cruiseAltitude,
            Vector3d position,
            Vector3d velocity,
            Vector3d forward,
            double time,
            double maximumSpeed,
            double tolerance,
            FollowHeadingGuidance.Limits limits
    ) {
        // Treats the maximum speed as the cruise speed when no separate cruise speed is given.
        return update(target, cruiseAltitude, position, velocity, forward, time,
                maximumSpeed, maximumSpeed, tolerance, limits);
    }

    public Output update(
            Vector3d target,
            Optional<Double> cruiseAltitude,
            Vector3d position,
            Vector3d velocity,
            Vector3d forward,
            double time,
            double maximumSpeed,
            double cruiseSpeed,
            double tolerance,
            FollowHeadingGuidance.Limits limits
    ) {
        if (!Double.isFinite(cruiseSpeed) || cruiseSpeed < 0.0) {
            throw new IllegalArgumentException("invalid_smooth_cruise_speed");
        }
        if (!target.isFinite() || !position.isFinite() || !velocity.isFinite() || !forward.isFinite()
                || !Double.isFinite(time) || !Double.isFinite(maximumSpeed) || maximumSpeed < 0.0
                || !Double.isFinite(tolerance) || tolerance <= 0.0) {
            throw new IllegalArgumentException("invalid_smooth_sample");
        }
        // Without limits the path has no turn radius. The transition length is at least 2, for
        // example cruise 10 gives 5 and cruise 2 gives 2.
        double turnRadius = limits == null ? 0.0 : limits.planningRadius(cruiseSpeed);
        double transition = Math.max(2.0, cruiseSpeed * 0.5);
        boolean newDestination = destination == null || destination.distance(target) > tolerance
                || !altitude.equals(cruiseAltitude);
        // A backward step or a gap over one second means the stored cursor and speed no longer
        // describe the vehicle.
        boolean discontinuous = Double.isFinite(lastTime) && (time < lastTime || time - lastTime > 1.0);
        double dt = Double.isFinite(lastTime) ? Math.max(0.0, time - lastTime) : 0.05;
        // The jump threshold is the larger of 16 and four sample steps at top speed. At max speed
        // 20 and dt 0.05 that is 20 × 0.05 × 4 = 4, so 16 applies. At speed 100 and dt 0.1 it is
        // 40.
        boolean teleported = previousPosition != null && position.distance(previousPosition)
                > Math.max(16.0, Math.max(maximumSpeed, velocity.length()) * Math.max(0.05, dt) * 4.0);
        if (newDestination || discontinuous || teleported) {
            // Only re-planning counts as a replan, not the first plan.
            if (destination != null) replans++;
            destination = new Vector3d(target);
            altitude = cruiseAltitude;
            origin = new Vector3d(position);
            // With a cruise altitude the plan departs along forward. Otherwise it uses velocity
            // when speed exceeds 0.5 (squared length over 0.25), else forward.
            departure = SmoothDirectPath.unit(cruiseAltitude.isPresent() ? forward
                            : velocity.lengthSquared() > 0.25 ? velocity : forward, forward);
            climbing = altitude.isPresent() && Math.abs(position.y - altitude.get()) > HEIGHT_TOLERANCE;
            path = null;
            stalledTime = 0.0;
            previewCursor = 0.0;
            cursor = 0.0;
            plannedSpeed = Math.min(maximumSpeed, velocity.length());
            // Clearing previousPosition makes the first tracking step see zero movement and skip
            // the swept capture.
            previousPosition = null;
            heading.reset();
            output = null;
        }
        // A repeated sample time returns the stored result unchanged. Because a reset clears
        // output, a reset sample is always computed afresh.
        if (time == lastTime && output != null) return copy(output);
        // The climb ends within 0.1 of the altitude, or once the vehicle has crossed it. Example:
        // origin y 50, altitude 100, y 101 gives 1 × -50 < 0.
        if (climbing && (Math.abs(position.y - altitude.get()) <= HEIGHT_TOLERANCE
                || (position.y - altitude.get()) * (origin.y - altitude.get()) <= 0.0)) {
            climbing = false;
            // Levels the departure heading. The horizontal bearing to the destination is passed as
            // the alternative direction when the departure has no horizontal part.
            Vector3d level = SmoothDirectPath.unit(new Vector3d(departure.x, 0.0, departure.z),
                    new Vector3d(destination.x - position.x, 0.0, destination.z - position.z));
            path = new SmoothDirectPath(position, level, destination, altitude, turnRadius, transition);
            stalledTime = 0.0;
            previewCursor = 0.0;
            cursor = 0.0;
        }

        Vector3d direction;
        double remaining;
        double crossTrack = 0.0;
        double limit = maximumSpeed;
        double pathLimit = maximumSpeed;
        double lookAhead = 0.0;
        boolean reached = false;
        if (climbing) {
            Vector3d horizontal = new Vector3d(departure.x, 0.0, departure.z);
            if (horizontal.lengthSquared() > 1.0e-6) horizontal.normalize();
            double verticalError = Math.abs(altitude.get() - position.y);
            double heightTime = heightResponseTime(limits, forward);
            // The slope grows with the height still to gain. At error 10, speed 10 and height time
            // 1 it is 10 / 10 = 1, a 45° climb, and at error 5 it is 0.5. The sign follows the
            // side of the altitude where the plan began.
            double slope = Math.min(1.0, verticalError / Math.max(2.0, velocity.length() * heightTime));
            direction = horizontal.add(0.0, Math.copySign(slope, altitude.get() - origin.y), 0.0).normalize();
            remaining = verticalError + position.distance(destination);
        } else {
            // Rebuilds when the planning radius moves by more than 5% or 0.01. A radius of 20
            // tolerates 1.0, so 21.5 triggers a rebuild.
            if (path != null && Math.abs(path.turnRadius() - turnRadius) > Math.max(0.01, path.turnRadius() * 0.05)) {
                path = new SmoothDirectPath(position, SmoothDirectPath.unit(velocity, forward), destination,
                        altitude, turnRadius, transition);
                stalledTime = 0.0;
                previewCursor = 0.0;
                cursor = 0.0;
                replans++;
            }
            if (path == null) {
                path = new SmoothDirectPath(position, departure, destination, altitude, turnRadius, transition);
            }
            double movement = previousPosition == null ? 0.0 : position.distance(previousPosition);
            // The search window spans twice the last step plus 0.5, at least 2, around the old
            // cursor. It reaches at least to the preview point so the projection cannot jump back
            // along the path.
            double activeDistance = Math.max(2.0, movement * 2.0 + 0.5);
            cursor = path.project(position, cursor - activeDistance,
                    Math.max(cursor + activeDistance, previewCursor));
            crossTrack = position.distance(path.at(cursor));
            // Stalling means moving under 0.1 units per second of elapsed time while more than
            // max(1.5, tolerance) off the path.
            stalledTime = movement < 0.1 * dt && crossTrack > Math.max(1.5, tolerance)
                    ? stalledTime + dt : 0.0;
            Vector3d turn = FollowHeadingGuidance.rotation(forward, path.tangent(cursor));
            // Allows time for a half turn at the achievable rate, at least 4 s. A rate of 0.5
            // rad/s allows about 6.3 s.
            double legitimateStop = limits == null ? 4.0
                    : Math.max(4.0, Math.PI / Math.max(0.1, limits.rateAlong(turn)));
            // Re-plans from the current position and motion once off the path by more than max(8,
            // twice the speed), or stalled longer than allowed.
            if (crossTrack > Math.max(8.0, velocity.length() * 2.0) || stalledTime > legitimateStop) {
                path = new SmoothDirectPath(position, SmoothDirectPath.unit(velocity, forward), destination,
                        altitude, turnRadius, transition);
                stalledTime = 0.0;
                previewCursor = 0.0;
                cursor = 0.0;
                crossTrack = 0.0;
                replans++;
            }
            remaining = path.length() - cursor + crossTrack;
            // Look-ahead scales with speed. At speed 10 and response 0.5 the factor is 1.5, giving
            // 15. A remaining distance of 20 then caps it at max(4, 6) = 6.
            lookAhead = Math.max(4.0, Math.max(velocity.length(), plannedSpeed)
                    * (limits == null ? 0.75 : Math.max(0.75, limits.responseTime() * 2.0 + 0.5)));
            lookAhead = Math.min(lookAhead, Math.max(4.0, remaining * 0.3));
            previewCursor = Math.min(path.length(), cursor + lookAhead);
            Vector3d lookAheadPoint = path.at(previewCursor);
            // Testing the swept segment catches a target passed between samples that neither
            // endpoint is within tolerance of.
            reached = sweptCapture(previousPosition, position, destination, tolerance);
            direction = SmoothDirectPath.unit(lookAheadPoint.sub(position), path.tangent(cursor));
            // A tangent ahead by the lead distance, plus the offset back to the path divided by
            // the look-ahead, replaces the plain aim. An offset of 2 with a look-ahead of 10 adds
            // 0.2.
            if (path.turnRadius() > 0.0) {
                double lead = velocity.length() * (0.2 + limits.responseTime());
                Vector3d correction = path.at(cursor).sub(position).div(lookAhead);
                direction = SmoothDirectPath.unit(path.tangent(Math.min(path.length(), cursor + lead))
                        .add(correction), direction);
            }
            if (reached) direction = path.tangent(path.length());

            if (limits != null) {
                pathLimit = path.speedLimit(cursor, maximumSpeed, limits, SPEED_SLEW,
                        0.5 + limits.responseTime() * 2.0);
                limit = Math.min(limit, pathLimit);
            }
        }

        FollowHeadingGuidance.Motion turnMotion = FollowHeadingGuidance.Motion.ZERO;
        if (limits != null) {
            Vector3d turn = FollowHeadingGuidance.rotation(limits.forward(), direction);
            // Curvature of the arc needed to reach the steering direction caps the speed.
            double curvatureDistance = Math.max(4.0, lookAhead);
            double curvature = 2.0 * Math.sin(Math.min(Math.PI / 2.0, turn.length())) / curvatureDistance;
            if (curvature > 1.0e-6) {
                double turnAuthority = limits.rateAlong(turn);
                limit = Math.min(limit, 0.7 * turnAuthority / curvature);
            }
            // Facing away from the steering direction stops the vehicle. A dot product of 0.5
            // allows 25% of the maximum speed.
            double headingAlignment = Math.clamp(limits.forward().dot(direction), 0.0, 1.0);
            limit = Math.min(limit, maximumSpeed * headingAlignment * headingAlignment);
            FollowHeadingGuidance.Output turned = heading.updateRecovering(
                    direction, limits, Math.min(0.1, dt));
            direction = turned.direction();
            turnMotion = turned.motion();
        }
        // Caps speed so the height error is closed within the height response time. Error 10,
        // height time 1 and |direction.y| 0.5 give 20. The 0.05 floor keeps a near-level direction
        // from allowing unbounded speed.
        if (climbing) {
            double slopeFraction = Math.max(0.05, Math.abs(direction.y));
            limit = Math.min(limit, Math.abs(altitude.get() - position.y)
                    / (heightResponseTime(limits, forward) * slopeFraction));
        }
        double requestedSpeed = limit;
        // Changes planned speed by at most 10 per second, with dt capped at 0.1. At dt 0.05 one
        // step moves it at most 0.5 toward the request.
        plannedSpeed += Math.clamp(requestedSpeed - plannedSpeed,
                -SPEED_SLEW * Math.min(0.1, dt), SPEED_SLEW * Math.min(0.1, dt));
        plannedSpeed = Math.clamp(plannedSpeed, 0.0, maximumSpeed);
        limit = plannedSpeed;

        previousPosition = new Vector3d(position);
        lastTime = time;
        output = new Output(direction, remaining, limit, reached, climbing ? "climbing" : "tracking",
                crossTrack, replans, requestedSpeed, pathLimit, lookAhead,
                path == null ? turnRadius : path.turnRadius(), turnMotion);
        // Returning a copy keeps callers from changing the stored output that repeated sample
        // times give back.
        return copy(output);
    }

    /**
     * Adds 0.75 s and the response time to the time needed to pitch forward to level at the
     * achievable rate. Without limits this is 0.75 s.
     */
    private static double heightResponseTime(
            FollowHeadingGuidance.Limits limits, Vector3d forward) {
        if (limits == null) return 0.75;
        Vector3d current = SmoothDirectPath.unit(new Vector3d(forward.x, 0.0, forward.z),
                new Vector3d(1.0, 0.0, 0.0));
        Vector3d pitch = FollowHeadingGuidance.rotation(forward, current);
        double reorientation = pitch.length() < 1.0e-6 ? 0.0
                : pitch.length() / Math.max(0.1, limits.rateAlong(pitch));
        return 0.75 + limits.responseTime() + reorientation;
    }

    /**
     * Finds the point on the segment from previous to position nearest the target. Example: from
     * (0,0,0) to (10,0,0), target (5,1,0), radius 2 gives fraction 0.5, point (5,0,0) and distance
     * 1, so true. A zero-length step tests only the current position.
     */
    public static boolean sweptCapture(Vector3d previous, Vector3d position, Vector3d target, double radius) {
        if (position.distanceSquared(target) <= radius * radius) return true;
        if (previous == null) return false;
        Vector3d segment = new Vector3d(position).sub(previous);
        if (segment.lengthSquared() < 1.0e-12) return false;
        double fraction = Math.clamp(new Vector3d(target).sub(previous).dot(segment) / segment.lengthSquared(), 0.0, 1.0);
        return new Vector3d(previous).fma(fraction, segment).distanceSquared(target) <= radius * radius;
    }

    private static Vector3d copy(Vector3d value) {
        return value == null ? null : new Vector3d(value);
    }

    /**
     * The direction vector is duplicated. The other fields are primitives, a String, and
     * turnMotion, which is passed on as the same reference.
     */
    private static Output copy(Output value) {
        return new Output(new Vector3d(value.direction), value.remaining, value.speedLimit, value.reached,
                value.phase, value.crossTrackError, value.replans, value.requestedSpeed,
                value.pathSpeedLimit, value.lookAhead, value.turnRadius, value.turnMotion);
    }
}
