package ace.flight.navigation;

import java.util.ArrayList;
import java.util.Locale;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Package-private and final; every piece of per-approach state lives in the fields below, so an
 * instance tracks exactly one approach at a time.
 */
final class FixedWingLandingApproach {
    /**
     * Five degrees in radians, about 0.0873. Both the nose error and the track error must be
     * within it for the aircraft to count as aligned, and the track-need ramp in stabilizationNose
     * starts at this value.
     */
    private static final double ALIGNMENT_TOLERANCE = Math.toRadians(5.0);

    /**
     * Transitions made below: INTERCEPT hands over to CAPTURE or STABILIZE, those reach FINAL once
     * the remaining budget reports a stable descent, FINAL becomes FLARE, and FINAL or FLARE can
     * drop to ALIGNMENT_RECOVERY and return to FINAL. goAround moves any phase to GO_AROUND, which
     * climbs back to INTERCEPT.
     */
    enum Phase {
        /**
         * Starting phase, and the phase re-entered after a configuration change, a go-around
         * climb-out, a missed capture window or an unfunded accepted plan.
         */
        INTERCEPT,
        /**
         * Chosen over STABILIZE on every capture tick whenever captureReady is false.
         */
        CAPTURE,
        /**
         * Chosen when captureReady holds; both capture phases fly a level command at the gate
         * altitude.
         */
        STABILIZE,
        /**
         * Entered from capture only when the remaining budget reports a stable descent; the
         * descent curve and sink command are produced in this phase.
         */
        FINAL,
        /**
         * Entered when within the rounding length and low, or when the descent reserve reports
         * that it is flaring.
         */
        FLARE,
        /**
         * Holds the altitude where alignment was lost; it needs half a second of settled flight
         * within 1.5 s to return to FINAL.
         */
        ALIGNMENT_RECOVERY,
        /**
         * Entered when the aircraft is in a ground pose inside the corridor but not aligned; it
         * commands zero speed and steers back to the runway line.
         */
        GROUND_RECOVERY,
        /**
         * Climb-out run by a FixedWingGoAround instance until the aircraft is back at approach
         * height and far enough down the runway.
         */
        GO_AROUND
    }

    /**
     * path is a direction: update multiplies it by speed to store the next tick's velocity
     * reference. touchdown and groundRoll are both true only on the ground handoff, while
     * GROUND_RECOVERY returns groundRoll true and touchdown false.
     */
    record Output(
            Vector3d path,
            Vector3d nose,
            double speed,
            double bank,
            FixedWingGuidance.OrbitFeedForward turn,
            boolean touchdown,
            boolean groundRoll) {
    }

    /**
     * Also reset to INTERCEPT whenever updateInternal detects a configuration change.
     */
    private Phase phase = Phase.INTERCEPT;
    /**
     * Cleared at the start of every recomputed update and set only on the tick that moves from
     * capture into FINAL, so it reports that single transition tick; a memoized tick leaves it
     * unchanged.
     */
    private boolean approachStarted;

    boolean approachStarted() {
        return this.approachStarted;
    }
    /**
     * Runway endpoints copied at the last configuration change. A later target that moves more
     * than 0.75 m from either of them triggers a rebuild.
     */
    private Vector3d touchdown;
    private Vector3d parking;
    /**
     * Horizontal unit vector from touchdown toward parking. Along-track distance, cross-track
     * offset and every heading error are measured against it.
     */
    private Vector3d course;
    /**
     * Point on the extended centreline before touchdown, at approach height, where the straight-in
     * begins. It is moved in place with set and fma, which is why the copy constructor duplicates
     * it.
     */
    private Vector3d gate;
    private FixedWingApproachGeometry geometry;
    /**
     * height, glideDegrees and stabilizationDistance hold the settings values of the last rebuild;
     * any difference from the current settings counts as a configuration change.
     */
    private int height;
    private int glideDegrees;
    private int stabilizationDistance;
    /**
     * NaN until the first stepTime call, so the first tick gets a step of zero rather than a huge
     * one.
     */
    private double previousTime = Double.NaN;
    /**
     * Seconds of continuous settled flight during ALIGNMENT_RECOVERY; 0.5 s is needed to return to
     * FINAL.
     */
    private double stableSeconds;
    /**
     * Time spent in ALIGNMENT_RECOVERY; more than 1.5 s forces a go-around.
     */
    private double recoverySeconds;
    /**
     * Altitude captured on entering ALIGNMENT_RECOVERY, held by levelCommand until recovery ends.
     */
    private double recoveryHeight;
    /**
     * NaN until the first speed command. Readers substitute the measured speed, the request or
     * zero while it is NaN, and resume seeds it with the measured world speed.
     */
    private double commandedSpeed = Double.NaN;
    /**
     * Created lazily on the first GO_AROUND tick from the previous targets and set back to null
     * whenever the phase leaves or restarts the go-around.
     */
    private FixedWingGoAround goAroundControl;
    /**
     * Velocity target and nose of the last accepted output. They feed slew limits and the
     * acceptedReference on the next tick and become null after a configuration change.
     */
    private Vector3d previousVelocityTarget;
    private Vector3d previousNose;
    /**
     * Seconds in a ground pose inside the ground corridor; during GO_AROUND, 0.35 s of it is
     * required before the ground handoff.
     */
    private double groundEvidenceSeconds;
    /**
     * Seconds spent more than 0.75 m above the runway during GROUND_RECOVERY; 0.15 s of it
     * triggers a go-around.
     */
    private double airborneEvidenceSeconds;
    /**
     * Length of the last valid step, set to zero by interruptions so that slews scaled by it make
     * no change on the tick after a gap.
     */
    private double lastStepSeconds;
    /**
     * Telemetry flag: true while the intercept velocity target is still turning toward the desired
     * path.
     */
    private boolean velocityHandoff;
    /**
     * Snapshot of the speed, heading and descent recovery telemetry taken at the moment the last
     * go-around was triggered.
     */
    private String goAroundTrigger = "none";
    /**
     * Accumulates speed-settling evidence and returns decisions read by FINAL and FLARE: descent
     * hold, descent scale and go-around.
     */
    private FixedWingApproachSpeedRecovery speedRecovery =
            new FixedWingApproachSpeedRecovery();
    /**
     * The last* values record this tick's measurements for telemetry. approachSpeed reads
     * lastActualSpeed, lastForwardSpeed and lastRemaining because it does not receive them as
     * arguments.
     */
    private double lastNoseError;
    private double lastTrackError;
    private double lastCross;
    private double lastRemaining;
    private double lastHeight;
    private double lastActualSpeed;
    private double lastForwardSpeed;
    private double lastSpeedCeiling;
    /**
     * Horizontal heading rate in radians per second, from the static headingRate below.
     */
    private double headingRate;
    /**
     * Gates the short heading correction allowed near touchdown in FINAL and FLARE; while active
     * it holds a level descent.
     */
    private FixedWingHeadingRecovery headingRecovery = new FixedWingHeadingRecovery();
    /**
     * Shapes the sink command against the descent budget and can switch the phase to FLARE through
     * flaring().
     */
    private FixedWingLandingDescent descentReserve = new FixedWingLandingDescent();
    /**
     * Intercept speed chosen by FixedWingInterceptSpeed; NaN until the first selection and after
     * resetEntry.
     */
    private double interceptSpeed = Double.NaN;
    /**
     * Requested speed at the last intercept speed review; a later change by more than max(1, 5% of
     * the request) forces another review.
     */
    private double interceptRequest = Double.NaN;
    /**
     * Seconds since the intercept geometry was last replaced; a shrunken geometry is adopted only
     * after one second.
     */
    private double geometryReview;
    /**
     * Turn radius recorded at the last intercept review; a later radius outside 0.85 to 1.2 times
     * it counts as a budget change.
     */
    private double interceptCapability = Double.NaN;
    /**
     * Seconds since the last intercept speed review; most change checks wait for one second.
     */
    private double interceptReview;
    /**
     * Lowest runway maximum speed seen during the intercept. It is raised only after the runway
     * has offered more for half a second.
     */
    private double interceptRunwayMaximum = Double.NaN;
    /**
     * Continuous seconds in which a higher runway maximum has been available during the intercept;
     * 0.5 s triggers a refresh.
     */
    private double interceptRunwayRecoverySeconds;
    /**
     * Set when a speed increase was refused or a runway refresh happened, so the next review on
     * the straight leg runs after one second.
     */
    private boolean interceptSpeedReviewPending;
    /**
     * Heading stopping limits recorded at the last review; braking changes are measured against
     * them.
     */
    private FixedWingExecutionBudget.HeadingStopping interceptStopping =
            FixedWingExecutionBudget.HeadingStopping.UNAVAILABLE;
    /**
     * Speed limit for the straight leg from the turn-entry profile, capped by the turn speed limit
     * while not on the straight.
     */
    private double straightLimit;
    /**
     * Remaining straight distance reported by the intercept, forced to zero outside ordinary
     * demand navigation while banked over 5 degrees or turning.
     */
    private double straightRemaining;
    /**
     * Convergence value from the last intercept target, passed to the landing turn reference.
     */
    private double turnConvergence;
    /**
     * Predicted cross distance, lateral speed, heading rate and reserve at the end of the runway
     * turn; telemetry only, plus the reserve that moves the gate. NaN until computed.
     */
    private double handoffCross = Double.NaN;
    private double handoffLateral = Double.NaN;
    private double handoffRate = Double.NaN;
    private double handoffReserve = Double.NaN;
    /**
     * Rebuilt from the runway budget on every tick and then overridden with the touchdown speed in
     * effect, so its selected value is the speed currently planned for touchdown.
     */
    private FixedWingLandingSpeed.Plan landingSpeedPlan;
    /**
     * Committed touchdown speed; NaN means nothing is committed yet. Committed when capture begins
     * and cleared by resetEntry or a missed capture window.
     */
    private double descentSpeed = Double.NaN;
    /**
     * Runway selection before the intercept cap, or the last accepted refreshed speed; it bounds
     * the pre-commit touchdown speed.
     */
    private double nominalLandingSpeed = Double.NaN;
    /**
     * Resolves the effective axial limits from the raw ones each tick; reset on configuration
     * change.
     */
    private FixedWingLandingHistory landingBudget = new FixedWingLandingHistory();
    /**
     * True on the tick the runway budget lowered the committed speed.
     */
    private boolean runwayTargetRestricted;
    /**
     * After a runway-imposed reduction, any speed increase must wait until runwayIncreaseSeconds
     * reaches 0.5 s of continuous higher runway limit.
     */
    private boolean runwayIncreasePending;
    private double runwayIncreaseSeconds;
    /**
     * Evaluated every tick from the raw and resolved axial limits; it supplies the runway speed
     * limit, the issue text and the failure reason.
     */
    private FixedWingRunwayBudget runwayBudget;
    /**
     * safetySequence, the two timestamps and the event and context strings make up the diagnostic
     * safety log; they are written only while diagnostics are enabled.
     */
    private long safetySequence;
    private long safetyContextNanos;
    private long safetyEventNanos;
    private String safetyEvent = "none";
    private String safetyContext = "none";
    /**
     * Last runway issue reported; a change in the issue text emits a budget_unavailable or
     * budget_recovered transition.
     */
    private String previousRunwayIssue = "none";
    /**
     * Incremented each time the selected landing speed moves by more than 0.05 between reported
     * events; it is part of eventKey.
     */
    private long speedChangeSequence;
    /**
     * Selected speed at the last reported speed change; NaN until the first report.
     */
    private double lastEventSelection = Double.NaN;
    private String landingBudgetStatus = "none";
    private String landingBudgetDetail = "initial";
    private String speedChange = "initial";
    /**
     * Current runway budget issue, "none" when the runway budget reports no problem.
     */
    private String runwayRecovery = "none";

    /**
     * Joins the speed change count, phase, reason, intercept stage and failure, runway issue and
     * braking status pair. Two ticks give the same key only when every one of these parts matches.
     */
    String eventKey() {
        return speedChangeSequence + ":" + phase + ":" + reason + ":"
                + entry.stage() + ":" + entry.failureReason() + ":"
                + runwayRecovery + ":" + landingBudgetStatus;
    }
    /**
     * "disabled" while diagnostics are off; otherwise a compact phase, decision and reason key for
     * the latest candidate evaluation.
     */
    private String candidateDiagnosticKey = "disabled";
    private String candidateDecision = "none";
    private String candidateTrace = "none";
    private double admissionDiagnosticTime = Double.NaN;
    private double admissionDiagnosticRemaining = Double.NaN;
    /**
     * Set by recordCandidateDecision and cleared at the start of each updateInternal. If it is
     * still false afterwards, update fills in a not_evaluated reason for the early return.
     */
    private boolean candidateGatesCaptured;
    /**
     * settled and at height with current braking evidence; it allows refresh candidates and
     * capture speed restoration and limits capture ceilings.
     */
    private boolean captureAccelerationAllowed;
    /**
     * Once set in approachSpeed, capture stops reducing its request through captureRequest. It is
     * cleared by resetEntry or when the plan falls back to the intercept.
     */
    private boolean captureSpeedReleased;
    /**
     * Acceleration proposed by FixedWingCaptureAcceleration.restoration; zero when restoration is
     * not allowed this tick.
     */
    private double captureRecoveryAcceleration;
    /**
     * Acceleration measured between the last accepted sample and this one, fed into the capture
     * braking target.
     */
    private double captureMeasuredAcceleration;
    private double captureMeasuredSpeed;
    /**
     * Speed the restoration expects to reach; approachSpeed uses the gap between it and the
     * commanded speed to boost the slew rate.
     */
    private double captureRecoveryAttainedSpeed = Double.NaN;
    /**
     * Speed the remaining budget expects along the descent curve; NaN until computed and cleared
     * by goAround.
     */
    private double curveSpeed = Double.NaN;
    /**
     * Slewed vertical velocity target for demand navigation. NaN tells the descent code to reseed
     * it from the previous target or the measured vertical speed.
     */
    private double verticalCommand = Double.NaN;
    /**
     * Runway length left ahead of the aircraft on runway phases, otherwise the full runway length;
     * input to the runway budget.
     */
    private double runwayRemaining;
    private double runwayStoppingDistance;
    private double runwayUnsafeSeconds;
    /**
     * Latest landing admission plan: from intercept planning, a refresh, or the retained plan
     * while preparing. null until first planned or after a reset.
     */
    private FixedWingLandingAdmission.Plan admission;
    /**
     * Retained plan rebuilt each preparing tick. Its entry distance decides whether the remaining
     * distance funds the plan.
     */
    private FixedWingLandingAdmission.Plan executionPlan;
    /**
     * true when no shortfall is recorded; outside preparing it is reset to true.
     */
    private boolean executionFunded = true;
    /**
     * Set when an unfunded plan sends the approach back to the intercept, so intercept planning
     * uses the retained and after-turn planners with the committed speed.
     */
    private boolean retainedPlanRecovery;
    /**
     * Set after the touchdown speed was lowered because acceleration weakened; later increases
     * must then come from a speed restoration.
     */
    private boolean recoveredSpeedCommitted;
    /**
     * Observes eligibility and evidence over time and supplies the acceleration and braking budget
     * for raising a lowered speed again.
     */
    private FixedWingLandingSpeedRestoration speedRestoration =
            new FixedWingLandingSpeedRestoration();
    /**
     * Acceleration at which the current touchdown speed was accepted; a drop of more than 0.5%
     * from it counts as weaker.
     */
    private double acceptedAcceleration = Double.NaN;
    /**
     * unfundedSeconds counts blocked preparing time, unfundedStallSeconds counts blocked time
     * without progress, and the three NaN fields hold last tick's lateral speed, heading rate and
     * cross distance for the progress test.
     */
    private double unfundedSeconds;
    /**
     * Response time reported by the remaining budget for the retained plan; NaN outside preparing.
     */
    private double executionResponseSeconds = Double.NaN;
    private double unfundedStallSeconds;
    private double unfundedLateral = Double.NaN;
    private double unfundedYaw = Double.NaN;
    private double unfundedCross = Double.NaN;
    /**
     * Tracks distance credit, descent start, stability and curve speed across ticks; it is reset
     * by configuration changes, go-around and re-intercept.
     */
    private FixedWingApproachBudget remainingBudget =
            new FixedWingApproachBudget();
    /**
     * nearGroundSeconds counts low settling time in FLARE and settlingSeconds counts overshoot
     * time while settling; both feed the overshoot decision.
     */
    private double nearGroundSeconds;
    private double settlingSeconds;
    /**
     * Height above touchdown on the previous tick; NaN disables the "not rising" check on the next
     * tick.
     */
    private double previousHeight = Double.NaN;
    /**
     * Short label for why the phase was chosen or left; it is shown in telemetry and eventKey.
     */
    private String reason = "none";
    /**
     * Intercept planner for the runway turn and straight; resetEntry replaces it with a fresh
     * instance.
     */
    private FixedWingRunwayIntercept entry = new FixedWingRunwayIntercept();
    /**
     * Smooths bank feed-forward across turn transitions; replaced by resetEntry and rebased by
     * resume.
     */
    private FixedWingOrbitTransition transition = new FixedWingOrbitTransition();
    /**
     * Lateral capture controller used by levelCommand in CAPTURE and STABILIZE.
     */
    private FixedWingRunwayCapture capture = new FixedWingRunwayCapture();
    /**
     * Tracks reference bank, bank rate and bank acceleration for the references and the capture
     * gates.
     */
    private FixedWingReferenceMotion noseMotion = new FixedWingReferenceMotion();
    private FixedWingLandingTurnReference.Rollout rollout =
            new FixedWingLandingTurnReference.Rollout();
    /**
     * Intercept replan count when the rollout reference was last kept; a different count resets
     * the rollout.
     */
    private int rolloutReplans;
    /**
     * The accepted* fields store the inputs and output of the last recomputed tick; update
     * compares against them to decide whether to recompute.
     */
    private NavigationVehicleStateSnapshot acceptedSample;
    private FixedWingGuidance.Settings acceptedSettings;
    private Vector3d acceptedForward;
    private Vector3d acceptedTouchdown;
    private Vector3d acceptedParking;
    private double acceptedSpeed;
    private double acceptedTolerance;
    private double acceptedBraking;
    private Output acceptedOutput;
    /**
     * Set by resume. While set, updateInternal either narrows the execution limits or holds the
     * current track until limits return or one second passes.
     */
    private boolean resumePending;
    private double resumeTime;
    /**
     * Execution limits from the last tick without a pending resume; used to narrow the limits
     * after a resume.
     */
    private FixedWingExecutionBudget.Limits lastPlanningLimits =
            FixedWingExecutionBudget.Limits.UNAVAILABLE;

    /**
     * Leaves every field at its initializer. touchdown is null, so the first update counts as a
     * configuration change, and geometry is null, so telemetry reports "none".
     */
    FixedWingLandingApproach() {
    }

    /**
     * Duplicates vectors and helper objects that are changed in place, so advancing either
     * instance leaves the other unchanged. Plans, geometry, settings and the sample are shared by
     * reference.
     */
    FixedWingLandingApproach(FixedWingLandingApproach source) {
        this.phase = source.phase;
        // copy returns null for null, so an instance that has not run yet can still be copied.
        this.touchdown = copy(source.touchdown);
        this.parking = copy(source.parking);
        this.course = copy(source.course);
        this.gate = copy(source.gate);
        this.geometry = source.geometry;
        this.height = source.height;
        this.glideDegrees = source.glideDegrees;
        this.stabilizationDistance = source.stabilizationDistance;
        this.previousTime = source.previousTime;
        this.stableSeconds = source.stableSeconds;
        this.recoverySeconds = source.recoverySeconds;
        this.recoveryHeight = source.recoveryHeight;
        this.commandedSpeed = source.commandedSpeed;
        // Helper controllers are rebuilt with their own copy constructors rather than shared.
        this.speedRecovery = new FixedWingApproachSpeedRecovery(source.speedRecovery);
        this.reason = source.reason;
        this.lastNoseError = source.lastNoseError;
        this.lastTrackError = source.lastTrackError;
        this.lastCross = source.lastCross;
        this.lastRemaining = source.lastRemaining;
        this.lastHeight = source.lastHeight;
        this.lastActualSpeed = source.lastActualSpeed;
        this.lastSpeedCeiling = source.lastSpeedCeiling;
        this.interceptSpeed = source.interceptSpeed;
        this.interceptRequest = source.interceptRequest;
        this.geometryReview = source.geometryReview;
        this.headingRate = source.headingRate;
        this.lastForwardSpeed = source.lastForwardSpeed;
        this.interceptCapability = source.interceptCapability;
        this.interceptReview = source.interceptReview;
        this.interceptRunwayMaximum = source.interceptRunwayMaximum;
        this.interceptRunwayRecoverySeconds = source.interceptRunwayRecoverySeconds;
        this.interceptSpeedReviewPending = source.interceptSpeedReviewPending;
        this.interceptStopping = source.interceptStopping;
        this.straightLimit = source.straightLimit;
        this.straightRemaining = source.straightRemaining;
        this.landingSpeedPlan = source.landingSpeedPlan;
        this.turnConvergence = source.turnConvergence;
        this.handoffCross = source.handoffCross;
        this.handoffLateral = source.handoffLateral;
        this.handoffRate = source.handoffRate;
        this.handoffReserve = source.handoffReserve;
        this.descentSpeed = source.descentSpeed;
        this.nominalLandingSpeed = source.nominalLandingSpeed;
        this.landingBudget = new FixedWingLandingHistory(source.landingBudget);
        this.runwayTargetRestricted = source.runwayTargetRestricted;
        this.runwayBudget = source.runwayBudget;
        this.safetySequence = source.safetySequence;
        this.safetyEvent = source.safetyEvent;
        this.safetyContextNanos = source.safetyContextNanos;
        this.safetyEventNanos = source.safetyEventNanos;
        this.runwayIncreasePending = source.runwayIncreasePending;
        this.runwayIncreaseSeconds = source.runwayIncreaseSeconds;
        this.safetyContext = source.safetyContext;
        this.previousRunwayIssue = source.previousRunwayIssue;
        this.speedChangeSequence = source.speedChangeSequence;
        this.speedChange = source.speedChange;
        this.runwayRecovery = source.runwayRecovery;
        this.lastEventSelection = source.lastEventSelection;
        this.landingBudgetStatus = source.landingBudgetStatus;
        this.landingBudgetDetail = source.landingBudgetDetail;
        this.candidateDiagnosticKey = source.candidateDiagnosticKey;
        this.candidateDecision = source.candidateDecision;
        this.candidateTrace = source.candidateTrace;
        this.admissionDiagnosticTime = source.admissionDiagnosticTime;
        this.admissionDiagnosticRemaining = source.admissionDiagnosticRemaining;
        this.candidateGatesCaptured = source.candidateGatesCaptured;
        this.captureAccelerationAllowed = source.captureAccelerationAllowed;
        this.captureSpeedReleased = source.captureSpeedReleased;
        this.captureRecoveryAcceleration = source.captureRecoveryAcceleration;
        this.captureRecoveryAttainedSpeed = source.captureRecoveryAttainedSpeed;
        this.captureMeasuredAcceleration = source.captureMeasuredAcceleration;
        this.captureMeasuredSpeed = source.captureMeasuredSpeed;
        this.curveSpeed = source.curveSpeed;
        this.verticalCommand = source.verticalCommand;
        this.runwayRemaining = source.runwayRemaining;
        this.runwayStoppingDistance = source.runwayStoppingDistance;
        this.runwayUnsafeSeconds = source.runwayUnsafeSeconds;
        this.admission = source.admission;
        this.remainingBudget = new FixedWingApproachBudget(source.remainingBudget);
        this.executionPlan = source.executionPlan;
        this.executionFunded = source.executionFunded;
        this.retainedPlanRecovery = source.retainedPlanRecovery;
        this.unfundedSeconds = source.unfundedSeconds;
        this.recoveredSpeedCommitted = source.recoveredSpeedCommitted;
        this.speedRestoration = new FixedWingLandingSpeedRestoration(
                source.speedRestoration);
        this.acceptedAcceleration = source.acceptedAcceleration;
        this.executionResponseSeconds = source.executionResponseSeconds;
        this.unfundedStallSeconds = source.unfundedStallSeconds;
        this.unfundedLateral = source.unfundedLateral;
        this.unfundedYaw = source.unfundedYaw;
        this.unfundedCross = source.unfundedCross;
        this.nearGroundSeconds = source.nearGroundSeconds;
        this.settlingSeconds = source.settlingSeconds;
        this.previousHeight = source.previousHeight;
        this.headingRecovery = new FixedWingHeadingRecovery(
                source.headingRecovery);
        this.descentReserve = new FixedWingLandingDescent(source.descentReserve);
        // The go-around controller exists only during GO_AROUND; null stays null.
        this.goAroundControl = source.goAroundControl == null
                ? null : new FixedWingGoAround(source.goAroundControl);
        this.previousVelocityTarget = copy(source.previousVelocityTarget);
        this.previousNose = copy(source.previousNose);
        this.groundEvidenceSeconds = source.groundEvidenceSeconds;
        this.airborneEvidenceSeconds = source.airborneEvidenceSeconds;
        this.goAroundTrigger = source.goAroundTrigger;
        this.lastStepSeconds = source.lastStepSeconds;
        this.velocityHandoff = source.velocityHandoff;
        this.entry = new FixedWingRunwayIntercept(source.entry);
        this.transition = new FixedWingOrbitTransition(source.transition);
        this.capture = new FixedWingRunwayCapture(source.capture);
        this.noseMotion = new FixedWingReferenceMotion(source.noseMotion);
        this.rollout = new FixedWingLandingTurnReference.Rollout(source.rollout);
        this.rolloutReplans = source.rolloutReplans;
        this.acceptedSample = source.acceptedSample;
        this.acceptedSettings = source.acceptedSettings;
        this.acceptedForward = copy(source.acceptedForward);
        this.acceptedTouchdown = copy(source.acceptedTouchdown);
        this.acceptedParking = copy(source.acceptedParking);
        this.acceptedSpeed = source.acceptedSpeed;
        this.acceptedTolerance = source.acceptedTolerance;
        this.acceptedBraking = source.acceptedBraking;
        // The Output copy duplicates its path and nose vectors.
        this.acceptedOutput = copy(source.acceptedOutput);
        this.resumePending = source.resumePending;
        this.resumeTime = source.resumeTime;
        this.lastPlanningLimits = source.lastPlanningLimits;
    }

    /**
     * Unconditionally true: callers always get the path-times-speed output as a world velocity
     * target.
     */
    boolean usesWorldVelocityTarget() {
        return true;
    }

    /**
     * Re-seeds the controller after a pause. It records the resume time, clears accumulated
     * evidence, re-anchors the intercept, the transition and the nose motion on the current
     * attitude, seeds the previous targets and speed from measurements, and clears the memo so the
     * next update recomputes.
     */
    void resume(NavigationVehicleStateSnapshot vehicle, Vector3d forward) {
        resumePending = true;
        resumeTime = vehicle.physicsTimeSeconds();
        // Time since the last processed step; NaN if no step has run yet, because previousTime
        // starts as NaN.
        double gap = vehicle.physicsTimeSeconds() - previousTime;
        interruptEvidence();
        Vector3d position = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
        // Only the intercept planner is re-anchored on position, velocity, forward and gap; other
        // phases keep their plans.
        if (phase == Phase.INTERCEPT) {
            entry.resume(
                    position,
                    new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                            vehicle.worldVelocityZ()),
                    forward,
                    gap
            );
        }
        Quaterniond q = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW());
        // World up axis of the body, from rotating the body Y axis by the attitude quaternion.
        Vector3d up = q.transform(new Vector3d(0.0, 1.0, 0.0));
        Vector3d omega = q.transform(new Vector3d(vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()));
        // Horizontal axis across the heading. bank is the angle of the body up axis toward it:
        // level wings give 0, and an up axis tilted 0.5 toward it with up.y 0.866 gives 30
        // degrees.
        Vector3d right = new Vector3d(forward).cross(new Vector3d(0.0, 1.0, 0.0));
        double bank = Math.atan2(up.dot(right), up.y);
        // Roll rate is the world angular velocity along forward, and the yaw rate is its world
        // vertical component.
        double roll = omega.dot(forward);
        double yaw = omega.y;
        transition.resume(forward, bank, roll, yaw, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        noseMotion.rebase(bank, roll);
        previousVelocityTarget = new Vector3d(vehicle.worldVelocityX(),
                vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        previousNose = new Vector3d(forward);
        // Setting previousTime to the resume time makes the next step measure only the time since
        // resume, so stepTime does not treat the pause as a gap.
        previousTime = vehicle.physicsTimeSeconds();
        commandedSpeed = vehicle.worldSpeed();
        // Clearing the memo forces the next update through updateInternal, where resumePending is
        // handled.
        acceptedSample = null;
        acceptedOutput = null;
        remainingBudget.restartAction();
    }

    /**
     * Returns "none" until an event is logged. While diagnostics stay disabled, update keeps
     * safetyEvent at "none", so the key stays "none".
     */
    String safetyKey() {
        return "none".equals(safetyEvent) ? "none" : safetySequence + ":" + safetyEventNanos;
    }

    String safetyTelemetry() {
        return safetyEvent;
    }

    /**
     * Defaults the go-around reason to "rollout_airborne".
     */
    void resumeGoAround(Vector3d worldTarget, Vector3d nose,
                        NavigationVehicleStateSnapshot vehicle) {
        resumeGoAround(worldTarget, nose, vehicle,
                "rollout_airborne");
    }

    /**
     * Starts a go-around handed over from the ground roll. The supplied world target and nose
     * become the previous targets, so the go-around controller created on the next GO_AROUND tick
     * starts from them.
     */
    void resumeGoAround(Vector3d worldTarget, Vector3d nose,
                        NavigationVehicleStateSnapshot vehicle, String why) {
        // Stamped before goAround so that safetyTransition records this sample time on the
        // go-around event.
        safetyContextNanos = vehicle.sampledNanos();
        if (NavigationTerminalDiagnostics.isEnabled()) {
            safetyContext = "physicsTime=" + vehicle.physicsTimeSeconds()
                    + ",sampledNanos=" + vehicle.sampledNanos()
                    + ",phase=GROUND_RECOVERY,source=ground_roll_handoff,"
                    + "actualSpeed=" + vehicle.worldSpeed()
                    + ",runwayBudget=not_evaluated_at_ground_handoff";
        }
        // goAround sets the controller and targets to a fresh state, so the given targets must be
        // stored after it.
        goAround(why);
        previousVelocityTarget = copy(worldTarget);
        previousNose = copy(nose);
        acceptedSample = null;
        acceptedOutput = null;
    }

    /**
     * The same three phases in which update applies the landing pitch and slews the nose toward
     * the runway.
     */
    boolean protectLandingAttitude() {
        return phase == Phase.FINAL
                || phase == Phase.FLARE
                || phase == Phase.ALIGNMENT_RECOVERY;
    }

    /**
     * Lower-case with the ROOT locale so the text does not depend on the platform locale;
     * GO_AROUND gives "landing_go_around".
     */
    String stage() {
        return "landing_" + phase.name().toLowerCase(Locale.ROOT);
    }

    String candidateDiagnosticKey() {
        return candidateDiagnosticKey;
    }

    /**
     * With diagnostics off the string is just "none", whatever the stored decision.
     */
    String candidateTelemetry() {
        return NavigationTerminalDiagnostics.isEnabled()
                ? "landingCandidateDecision=(" + candidateDecision
                + "),landingCandidates=(" + candidateTrace + ")" : "none";
    }

    /**
     * Returns an empty string when diagnostics are disabled, so telemetry simply ends; otherwise
     * the text starts with a comma so it can be appended.
     */
    private String distanceTelemetry() {
        if (!NavigationTerminalDiagnostics.isEnabled()) return "";
        FixedWingLandingAdmission.Diagnostics d =
                admission == null ? null : admission.diagnostics();
        return ",remainingApproach=" + remainingBudget.telemetry()
                + ",landingDistanceBudget=(evaluatedPhysicsTime="
                + admissionDiagnosticTime + ",plan="
                + (d == null ? "none" : d.selectedDistances())
                + ",remainingAtEvaluation=" + admissionDiagnosticRemaining
                + ",planningAvailable="
                + (d == null ? Double.NaN : d.availableDistance())
                + "),landingCandidateDecision=("
                + candidateDecision + ")";
    }

    /**
     * Records when and with how much remaining distance an admission plan was produced, and from
     * which source, for the distance telemetry.
     */
    private void recordAdmissionDiagnostics(
            FixedWingLandingAdmission.Plan plan,
            NavigationVehicleStateSnapshot vehicle, String source) {
        if (!NavigationTerminalDiagnostics.isEnabled()) return;
        admissionDiagnosticTime = vehicle.physicsTimeSeconds();
        // lastRemaining is set earlier in the same tick, so this is the distance to touchdown at
        // this evaluation.
        admissionDiagnosticRemaining = lastRemaining;
        candidateTrace = "physicsTime="
                + vehicle.physicsTimeSeconds()
                + ",source=" + source
                + ",plan=" + plan.diagnostics();
    }

    /**
     * Diagnostic only: it lists the gates and comparisons that explain why a refresh candidate was
     * accepted, rejected or not evaluated. It never changes guidance state apart from diagnostic
     * strings.
     */
    private void recordCandidateDecision(
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings settings,
            FixedWingLandingAdmission.Plan proposal,
            FixedWingLandingSpeed.Plan runway, double previous,
            double requested, double up, double braking,
            double available, boolean evaluated, boolean accepted,
            boolean refreshPhase, boolean aligned,
            boolean captureReady, boolean settled,
            boolean atHeight, boolean queryMissing) {
        if (!NavigationTerminalDiagnostics.isEnabled()) return;
        candidateGatesCaptured = true;
        ArrayList<String> reasons = new ArrayList<>();
        if (settings.demand() == null) reasons.add("not_demand_navigation");
        if (!refreshPhase) {
            // FINAL and FLARE are refreshable only before the descent starts, so failing the gate
            // there means the descent curve is committed.
            reasons.add(phase != Phase.FINAL && phase != Phase.FLARE
                    ? "phase_not_refreshable" : "descent_curve_committed");
        }
        if (!aligned) reasons.add("runway_alignment_unsettled");
        if (!captureReady) reasons.add("capture_not_settled");
        // settled also needs aligned and captureReady, so the corridor reason is added only when
        // those two pass and settled still fails.
        if (aligned && captureReady && !settled) {
            reasons.add("lateral_stopping_outside_corridor");
        }
        if (!atHeight) reasons.add("approach_height_unsettled");
        // queryMissing means no raw braking figure; the status tells apart a confirmed zero from
        // an unverified one.
        if (queryMissing) reasons.add(
                "confirmed_zero".equals(runwayBudget.raw().brakingStatus())
                        ? "current_braking_shortfall"
                        : "current_braking_unverified");
        if (runway != null && runway.runwayLimited()) reasons.add(
                "runway_below_minimum_speed");
        if (evaluated) {
            if (braking <= 0.0) reasons.add("braking_unavailable");
            // Distances are compared with a 1e-6 m slack, so a plan needing exactly the available
            // distance is not reported as exceeded.
            if (!Double.isFinite(proposal.entryDistance())) {
                reasons.add("non_finite_approach_distance");
            } else if (proposal.entryDistance()
                    > available + 1.0e-6) {
                reasons.add("approach_distance_exceeded");
            }
            // A speed increase is impossible without positive acceleration, whatever the distances
            // allow.
            if (proposal.speed() > previous + 1.0e-6
                    && up <= 0.0) reasons.add("acceleration_unavailable");
            // Example: with 60 m/s selected the tolerance is max(0.05, 0.3) = 0.3, so a candidate
            // at or below 60.3 counts as retaining the current speed.
            if (!accepted && proposal.speed()
                    <= previous + speedRefreshTolerance(previous)) {
                reasons.add("accepted_speed_retained");
            }
            // The runway recovery wait applies only to rising candidates rejected before 0.5 s of
            // continuous higher runway limit.
            if (!accepted
                    && proposal.speed() > previous + speedRefreshTolerance(previous)
                    && runwayIncreasePending
                    && runwayIncreaseSeconds + 1.0e-9 < 0.5) {
                reasons.add("runway_limit_recovery_wait");
            }
            if (!accepted
                    && proposal.speed() > previous + speedRefreshTolerance(previous)
                    && recoveredSpeedCommitted) {
                reasons.add("recovered_speed_committed");
            }
        }
        // Three outcomes: accepted, rejected after evaluation, or not evaluated because the gates
        // failed.
        String decision = accepted ? "accepted"
                : evaluated ? "rejected" : "not_evaluated";
        // Leaves out times and speeds, so the key stays the same while the explanation does not
        // change.
        candidateDiagnosticKey = phase + ":" + decision + ":" + reasons
                + ":" + (proposal == null
                ? "none" : proposal.distanceLimited());
        candidateDecision = "physicsTime=" + vehicle.physicsTimeSeconds()
                + ",phase=" + phase + ",evaluated=" + evaluated
                + ",decision=" + decision + ",reasons=" + reasons
                + ",previousSelected=" + previous
                + ",candidate=" + (proposal == null
                ? Double.NaN : proposal.speed())
                + ",requested=" + requested
                + ",nominal=" + nominalLandingSpeed
                + ",runwayMinimum=" + (runway == null
                ? landingSpeedPlan.minimum() : runway.minimum())
                + ",runwayMaximum=" + (runway == null
                ? landingSpeedPlan.maximum() : runway.maximum())
                + ",availableDistance=" + available
                + ",requiredDistance=" + (proposal == null
                ? Double.NaN : proposal.entryDistance())
                + ",acceleration=" + up + ",braking=" + braking
                + ",rawQueryMissing=" + queryMissing
                + ",brakingStatus=" + settings.axial().brakingStatus()
                + ",aligned=" + aligned
                + ",captureReady=" + captureReady
                + ",settled=" + settled
                + ",atHeight=" + atHeight
                + ",distances=" + (proposal == null || proposal.diagnostics()
                == null ? "none" : proposal.diagnostics().selectedDistances());
        // Only an evaluated candidate replaces the trace; otherwise the trace from this tick
        // stays.
        if (proposal != null) {
            candidateTrace = "physicsTime=" + vehicle.physicsTimeSeconds()
                    + ",source=refresh,plan=" + proposal.diagnostics();
        }
    }

    /**
     * Returns "none" until the first update sets geometry. Otherwise one record in ROOT-locale
     * format with angles converted to degrees, followed by capture, speed, budget, handoff and
     * admission sections and the diagnostic distance section.
     */
    String telemetry() {
        return geometry == null
                ? "none"
                : String.format(Locale.ROOT,
                "(glide=%d,height=%d,descent=%.2f,stable=%.2f,radius=%.2f,noseError=%.2f,trackError=%.2f,cross=%.2f,remaining=%.2f,relativeHeight=%.2f,speed=%.2f,actualSpeed=%.2f,speedCeiling=%.2f,reason=%s,interceptStage=%s,interceptReplans=%d,interceptRadius=%.2f,interceptSpeed=%.2f,%s,%s,goAround=%s,groundEvidence=%.2f,airborneEvidence=%.2f,velocityHandoff=%s,%s,headingRate=%.2f,%s,goAroundTrigger=(%s))",
                glideDegrees,
                height,
                geometry.descentLength(),
                geometry.stabilizationLength(),
                geometry.radius(),
                Math.toDegrees(lastNoseError),
                Math.toDegrees(lastTrackError),
                lastCross,
                lastRemaining,
                lastHeight,
                commandedSpeed,
                lastActualSpeed,
                lastSpeedCeiling,
                reason,
                entry.stage(),
                entry.replans(),
                entry.radius(),
                interceptSpeed,
                entry.details(),
                speedRecovery.telemetry(),
                goAroundControl == null ? "none" : goAroundControl.telemetry(),
                groundEvidenceSeconds,
                airborneEvidenceSeconds,
                velocityHandoff,
                headingRecovery.telemetry(),
                Math.toDegrees(headingRate),
                        descentReserve.telemetry(), goAroundTrigger) + ","
                                + capture.telemetry()
                                + String.format(Locale.ROOT, ",interceptStraight=(limit=%.2f,remaining=%.2f),touchdownSettling=(nearSeconds=%.2f,waitSeconds=%.2f)",
                                        straightLimit, straightRemaining, nearGroundSeconds, settlingSeconds)
                                + String.format(Locale.ROOT, ",landingTrajectory=(curveSpeed=%.3f,verticalTarget=%.3f,runwayRemaining=%.3f,stoppingDistance=%.3f)",
                                        curveSpeed, verticalCommand, runwayRemaining, runwayStoppingDistance)
                                + ",landingAirSpeed=" + landingSpeedPlan
                                + ",speedChange=(" + speedChange + ")"
                                + ",runwayRecovery=" + runwayRecovery
                                + ",landingBudget=(" + landingBudgetDetail + ")"
                                + String.format(Locale.ROOT,
                                        ",landingApproachSpeed=(nominal=%.2f,committed=%s,accelerationAllowed=%s)",
                                        nominalLandingSpeed, Double.isFinite(descentSpeed),
                                        captureAccelerationAllowed)
                                + ",landingSpeedRestoration=" + speedRestoration.telemetry()
                                + ",landingExecutionBudget=(funded=" + executionFunded
                                + ",requiredDistance="
                                + (executionPlan == null ? Double.NaN : executionPlan.entryDistance())
                                + ",availableDistance=" + lastRemaining
                                + ",responseSeconds=" + executionResponseSeconds
                                + ",unfundedSeconds=" + unfundedSeconds
                                + ",stallSeconds=" + unfundedStallSeconds
                                + ",recovering=" + retainedPlanRecovery + ")"
                                + String.format(Locale.ROOT, ",runwayHandoff=(cross=%.3f,lateralSpeed=%.3f,headingRate=%.3f,reserve=%.2f)",
                                        handoffCross, handoffLateral, Math.toDegrees(handoffRate), handoffReserve)
                                + String.format(Locale.ROOT, ",descentBudget=(acceleration=%.3f,responseSeconds=%.3f,contactSink=%.3f,flareLength=%.2f)",
                                        geometry.budget().acceleration(), geometry.budget().responseSeconds(),
                                        geometry.touchdownSink(), geometry.roundingLength())
                                + (admission == null ? "" : String.format(Locale.ROOT,
                                        ",landingAdmission=(speed=%.2f,correctionDistance=%.2f,entryDistance=%.2f,distanceLimited=%s)",
                                        admission.speed(), admission.correctionDistance(), admission.entryDistance(),
                                        admission.distanceLimited()))
                                + distanceTelemetry();
    }

    /**
     * Convenience overload that passes a braking deceleration of 1.0.
     */
    Output update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d forward,
            Vector3d touchdownTarget,
            Vector3d parkingTarget,
            double speed,
            double tolerance
    ) {
        return update(settings, vehicle, forward, touchdownTarget, parkingTarget,
                speed, tolerance, 1.0);
    }

    /**
     * Recomputes only when some input differs from the last accepted tick. It then wraps
     * updateInternal with diagnostics, speed change events, landing pitch, rollout reset,
     * intercept velocity smoothing and a rate-limited landing nose, and caches the result.
     */
    Output update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d forward,
            Vector3d touchdownTarget,
            Vector3d parkingTarget,
            double speed,
            double tolerance,
            double brakingDeceleration
    ) {
        // A tick whose sample, settings and targets are unchanged returns the
        // previously accepted output instead of advancing the guidance again.
        boolean liveNavigationMutated =
                settings.execution().source() != null
                        && vehicle != acceptedSample;
        // Doubles are compared with !=, so a NaN speed, tolerance or braking value never matches
        // and always causes a recomputation.
        if (liveNavigationMutated
                || !vehicle.equals(acceptedSample)
                || !settings.equals(acceptedSettings)
                || !forward.equals(acceptedForward)
                || !touchdownTarget.equals(acceptedTouchdown)
                || !parkingTarget.equals(acceptedParking)
                || speed != acceptedSpeed
                || tolerance != acceptedTolerance
                || brakingDeceleration != acceptedBraking) {
            // Cleared so that approachStarted reports only a FINAL entry made during this
            // recomputation.
            approachStarted = false;
            if (!NavigationTerminalDiagnostics.isEnabled()) safetyEvent =
                    "none";
            // Captured before updateInternal replaces the plan, so the speed change text can show
            // the old and new selection.
            double oldSelection = landingSpeedPlan == null
                    ? Double.NaN : landingSpeedPlan.selected();
            Output result = updateInternal(
                    settings, vehicle, forward, touchdownTarget, parkingTarget,
                    speed, tolerance, brakingDeceleration
            );
            // updateInternal returned before evaluating the refresh gates; the reason is taken
            // from the result and the phase, checked in this order.
            if (NavigationTerminalDiagnostics.isEnabled()
                    && !candidateGatesCaptured) {
                String why = result.groundRoll() ? "ground_handoff"
                        : phase == Phase.GO_AROUND ? "go_around_active"
                                : phase == Phase.GROUND_RECOVERY ? "ground_recovery"
                                        : phase == Phase.FLARE ? "flare_committed"
                                        : phase == Phase.ALIGNMENT_RECOVERY
                                        ? "alignment_recovery" : "early_phase_return";
                candidateDiagnosticKey = phase + ":not_evaluated:" + why;
                candidateDecision = "physicsTime="
                        + vehicle.physicsTimeSeconds() + ",phase=" + phase
                        + ",evaluated=false,decision=not_evaluated,reasons=["
                        + why + "]";
            }
            // Emits a speed change event when the selection moves by more than 0.05 from the last
            // reported value, for example 55.00 to 55.10 but not 55.00 to 55.04; each event
            // increments the sequence and so changes eventKey.
            if (landingSpeedPlan != null && (!Double.isFinite(lastEventSelection)
                    || Math.abs(lastEventSelection - landingSpeedPlan.selected())
                    > 0.05)) {
                lastEventSelection = landingSpeedPlan.selected();
                speedChangeSequence += 1L;
                speedChange = "sequence=" + speedChangeSequence
                        + ",physicsTime=" + vehicle.physicsTimeSeconds()
                        + ",old=" + oldSelection
                        + ",new=" + landingSpeedPlan.selected()
                        + ",phase=" + phase + ",reason="
                        + (phase == Phase.INTERCEPT ? "intercept_admission"
                        : runwayTargetRestricted ? "runway_limit_reduced"
                        : "joint_admission")
                        + ",brakingStatus=" + settings.axial().brakingStatus()
                        + ",braking=" + settings.axial().braking()
                        + ",response=" + settings.axial().responseSeconds()
                        + ",runwayRemaining=" + runwayRemaining;
            }
            // Landing pitch is applied only while airborne in the three landing-attitude phases;
            // the rebuilt output keeps groundRoll false.
            if (!result.groundRoll() && (phase == Phase.FINAL
                    || phase == Phase.FLARE || phase == Phase.ALIGNMENT_RECOVERY)) {
                Vector3d nose = new FixedWingLandingPitch(
                        settings.landingPitchDegrees()).apply(result.nose());
                result = new Output(result.path(), nose, result.speed(), result.bank(),
                        result.turn(), result.touchdown(), false);
            }
            // The rollout reference survives only across ticks of the same runway turn stage with
            // an unchanged replan count; anything else resets it.
            if (phase != Phase.INTERCEPT || result.groundRoll()
                    || !entry.stage().equals("runway_turn")
                    || entry.replans() != rolloutReplans) rollout.reset();
            rolloutReplans = entry.replans();
            // Airborne intercept outputs are turned into a rate-limited velocity target; every
            // other tick clears the handoff flag.
            if (phase == Phase.INTERCEPT && !result.groundRoll()) {
                result = interceptVelocity(
                        settings, vehicle, velocity(vehicle), forward, result);
            } else {
                velocityHandoff = false;
            }
            // Limits how fast the nose heading changes in the landing phases. steer gets the
            // previous nose, the new nose and 15 degrees per second times the last step (0.75
            // degrees at 0.05 s); the pitch of the new nose is then restored by scaling the
            // horizontal part by cos(pitch) and setting y to sin(pitch).
            if (previousNose != null && (phase == Phase.FINAL
                    || phase == Phase.FLARE || phase == Phase.ALIGNMENT_RECOVERY)
                    && !result.groundRoll()) {
                double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, result.nose().y)));
                Vector3d nose = FixedWingGuidance.steer(previousNose, result.nose(),
                        Math.toRadians(15.0) * lastStepSeconds).mul(Math.cos(pitch));
                nose.y = Math.sin(pitch);
                // runwayNose passes the slewed nose through steer from the runway course with a
                // three degree limit.
                if (phase != Phase.STABILIZE) {
                    nose = runwayNose(nose);
                }
                result = new Output(result.path(), nose, result.speed(), result.bank(),
                        result.turn(), result.touchdown(), result.groundRoll());
            }
            // Path times speed is the velocity target used next tick for slews, references and the
            // go-around seed.
            previousVelocityTarget = new Vector3d(result.path()).mul(result.speed());
            previousNose = new Vector3d(result.nose());
            // Inputs and result are stored as copies, so later changes to the caller's vectors
            // cannot alter the comparison or the cache.
            acceptedSample = vehicle;
            acceptedSettings = settings;
            acceptedForward = copy(forward);
            acceptedTouchdown = copy(touchdownTarget);
            acceptedParking = copy(parkingTarget);
            acceptedSpeed = speed;
            acceptedTolerance = tolerance;
            acceptedBraking = brakingDeceleration;
            acceptedOutput = copy(result);
            return result;
        }
        // A copy, so a caller that changes the returned vectors does not change the cache.
        return copy(acceptedOutput);
    }

    /**
     * Core per-tick guidance. The order of the steps matters: each one reads values the earlier
     * ones set this tick, such as dt, the plans, geometry, the gates and the phase changes, and
     * the first phase branch that returns ends the tick.
     */
    private Output updateInternal(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d forward,
            Vector3d touchdownTarget,
            Vector3d parkingTarget,
            double speed,
            double tolerance,
            double brakingDeceleration
    ) {
        Vector3d position = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        // Forward component of velocity; it can be below the total speed or negative, and drives
        // bank, braking and capture speed checks.
        double actualSpeed = velocity.dot(forward);
        // Default diagnostic decision for this tick; later gate evaluation overwrites it.
        if (NavigationTerminalDiagnostics.isEnabled()) {
            candidateDecision = "physicsTime="
                    + vehicle.physicsTimeSeconds() + ",phase=" + phase
                    + ",evaluated=false,decision=not_evaluated,reasons=["
                    + "early_phase_return]";
            candidateDiagnosticKey = phase + ":not_evaluated:early_phase_return";
        } else {
            candidateDecision = "none";
            candidateDiagnosticKey = "disabled";
        }
        candidateTrace = "none";
        candidateGatesCaptured = false;
        // Zero on the first tick and after a gap, which also clears accumulated evidence.
        double dt = stepTime(vehicle);
        // While a resume is pending: with execution limits available, the limits are narrowed and
        // the resume completes; without them, the pre-descent phases hold the current track for up
        // to one second and then go around. Other phases continue normally with the resume still
        // pending.
        if (resumePending) {
            if (settings.execution().available()) {
                settings = settings.withExecution(
                        FixedWingExecutionBudget.restrictForResume(
                                settings.execution(), lastPlanningLimits));
                resumePending = false;
            } else if (phase == Phase.INTERCEPT || phase == Phase.CAPTURE
                    || phase == Phase.STABILIZE) {
                // More than one second after resume without execution limits ends the approach
                // with a go-around.
                if (vehicle.physicsTimeSeconds() - resumeTime > 1.0) {
                    goAround("resume_execution_unavailable");
                } else {
                    remainingBudget.interrupt();
                    lastStepSeconds = 0.0;
                    // Holds the horizontal velocity direction; under 1 m/s of horizontal speed it
                    // uses the horizontal nose instead.
                    Vector3d track = new Vector3d(velocity.x, 0.0, velocity.z);
                    if (track.lengthSquared() < 1.0) {
                        track.set(forward.x, 0.0, forward.z);
                    }
                    track.normalize();
                    // A holding command at the measured horizontal speed with no bank and no
                    // feed-forward.
                    return new Output(track, new Vector3d(forward),
                            Math.max(0.0, Math.hypot(velocity.x, velocity.z)), 0.0,
                            FixedWingGuidance.OrbitFeedForward.NONE, false, false);
                }
            }
        }
        // Recorded only when no resume is pending, so the narrowing uses the limits from before
        // the pause.
        if (!resumePending) lastPlanningLimits = settings.execution();
        // Separate from dt so that the tick leaving GO_AROUND can zero the speed slew without
        // affecting the other timers.
        double speedDt = dt;
        // Example: moving the touchdown target 0.5 m keeps the plan, while 1 m rebuilds it; any
        // change in approach height, glide angle or stabilization distance also rebuilds.
        boolean configurationChanged = touchdown == null
                || touchdown.distance(touchdownTarget) > 0.75
                || parking.distance(parkingTarget) > 0.75
                || height != settings.approachHeight()
                || glideDegrees != settings.glideDegrees()
                || stabilizationDistance != settings.stabilizationDistance();
        // Clears the committed speed, plans, funding and runway increase state and resets the
        // budgets; geometry and phase are rebuilt further down.
        if (configurationChanged) {
            verticalCommand = Double.NaN;
            curveSpeed = Double.NaN;
            descentSpeed = Double.NaN;
            executionPlan = null;
            admission = null;
            executionFunded = true;
            retainedPlanRecovery = false;
            unfundedSeconds = 0.0;
            executionResponseSeconds = Double.NaN;
            landingBudget.reset();
            remainingBudget.reset();
            previousRunwayIssue = "none";
            runwayIncreasePending = false;
            runwayIncreaseSeconds = 0.0;
            recoveredSpeedCommitted = false;
            speedRestoration.reset();
        }
        // Demand navigation without a positive raw braking figure; checked before landingBudget
        // replaces the axial limits.
        boolean queryMissing = settings.demand() != null && settings.axial().braking() <= 0.0;
        FixedWingAxialBudget.Limits rawBudget = settings.axial();
        // The resolved limits drive planning from here on; rawBudget is kept for the runway budget
        // and for the restoration checks.
        settings = landingBudget.resolve(settings, vehicle);
        landingBudgetStatus = rawBudget.brakingStatus() + ":"
                + settings.axial().brakingStatus();
        landingBudgetDetail = "rawStatus=" + rawBudget.brakingStatus()
                + ",effectiveStatus=" + settings.axial().brakingStatus()
                + ",rawBraking=" + rawBudget.braking()
                + ",effectiveBraking=" + settings.axial().braking()
                + ",response=" + settings.axial().responseSeconds();
        // Only the runway phases count distance already rolled past touchdown. Example: an 800 m
        // runway with the aircraft 120 m past touchdown leaves 680 m in FINAL but the full 800 m
        // in INTERCEPT.
        Vector3d runwayCourse = new Vector3d(parkingTarget).sub(touchdownTarget);
        runwayCourse.y = 0.0;
        double runwayLength = runwayCourse.length();
        boolean landingOnRunway = phase == Phase.FINAL
                || phase == Phase.FLARE || phase == Phase.GROUND_RECOVERY;
        double consumed = landingOnRunway && runwayLength > 0.0
                ? Math.max(0.0, new Vector3d(position).sub(touchdownTarget)
                .dot(runwayCourse) / runwayLength) : 0.0;
        runwayRemaining = Math.max(0.0, runwayLength - consumed);
        // Evaluated with the raw axial limits next to the resolved settings, for the remaining
        // runway, the requested speed and the braking deceleration.
        runwayBudget = FixedWingRunwayBudget.evaluate(
                settings.withAxial(rawBudget), settings, runwayRemaining,
                speed, brakingDeceleration);
        landingSpeedPlan = runwayBudget.limit();
        runwayTargetRestricted = false;
        // Stopping distance from the full measured speed, kept for telemetry.
        runwayStoppingDistance = FixedWingLandingSpeed.stoppingDistance(
                settings, velocity.length(), brakingDeceleration);
        // Starts from the current runway maximum, then keeps the lowest value seen, so later
        // increases must be confirmed before they count.
        if (configurationChanged || !Double.isFinite(interceptRunwayMaximum)) {
            interceptRunwayMaximum = landingSpeedPlan.maximum();
        }
        interceptRunwayMaximum = Math.min(
                interceptRunwayMaximum, landingSpeedPlan.maximum());
        // A higher runway limit may lift the intercept plan only when planning has happened,
        // nothing is committed, braking and the effective limit are known, acceleration is
        // positive, and both the runway maximum and the selection exceed their references by the
        // refresh tolerance.
        boolean runwayRecovered = phase == Phase.INTERCEPT && admission != null
                && !Double.isFinite(descentSpeed) && !queryMissing
                && runwayBudget.effectiveLimitAvailable()
                && FixedWingSegmentSpeed.acceleration(
                settings, velocity.length(), brakingDeceleration) > 0.0
                && landingSpeedPlan.maximum() > interceptRunwayMaximum
                + speedRefreshTolerance(interceptRunwayMaximum)
                && landingSpeedPlan.selected() > admission.speed()
                + speedRefreshTolerance(admission.speed());
        // Accumulates only over consecutive qualifying ticks. The 1e-9 slack lets five 0.1 s steps
        // reach 0.5 despite rounding.
        interceptRunwayRecoverySeconds =
                runwayRecovered ? interceptRunwayRecoverySeconds + dt : 0.0;
        boolean refreshInterceptRunway =
                interceptRunwayRecoverySeconds + 1.0e-9 >= 0.5;
        if (refreshInterceptRunway) {
            interceptRunwayMaximum = landingSpeedPlan.maximum();
            interceptRunwayRecoverySeconds = 0.0;
        }
        // Between reviews the intercept does not raise its speed target: the selection is capped
        // at the admission speed, but not below the runway minimum. Example: selection 62,
        // admission 58, minimum 50 gives 58.
        if (!configurationChanged && speed == acceptedSpeed && admission != null
                && !Double.isFinite(descentSpeed) && !refreshInterceptRunway) {
            landingSpeedPlan = withDescentSpeed(landingSpeedPlan,
                    Math.max(landingSpeedPlan.minimum(), Math.min(
                            landingSpeedPlan.selected(), admission.speed())));
        }
        nominalLandingSpeed = landingSpeedPlan.selected();
        // A committed speed is clipped by the runway budget each tick. A reduction is accepted
        // into the remaining budget and starts the increase wait; otherwise the wait timer runs
        // while the runway allows more than the committed speed.
        if (Double.isFinite(descentSpeed)) {
            double restricted = runwayBudget.restrict(descentSpeed);
            runwayTargetRestricted = restricted < descentSpeed - 1.0e-9;
            descentSpeed = restricted;
            if (runwayTargetRestricted) {
                remainingBudget.accept(descentSpeed);
                runwayIncreasePending = true;
                runwayIncreaseSeconds = 0.0;
            } else if (runwayIncreasePending) {
                boolean higher = !queryMissing
                        && runwayBudget.effectiveLimitAvailable()
                        && runwayBudget.limit().maximum() > descentSpeed
                        + speedRefreshTolerance(descentSpeed);
                runwayIncreaseSeconds = higher
                        ? runwayIncreaseSeconds + dt : 0.0;
            }
            landingSpeedPlan = withDescentSpeed(landingSpeedPlan, descentSpeed);
        }
        // Before commitment the touchdown speed is the admission speed, bounded below by the
        // runway minimum and above by the nominal selection; after commitment it is the selected
        // speed.
        double touchdownSpeed = !Double.isFinite(descentSpeed) && admission != null
                ? Math.max(landingSpeedPlan.minimum(),
                Math.min(admission.speed(), nominalLandingSpeed))
                : landingSpeedPlan.selected();
        // The requested speed is never below the runway minimum from here on.
        speed = Math.max(speed, landingSpeedPlan.minimum());
        // Braking is evaluated at the forward speed but not below the runway minimum.
        double deceleration = FixedWingLandingSpeed.braking(settings,
                Math.max(landingSpeedPlan.minimum(), actualSpeed), brakingDeceleration);
        // During capture and stabilization the request is reduced by captureRequest until the
        // capture speed has been released.
        double phaseRequest = (phase != Phase.CAPTURE && phase != Phase.STABILIZE)
                || captureSpeedReleased ? speed
                : FixedWingLandingSpeed.captureRequest(settings, speed);
        // Bank limit in degrees for the current forward speed, with negative forward speed treated
        // as zero.
        double bank = Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                settings, Math.max(0.0, actualSpeed)));
        // envelope ends up as the settings with the bank limit at the lower of the configured and
        // speed-based limits; turn radii and intercept planning use it.
        FixedWingGuidance.Settings envelope = settings;
        settings = settings.withLimits(Math.min(settings.bankDegrees(), bank),
                settings.climbDegrees());
        envelope = settings;
        // Speed kept for the turn: the intercept speed capped by the turn speed limit, or the
        // request before any intercept speed exists.
        double retainedTurnSpeed = Double.isFinite(interceptSpeed)
                ? Math.min(interceptSpeed, entry.turnSpeedLimit()) : speed;
        // Planning speed for the geometry. On the intercept straight it is the lower of the
        // request and the retained turn speed. In other intercept ticks it is the request capped
        // above the retained turn or commanded speed. Elsewhere it is the phase request or
        // commanded speed. Outside the straight case it is never below the measured horizontal
        // speed.
        double planningSpeed = entry.onStraight() && phase == Phase.INTERCEPT
                && Double.isFinite(interceptSpeed)
                ? Math.min(speed, retainedTurnSpeed)
                : Math.max(phase == Phase.INTERCEPT && Double.isFinite(interceptSpeed)
                        ? Math.min(speed, Math.max(retainedTurnSpeed, commandedSpeed))
                        : Math.max(phaseRequest, Double.isFinite(commandedSpeed)
                        ? commandedSpeed : 0.0), Math.hypot(velocity.x, velocity.z));
        FixedWingApproachGeometry planned = FixedWingLandingSpeed.geometry(
                settings, planningSpeed, touchdownSpeed, deceleration);
        // Only a larger radius during the intercept counts: growth above max(2 m, 20%), so 100 m
        // must exceed 120 m and 5 m must exceed 7 m. Smaller radii are handled by the geometry
        // reduction further down.
        boolean turnChanged = geometry != null
                && phase == Phase.INTERCEPT
                && planned.radius() - geometry.radius() > Math.max(2.0,
                geometry.radius() * 0.2);
        // Rebuilds the whole approach from the new targets and settings and restarts at INTERCEPT.
        if (configurationChanged) {
            touchdown = new Vector3d(touchdownTarget);
            parking = new Vector3d(parkingTarget);
            course = new Vector3d(parking).sub(touchdown);
            course.y = 0.0;
            // Rejects runways shorter than the tolerance, or with ends whose heights differ by
            // more than it, by throwing.
            if (course.length() < tolerance || Math.abs(parking.y - touchdown.y) > tolerance) {
                throw new IllegalArgumentException("fixed_wing_landing_requires_level_runway");
            }
            course.normalize();
            height = settings.approachHeight();
            glideDegrees = settings.glideDegrees();
            stabilizationDistance = settings.stabilizationDistance();
            geometry = planned;
            // The gate sits gateDistance before touchdown along the course, raised by the approach
            // height.
            gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
            gate.y += height;
            resetEntry();
            // Set after resetEntry zeroed it, so the first geometry reduction review may happen at
            // once.
            geometryReview = 1.0;
            phase = Phase.INTERCEPT;
            stableSeconds = 0.0;
            speedRecovery.reset();
            reason = "intercept";
            // resetEntry leaves this NaN, so it is seeded again from the current runway maximum.
            interceptRunwayMaximum = runwayBudget.limit().maximum();
            goAroundControl = null;
                                goAroundTrigger = "none";
            velocityHandoff = false;
            airborneEvidenceSeconds = 0.0;
            groundEvidenceSeconds = 0.0;
            // The previous targets are dropped so that no reference from the old runway carries
            // over.
            previousNose = null;
            previousVelocityTarget = null;
            headingRecovery.reset();
            descentReserve.reset();
            noseMotion.reset();
            settlingSeconds = 0.0;
            nearGroundSeconds = 0.0;
            previousHeight = Double.NaN;
        }
        // Adopts the larger geometry, moves the gate, tells the intercept its envelope expanded
        // and restarts the geometry review timer.
        if (turnChanged && !configurationChanged) {
            geometry = planned;
            gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
            gate.y += height;
            entry.envelopeExpanded();
            geometryReview = 0.0;
        }
        // Review timers count real step time; after a gap dt is zero, so they do not advance.
        geometryReview += dt;
        interceptReview += dt;

        // Runway frame: along is the signed distance past touchdown, remaining is its negative,
        // relativeHeight is the height over touchdown, and cross is the horizontal offset from the
        // centreline. Example with course +X from the origin: position (-500, 40, 8) gives
        // remaining 500, height 40 and cross length 8.
        Vector3d relative = new Vector3d(position).sub(touchdown);
        double along = relative.dot(course);
        double remaining = -along;
        double relativeHeight = position.y - touchdown.y;
        Vector3d cross = new Vector3d(relative);
        cross.y = 0.0;
        cross.fma(-along, course);
        // The signed nose error keeps its direction for the heading recovery; noseError is its
        // magnitude.
        double signedNoseError = FixedWingGuidance.headingError(course, forward);
        double noseError = Math.abs(signedNoseError);
        headingRate = headingRate(vehicle, forward);
        transition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), touchdown, 0, 0.75);
        // Below 1 m/s of horizontal speed the track direction is meaningless, so the track error
        // counts as zero.
        double trackError = Math.hypot(velocity.x, velocity.z) < 1.0
                ? 0.0 : Math.abs(FixedWingGuidance.headingError(velocity, course));
        // Vertical component of the body up axis: 1 when wings and fuselage are level, compared
        // later against the cosines of 10 and 20 degrees.
        double upY = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(0.0, 1.0, 0.0)).y;
        // Stored for telemetry and approachSpeed before any phase branch returns.
        lastNoseError = noseError;
        lastTrackError = trackError;
        lastCross = cross.length();
        lastRemaining = remaining;
        lastHeight = relativeHeight;
        updateSafetyContext(vehicle, velocity.length(), touchdownSpeed);
        // Reference built from last tick's velocity target and the nose motion's bank state, using
        // 0.05 s when no step was measured; null before any output exists.
        FixedWingRunwayIntercept.Reference acceptedReference =
                previousVelocityTarget == null ? null
                        : new FixedWingRunwayIntercept.Reference(previousVelocityTarget,
                        noseMotion.bank(), noseMotion.bankRate(), noseMotion.bankAcceleration(),
                        dt > 0.0 ? dt : 0.05);
        double evaluationDt = dt > 0.0 ? dt : 0.05;
        // Intercept speed review: reselects the speed when none exists or when the turn
        // capability, braking, review boundary, runway limit or request has changed enough.
        if (phase == Phase.INTERCEPT) {
            // Turn radius at the larger of the rotation speed vr and the request.
            double capability = FixedWingGuidance.turnRadius(envelope,
                    Math.max(settings.performance().vr(), speed));
            // After a second since the last review, a radius outside 0.85 to 1.2 times the
            // recorded one is a change. Example: recorded 200 m, so 245 m or 175 m triggers a
            // review and 230 m does not.
            boolean budgetChanged = interceptReview >= 1.0
                    && Double.isFinite(interceptCapability)
                    && (capability > interceptCapability * 1.2
                    || capability < interceptCapability * 0.85);
            FixedWingExecutionBudget.HeadingStopping stopping =
                    settings.execution().headingStopping();
            // Braking counts as changed when either braking figure moves by more than 25%, or the
            // delay by more than 0.05 s, compared with the recorded stopping limits.
            boolean brakingChanged = interceptReview >= 1.0
                    && stopping.available() && interceptStopping.available()
                    && (brakingChanged(interceptStopping.positiveBrake(),
                    stopping.positiveBrake())
                    || brakingChanged(interceptStopping.negativeBrake(),
                    stopping.negativeBrake())
                    || Math.abs(stopping.delaySeconds()
                    - interceptStopping.delaySeconds()) > 0.05);
            // Reviews always run while the intercept is still planning, and on the straight after
            // a second if an earlier increase was refused.
            boolean reviewBoundary = entry.stage().equals("plan")
                    || (interceptReview >= 1.0 && entry.onStraight()
                    && interceptSpeedReviewPending);
            // Example: with a 80 m/s request, a change of more than max(1, 4) = 4 m/s reselects; a
            // speed below the lower of the request and 1.05 times vr also does.
            if (!Double.isFinite(interceptSpeed) || budgetChanged
                    || brakingChanged
                    || reviewBoundary
                    || refreshInterceptRunway
                    || Math.abs(speed - interceptRequest) > Math.max(1.0, speed * 0.05)
                    || interceptSpeed < Math.min(speed, settings.performance().vr() * 1.05)) {
                double selected = FixedWingInterceptSpeed.choose(
                        envelope, position, forward, velocity, touchdown, course,
                        speed, deceleration, touchdownSpeed, tolerance).speed();
                // A lower or equal speed is taken directly; a higher one is taken only when the
                // intercept approves the increase from the current state and reference.
                boolean accepted = !Double.isFinite(interceptSpeed)
                        || selected <= Math.min(interceptSpeed,
                                entry.turnSpeedLimit())
                        || entry.reviewSpeedIncrease(settings,
                                position, forward, velocity, gate, course,
                                selected, commandedSpeed, headingRate,
                                acceptedReference, new FixedWingRunwayIntercept.Station(
                                touchdown, landingSpeedPlan, tolerance,
                                FixedWingSegmentSpeed.acceleration(settings,
                                        velocity.length(), deceleration),
                                deceleration, evaluationDt));
                if (accepted) interceptSpeed = selected;
                // A refused increase marks the review as pending for the straight leg.
                interceptSpeedReviewPending = !accepted;
                interceptRequest = speed;
                interceptCapability = capability;
                interceptReview = 0.0;
                interceptStopping = stopping;
            }
        }
        // Direct handoff is possible within 20 degrees of nose and track error and with cross
        // distance under max(4 m, 3 × tolerance); a 2 m tolerance allows 6 m.
        boolean directHandoff = noseError <= Math.toRadians(20.0)
                && trackError <= Math.toRadians(20.0)
                && cross.length() <= Math.max(4.0, 3.0 * tolerance);
        // A finite turn must still be flown when capture is not available and no direct handoff is
        // possible, or when planning faces more than 20 degrees of error or has passed touchdown.
        boolean finiteTurn = phase == Phase.INTERCEPT && (
                (!entry.captureAvailable() && !directHandoff)
                        || (entry.stage().equals("plan")
                        && (noseError > Math.toRadians(20.0)
                        || trackError > Math.toRadians(20.0)
                        || remaining <= 0.0)));
        // Admission planning runs before the speed commits or while recovering a retained plan,
        // for positive remaining distance or a pending turn.
        if ((phase == Phase.INTERCEPT || phase == Phase.CAPTURE
                || phase == Phase.STABILIZE)
                && (!Double.isFinite(descentSpeed) || retainedPlanRecovery)
                && (remaining > 0.0 || finiteTurn)) {
            boolean nearingLine = noseError <= Math.toRadians(20.0)
                    && trackError <= Math.toRadians(20.0);
            // When still far from the line in the intercept, the planning room may extend to the
            // admission's entry distance.
            double room = phase == Phase.INTERCEPT
                    && !nearingLine
                    && admission != null
                    && Double.isFinite(admission.entryDistance())
                    ? Math.max(remaining, admission.entryDistance()) : remaining;
            // With a turn speed limit, the handoff speed is the capped intercept speed but not
            // below the measured horizontal or commanded speed.
            double handoffSpeed = Double.isFinite(entry.turnSpeedLimit())
                    ? Math.max(Math.min(interceptSpeed, entry.turnSpeedLimit()),
                    Math.max(Math.hypot(velocity.x, velocity.z),
                            Double.isFinite(commandedSpeed) ? commandedSpeed : 0.0))
                    : interceptSpeed;
            // On the straight, the intercept predicts the arrival speed at the line instead.
            if (entry.onStraight()) {
                handoffSpeed = entry.arrivalSpeed(settings, position,
                        Math.min(interceptSpeed, entry.turnSpeedLimit()),
                        Math.hypot(velocity.x, velocity.z),
                        Double.isFinite(commandedSpeed) ? commandedSpeed
                                : Math.hypot(velocity.x, velocity.z),
                        deceleration);
            }
            // With a finite turn the admission uses the predicted state at the end of the turn;
            // otherwise the current cross offset, velocity and heading rate.
            FixedWingRunwayHandoff handoff = finiteTurn
                    ? entry.handoff(settings, position, forward, velocity, course,
                    handoffSpeed, FixedWingApproachGeometry.plan(
                            settings, handoffSpeed, touchdownSpeed, deceleration).radius(), headingRate)
                    : new FixedWingRunwayHandoff(cross, velocity, headingRate);
            double acceleration = FixedWingSegmentSpeed.acceleration(
                    settings, handoff.velocity().length(), deceleration);
            // Four planners: retained or fresh, each either after a turn or from the present
            // state. The retained planners keep the committed touchdown speed.
            admission = retainedPlanRecovery
                    ? finiteTurn
                    ? FixedWingLandingAdmission.afterTurn(
                    settings, landingSpeedPlan, course, handoff, tolerance,
                    acceleration, deceleration)
                    : FixedWingLandingAdmission.retained(
                    settings, touchdownSpeed, course, handoff.cross(),
                    handoff.velocity(), handoff.headingRate(), tolerance,
                    room, acceleration, deceleration, null, acceptedReference)
                    : finiteTurn
                    ? FixedWingLandingAdmission.afterTurn(
                    settings, landingSpeedPlan, course, handoff, tolerance,
                    acceleration, deceleration, remaining)
                    : FixedWingLandingAdmission.plan(
                    settings, landingSpeedPlan, course, handoff.cross(),
                    handoff.velocity(), handoff.headingRate(), tolerance, room,
                    acceleration, deceleration, null, acceptedReference);
            recordAdmissionDiagnostics(admission, vehicle,
                    finiteTurn ? "after_turn" : "initial_admission");
            // The admission speed becomes this tick's touchdown speed and the plan's selection.
            touchdownSpeed = admission.speed();
            landingSpeedPlan = withDescentSpeed(landingSpeedPlan, touchdownSpeed);
            acceptedAcceleration = acceleration;
            // After a runway refresh the intercept speed is reviewed again on the straight.
            if (refreshInterceptRunway) interceptSpeedReviewPending = true;
            FixedWingApproachGeometry vertical = admission.geometry();
            // During the intercept only the vertical profile changes; the turn radius and
            // stabilization length stay those the turn is flying.
            geometry = phase == Phase.INTERCEPT
                    ? vertical.withHorizontal(geometry.radius(), geometry.stabilizationLength())
                    : vertical;
            // Example: descent 600 m, stabilization 150 m, correction 200 m and admission entry
            // 700 m give max(700, 800) = 800 m, so the gate moves 800 m before touchdown.
            double entryDistance = Math.max(admission.entryDistance(),
                    geometry.descentLength() + Math.max(geometry.stabilizationLength(),
                            admission.correctionDistance()));
            if (Double.isFinite(entryDistance)) {
                gate.set(touchdown).fma(-entryDistance, course);
            }
            // The gate height is reset even when the distance is not finite.
            gate.y = touchdown.y + height;
        }
        // Aligned means within five degrees on nose and track and within the tolerance of the
        // centreline.
        boolean aligned = noseError <= ALIGNMENT_TOLERANCE
                && trackError <= ALIGNMENT_TOLERANCE
                && cross.length() <= tolerance;
        // Ground pose: within 0.5 m of runway height, vertical speed within 1 m/s, nose pitch
        // under 15 degrees and body tilt under 20 degrees.
        boolean groundPose = Math.abs(relativeHeight) <= 0.5
                && Math.abs(velocity.y) <= 1.0
                && Math.abs(forward.y) < Math.sin(Math.toRadians(15.0))
                && upY > Math.cos(Math.toRadians(20.0));
        // Between a tolerance before touchdown and the parking point.
        boolean onRunway = along >= -tolerance
                && along <= parking.distance(touchdown);
                // The corridor starts further back at higher speed: max(tolerance, half the
                // speed), so 60 m/s with a 2 m tolerance starts 30 m before touchdown. It also
                // needs the cross distance within max(4 m, 2 × tolerance) and errors within 25
                // degrees.
                boolean groundCorridor = along >= -Math.max(tolerance, speed * 0.5)
                                && along <= parking.distance(touchdown)
                                && cross.length() <= Math.max(4.0, 2.0 * tolerance)
                                && noseError <= Math.toRadians(25.0)
                                && trackError <= Math.toRadians(25.0);
                groundEvidenceSeconds = groundPose && groundCorridor
                                ? groundEvidenceSeconds + dt : 0.0;
                // Low settling in FLARE: aligned inside the corridor, 0 to 1 m up, vertical speed
                // between -1 and 0.25 m/s, nose and tilt as for the ground pose, and not rising
                // more than 3 cm since last tick.
                boolean lowSettling = phase == Phase.FLARE
                                && aligned && groundCorridor
                                && relativeHeight >= 0.0
                                && relativeHeight <= 1.0
                                && velocity.y >= -1.0 && velocity.y <= 0.25
                                && Math.abs(forward.y)
                                < Math.sin(Math.toRadians(15.0))
                                && upY > Math.cos(Math.toRadians(20.0))
                                && (!Double.isFinite(previousHeight)
                                || relativeHeight <= previousHeight + 0.03);
                nearGroundSeconds = lowSettling ? nearGroundSeconds + dt : 0.0;
                previousHeight = relativeHeight;
                // Outside GO_AROUND the ground handoff is always admitted; during a go-around it
                // needs 0.35 s of ground evidence.
                boolean groundAdmitted = phase != Phase.GO_AROUND
                        || groundEvidenceSeconds + 1.0e-9 >= 0.35;
                // Highest approach speed allowed by the geometry, braking and gravity for the
                // remaining distance at the current speed.
                double speedCeiling = FixedWingLandingSpeed.ceiling(
                        geometry, speed, touchdownSpeed, deceleration,
                        settings.gravity(), remaining, velocity.length());
                lastActualSpeed = velocity.length();
                lastForwardSpeed = actualSpeed;
                lastSpeedCeiling = speedCeiling;
                // Ground handoff: the previous velocity target is kept but not faster than the
                // measured speed plus tolerance, and both touchdown and groundRoll are reported.
                if (groundPose && onRunway && aligned && groundAdmitted) {
                    speedRecovery.reset();
                    goAroundControl = null;
                    Vector3d target = previousVelocityTarget == null
                            ? new Vector3d(velocity) : new Vector3d(previousVelocityTarget);
                    // Example: a 35 m/s target against 30 m/s measured, with a smaller tolerance
                    // than 5 m/s, is scaled to 30 m/s in the same direction.
                    if (target.length() > velocity.length()
                            + FixedWingLandingSpeed.speedTolerance(landingSpeedPlan.minimum())) {
                target.mul(velocity.length() / Math.max(0.01, target.length()));
            }
            commandedSpeed = target.length();
            // A target of 0.01 m/s or less falls back to the course direction.
            return output(commandedSpeed > 0.01 ? target.div(commandedSpeed)
                    : new Vector3d(course), new Vector3d(course), commandedSpeed,
                    0.0, true, true);
        }
                // A ground pose that is inside the corridor but not aligned starts ground recovery
                // with a fresh intercept and no go-around controller.
                if (groundPose && !aligned && groundCorridor && groundAdmitted
                                && phase != Phase.GROUND_RECOVERY) {
                        phase = Phase.GROUND_RECOVERY;
                        reason = "near_ground_alignment";
                        resetEntry();
                        speedRecovery.reset();
                        goAroundControl = null;
                        airborneEvidenceSeconds = 0.0;
                }
                if (phase == Phase.GROUND_RECOVERY) {
                        // Ground recovery ends in a go-around if the height is more than 1.5 m
                        // from the runway or the aircraft stays more than 0.75 m up for 0.15 s.
                        boolean clearAirborne = Math.abs(relativeHeight) > 1.5;
                        airborneEvidenceSeconds = relativeHeight > 0.75
                                        ? airborneEvidenceSeconds + dt : 0.0;
                        if (clearAirborne || airborneEvidenceSeconds + 1.0e-9 >= 0.15) {
                                goAround(relativeHeight < -1.5
                                                ? "ground_recovery_below_runway"
                                                : "ground_recovery_airborne");
                                // The velocity target is dropped and the nose seeded from the
                                // current heading before the go-around starts.
                                previousVelocityTarget = null;
                                previousNose = new Vector3d(forward);
                        } else {
                                // Steers back to the line with a lookahead of max(5 m, 1.5 ×
                                // closing speed) and a 10 degree limit, at zero speed; closing at
                                // 20 m/s gives 30 m.
                                Vector3d direction = runwayDirection(cross,
                                                Math.max(5.0, Math.max(0.0, velocity.dot(course)) * 1.5), 10.0);
                                commandedSpeed = 0.0;
                                return output(direction, new Vector3d(course), 0.0, 0.0, false, true);
                        }
                }

        // Within max(1 m, 5% of approach height) of the gate altitude and under 1.5 m/s
        // vertically: 5 m for a 100 m approach, 1 m for a 10 m one.
        boolean atHeight = Math.abs(position.y - gate.y) <= Math.max(1.0, height * 0.05)
                        && Math.abs(velocity.y) < 1.5;
        // (-course.z, 0, course.x) is horizontal and perpendicular to the course, so this is the
        // lateral speed magnitude.
        double lateralSpeed = Math.abs(velocity.dot(new Vector3d(-course.z, 0.0, course.x)));
        // Capture readiness: tilt within 10 degrees, heading rate within 2 degrees per second,
        // lateral speed within the capture tolerance, transition bank within 0.5 degrees, and with
        // execution and demand a bank rate within 1 degree per second.
        boolean captureReady = upY > Math.cos(Math.toRadians(10.0))
                        && Math.abs(headingRate) <= Math.toRadians(2.0)
                        && lateralSpeed <= FixedWingRunwayCapture.lateralTolerance(
                                        tolerance, Math.max(0.0, velocity.dot(course)))
                        && Math.abs(transition.bankRadians()) <= Math.toRadians(0.5)
                        && (!settings.execution().available() || settings.demand() == null
                                        || Math.abs(noseMotion.bankRate()) <= Math.toRadians(1.0));
        // Settled adds the capture residual corridor check to alignment and readiness.
        boolean settled = aligned && captureReady
                        && FixedWingRunwayCapture.residualWithinCorridor(
                                        settings, course, cross, velocity, tolerance);
        captureAccelerationAllowed = settled && atHeight && !queryMissing;
        // In FINAL or FLARE, more than 0.5 m below approach height and sinking faster than 0.3 m/s
        // marks the descent as begun at the curve or measured speed.
        if ((phase == Phase.FINAL || phase == Phase.FLARE)
                        && relativeHeight < height - 0.5 && velocity.y < -0.3) {
                remainingBudget.beginDescent(Double.isFinite(curveSpeed) ? curveSpeed : velocity.length());
        }
        // Distance credit is earned only when settled at height with braking evidence and positive
        // deceleration.
        boolean creditReady = settled && atHeight && !queryMissing && deceleration > 0.0;
        // Capture may also stay continuous once the remaining budget reports capture complete,
        // under tighter bank and bank rate limits and with a finite runway exit forecast.
        boolean captureContinuous = creditReady
                || (remainingBudget.captureComplete() && aligned && atHeight
                && upY > Math.cos(Math.toRadians(10.0)) && !queryMissing
                && deceleration > 0.0 && settings.demand() != null
                && settings.directOrbit() == null && settings.execution().available()
                && FixedWingTurnGuidance.straightSettled(settings, headingRate)
                && lateralSpeed <= FixedWingRunwayCapture.lateralTolerance(
                tolerance, Math.max(0.0, velocity.dot(course)))
                && FixedWingRunwayCapture.residualWithinCorridor(
                settings, course, cross, velocity, tolerance)
                && Math.abs(noseMotion.bank()) <= Math.toRadians(3.0)
                && Math.abs(noseMotion.bankRate()) <= Math.toRadians(1.0)
                && Double.isFinite(FixedWingRunwayExitForecast.executionSeconds(
                settings, course, Math.max(touchdownSpeed, velocity.length()),
                cross.dot(new Vector3d(-course.z, 0.0, course.x)), velocity,
                headingRate, tolerance, acceptedReference)));
        // The budget is advanced in the capture through flare phases with this tick's distances,
        // speeds and readiness.
        remainingBudget.advance(dt, creditReady,
                remaining, velocity.length(), commandedSpeed,
                phase == Phase.CAPTURE || phase == Phase.STABILIZE
                        || phase == Phase.FINAL || phase == Phase.FLARE,
                captureContinuous);
        // A committed speed is re-accepted each tick, so runway restrictions made earlier reach
        // the budget.
        if (Double.isFinite(descentSpeed)) remainingBudget.accept(touchdownSpeed);
        // Refresh is possible in capture, or in FINAL before descending while more than the
        // descent length plus speed × max(0.25 s, response) remains; 50 m/s with a 2 s response
        // needs 100 m of margin.
        boolean refreshPhase = phase == Phase.CAPTURE || phase == Phase.STABILIZE
                || (phase == Phase.FINAL && !remainingBudget.descending()
                && remaining > geometry.descentLength()
                + velocity.length() * Math.max(
                        0.25, remainingBudget.responseSeconds(settings, touchdownSpeed)));
        // Speed restoration is only considered with current, vehicle-specific
        // acceleration and braking evidence.
        double restorationUp = FixedWingSegmentSpeed.acceleration(
                settings, velocity.length(), deceleration);
        // Restoration also needs a committed reduced speed, ordinary demand execution from this
        // same sample, a stable complete capture, positive raw acceleration and braking, and an
        // available runway limit.
        boolean restorationEligible = recoveredSpeedCommitted
                && settings.demand() != null && settings.directOrbit() == null
                && settings.execution().available() && refreshPhase
                && !remainingBudget.descending() && captureAccelerationAllowed
                && remainingBudget.stable() && remainingBudget.captureComplete()
                && !queryMissing && rawBudget.forVehicle(vehicle).available()
                && (settings.execution().source() == null
                || settings.execution().source() == vehicle)
                && rawBudget.acceleration() > 0.0
                && rawBudget.braking() > 0.0
                && runwayBudget.effectiveLimitAvailable();
        // Observed every tick, eligible or not, so the restoration evidence covers continuous
        // time.
        FixedWingLandingSpeedRestoration.Budget restorationBudget =
                speedRestoration.observe(vehicle.physicsTimeSeconds(),
                        restorationEligible, restorationUp, deceleration,
                        touchdownSpeed, velocity.length(), commandedSpeed);
        // Refresh candidates are evaluated only for demand navigation in a refreshable phase with
        // capture acceleration allowed.
        if (settings.demand() != null
                && refreshPhase && captureAccelerationAllowed) {
            FixedWingLandingSpeed.Plan runway = runwayBudget.limit();
            double up = FixedWingSegmentSpeed.acceleration(
                    settings, velocity.length(), deceleration);
            // The candidate plan uses the unmodified runway limit and the full remaining distance.
            FixedWingLandingAdmission.Plan refreshed = FixedWingLandingAdmission.plan(
                    settings, runway, course, cross, velocity, headingRate,
                    tolerance, remaining, up, deceleration, remainingBudget,
                    acceptedReference);
            double previous = touchdownSpeed;
            boolean restoring = false;
            double candidateBraking = deceleration;
            // A committed reduced speed may only rise through the restoration budget, up to the
            // restoration maximum and within distance reduced by a reserve.
            if (recoveredSpeedCommitted && restorationBudget.available()) {
                double upper = FixedWingLandingSpeedRestoration.maximum(
                        touchdownSpeed, runway.selected());
                FixedWingLandingSpeed.Plan bounded =
                        new FixedWingLandingSpeed.Plan(
                                runway.minimum(), runway.maximum(), upper,
                                runway.runwayLimited(), runway.source());
                double available = remaining
                        - FixedWingLandingSpeedRestoration.reserve(remaining,
                        velocity.length(),
                        1.0 + FixedWingSegmentSpeed.responseSeconds(settings));
                FixedWingLandingAdmission.Plan proposal =
                        FixedWingLandingAdmission.plan(
                                settings, bounded, course, cross, velocity,
                                headingRate, tolerance, available,
                                restorationBudget.acceleration(),
                                restorationBudget.braking(), remainingBudget,
                                acceptedReference);
                // A restoration must raise the speed by at least max(1 m/s, 5%), so 60 m/s needs
                // 63 m/s, and must fit the reduced distance.
                restoring = proposal.speed() >= touchdownSpeed
                        + Math.max(1.0, touchdownSpeed * 0.05)
                        && Double.isFinite(proposal.entryDistance())
                        && proposal.entryDistance() <= available + 1.0e-6;
                if (restoring) {
                    refreshed = proposal;
                    up = restorationBudget.acceleration();
                    candidateBraking = restorationBudget.braking();
                }
            }
            // Rising needs more than the refresh tolerance above the current touchdown speed.
            boolean rising = refreshed.speed()
                    > touchdownSpeed + speedRefreshTolerance(touchdownSpeed);
            // Acceptance needs braking evidence, no runway speed limit, a plan within the
            // remaining distance, a rise with positive acceleration, a restoration when the speed
            // was reduced, and any runway increase wait served.
            boolean accepted = !queryMissing
                    && !runway.runwayLimited() && deceleration > 0.0
                    && refreshed.entryDistance() <= remaining + 1.0e-6
                    && rising
                    && up > 0.0
                    && (!recoveredSpeedCommitted || restoring)
                    && (!runwayIncreasePending
                    || runwayIncreaseSeconds + 1.0e-9 >= 0.5);
            // The restoration is told whether its candidate was taken.
            if (recoveredSpeedCommitted && restorationBudget.available()) {
                speedRestoration.reviewed(accepted && restoring);
            }
            // Commits the raised speed to the admission, budget, geometry and plan and ends any
            // runway increase wait.
            if (accepted) {
                admission = refreshed;
                descentSpeed = touchdownSpeed = refreshed.speed();
                acceptedAcceleration = up;
                remainingBudget.accept(touchdownSpeed);
                geometry = refreshed.geometry();
                landingSpeedPlan = withDescentSpeed(runway, touchdownSpeed);
                nominalLandingSpeed = touchdownSpeed;
                runwayIncreasePending = false;
                runwayIncreaseSeconds = 0.0;
                recordAdmissionDiagnostics(admission, vehicle,
                        restoring ? "recovered_speed_restored" : "refresh_accepted");
            }
            // Diagnostics for the evaluated candidate; the else branch records a not-evaluated
            // decision.
            recordCandidateDecision(vehicle, settings, refreshed, runway,
                    previous, speed, up, candidateBraking, remaining, true,
                    accepted, refreshPhase, aligned, captureReady, settled,
                    atHeight, queryMissing);
        } else recordCandidateDecision(vehicle, settings, null, null,
                touchdownSpeed, speed, settings.axial().acceleration(),
                deceleration, remaining, false, false, refreshPhase,
                aligned, captureReady, settled, atHeight, queryMissing);
        // Measured from the last accepted sample to this one over dt.
        captureMeasuredAcceleration = FixedWingCaptureAcceleration.measuredAcceleration(
                acceptedSample, vehicle, dt);
        captureMeasuredSpeed = velocity.length();
        boolean ordinaryCapture = settings.demand() != null && settings.directOrbit() == null
                && !remainingBudget.descending()
                        && (phase == Phase.CAPTURE || phase == Phase.STABILIZE
                                || phase == Phase.FINAL);
                // Capture restoration is computed only in ordinary capture with acceleration
                // allowed; otherwise zero acceleration with the commanded speed as the attained
                // speed.
                FixedWingCaptureAcceleration.Restoration restoration = ordinaryCapture && captureAccelerationAllowed
                                ? FixedWingCaptureAcceleration.restoration(settings, course, cross, velocity,
                                                forward, previousVelocityTarget, headingRate,
                                                Double.isFinite(commandedSpeed) ? commandedSpeed : velocity.length(), touchdownSpeed,
                                                tolerance, FixedWingSegmentSpeed.acceleration(settings, velocity.length(), deceleration))
                                : new FixedWingCaptureAcceleration.Restoration(0.0, commandedSpeed);
                captureRecoveryAcceleration = restoration.acceleration();
                captureRecoveryAttainedSpeed = restoration.attainedSpeed();
                // In demand navigation from capture on, the curve speed and geometry follow the
                // remaining budget, and the ceiling is recomputed from them.
                if (settings.demand() != null && phase != Phase.INTERCEPT
                && phase != Phase.GO_AROUND && phase != Phase.GROUND_RECOVERY) {
            // Curve speed is planned from the highest of touchdown, measured and commanded speed.
            double attained = Math.max(touchdownSpeed, Math.max(velocity.length(),
                    Double.isFinite(commandedSpeed) ? commandedSpeed : 0.0));
            curveSpeed = remainingBudget.curveSpeed(attained, touchdownSpeed);
            remainingBudget.executedCurve(curveSpeed);
            geometry = FixedWingLandingSpeed.geometry(settings, attained,
                    touchdownSpeed, deceleration, remainingBudget)
                    .withHorizontal(geometry.radius(), geometry.stabilizationLength());
            speedCeiling = FixedWingLandingSpeed.ceiling(
                    geometry, speed, touchdownSpeed, deceleration,
                    settings.gravity(), remaining, velocity.length());
            lastSpeedCeiling = speedCeiling;
        }
        // A capture phase commits the admission speed if nothing is committed yet.
        if ((phase == Phase.CAPTURE || phase == Phase.STABILIZE)
                && admission != null && !Double.isFinite(descentSpeed)) {
            descentSpeed = admission.speed();
            remainingBudget.accept(descentSpeed);
        }
        runwayRecovery = runwayBudget.issue();
        boolean unsafeRunway = !"none".equals(runwayRecovery);
        // Unsafe time counts only outside the intercept and go-around; one second of it forces a
        // go-around with the runway's failure reason.
        runwayUnsafeSeconds = unsafeRunway && phase != Phase.INTERCEPT
                && phase != Phase.GO_AROUND ? runwayUnsafeSeconds + dt : 0.0;
        updateSafetyContext(vehicle, velocity.length(), touchdownSpeed);
        // Logs a safety transition whenever the runway issue text changes.
        if (!runwayRecovery.equals(previousRunwayIssue)) {
            safetyTransition(unsafeRunway
                    ? "budget_unavailable" : "budget_recovered", runwayRecovery);
            previousRunwayIssue = runwayRecovery;
        }
        if (runwayUnsafeSeconds + 1.0e-9 >= 1.0) {
            goAround(runwayBudget.failureReason());
        }
        if (unsafeRunway && (phase == Phase.FINAL || phase == Phase.FLARE)) {
            // An unavailable runway budget suspends the descent and holds the
            // current altitude.
            remainingBudget.settleDescent(0.0, false);
            // With the descent suspended, no execution plan is tracked, so the unfunded timers
            // cannot run while holding altitude.
            executionPlan = null;
            executionFunded = false;
            unfundedSeconds = 0.0;
            executionResponseSeconds = Double.NaN;
            return levelCommand(settings, position, forward, velocity, actualSpeed,
                    cross,
                    position.y,
                    approachSpeed(settings, speedCeiling, speed, touchdownSpeed,
                            deceleration, dt), bank, tolerance);
        }
        // Speed is settled within the band from the touchdown speed minus the minimum's tolerance
        // up to the ceiling plus the touchdown tolerance.
        boolean speedSettled = velocity.length()
                <= speedCeiling + FixedWingLandingSpeed.speedTolerance(touchdownSpeed)
                + 1.0e-6
                && velocity.length()
                + FixedWingLandingSpeed.speedTolerance(landingSpeedPlan.minimum())
                >= touchdownSpeed;
        double touchdownAllowance = touchdownSpeed
                + FixedWingLandingSpeed.speedTolerance(touchdownSpeed);
        // Blocked when there is no braking yet the measured or commanded speed exceeds the
        // touchdown allowance.
        boolean brakingBlocked = deceleration <= 0.0 && (velocity.length()
                > touchdownAllowance + 1.0e-6 || Double.isFinite(commandedSpeed)
                && commandedSpeed > touchdownAllowance + 1.0e-6);
        // Near descent: within the descent length plus two seconds of travel at the higher of
        // requested and measured speed.
        boolean nearDescent = remaining <= geometry.descentLength()
                + 2.0 * Math.max(speed, velocity.length());
        // Demand navigation always needs a settled speed; other modes need it only near the
        // descent.
        boolean descentReady = settled && atHeight && !unsafeRunway
                && !brakingBlocked
                && (settings.demand() != null && settings.directOrbit() == null
                ? speedSettled : !nearDescent || speedSettled);
        // Not ready: the remaining budget's descent stability is cleared for this tick.
        if (!descentReady) remainingBudget.settleDescent(0.0, false);
        // Preparing means a committed speed in demand navigation before descending, in capture,
        // stabilize or FINAL.
        boolean preparing = settings.demand() != null && Double.isFinite(descentSpeed)
                && !remainingBudget.descending()
                && (phase == Phase.CAPTURE || phase == Phase.STABILIZE
                || phase == Phase.FINAL);
        if (preparing) {
            remainingBudget.speedAdmissible(speedSettled && !unsafeRunway
                    && !brakingBlocked);
            // The retained plan is rebuilt each tick with the committed speed and current state,
            // and becomes the admission.
            executionPlan = FixedWingLandingAdmission.retained(
                    settings, touchdownSpeed, course, cross, velocity,
                    headingRate, tolerance, remaining,
                    FixedWingSegmentSpeed.acceleration(settings, actualSpeed,
                            deceleration), deceleration, remainingBudget,
                            acceptedReference);
            admission = executionPlan;
            if (NavigationTerminalDiagnostics.isEnabled()) {
                admissionDiagnosticTime = vehicle.physicsTimeSeconds();
                admissionDiagnosticRemaining = lastRemaining;
            }
            executionResponseSeconds = remainingBudget.responseSeconds(
                    settings, touchdownSpeed);
            // Funded when the plan fits within the remaining distance plus max(1 m, one step of
            // travel); 60 m/s at 0.05 s gives 3 m of slack.
            executionFunded = Double.isFinite(executionPlan.entryDistance())
                    && executionPlan.entryDistance()
                    <= remaining + Math.max(1.0, actualSpeed * dt);
            // An unfunded plan with stable, complete capture may be saved by lowering the
            // touchdown speed when acceleration has weakened.
            if (!executionFunded && captureAccelerationAllowed
                    && remainingBudget.stable() && remainingBudget.captureComplete()
                    && !unsafeRunway && !brakingBlocked
                    && settings.directOrbit() == null && deceleration > 0.0) {
                double up = FixedWingSegmentSpeed.acceleration(
                        settings, actualSpeed, deceleration);
                FixedWingLandingSpeed.Plan runway = runwayBudget.limit();
                // The recovery speed may not exceed the attained speed or the current touchdown
                // speed.
                double attained = Math.max(velocity.length(),
                        Double.isFinite(commandedSpeed) ? commandedSpeed : 0.0);
                double upper = Math.min(touchdownSpeed, attained);
                // Keeps a margin of max(1 m, one step of closing, at least 0.05 s).
                double available = remaining
                        - Math.max(1.0, Math.max(0.0, velocity.dot(course))
                        * Math.max(0.05, dt));
                // Weaker means more than 0.5% below the accepted acceleration: from 2.0, anything
                // under 1.99.
                boolean weaker = Double.isFinite(acceptedAcceleration)
                        && up < acceptedAcceleration
                        - Math.max(1.0e-9, acceptedAcceleration * 0.005);
                // Recovery needs positive acceleration, available axial limits, no runway limit,
                // and an upper speed between the runway minimum and a tolerance below the
                // touchdown speed.
                if (up > 0.0 && weaker
                        && settings.axial().available() && !runway.runwayLimited()
                        && upper >= runway.minimum()
                        && upper < touchdownSpeed
                        - speedRefreshTolerance(touchdownSpeed)) {
                    FixedWingLandingSpeed.Plan recoveryRunway =
                            new FixedWingLandingSpeed.Plan(runway.minimum(),
                                    runway.maximum(), upper, false, runway.source());
                    FixedWingLandingAdmission.Plan recovered =
                            FixedWingLandingAdmission.plan(
                                    settings, recoveryRunway, course, cross,
                                    velocity, headingRate, tolerance, available,
                                    up, deceleration, remainingBudget,
                                    acceptedReference);
                    // A recovered plan is taken only if it fits the margin and really lowers the
                    // speed.
                    if (Double.isFinite(recovered.entryDistance())
                            && recovered.entryDistance() <= available + 1.0e-6
                            && recovered.speed() < touchdownSpeed
                            - speedRefreshTolerance(touchdownSpeed)) {
                        double previous = touchdownSpeed;
                        descentSpeed = touchdownSpeed = recovered.speed();
                        remainingBudget.accept(touchdownSpeed);
                        acceptedAcceleration = up;
                        geometry = recovered.geometry();
                        curveSpeed = remainingBudget.curveSpeed(
                                velocity.length(), touchdownSpeed);
                        remainingBudget.executedCurve(curveSpeed);
                        speedCeiling = FixedWingLandingSpeed.ceiling(
                                geometry, speed, touchdownSpeed, deceleration,
                                settings.gravity(), remaining,
                                velocity.length());
                        lastSpeedCeiling = speedCeiling;
                        // Gates derived from the touchdown speed are recomputed so the rest of
                        // this tick uses the lowered speed.
                        speedSettled = velocity.length()
                                <= speedCeiling
                                + FixedWingLandingSpeed.speedTolerance(touchdownSpeed)
                                + 1.0e-6
                                && velocity.length()
                                + FixedWingLandingSpeed.speedTolerance(landingSpeedPlan.minimum())
                                >= touchdownSpeed;
                        touchdownAllowance = touchdownSpeed
                                + FixedWingLandingSpeed.speedTolerance(touchdownSpeed);
                        brakingBlocked = deceleration <= 0.0
                                && (velocity.length()
                                > touchdownAllowance + 1.0e-6
                                || Double.isFinite(commandedSpeed)
                                && commandedSpeed > touchdownAllowance + 1.0e-6);
                        nearDescent = remaining <= geometry.descentLength()
                                + 2.0 * Math.max(speed, velocity.length());
                        // The descent cannot start on the tick the speed was lowered.
                        descentReady = false;
                        remainingBudget.settleDescent(0.0, false);
                        landingSpeedPlan = withDescentSpeed(
                                runway, touchdownSpeed);
                        nominalLandingSpeed = touchdownSpeed;
                        // Later increases must come through speed restoration, which is armed with
                        // this acceleration and time.
                        recoveredSpeedCommitted = true;
                        speedRestoration.arm(up, vehicle.physicsTimeSeconds());
                        runwayIncreasePending = false;
                        runwayIncreaseSeconds = 0.0;
                        executionPlan = FixedWingLandingAdmission.retained(
                                settings, touchdownSpeed, course, cross,
                                velocity, headingRate, tolerance, remaining,
                                up, deceleration, remainingBudget,
                                acceptedReference);
                        admission = executionPlan;
                        executionResponseSeconds =
                                remainingBudget.responseSeconds(
                                        settings, touchdownSpeed);
                        executionFunded = Double.isFinite(
                                executionPlan.entryDistance())
                                && executionPlan.entryDistance()
                                <= remaining + Math.max(1.0, actualSpeed * dt);
                        recordCandidateDecision(vehicle, settings, recovered,
                                runway, previous, speed, up, deceleration,
                                available, true, true, refreshPhase,
                                aligned, captureReady, settled, atHeight,
                                queryMissing);
                        recordAdmissionDiagnostics(executionPlan,
                                vehicle, "unfunded_speed_recovery");
                    }
                }
            }
            // Blocked: unfunded while speed or descent stability is missing, excluding runway and
            // braking holds, which have their own handling.
            boolean blocked = !executionFunded
                    && (!speedSettled || !remainingBudget.descentStable())
                    && !unsafeRunway && !brakingBlocked;
            double signedLateral = velocity.dot(new Vector3d(-course.z, 0.0, course.x));
            if (blocked) {
                // A new blocked spell starts its stall timer at zero.
                if (unfundedSeconds <= 0.0) unfundedStallSeconds = 0.0;
                // Progress: lateral speed falling faster than 0.02 m/s per second, heading rate by
                // 0.1 degree per second per second, or cross distance by 0.02 m/s. On the first
                // blocked tick the stored values are NaN, so no progress counts.
                boolean progress = Math.abs(signedLateral)
                                < unfundedLateral - 0.02 * dt
                                || Math.abs(headingRate)
                                < unfundedYaw - Math.toRadians(0.1) * dt
                                || cross.length() < unfundedCross - 0.02 * dt;
                unfundedStallSeconds = progress ? 0.0
                                : unfundedStallSeconds + dt;
                unfundedSeconds += dt;
                unfundedLateral = Math.abs(signedLateral);
                unfundedYaw = Math.abs(headingRate);
                unfundedCross = cross.length();
                        } else {
                                unfundedStallSeconds = 0.0;
                unfundedSeconds = 0.0;
                unfundedCross = Double.NaN;
                unfundedYaw = Double.NaN;
                unfundedLateral = Double.NaN;
                        }
            // Seconds until the descent starts at the closing speed (at least 1 m/s), minus the
            // stability time. Example: 900 m remaining, 600 m descent, 60 m/s and 2 s give 3 s.
            double availableWait = Math.max(0.0,
                    (remaining - geometry.descentLength())
                            / Math.max(1.0, velocity.dot(course))
                            - remainingBudget.stabilitySeconds());
            // The wait allowed is at least 0.5 s, the response time, and the capture time plus the
            // capture response.
            double recoveryWindow = Math.max(0.5, executionResponseSeconds);
            double captureWindow = FixedWingTurnGuidance.captureSeconds(
                    settings, actualSpeed, headingRate);
            recoveryWindow = Math.max(recoveryWindow, captureWindow
                    + FixedWingRunwayCapture.responseSeconds(settings, actualSpeed));
            double latest = FixedWingRunwayCapture.responseSeconds(
                    settings, actualSpeed);
            boolean currentEvidence = settings.execution().available()
                    && settings.execution().source() != null;
            // With current execution evidence, recovery starts after stalling for the window or
            // when waiting no longer leaves time to respond; otherwise after min(0.5 s, available
            // wait) of blocking.
            boolean recover = currentEvidence
                    ? unfundedStallSeconds >= recoveryWindow
                    || availableWait <= latest
                    : unfundedSeconds + 1.0e-9 >= Math.min(0.5, availableWait);
            // A finite plan sends the approach back to the intercept with the retained plan; a
            // non-finite one means a go-around.
            if (blocked && recover) {
                if (Double.isFinite(executionPlan.entryDistance())) {
                phase = Phase.INTERCEPT;
                reason = "accepted_plan_unfunded";
                stableSeconds = 0.0;
                entry.replan();
                capture.reset();
                captureSpeedReleased = false;
                remainingBudget.reset();
                remainingBudget.accept(touchdownSpeed);
                retainedPlanRecovery = true;
                admission = executionPlan;
                unfundedSeconds = 0.0;
                // The gate moves to the retained plan's entry distance at approach height.
                gate.set(touchdown).fma(-executionPlan.entryDistance(), course);
                gate.y += height;
                } else {
                        goAround("accepted_speed_unreachable");
                }
            }
        } else {
            // Not preparing: no execution plan or unfunded state is kept.
            executionPlan = null;
            executionFunded = true;
            unfundedSeconds = 0.0;
            executionResponseSeconds = Double.NaN;
        }
        if (preparing && phase == Phase.FINAL) {
            remainingBudget.settleDescent(dt, descentReady);
        }
        // Closing speed, never below the runway minimum; used as the distance scale near
        // touchdown.
        double closing = Math.max(landingSpeedPlan.minimum(), Math.max(0.0, velocity.dot(course)));
        boolean speedMonitored = phase == Phase.FINAL || phase == Phase.FLARE
                || phase == Phase.ALIGNMENT_RECOVERY;
        // Speed recovery evidence accumulates in every phase except GO_AROUND; its alert input
        // counts only in the landing phases near descent or with braking blocked.
        if (phase != Phase.GO_AROUND) {
            speedRecovery.update(dt, velocity.length(), speedCeiling, touchdownSpeed,
                                        Double.isFinite(commandedSpeed) ? commandedSpeed : speed, remaining,
                                        closing, relativeHeight, velocity.y, deceleration,
                                        FixedWingSegmentSpeed.attemptRate(settings, false, deceleration),
                            speedMonitored && (nearDescent || brakingBlocked));
        }
                // Heading recovery is cleared once aligned or outside FINAL and FLARE, together
                // with its reason.
                if (aligned || (phase != Phase.FINAL && phase != Phase.FLARE)) {
                        headingRecovery.reset();
                        if (reason.equals("heading_correction")) reason = "none";
                }
                if (phase == Phase.FINAL || phase == Phase.FLARE) {
                        // Overshot: more than max(5 m, closing speed) past touchdown; 40 m at 40
                        // m/s.
                        boolean overshot = remaining < -Math.max(5.0, closing);
                        settlingSeconds = overshot && lowSettling ? settlingSeconds + dt : 0.0;
                        // Local distance from the aircraft to the parking end; separate from the
                        // runwayRemaining field.
                        double runwayRemaining = parking.distance(touchdown) - along;
                        // An overshoot is tolerated while low settling has lasted 0.15 s, settling
                        // has taken at most 2 s and more than max(5 m, half the closing speed) of
                        // runway remains.
                        boolean settlingOnRunway = lowSettling
                                        && nearGroundSeconds + 1.0e-9 >= 0.15
                                        && settlingSeconds <= 2.0
                                        && runwayRemaining > Math.max(5.0, closing * 0.5);
                        if (overshot && !settlingOnRunway) {
                                goAround("touchdown_overshoot");
                        } else if (overshot) {
                                reason = "touchdown_settling";
                        } else if (remaining < closing && relativeHeight > 3.0) {
                goAround("too_high_near_touchdown");
                        } else if (!aligned) {
                                // A short correction is allowed for a nose error of 5 to 8 degrees
                                // with track within 3 degrees, inside the tolerance, within three
                                // seconds of travel.
                                boolean shortCorrection = noseError > ALIGNMENT_TOLERANCE
                                                && noseError <= Math.toRadians(8.0)
                                                && trackError <= Math.toRadians(3.0)
                                                && cross.length() <= tolerance
                                                && remaining < 3.0 * closing;
                                if (shortCorrection && headingRecovery.allow(dt,
                                                noseError, Math.signum(signedNoseError) * headingRate,
                                                trackError, cross.length(), tolerance, remaining, closing,
                                                relativeHeight, velocity.y)) {
                                        reason = "heading_correction";
                                } else if (relativeHeight <= 3.0 || remaining < 3.0 * closing
                                                || noseError > Math.toRadians(20.0)
                                                || trackError > Math.toRadians(20.0)
                                                || cross.length() > Math.max(4.0, 3.0 * tolerance)) {
                                        goAround("unstable_alignment");
                                } else {
                                        phase = Phase.ALIGNMENT_RECOVERY;
                                        reason = "alignment_lost";
                                        recoveryHeight = position.y;
                                        recoverySeconds = 0.0;
                                        stableSeconds = 0.0;
                                }
                        }
                }
                // The speed monitor's go-around decision applies only in the landing phases.
                if (speedMonitored && phase != Phase.GO_AROUND
                && speedRecovery.decision().action()
                        == FixedWingApproachSpeedRecovery.Action.GO_AROUND) {
                    goAround("approach_speed_not_settled");
                }
        // Recovery must settle for 0.5 s within 1.5 s and more than three seconds of travel out,
        // and must end within max(2 m, 10% of height) of the glidepath.
        if (phase == Phase.ALIGNMENT_RECOVERY) {
            recoverySeconds += dt;
            stableSeconds = settled ? stableSeconds + dt : 0.0;
            if (remaining < 3.0 * closing || recoverySeconds > 1.5) {
                goAround("alignment_not_recovered");
            } else if (stableSeconds + 1.0e-9 >= 0.5) {
                if (Math.abs(relativeHeight - geometry.heightAt(remaining))
                        > Math.max(2.0, height * 0.1)) {
                    goAround("glidepath_lost");
                } else {
                    phase = Phase.FINAL;
                    reason = "none";
                }
            }
            // Still recovering: hold the recorded altitude.
            if (phase == Phase.ALIGNMENT_RECOVERY) {
                return levelCommand(settings, position, forward, velocity, actualSpeed,
                        cross, recoveryHeight,
                        approachSpeed(settings, speedCeiling, speed, touchdownSpeed,
                                deceleration, dt), bank, tolerance);
            }
        }

        // A speed hold or heading correction in FINAL or FLARE holds the current altitude.
        if ((phase == Phase.FINAL || phase == Phase.FLARE)
                        && (speedRecovery.decision().holdDescent() || headingRecovery.active())) {
                return levelCommand(settings, position, forward, velocity, actualSpeed, cross,
                                position.y, approachSpeed(settings, speedCeiling, speed,
                                                touchdownSpeed, deceleration, dt), bank, tolerance);
        }
        // The go-around climbs under a speed ceiling. With demand execution it is the intercept
        // speed planned from a point ahead on the course.
        if (phase == Phase.GO_AROUND) {
            double recoveryCeiling = speed;
            if (settings.demand() != null && settings.execution().available()
                    && settings.directOrbit() == null) {
                double capability = FixedWingGuidance.turnRadius(envelope, speed);
                boolean changed = interceptReview >= 1.0
                        && Double.isFinite(interceptCapability)
                        && (capability > interceptCapability * 1.2
                        || capability < interceptCapability * 0.85);
                // Without braking there is no intercept speed, and the ceiling is the request
                // capped at max(1.25 × vr, horizontal speed).
                if (deceleration <= 0.0) {
                    interceptSpeed = Double.NaN;
                    recoveryCeiling = Math.min(speed,
                            Math.max(settings.performance().vr() * 1.25,
                                    Math.hypot(velocity.x, velocity.z)));
                } else if (!Double.isFinite(interceptSpeed) || changed
                        || Math.abs(speed - interceptRequest)
                        > Math.max(1.0, speed * 0.05)) {
                    // The planning point lies four seconds of travel past touchdown, or at the
                    // aircraft if it is already beyond, at approach height; 50 m/s gives 200 m.
                    double exitAlong = 4.0 * speed;
                    Vector3d exit = new Vector3d(position)
                            .fma(Math.max(0.0, exitAlong - along), course);
                    exit.y = touchdown.y + height;
                    interceptSpeed = FixedWingInterceptSpeed.choose(
                            envelope, exit, course, new Vector3d(course)
                                    .mul(Math.hypot(velocity.x, velocity.z)),
                            touchdown, course, speed, deceleration, touchdownSpeed,
                            tolerance).speed();
                    interceptRequest = speed;
                    interceptCapability = capability;
                    interceptReview = 0.0;
                }
                if (Double.isFinite(interceptSpeed)) recoveryCeiling = interceptSpeed;
            }
            // Created from the previous targets, so a handed-over target carries into the climb.
            if (goAroundControl == null) {
                goAroundControl = new FixedWingGoAround(previousVelocityTarget,
                        previousNose, velocity, forward, speed,
                        settings.performance().vr());
            }
            FixedWingGoAround.Output recovery = goAroundControl.update(
                    settings, forward, velocity, course, cross,
                    touchdown.y + height - position.y, relativeHeight, upY,
                    speed, dt, recoveryCeiling);
            commandedSpeed = recovery.speed();
            // Leaves the go-around when climbing within 1 m of approach height, nearly level, and
            // four seconds of travel past touchdown.
            if (goAroundControl.climbing() && relativeHeight >= height - 1.0
                    && Math.abs(velocity.y) < 1.0
                    && Math.abs(forward.y) < Math.sin(Math.toRadians(10.0))
                    && along >= 4.0 * speed) {
                phase = Phase.INTERCEPT;
                stableSeconds = 0.0;
                speedRecovery.reset();
                reason = "intercept";
                goAroundControl = null;
                // speedDt is zeroed so the intercept does not slew speed on the handover tick.
                velocityHandoff = true;
                speedDt = 0.0;
            } else {
                return output(recovery.path(), recovery.nose(), recovery.speed(), bank,
                        false, false);
            }
        }
	        // Example at 50 m/s: three seconds is 150 m, 10 m of cross gives 10/tan(8°) + 100 ≈
	        // 171 m, and 2 m of height error gives 200 m, so 200 m.
	        double correctionDistance = Math.max(
                                planningSpeed * 3.0,
                                Math.max(
                                        cross.length() / Math.tan(Math.toRadians(8.0))
                                                + planningSpeed * 2.0,
                                        Math.abs(position.y - gate.y) * planningSpeed
                                                + planningSpeed * 2.0
                                )
                        );
                        double settlingReserve = FixedWingRunwayCapture.executionReserve(
                                        settings, course, cross, velocity, headingRate, tolerance,
                                        acceptedReference);
	        // The straight must cover the roll time at planning speed and the largest of
	        // stabilization, correction and settling reserve.
	        double requiredStraight = Math.max(
                                        planningSpeed * FixedWingGuidance.rollSeconds(
                                                        envelope, planningSpeed, 0.0, Math.toRadians(bank)),
                                        Math.max(Math.max(geometry.stabilizationLength(), correctionDistance),
                                                        settlingReserve)
                );
        if (phase == Phase.CAPTURE || phase == Phase.STABILIZE) {
            // Capture phase follows readiness every tick.
            phase = captureReady ? Phase.STABILIZE : Phase.CAPTURE;
            reason = brakingBlocked ? "braking_budget_unavailable"
                    : captureReady ? "stabilizing" : "turn_capture";
            remainingBudget.settleDescent(dt, descentReady);
            double actualClosing = Math.max(0.0, velocity.dot(course));
            // Back to the intercept if the descent start is passed, if it is near without stable
            // descent, or if nose or track error exceeds 60 degrees.
            if (remaining < geometry.descentLength() - actualClosing * 0.1
                    || (remaining < geometry.descentLength()
                    + actualClosing * 0.5 && !remainingBudget.descentStable())
                    || noseError > Math.toRadians(60.0)
                    || trackError > Math.toRadians(60.0)) {
                phase = Phase.INTERCEPT;
                stableSeconds = 0.0;
                reason = brakingBlocked ? "braking_budget_unavailable"
                        : "intercept_window_missed";
                entry.replan();
                capture.reset();
                captureSpeedReleased = false;
                descentSpeed = Double.NaN;
                admission = null;
                retainedPlanRecovery = false;
                remainingBudget.reset();
            } else if (remainingBudget.descentStable()) {
                            approachStarted = true;
                            phase = Phase.FINAL;
                reason = "none";
                        }
                }
                if (phase == Phase.INTERCEPT) {
                        // The line can be captured when a direct or planned capture exists without
                        // a pending turn, errors are within 20 degrees, the admission distance
                        // fits unless no braking leaves it undefined, and the straight and
                        // settling reserve fit.
                        boolean canCaptureLine = (entry.captureAvailable() || directHandoff)
                                        && !finiteTurn
                                        && noseError <= Math.toRadians(20.0)
                                        && trackError <= Math.toRadians(20.0)
                                        && (admission == null
                                        || remaining + 1.0e-6 >= admission.entryDistance()
                                        || deceleration <= 0.0
                                        && !Double.isFinite(admission.entryDistance()))
                                        && remaining >= geometry.descentLength()
                                        + requiredStraight - speed
                                        && remaining >= geometry.descentLength() + settlingReserve;
                        if (!canCaptureLine) {
                                // A missing intercept speed is chosen now, with a fresh review.
                                if (!Double.isFinite(interceptSpeed)) {
                                        interceptSpeed = FixedWingInterceptSpeed.choose(envelope, position,
                                                        forward, velocity, touchdown, course, speed, deceleration,
                                                        touchdownSpeed, tolerance).speed();
                                        interceptRequest = speed;
                                        interceptCapability = FixedWingGuidance.turnRadius(envelope, speed);
                                        interceptReview = 0.0;
                                }
                                double maneuverSpeed = Math.min(speed,
                                                Math.min(interceptSpeed, entry.turnSpeedLimit()));
                                double measured = Math.hypot(velocity.x, velocity.z);
                                if (!Double.isFinite(commandedSpeed)) {
                                        commandedSpeed = initialSpeed(settings, speed, measured);
                                }
                                // On the straight the maneuver speed plans the curve; in the turn,
                                // not below the commanded or measured speed.
                                double curvePlanning = entry.onStraight() ? maneuverSpeed
                                                : Math.max(maneuverSpeed,
                                                                Math.max(commandedSpeed, measured));
                                FixedWingApproachGeometry reduced = FixedWingApproachGeometry.plan(settings,
                                                curvePlanning, touchdownSpeed, deceleration);
                                // After a second, a radius or stabilization length 15% smaller
                                // replaces the geometry and moves the gate.
                                if (geometryReview >= 1.0
                                                && (reduced.radius() < geometry.radius() * 0.85
                                                                || reduced.stabilizationLength()
                                                                                < geometry.stabilizationLength() * 0.85)) {
                                        geometry = reduced;
                                        gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
                                        gate.y += height;
                        entry.geometryReduced(measured <= interceptSpeed
                                        + Math.max(0.5, interceptSpeed * 0.05)
                            && maneuverSpeed <= interceptSpeed + 0.01);
                                        geometryReview = 0.0;
                                }
                                // Predicted end-of-turn state for telemetry and the gate reserve.
                                FixedWingRunwayHandoff handoff = entry.handoff(settings, position, forward,
                        velocity, course, maneuverSpeed, reduced.radius(), headingRate);
                handoffCross = handoff.cross().length();
                handoffLateral = handoff.velocity().dot(new Vector3d(-course.z, 0.0, course.x));
                handoffRate = handoff.headingRate();
                handoffReserve = handoff.reserve(settings, course, tolerance, maneuverSpeed);
                // A finite reserve moves the gate to the descent length plus the larger reserve,
                // at least the admission entry distance.
                if (Double.isFinite(handoffReserve)) {
                        double reserve = Math.max(reduced.stabilizationLength(), handoffReserve);
                        double entryDistance = geometry.descentLength() + reserve;
                        if (admission != null && Double.isFinite(admission.entryDistance())) {
                                entryDistance = Math.max(entryDistance, admission.entryDistance());
                        }
                        gate.set(touchdown).fma(-entryDistance, course);
                        gate.y += height;
                }
                FixedWingRunwayIntercept.Output target = entry.update(envelope, position,
                                forward, velocity, gate, course, reduced.radius(), maneuverSpeed,
                                        actualSpeed, dt, headingRate, commandedSpeed, deceleration,
                                        previousVelocityTarget == null ? null
                                                : new FixedWingRunwayIntercept.Reference(previousVelocityTarget,
                                                                noseMotion.bank(), noseMotion.bankRate(),
                                                                noseMotion.bankAcceleration()),
                                        new FixedWingRunwayIntercept.Station(touchdown, landingSpeedPlan,
                                                        tolerance, FixedWingSegmentSpeed.acceleration(settings,
                                                                        measured, deceleration), deceleration,
                                                        dt > 0.0 ? dt : 0.05));
                // Intercept braking failures trigger a go-around; the intercept command is still
                // returned this tick.
                if ("entry_braking_unavailable".equals(entry.failureReason())
                                || "entry_braking_timeout".equals(entry.failureReason())) {
                        goAround(entry.failureReason());
                }
                                FixedWingGuidance.OrbitFeedForward turn = transition.feedForward(
                                target.turn(), envelope, Math.hypot(velocity.x, velocity.z));
                                turnConvergence = target.convergence();
                                boolean ordinaryIntercept = settings.demand() != null
                                                && settings.directOrbit() == null;
                                straightRemaining = entry.straightRemaining(position, forward, velocity);
                // Outside ordinary demand navigation, banking over 5 degrees or an unsettled
                // straight counts as no straight left.
                if (!ordinaryIntercept && (Math.abs(turn.bankRadians()) > Math.toRadians(5.0)
                                || !FixedWingTurnGuidance.straightSettled(settings, headingRate))) {
                                        straightRemaining = 0.0;
                                }
                                straightLimit = FixedWingSegmentSpeed.turnEntry(settings, speed,
                                                maneuverSpeed, measured, commandedSpeed, deceleration)
                                                .limit(straightRemaining);
                                if (!entry.onStraight()) {
                                        straightLimit = Math.min(straightLimit, entry.turnSpeedLimit());
                                }
                                // Speed slews toward the straight limit with acceleration or
                                // braking over speedDt, never below the runway minimum.
                                commandedSpeed = Math.max(landingSpeedPlan.minimum(),
                                                FixedWingSegmentSpeed.slew(settings, commandedSpeed,
                                                                straightLimit,
                                                                straightLimit > commandedSpeed ? FixedWingSegmentSpeed
                                                                                .acceleration(settings, measured, deceleration)
                                                                                : deceleration,
                                                                speedDt));
                                return command(settings, target.direction(), forward, velocity,
                                                actualSpeed, commandedSpeed, bank, turn);
                        }

                        // The line is captured: the phase is set by readiness and the admission
                        // speed committed.
                        phase = captureReady ? Phase.STABILIZE : Phase.CAPTURE;
                        stableSeconds = 0.0;
                reason = brakingBlocked ? "braking_budget_unavailable"
                        : captureReady ? "stabilizing" : "turn_capture";
                        capture.reset();
                        if (admission != null) {
                                descentSpeed = admission.speed();
                                remainingBudget.accept(descentSpeed);
                        }
                        retainedPlanRecovery = false;
                        remainingBudget.settleDescent(0.0, false);
                }
                // Capture phases fly level at the gate altitude.
                if (phase == Phase.CAPTURE || phase == Phase.STABILIZE) {
                        return levelCommand(settings, position, forward, velocity, actualSpeed, cross,
                                gate.y, approachSpeed(settings, speedCeiling, speed,
                                        touchdownSpeed, deceleration, speedDt), bank, tolerance);
                }
                // FINAL waits at gate altitude until the descent is stable.
                if (settings.demand() != null && phase == Phase.FINAL
                        && !remainingBudget.descending()
                        && !remainingBudget.descentStable()) {
                        return levelCommand(settings, position, forward, velocity,
                                        actualSpeed, cross,
                                        gate.y, approachSpeed(settings, speedCeiling,
                                                        speed, touchdownSpeed, deceleration, speedDt), bank,
                                        tolerance);
                }
                double d = Math.max(0.0, remaining);
                // Called for its update of commandedSpeed; the return value is not needed.
                approachSpeed(settings, speedCeiling, speed,
                                touchdownSpeed, deceleration, speedDt);
                // Flare within the rounding length when lower than max(3 m, 20% of height).
                if (d < geometry.roundingLength()
                                && relativeHeight < Math.max(3.0, height * 0.2)) {
                        phase = Phase.FLARE;
                }
                double derivative = geometry.slopeAt(d);
                if ((phase == Phase.FINAL || phase == Phase.FLARE) && derivative > 0.0) {
                        remainingBudget.beginDescent(geometry.speed());
                }
                double transit = settings.demand() != null
                                ? Math.max(0.0, velocity.dot(course)) : commandedSpeed;
                // Sink follows the slope at the closing speed plus 0.4 × height error: 50 m/s on
                // slope 0.05 with 2 m low gives -2.5 + 0.8 = -1.7 m/s. Non-demand modes scale the
                // slope term by the path length.
                double sink = -transit * derivative / (settings.demand() != null
                                ? 1.0 : Math.sqrt(1.0 + derivative * derivative))
                                + 0.4 * (geometry.heightAt(d) - relativeHeight);
                // Final settling from 0.5 to 3 m high over touchdown uses the fixed touchdown
                // sink.
                boolean settling = phase == Phase.FLARE
                        && aligned && relativeHeight > 0.5
                        && relativeHeight <= 3.0 && remaining <= closing;
                if (settling) sink = -geometry.touchdownSink();
                // The speed monitor's scale reduces only downward commands.
                if (sink < 0.0) sink *= speedRecovery.decision().descentScale();
                FixedWingLandingBudget descentBudget = geometry.budget()
                                .restrict(FixedWingLandingBudget.plan(settings, commandedSpeed));
                sink = descentReserve.update(dt, descentBudget, relativeHeight,
                                velocity.y, noseError, Math.signum(signedNoseError) * headingRate,
                                sink, settling ? geometry.touchdownSink() : 0.0);
                if (descentReserve.flaring()) {
                        phase = Phase.FLARE;
                }
                // Past touchdown and still airborne, sink at least 0.2 m/s.
                if (remaining <= 0.0 && relativeHeight > 0.0) {
                        sink = Math.min(-0.2, sink);
                }
                // Demand navigation slews the vertical target within the descent budget's
                // acceleration.
                if (settings.demand() != null) {
                        if (!Double.isFinite(verticalCommand)) {
                                verticalCommand = previousVelocityTarget == null
                                                ? velocity.y : previousVelocityTarget.y;
                        }
                        verticalCommand = FixedWingSegmentSpeed.slew(verticalCommand,
                                        sink, descentBudget.acceleration(), dt);
                        sink = verticalCommand;
                }
                // Example: glide 3 degrees limits the path to -8 to +5 degrees.
                double gamma = Math.asin(Math.max(-1.0, Math.min(1.0,
                                sink / Math.max(1.0, commandedSpeed))));
                gamma = Math.max(Math.toRadians(-Math.max(8, glideDegrees + 5)),
                                Math.min(Math.toRadians(5.0), gamma));
                if (settings.demand() != null) {
                        verticalCommand = Math.sin(gamma) * commandedSpeed;
                }
                // Path heads back to the centreline with a lookahead of max(12 m, three seconds)
                // and a 12 degree limit.
                Vector3d path = runwayDirection(cross,
                                Math.max(12.0, commandedSpeed * 3.0), 12.0).mul(Math.cos(gamma));
                path.y = Math.sin(gamma);

                Vector3d nose = FixedWingGuidance.flightPathFeedback(settings, path,
                                forward, velocity, actualSpeed,
                                Math.max(12, glideDegrees + 5));
                return output(path, runwayNose(stabilizationNose(path, nose, cross,
                                velocity, tolerance)), commandedSpeed, bank, false, false);
        }

        /**
         * Prefers physics time and falls back to sampled nanoseconds when it is invalid. Example:
         * 10.00 to 10.05 gives 0.05 s; 10.00 to 10.40 is a gap that clears evidence and returns 0.
         */
        private double stepTime(NavigationVehicleStateSnapshot vehicle) {
                double now = vehicle.physicsTimeSeconds();
                if (!Double.isFinite(now) || now < 0.0) now = vehicle.sampledNanos() * 1.0e-9;
                double dt = Double.isFinite(previousTime) ? now - previousTime : 0.0;
                previousTime = now;
                if (dt < 0.0 || dt > 0.25) {
                        interruptEvidence();
                        return 0.0;
                }
                lastStepSeconds = dt;
                return dt;
        }

        /**
         * Clears every accumulated timer and pauses the helpers so evidence restarts after a gap
         * or resume.
         */
        private void interruptEvidence() {
                rollout.reset();
                speedRestoration.interrupt();
                remainingBudget.interrupt();
                interceptRunwayRecoverySeconds = 0.0;
                unfundedStallSeconds = 0.0;
                unfundedSeconds = 0.0;
                unfundedCross = Double.NaN;
                unfundedYaw = Double.NaN;
                unfundedLateral = Double.NaN;
                entry.pauseReference();
                airborneEvidenceSeconds = 0.0;
                groundEvidenceSeconds = 0.0;
                recoverySeconds = 0.0;
                runwayUnsafeSeconds = 0.0;
                stableSeconds = 0.0;
                settlingSeconds = 0.0;
                nearGroundSeconds = 0.0;
                previousHeight = Double.NaN;
                speedRecovery.reset();
                headingRecovery.reset();
                descentReserve.reset();
                capture.pause();
                noseMotion.reset();
                if (goAroundControl != null) goAroundControl.pause();
                lastStepSeconds = 0.0;
        }

        /**
         * The safety event is logged and the trigger telemetry captured before the helpers it
         * reads are reset.
         */
        private void goAround(String why) {
        safetyTransition("go_around", why);
                goAroundTrigger = speedRecovery.telemetry() + ","
                                + headingRecovery.telemetry() + ","
                                + descentReserve.telemetry();
                speedRecovery.reset();
                descentReserve.reset();
                goAroundControl = null;
                velocityHandoff = false;
                remainingBudget.reset();
                executionPlan = null;
                executionFunded = true;
                retainedPlanRecovery = false;
                unfundedSeconds = 0.0;
                phase = Phase.GO_AROUND;
                reason = why;
                stableSeconds = 0.0;
                airborneEvidenceSeconds = 0.0;
                groundEvidenceSeconds = 0.0;
                resetEntry();
                runwayUnsafeSeconds = 0.0;
                settlingSeconds = 0.0;
                nearGroundSeconds = 0.0;
                verticalCommand = Double.NaN;
                curveSpeed = Double.NaN;
        }

        /**
         * Slews commandedSpeed toward the requested speed under the phase's ceilings and returns
         * it.
         */
        private double approachSpeed(
                        FixedWingGuidance.Settings s,
                        double ceiling,
                        double requested,
                        double touchdownSpeed,
                        double braking,
                        double dt
        ) {
                double minimum = landingSpeedPlan.minimum();
                if (s.demand() != null && s.directOrbit() == null && lastActualSpeed > 1.0
                                && (phase == Phase.CAPTURE || phase == Phase.STABILIZE)) {
                        // Demand navigation commands world velocity; raise the
                        // minimum so its forward component still reaches it.
                        double projection = Math.max(0.25,
                                        Math.min(1.0, lastForwardSpeed / lastActualSpeed));
                        // Example: 40 m/s forward of 50 m/s total gives a 0.8 projection, so a 50
                        // m/s minimum becomes 62.5.
                        minimum /= projection;
                }
                // Seeded from the request and measured speed.
                if (!Double.isFinite(commandedSpeed)) commandedSpeed = Math.max(minimum,
                                initialSpeed(s, requested, lastActualSpeed));
                double up = FixedWingSegmentSpeed.acceleration(
                                s, Math.max(lastActualSpeed, commandedSpeed), braking);
                // Stable, funded capture with acceleration allowed releases the capture speed.
                if ((phase == Phase.CAPTURE || phase == Phase.STABILIZE)
                                && captureAccelerationAllowed && remainingBudget.stable()
                                && executionFunded) {
                        captureSpeedReleased = true;
                }

                // Outside the intercept, demand navigation never requests more
                // than the touchdown speed.
                if (s.demand() != null && phase != Phase.INTERCEPT) {
                        requested = Math.min(requested, touchdownSpeed);
                }
                // Before release, capture lowers the request; while still turning under demand, it
                // does not go below the commanded speed.
                if ((phase == Phase.CAPTURE
                        || phase == Phase.STABILIZE) && !captureSpeedReleased
                        && !captureAccelerationAllowed) {
                        requested = FixedWingLandingSpeed.captureRequest(
                                s, requested);
                        if (s.demand() != null
                                && s.directOrbit() == null
                                && !FixedWingCapturePlan.unloaded(s, headingRate,
                                noseMotion.bank(), noseMotion.bankRate())) {
                                requested = Math.max(requested, commandedSpeed);
                        }
                }
                // An unstable budget caps the ceiling at the commanded speed.
                if (s.demand() != null && s.directOrbit() == null
                        && !remainingBudget.descending()
                        && !remainingBudget.stable()) {
                        ceiling = Math.min(ceiling, commandedSpeed);
                }
                // With a committed speed, the ceiling is frozen when unfunded or during the
                // descent.
                boolean acceptedAction = s.demand() != null
                                && Double.isFinite(descentSpeed)
                                && (phase == Phase.CAPTURE
                                        || phase == Phase.STABILIZE
                                        || phase == Phase.FINAL
                                        || phase == Phase.FLARE);
                if (acceptedAction) {
                        if (!remainingBudget.descending()
                                        && (!executionFunded || !captureAccelerationAllowed)) {
                                ceiling = Math.min(ceiling, commandedSpeed);
                        }
                        if ((phase == Phase.FINAL || phase == Phase.FLARE)
                                        && (remainingBudget.descending()
                                                        || lastRemaining <= geometry.descentLength())) {
                                ceiling = Math.min(ceiling, commandedSpeed);
                        }
                } else if (lastRemaining > geometry.descentLength()) {
                        double entry = FixedWingLandingSpeed.descentCeiling(
                                        geometry, touchdownSpeed, braking, s.gravity(),
                                        geometry.descentLength());
                        ceiling = Math.min(ceiling,
                                        FixedWingSegmentSpeed.feasiblePeak(
                                                        lastRemaining - geometry.descentLength(),
                                                        lastActualSpeed, requested, entry, up,
                                                        braking,
                                                        1.0 + FixedWingSegmentSpeed.responseSeconds(s)));
                } else if (phase == Phase.FINAL || phase == Phase.FLARE) {
                        ceiling = Math.min(ceiling, commandedSpeed);
                }
                if ((phase == Phase.CAPTURE || phase == Phase.STABILIZE)
                                && !captureAccelerationAllowed) {
                        ceiling = Math.min(ceiling, commandedSpeed);
                }
                // Demand navigation from capture on never targets more than the touchdown speed.
                if (s.demand() != null && phase != Phase.INTERCEPT
                                && phase != Phase.GO_AROUND
                                && phase != Phase.GROUND_RECOVERY) {
                        ceiling = Math.min(ceiling, touchdownSpeed);
                }
                double target = Math.max(minimum, Math.min(requested, ceiling));
                // Before release, capture uses the braking target from measured deceleration.
                if (s.demand() != null && s.directOrbit() == null
                                && !captureSpeedReleased
                                && (phase == Phase.CAPTURE
                                                || phase == Phase.STABILIZE)) {
                        target = FixedWingCaptureAcceleration.brakingTarget(
                                        commandedSpeed, target, captureMeasuredSpeed,
                                        captureMeasuredAcceleration,
                                        Math.max(minimum,
                                                        FixedWingLandingSpeed.captureRequest(
                                                        s, requested)),
                                        FixedWingSegmentSpeed.responseSeconds(s),
                                        Math.max(minimum, ceiling));
                }
                boolean captureRestoration = s.demand() != null && s.directOrbit() == null
                                && !remainingBudget.descending() && (phase == Phase.CAPTURE
                                                || phase == Phase.STABILIZE || phase == Phase.FINAL)
                                && target > commandedSpeed;
                // Example: commanded 50, attained 52, target 55, dt 0.1 adds 2/0.1 = 20 to the
                // rate, capped by the acceleration.
                double restorationRate = Math.min(up, captureRecoveryAcceleration);
                if (captureRestoration && Double.isFinite(captureRecoveryAttainedSpeed + dt)
                                && dt > 0.0 && dt <= 0.25) {
                        double attained = Math.max(0.0, Math.min(
                                        captureRecoveryAttainedSpeed, target) - commandedSpeed);
                        restorationRate = Math.min(up, restorationRate + attained / dt);
                }
                commandedSpeed = Math.max(minimum, captureRestoration
                                ? FixedWingSegmentSpeed.slew(commandedSpeed, target, restorationRate, dt)
                                : FixedWingSegmentSpeed.slew(s, commandedSpeed, target,
                                                target > commandedSpeed ? up : braking, dt));
                return commandedSpeed;
        }

        /**
         * Demand navigation starts from the measured speed; otherwise from the lower of request
         * and measured, never below the runway minimum.
         */
        private double initialSpeed(FixedWingGuidance.Settings s, double requested,
                        double actual) {
                return Math.max(landingSpeedPlan.minimum(),
                                s.demand() != null ? actual : Math.min(requested, actual));
        }

        /**
         * Example: 50 m/s with a 1.5 s response gives 125 m.
         */
        private static double closingReserve(Vector3d velocity,
                        FixedWingGuidance.Settings settings) {
                return velocity.length() * (1.0 + FixedWingSegmentSpeed
                                .responseSeconds(settings));
        }

    /**
     * Aims lookahead metres down the runway from the foot of the perpendicular; 6 m off at 30 m
     * gives (30, -6), limited by steer.
     */
    private Vector3d runwayDirection(Vector3d cross, double lookahead, double degrees) {
        return FixedWingGuidance.steer(course, new Vector3d(course).mul(lookahead).sub(cross),
                Math.toRadians(degrees));
    }

    /**
     * Holds the altitude with vertical speed 0.4 × height error, clamped to ±1 m/s; capture phases
     * use the capture controller.
     */
    private Output levelCommand(
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d velocity,
            double actual,
            Vector3d cross,
            double altitude,
            double speed,
            double bank,
            double tolerance
    ) {
        descentReserve.pauseObservation();
                // Cleared so the next descent reseeds its slew.
                verticalCommand = Double.NaN;
                double vertical = Math.max(-1.0, Math.min(1.0, (altitude - position.y) * 0.4));
        // Alignment recovery never descends.
        if (phase == Phase.ALIGNMENT_RECOVERY) vertical = Math.max(0.0, vertical);
        double gamma = Math.atan2(vertical, Math.max(1.0, speed));
        if (phase != Phase.CAPTURE && phase != Phase.STABILIZE) {
            Vector3d path = runwayDirection(cross, Math.max(12.0, speed * 3.0), 12.0)
                    .mul(Math.cos(gamma));
            path.y = Math.sin(gamma);
            commandedSpeed = speed;
            Vector3d nose = FixedWingGuidance.flightPathFeedback(
                    settings, path, forward, velocity, actual);
            return output(path, phase == Phase.STABILIZE
                    ? stabilizationNose(path, nose, cross, velocity, tolerance)
                    : runwayNose(stabilizationNose(path, nose, cross, velocity, tolerance)),
                    speed, bank, false, false);
        }
        FixedWingRunwayCapture.Target target = capture.update(settings, course,
                cross, velocity, forward, headingRate, speed, vertical, tolerance,
                lastStepSeconds, previousVelocityTarget, previousNose, noseMotion);
        FixedWingGuidance.OrbitFeedForward turn = transition.feedForward(
                target.turn(), settings, Math.hypot(velocity.x, velocity.z));
        commandedSpeed = speed;
        return new Output(target.path(), target.nose(), speed, bank, turn,
                false, false);
    }
    /**
     * Blends the nose heading between path and crab: retainedSlip is 0 within tolerance, 1 far
     * off, with heading rate damping otherwise.
     */
    private Vector3d stabilizationNose(Vector3d path, Vector3d nose,
                    Vector3d cross, Vector3d velocity, double tolerance) {
            // Below 1 m/s the track need is full.
            double trackError = Math.hypot(velocity.x, velocity.z) < 1.0
                            ? Math.PI : Math.abs(FixedWingGuidance.headingError(velocity, course));
            double lateralNeed = smoothCapture(
                            (cross.length() - tolerance) / Math.max(2.0, 2.0 * tolerance));
            double trackNeed = smoothCapture((trackError - ALIGNMENT_TOLERANCE)
                            / Math.toRadians(7.0));
            double retainedSlip = Math.max(lateralNeed, trackNeed);
            double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, nose.y)));
            Vector3d direction = new Vector3d(path.x, 0.0, path.z).normalize()
                            .rotateY(FixedWingGuidance.headingError(path, nose) * retainedSlip
                                            - Math.max(-Math.toRadians(2.0), Math.min(Math.toRadians(2.0),
                                                            headingRate * 0.35)) * (1.0 - retainedSlip))
                            .mul(Math.cos(pitch));
            direction.y = Math.sin(pitch);
            return direction;
    }
    /**
     * Heading rate from ω × forward: forward (1,0,0) with ω (0, 0.1, 0) gives 0.1 rad/s; a
     * vertical forward gives 0.
     */
    static double headingRate(NavigationVehicleStateSnapshot vehicle, Vector3d forward) {
            Vector3d omega = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                            vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(
                                            vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
                                            vehicle.bodyAngularVelocityZ()));
            Vector3d derivative = omega.cross(forward, new Vector3d());
            double horizontal = forward.x * forward.x + forward.z * forward.z;
            return horizontal > 1.0e-6
                            ? (forward.z * derivative.x - forward.x * derivative.z) / horizontal
                            : 0.0;
    }
    /**
     * Smoothstep: 0.25 maps to 0.15625.
     */
    private static double smoothCapture(double value) {
            double t = Math.max(0.0, Math.min(1.0, value));
            return t * t * (3.0 - 2.0 * t);
    }

    private Vector3d runwayNose(Vector3d nose) {
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, nose.y)));
        Vector3d direction = FixedWingGuidance.steer(course, nose, Math.toRadians(3.0))
                .mul(Math.cos(pitch));
        direction.y = Math.sin(pitch);
        return direction;
    }



    /**
     * No turn feed-forward.
     */
    private static Output output(
            Vector3d path,
            Vector3d nose,
            double speed,
            double bank,
            boolean touchdown,
            boolean ground
    ) {
        return new Output(path, nose, speed, bank, FixedWingGuidance.OrbitFeedForward.NONE,
                touchdown, ground);
    }

    private static Output command(FixedWingGuidance.Settings s, Vector3d path,
                    Vector3d forward, Vector3d velocity, double actual, double speed,
                    double bank, FixedWingGuidance.OrbitFeedForward turn) {
            return new Output(path, FixedWingGuidance.flightPathFeedback(
                            s, path, forward, velocity, actual), speed, bank, turn, false, false);
    }

    /**
     * Rate-limits the intercept velocity target; with execution it uses the turn reference.
     */
    private Output interceptVelocity(
                    FixedWingGuidance.Settings settings,
                    NavigationVehicleStateSnapshot vehicle,
                    Vector3d velocity,
                    Vector3d forward,
                    Output target
    ) {
            if (settings.execution().available() && settings.directOrbit() == null) {
                    FixedWingLandingTurnReference.Output reference =
                                    FixedWingLandingTurnReference.update(settings, velocity, forward,
                                                    previousVelocityTarget, previousNose, target, lastStepSeconds,
                                                    turnConvergence, noseMotion,
                                                    entry.stage().equals("runway_turn")
                                                                    && settings.execution().source() == vehicle,
                                                    rollout);
                    velocityHandoff = reference.pending();
                    return new Output(reference.path(), reference.nose(), target.speed(),
                                    target.bank(), reference.turn(), false, false);
            }
            rollout.reset();
            Vector3d seed = previousVelocityTarget == null
                            ? new Vector3d(velocity) : new Vector3d(previousVelocityTarget);
            if (seed.lengthSquared() < 0.01) {
                    seed.set(target.path()).mul(target.speed());
            }
            Vector3d horizontal = new Vector3d(seed.x, 0.0, seed.z);
            if (horizontal.lengthSquared() < 0.01) {
                    horizontal.set(target.path().x, 0.0, target.path().z);
            }
            horizontal.normalize();
            Vector3d desired = new Vector3d(target.path().x, 0.0, target.path().z).normalize();
            double speed = Math.max(1.0, Math.max(target.speed(), Math.hypot(velocity.x, velocity.z)));
            double bank = FixedWingGuidance.maneuverBankRadians(settings, speed);
            // Example: g 9.81, 30 degrees bank, 50 m/s gives 0.113 rad/s.
            double rate = settings.gravity() * Math.tan(bank)
                            * settings.maneuver().efficiency() / speed;
            horizontal = FixedWingGoAround.rotateToward(horizontal, desired,
                            Math.max(0.0, rate) * lastStepSeconds);
            double vertical = FixedWingSegmentSpeed.slew(seed.y, target.path().y * target.speed(),
                            FixedWingLandingBudget.plan(settings, speed).acceleration(),
                            lastStepSeconds);
            // Clamped so the horizontal magnitude stays real.
            vertical = Math.max(-target.speed(), Math.min(target.speed(), vertical));
            velocityHandoff = horizontal.distanceSquared(desired) > 1.0e-12;
            Vector3d world = horizontal.mul(Math.sqrt(Math.max(
                            0.0, target.speed() * target.speed() - vertical * vertical)));
            world.y = vertical;
            return new Output(target.speed() > 0.01 ? world.div(target.speed())
                            : new Vector3d(target.path()), target.nose(), target.speed(),
                            target.bank(), target.turn(), false, false);
    }

    private static Vector3d velocity(NavigationVehicleStateSnapshot vehicle) {
            return new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                            vehicle.worldVelocityZ());
    }

    /**
     * Replaces only the selected speed.
     */
    private static FixedWingLandingSpeed.Plan withDescentSpeed(
                    FixedWingLandingSpeed.Plan source,
                    double selected) {
            return new FixedWingLandingSpeed.Plan(source.minimum(), source.maximum(),
                            selected, source.runwayLimited(), source.source());
    }

    /**
     * Built only with diagnostics enabled.
     */
    private void updateSafetyContext(NavigationVehicleStateSnapshot vehicle,
                    double actual, double selected) {
            if (!NavigationTerminalDiagnostics.isEnabled()) {
                    safetyContext = "none";
                    return;
            }
            safetyContextNanos = vehicle.sampledNanos();
            safetyContext = "physicsTime=" + vehicle.physicsTimeSeconds()
                            + ",sampledNanos=" + vehicle.sampledNanos()
                            + ",phase=" + phase
                            + ",remaining=" + lastRemaining
                            + ",height=" + lastHeight
                            + ",unsafeSeconds=" + runwayUnsafeSeconds
                            + ",descending=" + remainingBudget.descending()
                            + ",increasePending=" + runwayIncreasePending
                            + ",increaseSeconds=" + runwayIncreaseSeconds
                            + ",verticalTarget=" + verticalCommand
                            + ",commandedSpeed=" + commandedSpeed
                            + ",runwayBudget=(" + runwayBudget.telemetry(selected, actual) + ")";
    }

    /**
     * Stamps with the latest context time.
     */
    private void safetyTransition(String event, String why) {
            if (NavigationTerminalDiagnostics.isEnabled()) {
                    safetySequence += 1L;
                    safetyEventNanos = safetyContextNanos;
                    safetyEvent = "sequence=" + safetySequence
                                    + ",transition=" + event
                                    + ",reason=" + why
                                    + "," + safetyContext;
            }
    }

    /**
     * Example: 60 m/s gives 0.3; 8 m/s gives 0.05.
     */
    private static double speedRefreshTolerance(double selected) {
        return Math.max(0.05, selected * 0.005);
    }

        /**
         * Clears all intercept and restoration state and replaces the intercept and transition.
         */
        private void resetEntry() {
                rollout.reset();
                rolloutReplans = 0;
                recoveredSpeedCommitted = false;
                speedRestoration.reset();
                acceptedAcceleration = Double.NaN;
                captureSpeedReleased = false;
                interceptReview = 0.0;
                geometryReview = 0.0;
        descentSpeed = Double.NaN;
        interceptRequest = Double.NaN;
        interceptSpeed = Double.NaN;
        interceptCapability = Double.NaN;
                interceptRunwayMaximum = Double.NaN;
                interceptRunwayRecoverySeconds = 0.0;
                interceptSpeedReviewPending = false;
                interceptStopping = FixedWingExecutionBudget.HeadingStopping.UNAVAILABLE;
        handoffReserve = Double.NaN;
        handoffRate = Double.NaN;
        handoffLateral = Double.NaN;
        handoffCross = Double.NaN;
        entry = new FixedWingRunwayIntercept();
        transition = new FixedWingOrbitTransition();
                capture.reset();
    }

    private static Vector3d copy(Vector3d v) {
            return v == null ? null : new Vector3d(v);
    }

    /**
     * Example: 4.0 to 5.1 changes by more than 25%.
     */
    private static boolean brakingChanged(double before, double after) {
        return Math.abs(after - before) > Math.max(0.0001, before * 0.25);
    }

    private static Output copy(Output value) {
            return value == null ? null : new Output(copy(value.path()), copy(value.nose()),
                            value.speed(), value.bank(), value.turn(), value.touchdown(),
                            value.groundRoll());
    }
}
