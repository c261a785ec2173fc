/*
 * Builds a path out of successive reference target positions and produces a velocity command that
 * keeps a vehicle moving along that path. Each update checks the sample and resets the history
 * when the target jumps, the clock stalls or skips, or the mode changes. Otherwise it appends the
 * target as an arc-length point and estimates target speed from a short window of timestamped
 * observations. It then projects the vehicle onto the path to move a cursor, tests whether the
 * vehicle has joined the path, and sends control to one of three modes: plain velocity tracking,
 * nose-steered tracking under turn limits, or fixed-wing look-ahead steering. The points,
 * observations, cursor, join flag and command carry over between calls, so calls must come in
 * increasing time within MAX_SAMPLE_GAP of each other.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import org.joml.Vector3d;

/**
 * Follow controller that tracks the path traced by observed reference samples.
 * Stationary position updates retain the last measured motion and do not renew its
 * time confidence. Fixed-wing operation steers by position toward a look-ahead point
 * along the observed path, with speed driven by the along-path error, and reports a
 * catch-up factor of 1.
 */
public final class FollowTrajectoryGuidance {
    /**
     * Upper bound on stored path points; the oldest points are dropped first when it is exceeded.
     */
    public static final int MAX_POINTS = 4_096;
    /**
     * Upper bound on the arc length between the oldest and newest point; trimming by this rule
     * always leaves at least two points.
     */
    public static final double MAX_HISTORY_LENGTH = 8_192.0;
    /**
     * A time step longer than this seconds, or one that is zero or negative, counts as a
     * discontinuity and restarts the path.
     */
    public static final double MAX_SAMPLE_GAP = 1.0;
    /**
     * Speed cap while approaching the path before joining, and the largest backward speed the
     * plain mode may request.
     */
    private static final double JOIN_SPEED = 5.0;
    /**
     * Proportional gain that turns a position error in metres into a corrective velocity.
     */
    private static final double POSITION_GAIN = 1.5;
    /**
     * Target moves shorter than this are not appended, so every segment has positive length and
     * the divisions by segment length in project and at stay finite.
     */
    private static final double MIN_POINT_DISTANCE = 0.05;

    /**
     * Path vertex; s is the cumulative arc length from the first point ever added since the last
     * reset, so it rises strictly along the list.
     */
    private record Point(double s, double x, double y, double z) {
        Vector3d position() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * Timestamped target position, stored only when the target actually moved, used to estimate
     * target speed.
     */
    private record Observation(double time, double x, double y, double z) {
        Vector3d position() {
            return new Vector3d(x, y, z);
        }
    }

    private record FixedWingPreview(double lookAheadDistance, double captureRadius) {}

    /**
     * Per-update diagnostics; some slots repeat a value in a given mode, for example alongDistance
     * and distanceError are the same remaining arc length.
     */
    public record Telemetry(
        String phase, int points, double targetSpeed, double alongDistance,
        double distanceError, double crossTrackError, double trackingError, int resets,
        double requestedSpeed, double axisLimitedSpeed, double commandSpeed,
        double responseRate, double lookAhead, double turnSpeedLimit,
        double catchupFactor, double headingError,
        double sampleAge, double sampleInterval, double motionConfidence, double timeAlignedDistance,
        double steeringDistance, double coordinatedSpeedLimit
    ) {}

    public record Output(
        Vector3d velocity,
        Vector3d reference,
        Vector3d direction,
        Telemetry telemetry,
        FollowHeadingGuidance.Motion turnMotion
    ) {}

    /**
     * Path history, oldest first, with strictly increasing s.
     */
    private final ArrayList<Point> points = new ArrayList<>();
    private final ArrayList<Observation> observations = new ArrayList<>();
    /**
     * NaN until the first update, which makes the first step use a nominal dt of 0.05.
     */
    private double lastTime = Double.NaN;
    /**
     * Arc length of the vehicle's projection onto the path; it moves only within a search window
     * around its last value.
     */
    private double cursor;
    private double targetSpeed;
    /**
     * Time of the last sample in which the target moved; stationary samples leave it unchanged,
     * which lets speed estimates decay.
     */
    private double lastMotionTime;
    /**
     * Smoothed interval between moving samples, seeded at 0.05 s.
     */
    private double samplePeriod = 0.05;
    private double motionSpeed;
    private double horizontalMotionSpeed;
    private Vector3d lastTarget;
    private Vector3d lastPosition;
    /**
     * Smoothed velocity command kept between plain-mode updates; reset seeds it with the vehicle's
     * actual velocity.
     */
    private Vector3d command = new Vector3d();
    private boolean joined;
    private boolean docking;
    /**
     * Mode of the previous update; a switch into or out of fixed-wing mode counts as a
     * discontinuity.
     */
    private boolean lastFixedWing;
    /**
     * NaN means the nose-axis speed is re-seeded from the actual velocity on the next forward
     * update.
     */
    private double forwardSpeed = Double.NaN;
    /**
     * Arc length of the last captured reversal vertex; forward and fixed-wing projection may not
     * move the cursor back past it.
     */
    private double reversalFloor;
    private int resets;
    private String joinReason = "acquiring";
    /**
     * Cached result returned again when the same timestamp is repeated in the same mode.
     */
    private Output lastOutput;
    private FollowHeadingGuidance heading = new FollowHeadingGuidance();

    public FollowTrajectoryGuidance() {
    }

    /** Create an isolated guidance whose current plan and controller state are copied. */
    public FollowTrajectoryGuidance(FollowTrajectoryGuidance previous) {
        // The point and observation records hold only final doubles, so the new lists can share
        // them; the vectors are copied below so the two guidances stay independent.
        this.heading = new FollowHeadingGuidance(previous.heading);
        this.points.addAll(previous.points);
        this.observations.addAll(previous.observations);
        this.lastTime = previous.lastTime;
        this.cursor = previous.cursor;
        this.targetSpeed = previous.targetSpeed;
        this.lastMotionTime = previous.lastMotionTime;
        this.samplePeriod = previous.samplePeriod;
        this.motionSpeed = previous.motionSpeed;
        this.horizontalMotionSpeed = previous.horizontalMotionSpeed;
        this.lastTarget = previous.lastTarget == null ? null : new Vector3d(previous.lastTarget);
        this.lastPosition = previous.lastPosition == null ? null : new Vector3d(previous.lastPosition);
        this.command.set(previous.command);
        this.joined = previous.joined;
        this.resets = previous.resets;
        this.docking = previous.docking;
        this.forwardSpeed = previous.forwardSpeed;
        this.reversalFloor = previous.reversalFloor;
        this.lastFixedWing = previous.lastFixedWing;
        this.joinReason = previous.joinReason;
        if (previous.lastOutput != null) this.lastOutput = copy(previous.lastOutput);
    }

    /**
     * Copies the three vectors so a caller that changes the returned vectors cannot change the
     * cached output; the telemetry and motion references are shared.
     */
    private static Output copy(Output o) {
        return new Output(
            new Vector3d(o.velocity), new Vector3d(o.reference),
            new Vector3d(o.direction), o.telemetry, o.turnMotion
        );
    }

    /** Horizontal share of the current target speed. */
    public double horizontalTargetSpeed() {
        // Scales the measured horizontal speed by the same decay ratio that was applied to
        // targetSpeed; for example motionSpeed 4, horizontal 3 and targetSpeed 2 give 1.5.
        return motionSpeed > 0.0 ? horizontalMotionSpeed * (targetSpeed / motionSpeed) : 0.0;
    }

    public Output update(
        Vector3d target, Vector3d position, Vector3d actualVelocity, double time, double maximumSpeed,
        UnaryOperator<Vector3d> limitWorld
    ) {
        // Uses a response rate of 5 per second in every direction.
        return update(target, position, actualVelocity, time, maximumSpeed, limitWorld,
            direction -> 5.0);
    }

    /** @param responseRateWorld maps a world direction to its nonnegative response rate in 1/s. */
    public Output update(Vector3d target, Vector3d position, Vector3d actualVelocity, double time,
        double maximumSpeed, UnaryOperator<Vector3d> limitWorld,
        ToDoubleFunction<Vector3d> responseRateWorld
    ) {
        return update(target, position, actualVelocity, time, maximumSpeed, limitWorld, responseRateWorld, null);
    }

    /** @param turnLimits when present, the vehicle steers along its nose within these turn limits. */
    public Output update(Vector3d target, Vector3d position, Vector3d actualVelocity, double time,
        double maximumSpeed, UnaryOperator<Vector3d> limitWorld,
        ToDoubleFunction<Vector3d> responseRateWorld, FollowHeadingGuidance.Limits turnLimits
    ) {
        return update(target, position, actualVelocity, time, maximumSpeed, limitWorld,
            responseRateWorld, turnLimits, null);
    }

    /**
     * Update the fixed-wing follow guidance for the sampled reference motion.
     *
     * @param lookAheadDistance nonnegative steering look-ahead distance along the path
     * @param captureRadius nonnegative acceptance radius used to join the path and capture reversal vertices
     */
    public Output updateFixedWing(Vector3d target, Vector3d position, Vector3d actualVelocity,
        double time, double maximumSpeed, double lookAheadDistance, double captureRadius
    ) {
        if (!Double.isFinite(lookAheadDistance) || lookAheadDistance < 0.0
            || !Double.isFinite(captureRadius) || captureRadius < 0.0)
            throw new IllegalArgumentException("invalid_fixed_wing_follow_preview");
        // The fixed-wing branch reads neither the world limiter nor the response rate, so a
        // neutral limiter and a zero rate are passed.
        return update(target, position, actualVelocity, time, maximumSpeed, UnaryOperator.identity(),
            direction -> 0.0, null,
            new FixedWingPreview(lookAheadDistance, captureRadius));
    }

    private Output update(Vector3d target, Vector3d position, Vector3d actualVelocity, double time,
        double maximumSpeed, UnaryOperator<Vector3d> limitWorld,
        ToDoubleFunction<Vector3d> responseRateWorld, FollowHeadingGuidance.Limits turnLimits,
        FixedWingPreview fixedWing
    ) {
        // A zero maximum speed is allowed and produces zero-speed commands.
        if (!target.isFinite() || !position.isFinite() || !actualVelocity.isFinite()
            || !Double.isFinite(time) || !Double.isFinite(maximumSpeed) || maximumSpeed < 0.0)
            throw new IllegalArgumentException("invalid_follow_sample");
        // A repeated timestamp in the same mode returns the cached result without changing any
        // state. A mode change falls through and is then treated as a discontinuity.
        if (time == lastTime && lastOutput != null && lastFixedWing == (fixedWing != null)) return copy(lastOutput);
        // Arc length of the path end before this sample; the cursor may later jump to the new end
        // if it was sitting at this tail.
        double previousTail = points.isEmpty() ? 0.0 : points.getLast().s;
        double dt = Double.isNaN(lastTime) ? 0.05 : time - lastTime;
        // Jump threshold example: maximumSpeed 10, dt 0.05 and 0.5 s since the last motion give
        // max(100, 40) × max(0.05, 0.5) = 50 m, which is above the 8 m floor.
        boolean discontinuity = lastTarget != null && (lastFixedWing != (fixedWing != null)
            || dt <= 0.0 || dt > MAX_SAMPLE_GAP
            || target.distance(lastTarget) > Math.max(8.0,
            Math.max(100.0, maximumSpeed * 4.0) * Math.max(dt, Math.min(1.0, time - lastMotionTime))));
        // The first call, when the path is empty, and any discontinuity both take the reset
        // branch.
        if (!points.isEmpty() && !discontinuity) {
            if (target.distance(observations.getLast().position()) > 1.0e-4) {
                // Measured from the last moving sample, so samples where the target stands still
                // lengthen the period.
                double period = time - lastMotionTime;
                // The first period is taken as measured; later periods feed an average that gives
                // each new period a weight of 0.2.
                samplePeriod = observations.size() == 1 ? period : 0.8 * samplePeriod + 0.2 * period;
                observations.add(new Observation(time, target.x, target.y, target.z));
                // Drops the oldest observation while the next one is also at least 0.3 s old, so
                // the window starts at the newest sample that is 0.3 s old or older and keeps at
                // least two entries.
                while (observations.size() > 2 && observations.get(1).time <= time - 0.3)
                    observations.removeFirst();
                Observation first = observations.getFirst();
                double travelled = 0.0;
                double horizontalTravelled = 0.0;
                for (int i = 1; i < observations.size(); i++) {
                    Observation current = observations.get(i);
                    Observation previous = observations.get(i - 1);
                    travelled += current.position().distance(previous.position());
                    // The horizontal distance uses x and z and leaves out y.
                    horizontalTravelled += Math.hypot(current.x - previous.x, current.z - previous.z);
                }
                // Speed is path length over window duration, with a 1 ms floor on the duration;
                // for example 1.2 m covered in 0.3 s gives 4 m/s.
                motionSpeed = travelled / Math.max(0.001, time - first.time);
                horizontalMotionSpeed = horizontalTravelled / Math.max(0.001, time - first.time);
                lastMotionTime = time;
            }
            double quiet = time - lastMotionTime;
            // Hold time is three sample periods, clamped to between 0.35 and 2.5 s; decay starts
            // only after it.
            double hold = Math.max(0.35, Math.min(2.5, 3.0 * samplePeriod));
            // Example: a hold of 0.35 s and 0.55 s without motion give exp(-1), about 0.37 ×
            // motionSpeed.
            targetSpeed = motionSpeed * Math.exp(-Math.max(0.0, quiet - hold) / 0.2);
            // Forward and fixed-wing modes use motionConfidence in place of the hold-and-decay
            // rule.
            if (turnLimits != null || fixedWing != null) targetSpeed = motionSpeed * motionConfidence(time);
            if (targetSpeed < 0.05) targetSpeed = 0.0;
            Point end = points.getLast();
            double step = target.distance(end.position());
            // Arc length grows by the straight-line step, so s is the length of the polyline.
            if (step >= MIN_POINT_DISTANCE)
                points.add(new Point(end.s + step, target.x, target.y, target.z));
        } else {
            reset(target, position, actualVelocity, time, discontinuity ? "target_discontinuity" : "acquiring");
            // After a reset the displacement test below uses the nominal step.
            dt = 0.05;
        }

        lastTime = time;
        lastTarget = new Vector3d(target);
        lastFixedWing = fixedWing != null;
        // Trimming can drop the part of the path where the cursor was, which is handled just
        // below.
        while (points.size() > MAX_POINTS
            || (points.size() > 2
                && points.getLast().s - points.getFirst().s > MAX_HISTORY_LENGTH))
            points.removeFirst();
        // The cursor fell off the trimmed history, so the vehicle is unjoined and restarts from
        // the oldest point.
        if (cursor < points.getFirst().s) {
            heading.reset();
            forwardSpeed = Double.NaN;
            docking = false;
            joined = false;
            cursor = points.getFirst().s;
            joinReason = "history_lost";
            resets++;
        }
        Point start = points.getFirst();
        Point end = points.getLast();
        // The target's arc length includes its gap from the last point when that gap was too short
        // to append.
        double referenceS = end.s + target.distance(end.position());
        Vector3d reference = new Vector3d(target);
        Vector3d previousPosition = lastPosition;
        // Distance the vehicle moved since the last update, used to spot teleports and to size the
        // projection window.
        double displacement = lastPosition == null ? 0.0 : position.distance(lastPosition);
        lastPosition = new Vector3d(position);
        // In fixed-wing mode a jump also stops the swept capture test from using the stale
        // previous position, even before joining; for example maximumSpeed 10 and dt 0.05 still
        // give the 8 m floor.
        boolean vehicleDisplacement = fixedWing != null
            && displacement > Math.max(8.0, maximumSpeed * Math.max(0.05, dt) * 4.0);
        // A jump while joined unjoins the vehicle and clears the heading and forward-speed state.
        if (joined && displacement > Math.max(8.0, maximumSpeed * Math.max(0.05, dt) * 4.0)) {
            heading.reset();
            forwardSpeed = Double.NaN;
            docking = false;
            joined = false;
            joinReason = "vehicle_displacement";
            resets++;
            vehicleDisplacement = true;
        }

        if (!joined) {
            var joinCenter = at(cursor);
            // Plain and forward modes join within 0.75 m of the cursor point; fixed-wing mode also
            // counts a pass through the capture radius during the last step.
            if (fixedWing == null ? position.distance(joinCenter) <= 0.75
                : captured(joinCenter, position, vehicleDisplacement ? null : previousPosition,
                fixedWing.captureRadius)) {
                joined = true;
            }
        }
        if (joined) {
            // Window is 1.5 × displacement + 0.1, clamped to between 0.3 and 8; for example a 0.5
            // m move gives 0.85 m.
            double window = Math.max(0.3, Math.min(8.0, displacement * 1.5 + 0.1));
            double high = Math.min(end.s, cursor + window);
            // When the cursor was at the old tail and the path grew, the upper bound reaches the
            // new end so the cursor can keep up with a fast target.
            if ((turnLimits != null || fixedWing != null) && !discontinuity
                && cursor >= previousTail - 1.0e-8 && end.s > previousTail)
                high = end.s;
            // Forward and fixed-wing modes also keep the cursor at or after the reversal floor, so
            // projection cannot slide back across a fold in the path.
            double low = Math.max(Math.max(start.s,
                turnLimits == null && fixedWing == null ? start.s : reversalFloor), cursor - window);
            cursor = project(position, low, high);
        }

        if (joined && turnLimits != null) {
            // Only interior vertices can be reversals, and only those within 0.25 m of path ahead
            // of the cursor are checked. There is no break, so a later vertex that also qualifies
            // overrides an earlier one.
            for (int i = 1; i < points.size() - 1; i++) {
                Point vertex = points.get(i);
                if (vertex.s < cursor) continue;
                if (vertex.s - cursor > 0.25) break;
                if (position.distance(vertex.position()) < 0.25 && isReversal(i)) {
                    cursor = vertex.s;
                    reversalFloor = vertex.s;
                }
            }
        }

        Vector3d closest = at(cursor);
        double crossTrack = position.distance(closest);
        if (fixedWing != null) return updateFixedWingPreview(position, previousPosition,
            actualVelocity, reference, referenceS, closest, crossTrack, maximumSpeed, fixedWing,
            vehicleDisplacement);
        if (turnLimits != null) return updateForward(position, actualVelocity, reference, referenceS,
            closest, crossTrack, dt, maximumSpeed, limitWorld, responseRateWorld, turnLimits);
        // Plain mode clears the forward and fixed-wing state, including the reversal floor.
        forwardSpeed = Double.NaN;
        docking = false;
        reversalFloor = start.s;
        double lookAhead = 0.0;
        double turnSpeedLimit = maximumSpeed;
        double catchupFactor = 1.0;
        double headingError = 0.0;

        Vector3d desired;
        Vector3d direction;
        String phase;
        if (!joined) {
            // Before joining, proportional steering toward the cursor point, capped at the join
            // speed.
            desired = at(cursor).sub(position).mul(POSITION_GAIN);
            cap(desired, Math.min(JOIN_SPEED, maximumSpeed));
            direction = new Vector3d(desired);
            phase = joinReason;
        } else {
            // The speed is feed-forward plus 0.8 × the along-path lag, bounded below by
            // -JOIN_SPEED; for example targetSpeed 2 and error 1.5 give 3.2 m/s.
            double error = referenceS - cursor;
            double feedForward = targetSpeed;
            double speed = Math.max(-JOIN_SPEED, feedForward + 0.8 * error);
            speed = Math.min(speed, maximumSpeed);
            direction = tangent(cursor);
            double rate = responseRateWorld.applyAsDouble(direction);
            // Look ahead about one axis response time, bounded at both ends.
            double horizon = rate > 0.0 ? Math.min(0.3, 1.0 / rate) : 0.1;
            // Example: rate 5 gives a 0.2 s horizon, and at 4 m/s the look-ahead is 0.8 m, within
            // the bounds of 0.05 and 2 m.
            lookAhead = Math.min(2.0, Math.max(0.05, Math.max(actualVelocity.length(), targetSpeed) * horizon));
            double aheadS = Math.min(end.s, cursor + lookAhead);
            // Recomputed as the distance actually available before the path end.
            lookAhead = Math.max(0.0, aheadS - cursor);
            // The chord toward the look-ahead point replaces the local tangent when it is not
            // degenerate, which smooths corners.
            Vector3d chord = at(aheadS).sub(closest);
            if (chord.lengthSquared() > 1.0e-12) direction = chord.normalize();
            // Feed-forward along the chord plus a proportional pull back from the vehicle to its
            // projection; this changes closest in place, after its last use as a path point.
            desired = new Vector3d(direction).mul(speed).add(closest.sub(position).mul(POSITION_GAIN));
            if (targetSpeed < 0.05 && Math.abs(error) < 1.0)
                // While the target holds, center on the observed target rather than
                // the nearest path projection.
                desired = new Vector3d(reference).sub(position).mul(POSITION_GAIN);
            phase = targetSpeed < 0.05 ? "settling" : "tracking";
        }
        FollowHeadingGuidance.Motion turnMotion = FollowHeadingGuidance.Motion.ZERO;
        // Without turn limits the heading planner is not used.
        heading.reset();

        // Kept for telemetry before the speed cap and the world limiter shrink the vector.
        double requestedSpeed = desired.length();
        cap(desired, maximumSpeed);
        desired = limitWorld.apply(desired);
        double axisLimitedSpeed = desired.length();
        double responseRate = responseRateWorld.applyAsDouble(
            desired.lengthSquared() > 1.0e-12 ? desired : command);
        if (!Double.isFinite(responseRate) || responseRate < 0.0)
            throw new IllegalArgumentException("invalid_follow_response_rate");
        // First-order response of the command toward the desired velocity.
        double alpha = responseRate > 0.0 ? -Math.expm1(-responseRate * Math.min(0.1, dt)) : 1.0;
        command.lerp(desired, alpha);
        // Capped and limited again so the blended command also obeys both bounds.
        cap(command, maximumSpeed);
        command = limitWorld.apply(command);
        if (direction.lengthSquared() > 1.0e-12) direction.normalize();
        else direction = tangent(cursor);
        double trackingError = position.distance(reference);
        // The motionConfidence slot here holds the ratio targetSpeed / motionSpeed, and the
        // steering and coordinated-limit slots hold the look-ahead and the maximum speed.
        lastOutput = new Output(new Vector3d(command), reference, direction,
            new Telemetry(phase, points.size(), targetSpeed, referenceS - cursor,
                referenceS - cursor, crossTrack, trackingError, resets, requestedSpeed,
                axisLimitedSpeed, command.length(), responseRate, lookAhead, turnSpeedLimit,
                catchupFactor, headingError, time - lastMotionTime, samplePeriod,
                motionSpeed > 0.0 ? targetSpeed / motionSpeed : 0.0,
                referenceS - cursor, lookAhead, maximumSpeed),
            turnMotion);
        return copy(lastOutput);
    }

    private Output updateFixedWingPreview(Vector3d position, Vector3d previousPosition,
        Vector3d actualVelocity, Vector3d reference, double referenceS, Vector3d closest,
        double crossTrack, double maximumSpeed, FixedWingPreview settings, boolean vehicleDisplacement
    ) {
        // The heading planner and nose-speed state are not used in fixed-wing mode, so they are
        // cleared on every call.
        heading.reset();
        forwardSpeed = Double.NaN;
        docking = false;
        // Looks ahead by max(0.25, captureRadius) for a reversal vertex the vehicle is at or swept
        // past. The first one found moves the cursor and floor there and updates the projection.
        if (joined) {
            for (int i = 1; i < points.size() - 1; i++) {
                Point vertex = points.get(i);
                if (vertex.s < cursor) continue;
                if (vertex.s - cursor > Math.max(0.25, settings.captureRadius)) break;
                if (isReversal(i) && captured(vertex.position(), position,
                    vehicleDisplacement ? null : previousPosition, settings.captureRadius)) {
                    cursor = vertex.s;
                    reversalFloor = vertex.s;
                    closest = at(cursor);
                    crossTrack = position.distance(closest);
                    break;
                }
            }
        }
        double remaining = Math.max(0.0, referenceS - cursor);
        double age = Math.max(0.0, lastTime - lastMotionTime);
        double confidence = motionConfidence(lastTime);
        // Direction of the last segment, or a zero vector while the path has a single point, which
        // makes tailProgress zero.
        Vector3d tailTangent = tangent(points.getLast().s);
        // How far the vehicle has gone past the target along the path's final direction.
        double tailProgress = Math.max(0.0, new Vector3d(position).sub(reference).dot(tailTangent));
        // Extrapolates target motion since its last sample over at most one sample interval; for
        // example 10 m/s, 0.03 s old and a 0.05 s interval give 0.3 m.
        double leadDistance = Math.min(maximumSpeed, targetSpeed) * Math.min(age, sampleInterval());
        // Before joining, the off-track distance is included; any overshoot past the
        // path end along its tangent is subtracted.
        double alignedDistance = remaining + (joined ? 0.0 : crossTrack)
            + leadDistance - tailProgress;
        // The look-ahead point is clipped at the path end.
        double aheadS = Math.min(points.getLast().s, cursor + settings.lookAheadDistance);
        // The look-ahead is also cut at the first reversal vertex ahead, so the vehicle does not
        // aim across a fold.
        if (joined) {
            for (int i = 1; i < points.size() - 1; i++) {
                Point vertex = points.get(i);
                if (vertex.s <= cursor + 1.0e-8) continue;
                if (vertex.s >= aheadS) break;
                if (isReversal(i)) {
                    aheadS = vertex.s;
                    break;
                }
            }
        }
        boolean stopped = targetSpeed < 0.05;
        // Joined steering aims at the look-ahead point; before joining it aims at the nearest path
        // point.
        Vector3d guide = joined ? at(aheadS) : new Vector3d(closest);
        // At the path end the guide point extends along the final direction by the unused
        // look-ahead plus the overshoot; for example look-ahead 20, 12 m available and 3 m
        // overshoot give 11 m beyond the end.
        if (joined && !stopped && aheadS >= points.getLast().s)
            guide.fma(Math.max(0.0, settings.lookAheadDistance - (aheadS - cursor)) + tailProgress,
                tailTangent);
        guide.sub(position);
        double steeringDistance = guide.length();
        Vector3d direction = new Vector3d(guide);
        // Direction fallbacks in order: path tangent, actual velocity, previous direction, then
        // the +x axis.
        if (direction.lengthSquared() <= 1.0e-12) direction.set(tangent(cursor));
        if (direction.lengthSquared() <= 1.0e-12 && actualVelocity.lengthSquared() > 1.0e-12)
            direction.set(actualVelocity);
        if (direction.lengthSquared() <= 1.0e-12 && lastOutput != null)
            direction.set(lastOutput.direction);
        if (direction.lengthSquared() <= 1.0e-12) direction.set(1.0, 0.0, 0.0);
        direction.normalize();

        // Speed along the path above the target's speed; subtracting it below brakes when closing
        // in too fast.
        double closingSpeed = Math.max(0.0, actualVelocity.dot(tangent(cursor)) - targetSpeed);
        // Recovery time is the look-ahead travel time, with speed floored at 1 and the time capped
        // at 0.5 s.
        double recoveryTime = Math.min(0.5, settings.lookAheadDistance
            / Math.max(1.0, Math.max(actualVelocity.length(), targetSpeed)));
        // Example: targetSpeed 15, alignedDistance 5, recovery 0.5 and closing 4 give 15 + 4 − 1.6
        // = 17.4, then clamped to between 0 and the maximum.
        double requestedSpeed = Math.min(maximumSpeed,
            Math.max(0.0, targetSpeed + 0.8 * alignedDistance - 0.8 * recoveryTime * closingSpeed));
        // Fixed-wing commands are not smoothed; they point straight at the guide.
        command = new Vector3d(direction).mul(requestedSpeed);
        String phase = joined ? (stopped ? "fixed_wing_target_stopped" : "fixed_wing_tracking")
            : "fixed_wing_" + joinReason;
        // The three speed slots all hold the requested speed, and the catch-up factor is fixed at
        // 1.
        lastOutput = new Output(new Vector3d(command), reference, direction,
            new Telemetry(phase, points.size(), targetSpeed, remaining,
                remaining, crossTrack, position.distance(reference), resets,
                requestedSpeed, requestedSpeed, requestedSpeed, 0.0,
                joined ? aheadS - cursor : 0.0, maximumSpeed, 1.0, 0.0,
                age, sampleInterval(), confidence, alignedDistance, steeringDistance,
                maximumSpeed), FollowHeadingGuidance.Motion.ZERO);
        return copy(lastOutput);
    }

    /**
     * Captured if the point is within the radius now, or if the straight move from the previous
     * position passed within it. For example, a move from (0,0,0) to (10,0,0) past a point at
     * (5,1,0) gives fraction 0.5, a 1 m miss, and capture with radius 2.
     */
    private static boolean captured(Vector3d target, Vector3d position,
        Vector3d previousPosition, double radius
    ) {
        if (position.distanceSquared(target) <= radius * radius) return true;
        if (previousPosition == null) return false;
        Vector3d travel = new Vector3d(position).sub(previousPosition);
        if (travel.lengthSquared() <= 1.0e-12) return false;
        double fraction = new Vector3d(target).sub(previousPosition).dot(travel) / travel.lengthSquared();
        return fraction >= 0.0 && fraction <= 1.0
            && new Vector3d(previousPosition).fma(fraction, travel).distanceSquared(target)
            <= radius * radius;
    }

    private Output updateForward(Vector3d position, Vector3d actualVelocity, Vector3d reference,
        double referenceS, Vector3d closest, double crossTrack, double dt, double maximumSpeed,
        UnaryOperator<Vector3d> limitWorld, ToDoubleFunction<Vector3d> responseRateWorld,
        FollowHeadingGuidance.Limits limits
    ) {
        Vector3d nose = limits.forward().normalize();
        // The response rate is taken along the nose, since forward mode only commands velocity
        // along it.
        double responseRate = responseRateWorld.applyAsDouble(nose);
        if (!Double.isFinite(responseRate) || responseRate < 0.0)
            throw new IllegalArgumentException("invalid_follow_response_rate");
        double remaining = Math.max(0.0, referenceS - cursor);
        double age = Math.max(0.0, lastTime - lastMotionTime);
        double confidence = motionConfidence(lastTime);
        double leadDistance = Math.min(maximumSpeed, targetSpeed) * Math.min(age, sampleInterval());
        Vector3d tailTangent = tangent(points.getLast().s);
        double tailProgress = Math.max(0.0, new Vector3d(position).sub(reference).dot(tailTangent));
        // Unlike the fixed-wing law, cross-track distance is not added here before joining.
        double alignedDistance = remaining + leadDistance - tailProgress;
        boolean stopped = targetSpeed < 0.05;
        // Joined docking aims at the target itself; before joining it aims at the nearest path
        // point.
        Vector3d arrival = joined ? new Vector3d(reference) : new Vector3d(closest);
        double arrivalDistance = position.distance(arrival);
        // Docking starts within 1 m and stays on until 2 m. Joined vehicles may dock only when the
        // target has stopped and less than 1 m of path remains.
        boolean canDock = !joined || (stopped && remaining < 1.0);
        docking = canDock && arrivalDistance < (docking ? 2 : 1);
        // Look ahead over twice the turn response time plus one axis response time.
        double horizon = 2.0 * limits.responseTime() + (responseRate > 0.0 ? Math.min(0.5, 1.0 / responseRate) : 0.1);
        // Example: responseTime 0.4 and rate 5 give 0.8 + 0.2 = 1.0 s, so at 6 m/s the look-ahead
        // is 6 m, never below 1.5 m.
        double lookAhead = Math.max(1.5, Math.max(actualVelocity.length(), targetSpeed) * horizon);
        double aheadS = Math.min(points.getLast().s, cursor + lookAhead);
        if (joined) {
            for (int i = 1; i < points.size() - 1; i++) {
                Point vertex = points.get(i);
                if (vertex.s <= cursor + 1.0e-8) continue;
                if (vertex.s >= aheadS) break;
                if (isReversal(i)) { aheadS = vertex.s; break; }
            }
        }
        Vector3d guide = joined ? at(aheadS) : new Vector3d(closest);
        if (joined && !stopped && aheadS >= points.getLast().s)
            guide.fma(Math.max(0.0, lookAhead - (aheadS - cursor)) + tailProgress, tailTangent);
        guide.sub(position);
        // With no usable guide, or while docking, the guide is the nose itself, so no turn is
        // requested.
        if (guide.lengthSquared() < 1.0e-12 || docking) guide.set(nose);

        Vector3d turn = FollowHeadingGuidance.rotation(nose, guide);
        // Squared alignment slows the vehicle when the guide is off the nose; for example 60° off
        // gives 0.5² = 0.25.
        double alignment = Math.max(0.0, nose.dot(new Vector3d(guide).normalize()));
        double catchupFactor = alignment * alignment;
        // Curvature follows the chord rule 2·sin(angle)/distance, with the angle capped at 90° and
        // the distance floored at 1 m. The turn-rate limit divided by curvature gives a speed
        // bound; for example 30° over 10 m gives 0.1, and rateAlong 0.5 then gives 5.
        double curvature = 2.0 * Math.sin(Math.min(Math.PI / 2.0, turn.length()))
            / Math.max(1.0, guide.length());
        double turnSpeedLimit = curvature > 1.0e-6
            ? Math.min(maximumSpeed, limits.rateAlong(turn) / curvature) : maximumSpeed;
        if (joined && aheadS - cursor > 0.05) {
            // Also bounds speed so the path's bend between the cursor and the look-ahead point can
            // be turned through at the turn-rate limit.
            Vector3d bend = FollowHeadingGuidance.rotation(tangent(cursor), tangent(aheadS));
            if (bend.length() > 1.0e-6)
                turnSpeedLimit = Math.min(turnSpeedLimit,
                    limits.rateAlong(bend) * (aheadS - cursor) / bend.length());
        }

        // The planner moves the nose target toward the guide; the misalignment between nose and
        // planned direction lowers the catch-up factor again.
        FollowHeadingGuidance.Output planned = heading.updateRecovering(guide, limits, dt);
        double attitudeAlignment = Math.max(0.0, nose.dot(planned.direction()));
        catchupFactor *= attitudeAlignment * attitudeAlignment;

        double closingSpeed = Math.max(0.0, actualVelocity.dot(tangent(cursor)) - targetSpeed);
        double recoveryTime = limits.responseTime()
            + (responseRate > 0.0 ? Math.min(0.5, 1.0 / responseRate) : 0.0);
        // Joined, this follows the same lag-and-braking law as fixed-wing mode; before joining,
        // speed is proportional to the distance to the arrival point, capped at the join speed.
        double requestedSpeed = joined
            ? Math.max(0.0, targetSpeed + 0.8 * alignedDistance - 0.8 * recoveryTime * closingSpeed)
            : Math.min(JOIN_SPEED, POSITION_GAIN * arrivalDistance);
        // Once the target has stopped, only the remaining path and cross-track distance drive the
        // speed.
        if (stopped && joined) requestedSpeed = 0.8 * remaining + POSITION_GAIN * crossTrack;
        double allowedSpeed = Math.min(turnSpeedLimit,
            (joined ? maximumSpeed : Math.min(JOIN_SPEED, maximumSpeed)) * catchupFactor);
        double speed = Math.min(requestedSpeed, allowedSpeed);
        Vector3d desired = limitWorld.apply(new Vector3d(nose).mul(speed));
        double axisLimitedSpeed = desired.length();
        double alpha = responseRate > 0.0 ? -Math.expm1(-responseRate * Math.min(0.1, dt)) : 1.0;
        // Seeded from the actual speed along the nose, never negative, after a reset or a mode
        // change.
        if (!Double.isFinite(forwardSpeed)) forwardSpeed = Math.max(0.0, actualVelocity.dot(nose));
        forwardSpeed += (axisLimitedSpeed - forwardSpeed) * alpha;
        forwardSpeed = Math.min(forwardSpeed, allowedSpeed);
        command = limitWorld.apply(new Vector3d(nose).mul(forwardSpeed));
        // Read back from the limited command so the next smoothing step starts from what was
        // actually sent.
        forwardSpeed = command.length();

        String phase = joined ? (stopped ? "settling" : "tracking") : joinReason;
        // Docking replaces the nose-aligned command with direct position control toward the
        // arrival point, capped at 1.5 m/s.
        if (docking) {
            desired = arrival.sub(position).mul(POSITION_GAIN);
            cap(desired, Math.min(1.5, maximumSpeed));
            command = limitWorld.apply(desired);
            // Forward speed follows the docking command's component along the nose.
            forwardSpeed = Math.max(0.0, command.dot(nose));
            requestedSpeed = desired.length();
            axisLimitedSpeed = command.length();
            phase = joined ? "docking" : "joining_precision";
        }
        lastOutput = new Output(new Vector3d(command), reference, planned.direction(),
            new Telemetry(phase, points.size(), targetSpeed, remaining, remaining, crossTrack,
                position.distance(reference), resets, requestedSpeed, axisLimitedSpeed,
                command.length(), responseRate, joined ? aheadS - cursor : 0.0, turnSpeedLimit,
                catchupFactor, planned.errorRadians(), age, sampleInterval(), confidence,
                alignedDistance, guide.length(), allowedSpeed),
            planned.motion());
        return copy(lastOutput);
    }

    /**
     * Sample period clamped to between 0.05 and 1 s.
     */
    private double sampleInterval() {
        return Math.max(0.05, Math.min(1.0, samplePeriod));
    }

    /**
     * Confidence is 1 for a grace time after the last motion, then decays exponentially. For
     * example an interval of 0.1 gives grace 0.125 and decay 0.15, so 0.275 s without motion gives
     * exp(-1).
     */
    private double motionConfidence(double time) {
        if (motionSpeed <= 0.0) return 0.0;
        double interval = sampleInterval();
        double grace = Math.max(0.10, 1.25 * interval);
        double decay = Math.max(0.15, 0.5 * interval);
        return Math.exp(-Math.max(0.0, time - lastMotionTime - grace) / decay);
    }

    /**
     * A vertex is a reversal when the path turns by more than 120° there, that is a dot product of
     * the unit directions below -0.5; index must be interior.
     */
    private boolean isReversal(int index) {
        Vector3d incoming = points.get(index).position().sub(points.get(index - 1).position()).normalize();
        Vector3d outgoing = points.get(index + 1).position().sub(points.get(index).position()).normalize();
        return incoming.dot(outgoing) < -0.5;
    }

    /**
     * Only a restart of an existing history is counted as a reset, not the first acquisition. The
     * path restarts at the target with s = 0.
     */
    private void reset(Vector3d target, Vector3d position, Vector3d velocity, double time, String reason) {
        if (!points.isEmpty()) resets++;
        heading.reset();
        points.clear();
        observations.clear();
        points.add(new Point(0.0, target.x, target.y, target.z));
        observations.add(new Observation(time, target.x, target.y, target.z));
        cursor = 0.0;
        reversalFloor = 0.0;
        targetSpeed = 0.0;
        motionSpeed = 0.0;
        lastMotionTime = time;
        samplePeriod = 0.05;
        horizontalMotionSpeed = 0.0;
        joined = false;
        docking = false;
        forwardSpeed = Double.NaN;
        joinReason = reason;
        command.set(velocity);
        lastPosition = new Vector3d(position);
    }

    /**
     * Starts from the cursor clamped into the window, then checks every segment overlapping the
     * window and maps the vehicle's projection to an arc length clamped to both the segment and
     * the window. The strict comparison keeps the earlier candidate on ties, and with a single
     * point the clamped cursor is returned.
     */
    private double project(Vector3d position, double low, double high) {
        double bestS = Math.max(low, Math.min(high, cursor));
        double best = at(bestS).distanceSquared(position);
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            if (b.s < low) continue;
            if (a.s > high) break;
            Vector3d delta = b.position().sub(a.position());
            double t = position.sub(a.position(), new Vector3d()).dot(delta) / delta.lengthSquared();
            double s = Math.max(Math.max(a.s, low), Math.min(Math.min(b.s, high), a.s + t * (b.s - a.s)));
            double d = a.position().fma((s - a.s) / (b.s - a.s), delta).distanceSquared(position);
            if (d < best) {
                best = d;
                bestS = s;
            }
        }
        return bestS;
    }

    /**
     * Linear interpolation by arc length, clamped to both ends; it returns a new vector, so
     * callers may change it.
     */
    private Vector3d at(double s) {
        if (s <= points.getFirst().s) return points.getFirst().position();
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            if (s <= b.s) return a.position().lerp(b.position(), (s - a.s) / (b.s - a.s));
        }
        return points.getLast().position();
    }

    /**
     * Unit direction of the segment containing s. At a vertex the following segment is used, past
     * the end the last one, and a single-point path gives a zero vector.
     */
    private Vector3d tangent(double s) {
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            if (s < b.s - 1.0e-8 || i == points.size() - 1)
                return b.position().sub(a.position()).normalize();
        }
        return new Vector3d();
    }

    /**
     * Scales a vector down to the maximum length while keeping its direction; a zero vector is
     * left as it is.
     */
    private static void cap(Vector3d value, double maximum) {
        double length = value.length();
        if (length > maximum && length > 0) value.mul(maximum / length);
    }
}
