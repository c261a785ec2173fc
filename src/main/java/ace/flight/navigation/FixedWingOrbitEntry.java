/*
 * Steers a fixed-wing aircraft from wherever it is onto a horizontal circle around a center, at a
 * requested radius and direction, and then keeps it there. Each update measures the time step and
 * picks or keeps a Plan of turn arc, tangent straight and optional join. It tracks progress along
 * that plan and blends line, turn and orbit commands into one Output. Capture comes once bank,
 * radius and heading agree, and then steady tracking passes to a FixedWingOrbitHold if execution
 * feedback exists. State carries between calls: a new center, radius or direction resets it, and
 * periodic reviews can swap in a shorter, faster plan through a timed blend.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

/**
 * Instances keep mutable state across update calls. The copy constructor gives a separate snapshot
 * of the vectors, plan, outputs and hold objects.
 */
final class FixedWingOrbitEntry {
    /**
     * One guidance sample: where to point and at what speed and radius, plus the turn
     * feed-forward. continuingTurn tells the caller that a turn is under way, and continuingTurn()
     * reports it from the last update.
     */
    record Output(FixedWingGuidance.Target target, FixedWingGuidance.OrbitFeedForward turn, boolean continuingTurn) {
        /**
         * Infers continuingTurn from the feed-forward alone: a world yaw rate at or below 1e-12 in
         * magnitude counts as not turning.
         */
        Output(FixedWingGuidance.Target target, FixedWingGuidance.OrbitFeedForward turn) {
            this(target, turn, Math.abs(turn.turnRateWorldY()) > 1e-12);
        }
    }

    /**
     * Entry path: an arc of `arc` radians (in [0, 2π)) around `center` with radius `radius`,
     * turning clockwise when sense is +1. Then a straight from tangentStart to tangentEnd along
     * the unit `direction`, then the optional join onto the orbit.
     */
    private record Plan(Vector3d center, Vector3d tangentStart, Vector3d tangentEnd, Vector3d direction, double radius,
                        int sense, double arc, FixedWingOrbitJoin join) {
    }

    /**
     * Center, radius and direction the current state was built for. A change beyond the tolerances
     * in updateGeometry resets everything.
     */
    private Vector3d anchor;
    private double requestedRadius;
    private boolean clockwise;
    private Plan plan;
    /**
     * Unit horizontal radial from the plan's turn center at the last sample; the signed angle to
     * the next radial advances arcProgress.
     */
    private Vector3d previousRadial;
    /**
     * Horizontal heading held while no plan can be built. It is cleared as soon as choose
     * succeeds.
     */
    private Vector3d escapeHeading;
    private double arcProgress;
    /**
     * onLine means the aircraft is on the plan's straight; captured means it is flying the orbit
     * itself.
     */
    private boolean onLine;
    private boolean captured;
    /**
     * plannedOrbitRadius is the orbit radius the plan aims at. capturedRadius is the radius flown
     * after capture, and it shrinks toward the effective radius once tracking is stable.
     */
    private double plannedOrbitRadius;
    private double capturedRadius;
    /**
     * Last sample time in seconds, or NaN before the first sample. sampleNanos is the clock used
     * when callers pass negative seconds.
     */
    private double physicalTime = Double.NaN;
    private long sampleNanos;
    /**
     * reviewElapsed gates plan reviews; handoverElapsed and handoverDuration drive the blend away
     * from handoverFrom.
     */
    private double reviewElapsed;
    private double handoverElapsed;
    private double handoverDuration = 1.0;
    /**
     * Distance and time estimates from the last plan comparison, kept only for telemetry.
     */
    private double oldRemaining;
    private double newRemaining;
    private int optimizations;
    private double oldSeconds;
    private double newSeconds;
    private int localConnections;
    private int replans;
    private boolean localConnection;
    /**
     * Why the plan last changed, reported in telemetry; the value only changes, it is never used
     * in decisions.
     */
    private String revisionReason = "initial";
    private double predictedEntrySpeed;
    /**
     * Seconds that axial braking has read as pending; a short window of this holds the aircraft on
     * its straight.
     */
    private double pendingBrakeSeconds;
    /**
     * committed means the entry is too close to the orbit to be reviewed, which also stops plan
     * reviews.
     */
    private boolean committed;

    /**
     * joining means the join segment has begun. circleHandover means the circle was enlarged in
     * place, so orbit output is used directly.
     */
    private boolean joining;
    private boolean circleHandover;
    /**
     * Seconds the captured track has stayed within tolerance of the circle; retainSpeed waits for
     * 2 seconds of this.
     */
    private double circleStableSeconds;
    private double joinFraction;
    private double captureSeconds;
    /**
     * Latest measured yaw rate, passed to the hold controllers; NaN until angularRate or resume
     * sets it.
     */
    private double measuredYaw = Double.NaN;
    private FixedWingStraightAuthority straightAuthority = new FixedWingStraightAuthority();
    private FixedWingOrbitHold hold;
    private FixedWingOrbitHold captureCurve;
    /**
     * Nose and turn reference last accepted from outside. It seeds the capture curve when the
     * circle grows.
     */
    private FixedWingOrbitTransition.Reference acceptedReference;
    /**
     * Capture-adjustment state: attempt time against a deadline, stall time without progress, time
     * the radius may relax, and the distance, radius and heading from the previous sample used to
     * judge progress.
     */
    private double captureAttemptSeconds;
    private double captureDeadline;
    private double captureStallSeconds;
    private double captureRelaxation;
    private double capturePreviousDistance;
    private double capturePreviousRadius;
    private double capturePreviousHeading;

    /**
     * entryTrialHandover marks a handover started by an entry bank probe. It lets entry recovery
     * stay eligible during the blend.
     */
    private boolean entryTrialHandover;
    private boolean resumedEntry;
    /**
     * Bank scale of the probe that last caused a fast handover, so each scale triggers at most
     * one; NaN when no probe is active.
     */
    private double usedEntryTrialScale = Double.NaN;
    private Output lastOutput;
    /**
     * Output being blended away from during a handover; null when no handover is running.
     */
    private Output handoverFrom;
    /**
     * Lateral acceleration at the start of the current radius-relaxation streak. The streak only
     * grows while this stays within 3%.
     */
    private double relaxationAcceleration = Double.NaN;
    private double relaxationSeconds;

    FixedWingOrbitEntry() {
    }

    /**
     * Deep-copies vectors, the plan's vectors, outputs, hold controllers and the accepted
     * reference's nose. The plan's join and the reference's turn feed-forward are shared with the
     * source rather than copied.
     */
    FixedWingOrbitEntry(FixedWingOrbitEntry other) {
        anchor = copy(other.anchor);
        previousRadial = copy(other.previousRadial);
        escapeHeading = copy(other.escapeHeading);
        Plan source = other.plan;
        if (source != null) {
            plan = new Plan(copy(source.center), copy(source.tangentStart), copy(source.tangentEnd),
                    copy(source.direction), source.radius, source.sense, source.arc, source.join);
        }
        requestedRadius = other.requestedRadius;
        plannedOrbitRadius = other.plannedOrbitRadius;
        arcProgress = other.arcProgress;
        clockwise = other.clockwise;
        onLine = other.onLine;
        captured = other.captured;
        committed = other.committed;
        joining = other.joining;
        circleHandover = other.circleHandover;
        circleStableSeconds = other.circleStableSeconds;
        captureSeconds = other.captureSeconds;
        capturedRadius = other.capturedRadius;
        physicalTime = other.physicalTime;
        sampleNanos = other.sampleNanos;
        reviewElapsed = other.reviewElapsed;
        handoverElapsed = other.handoverElapsed;
        handoverDuration = other.handoverDuration;
        oldRemaining = other.oldRemaining;
        newRemaining = other.newRemaining;
        optimizations = other.optimizations;
        oldSeconds = other.oldSeconds;
        newSeconds = other.newSeconds;
        localConnections = other.localConnections;
        replans = other.replans;
        localConnection = other.localConnection;
        revisionReason = other.revisionReason;
        entryTrialHandover = other.entryTrialHandover;
        resumedEntry = other.resumedEntry;
        usedEntryTrialScale = other.usedEntryTrialScale;
        predictedEntrySpeed = other.predictedEntrySpeed;
        pendingBrakeSeconds = other.pendingBrakeSeconds;
        joinFraction = other.joinFraction;
        straightAuthority = new FixedWingStraightAuthority(other.straightAuthority);
        lastOutput = copy(other.lastOutput);
        handoverFrom = copy(other.handoverFrom);
        relaxationAcceleration = other.relaxationAcceleration;
        relaxationSeconds = other.relaxationSeconds;
        hold = other.hold == null ? null : new FixedWingOrbitHold(other.hold);
        measuredYaw = other.measuredYaw;
        captureCurve = other.captureCurve == null ? null : new FixedWingOrbitHold(other.captureCurve);
        acceptedReference = other.acceptedReference == null ? null : new FixedWingOrbitTransition.Reference(
                new Vector3d(other.acceptedReference.nose()), other.acceptedReference.turn());
        captureAttemptSeconds = other.captureAttemptSeconds;
        captureDeadline = other.captureDeadline;
        captureStallSeconds = other.captureStallSeconds;
        captureRelaxation = other.captureRelaxation;
        capturePreviousDistance = other.capturePreviousDistance;
        capturePreviousRadius = other.capturePreviousRadius;
        capturePreviousHeading = other.capturePreviousHeading;
    }

    /**
     * Reports the phase in priority order: captured (adjusting or not), no plan, on the tangent
     * straight, on a local reconnection, otherwise the turn-in arc.
     */
    String stage() {
        return captured ? hold != null && hold.adjusting() ? "orbit_adjusting" : "orbit"
                : plan == null ? "orbit_extend" : onLine ? "orbit_tangent"
                : localConnection ? "orbit_join" : "orbit_turn_in";
    }

    int optimizations() {
        return optimizations;
    }

    boolean continuingTurn() {
        return lastOutput != null && lastOutput.continuingTurn;
    }

    /**
     * True only while re-entering after resume or after orbit tracking was lost, until capture
     * clears resumedEntry.
     */
    boolean referenceHandoff() {
        return !captured && resumedEntry;
    }

    /**
     * With a hold, speed is kept until its recovery reports neither ready nor probe ready. Without
     * one, speed is kept from commitment until 2 seconds of stable circle tracking after capture.
     */
    boolean retainSpeed() {
        return hold != null ? !hold.recovery().ready() && !hold.recovery().probeReady()
                : committed && (!captured || circleStableSeconds < 2.0);
    }

    void angularRate(double rate) {
        measuredYaw = rate;
    }

    void acceptedReference(FixedWingOrbitTransition.Reference reference) {
        acceptedReference = reference;
    }

    FixedWingOrbitHold.Recovery recovery() {
        return hold == null ? FixedWingOrbitHold.Recovery.NONE : hold.recovery();
    }

    /**
     * Re-seeds after an interruption: the stored time becomes `seconds`, so the next update
     * measures dt from here. Evidence timers are cleared, and the accepted reference becomes the
     * current nose and measured turn.
     */
    void resume(Vector3d position, Vector3d forward, Vector3d velocity, double bank,
            double turnRateWorldY, double seconds, long nanos) {
        physicalTime = seconds;
        sampleNanos = nanos;
        // A non-finite measured rate is treated as no turn, so the reference and holds never
        // receive NaN.
        turnRateWorldY = Double.isFinite(turnRateWorldY) ? turnRateWorldY : 0.0;
        measuredYaw = turnRateWorldY;
        captureRelaxation = 0.0;
        pendingBrakeSeconds = 0.0;
        relaxationSeconds = 0.0;
        reviewElapsed = 0.0;
        circleStableSeconds = 0.0;
        // Only an uncaptured entry counts as resumed; referenceHandoff reports this until capture.
        resumedEntry = !captured;
        straightAuthority.reset();
        // Restarts arc integration from the present radial, so time spent paused never counts as
        // arc flown.
        previousRadial = plan == null ? null : horizontal(new Vector3d(position).sub(plan.center));
        handoverFrom = null;
        entryTrialHandover = false;
        handoverElapsed = 0.0;
        acceptedReference = new FixedWingOrbitTransition.Reference(new Vector3d(forward),
                new FixedWingGuidance.OrbitFeedForward(turnRateWorldY, bank));
        if (hold != null) {
            hold.resume(position, forward, velocity, bank, turnRateWorldY);
        }
        if (captureCurve != null) {
            captureCurve.resume(position, forward, velocity, bank, turnRateWorldY);
            // A capture curve exists only after anchor has been set, so anchor is non-null here.
            // Its progress baseline restarts from the current distance, radius and heading.
            capturePreviousDistance = Math.hypot(position.x - anchor.x, position.z - anchor.z);
            capturePreviousRadius = plannedOrbitRadius;
            capturePreviousHeading = captureHeading(position, velocity, anchor, clockwise);
        }
        // Rewrites the last output to point along the current nose and use the measured turn,
        // keeping speed and radius. A later handover then blends from the present attitude.
        if (lastOutput != null) {
            lastOutput = new Output(new FixedWingGuidance.Target(new Vector3d(forward),
                    lastOutput.target.speed(), lastOutput.target.radius(), lastOutput.target.radiusLimited()),
                    acceptedReference.turn(), continuingTurn());
        }
    }

    /**
     * During the turn-in, reports recovery when the arc still to fly covers at least 8 seconds at
     * the target speed (speed floored at 1). Example: 1 rad left on a 200 m turn is 200 m; at 20
     * m/s this needs 160 m, so it holds.
     */
    boolean entryRecovery() {
        return entryTurnEligible()
                && (plan.arc - arcProgress) * plan.radius
                >= Math.max(1.0, lastOutput.target.speed()) * 8.0;
    }

    /**
     * Also accepts an active entry bank probe. The measured bank must share the sign of the
     * commanded bank, and the remaining arc must cover max(3, response + 1) seconds at target
     * speed.
     */
    boolean entryRecovery(FixedWingGuidance.Settings guidance) {
        if (entryRecovery()) {
            return true;
        }
        FixedWingExecutionBudget.Limits limits = guidance.execution();
        return limits.available() && limits.recovery().probing()
                && "entry_bank_probe".equals(limits.recovery().reason()) && entryTurnEligible()
                && limits.measuredBank() * lastOutput.turn.bankRadians() > 0.0
                && (plan.arc - arcProgress) * plan.radius
                >= Math.max(1.0, lastOutput.target.speed())
                * Math.max(3.0, FixedWingTurnGuidance.responseSeconds(guidance,
                lastOutput.target.speed()) + 1.0);
    }

    /**
     * Eligible only on the turn-in arc before commitment or joining, with no handover other than
     * an entry trial. The last command must bank at least 3°. The null checks here guard the plan
     * and lastOutput reads in both entryRecovery overloads.
     */
    private boolean entryTurnEligible() {
        return !captured && plan != null && !onLine && !committed && !joining
                && (handoverFrom == null || entryTrialHandover)
                && lastOutput != null
                && Math.abs(lastOutput.turn.bankRadians()) >= Math.toRadians(3.0);
    }

    /** Remaining tangent-line distance while flying an aligned, uncommitted straight; zero otherwise. */
    double straightRemaining(Vector3d position, Vector3d forward, Vector3d velocity) {
        // Returns zero while banked beyond 5°, while blending or when not aligned with the line,
        // so callers only see distance during settled straight flight.
        if (plan == null || !onLine || captured || committed || handoverFrom != null
                || lastOutput != null && Math.abs(lastOutput.turn.bankRadians()) > Math.toRadians(5.0)
                || !FixedWingTurnGuidance.straightAligned(forward, velocity, plan.direction)) {
            return 0.0;
        }
        // Progress along the line from tangentStart; this can be negative before the start or
        // exceed the length after the end.
        double coveredDistance = new Vector3d(position).sub(plan.tangentStart).dot(plan.direction);
        return Math.max(0.0, plan.tangentStart.distance(plan.tangentEnd) - coveredDistance);
    }

    /**
     * Read-only summary of the latest state; it evaluates entryRecovery() without changing
     * anything.
     */
    String telemetry() {
        return String.format(Locale.ROOT, "(optimizations=%d,oldRemaining=%.2f,newRemaining=%.2f,blending=%s,"
                        + "plannedRadius=%.2f,entryRadius=%.2f,oldSeconds=%.2f,newSeconds=%.2f,"
                        + "localConnections=%d,replans=%d,reason=%s,predictedEntrySpeed=%.2f,committed=%s,joining=%s)",
                optimizations, oldRemaining, newRemaining, handoverFrom != null, plannedOrbitRadius,
                plan == null ? 0.0 : plan.radius, oldSeconds, newSeconds, localConnections, replans, revisionReason,
                predictedEntrySpeed, committed, joining)
                + String.format(Locale.ROOT, ",entryCapture=(fraction=%.4f,seconds=%.3f,moving=%s,budgetRecovery=%s)",
                joinFraction, captureSeconds, continuingTurn(), entryRecovery())
                + String.format(Locale.ROOT, ",captureAdjustment=(active=%s,elapsed=%.3f,deadline=%.3f,"
                        + "stall=%.3f,relaxation=%.3f)", captureCurve != null, captureAttemptSeconds,
                captureDeadline, captureStallSeconds, captureRelaxation)
                + (hold == null ? "" : ",orbitHold=" + hold.telemetry());
    }

    Output update(FixedWingGuidance.Settings guidance, Vector3d position, Vector3d forward, Vector3d velocity, Vector3d center,
                  double radius, boolean clockwise, double speed, double physicalSpeed) {
        // Seconds of -1 selects the nanosecond clock. With nanos fixed at 0 every step after the
        // first has dt 0, so timers only advance in the longer overloads.
        return update(guidance, position, forward, velocity, center, radius, clockwise, speed, physicalSpeed, -1.0, 0L);
    }

    Output update(FixedWingGuidance.Settings guidance, Vector3d position, Vector3d forward, Vector3d velocity, Vector3d center,
                  double radius, boolean clockwise, double speed, double physicalSpeed, double physicalSeconds, long nanos) {
        // NaN travel speed means no separate travel speed: radii come from the measured speed and
        // the final describe step is skipped.
        return update(guidance, position, forward, velocity, center, radius, clockwise, speed, physicalSpeed,
                physicalSeconds, nanos, Double.NaN);
    }

    Output update(FixedWingGuidance.Settings guidance, Vector3d position, Vector3d forward, Vector3d velocity, Vector3d center,
                  double radius, boolean clockwise, double speed, double physicalSpeed, double physicalSeconds,
                  long nanos, double travelSpeed) {
        // Cruise speed is the larger of speed and a finite travel speed. Acceleration 1.0 is
        // passed on for FixedWingSegmentSpeed.braking to derive the value actually used.
        return update(guidance, position, forward, velocity, center, radius, clockwise, speed, physicalSpeed,
                physicalSeconds, nanos, travelSpeed, Math.max(speed, Double.isFinite(travelSpeed) ? travelSpeed : 0.0), 1.0);
    }

    Output update(FixedWingGuidance.Settings guidance, Vector3d position, Vector3d forward, Vector3d velocity, Vector3d center,
                  double radius, boolean clockwise, double speed, double physicalSpeed, double physicalSeconds,
                  long nanos, double travelSpeed, double cruiseSpeed, double acceleration) {
        // The braking value from guidance replaces the caller's acceleration before it reaches
        // straight-authority and entry-speed planning.
        acceleration = FixedWingSegmentSpeed.braking(guidance, acceleration);
        // dt comes from the seconds clock when both this and the previous sample are non-negative,
        // and from nanoseconds when both are negative. It is zero on the first sample, when
        // physicalTime is NaN.
        double dt = Double.isFinite(physicalTime) && physicalSeconds >= 0 && physicalTime >= 0
                ? physicalSeconds - physicalTime
                : physicalSeconds < 0 && physicalTime < 0 ? (nanos - sampleNanos) * 1.0e-9 : 0.0;
        // A gap over 0.25 s, a backward or non-finite step, or a switch between clocks zeroes dt
        // and discards evidence. Example: samples at 10.0 s and 10.5 s give dt 0.5, which counts
        // as a reset.
        boolean clockReset = !Double.isFinite(dt) || dt < 0.0 || dt > 0.25
                || Double.isFinite(physicalTime)
                && (physicalSeconds >= 0) != (physicalTime >= 0);
        physicalTime = physicalSeconds;
        sampleNanos = nanos;
        if (clockReset) {
            dt = 0.0;
            straightAuthority.reset();
            captureSeconds = 0.0;
            relaxationSeconds = 0.0;
            reviewElapsed = 0.0;
            circleStableSeconds = 0.0;
            if (hold != null) {
                hold.resetEvidence();
            }
            captureRelaxation = 0.0;
            if (captureCurve != null) {
                captureCurve.resetEvidence();
            }
        }
        // Both timers advance before geometry runs, so a review or handover started inside
        // updateGeometry sees elapsed time reset to its own value.
        reviewElapsed += dt;
        handoverElapsed += dt;
        Output output = updateGeometry(guidance, position, forward, velocity, center, radius, clockwise,
                speed, physicalSpeed, dt, travelSpeed, cruiseSpeed, acceleration);
        // While a handover is active, the new command is smoothly blended from the old one over
        // handoverDuration seconds.
        if (handoverFrom != null) {
            double progress = smooth(handoverElapsed / handoverDuration);
            output = blend(handoverFrom, output, progress, guidance, velocity, output.target.radius(), radius);
            double speedValue = Math.hypot(velocity.x, velocity.z);
            double bankLimit = FixedWingGuidance.maneuverBankRadians(guidance, speedValue);
            // Largest yaw rate the maneuver bank allows: g·tan(bank)·efficiency/speed. Example:
            // 9.81·tan 30°·1/20 ≈ 0.283 rad/s.
            double rateLimit = guidance.gravity() * Math.tan(bankLimit)
                    * guidance.maneuver().efficiency() / Math.max(1.0, speedValue);
            if (guidance.directOrbit() == null
                    && (Math.abs(output.turn.bankRadians()) > bankLimit
                    || Math.abs(output.turn.turnRateWorldY()) > rateLimit)) {
                // Without a direct orbit, a blend that exceeds the bank or rate limit is clamped
                // to the rate limit. Bank is recomputed as -atan(v·rate/g).
                double rate = Math.max(-rateLimit, Math.min(rateLimit, output.turn.turnRateWorldY()));
                output = new Output(output.target, new FixedWingGuidance.OrbitFeedForward(rate,
                        -Math.atan2(speedValue * rate, guidance.gravity())));
            }
            // Ends the handover once its duration has elapsed, so the next sample uses the plain
            // geometric output.
            if (handoverElapsed >= handoverDuration) {
                handoverFrom = null;
                entryTrialHandover = false;
            }
        }
        // With a travel speed, the reported radius is at least the orbit radius for the faster of
        // commanded and ground speed. The display then never shows a circle tighter than current
        // speed allows.
        if (Double.isFinite(travelSpeed)) {
            double stabilitySpeed = Math.max(speed, Math.hypot(velocity.x, velocity.z));
            double displayRadius = Math.max(output.target.radius(), FixedWingGuidance.orbitRadius(guidance, stabilitySpeed, radius));
            output = describe(output, displayRadius, radius);
        }
        // Captured or joining always counts as a continuing turn, whatever the blended
        // feed-forward says.
        output = new Output(output.target, output.turn, output.continuingTurn || captured || joining);
        // Stored as a copy, so callers changing the returned direction vector cannot alter the
        // next handover's starting point.
        lastOutput = copy(output);
        return output;
    }

    /**
     * Chooses the command for this sample. It checks for a capture adjustment in progress, the
     * braking hold and a target change, then captured tracking. Otherwise it runs the plan review,
     * radius growth, arc integration, capture test and miss test, and finally blends the line,
     * join and turn commands.
     */
    private Output updateGeometry(FixedWingGuidance.Settings guidance, Vector3d position, Vector3d forward,
                                  Vector3d velocity, Vector3d center, double radius, boolean clockwise,
                                  double speed, double physicalSpeed, double deltaSeconds, double travelSpeed,
                                  double cruiseSpeed, double acceleration) {
        // Geometry uses the larger of commanded and horizontal ground speed, so radii are never
        // sized below what the aircraft is actually doing.
        double geometricSpeed = Math.max(speed, Math.hypot(velocity.x, velocity.z));
        // With execution feedback and no direct orbit, plans start from the ground track once
        // ground speed reaches 1. Otherwise they start from the nose.
        Vector3d trackForward = guidance.execution().available() && guidance.directOrbit() == null
                && Math.hypot(velocity.x, velocity.z) >= 1.0 ? horizontal(velocity) : horizontal(forward);
        double roll = Math.max(guidance.maneuver().rollSeconds(),
                FixedWingGuidance.rollSeconds(guidance, geometricSpeed, 0.0,
                        FixedWingGuidance.maneuverBankRadians(guidance, geometricSpeed)));
        // enduranceRadius is the orbit radius at current speed; effectiveRadius uses the travel
        // speed when one is given.
        double enduranceRadius = FixedWingGuidance.orbitRadius(guidance, geometricSpeed, radius);
        double effectiveRadius = Double.isFinite(travelSpeed)
                ? FixedWingGuidance.orbitRadius(guidance, travelSpeed, radius) : enduranceRadius;
        double entrySpeed = Double.isFinite(travelSpeed) ? travelSpeed : speed;
        FixedWingStraightAuthority.Cost straightCost = straightAuthority.update(guidance, deltaSeconds,
                geometricSpeed, acceleration);
        FixedWingSegmentSpeed.EntryPlan entry = FixedWingSegmentSpeed.entryPlan(cruiseSpeed, entrySpeed,
                guidance.performance().vr() * 1.05, Math.hypot(velocity.x, velocity.z), speed,
                FixedWingSegmentSpeed.acceleration(guidance, geometricSpeed, acceleration),
                straightCost.braking(), straightCost.response(), true);
        // On the straight, the speed predicted at the end of the straight can raise the planned
        // radius before the turn starts.
        predictedEntrySpeed = entrySpeed;
        if (captured) {
            effectiveRadius = Math.max(effectiveRadius, enduranceRadius);
        } else if (plan != null && onLine) {
            predictedEntrySpeed = entry.predictedSpeed(geometricSpeed, straightDistance(position));
            effectiveRadius = Math.max(effectiveRadius,
                    FixedWingGuidance.orbitRadius(guidance, predictedEntrySpeed, radius));
        }

        double centerDistance = Math.hypot(position.x - center.x, position.z - center.z);
        // The capture adjustment is dropped when the target moved: center shifted over 0.75,
        // radius changed by more than max(0.75, 10%), or direction flipped. Example: for radius
        // 100 the radius tolerance is 10.
        if (captureCurve != null && (anchor == null || anchor.distance(center) > 0.75
                || Math.abs(requestedRadius - radius) > Math.max(0.75, requestedRadius * 0.1)
                || clockwise != this.clockwise)) {
            captureCurve = null;
        }
        // A null result means the adjustment was lost, timed out or stalled. Entry state is then
        // cleared so a fresh plan is chosen below.
        if (captureCurve != null) {
            Output continued = continueCapture(guidance, position, forward, velocity, center, radius, clockwise,
                    speed, physicalSpeed, geometricSpeed, enduranceRadius, deltaSeconds);
            if (continued != null) {
                return continued;
            }
            plan = null;
            onLine = false;
            circleHandover = false;
            joining = false;
            committed = false;
            captureCurve = null;
            handoverFrom = null;
            captureSeconds = 0.0;
            replans++;
            revisionReason = "capture_adjustment_unreachable";
        }
        // Braking is pending when axial data is available but braking is not positive and its
        // status is neither a confirmed zero nor a missing sample.
        boolean pendingTerminal = guidance.axial().available() && guidance.axial().braking() <= 0.0
                && !"confirmed_zero".equals(guidance.axial().brakingStatus())
                && !"sample_unavailable".equals(guidance.axial().brakingStatus());
        pendingBrakeSeconds = pendingTerminal ? pendingBrakeSeconds + deltaSeconds : 0.0;
        // For the first 0.25 s of pending braking, an aligned, uncommitted straight with more than
        // 3 s plus response time of distance left flies the line directly. Reviews and commitment
        // checks are skipped until braking settles.
        if (pendingTerminal && pendingBrakeSeconds <= 0.25 && plan != null && onLine
                && !committed && handoverFrom == null && anchor != null && anchor.distance(center) <= 0.75
                && Math.abs(requestedRadius - radius) <= Math.max(0.75, requestedRadius * 0.1)
                && clockwise == this.clockwise
                && (lastOutput == null || Math.abs(lastOutput.turn.bankRadians()) <= Math.toRadians(5.0))
                && straightDistance(position) > geometricSpeed
                * (3.0 + FixedWingSegmentSpeed.responseSeconds(guidance))
                && FixedWingTurnGuidance.straightAligned(forward, velocity, plan.direction)) {
            // The lateral offset from the line is found by removing the along-line part of the
            // offset from tangentStart.
            Vector3d lateral = new Vector3d(position).sub(plan.tangentStart);
            lateral.y = 0.0;
            lateral.fma(-lateral.dot(plan.direction), plan.direction);
            // Aims max(15, 3 s of travel) ahead along the line, pulled back by the lateral offset.
            // Example: at 20 m/s, 60 m ahead.
            Vector3d brakingTarget = new Vector3d(position)
                    .fma(Math.max(15.0, geometricSpeed * 3.0), plan.direction).sub(lateral);
            brakingTarget.y = center.y;
            revisionReason = "braking_revalidation_pending";
            return new Output(FixedWingGuidance.toward(guidance, position, forward, brakingTarget,
                    speed, physicalSpeed), FixedWingGuidance.OrbitFeedForward.NONE);
        }
        // A new target restarts the entry. reset also zeroes the counters, so telemetry counts
        // refer to the current target only.
        if (anchor == null || anchor.distance(center) > 0.75 || Math.abs(requestedRadius - radius) > Math.max(0.75, requestedRadius * 0.1)
                || clockwise != this.clockwise) {
            reset();
            anchor = new Vector3d(center);
            requestedRadius = radius;
            this.clockwise = clockwise;
            // Already flying the new circle counts as captured at once. This needs bank ready,
            // radius within max(2, 5%) and nose and track within 15° of the tangent.
            captured = bankReady(guidance, geometricSpeed, effectiveRadius, clockwise)
                    && enduranceRadius <= effectiveRadius + 1.0e-6
                    && aligned(position, forward, velocity, center, effectiveRadius, clockwise,
                       Math.max(2.0, effectiveRadius * 0.05), 15.0);
            capturedRadius = effectiveRadius;
            // A zero step here keeps hold and circle timers from counting time from before the
            // target change.
            deltaSeconds = 0.0;
        }
        // With execution feedback, captured tracking is delegated to the hold, which is created
        // lazily from the current orbit command.
        if (captured && guidance.execution().available() && guidance.directOrbit() == null) {
            if (hold == null) {
                hold = new FixedWingOrbitHold(position, forward, velocity,
                        orbit(guidance, position, forward, velocity, center, capturedRadius, clockwise, speed, physicalSpeed),
                        capturedRadius);
            }
            // When the hold reports the circle lost, the aircraft drops back to entry as a resumed
            // entry, and a new plan is chosen later in this call.
            if (hold.lost(guidance, position, geometricSpeed, enduranceRadius)) {
                hold = null;
                captured = false;
                plan = null;
                localConnection = false;
                replans++;
                revisionReason = "orbit_tracking_lost";
                resumedEntry = true;
                circleHandover = false;
                joining = false;
                committed = false;
                circleStableSeconds = 0.0;
            } else {
                // The hold flies at least the endurance radius, so a slower speed cannot request a
                // tighter circle than current speed allows.
                Output held = hold.update(guidance, position, forward, velocity, center, Math.max(effectiveRadius, enduranceRadius),
                        clockwise, speed, physicalSpeed, measuredYaw, deltaSeconds);
                if (hold.adjusting()) {
                    revisionReason = "captured_circle_adjusting";
                }
                return describe(held, Math.max(effectiveRadius, enduranceRadius), radius);
            }
        }
        // Captured without a hold: direct orbit or no execution feedback.
        if (captured) {
            capturedRadius = Math.max(capturedRadius, effectiveRadius);
            // Tracking is lost when the distance from center is off by more than max(half the
            // radius, 1.5 s of speed). Example: radius 100 at 30 m/s allows 50.
            if (Math.abs(centerDistance - capturedRadius) > Math.max(capturedRadius * 0.5, speed * 1.5)) {
                captured = false;
                plan = null;
                localConnection = false;
                replans++;
                revisionReason = "orbit_tracking_lost";
                resumedEntry = true;
                circleHandover = false;
                joining = false;
                committed = false;
                circleStableSeconds = 0.0;
            } else {
                double trackingTolerance = Math.max(2.0, capturedRadius * 0.05);
                double heightError = position.y - center.y;
                double flatError = Math.hypot(centerDistance - capturedRadius, heightError);
                // The stability timer counts only while the combined radial and height error stays
                // within max(2, 5% of radius).
                circleStableSeconds = flatError <= trackingTolerance
                        ? circleStableSeconds + deltaSeconds : 0.0;
                if (flatError <= trackingTolerance) {
                    // While stable, the captured radius shrinks toward the effective radius with a
                    // 3 s time constant, capped at 10% of ground speed per second. Example: 150 to
                    // 100 at 20 m/s, dt 0.1: 50·0.0328 ≈ 1.64 against a cap of 0.2, so it shrinks
                    // 0.2.
                    double normalRate = Math.min(Math.hypot(velocity.x, velocity.z) * 0.1 * deltaSeconds,
                            (capturedRadius - effectiveRadius) * -Math.expm1(-deltaSeconds / 3.0));
                    capturedRadius = Math.max(effectiveRadius, capturedRadius - normalRate);
                }
                return describe(orbit(guidance, position, forward, velocity, center, capturedRadius, clockwise, speed, physicalSpeed),
                        capturedRadius, radius);
            }
        }
        // Commits once the straight left is no longer than the entry turn, tracking and 1 s at
        // current speed. After that, plan reviews stop.
        if (plan != null && onLine && guidance.execution().available() && guidance.directOrbit() == null
                && straightDistance(position) <= geometricSpeed
                * (entry.turnSeconds() + entry.trackingSeconds() + 1.0)) {
            committed = true;
        }

        // Candidate entry radius: the largest of the roll distance spread over a quarter circle,
        // the effective radius, 2 s of travel and 1.35 times the minimum turn radius.
        double ordinaryEntryRadius = FixedWingGuidance.rollDistance(guidance, geometricSpeed)
                / (Math.PI / 2.0);
        double candidateEntryRadius = Math.max(ordinaryEntryRadius,
                Math.max(effectiveRadius, Math.max(geometricSpeed * 2.0,
                        1.35 * FixedWingGuidance.turnRadius(guidance, geometricSpeed))));
        boolean trialEntry = guidance.execution().recovery().probing()
                && "entry_bank_probe".equals(guidance.execution().recovery().reason());
        if (!trialEntry) {
            usedEntryTrialScale = Double.NaN;
        }
        // A probe action fires once per bank scale, and only when entry recovery holds.
        boolean fastEntryAction = trialEntry && guidance.execution().bankScale() != usedEntryTrialScale
                && entryRecovery(guidance);
        // The plan is oversized when the effective radius fell over 10% below plan, or the entry
        // radius fell over 15% below the turn radius. During a probe the entry threshold is 2%.
        boolean radiusRelaxed = plan != null && (effectiveRadius < plannedOrbitRadius * 0.9
                || candidateEntryRadius < plan.radius * (trialEntry ? 0.98 : 0.85));
        double speedSquared = geometricSpeed * geometricSpeed;
        double instantaneousAcceleration = speedSquared / FixedWingGuidance.turnRadius(guidance, geometricSpeed);
        // The relaxation streak grows only while lateral acceleration v²/turnRadius stays within
        // 3% of its value when the streak started. Otherwise the streak restarts from the current
        // value.
        if (radiusRelaxed && Double.isFinite(relaxationAcceleration)
                && !(Math.abs(instantaneousAcceleration - relaxationAcceleration)
                > relaxationAcceleration * 0.03)) {
            relaxationSeconds += deltaSeconds;
        } else {
            relaxationAcceleration = instantaneousAcceleration;
            relaxationSeconds = 0.0;
        }
        // An ordinary review needs 1 s since the last review and 2 s of steady relaxation.
        boolean ordinaryReviewDue = reviewElapsed >= 1.0 && relaxationSeconds >= 2.0;
        if (!committed && handoverFrom == null && radiusRelaxed
                && deltaSeconds > 0.0 && (fastEntryAction || ordinaryReviewDue)) {
            reviewElapsed = 0.0;
            Vector3d lineSearch = new Vector3d(position).sub(plan.tangentStart);
            double currentAlong = lineSearch.dot(plan.direction);
            double currentStraight = plan.tangentStart.distance(plan.tangentEnd) - currentAlong;
            // Reviews happen during the turn-in, or on the straight while the distance left
            // exceeds the commit horizon.
            if (!onLine || currentStraight > geometricSpeed *
                    (entry.turnSeconds() + entry.trackingSeconds() + 1.0)) {
                // Adds 3% margin when the speed-based radius exceeds the request; otherwise the
                // requested radius is used as is.
                double candidateGeometricRadius = effectiveRadius > radius + 1.0e-6
                        ? effectiveRadius * 1.03 : radius;
                Plan candidate = choose(guidance, entrySpeed, position, trackForward, center,
                        candidateGeometricRadius, clockwise,
                        Math.max(candidateGeometricRadius, candidateEntryRadius), geometricSpeed,
                        Math.max(3.0, roll * 2.0));
                if (candidate != null) {
                    double currentTurn = 0.0;
                    // Arc left on the current turn, including the angle passed since the last
                    // sample, which arcProgress has not counted yet.
                    if (!onLine) {
                        Vector3d radial = horizontal(new Vector3d(position).sub(plan.center));
                        double passed = plan.sense * Math.atan2(
                                previousRadial.x * radial.z - previousRadial.z * radial.x,
                                previousRadial.dot(radial));
                        currentTurn = Math.max(0.0, plan.arc - arcProgress - passed) * plan.radius;
                    }
                    // Distance cost of the current plan. Each metre of planned radius above the
                    // effective radius adds 10 m of penalty.
                    oldRemaining = currentTurn + (onLine ? Math.max(0.0, currentStraight)
                            : plan.tangentStart.distance(plan.tangentEnd))
                            + (plan.join == null ? 0.0 : plan.join.length())
                            + 10.0 * Math.max(0.0, plannedOrbitRadius - effectiveRadius);
                    double candidateBank = candidate.arc < 1.0e-6 ? 0.0
                            : orbit(guidance, position, forward, velocity, candidate.center, candidate.radius,
                            candidate.sense > 0, speed, physicalSpeed).turn.bankRadians();
                    double candidateRoll = Math.max(1.0, FixedWingGuidance.rollSeconds(guidance, geometricSpeed,
                            guidance.execution().measuredBank(), candidateBank));
                    // Distance cost of the candidate, adding roll-in distance plus 2 s of travel
                    // when it turns the other way.
                    newRemaining = candidate.radius * candidate.arc
                            + candidate.tangentStart.distance(candidate.tangentEnd)
                            + (candidate.join == null ? 0.0 : candidate.join.length())
                            + geometricSpeed * (candidateRoll
                            + (candidate.sense != plan.sense ? 2 : 0))
                            + 10.0 * Math.max(0.0, candidateGeometricRadius - effectiveRadius);
                    // Times estimated by FixedWingSegmentSpeed for the turn and straight, plus the
                    // join at entry speed. The same 10× radius penalty is converted to seconds at
                    // command speed.
                    double currentEndSpeed = onLine ? geometricSpeed
                            : FixedWingSegmentSpeed.endSpeed(currentTurn, geometricSpeed,
                            entry.commandSpeed(), entry.rate());
                    oldSeconds = FixedWingSegmentSpeed.travelSeconds(currentTurn, geometricSpeed,
                            entry.commandSpeed(), entry.commandSpeed(), entry.rate(), 0.0)
                            + entry.straightSeconds(onLine ? Math.max(0.0, currentStraight)
                            : plan.tangentStart.distance(plan.tangentEnd), currentEndSpeed)
                            + (plan.join == null ? 0.0 : plan.join.length() / Math.max(0.1, entrySpeed))
                            + 10.0 * Math.max(0.0, plannedOrbitRadius - effectiveRadius) / Math.max(0.1, entry.commandSpeed());
                    double candidateTurn = candidate.radius * candidate.arc;
                    double candidateEndSpeed = FixedWingSegmentSpeed.endSpeed(candidateTurn, geometricSpeed,
                            entry.commandSpeed(), entry.rate());
                    newSeconds = FixedWingSegmentSpeed.travelSeconds(candidateTurn, geometricSpeed,
                            entry.commandSpeed(), entry.commandSpeed(), entry.rate(), 0.0)
                            + entry.straightSeconds(candidate.tangentStart.distance(candidate.tangentEnd), candidateEndSpeed)
                            + (candidate.join == null ? 0.0 : candidate.join.length() / Math.max(0.1, entrySpeed))
                            + candidateRoll
                            + (candidate.sense != plan.sense ? Math.max(2.0, roll) : 0.0)
                            + 10.0 * Math.max(0.0, candidateGeometricRadius - effectiveRadius) / Math.max(0.1, entry.commandSpeed());
                    // A probe handover skips the thresholds. The candidate must keep the turn
                    // direction, bank at least 1° more than measured, and be shorter and over 0.5
                    // s faster.
                    boolean fastEntryHandover = fastEntryAction && !onLine
                            && candidate.sense == plan.sense
                            && Math.abs(candidateBank) >= Math.abs(guidance.execution().measuredBank()) + Math.toRadians(1.0)
                            && newRemaining < oldRemaining && newSeconds < oldSeconds - 0.5;
                    if ((ordinaryReviewDue && worthOptimizing(oldRemaining, newRemaining,
                            oldSeconds, newSeconds, geometricSpeed)) || fastEntryHandover) {
                        // Blends from the last command over the candidate's roll time, so the
                        // switch does not jump the bank.
                        handoverFrom = copy(lastOutput);
                        handoverElapsed = 0.0;
                        handoverDuration = candidateRoll;
                        entryTrialHandover = trialEntry && candidate.sense == plan.sense;
                        if (trialEntry) {
                            usedEntryTrialScale = guidance.execution().bankScale();
                        }
                        plan = candidate;
                        plannedOrbitRadius = candidateGeometricRadius;
                        arcProgress = 0.0;
                        onLine = plan.arc < 1.0e-6;
                        previousRadial = horizontal(new Vector3d(position).sub(plan.center));
                        ++optimizations;
                        // Setting -2 makes the next review wait at least 3 s instead of 1.
                        reviewElapsed = -2.0;
                        relaxationSeconds = 0.0;
                        localConnection = false;
                        revisionReason = fastEntryHandover ? "loaded_entry_trial" : "shorter_and_faster";
                    }
                }
            }
        }
        // The speed-based radius now exceeds the plan, so the current path would end on a circle
        // that is too tight.
        if (plan != null && effectiveRadius > plannedOrbitRadius + 1.0e-6) {
            // When committed and close, the circle is enlarged in place. The growth must be within
            // max(50%, 1.5 s of travel), with heading within 25° and a loose radial tolerance.
            if (committed && effectiveRadius - plannedOrbitRadius <= Math.max(plannedOrbitRadius * 0.5, geometricSpeed * 1.5)
                    && aligned(position, forward, velocity, center, effectiveRadius, clockwise,
                    Math.max(effectiveRadius * 0.5, geometricSpeed * 1.5), 25.0)) {
                plannedOrbitRadius = effectiveRadius;
                joining = true;
                circleHandover = true;
                revisionReason = "circle_envelope_expanded";
                if (guidance.execution().available() && guidance.directOrbit() == null) {
                    // The capture curve starts from the accepted reference if there is one, else
                    // the last output, else a fresh orbit command.
                    Output previous = acceptedReference == null ? lastOutput
                            : new Output(new FixedWingGuidance.Target(
                            new Vector3d(acceptedReference.nose()), speed, effectiveRadius, true),
                            acceptedReference.turn(), true);
                    if (previous == null) {
                        previous = orbit(guidance, position, forward, velocity, center, effectiveRadius, clockwise,
                                speed, physicalSpeed);
                    }
                    captureCurve = new FixedWingOrbitHold(position, forward, velocity, previous, effectiveRadius, false);
                    captureAttemptSeconds = 0.0;
                    captureRelaxation = 0.0;
                    captureStallSeconds = 0.0;
                    // Deadline is one full lap at current speed plus two capture windows. Example:
                    // radius 200 at 40 m/s gives 31.4 s plus the windows.
                    double captureWindow = 2.0 * FixedWingTurnGuidance.captureSeconds(guidance, geometricSpeed);
                    captureDeadline = Math.max(captureWindow,
                            2.0 * Math.PI * effectiveRadius / Math.max(1.0, geometricSpeed) + captureWindow);
                    capturePreviousDistance = centerDistance;
                    capturePreviousRadius = effectiveRadius;
                    capturePreviousHeading = captureHeading(position, velocity, center, clockwise);
                    // Runs the first capture step with zero dt, so timers and stall checks start
                    // on the next sample.
                    Output captureOutput = continueCapture(guidance, position, forward, velocity, center, radius,
                            clockwise, speed, physicalSpeed, geometricSpeed, enduranceRadius, 0.0);
                    if (captureOutput != null) {
                        return captureOutput;
                    }
                    captureCurve = null;
                    plan = null;
                    onLine = false;
                    circleHandover = false;
                    joining = false;
                    committed = false;
                    handoverFrom = null;
                    captureSeconds = 0.0;
                    replans++;
                    revisionReason = "capture_adjustment_unreachable";
                }
            } else {
                // Otherwise it tries a short reconnection to a circle 3% larger. This only happens
                // on the straight with a travel speed known.
                double localRadius = effectiveRadius * 1.03;
                Plan connection = onLine && Double.isFinite(travelSpeed)
                        ? choose(guidance, entrySpeed, position, trackForward, center, localRadius, clockwise,
                        Math.max(localRadius, candidateEntryRadius), geometricSpeed, Math.max(3.0, roll * 2.0))
                        : null;
                double connectionLength = connection == null ? Double.POSITIVE_INFINITY
                        : connection.radius * connection.arc + connection.tangentStart.distance(connection.tangentEnd);
                // The reconnection must turn at most 90° and take at most max(8, 2·roll + 3)
                // seconds at current speed. The negated comparisons also reject NaN values.
                if (connection == null || !(connection.arc <= Math.PI / 2.0)
                        || !(connectionLength <= geometricSpeed * Math.max(8.0, roll * 2.0 + 3.0))) {
                    plan = null;
                    onLine = false;
                    handoverFrom = null;
                    entryTrialHandover = false;
                    localConnection = false;
                    circleHandover = false;
                    joining = false;
                    committed = false;
                    replans++;
                    revisionReason = "entry_unreachable";
                    // The failed entry drops the plan and enlarges the radius 10% for the fresh
                    // plan chosen below.
                    effectiveRadius *= 1.1;
                } else {
                    handoverFrom = copy(lastOutput);
                    handoverElapsed = 0.0;
                    handoverDuration = Math.max(1.0, Math.min(2.0, roll));
                    plan = connection;
                    plannedOrbitRadius = localRadius;
                    arcProgress = 0.0;
                    onLine = plan.arc < 1.0e-6;
                    previousRadial = horizontal(new Vector3d(position).sub(plan.center));
                    localConnections++;
                    localConnection = true;
                    revisionReason = "local_entry_connection";
                }
            }
        }
        // Once a plan exists, its radius governs, so small speed changes do not move the target
        // circle mid-entry.
        if (plan != null) {
            effectiveRadius = plannedOrbitRadius;
        }
        double admissibleRadius = Math.max(candidateEntryRadius, effectiveRadius);
        // During the turn-in, a plan whose turn radius is below the current minimum turn radius
        // can't be flown, so it is dropped.
        if (plan != null && !onLine && FixedWingGuidance.turnRadius(guidance, geometricSpeed) > plan.radius + 1.0e-6) {
            plan = null;
            onLine = false;
            handoverFrom = null;
            entryTrialHandover = false;
            localConnection = false;
            circleHandover = false;
            joining = false;
            committed = false;
            replans++;
            revisionReason = "turn_radius_unreachable";
        }
        if (plan == null) {
            plan = choose(guidance, entrySpeed, position, trackForward, center, effectiveRadius, clockwise, admissibleRadius, geometricSpeed, Math.max(3.0, roll * 2.0));
            // No tangent path exists, so the aircraft holds the heading it had when planning first
            // failed. It aims 3 s ahead at the circle's height until a plan appears.
            if (plan == null) {
                if (escapeHeading == null) {
                    escapeHeading = horizontal(forward);
                }
                Vector3d holdingDirection = new Vector3d(position).fma(speed * 3.0, escapeHeading);
                holdingDirection.y = center.y;
                return new Output(FixedWingGuidance.toward(guidance, position, forward, holdingDirection, speed, physicalSpeed),
                        FixedWingGuidance.OrbitFeedForward.NONE);
            }
            escapeHeading = null;
            arcProgress = 0.0;
            // A near-zero arc starts directly on the straight.
            onLine = plan.arc < 1.0e-6;
            plannedOrbitRadius = effectiveRadius;
            previousRadial = horizontal(new Vector3d(position).sub(plan.center));
        }

        double remainingArc = 0.0;
        if (!onLine) {
            Vector3d radial = horizontal(new Vector3d(position).sub(plan.center));
            // Adds the signed angle from the previous radial to the current one, positive in the
            // plan's turn direction.
            arcProgress += plan.sense * Math.atan2(
                    previousRadial.x * radial.z - previousRadial.z * radial.x, previousRadial.dot(radial));
            previousRadial = radial;
            remainingArc = (plan.arc - arcProgress) * plan.radius;
            double lineHeading = FixedWingGuidance.headingError(forward, plan.direction);
            // Switches to the straight when under 1 s of arc remains and the nose is within 25° of
            // the line.
            if (remainingArc <= geometricSpeed && Math.abs(lineHeading) < Math.toRadians(25.0)) {
                onLine = true;
            }
        }
        // Along-track progress and distance left use only the horizontal offset from tangentStart.
        Vector3d relative = new Vector3d(position).sub(plan.tangentStart);
        relative.y = 0.0;
        double along = relative.dot(plan.direction);
        double remaining = plan.tangentStart.distance(plan.tangentEnd) - along;
        Output orbitOutput = orbit(guidance, position, forward, velocity, center, effectiveRadius, clockwise, speed, physicalSpeed);
        // Within half a second of the join start, the entry commits and starts joining.
        if (onLine && plan.join != null && remaining <= geometricSpeed * 0.5) {
            committed = true;
            joining = true;
        }
        joinFraction = plan.join == null ? 1.0 : plan.join.fraction(position, plan.tangentEnd, plan.direction, clockwise);
        // Transition is complete with no join, after an in-place circle growth, or once the join
        // is 99.9% done.
        boolean transitionComplete = plan.join == null || circleHandover || joining && joinFraction >= 0.999;
        captureSeconds = joining && transitionComplete ? captureSeconds + deltaSeconds : 0.0;
        if (joining && transitionComplete) {
            orbitOutput = new Output(orbitOutput.target,
                    FixedWingGuidance.orbitFeedForward(guidance, position, forward, velocity,
                            center, effectiveRadius, clockwise, true), true);
        }
        // Captures on the straight once the transition is complete, bank is ready, the circle is
        // not tighter than speed allows, and the aircraft is near the tangent end. The position
        // must also be within max(2, 10%) radially and 20° of the tangent.
        if (onLine && transitionComplete && bankReady(guidance, geometricSpeed, effectiveRadius, clockwise)
                && enduranceRadius <= effectiveRadius + 1.0e-6
                && remaining < geometricSpeed * 0.5
                && aligned(position, forward, velocity, center, effectiveRadius, clockwise,
                  Math.max(2.0, effectiveRadius * 0.1), 20.0)) {
            captured = true;
            resumedEntry = false;
            capturedRadius = effectiveRadius;
            localConnection = false;
            revisionReason = "captured";
            if (guidance.execution().available() && guidance.directOrbit() == null) {
                hold = new FixedWingOrbitHold(position, forward, velocity, orbitOutput, effectiveRadius);
            }
            return describe(orbitOutput, effectiveRadius, radius);
        }
        // Missed: more than two capture windows spent joining. Or overshot by max(3 s, radius)
        // without an aligned join. The method then clears the plan and recurses with zero dt to
        // plan afresh.
        if (onLine && (captureSeconds > 2.0 * FixedWingTurnGuidance.captureSeconds(guidance, geometricSpeed)
                || remaining < -Math.max(geometricSpeed * 3.0, effectiveRadius)
                && (!joining || !aligned(position, forward, velocity, center, effectiveRadius, clockwise,
                Math.max(effectiveRadius * 0.5, geometricSpeed * 1.5), 25.0)))) {
            plan = null;
            onLine = false;
            localConnection = false;
            replans++;
            revisionReason = "capture_missed";
            circleHandover = false;
            joining = false;
            committed = false;
            return updateGeometry(guidance, position, forward, velocity, center, radius, clockwise, speed, physicalSpeed,
                    0.0, travelSpeed, cruiseSpeed, acceleration);
        }
        // Lateral offset from the line; this reuses and changes `relative`.
        Vector3d lateral = relative.fma(-along, plan.direction);
        Vector3d lineTarget = new Vector3d(position).fma(Math.max(15.0, geometricSpeed * 3.0), plan.direction).fma(-1.0, lateral);
        lineTarget.y = center.y;
        Output lineOutput = new Output(FixedWingGuidance.toward(guidance, position, forward, lineTarget, speed, physicalSpeed),
                FixedWingGuidance.OrbitFeedForward.NONE);
        // Line-to-orbit blend for plans without a join. It begins turnSeconds of travel before the
        // tangent end and ramps over (turnSeconds − 0.5) seconds of travel. Example: 20 m/s, 4 s:
        // starts at 80 m, halfway at 45 m.
        double decelerationLength = geometricSpeed * entry.turnSeconds();
        double joinProgress = smooth((decelerationLength - remaining) / Math.max(1.0, geometricSpeed * (entry.turnSeconds() - 0.5)));
        Output output;
        // Output source: a blend for plain tangents, the orbit once the join is done or the circle
        // grew, the join's guidance while joining, otherwise the line.
        if (plan.join == null) {
            output = blend(lineOutput, orbitOutput, joinProgress, guidance, velocity, effectiveRadius, radius);
        } else if (circleHandover || joining && joinFraction >= 0.999) {
            output = new Output(orbitOutput.target, orbitOutput.turn, true);
        } else if (joining) {
            output = plan.join.guidance(guidance, position, forward, velocity, plan.tangentEnd, plan.direction,
                    clockwise, speed, physicalSpeed);
        } else {
            output = lineOutput;
        }
        // During the turn-in, the turn command is faded into the path output over a rollout of
        // max(3, roll + 1) seconds of travel at the arc's end.
        if (!onLine) {
            Output turnOutput = orbit(guidance, position, forward, velocity, plan.center, plan.radius, plan.sense > 0,
                    speed, physicalSpeed);
            double rolloutSeconds = Math.max(3.0, roll + 1.0);
            double turnProgress = FixedWingTurnGuidance.distanceBlend(geometricSpeed * rolloutSeconds,
                    geometricSpeed, remainingArc);
            output = blend(turnOutput, output, turnProgress, guidance, velocity, effectiveRadius, radius);
        }
        return describe(output, effectiveRadius, radius);
    }

    /**
     * Signed straight distance left to tangentEnd; negative past the end. It needs a non-null
     * plan.
     */
    private double straightDistance(Vector3d position) {
        return plan.tangentStart.distance(plan.tangentEnd)
                - new Vector3d(position).sub(plan.tangentStart).dot(plan.direction);
    }

    /**
     * Returns null when the adjustment should be abandoned: radius not finite, circle lost,
     * deadline passed or stalled too long. Otherwise it flies the capture curve and can declare
     * capture.
     */
    private Output continueCapture(FixedWingGuidance.Settings guidance, Vector3d position, Vector3d forward,
            Vector3d velocity, Vector3d center, double radius, boolean clockwise, double speed,
            double physicalSpeed, double geometricSpeed, double enduranceRadius, double deltaSeconds) {
        if (!Double.isFinite(enduranceRadius)
                || captureCurve.lost(guidance, position, geometricSpeed, enduranceRadius)) {
            return null;
        }
        double distance = Math.hypot(position.x - center.x, position.z - center.z);
        double heading = captureHeading(position, velocity, center, clockwise);
        if (deltaSeconds > 0.0) {
            captureAttemptSeconds += deltaSeconds;
            // Progress means radial error shrank by over 0.02 m per second, or heading error fell
            // by over 0.05° per second.
            boolean progress = Math.abs(capturePreviousDistance - capturePreviousRadius)
                    - Math.abs(distance - capturePreviousRadius) > 0.02 * deltaSeconds
                    || capturePreviousHeading - heading > Math.toRadians(0.05) * deltaSeconds;
            captureStallSeconds = progress ? 0.0 : captureStallSeconds + deltaSeconds;
            // Relaxation counts only while the endurance radius stays below the planned radius by
            // over max(0.5, 1%).
            captureRelaxation = enduranceRadius < plannedOrbitRadius
                    - Math.max(0.5, plannedOrbitRadius * 0.01) ? captureRelaxation + deltaSeconds : 0.0;
        }
        // The planned radius never falls below what current speed needs. After 1 s of relaxation
        // it shrinks at 10% of ground speed per second, floored at the larger of requested and
        // endurance radius.
        plannedOrbitRadius = Math.max(plannedOrbitRadius, enduranceRadius);
        if (captureRelaxation >= 1.0 && deltaSeconds > 0.0) {
            plannedOrbitRadius = Math.max(Math.max(radius, enduranceRadius),
                    plannedOrbitRadius - Math.hypot(velocity.x, velocity.z) * 0.1 * deltaSeconds);
        }
        capturePreviousDistance = distance;
        capturePreviousRadius = plannedOrbitRadius;
        capturePreviousHeading = heading;
        if (captureAttemptSeconds > captureDeadline
                || captureStallSeconds > 2.0 * FixedWingTurnGuidance.captureSeconds(guidance, geometricSpeed)) {
            return null;
        }
        Output output = captureCurve.update(guidance, position, forward, velocity, center,
                plannedOrbitRadius, clockwise, speed, physicalSpeed, measuredYaw, deltaSeconds);
        // Capture here uses the same test as the straight: bank ready, radius within max(2, 10%)
        // and heading within 20°.
        if (bankReady(guidance, geometricSpeed, plannedOrbitRadius, clockwise)
                && enduranceRadius <= plannedOrbitRadius + 1.0e-6
                && aligned(position, forward, velocity, center, plannedOrbitRadius, clockwise,
                Math.max(2.0, plannedOrbitRadius * 0.1), 20.0)) {
            captured = true;
            resumedEntry = false;
            capturedRadius = plannedOrbitRadius;
            captureCurve = null;
            localConnection = false;
            revisionReason = "captured_after_adjustment";
            hold = new FixedWingOrbitHold(position, forward, velocity, output, plannedOrbitRadius);
        } else if (deltaSeconds > 0.0) {
            revisionReason = "capture_circle_adjusting";
        }
        return describe(output, plannedOrbitRadius, radius);
    }

    /**
     * Absolute angle between the ground track and the circle tangent at the current position, for
     * the given direction.
     */
    private static double captureHeading(Vector3d position, Vector3d velocity, Vector3d center, boolean clockwise) {
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        Vector3d tangent = perpendicular(radial).mul(clockwise ? 1.0 : -1.0);
        return Math.abs(FixedWingGuidance.headingError(velocity, tangent));
    }

    /**
     * Always ready without execution feedback or with a direct orbit. Otherwise required bank is
     * atan(v²/(g·R·efficiency)), measured bank is signed positive clockwise, and ready means over
     * 60% of required. Example: 30 m/s, R 200: 24.6° required, 14.8° needed.
     */
    private static boolean bankReady(FixedWingGuidance.Settings guidance, double speed, double radius, boolean clockwise) {
        if (guidance.directOrbit() != null || !guidance.execution().available()) {
            return true;
        }
        double requiredBank = Math.atan2(speed * speed,
                Math.max(0.01, guidance.gravity() * radius * guidance.maneuver().efficiency()));
        double actualBank = guidance.execution().measuredBank() * (clockwise ? 1.0 : -1.0);
        return requiredBank <= Math.toRadians(3.0) || actualBank >= requiredBank * 0.6;
    }

    /**
     * Both savings must hold: distance by more than max(3 s of travel, 10%), time by more than
     * max(3 s, 5%). Example: 500→400 m at 20 m/s saves 100 > 60; 40→35 s saves 5 > 3, so it
     * switches.
     */
    static boolean worthOptimizing(double oldRemaining, double newRemaining, double oldSeconds, double newSeconds, double speed) {
        return oldRemaining - newRemaining > Math.max(speed * 3.0, oldRemaining * 0.1)
                && oldSeconds - newSeconds > Math.max(3.0, oldSeconds * 0.05);
    }

    /**
     * Smoothstep of the value clamped to [0, 1]: zero slope at both ends, 0.5 at 0.5.
     */
    private static double smooth(double value) {
        double x = Math.max(0.0, Math.min(1.0, value));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Rewrites the target's radius and flags it as limited when it exceeds the requested radius by
     * over 1e-6.
     */
    private static Output describe(Output output, double radius, double requestedRadius) {
        FixedWingGuidance.Target target = output.target;
        return new Output(new FixedWingGuidance.Target(target.direction(), target.speed(), radius,
                radius > requestedRadius + 1.0e-6), output.turn, output.continuingTurn);
    }

    /**
     * At or below zero, keeps the first direction and turn with the second's speed; at or above
     * one, returns the second. Between them, it interpolates direction and turn rate linearly and
     * derives bank from the rate at current ground speed.
     */
    private static Output blend(Output first, Output second, double progress, FixedWingGuidance.Settings guidance,
                                Vector3d velocity, double radius, double requestedRadius) {
        if (progress <= 0.0) {
            return describe(new Output(new FixedWingGuidance.Target(new Vector3d(first.target.direction()),
                    second.target.speed(), radius, radius > requestedRadius + 1.0e-6), first.turn,
                    first.continuingTurn), radius, requestedRadius);
        }
        if (progress >= 1.0) {
            return describe(second, radius, requestedRadius);
        }
        Vector3d direction = new Vector3d(first.target.direction())
                .lerp(second.target.direction(), progress).normalize();
        double rate = first.turn.turnRateWorldY()
                + (second.turn.turnRateWorldY() - first.turn.turnRateWorldY()) * progress;
        double speed = Math.hypot(velocity.x, velocity.z);
        double bank = -Math.atan2(speed * rate, Math.max(0.01, guidance.gravity()));
        return new Output(new FixedWingGuidance.Target(direction, second.target.speed(), radius,
                radius > requestedRadius + 1.0e-6), new FixedWingGuidance.OrbitFeedForward(rate, bank),
                first.continuingTurn || second.continuingTurn);
    }

    /**
     * Orbit command for a circle plus feed-forward computed at the radius the target actually
     * reports.
     */
    private static Output orbit(FixedWingGuidance.Settings guidance, Vector3d position, Vector3d forward,
                                Vector3d velocity, Vector3d center, double radius, boolean clockwise,
                                double speed, double physicalSpeed) {
        FixedWingGuidance.Target target = FixedWingGuidance.orbit(guidance, position, forward, center, radius, clockwise, speed, physicalSpeed);
        return new Output(target, FixedWingGuidance.orbitFeedForward(guidance, position, forward,
                velocity, center, target.radius(), clockwise), true);
    }

    /**
     * On the circle means within tolerance of the radius, with nose and track both within
     * `degrees` of the tangent for the direction. A position at the center never counts.
     */
    private static boolean aligned(Vector3d position, Vector3d forward, Vector3d velocity, Vector3d center,
                                   double radius, boolean clockwise, double tolerance, double degrees) {
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        if (radial.length() < 1.0e-8 || Math.abs(radial.length() - radius) > tolerance) {
            return false;
        }
        Vector3d tangent = perpendicular(radial.normalize()).mul(clockwise ? 1.0 : -1.0);
        return Math.abs(FixedWingGuidance.headingError(forward, tangent)) < Math.toRadians(degrees)
                && Math.abs(FixedWingGuidance.headingError(velocity, tangent)) < Math.toRadians(degrees);
    }

    /**
     * Builds the shortest arc-then-tangent path onto the circle, trying to turn toward the orbit
     * direction first and then away. Turning away is charged 2 s of travel extra.
     */
    private static Plan choose(FixedWingGuidance.Settings guidance, double travelSpeed, Vector3d position, Vector3d forward,
                               Vector3d center, double radius, boolean clockwise, double turnRadius,
                               double speed, double backstop) {
        Vector3d direction = horizontal(forward);
        Plan best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        FixedWingOrbitJoin join = FixedWingOrbitJoin.plan(guidance, radius, travelSpeed);
        // With a join, the straight aims at an offset line returned by the join instead of the
        // circle itself.
        double lineRadius = join == null ? radius : join.normalOffset();
        int orbitSense = clockwise ? 1 : -1;
        for (int sense : new int[]{orbitSense, -orbitSense}) {
            // Turn circle sits turnRadius to the side given by sense, at the circle's height.
            Vector3d turnCenter = new Vector3d(position)
                    .fma(sense * turnRadius, perpendicular(direction));
            turnCenter.y = center.y;
            Vector3d centerDelta = new Vector3d(center).sub(turnCenter);
            centerDelta.y = 0.0;
            double separation = centerDelta.length();
            // Signed gap between the two circles' tangent offsets; equal senses give an outer
            // tangent, opposite senses an inner one.
            double tangentOffset = orbitSense * lineRadius - sense * turnRadius;
            // Circles too close for that tangent have no straight line touching both.
            if (separation <= Math.abs(tangentOffset) + 1.0e-6) {
                continue;
            }
            // Rotates the center-to-center direction by asin(offset/separation) to get the tangent
            // line's direction.
            Vector3d line = centerDelta.div(separation)
                    .rotateY(Math.asin(tangentOffset / separation));
            Vector3d normal = perpendicular(line);
            Vector3d tangentStart = new Vector3d(turnCenter).fma(-sense * turnRadius, normal);
            Vector3d tangentEnd = join == null
                    ? new Vector3d(center).fma(-orbitSense * radius, normal)
                    : join.start(center, line, clockwise);
            Vector3d lineDelta = new Vector3d(tangentEnd).sub(tangentStart);
            double straight = lineDelta.dot(line);
            // A straight that runs backward is rejected. A turn away from the orbit must leave at
            // least `backstop` seconds of straight.
            if (straight < 0.0
                    || sense != orbitSense && straight < speed * backstop) {
                continue;
            }
            Vector3d start = horizontal(new Vector3d(position).sub(turnCenter));
            Vector3d end = horizontal(new Vector3d(tangentStart).sub(turnCenter));
            // Angle turned from the current position to the tangent point, in the turn's sense,
            // wrapped into [0, 2π).
            double arc = sense * Math.atan2(start.x * end.z - start.z * end.x, start.dot(end));
            if (arc < 0.0) {
                arc += Math.PI * 2.0;
            }
            // With a join, any real turn must also leave `backstop` seconds of straight before the
            // join.
            if (join != null && arc > 0.01 && straight < speed * backstop) {
                continue;
            }
            double distance = turnRadius * arc + straight
                    + (join == null ? 0.0 : join.length())
                    + (sense == orbitSense ? 0.0 : speed * 2.0);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Plan(turnCenter, tangentStart, tangentEnd, line, turnRadius, sense, arc, join);
            }
        }
        return best;
    }

    /**
     * Clears entry, capture, hold, handover and counter state. It leaves anchor, radius,
     * direction, clock fields, measuredYaw and handover duration for the caller and later samples.
     */
    private void reset() {
        plan = null;
        previousRadial = null;
        escapeHeading = null;
        onLine = false;
        captured = false;
        arcProgress = 0.0;
        joinFraction = 0.0;
        captureSeconds = 0.0;
        straightAuthority.reset();
        captureCurve = null;
        acceptedReference = null;
        captureRelaxation = 0.0;
        captureStallSeconds = 0.0;
        captureDeadline = 0.0;
        captureAttemptSeconds = 0.0;
        circleHandover = false;
        joining = false;
        committed = false;
        circleStableSeconds = 0.0;
        hold = null;
        reviewElapsed = 0.0;
        handoverFrom = null;
        lastOutput = null;
        replans = 0;
        localConnections = 0;
        optimizations = 0;
        entryTrialHandover = false;
        resumedEntry = false;
        usedEntryTrialScale = Double.NaN;
        newSeconds = 0.0;
        oldSeconds = 0.0;
        newRemaining = 0.0;
        oldRemaining = 0.0;
        localConnection = false;
        revisionReason = "initial";
        pendingBrakeSeconds = 0.0;
        predictedEntrySpeed = 0.0;
        relaxationAcceleration = Double.NaN;
        relaxationSeconds = 0.0;
    }

    /**
     * New direction vector and target; the turn feed-forward object is shared.
     */
    private static Output copy(Output output) {
        if (output == null) {
            return null;
        }
        FixedWingGuidance.Target target = output.target;
        return new Output(new FixedWingGuidance.Target(new Vector3d(target.direction()), target.speed(),
                target.radius(), target.radiusLimited()), output.turn, output.continuingTurn);
    }

    /**
     * Rotates a horizontal vector a quarter turn in the XZ plane: (x, z) becomes (−z, x).
     */
    private static Vector3d perpendicular(Vector3d direction) {
        return new Vector3d(-direction.z, 0.0, direction.x);
    }

    /**
     * Unit horizontal copy; a near-zero input falls back to +X instead of dividing by zero.
     */
    private static Vector3d horizontal(Vector3d value) {
        Vector3d copy = new Vector3d(value);
        copy.y = 0.0;
        return copy.lengthSquared() > 1.0e-12 ? copy.normalize() : copy.set(1.0, 0.0, 0.0);
    }

    private static Vector3d copy(Vector3d value) {
        return value == null ? null : new Vector3d(value);
    }
}
