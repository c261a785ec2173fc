/*
 * Guides a fixed-wing aircraft onto a runway course along a turn, straight, turn route, one sample
 * per update call. update may first hold a straight to shed speed or let a loaded entry settle. It
 * then builds a Plan and walks segments 0 (first arc), 1 (straight), 2 (last arc) and 3 (runway
 * line), returning a direction, a turn feed-forward and an exit blend. When the reachable radius
 * outgrows an arc it flies a wider braking turn, and in quiet straight flight it refits or
 * shortens the route toward the gate or a touchdown station. All state sits in mutable fields that
 * replan clears, so samples must arrive in order.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import java.util.Locale;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Each instance owns one route and its stage timers. The query methods read whatever the latest
 * update, pauseReference, resume or replan left behind, and the copy constructor lets a caller run
 * a prediction on a duplicate.
 */
final class FixedWingRunwayIntercept {
    /**
     * Reference describes the path the turn controller is flying: path is a direction vector, and
     * bank and bankRate are radians and radians per second. A NaN bankAcceleration means unknown,
     * which makes unload try both the positive and the negative acceleration limit and keep the
     * worse result.
     */
    record Reference(Vector3d path, double bank, double bankRate,
                     double bankAcceleration, double stepSeconds) {
        Reference(Vector3d path, double bank, double bankRate) {
            this(path, bank, bankRate, Double.NaN, 0.05);
        }

        Reference(Vector3d path, double bank, double bankRate,
                  double bankAcceleration) {
            this(path, bank, bankRate, bankAcceleration, 0.05);
        }
    }

    /**
     * convergence carries the exit blend. It is 1 for plain line steering and settled holds, the
     * blended value from finishTurn on arcs, and 0 while a braking turn orbits its moving center.
     */
    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn,
                  double convergence) {
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {
            this(direction, turn, 1.0);
        }
    }

    /**
     * Station holds the runway touchdown point together with the landing speed plan, the capture
     * tolerance and the acceleration and braking limits. stationDistance uses these to size the
     * distance needed between the last turn's exit and touchdown.
     */
    record Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway,
                   double tolerance, double acceleration, double braking,
                   double stepSeconds) {
        Station {
            // Copying touchdown keeps later changes to the caller's vector out of the record.
            touchdown = new Vector3d(touchdown);
        }

        Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway,
                double tolerance, double acceleration, double braking) {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
    }

    /**
     * Plan is one turn, straight, turn route. The first arc runs around firstCenter from the
     * current position to tangentStart, the straight runs from tangentStart to tangentEnd along
     * direction, and the last arc runs around lastCenter to goal, ending on the runway course.
     * Senses are +1 or -1 and place each center on the side given by perpendicular(heading) times
     * sense. Arcs are the radians swept in that sense, kept in [0, 2π) by positiveArc.
     */
    private record Plan(
            Vector3d firstCenter, Vector3d lastCenter,
            Vector3d tangentStart, Vector3d tangentEnd, Vector3d goal,
            Vector3d direction, double radius, double lastRadius,
            int firstSense, int lastSense, double firstArc, double lastArc) {
        /**
         * Counts flown distance only: the leg from goal on to the gate is left out, so callers
         * comparing routes against the gate add goal.distance(gate) themselves. Example: radius
         * 200 with firstArc 0.5, lastRadius 250 with lastArc 1.0, and a 600 m straight give 100 +
         * 250 + 600 = 950.
         */
        double length() {
            return radius * firstArc + lastRadius * lastArc
                    + tangentStart.distance(tangentEnd);
        }

        /**
         * Builds new vectors for every vector field, so the copy constructor's duplicate shares no
         * mutable vector with the source. Plans built by adaptLastTurn and recoverStation reuse
         * vectors of the plan they replace.
         */
        Plan copy() {
            return new Plan(new Vector3d(firstCenter), new Vector3d(lastCenter),
                    new Vector3d(tangentStart), new Vector3d(tangentEnd),
                    new Vector3d(goal), new Vector3d(direction), radius,
                    lastRadius, firstSense, lastSense, firstArc, lastArc);
        }
    }

    /**
     * Null means no route yet; update builds one before steering, and replan sets it back to null.
     */
    private Plan plan;
    /**
     * Unit horizontal direction from the active arc's center to the aircraft at the previous
     * sample. The signed angle from it to the new radial, times the arc's sense, is added to
     * progress. It is null at a segment switch, so the first sample on a new arc adds nothing.
     */
    private Vector3d previousRadial;
    /**
     * 0 is the first arc, 1 the straight, 2 the last arc and 3 the runway line. stage() and
     * segmentRemaining branch on these values, and stage() reports any value above 2 as the runway
     * line.
     */
    private int segment;
    private int replans;
    /**
     * Radians swept along the active arc in its own sense; reset to 0 whenever a segment or a plan
     * starts.
     */
    private double progress;
    /**
     * Seconds since the current plan was created or replaced. nextReview, nextSpeedReview and
     * nextStationReview are absolute times on this clock, and the route timeout compares against
     * it.
     */
    private double elapsed;
    private double segmentElapsed;
    /**
     * Seconds spent on segment 3; more than 3 s there replans with runway_capture_timeout.
     */
    private double lineExitTime;
    /**
     * Distance kept free ahead of an arc exit for rolling out. It feeds the exit blend reserve and
     * sets the shortest straight that adaptLastTurn accepts.
     */
    private double plannedRollDistance;
    /**
     * An exit blend that, once raised, falls by at most dt divided by the turn response time per
     * sample. A momentary drop in the computed blend therefore does not snap the aircraft back
     * onto the arc.
     */
    private double exitConvergence;
    /**
     * Largest exit distance seen on this arc since the blend started. The reserve passed to
     * exitBlend is the greater of this and plannedRollDistance.
     */
    private double exitRollDistance;
    /**
     * Seconds of uninterrupted quiet samples (quietBlock "none"). Route reviews in continuous mode
     * wait until this reaches 1 s, and any blocked sample resets it to 0.
     */
    private double optimizationStable;
    /**
     * Height gap to the gate when the plan was made. A later gap smaller by more than max(2, 25%)
     * counts as released height that may justify a shorter route.
     */
    private double plannedHeightError;
    private double nextReview;
    /**
     * Distance to the end of the current segment at the last update; passed to exitBlend and shown
     * by details.
     */
    private double lastSegmentRemaining;
    private int adaptations;
    /**
     * revisionReason names the last change to the route. failureReason holds the last replan cause
     * or the current blocking condition, and "none" otherwise.
     */
    private String revisionReason = "initial";
    private String failureReason = "none";
    /**
     * geometryPending asks the straight to refit the last turn. speedGeometryPending also asks the
     * arcs to try a tighter radius after a speed reduction. A successful refit clears both.
     */
    private boolean geometryPending;
    private boolean speedGeometryPending;
    private double nextSpeedReview;
    /**
     * Entry deceleration state: while it is set and no plan exists, update holds the current track
     * until speed is back within tolerance of the target.
     */
    private boolean decelerating;
    private double decelerationSeconds;
    private double decelerationDeadline;
    private double brakingUnavailableSeconds;
    /**
     * Review diagnostics: the reasons and figures from the latest quiet check and straight review,
     * reported by details.
     */
    private String reviewReason = "not_on_straight";
    private String reviewCandidateReason = "not_evaluated";
    private String quietBlock = "none";
    private double reviewRemaining;
    private double reviewMinimumRemaining;
    private double reviewRelease;
    private double reviewMinimumRelease;
    private double reviewHeightRelease;
    private double reviewSaving = Double.NaN;
    private double reviewRequiredSaving = Double.NaN;
    private double reviewCandidateLength = Double.NaN;
    /**
     * Diagnostics from the latest braking-turn or hard-radius reconnection attempt.
     */
    private String transitionReason = "none";
    private double transitionOldRadius;
    private double transitionRequiredRadius;
    private double transitionRadius;
    private double transitionResponse;
    private double transitionSaving;
    /**
     * While brakingTurn is set, continueBrakingTurn flies an orbit of brakingTurnRadius around a
     * center it recomputes each sample. turnSpeedLimit caps the speed the aircraft must reach
     * before it rejoins the planned arc.
     */
    private boolean brakingTurn;
    /**
     * Upper speed bound handed to callers; infinity means no limit. Settling and braking turns
     * lower it with Math.min, and replan or a funded speed increase sets it back to infinity.
     */
    private double turnSpeedLimit = Double.POSITIVE_INFINITY;
    private double brakingTurnRadius;
    private double brakingTurnSeconds;
    private double brakingTurnDeadline;
    /**
     * Loaded variant: the aircraft first unloads bank and yaw along the reference path until it
     * has been quiet for 0.25 s, and only then starts the braking orbit.
     */
    private boolean loadedBrakingTurn;
    private double loadedQuietSeconds;
    private double loadedUnloadSeconds;
    /**
     * Loaded-entry settling before the first plan: hold a level straight until the aircraft has
     * been quiet for 0.25 s, reporting a failure once the deadline passes.
     */
    private boolean entrySettling;
    private double entrySettlingSeconds;
    private double entrySettlingQuiet;
    private double entrySettlingDeadline;
    private double entrySettlingYawRate = Double.NaN;
    /**
     * Station diagnostics and preview state, written by recoverStation, initialStation and
     * reconnectHardRadius.
     */
    private String stationReason = "not_reviewed";
    private double stationSaving;
    private double stationRequired;
    private double stationExit;
    /**
     * Consecutive seconds on the straight in which the aircraft was measured slowing while
     * commanded below its speed. predictedTurnSpeed credits up to one response time of it as
     * already paid. previousStraightSpeed is the measured speed of the last straight sample used
     * for that check.
     */
    private double observedBrakingSeconds;
    private double previousStraightSpeed = Double.NaN;
    /**
     * Last positive sample interval. It is reused as the step for handoff predictions so they
     * match the live sample rate.
     */
    private double predictionStepSeconds = 0.05;
    /**
     * Set by a preview recoverStation that found more than 40 m to gain. While it is set,
     * straightRemaining reports 0 until one quiet second has passed, and update applies extra
     * quiet checks on the straight.
     */
    private boolean stationWindowPending;
    /**
     * Set by both resume methods and not cleared by replan. In continuous mode with a station, it
     * makes speed reviews price candidates by station cost and makes straight reviews run every
     * 0.1 s.
     */
    private boolean leaseResumed;
    private double stationPreviewSaving;
    private double stationInitialExit;
    private double nextStationReview;
    /**
     * Copies of the last station touchdown and runway course passed to update. details uses them
     * to recompute the exit distance, and resume uses stationCourse as the expected heading on the
     * runway line.
     */
    private Vector3d stationTouchdown;
    private Vector3d stationCourse;

    FixedWingRunwayIntercept() {
    }

    /**
     * Duplicates the state, deep-copying the plan and the vectors, so the copy can be advanced
     * through update calls for a prediction without touching the source instance.
     */
    FixedWingRunwayIntercept(FixedWingRunwayIntercept source) {
        plan = source.plan == null ? null : source.plan.copy();
        previousRadial = source.previousRadial == null ? null
                : new Vector3d(source.previousRadial);
        segment = source.segment;
        replans = source.replans;
        progress = source.progress;
        elapsed = source.elapsed;
        segmentElapsed = source.segmentElapsed;
        lineExitTime = source.lineExitTime;
        plannedRollDistance = source.plannedRollDistance;
        exitConvergence = source.exitConvergence;
        exitRollDistance = source.exitRollDistance;
        optimizationStable = source.optimizationStable;
        plannedHeightError = source.plannedHeightError;
        nextReview = source.nextReview;
        lastSegmentRemaining = source.lastSegmentRemaining;
        adaptations = source.adaptations;
        revisionReason = source.revisionReason;
        failureReason = source.failureReason;
        geometryPending = source.geometryPending;
        speedGeometryPending = source.speedGeometryPending;
        nextSpeedReview = source.nextSpeedReview;
        stationReason = source.stationReason;
        stationSaving = source.stationSaving;
        stationRequired = source.stationRequired;
        stationExit = source.stationExit;
        observedBrakingSeconds = source.observedBrakingSeconds;
        previousStraightSpeed = source.previousStraightSpeed;
        predictionStepSeconds = source.predictionStepSeconds;
        stationWindowPending = source.stationWindowPending;
        stationPreviewSaving = source.stationPreviewSaving;
        stationInitialExit = source.stationInitialExit;
        nextStationReview = source.nextStationReview;
        leaseResumed = source.leaseResumed;
        stationTouchdown = source.stationTouchdown == null
                ? null : new Vector3d(source.stationTouchdown);
        stationCourse = source.stationCourse == null
                ? null : new Vector3d(source.stationCourse);
        decelerating = source.decelerating;
        decelerationSeconds = source.decelerationSeconds;
        decelerationDeadline = source.decelerationDeadline;
        brakingUnavailableSeconds = source.brakingUnavailableSeconds;
        reviewReason = source.reviewReason;
        reviewCandidateReason = source.reviewCandidateReason;
        quietBlock = source.quietBlock;
        reviewRemaining = source.reviewRemaining;
        reviewMinimumRemaining = source.reviewMinimumRemaining;
        reviewRelease = source.reviewRelease;
        reviewMinimumRelease = source.reviewMinimumRelease;
        reviewHeightRelease = source.reviewHeightRelease;
        reviewSaving = source.reviewSaving;
        reviewRequiredSaving = source.reviewRequiredSaving;
        reviewCandidateLength = source.reviewCandidateLength;
        transitionReason = source.transitionReason;
        transitionOldRadius = source.transitionOldRadius;
        transitionRequiredRadius = source.transitionRequiredRadius;
        transitionRadius = source.transitionRadius;
        transitionResponse = source.transitionResponse;
        transitionSaving = source.transitionSaving;
        brakingTurn = source.brakingTurn;
        turnSpeedLimit = source.turnSpeedLimit;
        brakingTurnRadius = source.brakingTurnRadius;
        brakingTurnSeconds = source.brakingTurnSeconds;
        brakingTurnDeadline = source.brakingTurnDeadline;
        loadedBrakingTurn = source.loadedBrakingTurn;
        loadedQuietSeconds = source.loadedQuietSeconds;
        loadedUnloadSeconds = source.loadedUnloadSeconds;
        entrySettling = source.entrySettling;
        entrySettlingSeconds = source.entrySettlingSeconds;
        entrySettlingQuiet = source.entrySettlingQuiet;
        entrySettlingDeadline = source.entrySettlingDeadline;
        entrySettlingYawRate = source.entrySettlingYawRate;
    }

    /**
     * Checks run in priority order. A settling entry or a braking turn is reported even if a plan
     * exists underneath, and the segment name shows only when no special phase is active.
     */
    String stage() {
        return entrySettling ? "entry_settling" :
                loadedBrakingTurn ? "loaded_braking_turn" :
                        brakingTurn ? "braking_turn" :
                                decelerating ? "decelerating" :
                                        plan == null ? "plan" :
                                                switch (segment) {
                                                    case 0 -> "outbound_turn";
                                                    case 1 -> "intercept_line";
                                                    case 2 -> "runway_turn";
                                                    default -> "runway_line";
                                                };
    }

    int replans() {
        return replans;
    }

    String failureReason() {
        return failureReason;
    }

    /**
     * Infinite while settling, because the aircraft holds a straight; 0 with no plan; and during a
     * braking turn the wider of the braking orbit and the planned arc.
     */
    double radius() {
        return entrySettling ? Double.POSITIVE_INFINITY : plan == null ? 0.0
                : brakingTurn ? Math.max(brakingTurnRadius, plannedRadius())
                : plannedRadius();
    }

    /**
     * Requires a plan. Segments 2 and 3 use the last turn's radius, the others the first turn's.
     */
    private double plannedRadius() {
        return segment >= 2 ? plan.lastRadius : plan.radius;
    }

    double turnSpeedLimit() {
        return turnSpeedLimit;
    }

    boolean onStraight() {
        return plan != null && segment == 1;
    }

    /**
     * Decides whether the caller may raise speed. With no plan the answer is yes, because the next
     * plan is sized at the new speed; during settling, deceleration or a braking turn it is no.
     * Otherwise the aircraft must be on a quiet, aligned straight with finite inputs, and the last
     * turn must be refitted so the runway station still has room at the faster arrival. Only then
     * are the turn-speed limit and the pending refits cleared.
     */
    boolean reviewSpeedIncrease(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d forward, Vector3d velocity, Vector3d gate,
            Vector3d course, double speed, double commanded,
            double headingRate, Reference reference, Station station) {
        if (entrySettling || decelerating || brakingTurn)
            return false;
        if (plan == null)
            return true;
        if (!onStraight()
                || !settings.execution().available()
                || station.braking() <= 0 || station.acceleration() <= 0
                || reference == null || reference.path() == null
                || !reference.path().isFinite()
                || !Double.isFinite(reference.bank() + reference.bankRate()
                + headingRate + commanded + speed)
                || Math.abs(reference.bank()) > Math.toRadians(3)
                || Math.abs(reference.bankRate()) > Math.toRadians(1)
                || Math.abs(settings.execution().measuredBank())
                > Math.toRadians(5)
                || Math.abs(headingRate) > Math.toRadians(2)
                || !FixedWingTurnGuidance.straightAligned(
                forward, velocity, plan.direction)
                || Math.abs(velocity.y) >= 1.5
                || Math.abs(FixedWingGuidance.headingError(
                reference.path(), plan.direction)) > Math.toRadians(3))
            return false;
        // The highest of target, measured 3D and commanded speed, so the radius covers whichever
        // speed the aircraft actually reaches.
        double attained = Math.max(speed, Math.max(velocity.length(), commanded));
        // The radius covers the current last turn, 5 s of target speed and the physical turn
        // radius; at 40 m/s the 5 s floor alone is 200 m.
        double radius = Math.max(plan.lastRadius,
                Math.max(speed * 5,
                        FixedWingGuidance.turnRadius(settings, attained)));
        // Distance the runway station needs between the turn exit and touchdown at this radius,
        // given the current slip and yaw rate.
        double distance = stationDistance(settings, course, speed, radius,
                plan.lastSense, FixedWingGuidance.headingError(forward, velocity),
                headingRate, station);
        double response = responseDistance(settings, attained);
        // With too little straight left (within 3 s of travel or one response distance), a refit
        // cannot settle before the turn, so the increase is refused.
        if (!Double.isFinite(radius + distance + response)
                || segmentRemaining(position) <= Math.max(speed * 3, response))
            return false;
        // Move the goal so the runway station still covers the faster arrival.
        Vector3d fundedGate = new Vector3d(station.touchdown())
                .fma(-distance, course);
        // Keeps the gate's height so that only the horizontal goal moves.
        fundedGate.y = gate.y;
        if (!adaptLastTurn(settings, position, fundedGate, course, radius, speed))
            return false;
        turnSpeedLimit = Double.POSITIVE_INFINITY;
        speedGeometryPending = false;
        geometryPending = false;
        // The roll-out reserve must cover the response distance at the new speed.
        plannedRollDistance = Math.max(plannedRollDistance, response);
        revisionReason = "speed_recovery_funded";
        return true;
    }

    /**
     * Speed at which the aircraft is expected to enter the next turn. Off the straight it is the
     * faster of turnSpeed and the attained speed. On the straight it is the braking prediction
     * over the remaining straight, never below turnSpeed.
     */
    double arrivalSpeed(FixedWingGuidance.Settings settings, Vector3d position,
                        double turnSpeed, double measured, double commanded,
                        double braking) {
        double attained = Math.max(measured, commanded);
        if (!onStraight())
            return Math.max(turnSpeed, attained);
        return Math.max(turnSpeed, predictedTurnSpeed(settings, turnSpeed,
                measured, commanded, braking, segmentRemaining(position)));
    }

    /**
     * Predicts the turn-entry speed as a response delay followed by constant braking. The delay is
     * the unpaid response time plus the tracking time, during which the aircraft covers attained ×
     * delay; the rest of the straight is braked over with v² = attained² − 2 × braking × space.
     * Example: attained 50 m/s, braking 2 m/s², 500 m remaining and a 3 s delay give 350 m of
     * space and sqrt(2500 − 1400) ≈ 33.2 m/s. The result is floored at the entry plan's command
     * speed.
     */
    private double predictedTurnSpeed(FixedWingGuidance.Settings settings,
                                      double speed, double measured, double commanded,
                                      double braking, double remaining) {
        double attained = Math.max(measured, commanded);
        double paid = Math.min(observedBrakingSeconds,
                FixedWingSegmentSpeed.responseSeconds(settings));
        // Braking counts as commanded only when the command sits at least 0.25 m/s below measured
        // speed; otherwise observed braking time is not credited.
        if (commanded >= measured - 0.25) paid = 0;
        FixedWingSegmentSpeed.EntryPlan entry =
                FixedWingSegmentSpeed.turnEntry(settings, speed, speed,
                        measured, commanded, braking);
        // Without braking the aircraft keeps its attained speed all the way to the turn.
        if (braking <= 0) return attained;
        double delay = Math.max(0,
                FixedWingSegmentSpeed.responseSeconds(settings) - paid)
                + entry.trackingSeconds();
        double space = Math.max(0, remaining - attained * delay);
        return Math.max(entry.commandSpeed(),
                Math.sqrt(Math.max(0, attained * attained
                        - 2 * braking * space)));
    }

    /**
     * Runway capture may start only when no settling, braking or deceleration phase is active and
     * there is either no plan or the runway line has been reached.
     */
    boolean captureAvailable() {
        return !entrySettling && !brakingTurn && !decelerating
                && (plan == null || segment == 3);
    }

    /**
     * Builds the handoff state that runway capture starts from. With no plan it assumes a clean
     * arc entry at the given radius. On the runway line it hands over the actual cross-track
     * offset and velocity. On earlier segments it predicts the exit of the last arc, fading the
     * current slip and excess yaw by how far away the turn end still is.
     */
    FixedWingRunwayHandoff handoff(FixedWingGuidance.Settings settings,
                                   Vector3d position, Vector3d forward, Vector3d velocity,
                                   Vector3d course, double speed, double radius, double headingRate) {
        if (plan == null) {
            return FixedWingRunwayHandoff.arcEntry(settings, course, speed,
                    radius, 1, 0, FixedWingGuidance.headingError(forward, velocity),
                    headingRate, predictionStepSeconds);
        }
        if (segment == 3) {
            // Cross-track offset from the runway line through goal: the horizontal offset with its
            // along-course part removed.
            Vector3d cross = new Vector3d(position).sub(plan.goal);
            cross.y = 0;
            cross.fma(-cross.dot(course), course);
            return new FixedWingRunwayHandoff(cross, new Vector3d(velocity),
                    headingRate);
        }
        double response = FixedWingRunwayCapture.responseSeconds(settings, speed);
        // Decay shrinks present disturbances with the remaining distance, measured in response
        // distances. For 600 m left at 50 m/s with a 4 s response, exp(-3) ≈ 0.05 of the current
        // slip carries to the handoff.
        double decay = Math.exp(-remainingLength(position)
                / Math.max(1, speed * response));
        // The radial error from lastCenter carries over as offset only on the last arc.
        double offset = segment == 2
                ? Math.abs(position.distance(new Vector3d(plan.lastCenter.x,
                position.y, plan.lastCenter.z)) - plan.lastRadius)
                : 0;
        // The expected yaw rate on an arc is −sense × ground speed / radius, the same turn rate
        // brakingYawResponse assumes; on the straight no turn is expected.
        double expected = segment == 1 ? 0
                : -(segment == 0 ? plan.firstSense : plan.lastSense)
                * Math.hypot(velocity.x, velocity.z) / radius();
        double slip = FixedWingGuidance.headingError(forward, velocity) * decay;
        double excess = FixedWingRunwayHandoff.excessRate(headingRate, expected)
                * decay;
        return FixedWingRunwayHandoff.arcEntry(settings, course, speed,
                plan.lastRadius, plan.lastSense, offset, slip, excess,
                predictionStepSeconds);
    }

    /**
     * Straight distance left to the last turn. It is 0 when the aircraft is not on an aligned
     * straight, or while a station window is pending and the aircraft has not yet been quiet for a
     * full second.
     */
    double straightRemaining(Vector3d position, Vector3d forward,
                             Vector3d velocity) {
        if (!onStraight() || !FixedWingTurnGuidance.straightAligned(
                forward, velocity, plan.direction))
            return 0;
        if (stationWindowPending && optimizationStable + 1e-9 < 1)
            return 0;
        return Math.max(0, new Vector3d(plan.tangentEnd).sub(position)
                .dot(plan.direction));
    }

    /**
     * Diagnostic key=value string; Locale.ROOT keeps decimal points independent of the default
     * locale.
     */
    String details() {
        // With a plan and a known station, the exit distance is recomputed from the live goal
        // instead of the last stored value.
        double currentStationExit = plan == null || stationTouchdown == null
                ? stationExit : new Vector3d(stationTouchdown)
                .sub(plan.goal).dot(stationCourse);
        return String.format(Locale.ROOT,
                "interceptAdaptations=%d,interceptReason=%s,"
                        + "interceptFailureReason=%s,segmentRemaining=%.2f,"
                        + "goal=(%.2f;%.2f;%.2f),segmentElapsed=%.2f,"
                        + "runwayRadius=%.2f,rollReserve=%.2f", adaptations,
                revisionReason, failureReason, lastSegmentRemaining,
                plan == null ? 0 : plan.goal.x, plan == null ? 0 : plan.goal.y,
                plan == null ? 0 : plan.goal.z, segmentElapsed,
                plan == null ? 0 : plan.lastRadius, plannedRollDistance)
                + String.format(Locale.ROOT,
                ",station=(reason=%s,saving=%.2f,required=%.2f,"
                        + "exitRemaining=%.2f,initialExit=%.2f,"
                        + "windowPending=%s,previewSaving=%.2f)",
                stationReason, stationSaving, stationRequired,
                currentStationExit, stationInitialExit, stationWindowPending,
                stationPreviewSaving)
                + String.format(Locale.ROOT,
                ",entryDeceleration=(seconds=%.2f,deadline=%.2f,"
                        + "unavailable=%.2f)",
                decelerationSeconds, decelerationDeadline,
                brakingUnavailableSeconds)
                + String.format(Locale.ROOT,
                ",interceptReview=(reason=%s,quietBlock=%s,"
                        + "stableSeconds=%.2f,remaining=%.2f,"
                        + "minimumRemaining=%.2f,gateRelease=%.2f,"
                        + "minimumRelease=%.2f,heightRelease=%.2f,"
                        + "candidateReason=%s,candidateSaving=%.2f,"
                        + "requiredSaving=%.2f,candidateLength=%.2f)",
                reviewReason, quietBlock, optimizationStable, reviewRemaining,
                reviewMinimumRemaining, reviewRelease, reviewMinimumRelease,
                reviewHeightRelease, reviewCandidateReason, reviewSaving,
                reviewRequiredSaving, reviewCandidateLength)
                + String.format(Locale.ROOT,
                ",interceptTransition=(reason=%s,oldRadius=%.2f,"
                        + "requiredRadius=%.2f,radius=%.2f,"
                        + "responseDistance=%.2f,saving=%.2f)",
                transitionReason, transitionOldRadius, transitionRequiredRadius,
                transitionRadius, transitionResponse, transitionSaving)
                + String.format(Locale.ROOT,
                ",brakingTurn=(active=%s,limit=%.2f,seconds=%.2f,"
                        + "deadline=%.2f,unloading=%s,quietSeconds=%.2f,"
                        + "unloadSeconds=%.2f)",
                brakingTurn, turnSpeedLimit,
                brakingTurnSeconds, brakingTurnDeadline, loadedBrakingTurn,
                loadedQuietSeconds, loadedUnloadSeconds)
                + String.format(Locale.ROOT,
                ",entrySettling=(active=%s,seconds=%.2f,quietSeconds=%.2f,deadline=%.2f)",
                entrySettling, entrySettlingSeconds, entrySettlingQuiet, entrySettlingDeadline);
    }

    /**
     * Called after the speed envelope shrinks. It flags both a refit of the last turn on the
     * straight and a tighter-radius review on the arcs.
     */
    void geometryReduced(boolean settled) {
        speedGeometryPending = true;
        geometryPending = true;
        adaptations++;
        revisionReason = settled ? "speed_settled" : "speed_envelope_reduced";
    }

    /**
     * An expanded envelope only asks for a refit of the last turn, not for a speed review.
     */
    void envelopeExpanded() {
        geometryPending = true;
        adaptations++;
        revisionReason = "maneuver_envelope_expanded";
    }

    /**
     * Invalidates everything measured across consecutive samples: quiet time, braking observation
     * and the settling yaw baseline. A braking turn cannot continue across a gap, so it is
     * abandoned by replanning.
     */
    void pauseReference() {
        optimizationStable = 0;
        observedBrakingSeconds = 0;
        previousStraightSpeed = Double.NaN;
        if (entrySettling) {
            entrySettlingQuiet = 0;
            entrySettlingYawRate = Double.NaN;
        }
        if (brakingTurn) {
            transitionReason = "braking_sample_gap";
            replan("turn_radius_unreachable");
        }
    }

    /**
     * Resumes after a gap using velocity. The expected heading is the circle tangent at the
     * current radial on arcs, the plan direction on the straight, and the stored station course on
     * the runway line. A track more than 25° off that heading, or more than 30° between nose and
     * track, replans. The nose check applies even when no expected heading exists, and both checks
     * are skipped below 1 m/s ground speed.
     */
    void resume(Vector3d position, Vector3d velocity, Vector3d forward,
                double gap) {
        leaseResumed = true;
        if (plan != null && Math.hypot(velocity.x, velocity.z) >= 1) {
            Vector3d expected = segment == 0 || segment == 2
                    ? perpendicular(radial(position,
                            segment == 0 ? plan.firstCenter : plan.lastCenter))
                    .mul(segment == 0 ? plan.firstSense : plan.lastSense)
                    : segment == 1 ? plan.direction : stationCourse;
            if (expected != null
                    && Math.abs(FixedWingGuidance.headingError(
                    velocity, expected)) > Math.toRadians(25)
                    || Math.abs(FixedWingGuidance.headingError(forward, velocity))
                    > Math.toRadians(30)) {
                replan("resume_heading_drift");
                return;
            }
        }
        resume(position, Math.hypot(velocity.x, velocity.z), gap);
    }

    /**
     * Resumes the existing plan after a gap of gap seconds. pauseReference runs first, so an
     * active braking turn is already replanned and the method returns without a plan. On an arc,
     * the angle swept during the gap is added to progress only if the aircraft is still near the
     * circle and the swept length is plausible.
     */
    void resume(Vector3d position, double speed, double gap) {
        leaseResumed = true;
        pauseReference();
        if (plan == null) return;
        if (segment == 0 || segment == 2) {
            Vector3d center = segment == 0 ? plan.firstCenter : plan.lastCenter;
            double radius = segment == 0 ? plan.radius : plan.lastRadius;
            Vector3d radial = radial(position, center);
            double delta = previousRadial == null ? 0
                    : (segment == 0 ? plan.firstSense : plan.lastSense)
                    * signedAngle(previousRadial, radial);
            double offset = Math.abs(Math.hypot(position.x - center.x,
                    position.z - center.z) - radius);
            // Rejects gaps outside 0–2 s, a radial error above max(10 m, 10% of radius), or a
            // swept arc longer than max(10 m, 1.5 × speed × gap); at 40 m/s after 1 s that limit
            // is 60 m.
            if (gap < 0 || gap > 2 || offset > Math.max(10, radius * 0.1)
                    || Math.abs(delta) * radius > Math.max(
                            10, speed * Math.max(0, gap) * 1.5)) {
                replan("resume_outside_corridor");
                return;
            }
            progress += delta;
            previousRadial = radial;
        }
        revisionReason = "lease_plan_resumed";
    }

    /**
     * Public form that records the generic window_or_timeout reason.
     */
    void replan() {
        replan("window_or_timeout");
    }

    /**
     * Drops the route and clears the phase flags, stage timers and station previews, so the next
     * update starts from plan creation. replans keeps counting, and without an execution budget
     * that widens the next radius. adaptations, plannedRollDistance, leaseResumed and the stored
     * station vectors are kept.
     */
    private void replan(String why) {
        plan = null;
        previousRadial = null;
        segment = 0;
        optimizationStable = exitRollDistance = exitConvergence = 0;
        nextSpeedReview = lineExitTime = segmentElapsed = elapsed = progress = 0;
        replans++;
        failureReason = why;
        revisionReason = why;
        speedGeometryPending = geometryPending = false;
        decelerating = false;
        brakingUnavailableSeconds = decelerationDeadline =
                decelerationSeconds = 0;
        brakingTurn = false;
        turnSpeedLimit = Double.POSITIVE_INFINITY;
        brakingTurnDeadline = brakingTurnSeconds = brakingTurnRadius = 0;
        loadedBrakingTurn = false;
        loadedUnloadSeconds = loadedQuietSeconds = 0;
        entrySettling = false;
        entrySettlingDeadline = entrySettlingQuiet =
                entrySettlingSeconds = 0;
        entrySettlingYawRate = Double.NaN;
        stationReason = "reset";
        stationExit = stationRequired = stationSaving = 0;
        stationWindowPending = false;
        nextStationReview = 0;
        stationPreviewSaving = 0;
        observedBrakingSeconds = 0;
        previousStraightSpeed = Double.NaN;
    }

    /**
     * The overloads fill in defaults one by one: zero heading rate, commanded speed equal to
     * target speed, deceleration 1, no reference and no station.
     */
    Output update(FixedWingGuidance.Settings settings, Vector3d position,
                  Vector3d forward, Vector3d velocity, Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed, double dt) {
        return update(settings, position, forward, velocity, gate, course,
                minimumRadius, speed, actualSpeed, dt, 0);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d position,
                  Vector3d forward, Vector3d velocity, Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed, double dt,
                  double headingRate) {
        return update(settings, position, forward, velocity, gate, course,
                minimumRadius, speed, actualSpeed, dt, headingRate, speed);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d position,
                  Vector3d forward, Vector3d velocity, Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed, double dt,
                  double headingRate, double commandedSpeed) {
        return update(settings, position, forward, velocity, gate, course,
                minimumRadius, speed, actualSpeed, dt, headingRate,
                commandedSpeed, 1);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d position,
                  Vector3d forward, Vector3d velocity, Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed, double dt,
                  double headingRate, double commandedSpeed, double deceleration) {
        return update(settings, position, forward, velocity, gate, course,
                minimumRadius, speed, actualSpeed, dt, headingRate,
                commandedSpeed, deceleration, null);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d position,
                  Vector3d forward, Vector3d velocity, Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed, double dt,
                  double headingRate, double commandedSpeed, double deceleration,
                  Reference reference) {
        return update(settings, position, forward, velocity, gate, course,
                minimumRadius, speed, actualSpeed, dt, headingRate,
                commandedSpeed, deceleration, reference, null);
    }

    /**
     * Main step, in order: gap handling and braking observation; any active settling or braking
     * turn; radius checks on the current segment; timeouts; entry deceleration and settling before
     * a plan exists; plan creation; station preview; quiet-window bookkeeping; speed and route
     * reviews; and finally the segment loop that produces the steering output.
     */
    Output update(FixedWingGuidance.Settings settings, Vector3d position,
                  Vector3d forward, Vector3d velocity, Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed, double dt,
                  double headingRate, double commandedSpeed, double deceleration,
                  Reference reference, Station station) {
        // Station inputs are copied on each call so diagnostics and resume see the latest
        // touchdown and course.
        if (station != null) {
            stationTouchdown = new Vector3d(station.touchdown());
            stationCourse = new Vector3d(course);
        }
        boolean unplannedEntry = plan == null;
        // A non-finite, negative or over-0.25 s interval counts as a gap. The reference is paused
        // and the step is treated as zero length, so no timer jumps.
        boolean sampleGap = !Double.isFinite(dt) || dt < 0 || dt > 0.25;
        if (sampleGap) {
            pauseReference();
            dt = 0;
        }
        if (dt > 0) predictionStepSeconds = dt;
        // Continuous mode needs the execution budget, no direct orbit and a demand. Without it the
        // reference is dropped, so braking turns and reconnection are refused and the optimisation
        // quiet check never blocks.
        boolean continuous = settings.execution().available()
                && settings.directOrbit() == null
                && settings.demand() != null;
        if (!continuous) reference = null;
        // Without an execution budget, each replan widens the radius by 25%, capped after four
        // replans; after two replans the factor is 1.5.
        double retryMargin = settings.execution().available() ? 1
                : 1 + 0.25 * Math.min(replans, 4);
        // Never tighter than 5 s of travel at target speed; 30 m/s gives at least 150 m before the
        // retry factor.
        double radius = Math.max(minimumRadius, speed * 5) * retryMargin;
        double measured = Math.hypot(velocity.x, velocity.z);
        // Counts consecutive braking seconds on the straight. A sample counts only when
        // deceleration is available, the command is more than 0.25 m/s below measured speed, and
        // speed fell by at least min(0.1, 0.1 × deceleration) × dt. With deceleration 2 and dt
        // 0.05 that is 0.005 m/s.
        if (onStraight() && dt > 0) {
            boolean braking = deceleration > 0
                    && commandedSpeed < measured - 0.25
                    && Double.isFinite(previousStraightSpeed)
                    && previousStraightSpeed - measured
                    >= Math.min(0.1, deceleration * 0.1) * dt;
            observedBrakingSeconds = braking
                    ? observedBrakingSeconds + dt : 0;
            previousStraightSpeed = measured;
        } else if (!onStraight()) {
            // Leaving the straight forgets the braking history, so the next straight starts fresh.
            observedBrakingSeconds = 0;
            previousStraightSpeed = Double.NaN;
        }
        // Ground track when moving at least 1 m/s, otherwise the nose direction, so a nearly
        // stationary aircraft still has a heading.
        Vector3d track = measured >= 1
                ? horizontal(velocity) : horizontal(forward);
        // Tightest radius the aircraft can fly at the faster of commanded and measured speed. An
        // arc narrower than this starts a braking turn or a reconnection.
        double hardRadius = FixedWingGuidance.turnRadius(settings,
                Math.max(commandedSpeed, measured));
        // An unfinished settling phase takes precedence over planning; a null result means
        // settling just finished and planning proceeds.
        if (continuous && plan == null && entrySettling) {
            Output settling = settleEntry(settings, position, forward, velocity,
                    gate, speed, actualSpeed, commandedSpeed, measured,
                    headingRate, deceleration, dt, reference, sampleGap);
            if (settling != null) return settling;
        }
        // An active braking turn steers this sample unless it rejoined or replanned, in which case
        // the rest of update runs.
        if (brakingTurn) {
            Output braking = continueBrakingTurn(settings, position, forward,
                    velocity, gate, course, minimumRadius, speed, actualSpeed,
                    commandedSpeed, measured, hardRadius, deceleration,
                    headingRate, dt, reference, sampleGap);
            if (braking != null) return braking;
        }
        // On the straight, the predicted arrival speed decides whether the last turn is still
        // flyable. With more than 3 s of straight left, the last turn is refitted at the larger
        // radius. If the turn is still too tight once the straight is within half a second of
        // travel or one sample of its end, the route is replanned.
        if (plan != null && segment == 1) {
            double predicted = predictedTurnSpeed(settings, speed, measured,
                    commandedSpeed, deceleration, segmentRemaining(position));
            double arrivalRadius =
                    FixedWingGuidance.turnRadius(settings, predicted);
            double nextRadius = Math.max(radius, arrivalRadius);
            boolean unavailable = arrivalRadius >
                    plan.lastRadius + 1e-6;
            if ((geometryPending || unavailable)
                    && segmentRemaining(position) > speed * 3
                    && adaptLastTurn(settings, position, gate, course,
                    nextRadius, speed)) {
                speedGeometryPending = geometryPending = false;
            }
            if (unavailable
                    && segmentRemaining(position) <= Math.max(
                    speed * 0.5, measured * dt)
                    && plan.lastRadius + 1e-6 < arrivalRadius)
                replan("turn_entry_overspeed");
        } else if (plan != null && (segment == 0 || segment == 2)
                && hardRadius > radius() + 1e-6) {
            // For an arc that has become too tight, a braking turn is tried first, then a wider
            // reconnection from the current tangent, and the route is replanned only when both
            // fail.
            if (beginBrakingTurn(settings, position, forward, velocity,
                    minimumRadius, commandedSpeed, measured, hardRadius,
                    deceleration, headingRate, dt, reference))
                return continueBrakingTurn(settings, position, forward,
                        velocity, gate, course, minimumRadius, speed,
                        actualSpeed, commandedSpeed, measured, hardRadius,
                        deceleration, headingRate, dt, reference, false);
            if (!reconnectHardRadius(settings, position, forward, velocity, gate,
                    course, minimumRadius, speed, commandedSpeed, measured,
                    hardRadius, headingRate, dt, reference, station))
                replan("turn_radius_unreachable");
        }
        // The route timeout is twice the nominal flying time plus 15 s, at least 20 s; a 2000 m
        // plan at 50 m/s allows 95 s.
        if (plan != null && elapsed > Math.max(20,
                2 * plan.length() / Math.max(1, speed) + 15)) {
            replan("route_timeout");
        }
        // Capture is expected within 3 s of reaching the runway line.
        if (plan != null && segment == 3 && lineExitTime > 3) {
            replan("runway_capture_timeout");
        }
        // Before a plan exists in continuous mode, being faster than the target by max(0.5 m/s,
        // 5%), or having a higher command, holds the current track until speed settles, so the
        // plan is sized at the target speed.
        if (continuous && plan == null && (decelerating
                || measured > speed + Math.max(0.5, speed * 0.05)
                || commandedSpeed > speed + 0.05)) {
            if (!decelerating) {
                decelerating = true;
                brakingUnavailableSeconds = decelerationSeconds = 0;
                // The deadline is twice the time to brake off the excess, plus twice the turn
                // response, plus 5 s, and at least 10 s. For 60 m/s against a 50 m/s target at 2
                // m/s², that is 10 + 2 × response + 5. A non-finite response leaves the deadline
                // at 0.
                double response = FixedWingTurnGuidance.responseSeconds(
                        settings, Math.max(1, measured));
                decelerationDeadline = Double.isFinite(response)
                        ? Math.max(10, 2 * Math.max(0, measured - speed)
                        / Math.max(0.1, Double.isFinite(deceleration) ? deceleration : 0)
                        + 2 * response + 5)
                        : 0;
            }
            decelerationSeconds += dt;
            // Time spent without usable deceleration. One second of it reports
            // entry_braking_unavailable, which takes precedence over the timeout.
            brakingUnavailableSeconds =
                    !Double.isFinite(deceleration) || deceleration <= 0
                            ? brakingUnavailableSeconds + dt : 0;
            boolean slow = measured <= speed + Math.max(
                    0.5, speed * 0.05) && commandedSpeed <= speed + 0.05;
            if (!slow || !FixedWingTurnGuidance.straightSettled(
                    settings, headingRate)) {
                revisionReason = "entry_deceleration";
                failureReason = brakingUnavailableSeconds >= 1.0
                        ? "entry_braking_unavailable"
                        : decelerationSeconds > decelerationDeadline
                        ? "entry_braking_timeout" : "none";
                // While holding straight, the direction is the track, with no turn feed-forward.
                return new Output(track,
                        FixedWingGuidance.OrbitFeedForward.NONE, 1);
            }
            decelerating = false;
            revisionReason = "entry_speed_reached";
            failureReason = "none";
        }
        // Applies only on a call that found no plan. A loaded entry is settled before the first
        // plan: measured bank over 5°, yaw over 2°/s with a reference or vehicle source, or a
        // reference bank or bank rate over 3° or 1°/s.
        if (continuous && unplannedEntry && plan == null &&
                (Math.abs(settings.execution().measuredBank())
                        > Math.toRadians(5)
                        || Math.abs(headingRate) > Math.toRadians(2)
                        && (reference != null ||
                        settings.execution().source() != null)
                        || reference != null && (Math.abs(reference.bank())
                        > Math.toRadians(3) || Math.abs(
                        reference.bankRate()) > Math.toRadians(1)))) {
            Output settling = settleEntry(settings, position, forward, velocity,
                    gate, speed, actualSpeed, commandedSpeed, measured,
                    headingRate, deceleration, dt, reference, sampleGap);
            if (settling != null) return settling;
        }
        // Plan creation also uses the hard radius, so the first turn is flyable at the current
        // speed. With a station, initialStation may swap in the route with the lowest station
        // cost. Having no finite route at all is an error.
        if (plan == null) {
            radius = Math.max(hardRadius, Math.max(minimumRadius, speed * 5))
                    * retryMargin;
            plan = create(settings, position, track, gate, course, radius, speed);
            if (continuous && station != null) {
                plan = initialStation(settings, position, track, forward,
                        velocity, course, radius, speed, headingRate, station, plan);
            }
            if (plan == null) {
                throw new IllegalStateException("no_finite_runway_intercept");
            }
            segment = 0;
            optimizationStable = exitRollDistance = exitConvergence =
                    lineExitTime = segmentElapsed = elapsed = progress = 0;
            plannedRollDistance = responseDistance(settings, speed);
            speedGeometryPending = geometryPending = false;
            previousRadial = radial(position, plan.firstCenter);
            plannedHeightError = Math.abs(position.y - gate.y);
            // The first straight review comes one second into the plan.
            nextReview = 1;
        }
        // The timers advance by dt, which is zero after a gap.
        elapsed += dt;
        segmentElapsed += dt;
        // Station previews start on the straight, or on the first arc after a resume, or once the
        // first arc is within the roll reserve plus 1.25 s of travel of its end.
        boolean prepareWindow = segment == 1 || segment == 0 && (leaseResumed
                || segmentRemaining(position)
                <= Math.max(plannedRollDistance, speed * 3)
                + speed * 1.25);
        // The station is previewed without committing, at most once per second of plan time and
        // only before a full quiet second. On the first arc it is evaluated as if the aircraft
        // were already at tangentStart, flying the plan direction at target speed.
        if (continuous && station != null && dt > 0 && prepareWindow && optimizationStable < 1
                && elapsed >= nextStationReview) {
            Vector3d previewPosition = segment == 0 ? new Vector3d(plan.tangentStart) : position;
            recoverStation(settings, previewPosition, plan.direction,
                    new Vector3d(plan.direction).mul(speed), course, minimumRadius, speed,
                    commandedSpeed, measured, headingRate, station, reference, false);
            nextStationReview = elapsed + 1;
        }
        // Along-course distance from the goal to touchdown; positive when the goal lies before
        // touchdown.
        if (station != null) {
            stationExit = new Vector3d(station.touchdown())
                    .sub(plan.goal).dot(course);
        }
        // On the straight the target is the faster of commanded and measured speed, so the check
        // only asks those two to agree; elsewhere both must match the target speed.
        quietBlock = optimizationBlock(settings, reference, track,
                segment == 1 ? Math.max(commandedSpeed, measured) : speed,
                commandedSpeed, measured);
        // A pending station window needs stricter quiet: reference bank under 3°, measured bank
        // under 5°, yaw under 2°/s, vertical speed under 1.5 m/s and an aligned straight.
        if (segment == 1 && stationWindowPending && "none".equals(quietBlock)) {
            if (reference == null || Math.abs(reference.bank()) > Math.toRadians(3)) {
                quietBlock = "station_reference_loaded";
            } else if (Math.abs(settings.execution().measuredBank())
                    > Math.toRadians(5)) {
                quietBlock = "station_measured_loaded";
            } else if (Math.abs(headingRate) > Math.toRadians(2)) {
                quietBlock = "station_yaw_moving";
            } else if (Math.abs(velocity.y) >= 1.5) {
                quietBlock = "station_vertical_motion";
            } else if (!FixedWingTurnGuidance.straightAligned(
                    forward, velocity, plan.direction)) {
                quietBlock = "station_not_aligned";
            }
        }
        boolean ready = quietBlock.equals("none");
        // Quiet time builds up only over unblocked samples; one blocked sample restarts it.
        optimizationStable = ready ? optimizationStable + dt : 0;
        reviewReason = segment == 1
                ? sampleGap ? "sample_gap"
                : dt <= 0 ? "duplicate_sample"
                : !ready ? quietBlock
                : optimizationStable + 1e-9 < 1 ? "quiet_window" : "review_cadence"
                : "not_on_straight";
        // Review diagnostics: the remaining straight against the minimum a refit needs, how far
        // the reserved goal now lies past the plan goal, and how much the height error has shrunk.
        if (segment == 1) {
            double reviewSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
            reviewRemaining = segmentRemaining(position);
            reviewMinimumRemaining = Math.max(reviewSpeed * 3,
                    responseDistance(settings, reviewSpeed));
            reviewRelease = new Vector3d(reservedGoal(settings, gate, course, reviewSpeed))
                    .sub(plan.goal).dot(course);
            reviewMinimumRelease = Math.max(20, reviewSpeed);
            reviewHeightRelease = plannedHeightError - Math.abs(position.y - gate.y);
        } else {
            reviewRemaining = reviewMinimumRemaining = reviewRelease =
                    reviewMinimumRelease = reviewHeightRelease = Double.NaN;
        }
        // Tighter-radius review on an arc after a speed reduction. It runs at most once per
        // second, after one response time on the arc, with more than one response distance of arc
        // left, before the exit blend starts, and in continuous mode only after a quiet second.
        if (speedGeometryPending && (segment == 0 || segment == 2) && dt > 0
                && elapsed >= nextSpeedReview
                && segmentElapsed >= responseDistance(settings, speed)
                / Math.max(1, speed)
                && segmentRemaining(position) > responseDistance(settings, speed)
                && exitConvergence == 0 && (!continuous
                || optimizationStable + 1e-9 >= 1)) {
            nextSpeedReview = elapsed + 1;
            double planningSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
            double smaller = Math.max(minimumRadius,
                    Math.max(hardRadius, planningSpeed * 5));
            // Only a radius below 85% of the current one is tried; 240 m against 300 m qualifies.
            if (smaller < radius() * 0.85) {
                Vector3d tangent = reference == null ? track : horizontal(reference.path());
                // Distance flown while the bank changes from the reference bank to the bank of the
                // tighter turn, atan(v²/(g·R)). The gate is moved back by this distance so the new
                // route still ends in time.
                double response = reference == null ? 0
                        : planningSpeed * FixedWingTurnGuidance.incrementResponseSeconds(
                        settings, planningSpeed, reference.bank(),
                        (segment == 0 ? plan.firstSense : plan.lastSense)
                                * Math.atan2(planningSpeed * planningSpeed,
                                settings.gravity() * smaller), false);
                Plan candidate = Double.isFinite(response)
                        ? create(settings, position, tangent, new Vector3d(gate)
                        .fma(-response, course), course, smaller, planningSpeed,
                        segment == 0 ? plan.firstSense : plan.lastSense)
                        : null;
                // After a resume with a station, the candidate must leave at least the station
                // distance plus that response before touchdown.
                if (candidate != null && leaseResumed && continuous && station != null) {
                    double required = stationDistance(settings, course, planningSpeed,
                            candidate.lastRadius, candidate.lastSense,
                            FixedWingGuidance.headingError(forward, velocity),
                            headingRate, station) + response;
                    if (new Vector3d(station.touchdown()).sub(candidate.goal)
                            .dot(course) + 1e-6 < required) candidate = null;
                }
                // Lengths are compared either as station cost or as the remaining route plus the
                // goal-to-gate leg. The new route must save more than max(40 m, 15%).
                double oldLength = leaseResumed && continuous && station != null
                        ? stationCost(plan, station.touchdown(), course,
                        remainingLength(position))
                        : remainingLength(position) + plan.goal.distance(gate);
                double candidateLength = candidate == null
                        ? Double.POSITIVE_INFINITY
                        : leaseResumed && continuous && station != null
                        ? stationCost(candidate, station.touchdown(), course, candidate.length())
                        : candidate.length() + candidate.goal.distance(gate);
                if (candidate != null
                        && oldLength - candidateLength > Math.max(40, oldLength * 0.15)) {
                    plan = candidate;
                    segment = 0;
                    optimizationStable = exitRollDistance = exitConvergence =
                            lineExitTime = segmentElapsed = elapsed = progress = 0;
                    previousRadial = radial(position, plan.firstCenter);
                    plannedHeightError = Math.abs(position.y - gate.y);
                    nextSpeedReview = 1;
                    nextReview = 1;
                    plannedRollDistance = Math.max(
                            responseDistance(settings, planningSpeed), response);
                    speedGeometryPending = geometryPending = false;
                    adaptations++;
                    revisionReason = "speed_route_shortened";
                }
            }
        }
        // If the response distance exceeds the roll reserve by more than one second of travel, the
        // reserve is raised and a refit is requested. On the straight with room left, the refit is
        // tried at once.
        if (plan != null && responseDistance(settings, speed) > plannedRollDistance + speed) {
            plannedRollDistance = responseDistance(settings, speed);
            geometryPending = true;
            if (segment == 1 && segmentRemaining(position)
                    > Math.max(speed * 3, plannedRollDistance)
                    && adaptLastTurn(settings, position, gate, course,
                    plan.lastRadius, speed))
                geometryPending = false;
        }
        // Straight reviews run every second, or every 0.1 s after a resume in continuous mode.
        if (segment == 1 && dt > 0 && elapsed >= nextReview) {
            nextReview = elapsed + (leaseResumed && continuous ? 0.1 : 1);
            double heightError = Math.abs(position.y - gate.y);
            // Continuous mode waits for a quiet second, then tries a committed station recovery,
            // and shortens toward the gate only when the recovery does not apply.
            if (continuous) {
                if (optimizationStable + 1e-9 >= 1
                        && (station == null || !recoverStation(settings, position, forward,
                        velocity, course, minimumRadius, speed, commandedSpeed, measured,
                        headingRate, station, reference, true)))
                    shortenRemainingRoute(settings, position, forward, velocity,
                            gate, course, minimumRadius, speed, commandedSpeed,
                            measured, headingRate, hardRadius, reference);
            } else if (Math.abs(velocity.y) < 1.5
                    && plannedHeightError - heightError
                    > Math.max(2, plannedHeightError * 0.25)) {
                // Without continuous execution, height released by more than max(2, 25%) with
                // little vertical speed allows a fresh plan at the current speed, if that plan
                // saves more than max(40 m, 10%).
                double currentSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
                Plan candidate = create(settings, position, reference == null
                                ? track : horizontal(reference.path()),
                        gate, course, Math.max(plan.radius, hardRadius), currentSpeed);
                double oldLength = remainingLength(position) + plan.goal.distance(gate);
                if (candidate != null
                        && oldLength - candidate.length() - candidate.goal.distance(gate)
                        > Math.max(40, oldLength * 0.1)) {
                    plan = candidate;
                    segment = 0;
                    optimizationStable = exitRollDistance = exitConvergence =
                            lineExitTime = segmentElapsed = elapsed = progress = 0;
                    previousRadial = radial(position, plan.firstCenter);
                    plannedHeightError = heightError;
                    nextReview = 1;
                    plannedRollDistance = responseDistance(settings, currentSpeed);
                    adaptations++;
                    revisionReason = "height_reserve_released";
                }
            }
        }
        // Up to four passes let one call run through several segment switches, such as a
        // zero-length arc and a finished straight, before steering. Each pass either returns an
        // output or advances the segment.
        for (int advance = 0; advance < 4; advance++) {
            lastSegmentRemaining = segmentRemaining(position);
            if (segment == 0 || segment == 2) {
                boolean first = segment == 0;
                Vector3d center = first ? plan.firstCenter : plan.lastCenter;
                Vector3d exit = first ? plan.direction : course;
                int sense = first ? plan.firstSense : plan.lastSense;
                double arc = first ? plan.firstArc : plan.lastArc;
                double activeRadius = first ? plan.radius : plan.lastRadius;
                Vector3d radial = radial(position, center);
                // Progress grows by the radial angle swept since the last sample, signed by the
                // turn sense, so flying the wrong way reduces it.
                if (previousRadial != null) progress += sense * signedAngle(previousRadial, radial);
                previousRadial = radial;
                lastSegmentRemaining = segmentRemaining(position);
                double headingError = Math.abs(FixedWingGuidance.headingError(forward, exit));
                // The turn can be left only if a direct orbit exists, or if the exit distance at
                // the current speed and yaw rate is finite.
                boolean exitAvailable = settings.directOrbit() != null
                        || Double.isFinite(FixedWingTurnGuidance.exitDistance(settings, Math.max(
                        1, measured), headingRate, sense * Math.max(1, measured) / activeRadius));
                failureReason = exitAvailable ? "none" : "yaw_braking_unavailable";
                // The arc is exited when it is empty, or when less than half a second of arc
                // remains and the nose is within 25° of the exit heading.
                if (exitAvailable && (arc < 1e-6 ||
                        (arc - progress) * activeRadius <= speed * 0.5
                                && headingError < Math.toRadians(25))) {
                    segment++;
                    previousRadial = null;
                    optimizationStable = exitRollDistance =
                            exitConvergence = segmentElapsed = progress = 0;
                    continue;
                }
                // An arc overshot by more than 90°, or flown for longer than twice its nominal
                // time plus 5 s (at least 10 s), is abandoned. The recursive call with dt 0 builds
                // the new plan in the same sample without advancing timers.
                if (progress > arc + Math.PI / 2 || segmentElapsed > Math.max(
                        10, 2 * arc * activeRadius / Math.max(1, speed) + 5)) {
                    replan(progress > arc + Math.PI / 2
                            ? "arc_exit_missed" : "arc_timeout");
                    return update(settings, position, forward, velocity, gate, course,
                            minimumRadius, speed, actualSpeed, 0, headingRate,
                            commandedSpeed, deceleration, reference, station);
                }
                FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings,
                        position, forward, center, activeRadius, sense > 0,
                        commandedSpeed, actualSpeed);
                FixedWingGuidance.OrbitFeedForward turn =
                        FixedWingGuidance.orbitFeedForward(settings, position,
                                forward, velocity, center, target.radius(), sense > 0);
                // The reserve passed to exitBlend is the larger of the planned and the latched
                // roll-out distances.
                double reserve = Math.max(plannedRollDistance, exitRollDistance);
                double exitDistance =
                        FixedWingTurnGuidance.exitDistance(settings,
                                Math.max(1, measured), headingRate,
                                turn.turnRateWorldY());
                double blend = FixedWingTurnGuidance.exitBlend(settings,
                        Math.max(1, measured), headingRate, turn.turnRateWorldY(),
                        lastSegmentRemaining, reserve, forward, velocity, exit);
                // In continuous mode the latched exit distance only grows. The blend may rise at
                // once but decays at 1/response per second; with a 4 s response and 0.05 s samples
                // it drops by at most 0.0125 per sample.
                if (continuous) {
                    if (dt > 0 && blend > 0 && Double.isFinite(exitDistance))
                        exitRollDistance = Math.max(exitRollDistance,
                                Math.max(plannedRollDistance, exitDistance));
                    if (dt > 0) {
                        // Once started, the exit blend only decays at the response rate.
                        exitConvergence = Math.max(blend, exitConvergence
                                - dt / FixedWingTurnGuidance.responseSeconds(
                                settings, Math.max(1, measured)));
                    }
                    blend = exitConvergence;
                }
                // The closing direction back onto the exit line uses the cross-track offset from
                // the line's start. It takes its climb component from plain line steering and is
                // renormalised before blending with the orbit.
                Output straight = line(settings, position, forward,
                        first ? plan.tangentStart : plan.goal, exit,
                        commandedSpeed, actualSpeed);
                Vector3d cross = new Vector3d(position)
                        .sub(first ? plan.tangentStart : plan.goal);
                cross.y = 0;
                cross.fma(-cross.dot(exit), exit);
                Vector3d closing = FixedWingTurnGuidance.lineDirection(settings,
                        commandedSpeed, exit, cross, velocity);
                closing.y = straight.direction().y;
                closing.normalize();
                return finishTurn(target.direction(), turn, closing,
                        settings.gravity(), speed, blend);
            }
            // Runway line: steer along the course through goal and count time toward the capture
            // timeout.
            if (segment != 1) {
                lineExitTime += dt;
                return line(settings, position, forward, plan.goal, course,
                        speed, actualSpeed);
            }
            // On the straight, switch to the last arc within half a second of tangentEnd. The
            // radial is taken from tangentEnd, so last-arc progress counts from the start of the
            // arc.
            Vector3d fromStart = new Vector3d(position).sub(plan.tangentStart);
            fromStart.y = 0;
            double along = fromStart.dot(plan.direction);
            if (along >= plan.tangentStart.distance(plan.tangentEnd) - speed * 0.5) {
                segment = 2;
                optimizationStable = exitRollDistance = exitConvergence =
                        segmentElapsed = progress = 0;
                previousRadial = radial(plan.tangentEnd, plan.lastCenter);
                continue;
            }
            return line(settings, position, forward, plan.tangentStart,
                    plan.direction, commandedSpeed, actualSpeed);
        }
        // Reached only after four segment switches in one call.
        return line(settings, position, forward, plan.goal, course, speed, actualSpeed);
    }

    /**
     * Tries to replace the route from the current position with a shorter one toward the gate,
     * recording the first failing check through rejectReview. The aircraft must be on a quiet,
     * aligned straight with a reference and more straight left than one response. Room must also
     * have been released by a later reserved goal, a shrunk height error or a tighter feasible
     * radius.
     */
    private boolean shortenRemainingRoute(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d forward, Vector3d velocity, Vector3d gate,
            Vector3d course, double minimumRadius, double speed,
            double commandedSpeed, double measured, double headingRate,
            double hardRadius, Reference reference) {
        reviewCandidateLength = reviewRequiredSaving = reviewSaving = Double.NaN;
        if (reference == null) return rejectReview("reference_missing");
        if (Math.abs(velocity.y) >= 1.5) return rejectReview("vertical_motion");
        if (Math.abs(reference.bank()) > Math.toRadians(3))
            return rejectReview("reference_bank_loaded");
        if (Math.abs(settings.execution().measuredBank()) > Math.toRadians(5))
            return rejectReview("measured_bank_loaded");
        if (Math.abs(headingRate) > Math.toRadians(2))
            return rejectReview("yaw_not_settled");
        if (!FixedWingTurnGuidance.straightAligned(
                forward, velocity, plan.direction))
            return rejectReview("straight_not_aligned");
        if (Math.abs(FixedWingGuidance.headingError(
                reference.path(), plan.direction)) > Math.toRadians(3))
            return rejectReview("reference_tangent_mismatch");
        double currentSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
        double reserve = responseDistance(settings, currentSpeed);
        if (!Double.isFinite(reserve)) return rejectReview("response_unavailable");
        if (reviewRemaining <= reviewMinimumRemaining)
            return rejectReview("remaining_below_response");
        double heightError = Math.abs(position.y - gate.y);
        double smaller = Math.max(hardRadius, Math.max(minimumRadius, currentSpeed * 5));
        Vector3d desired = reservedGoal(settings, gate, course, currentSpeed);
        // Room counts as released in three cases: the reserved goal at current speed lies more
        // than max(20 m, one second of travel) further along course than the plan goal; the height
        // error shrank by more than max(2, 25%); or the tighter radius is below 85% of the last
        // turn.
        boolean roomReleased = new Vector3d(desired).sub(plan.goal).dot(course)
                > Math.max(20, currentSpeed)
                || plannedHeightError - heightError
                > Math.max(2, plannedHeightError * 0.25)
                || smaller < plan.lastRadius * 0.85;
        if (!roomReleased) return rejectReview("no_room_released");
        double oldLength = remainingLength(position) + plan.goal.distance(gate);
        double bestLength = Double.POSITIVE_INFINITY;
        // Required saving is max(40 m, 10% of the old length, 3 s of travel); 1500 m at 50 m/s
        // needs 150 m.
        reviewRequiredSaving = Math.max(40,
                Math.max(oldLength * 0.1, currentSpeed * 3));
        Plan best = null;
        double bestResponse = 0;
        Vector3d tangent = horizontal(reference.path());
        // Both first-turn senses are tried with the last sense kept, a first arc of at most 60°,
        // and a last arc at most 60° longer than the current one. The gate is moved back by each
        // sense's bank-change response.
        for (int sense : new int[]{1, -1}) {
            double bank = sense * Math.atan2(currentSpeed * currentSpeed,
                    settings.gravity() * smaller);
            double response = currentSpeed
                    * FixedWingTurnGuidance.incrementResponseSeconds(
                    settings, currentSpeed, reference.bank(), bank, false);
            if (!Double.isFinite(response)) continue;
            Plan candidate = create(settings, position, tangent, new Vector3d(gate)
                            .fma(-response, course), course, smaller, currentSpeed,
                    sense, plan.lastSense, Math.PI / 3);
            if (candidate == null || candidate.lastArc
                    > plan.lastArc + Math.PI / 3 + 1e-6) continue;
            double length = candidate.length() + candidate.goal.distance(gate);
            if (length < bestLength) {
                best = candidate;
                bestLength = length;
                bestResponse = response;
            }
        }
        reviewCandidateLength = best == null
                ? Double.NaN : bestLength;
        reviewSaving = best == null
                ? Double.NaN : oldLength - bestLength;
        if (best == null) return rejectReview("no_short_connector");
        if (reviewSaving <= reviewRequiredSaving)
            return rejectReview("saving_below_threshold");
        // The shorter route replaces the plan from segment 0, with fresh timers.
        plan = best;
        segment = 0;
        optimizationStable = exitRollDistance = exitConvergence =
                lineExitTime = segmentElapsed = elapsed = progress = 0;
        previousRadial = radial(position, plan.firstCenter);
        plannedHeightError = heightError;
        nextSpeedReview = nextReview = 1;
        plannedRollDistance = Math.max(reserve, bestResponse);
        speedGeometryPending = geometryPending = false;
        adaptations++;
        revisionReason = "reserve_route_shortened";
        reviewCandidateReason = reviewReason = "shortened";
        return true;
    }

    /**
     * Stores the reason for diagnostics and returns false, so callers can return its result
     * directly.
     */
    private boolean rejectReview(String reason) {
        reviewCandidateReason = reviewReason = reason;
        return false;
    }

    /**
     * Distance the runway station needs from the last turn's exit to touchdown. A predicted
     * arc-entry handoff feeds the capture reserve and the landing admission. The larger of the
     * admission entry distance and the descent plus stabilisation or correction length is taken,
     * and one response distance is added. The result is infinite when braking is unavailable or
     * the inputs are not finite.
     */
    private static double stationDistance(
            FixedWingGuidance.Settings settings, Vector3d course, double speed,
            double radius, int sense, double slip, double yaw, Station station) {
        if (station.braking() <= 0 || !Double.isFinite(
                speed + station.braking() + station.acceleration()))
            return Double.POSITIVE_INFINITY;
        FixedWingRunwayHandoff handoff = FixedWingRunwayHandoff.arcEntry(settings,
                course, speed, radius, sense, 0, slip, yaw, station.stepSeconds());
        FixedWingRunwayHandoff.Reserve reserve = handoff.captureReserve(settings, course,
                station.tolerance(), station.runway().selected(), station.acceleration(),
                station.braking());
        FixedWingLandingAdmission.Plan admission = FixedWingLandingAdmission
                .afterTurnWithReserve(settings, station.runway(), handoff,
                        station.acceleration(), station.braking(), reserve.distance());
        return Math.max(admission.entryDistance(), admission.geometry().descentLength()
                        + Math.max(admission.geometry().stabilizationLength(),
                                admission.correctionDistance()))
                + responseDistance(settings, speed);
    }

    /**
     * Cost of a route against a touchdown: distance flown plus the goal-to-touchdown distance
     * along course. A goal past touchdown costs infinity. Example: 800 m flown and a goal 1200 m
     * before touchdown give 2000 m.
     */
    private static double stationCost(Plan candidate, Vector3d touchdown, Vector3d course,
                                      double flownRemainder) {
        double after = new Vector3d(touchdown).sub(candidate.goal).dot(course);
        return after >= 0 ? flownRemainder + after : Double.POSITIVE_INFINITY;
    }

    /**
     * Before the first turn, picks a route whose goal leaves exactly the station distance before
     * touchdown. It searches last-turn radii from 1× to 4× the base radius in both senses and
     * keeps the lowest station cost. Without any candidate, the original plan is kept and the
     * reason recorded.
     */
    private Plan initialStation(FixedWingGuidance.Settings settings, Vector3d position,
                                Vector3d track, Vector3d forward, Vector3d velocity, Vector3d course,
                                double radius, double speed, double headingRate, Station station,
                                Plan original) {
        if (original == null) return null;
        Plan best = null;
        double old = stationCost(original, station.touchdown(), course, original.length());
        double cost = Double.POSITIVE_INFINITY;
        double slip = FixedWingGuidance.headingError(forward, velocity);
        double reverse = Math.max(3, FixedWingGuidance.rollSeconds(settings,
                        speed, 0, FixedWingGuidance.bankLimitRadians(settings, speed)) + 1);
        for (double scale : new double[]{1, 1.25, 1.5, 2, 2.5, 3, 4}) {
            for (int sense : new int[]{1, -1}) {
                double lastRadius = radius * scale;
                double distance = stationDistance(settings, course, speed, lastRadius,
                        sense, slip, headingRate, station);
                if (!Double.isFinite(distance)) continue;
                Vector3d goal = new Vector3d(station.touchdown()).fma(-distance, course);
                // The goal sits at approach height above touchdown rather than at gate height.
                goal.y = station.touchdown().y + settings.approachHeight();
                Plan candidate = choose(position, track, goal, course, radius,
                        lastRadius, speed, reverse, 0, sense, Double.POSITIVE_INFINITY);
                // Routes shorter than the height difference times speed are skipped; this is the
                // same descent check create applies.
                if (candidate == null || candidate.length() < Math.abs(position.y - goal.y) * speed)
                    continue;
                double window = stationWindowDistance(settings, speed, radius,
                        lastRadius, candidate.firstSense, candidate.lastSense);
                // After a resume, the straight must also be long enough for the bank reversal
                // window.
                if (leaseResumed && (!Double.isFinite(window)
                        || candidate.tangentStart.distance(candidate.tangentEnd) < window)) continue;
                double total = stationCost(candidate, station.touchdown(), course, candidate.length());
                if (total < cost) {
                    best = candidate;
                    cost = total;
                }
            }
        }
        if (best == null) {
            stationReason = "station_unavailable";
            return original;
        }
        stationReason = "initial_station_selected";
        stationSaving = old - cost;
        stationInitialExit = stationExit =
                new Vector3d(station.touchdown()).sub(best.goal).dot(course);
        return best;
    }

    /**
     * Straight length needed to unload the first bank (or to stop its yaw, whichever is slower),
     * hold for one second, and roll into the last bank, all at the given speed. Banks come from
     * atan(v²/(g·R)); 50 m/s on a 250 m radius with g 9.81 gives about 45.5°.
     */
    private static double stationWindowDistance(FixedWingGuidance.Settings s, double speed,
                                                double firstRadius, double lastRadius, int firstSense, int lastSense) {
        double first = firstSense * Math.atan2(speed * speed, s.gravity() * firstRadius);
        double last = lastSense * Math.atan2(speed * speed, s.gravity() * lastRadius);
        double unload = FixedWingTurnGuidance.incrementResponseSeconds(s, speed, first, 0, false);
        double yaw = s.execution().headingStopping().available()
                ? s.execution().headingStopping().stopSeconds(-firstSense * speed / firstRadius)
                : Double.POSITIVE_INFINITY;
        double next = FixedWingTurnGuidance.incrementResponseSeconds(s, speed, 0, last, false);
        return speed * (Math.max(unload, yaw) + 1 + next);
    }

    /**
     * Looks for a last turn that keeps the current first turn and straight but slides along the
     * runway course, so the route ends at a goal that just funds the station distance before
     * touchdown. Preview mode (commit false) tries 9 radii, requires the bank reversal window and
     * only sets stationWindowPending. Commit mode requires a quiet, aligned straight, tries 33
     * radii, requires the roll-out reserve and installs the best route if it saves more than 40 m.
     */
    private boolean recoverStation(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d forward, Vector3d velocity, Vector3d course,
            double minimumRadius, double speed, double commanded,
            double measured, double headingRate, Station station,
            Reference reference, boolean commit) {
        stationReason = "quiet_guard";
        if (commit && (reference == null || !FixedWingTurnGuidance.straightAligned(
                forward, velocity, plan.direction)
                || Math.abs(reference.bank()) > Math.toRadians(3)
                || Math.abs(reference.bankRate()) > Math.toRadians(1)
                || Math.abs(settings.execution().measuredBank()) > Math.toRadians(5)
                || Math.abs(headingRate) > Math.toRadians(2)
                || Math.abs(velocity.y) >= 1.5
                || Math.abs(FixedWingGuidance.headingError(
                reference.path(), plan.direction)) > Math.toRadians(3))) return false;
        Vector3d normal = perpendicular(plan.direction);
        // A runway course parallel to the straight cannot be reached by sliding along it.
        double denominator = course.dot(normal);
        if (Math.abs(denominator) < 1e-6) {
            stationReason = "parallel_tangent";
            return false;
        }
        // Committed reviews price the whole remaining route. Previews price the straight to
        // tangentEnd plus the last arc from the given position.
        double remainder = commit ? remainingLength(position)
                : Math.max(0, new Vector3d(plan.tangentEnd).sub(position).dot(plan.direction))
                + plan.lastRadius * plan.lastArc;
        double old = stationCost(plan, station.touchdown(), course, remainder);
        double cost = old;
        // The radius range runs from 5 s of travel (or minimumRadius) up to four times the larger
        // of that and the current last radius.
        double minimum = Math.max(minimumRadius, speed * 5);
        double maximum = Math.max(minimum, plan.lastRadius) * 4;
        double attained = Math.max(measured, commanded);
        double slip = FixedWingGuidance.headingError(forward, velocity);
        Plan best = null;
        double paid = 0;
        // Speed model with station braking, used to predict the speed at the end of each candidate
        // straight.
        FixedWingSegmentSpeed.EntryPlan arrival = FixedWingSegmentSpeed.turnEntry(
                settings, speed, speed, measured, commanded, station.braking());
        int samples = commit ? 32 : 8;
        for (int i = 0; i <= samples; i++) {
            double radius = commit ? stationRadius(minimum, maximum, i, samples)
                    : stationPreviewRadius(minimum, plan.lastRadius, i);
            // Slide the last turn along the runway course so it stays tangent to the current straight.
            Vector3d offset = new Vector3d(perpendicular(course)).sub(normal)
                    .mul(plan.lastSense * radius);
            // along solves (touchdown + along·course + offset − position)·normal = 0, which puts
            // the arc's tangent point on the current straight. A negative along means the goal
            // lies before touchdown.
            double along = new Vector3d(position).sub(station.touchdown()).sub(offset)
                    .dot(normal) / denominator;
            Vector3d goal = new Vector3d(station.touchdown()).fma(along, course);
            goal.y = plan.goal.y;
            double required = stationDistance(settings, course, speed, radius,
                    plan.lastSense, slip, headingRate, station);
            // The goal must lie at least the station distance before touchdown.
            if (!Double.isFinite(required) || -along + 1e-6 < required) continue;
            Vector3d center = new Vector3d(goal).fma(plan.lastSense * radius,
                    perpendicular(course));
            Vector3d end = new Vector3d(center).fma(-plan.lastSense * radius, normal);
            double straight = new Vector3d(end).sub(position).dot(plan.direction);
            double response = commit ? Math.max(speed * 3, plannedRollDistance)
                    : stationWindowDistance(settings, speed, plan.radius, radius,
                    plan.firstSense, plan.lastSense);
            if (straight < response) continue;
            double predicted = arrival.predictedSpeed(attained, straight);
            // Radii the aircraft cannot fly at its predicted speed at the end of the straight are
            // skipped.
            if (FixedWingGuidance.turnRadius(settings, predicted) > radius + 1e-6) continue;
            double arc = positiveArc(radial(end, center),
                    radial(goal, center), plan.lastSense);
            // A new last arc may not turn further than the current one.
            if (arc > plan.lastArc + 1e-6) continue;
            Plan candidate = new Plan(plan.firstCenter, center, plan.tangentStart,
                    end, goal, plan.direction, plan.radius, radius,
                    plan.firstSense, plan.lastSense, plan.firstArc, arc);
            double total = stationCost(candidate, station.touchdown(), course,
                    straight + radius * arc);
            if (total < cost) {
                best = candidate;
                cost = total;
                paid = required;
            }
        }
        // Saving is measured against the current route's station cost, so it is 0 when no
        // candidate wins.
        stationSaving = old - cost;
        stationRequired = paid;
        if (!commit) {
            stationPreviewSaving = stationSaving;
            // Previews only record whether more than 40 m could be gained.
            stationWindowPending = best != null && stationSaving > 40;
            stationReason = stationWindowPending
                    ? "station_prepared" : "station_preview_no_saving";
            return false;
        }
        if (best == null || stationSaving <= 40) {
            stationReason = "station_saving_below_threshold";
            return false;
        }
        plan = best;
        speedGeometryPending = geometryPending = false;
        // Height error is now measured against the new goal rather than the gate.
        plannedHeightError = Math.abs(position.y - plan.goal.y);
        stationWindowPending = false;
        stationExit = new Vector3d(station.touchdown()).sub(plan.goal).dot(course);
        stationReason = "station_recovered";
        adaptations++;
        revisionReason = "station_route_shortened";
        reviewCandidateReason = reviewReason = "station_recovered";
        return true;
    }

    // Linear samples up to the midpoint, then quadratically spaced ones towards the maximum.
    private static double stationRadius(double minimum, double maximum,
                                        int index, int samples) {
        int half = samples / 2;
        double fraction = index <= half ? (double) index / half
                : Math.pow((double) (index - half) / (half + 1), 2);
        return minimum + (maximum - minimum) * fraction;
    }

    /**
     * Preview radii: indices 0–4 step linearly from minimum to the retained radius, then indices
     * 5–8 take 1.25, 1.5, 2 and 4 times it. A 200 m minimum and a 300 m retained radius give 200,
     * 225, 250, 275, 300, 375, 450, 600 and 1200 m.
     */
    private static double stationPreviewRadius(double minimum, double retained,
                                               int index) {
        double pivot = Math.max(minimum, retained);
        return index <= 4 ? minimum + (pivot - minimum) * index / 4.0
                : pivot * (index == 5 ? 1.25 : index == 6 ? 1.5
                : index == 7 ? 2 : 4);
    }

    /**
     * Holds a level straight before planning until the aircraft has been quiet for 0.25 s. The
     * first call caps turnSpeedLimit by the target and by the lower of measured and commanded
     * speed, raised to a performance floor. It also sets a deadline of twice the yaw-stop plus
     * roll-out time plus 3 s, at least 10 s. Returns null once settled, letting update continue.
     */
    private Output settleEntry(FixedWingGuidance.Settings settings,
                               Vector3d position, Vector3d forward, Vector3d velocity,
                               Vector3d gate, double speed, double actualSpeed,
                               double commanded, double measured, double headingRate,
                               double deceleration, double dt, Reference reference,
                               boolean sampleGap) {
        if (!entrySettling) {
            entrySettling = true;
            entrySettlingQuiet = entrySettlingSeconds = 0;
            entrySettlingYawRate = Double.NaN;
            // Speed floor: the larger of 1.05 vr and 1.2 v1 from the performance data.
            double minimum = Math.max(
                    1.05 * settings.performance().vr(),
                    1.2 * settings.performance().v1());
            double inherited = Double.isFinite(commanded)
                    ? Math.min(measured, commanded) : measured;
            turnSpeedLimit = Math.min(turnSpeedLimit,
                    Math.max(minimum, Math.min(speed, inherited)));
            double yaw = settings.execution().headingStopping()
                    .stopSeconds(headingRate);
            double roll = FixedWingGuidance.rollSeconds(settings,
                    Math.max(1, measured),
                    settings.execution().measuredBank(), 0);
            // A 2 s yaw stop and a 3 s roll-out give max(10, 13) = 13 s; non-finite times fall
            // back to 10 s.
            entrySettlingDeadline = Double.isFinite(yaw + roll)
                    ? Math.max(10, 2 * (yaw + roll) + 3) : 10;
        }
        entrySettlingSeconds += dt;
        boolean smallYaw = Math.abs(headingRate) <= Math.toRadians(2);
        // When a heading-stopping model exists but cannot stop the current yaw, settling needs the
        // yaw rate to be small and not growing between samples.
        boolean missingYawStop = settings.execution().headingStopping()
                .available() && !Double.isFinite(settings.execution()
                .headingStopping().stopSeconds(headingRate));
        boolean yawNotGrowing = Double.isFinite(entrySettlingYawRate)
                && Math.abs(headingRate) <= Math.abs(entrySettlingYawRate) + 1e-9;
        // Missing braking or roll capability, or non-finite inputs, reports
        // entry_braking_unavailable and keeps the hold.
        boolean unavailable = !Double.isFinite(deceleration + headingRate
                + settings.execution().measuredBank())
                || deceleration <= 0 || !Double.isFinite(
                settings.execution().rollRate() + settings
                        .execution().rollAcceleration())
                || settings.execution().rollRate() <= 0
                || settings.execution().rollAcceleration() <= 0
                || missingYawStop && !smallYaw;
        // Quiet needs a finite reference with bank under 3° and bank rate under 1°/s, measured
        // bank under 5°, yaw under 2°/s, and speed at most 0.25 m/s over the limit.
        boolean quiet = !sampleGap && reference != null && reference.path() != null
                && reference.path().isFinite()
                && Math.abs(reference.bank()) <= Math.toRadians(3)
                && Math.abs(reference.bankRate()) <= Math.toRadians(1)
                && Math.abs(settings.execution().measuredBank())
                <= Math.toRadians(5) && smallYaw
                && (!missingYawStop || yawNotGrowing)
                && Math.max(measured, commanded)
                <= turnSpeedLimit + 0.25;
        entrySettlingQuiet = quiet && !unavailable
                ? entrySettlingQuiet + dt : 0;
        // The yaw baseline is updated only from real samples, so a gap cannot hide a growing yaw
        // rate.
        if (dt > 0 && !sampleGap) entrySettlingYawRate =
                Double.isFinite(headingRate) ? headingRate : Double.NaN;
        failureReason = unavailable ? "entry_braking_unavailable"
                : entrySettlingSeconds > entrySettlingDeadline
                ? "entry_braking_timeout" : "none";
        revisionReason = "loaded_entry_settling";
        // Until settled, or while a failure is reported, the hold aims along the current track at
        // gate height, at no more than the speed limit.
        if (dt <= 0 || entrySettlingQuiet + 1e-9 < 0.25
                || !failureReason.equals("none")) {
            Vector3d tangent = measured >= 1
                    ? horizontal(velocity) : horizontal(forward);
            Output straight = line(settings, position, forward,
                    new Vector3d(position.x, gate.y, position.z), tangent,
                    Math.max(1, Math.min(speed, turnSpeedLimit)), actualSpeed);
            return new Output(straight.direction(),
                    FixedWingGuidance.OrbitFeedForward.NONE, 1);
        }
        entrySettling = false;
        revisionReason = "loaded_entry_settled";
        return null;
    }

    /**
     * Decides whether a too-tight arc can be flown as a wider orbit while braking to a speed whose
     * radius fits the planned arc. It needs continuous execution with a finite reference, usable
     * deceleration and roll limits, an exit blend not yet started, radius growth of at most 2×,
     * and a reference bank stop within the reference bank limit. Loaded cases also need a
     * heading-stopping model and an unload proof. It then searches the target speed and checks
     * that the remaining arc covers response plus braking.
     */
    private boolean beginBrakingTurn(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d forward, Vector3d velocity,
            double minimumRadius, double commandedSpeed, double measured,
            double hardRadius, double deceleration, double headingRate,
            double dt, Reference reference) {
        if (dt <= 0 || settings.demand() == null
                || !settings.execution().available()
                || settings.directOrbit() != null
                || reference == null || reference.path() == null
                || !reference.path().isFinite()
                || Math.hypot(reference.path().x,
                reference.path().z) < 0.5
                || !Double.isFinite(reference.bank()
                + reference.bankRate() + headingRate)
                || !Double.isFinite(deceleration) || deceleration <= 0
                || measured < 1 || exitConvergence > 0)
            return false;
        double old = plannedRadius();
        double current = Math.max(commandedSpeed, measured);
        double expanded = Math.max(hardRadius, minimumRadius);
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        // Loaded means banked over 10° (reference or measured), or a reference bank or yaw rate
        // already opposite to the arc's sense.
        boolean loaded = Math.abs(reference.bank()) > Math.toRadians(10)
                || Math.abs(settings.execution().measuredBank())
                > Math.toRadians(10)
                || reference.bank() * sense
                < -Math.toRadians(3)
                || headingRate * sense > Math.toRadians(2);
        if (!Double.isFinite(expanded) || expanded > 2 * old
                || Math.abs(FixedWingGuidance.headingError(
                reference.path(), velocity)) > Math.toRadians(
                loaded ? 10 : 3))
            return false;
        double acceleration = settings.execution().rollAcceleration();
        if (acceleration <= 0 || !Double.isFinite(acceleration + settings
                .execution().rollRate()) || settings.execution()
                .rollRate() <= 0)
            return false;
        double safetyBank = FixedWingGuidance.referenceBankLimitRadians(
                settings, current);
        Unload referenceStop = unload(reference.bank(), reference.bankRate(),
                reference.bankAcceleration(), settings.execution()
                        .rollRate(), acceleration);
        if (referenceStop.peak() > safetyBank + 1e-9
                || !Double.isFinite(referenceStop.seconds()))
            return false;
        double unload = 0;
        if (loaded) {
            if (!settings.execution().headingStopping().available())
                return false;
            Unload proof = loadedUnload(settings, reference,
                    physicalBankRate(settings, forward));
            if (proof.peak() > safetyBank + 1e-9
                    || !Double.isFinite(proof.seconds())) return false;
            // Unload time is the slowest of the simulated proof and the roll-out times from the
            // reference and measured banks.
            unload = Math.max(proof.seconds(),
                    Math.max(FixedWingGuidance.rollSeconds(
                                    settings, current, reference.bank(), 0),
                            FixedWingGuidance.rollSeconds(settings, current,
                                    settings.execution().measuredBank(), 0)));
        }
        // margin carries the ratio by which minimumRadius exceeds hardRadius (at least 1) onto
        // each trial speed's turn radius.
        double margin = Math.max(1, minimumRadius / Math.max(0.01, hardRadius));
        double floor = Math.max(1.05 * settings.performance().vr(),
                1.2 * settings.performance().v1());
        // Coarse scan for the first speed whose turn radius fits the planned arc, then bisect.
        double target = Double.NaN, upper = current;
        // Steps are 1% of the span from current speed to the floor; 60 m/s with a 40 m/s floor
        // gives 0.2 m/s steps. upper keeps the last speed that did not fit, bracketing the
        // bisection.
        for (int i = 1; i <= 100; i++) {
            double candidate = current - (current - floor) * i / 100;
            if (Math.max(5 * candidate, margin * FixedWingGuidance
                    .turnRadius(settings, candidate)) <= old) {
                target = candidate;
                break;
            }
            upper = candidate;
        }
        // Refused when no speed fits, when the reduction would be under 0.5 m/s, or when the
        // target reaches the floor.
        if (!Double.isFinite(target) || target >= current - 0.5
                || target <= floor) return false;
        double lower = target;
        // 24 halvings shrink the 0.2 m/s bracket of the example to about 1e-8 m/s; the result is
        // then cut by a further 1%.
        for (int i = 0; i < 24; i++) {
            double middle = (lower + upper) * 0.5;
            if (Math.max(5 * middle, margin * FixedWingGuidance
                    .turnRadius(settings, middle)) <= old) lower = middle;
            else upper = middle;
        }
        target = Math.max(floor, lower * 0.99);
        double yawResponse = brakingYawResponse(settings, current, headingRate,
                sense, expanded);
        if (loaded) {
            FixedWingExecutionBudget.HeadingStopping stopping =
                    settings.execution().headingStopping();
            // Loaded turns also need time to stop the yaw of a coordinated turn at the reference
            // and measured banks, g·tan(bank)/v.
            yawResponse = Math.max(yawResponse, Math.max(
                    stopping.stopSeconds(-settings.gravity()
                            * Math.tan(reference.bank()) / current),
                    stopping.stopSeconds(-settings.gravity()
                            * Math.tan(settings.execution().measuredBank())
                            / current)));
        }
        double response = Math.max(
                FixedWingTurnGuidance.responseSeconds(settings, current),
                Math.max(FixedWingSegmentSpeed.responseSeconds(settings),
                        unload + yawResponse));
        // Distance = current speed × (response + braking time + 1 s). Braking from 60 to 50 m/s at
        // 2 m/s² with a 4 s response needs 60 × 10 = 600 m of arc, and the deadline becomes max(3,
        // 2 × 9 + 1) = 19 s.
        double braking = (current - target) / deceleration;
        double distance = current * (response + braking + 1);
        if (!Double.isFinite(distance)
                || segmentRemaining(position) <= distance)
            return false;
        brakingTurn = true;
        brakingTurnRadius = expanded;
        turnSpeedLimit = Math.min(turnSpeedLimit, target);
        loadedBrakingTurn = loaded;
        loadedQuietSeconds = 0;
        loadedUnloadSeconds = unload;
        brakingTurnSeconds = 0;
        brakingTurnDeadline = Math.max(3, 2 * (response + braking) + 1);
        transitionOldRadius = old;
        transitionRequiredRadius = hardRadius;
        transitionRadius = expanded;
        transitionResponse = distance;
        transitionSaving = 0;
        transitionReason = loaded ? "loaded_unloading" : "braking";
        revisionReason = loaded ? "hard_radius_loaded_braking_turn"
                : "hard_radius_braking_turn";
        failureReason = "none";
        optimizationStable = 0;
        return true;
    }

    /**
     * Runs one sample of the braking turn. A lost precondition, a timeout, an unfunded reference
     * stop or a failed loaded unload replans and returns null. A loaded turn first flies straight
     * along the reference path until quiet for 0.25 s. Once speed and radius fit the planned arc
     * and the aircraft is still near it, the plan is rejoined and possibly shortened, and null
     * lets update continue; otherwise the aircraft keeps orbiting.
     */
    private Output continueBrakingTurn(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d forward, Vector3d velocity, Vector3d gate,
            Vector3d course, double minimumRadius, double speed,
            double actualSpeed, double commandedSpeed, double measured,
            double hardRadius, double deceleration, double headingRate,
            double dt, Reference reference, boolean sampleGap) {
        if (sampleGap || settings.demand() == null
                || !settings.execution().available()
                || settings.directOrbit() != null
                || reference == null || reference.path() == null
                || !reference.path().isFinite()
                || Math.hypot(reference.path().x,
                reference.path().z) < 0.5
                || !Double.isFinite(reference.bank()
                + reference.bankRate() + headingRate)
                || !Double.isFinite(deceleration) || deceleration <= 0
                || !Double.isFinite(hardRadius)
                || !Double.isFinite(settings.execution().rollRate()
                + settings.execution().rollAcceleration())
                || settings.execution().rollRate() <= 0
                || settings.execution().rollAcceleration() <= 0
                || Math.max(hardRadius, minimumRadius) > 2 * plannedRadius()
                || !Double.isFinite(brakingYawResponse(settings,
                Math.max(commandedSpeed, measured), headingRate,
                segment == 0 ? plan.firstSense : plan.lastSense,
                Math.max(hardRadius, minimumRadius)))
                || brakingTurnSeconds > brakingTurnDeadline) {
            transitionReason = sampleGap ? "braking_sample_gap"
                    : "braking_unavailable_or_timeout";
            replan("turn_radius_unreachable");
            return null;
        }
        Unload referenceStop = unload(reference.bank(), reference.bankRate(),
                reference.bankAcceleration(), settings.execution().rollRate(),
                settings.execution().rollAcceleration());
        if (referenceStop.peak() > FixedWingGuidance.referenceBankLimitRadians(
                settings, Math.max(commandedSpeed, measured)) + 1e-9
                || !Double.isFinite(referenceStop.seconds())) {
            transitionReason = "braking_reference_stop_unfunded";
            replan("turn_radius_unreachable");
            return null;
        }
        if (loadedBrakingTurn) {
            FixedWingExecutionBudget.HeadingStopping stopping =
                    settings.execution().headingStopping();
            double current = Math.max(commandedSpeed, measured);
            double safety = FixedWingGuidance
                    .referenceBankLimitRadians(settings, current);
            Unload proof = loadedUnload(settings, reference,
                    physicalBankRate(settings, forward));
            if (!stopping.available() || !Double.isFinite(
                    stopping.stopSeconds(-settings.gravity()
                            * Math.tan(reference.bank()) / current)
                            + stopping.stopSeconds(-settings.gravity()
                            * Math.tan(settings.execution().measuredBank())
                            / current)) || proof.peak() > safety + 1e-9
                    || !Double.isFinite(proof.seconds())
                    || Math.abs(FixedWingGuidance.headingError(
                    reference.path(), velocity)) > Math.toRadians(10)) {
                transitionReason = "loaded_unloading_unavailable";
                replan("turn_radius_unreachable");
                return null;
            }
        }
        brakingTurnSeconds += dt;
        // The braking orbit follows the hard radius as speed falls, never below minimumRadius.
        brakingTurnRadius = Math.max(hardRadius, minimumRadius);
        transitionRequiredRadius = hardRadius;
        transitionRadius = brakingTurnRadius;
        lastSegmentRemaining = segmentRemaining(position);
        Vector3d oldCenter = segment == 0 ? plan.firstCenter : plan.lastCenter;
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        if (loadedBrakingTurn) {
            boolean quiet = Math.abs(reference.bank()) <= Math.toRadians(3)
                    && Math.abs(reference.bankRate())
                    <= Math.toRadians(1)
                    && Math.abs(settings.execution().measuredBank())
                    <= Math.toRadians(5)
                    && Math.abs(headingRate) <= Math.toRadians(2);
            loadedQuietSeconds = quiet ? loadedQuietSeconds + dt : 0;
            // Until 0.25 s of quiet, the aircraft flies along the reference path at the arc
            // center's height with no feed-forward, while the plan timers keep running.
            if (loadedQuietSeconds + 1e-9 < 0.25) {
                elapsed += dt;
                segmentElapsed += dt;
                Vector3d tangent = horizontal(reference.path());
                Output unloaded = line(settings, position, forward,
                        new Vector3d(position.x, oldCenter.y, position.z),
                        tangent, Math.max(commandedSpeed, measured),
                        actualSpeed);
                return new Output(unloaded.direction(),
                        FixedWingGuidance.OrbitFeedForward.NONE, 1);
            }
            loadedBrakingTurn = false;
            transitionReason = "loaded_unloaded";
        }
        if (dt > 0 && Math.max(commandedSpeed, measured)
                <= turnSpeedLimit + 0.05
                && hardRadius <= plannedRadius() + 1e-6
                && Math.max(minimumRadius,
                5 * Math.max(commandedSpeed, measured))
                <= plannedRadius() + 1e-6) {
            // Rejoining needs the aircraft within 25% of the planned radius, having moved along
            // the arc by between slightly backwards and 90° since the last radial.
            Vector3d radial = radial(position, oldCenter);
            double advance = previousRadial == null ? 0
                    : sense * signedAngle(previousRadial, radial);
            double distance = Math.hypot(position.x - oldCenter.x,
                    position.z - oldCenter.z);
            if (advance < -0.02 || advance > Math.PI / 2
                    || Math.abs(distance - plannedRadius())
                    > plannedRadius() * 0.25) {
                transitionReason = "braking_rejoin_geometry";
                replan("turn_radius_unreachable");
                return null;
            }
            // Backward motion is not subtracted from progress.
            progress += Math.max(0, advance);
            previousRadial = radial;
            brakingTurn = false;
            adaptations++;
            revisionReason = "hard_radius_reconnected";
            transitionReason = "braking_rejoined";
            if (shortenAfterBraking(settings, position, gate, course,
                    minimumRadius, speed, commandedSpeed, measured, hardRadius,
                    reference))
                transitionReason = "braking_rejoined_shortened";
            // The next reviews come one second from now on the plan clock.
            nextReview = nextSpeedReview = elapsed + 1;
            return null;
        }
        elapsed += dt;
        segmentElapsed += dt;
        Vector3d tangent = horizontal(reference.path());
        // The center is rebuilt each sample, one braking radius to the turn side of the current
        // reference tangent, so the orbit always starts from the aircraft's own position and
        // tangent.
        Vector3d center = new Vector3d(position)
                .fma(sense * brakingTurnRadius, perpendicular(tangent));
        center.y = oldCenter.y;
        FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings,
                position, forward, center, brakingTurnRadius, sense > 0,
                Math.max(commandedSpeed, measured), actualSpeed);
        FixedWingGuidance.OrbitFeedForward turn =
                FixedWingGuidance.orbitFeedForward(settings, position,
                        forward, velocity, center, target.radius(), sense > 0);
        // Convergence 0 means there is no exit blend during the braking orbit.
        return new Output(target.direction(), turn, 0);
    }

    /**
     * After rejoining, tries to replace the rest of the arc and route with a tighter plan from the
     * current tangent. It is accepted only if some arc remains, the new turns exceed the remaining
     * turning by no more than 15°, and it saves more than max(40 m, 10%, 3 s of travel).
     */
    private boolean shortenAfterBraking(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d gate, Vector3d course, double minimumRadius,
            double speed, double commandedSpeed, double measured,
            double hardRadius, Reference reference) {
        double unflown = (segment == 0 ? plan.firstArc : plan.lastArc)
                - progress;
        if (unflown <= 0.05) return false;
        double current = Math.max(speed, Math.max(commandedSpeed, measured));
        double radius = Math.max(hardRadius, Math.max(minimumRadius, 5 * current));
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        double response = current * FixedWingTurnGuidance
                .incrementResponseSeconds(settings, current,
                        reference.bank(), sense * Math.atan2(
                                current * current, settings.gravity() * radius), false);
        if (!Double.isFinite(response)) return false;
        Plan candidate = create(settings, position, horizontal(reference.path()),
                new Vector3d(gate).fma(-response, course), course, radius, current,
                sense, plan.lastSense, Math.min(Math.PI, unflown));
        double remainingAngle = unflown
                + (segment == 0 ? plan.lastArc : 0);
        if (candidate == null || candidate.firstArc + candidate.lastArc
                > remainingAngle + Math.toRadians(15)) return false;
        double oldLength = remainingLength(position) + plan.goal.distance(gate);
        double newLength = candidate.length() + candidate.goal.distance(gate);
        double saving = oldLength - newLength;
        if (saving <= Math.max(40, Math.max(0.1 * oldLength, 3 * current)))
            return false;
        plan = candidate;
        segment = 0;
        optimizationStable = exitRollDistance = exitConvergence =
                lineExitTime = segmentElapsed = elapsed = progress = 0;
        previousRadial = radial(position, plan.firstCenter);
        plannedHeightError = Math.abs(position.y - gate.y);
        plannedRollDistance = Math.max(responseDistance(settings, current),
                response);
        speedGeometryPending = geometryPending = false;
        transitionSaving = saving;
        transitionResponse = response;
        return true;
    }

    /**
     * Seconds needed to stop the current yaw or to reach the turn rate of the given radius,
     * whichever is longer. It is infinite if the exit distance at that turn rate is not finite,
     * and 0 without a heading-stopping model.
     */
    private static double brakingYawResponse(FixedWingGuidance.Settings settings,
                                             double speed, double headingRate, int sense, double radius) {
        double turnRate = -sense * speed / radius;
        if (!Double.isFinite(FixedWingTurnGuidance.exitDistance(
                settings, speed, headingRate, turnRate))) {
            return Double.POSITIVE_INFINITY;
        }
        FixedWingExecutionBudget.HeadingStopping stopping =
                settings.execution().headingStopping();
        return stopping.available() ? Math.max(stopping.stopSeconds(headingRate),
                stopping.stopSeconds(turnRate)) : 0;
    }

    private record Unload(double seconds, double peak) {
    }

    /**
     * Worst case of unloading the reference bank and the measured bank. The measured unload starts
     * from the physical bank rate when known, otherwise from both extreme roll rates.
     */
    private static Unload loadedUnload(
            FixedWingGuidance.Settings settings, Reference reference,
            double physicalRate) {
        double rate = settings.execution().rollRate();
        double acceleration = settings.execution().rollAcceleration();
        Unload ref = unload(reference.bank(), reference.bankRate(),
                reference.bankAcceleration(), rate, acceleration);
        double seconds = ref.seconds();
        double peak = ref.peak();
        double[] rates = Double.isFinite(physicalRate)
                ? new double[]{physicalRate} : new double[]{-rate, rate};
        for (double initial : rates) {
            Unload physical = unload(settings.execution().measuredBank(),
                    initial, Double.NaN, rate, acceleration);
            seconds = Math.max(seconds, physical.seconds());
            peak = Math.max(peak, physical.peak());
        }
        return new Unload(seconds, peak);
    }

    // Simulates rolling back to wings level; returns the time needed and the peak bank reached.
    private static Unload unload(double bank, double initialRate,
                                 double initialAcceleration, double rate, double acceleration) {
        if (!Double.isFinite(bank + initialRate + rate + acceleration)
                || rate <= 0 || acceleration <= 0
                || Double.isFinite(initialAcceleration)
                && Math.abs(initialAcceleration) > acceleration + 1e-9) {
            return new Unload(Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY);
        }
        // With unknown acceleration, both extreme signs are simulated and the slower time and
        // higher peak kept; any run that does not settle gives infinite time.
        double seconds = 0, peak = Math.abs(bank);
        double[] alphas = Double.isFinite(initialAcceleration)
                ? new double[]{initialAcceleration} : new double[]{-acceleration, acceleration};
        for (double alpha : alphas) {
            BoundedBankTrajectory.State state =
                    new BoundedBankTrajectory.State(bank, initialRate, alpha);
            double stable = 0;
            boolean stopped = false;
            // At most 512 steps of 0.025 s, 12.8 s in total.
            for (int i = 0; i < 512; i++) {
                BoundedBankTrajectory.State next = BoundedBankTrajectory.step(state,
                        0, 0, rate, acceleration, Math.toRadians(89), 0.025);
                // Peak adds one step of rate as a margin between samples.
                peak = Math.max(peak, Math.max(Math.abs(state.angle()),
                        Math.abs(next.angle()))
                        + 0.025 * Math.max(Math.abs(state.rate()),
                        Math.abs(next.rate())));
                // Settled means within 0.5°, 1°/s and 1°/s² for 0.1 s, which is four consecutive
                // steps.
                stable = Math.abs(next.angle()) <= Math.toRadians(0.5)
                        && Math.abs(next.rate()) <= Math.toRadians(1)
                        && Math.abs(next.acceleration()) <= Math.toRadians(1)
                        ? stable + 0.025 : 0;
                state = next;
                if (stable + 1e-9 >= 0.1) {
                    seconds = Math.max(seconds, (i + 1) * 0.025);
                    stopped = true;
                    break;
                }
                // Near 88° the run is abandoned as not stopping.
                if (Math.abs(state.angle()) >= Math.toRadians(88)) break;
            }
            if (!stopped) return new Unload(Double.POSITIVE_INFINITY, peak);
        }
        return new Unload(seconds, peak);
    }

    /**
     * Bank rate from the vehicle attitude. Up and the angular velocity are rotated into the world;
     * bank is atan2(up·side, up.y) with side = forward × up-axis; and its time derivative uses the
     * rotating up and side vectors. Returns NaN when the source is unavailable, forward is near
     * vertical, omega is not finite, or the bank geometry is degenerate.
     */
    private static double physicalBankRate(
            FixedWingGuidance.Settings settings, Vector3d forward) {
        NavigationVehicleStateSnapshot vehicle = settings.execution().source();
        if (vehicle == null || vehicle.status()
                != NavigationVehicleStateSnapshot.Status.AVAILABLE)
            return Double.NaN;
        Quaterniond q = new Quaterniond(vehicle.quaternionX(),
                vehicle.quaternionY(), vehicle.quaternionZ(),
                vehicle.quaternionW());
        Vector3d up = q.transform(new Vector3d(0, 1, 0));
        Vector3d omega = q.transform(new Vector3d(
                vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()));
        Vector3d side = new Vector3d(forward).cross(new Vector3d(0, 1, 0));
        if (side.length() < 0.5 || !omega.isFinite()) return Double.NaN;
        Vector3d upRate = new Vector3d(omega).cross(up);
        Vector3d forwardRate = new Vector3d(omega).cross(forward);
        Vector3d sideRate = forwardRate.cross(new Vector3d(0, 1, 0));
        double x = up.dot(side), y = up.y;
        double dx = upRate.dot(side) + up.dot(sideRate), dy = upRate.y;
        // Time derivative of atan2(x, y) for the bank angle.
        return x * x + y * y > 0.1 ? (y * dx - x * dy) / (x * x + y * y)
                : Double.NaN;
    }

    /**
     * Replaces the too-tight arc with a route that starts from the current reference tangent at an
     * expanded radius, leaving each rejection's reason in transitionReason. Candidates move the
     * gate back by the bank-change response plus 0–2 radii, and a station-funded goal is also
     * tried. A candidate must be shorter than a fresh unconstrained route to be installed.
     */
    private boolean reconnectHardRadius(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d forward, Vector3d velocity,
            Vector3d gate, Vector3d course, double minimumRadius,
            double speed, double commandedSpeed, double measured,
            double hardRadius, double headingRate, double dt,
            Reference reference, Station station) {
        transitionOldRadius = radius();
        transitionRequiredRadius = hardRadius;
        transitionSaving = transitionResponse = transitionRadius = Double.NaN;
        transitionReason = "reference_unavailable";
        if (dt <= 0 || settings.demand() == null
                || !settings.execution().available()
                || settings.directOrbit() != null
                || reference == null || reference.path() == null
                || !reference.path().isFinite()
                || Math.hypot(reference.path().x,
                reference.path().z) < 0.5
                || measured < 1 || !Double.isFinite(reference.bank()
                + reference.bankRate() + headingRate)) {
            return false;
        }
        double planningSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
        double expanded = Math.max(hardRadius,
                Math.max(minimumRadius, planningSpeed * 5));
        transitionRadius = expanded;
        transitionReason = "radius_change_not_local";
        if (!Double.isFinite(expanded) || expanded > 2 * transitionOldRadius
                || expanded <= 0) return false;
        Vector3d tangent = horizontal(reference.path());
        Vector3d track = horizontal(velocity);
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        transitionReason = "moving_tangent_mismatch";
        // The reference must match the track within 10°, and neither the bank nor the yaw may
        // already oppose the arc's sense.
        if (Math.abs(FixedWingGuidance.headingError(tangent, track))
                > Math.toRadians(10)
                || reference.bank() * sense < -Math.toRadians(3)
                || headingRate * sense > Math.toRadians(2)) return false;
        double safety = FixedWingGuidance
                .referenceBankLimitRadians(settings, planningSpeed);
        Unload stopping = loadedUnload(settings, reference,
                physicalBankRate(settings, forward));
        transitionReason = "roll_stopping_unfunded";
        if (!Double.isFinite(stopping.seconds())
                || stopping.peak() > safety + 1e-9) return false;
        double unflown = (segment == 0 ? plan.firstArc : plan.lastArc) - progress;
        // The new first arc may cover at most the unflown part of the current arc, capped at 90°.
        double maximumFirst = Math.min(Math.PI / 2, Math.max(0, unflown));
        double bank = sense * Math.atan2(planningSpeed * planningSpeed,
                settings.gravity() * expanded);
        double response = planningSpeed
                * FixedWingTurnGuidance.incrementResponseSeconds(
                settings, planningSpeed, reference.bank(), bank, false);
        transitionResponse = response;
        transitionReason = "response_unavailable";
        if (!Double.isFinite(response)) return false;
        // A fresh route from the current track at the expanded radius, with no sense constraints,
        // is the baseline a connector must beat.
        Plan fallback = create(settings, position, track, gate, course,
                expanded, speed);
        transitionReason = "comparison_unavailable";
        if (fallback == null) return false;
        double fallbackLength = station == null
                ? fallback.length() + fallback.goal.distance(gate)
                : stationCost(fallback, station.touchdown(), course,
                fallback.length());
        Plan best = null;
        double bestLength = fallbackLength;
        // Extensions move the gate back by up to two extra radii to give the constrained first
        // turn room.
        for (double extension : new double[]{0, 0.25, 0.5, 0.75, 1, 1.5, 2}) {
            Plan candidate = create(
                    settings, position, tangent, new Vector3d(gate)
                            .fma(-response - extension * expanded, course),
                    course, expanded, planningSpeed, sense, 0, maximumFirst);
            if (candidate == null) continue;
            double length = station == null
                    ? candidate.length() + candidate.goal.distance(gate)
                    : stationCost(candidate, station.touchdown(),
                    course, candidate.length());
            if (length < bestLength) {
                best = candidate;
                bestLength = length;
            }
        }
        if (station != null) {
            double distance = stationDistance(settings, course, planningSpeed,
                    expanded, plan.lastSense, FixedWingGuidance.headingError(
                            tangent, velocity), 0, station);
            if (Double.isFinite(distance)) {
                // The station distance already contains one response distance; it is swapped for
                // the bank-change response.
                Vector3d fresh = new Vector3d(station.touchdown())
                        .fma(-(distance - responseDistance(settings, planningSpeed)
                                + response), course);
                fresh.y = gate.y;
                Plan candidate = create(settings, position, tangent, fresh,
                        course, expanded, planningSpeed, sense,
                        plan.lastSense, maximumFirst);
                if (candidate != null && candidate.lastArc <= plan.lastArc
                        + Math.PI / 3 + 1e-6) {
                    double length = stationCost(candidate, station.touchdown(),
                            course, candidate.length());
                    if (length < bestLength) {
                        best = candidate;
                        bestLength = length;
                    }
                }
            }
        }
        transitionReason = "no_short_safe_connector";
        if (best == null || !Double.isFinite(bestLength)) return false;
        transitionSaving = fallbackLength - bestLength;
        // With a station, the saving is also recorded in the station diagnostics.
        if (station != null) {
            stationReason = "radius_station_connected";
            stationSaving = transitionSaving;
            stationExit = new Vector3d(station.touchdown())
                    .sub(best.goal).dot(course);
        }
        plan = best;
        segment = 0;
        optimizationStable = exitRollDistance = exitConvergence =
                lineExitTime = segmentElapsed = elapsed = progress = 0;
        previousRadial = radial(position, plan.firstCenter);
        plannedHeightError = Math.abs(position.y - gate.y);
        plannedRollDistance = Math.max(
                responseDistance(settings, planningSpeed), response);
        nextSpeedReview = nextReview = 1;
        speedGeometryPending = geometryPending = false;
        adaptations++;
        revisionReason = "hard_radius_reconnected";
        failureReason = "none";
        transitionReason = "connected";
        return true;
    }

    /**
     * Returns the first reason the reference is not quiet enough for route optimisation, or
     * "none". Without continuous execution nothing blocks.
     */
    private static String optimizationBlock(
            FixedWingGuidance.Settings settings, Reference reference,
            Vector3d track, double targetSpeed, double commandedSpeed,
            double measuredSpeed) {
        if (!settings.execution().available()
                || settings.directOrbit() != null
                || settings.demand() == null) return "none";
        if (reference == null || reference.path() == null
                || !reference.path().isFinite()
                || !Double.isFinite(reference.bank()
                + reference.bankRate())) return "reference_missing";
        // Tolerance is max(0.5 m/s, 5%); at 60 m/s both speeds must be within 3 m/s.
        double tolerance = Math.max(0.5, targetSpeed * 0.05);
        if (Math.abs(commandedSpeed - targetSpeed) > tolerance
                || Math.abs(measuredSpeed - targetSpeed) > tolerance)
            return "speed_not_settled";
        if (Math.abs(reference.bankRate()) > Math.toRadians(1))
            return "reference_bank_moving";
        if (Math.abs(reference.bank() - settings.execution().measuredBank())
                > Math.toRadians(2)) return "bank_tracking_error";
        if (Math.abs(FixedWingGuidance.headingError(
                reference.path(), track)) > Math.toRadians(3))
            return "reference_track_mismatch";
        return "none";
    }

    /**
     * The exit blend is returned as the output convergence.
     */
    static Output finishTurn(Vector3d direction,
                             FixedWingGuidance.OrbitFeedForward turn,
                             Vector3d straight, double gravity,
                             double speed, double blend) {
        FixedWingTurnGuidance.Exit exit = FixedWingTurnGuidance.blendExit(
                direction, turn, straight, gravity, speed, blend);
        return new Output(exit.direction(), exit.turn(), blend);
    }

    /**
     * Clamps to [0, 1], then applies 3t² − 2t³; 0.25 maps to 0.15625.
     */
    private static double smooth(double value) {
        double t = Math.max(0, Math.min(1, value));
        return t * t * (3 - 2 * t);
    }

    /**
     * Distance to the end of the current segment: from progress on arcs, and by projection on
     * lines. On the runway line the direction is the last arc's tangent at goal (its radial
     * crossed with the up axis, times sense), so the value is 0 once past goal.
     */
    private double segmentRemaining(Vector3d position) {
        if (plan == null) return 0;
        if (segment == 0) return Math.max(0, plan.firstArc - progress)
                * plan.radius;
        if (segment == 2) return Math.max(0, plan.lastArc - progress)
                * plan.lastRadius;
        Vector3d end = segment == 1 ? plan.tangentEnd : plan.goal;
        Vector3d direction = segment == 1
                ? plan.direction
                : new Vector3d(plan.goal).sub(plan.lastCenter)
                .cross(new Vector3d(0, 1, 0)).mul(plan.lastSense).normalize();
        return Math.max(0, new Vector3d(end).sub(position).dot(direction));
    }

    /**
     * Remaining route: the current segment plus any later straight and last arc, without the leg
     * from goal to gate.
     */
    private double remainingLength(Vector3d position) {
        return segmentRemaining(position)
                + (segment == 0 ? plan.tangentStart.distance(plan.tangentEnd) : 0)
                + (segment < 2 ? plan.lastArc * plan.lastRadius : 0);
    }

    /**
     * Distance flown while rolling to the bank limit plus one second, and at least 2 s of travel;
     * 50 m/s with a 3 s roll gives 200 m.
     */
    private static double responseDistance(
            FixedWingGuidance.Settings settings, double speed) {
        return speed * Math.max(2, FixedWingGuidance.rollSeconds(
                settings, speed, 0, FixedWingGuidance
                        .bankLimitRadians(settings, speed)) + 1);
    }

    /**
     * The gate moved back along course by the same distance, leaving room to roll out of the last
     * turn before the gate.
     */
    private static Vector3d reservedGoal(
            FixedWingGuidance.Settings settings, Vector3d gate,
            Vector3d course, double speed) {
        return new Vector3d(gate).fma(-speed * Math.max(2,
                FixedWingGuidance.rollSeconds(settings, speed, 0,
                        FixedWingGuidance.bankLimitRadians(settings, speed))
                        + 1), course);
    }

    /**
     * Refits only the last turn. Its circle is placed tangent to the runway course at the reserved
     * goal, then slid back along course until its tangent point lies on the existing straight; the
     * first turn and straight direction stay. It fails for a parallel course, a slide that would
     * need the goal ahead or further back than max(4 radii, 30 s of travel), or a straight shorter
     * than the roll-out reserve. A change under 1 m of radius and one second of goal travel
     * succeeds without touching the plan.
     */
    private boolean adaptLastTurn(
            FixedWingGuidance.Settings settings, Vector3d position,
            Vector3d gate, Vector3d course, double radius, double speed) {
        Vector3d goal = reservedGoal(settings, gate, course, speed);
        Vector3d normal = perpendicular(plan.direction);
        Vector3d center = new Vector3d(goal).fma(plan.lastSense * radius,
                perpendicular(course));
        Vector3d end = new Vector3d(center).fma(-plan.lastSense * radius, normal);
        double denominator = course.dot(normal);
        if (Math.abs(denominator) < 1e-6) return false;
        // The slide along course that makes (end − tangentStart)·normal zero.
        double extension = new Vector3d(end).sub(plan.tangentStart).dot(normal) / denominator;
        if (extension < -0.01 || extension > Math.max(4 * radius, 30 * speed)) return false;
        goal.fma(-Math.max(0, extension), course);
        center.fma(-Math.max(0, extension), course);
        end.fma(-Math.max(0, extension), course);
        if (new Vector3d(end).sub(position).dot(plan.direction)
                < Math.max(speed * 3, plannedRollDistance)) return false;
        if (Math.abs(radius - plan.lastRadius) < 1
                && goal.distance(plan.goal) < speed) return true;
        double arc = positiveArc(radial(end, center), radial(goal, center), plan.lastSense);
        plan = new Plan(plan.firstCenter, center, plan.tangentStart, end, goal,
                plan.direction, plan.radius, radius, plan.firstSense,
                plan.lastSense, plan.firstArc, arc);
        adaptations++;
        revisionReason = "downstream_adjusted";
        return true;
    }

    /**
     * length and lastLength include the goal-to-gate leg; turnRadians is the sum of both arcs.
     */
    record Preview(double length, double turnRadians, double firstLength, double straightLength,
                   double lastLength) {
    }

    /**
     * Stateless estimate of the route from a pose, with a radius of at least 5 s of travel; the
     * length is infinite when no route exists.
     */
    static Preview preview(FixedWingGuidance.Settings settings, Vector3d position,
                           Vector3d forward, Vector3d gate, Vector3d course, double radius, double speed) {
        Plan candidate = create(settings, position, forward, gate, course,
                Math.max(radius, speed * 5), speed);
        return candidate == null ? new Preview(Double.POSITIVE_INFINITY, 0, 0, 0, 0)
                : new Preview(candidate.length() + candidate.goal.distance(gate),
                candidate.firstArc + candidate.lastArc,
                candidate.radius * candidate.firstArc,
                candidate.tangentStart.distance(candidate.tangentEnd),
                candidate.lastRadius * candidate.lastArc + candidate.goal.distance(gate));
    }

    private static Plan create(FixedWingGuidance.Settings settings, Vector3d position,
                               Vector3d forward, Vector3d gate, Vector3d course,
                               double radius, double speed) {
        return create(settings, position, forward, gate, course, radius, speed, 0);
    }

    private static Plan create(FixedWingGuidance.Settings settings, Vector3d position,
                               Vector3d forward, Vector3d gate, Vector3d course, double radius,
                               double speed, int firstSense) {
        return create(settings, position, forward, gate, course, radius, speed,
                firstSense, 0, Double.POSITIVE_INFINITY);
    }

    /**
     * Plans toward the reserved goal. If the route is shorter than the height difference times
     * speed, the goal is pushed back by the shortfall and the route rechosen. If no route exists,
     * the goal is pushed back four radii and tried once more. Example: 30 m of height at 50 m/s
     * needs 1500 m, so a 1200 m route moves the goal back 300 m.
     */
    private static Plan create(FixedWingGuidance.Settings settings, Vector3d position,
                               Vector3d forward, Vector3d gate, Vector3d course, double radius,
                               double speed, int firstSense, int lastSense,
                               double maximumFirstArc) {
        Vector3d goal = reservedGoal(settings, gate, course, speed);
        // A bank reversal needs at least 3 s, or the roll to the bank limit plus one second if
        // that is longer.
        double reverseSeconds = Math.max(3,
                FixedWingGuidance.rollSeconds(settings, speed, 0, FixedWingGuidance.bankLimitRadians(settings, speed))
                        + 1);
        Plan candidate = choose(position, forward, goal, course, radius, speed, reverseSeconds,
                firstSense, lastSense, maximumFirstArc);
        // Lengthen the approach when the route is too short to lose the height difference.
        double heightDistance = Math.abs(position.y - gate.y) * speed;
        if (candidate != null && heightDistance > candidate.length()) {
            goal.fma(-(heightDistance - candidate.length()), course);
            candidate = choose(position, forward, goal, course, radius, speed, reverseSeconds,
                    firstSense, lastSense, maximumFirstArc);
        }
        if (candidate == null) {
            goal.fma(-4 * radius, course);
            candidate = choose(position, forward, goal, course, radius, speed, reverseSeconds,
                    firstSense, lastSense, maximumFirstArc);
        }
        return candidate;
    }

    /**
     * Steers along a line through start. The aim point is max(15 m, 3 s of travel) ahead along
     * direction, minus the cross-track offset, at start's height. At 40 m/s and 20 m off the line,
     * the aim is 120 m ahead, back on the line.
     */
    private static Output line(FixedWingGuidance.Settings settings, Vector3d position,
                               Vector3d forward, Vector3d start, Vector3d direction,
                               double speed, double actualSpeed) {
        Vector3d cross = new Vector3d(position).sub(start);
        cross.y = 0;
        cross.fma(-cross.dot(direction), direction);
        Vector3d aim = new Vector3d(position).fma(Math.max(15, speed * 3), direction).sub(cross);
        aim.y = start.y;
        return new Output(FixedWingGuidance.toward(settings, position, forward,
                aim, speed, actualSpeed).direction(), FixedWingGuidance.OrbitFeedForward.NONE);
    }

    /**
     * Uses the same radius for both turns.
     */
    private static Plan choose(Vector3d position, Vector3d forward, Vector3d goal,
                               Vector3d course, double radius, double speed,
                               double reverseSeconds,
                               int requiredFirstSense, int requiredLastSense, double maximumFirstArc) {
        return choose(position, forward, goal, course, radius, radius, speed,
                reverseSeconds, requiredFirstSense, requiredLastSense,
                maximumFirstArc);
    }

    // Picks the shortest turn-straight-turn connection; reversing turns pay a small penalty.
    private static Plan choose(Vector3d position, Vector3d forward, Vector3d goal,
                               Vector3d course, double radius, double lastRadius, double speed,
                               double reverseSeconds, int requiredFirstSense, int requiredLastSense,
                               double maximumFirstArc) {
        // Each allowed sense pair gives two circles, and the straight is their common tangent. It
        // is found by rotating the center separation by asin(offset / distance), where offset is
        // the signed radius difference. Pairs whose circles are too close for that tangent are
        // skipped.
        Plan best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        Vector3d heading = horizontal(forward);
        for (int firstSense : new int[]{1, -1}) {
            for (int lastSense : new int[]{1, -1}) {
                if (requiredFirstSense != 0 && firstSense != requiredFirstSense
                        || requiredLastSense != 0 && lastSense != requiredLastSense) continue;
                Vector3d first = new Vector3d(position).fma(firstSense * radius, perpendicular(heading));
                first.y = goal.y;
                Vector3d last = new Vector3d(goal).fma(lastSense * lastRadius,
                        perpendicular(course));
                Vector3d separation = new Vector3d(last).sub(first);
                separation.y = 0;
                double distance = separation.length();
                double offset = lastSense * lastRadius - firstSense * radius;
                if (distance <= Math.abs(offset) + 1e-6) continue;
                Vector3d direction = separation.div(distance)
                        .rotateY(Math.asin(offset / distance));
                Vector3d normal = perpendicular(direction);
                Vector3d start = new Vector3d(first).fma(-firstSense * radius, normal);
                Vector3d end = new Vector3d(last).fma(-lastSense * lastRadius, normal);
                // Reversing pairs also need a straight of at least reverseSeconds of travel to
                // roll through wings level. Their cost adds 2 s of travel, 100 m at 50 m/s.
                if (firstSense == lastSense
                        || !(start.distance(end) < speed * reverseSeconds)) {
                    double firstArc = positiveArc(radial(position, first),
                            radial(start, first), firstSense);
                    // Routes whose first arc exceeds the allowed maximum are dropped.
                    if (firstArc > maximumFirstArc) continue;
                    double lastArc = positiveArc(radial(end, last),
                            radial(goal, last), lastSense);
                    Plan candidate = new Plan(first, last, start, end,
                            new Vector3d(goal), direction, radius, lastRadius,
                            firstSense, lastSense, firstArc, lastArc);
                    double cost = candidate.length()
                            + (firstSense != lastSense ? speed * 2 : 0);
                    if (cost < bestCost) {
                        best = candidate;
                        bestCost = cost;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Angle from one radial to another in the given sense, in [0, 2π). A quarter turn the other
     * way, −π/2, becomes 3π/2.
     */
    private static double positiveArc(Vector3d from, Vector3d to, int sense) {
        double angle = sense * signedAngle(from, to);
        return angle < -1e-9 ? angle + Math.PI * 2 : Math.max(0, angle);
    }

    /**
     * Signed horizontal angle from a to b, positive when turning +x toward +z; from (1,0,0) to
     * (0,0,1) it gives π/2.
     */
    private static double signedAngle(Vector3d a, Vector3d b) {
        return Math.atan2(a.x * b.z - a.z * b.x, a.dot(b));
    }

    /**
     * Quarter turn in the horizontal plane in that same positive direction: (1,0,0) becomes
     * (0,0,1), and height is dropped.
     */
    private static Vector3d perpendicular(Vector3d v) {
        return new Vector3d(-v.z, 0, v.x);
    }

    /**
     * Unit horizontal direction from center to p.
     */
    private static Vector3d radial(Vector3d p, Vector3d center) {
        return horizontal(new Vector3d(p).sub(center));
    }

    /**
     * Flattens and normalises; a near-zero input becomes +x, so callers get a direction even for a
     * zero vector.
     */
    private static Vector3d horizontal(Vector3d v) {
        Vector3d result = new Vector3d(v);
        result.y = 0;
        return result.lengthSquared() > 1e-12 ? result.normalize() : result.set(1, 0, 0);
    }
}
