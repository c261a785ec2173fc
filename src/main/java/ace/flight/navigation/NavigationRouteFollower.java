/*
 * Converts a waypoint route and a stream of vehicle state snapshots into per-tick body-frame
 * linear and angular velocity commands, a flight-direction command and diagnostic fields. Each
 * update re-resolves the route against the recorded entry origins and advances past waypoints that
 * have been captured. It then hands off to one guidance branch: fixed-wing takeoff, cruise, orbit,
 * follow, landing or ground roll, or the general braking, smooth-direct, follow or orbit branch.
 * Progress, the braking envelope, dwell counters and the attitude reference frame live in fields
 * that carry over between ticks, so one instance must receive snapshots in time order. rebind,
 * withControllerSettings, withResolvedRoute and the resume methods build a new follower from
 * Progress and AttitudeFrame snapshots and copy the fixed-wing helper objects across.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import ace.flight.physics.AttitudeTargetUtil;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Mutable per-vehicle route executor. withFlightTerminalSettings, withObservationTime and
 * selectWaypoint change this instance in place. A change of body axis, controller limits or
 * resolved route instead produces a new instance that inherits progress and fixed-wing state from
 * this one.
 */
public final class NavigationRouteFollower {

    /** Attitude baseline carried across rebinds so the reference frame stays continuous. */
    private record AttitudeFrame(double forwardWorldX, double forwardWorldY, double forwardWorldZ,
            double referenceUpWorldX, double referenceUpWorldY, double referenceUpWorldZ, double physicsTimeSeconds,
            long sampledNanos, double recoveryDirection) {
        /**
         * Returns a new vector on each call, so the constructor can keep and mutate the result
         * without touching the record.
         */
        private Vector3d forwardWorld() {
            return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ);
        }

        /**
         * Like forwardWorld, this builds a fresh vector that the new follower can mutate directly.
         */
        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
    }

    /**
     * Parking threshold used by groundRollTarget. A vehicle within this straight-line distance of
     * the final waypoint, vertically within captureRadius of the touchdown height and no faster
     * than arrivalSpeedTolerance counts as parked, so a ground roll can start even without a valid
     * airborne entry.
     */
    public static final double FIXED_WING_PARKING_RADIUS = 10.0;
    private static final double EPSILON = 1.0e-9;
    /**
     * Minimum horizontal length of a unit direction before velocityDirectionRateBody divides by
     * it. Below this value the direction is treated as vertical, where yaw is undefined.
     */
    private static final double HORIZONTAL_DIRECTION_EPSILON = 1.0e-6;
    /**
     * The route exactly as supplied. Every call to entryOrigins.resolve starts from this copy, so
     * resolving again after a waypoint change never compounds earlier resolutions.
     */
    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    /**
     * The resolved form of inputRoute. It is replaced whenever entry origins change: on a waypoint
     * advance, a manual selection or a touchdown. All waypoint geometry in this class is read from
     * it.
     */
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final NavigationControllerSettings.BodyAngularVelocity angularSettings;
    private final Constants constants;
    /**
     * Index of the active path entry, kept within the bounds of route.paths(). The constructor
     * validates resumed values and selectWaypoint rejects out-of-range indices. recoverLandingRoll
     * steps it back by one, and it only runs when the index is above zero.
     */
    private int waypointIndex;
    /**
     * Start point of the current leg. capturedOrPassed uses it to tell when the vehicle has passed
     * the target, and fly-through guidance uses it to keep heading along the leg.
     */
    private Vector3d segmentStart;
    /**
     * Last unit travel direction in world space. It is the fallback whenever velocity or desired
     * velocity is too small to give a direction. It can stay at zero length if the vehicle starts
     * exactly on the first waypoint.
     */
    private Vector3d lastDirectionWorld;
    /**
     * The last forward axis and reference-up axis used by stableReferenceUpWorld. Keeping them
     * between ticks lets the zero-roll reference be carried smoothly from one tick to the next.
     */
    private Vector3d lastAttitudeForwardWorld;
    private Vector3d lastAttitudeReferenceUpWorld;
    /**
     * Clock values of the last attitude sample. referenceRecoverySeconds measures elapsed time
     * from physics time when both samples have it, and otherwise from sampled nanoseconds.
     */
    private double lastAttitudePhysicsTime;
    private long lastAttitudeSampleNanos;
    /**
     * Braking envelope for the final stop. When brakingActive is false, the distance and speed
     * limit hold -1. This matches the invariant that the Progress constructor enforces.
     */
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    /**
     * Consecutive ticks that have met the arrival conditions. The count resets to zero on any tick
     * that does not meet them, and holding starts once it reaches constants.dwellTicks().
     */
    private int arrivalDwellTicks;
    /**
     * Set once the final waypoint's dwell completes, or when a fixed-wing vehicle starts circling
     * its final waypoint. While set, waypoints stop advancing and the route reports complete.
     */
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    /**
     * Set by selectWaypoint. For one update it suppresses automatic waypoint advance and makes
     * that update report advancedWaypoint, then it is cleared.
     */
    private boolean manualSelectionPending;
    private NavigationControllerSettings.MouseFlight flightTerminalSettings;
    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;

    /**
     * Changes this instance and returns it. The settings feed the FollowHeadingGuidance limits in
     * the smooth-direct and follow branches. While the value is null, those branches run without
     * turn limits.
     */
    public NavigationRouteFollower withFlightTerminalSettings(NavigationControllerSettings.MouseFlight settings) {
        flightTerminalSettings = settings;
        return this;
    }

    public SmoothDirectGuidance.Output smoothTelemetry() {
        return smoothOutput;
    }

    private FixedWingSpeedReference fixedWingFollowSpeed = new FixedWingSpeedReference();
    /**
     * NaN means no observation time has been given. Smooth and follow guidance then take their
     * time from the vehicle clock.
     */
    private double targetObservationTime = Double.NaN;
    private Vector3d fixedWingExitPoint;

    /**
     * Replaces the vehicle clock for smooth-direct and follow guidance with a caller-supplied
     * time. The value persists on this instance, and copyFixedWingEntryFrom carries it into
     * followers built by withControllerSettings, withResolvedRoute and the resume methods.
     */
    public NavigationRouteFollower withObservationTime(double seconds) {
        if (!Double.isFinite(seconds)) {
            throw new IllegalArgumentException("invalid_follow_time");
        }
        targetObservationTime = seconds;
        return this;
    }

    public FollowTrajectoryGuidance.Telemetry followTelemetry() {
        // Returns null until follow guidance has produced an output. The value is cleared again
        // whenever the active path is not a follow preset.
        return followOutput == null ? null : followOutput.telemetry();
    }

    public Vector3d followReference() {
        // Returns a copy so that callers cannot move the reference held inside followOutput.
        return followOutput == null ? null : new Vector3d(followOutput.reference());
    }

    public String fixedWingFollowTelemetry() {
        return fixedWingFollowPlan == null ? "none" : fixedWingFollowPlan.toString();
    }

    /**
     * Waypoint index for which the orbit exit point was last planned, or -1. A mismatch with
     * waypointIndex tells updateFixedWing that it has reached a new orbit and must decide again
     * whether to fly outward first.
     */
    private int fixedWingExitWaypoint = -1;
    private boolean fixedWingCruiseEntered;

    /**
     * One-tick event flags. updateWithManeuver clears them at the start of every tick, so each
     * flag is true only on the tick its event happens.
     */
    public record FlightEvents(boolean takeoffComplete, boolean approachStarted, boolean landed) {}

    private FlightEvents flightEvents = new FlightEvents(false, false, false);
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;

    public FlightEvents flightEvents() {
        return flightEvents;
    }

    public String fixedWingLandingCandidateKey() {
        return fixedWingLanding == null ? "none" : fixedWingLanding.candidateDiagnosticKey();
    }

    public String fixedWingLandingCandidateTelemetry() {
        return fixedWingLanding == null ? "none" : fixedWingLanding.candidateTelemetry();
    }

    /** Terminal-safety action prefixed with the waypoint index. */
    public String fixedWingLandingSafetyKey() {
        // Both a missing landing helper and a helper that reports "none" give plain "none". A key
        // is built only when a real safety action exists.
        return fixedWingLanding == null || "none".equals(fixedWingLanding.safetyKey()) ? "none"
                : waypointIndex + ":" + fixedWingLanding.safetyKey();
    }

    public String fixedWingLandingSafetyTelemetry() {
        return fixedWingLanding == null ? "none" : fixedWingLanding.safetyTelemetry();
    }

    /** Orbit-speed action prefixed with the waypoint index. */
    public String fixedWingOrbitBudgetKey() {
        // orbitTelemetry is cleared on every tick and set again only by orbit-producing branches.
        // This key therefore reads "none" on any tick that is not flying an orbit.
        return fixedWingOrbitSpeed == null || orbitTelemetry == null ? "none"
                : waypointIndex + ":" + fixedWingOrbitSpeed.diagnosticActionKey();
    }

    public String fixedWingOrbitBudgetTelemetry() {
        // Combines the mission stage with the orbit speed and orbit entry diagnostics, writing
        // "none" for whichever helper is absent.
        return "stage=" + fixedWingStage()
                + ",orbitSpeed=" + (fixedWingOrbitSpeed == null ? "none" : fixedWingOrbitSpeed.telemetry())
                + ",orbitEntry=" + (fixedWingOrbitEntry == null ? "none" : fixedWingOrbitEntry.telemetry());
    }

    public String fixedWingEventKey() {
        // The key has two parts: the landing helper's event key, and the ground roll's stage with
        // its recovery reason.
        return (fixedWingLanding == null ? "none" : fixedWingLanding.eventKey())
                + ":" + (fixedWingGroundRoll == null
                ? "none" : fixedWingGroundRoll.stage() + ":" + fixedWingGroundRoll.recoveryReason());
    }

    public String fixedWingLandingTelemetry() {
        // The waypointManeuver part appears only when an approach helper exists for the current
        // waypoint and no landing is in progress. The takeoff part appears only during the climb.
        // The orbit parts appear only on ticks that produced orbit telemetry.
        return (fixedWingLanding == null ? "none" : fixedWingLanding.telemetry())
                + (fixedWingGroundRoll == null ? "" : "," + fixedWingGroundRoll.telemetry())
                + ",pitchTrim=" + fixedWingPitchTrim.bias()
                + ",maneuver=" + fixedWingManeuver.telemetry()
                + ",waypointManeuver=" + (fixedWingApproach == null || fixedWingLanding != null || fixedWingApproachWaypoint != waypointIndex
                ? "none" : fixedWingApproach.telemetry())
                + ",takeoff=" + (fixedWingTakeoffClimbing ? fixedWingTakeoffTransition.telemetry() : "none")
                + ",orbitEntry=" + (fixedWingOrbitEntry == null || orbitTelemetry == null ? "none" : fixedWingOrbitEntry.telemetry())
                + ",orbitSpeed=" + (fixedWingOrbitSpeed == null || orbitTelemetry == null ? "none" : fixedWingOrbitSpeed.telemetry())
                + ",followWait=" + fixedWingFollowTelemetry();
    }

    /** Human-facing fixed-wing mission stage derived from the current execution state. */
    public String fixedWingStage() {
        // The checks run in priority order. Ground roll comes first, then takeoff climb, then
        // ground acceleration, then landing, then speed recovery, then follow, then orbit, then
        // the approach phase. For example, a vehicle rolling out after touchdown reports the roll
        // stage even though fixedWingLanding is still set.
        if (fixedWingGroundRoll != null) {
            return fixedWingGroundRoll.stage();
        }
        if (fixedWingTakeoffClimbing) {
            // fixedWingAirspeedLimited is set when the current forward limits fall below VR after
            // admission, so the climb is reported as a speed recovery.
            return fixedWingAirspeedLimited ? "takeoff_speed_recovery" : "takeoff_climb";
        }
        if (fixedWingAccelerating()) {
            return "accelerating";
        }
        if (fixedWingLanding != null) {
            return fixedWingLanding.stage();
        }
        if (fixedWingSpeedRecovering) {
            return "speed_recovery";
        }
        // Follow is checked before orbit because a follow wait flies an orbit through
        // updateFixedWing and would otherwise report an orbit stage.
        if (fixedWingCruiseEntered && fixedWingFollowPlan != null) {
            return fixedWingFollowPlan.waiting() ? "follow_waiting" : "follow_tracking";
        }
        if (fixedWingCruiseEntered && orbitTelemetry != null) {
            return fixedWingOrbitEntry == null ? "orbit" : fixedWingOrbitEntry.stage();
        }
        // With no other stage active, the approach helper's phase is used. Locale.ROOT keeps the
        // lowercased name the same under every default locale.
        return fixedWingApproach == null ? "none" : fixedWingApproach.phase().name().toLowerCase(Locale.ROOT);
    }

    public boolean fixedWingAccelerating() {
        // True only between the first ground-acceleration tick, which sets the launch heading, and
        // the start of the climb or the entry into cruise.
        return fixedWingLaunchHeading != null && !fixedWingCruiseEntered && !fixedWingTakeoffClimbing;
    }

    /**
     * Per-tick orbit diagnostics. It is filled by accelerateFixedWing as a placeholder, by
     * updateFixedWing when tracking an orbit, and by updateOrbit for both direct-force and general
     * orbits.
     */
    public record OrbitTelemetry(
            double radius,
            double actualRadius,
            double circleError,
            double requestedSpeed,
            double angularSpeedLimit,
            double feasibleSpeed,
            double trackingLimit,
            double actualTangentSpeed,
            double targetTangentSpeed,
            String thrustState,
            double thrustSpeedLimit,
            double centripetalAcceleration,
            double predictedError,
            boolean slowing,
            boolean geometricDamping,
            double radialTrackingSpeed,
            double planeTrackingSpeed,
            boolean entering,
            double effectiveRadius
    ) {
    }

    /**
     * Reference-up recovery is scaled by smoothStep over the horizontal length of the desired
     * forward axis. At 0.05 or below, recovery is off. At 0.25 or above, it runs at the full 60
     * degrees per second.
     */
    private static final double REFERENCE_UP_BLEND_START = 0.05;
    private static final double REFERENCE_UP_BLEND_END = 0.25;
    private static final double REFERENCE_UP_RECOVERY_RATE = Math.toRadians(60.0);
    /**
     * Zero means the roll reference sits on the projection of world up. Plus or minus one
     * remembers which way the reference is rotating back, so the direction of rotation does not
     * flip near 180 degrees.
     */
    private double referenceRecoveryDirection;
    private FixedWingManeuverEnvelope fixedWingManeuver = new FixedWingManeuverEnvelope();
    /**
     * Takeoff height is measured from the y of this point. It is set at construction and again on
     * every tick that does not use fixed-wing guidance.
     */
    private Vector3d fixedWingDepartureOrigin;
    /**
     * World-space nose direction at the moment the departure origin was recorded. Its horizontal
     * part becomes the launch heading.
     */
    private Vector3d fixedWingInitialForward;
    /**
     * True while climbFixedWing drives the vehicle. It is cleared when acceleration or cruise
     * takes over.
     */
    private boolean fixedWingTakeoffClimbing;
    /**
     * Set after the first successful fixedWingCruiseSpeed check. Later ticks no longer throw when
     * the forward limit drops below VR.
     */
    private boolean fixedWingAdmitted;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingTakeoffSpeed = new FixedWingSpeedReference();
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
    private FixedWingPitchTrim fixedWingPitchTrim = new FixedWingPitchTrim();
    /**
     * NaN until the first fixed-wing output sets it. It holds the previous tick's commanded path
     * pitch, which the pitch-trim observer uses.
     */
    private double fixedWingPreviousPathPitch = Double.NaN;
    private double fixedWingPreviousBank;
    private FixedWingTakeoffTransition fixedWingTakeoffTransition =
            new FixedWingTakeoffTransition();
    /**
     * Waypoint that fixedWingApproach was built for. A different index forces a new approach
     * helper, so approach state never leaks into the next leg.
     */
    private int fixedWingApproachWaypoint = -1;
    /**
     * Position from the previous fixed-wing tick. It becomes fixedWingCaptureStart on the next
     * tick, so capture can test the swept segment as well as the current point.
     */
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;
    /**
     * Horizontal unit heading for the ground takeoff. It is non-null from the first acceleration
     * tick until a ground roll or a non-fixed-wing tick clears it, and fixedWingAccelerating and
     * the climb checks depend on it.
     */
    private Vector3d fixedWingLaunchHeading;

    public NavigationProfileDefinition.WaypointRoute observedRoute(
            NavigationProfileDefinition.WaypointRoute inputs,
            NavigationVehicleStateSnapshot vehicle) {
        // Resolves the given route against this follower's current entry origins for the given
        // vehicle state.
        return entryOrigins.resolve(inputs, vehicle);
    }

    /**
     * Starts a new follower at the first waypoint, with no saved progress and no earlier attitude
     * frame.
     */
    public NavigationRouteFollower(
            NavigationProfileDefinition.WaypointRoute route,
            BodyForwardFacing bodyForward,
            NavigationControllerSettings.BodyVelocity linearSettings,
            NavigationControllerSettings.BodyAngularVelocity angularSettings,
            Constants constants,
            NavigationVehicleStateSnapshot initialVehicle
    ) {
        this(route, bodyForward, linearSettings, angularSettings, constants, initialVehicle, null, null, null);
    }

    /**
     * Shared constructor. A null progress, attitudeFrame or previousOrigins means starting fresh.
     * A non-null value means continuing that state, as rebind, withControllerSettings and
     * withResolvedRoute do.
     */
    private NavigationRouteFollower(
            NavigationProfileDefinition.WaypointRoute route,
            BodyForwardFacing bodyForward,
            NavigationControllerSettings.BodyVelocity linearSettings,
            NavigationControllerSettings.BodyAngularVelocity angularSettings,
            Constants constants,
            NavigationVehicleStateSnapshot initialVehicle,
            Progress progress,
            AttitudeFrame attitudeFrame,
            NavigationPathEntryOrigins previousOrigins
    ) {
        // The unresolved route is kept so that later waypoint changes can resolve it again with
        // new entry origins.
        this.inputRoute = Objects.requireNonNull(route, "route");
        // Builds a separate NavigationPathEntryOrigins from the previous one instead of sharing
        // it, so entries recorded by this follower do not change the old one.
        this.entryOrigins = previousOrigins == null ? new NavigationPathEntryOrigins()
                : new NavigationPathEntryOrigins(previousOrigins);
        // Only a fresh follower records an entry for its starting waypoint. Continued followers
        // inherit the entries already recorded.
        if (previousOrigins == null) {
            entryOrigins.enter(progress == null ? 0 : progress.waypointIndex(), initialVehicle);
        }
        this.route = entryOrigins.resolve(route, initialVehicle);
        // The parameter is overwritten with the resolved route, so the checks and waypoint lookups
        // below use resolved geometry.
        route = this.route;
        this.bodyForward = Objects.requireNonNull(bodyForward, "bodyForward");
        this.linearSettings = Objects.requireNonNull(linearSettings, "linearSettings");
        this.angularSettings = angularSettings;
        // CUSTOM attitude needs angular limits because attitudeTarget caps its output with
        // angularSettings. Without them it would fail on the first tick instead of at
        // construction.
        if (angularSettings == null && route.paths().stream().anyMatch(p -> p.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM)) {
            throw new IllegalArgumentException("custom_attitude_requires_angular_coupler");
        }
        this.constants = Objects.requireNonNull(constants, "constants");
        Objects.requireNonNull(initialVehicle, "initialVehicle");
        // Vehicle position and orientation are read below, so an unavailable snapshot is rejected
        // before any of them is used.
        if (!initialVehicle.available()) {
            throw new IllegalArgumentException("initial vehicle state is unavailable");
        }
        this.fixedWingDepartureOrigin = position(initialVehicle);
        this.fixedWingInitialForward = orientation(initialVehicle).transform(forwardVector(bodyForward));
        // Each axis must have finite, strictly positive limits in both directions.
        // directionPreservingTarget divides by these limits and capAxis clamps against them.
        requireUsableLimits(linearSettings.x(), "linear_x");
        requireUsableLimits(linearSettings.y(), "linear_y");
        requireUsableLimits(linearSettings.z(), "linear_z");
        if (angularSettings != null) {
            requireUsableLimits(angularSettings.x(), "angular_x");
            requireUsableLimits(angularSettings.y(), "angular_y");
            requireUsableLimits(angularSettings.z(), "angular_z");
        }
        if (progress == null) {
            // When starting fresh, the first leg begins at the vehicle. lastDirectionWorld points
            // toward the first waypoint and stays at zero length if the vehicle is already there.
            // An empty path list throws from getFirst.
            segmentStart = position(initialVehicle);
            lastDirectionWorld = waypoint(route.paths().getFirst()).sub(segmentStart, new Vector3d());
            if (lastDirectionWorld.lengthSquared() > 1.0e-18) {
                lastDirectionWorld.normalize();
            }
        } else {
            // A continued follower must point at an existing waypoint, and holding is valid only
            // on the last one.
            if (progress.waypointIndex() >= route.paths().size()) throw new IllegalArgumentException("route progress waypoint is out of range");
            if (progress.holding() && progress.waypointIndex() != route.paths().size() - 1) throw new IllegalArgumentException("route holding progress must be final");
            waypointIndex = progress.waypointIndex();
            segmentStart = progress.segmentStart();
            lastDirectionWorld = progress.lastDirectionWorld();
            brakingActive = progress.brakingActive();
            brakingTargetWorld = progress.brakingTargetWorld();
            minimumBrakingDistance = progress.minimumBrakingDistance();
            brakingTargetSpeedLimit = progress.brakingTargetSpeedLimit();
            arrivalDwellTicks = progress.arrivalDwellTicks();
            holding = progress.holding();
            orbitProgress = progress.orbitProgress();
            manualSelectionPending = progress.manualSelectionPending();
        }
        if (attitudeFrame == null) {
            // Fresh attitude frame: the reference up is the body up axis. If the nose is within
            // about 75 degrees of horizontal (horizontal length at least 0.25), world up projected
            // off the nose replaces it. For example, a nose pitched 80 degrees has horizontal
            // length cos 80 ≈ 0.17, so body up is kept.
            Quaterniond orientation = orientation(initialVehicle);
            lastAttitudeForwardWorld = orientation.transform(forwardVector(bodyForward), new Vector3d()).normalize();
            lastAttitudeReferenceUpWorld = orientation.transform(new Vector3d(0, 1, 0), new Vector3d()).normalize();
            // With a sufficiently horizontal forward axis, use world up projected off the forward axis.
            if (Math.hypot(lastAttitudeForwardWorld.x, lastAttitudeForwardWorld.z) >= REFERENCE_UP_BLEND_END) {
                lastAttitudeReferenceUpWorld = projectPerpendicular(new Vector3d(0, 1, 0), lastAttitudeForwardWorld).normalize();
            }
            lastAttitudePhysicsTime = initialVehicle.physicsTimeSeconds();
            lastAttitudeSampleNanos = initialVehicle.sampledNanos();
        } else {
            // A carried-over frame keeps reference-up recovery going across the rebuild instead of
            // snapping back to world up.
            lastAttitudeForwardWorld = attitudeFrame.forwardWorld();
            lastAttitudeReferenceUpWorld = attitudeFrame.referenceUpWorld();
            lastAttitudePhysicsTime = attitudeFrame.physicsTimeSeconds();
            lastAttitudeSampleNanos = attitudeFrame.sampledNanos();
            referenceRecoveryDirection = attitudeFrame.recoveryDirection();
        }
    }

    /** Continue the same route with a new body-axis binding. */
    public NavigationRouteFollower rebind(
            BodyForwardFacing nextBodyForward,
            NavigationControllerSettings.BodyVelocity nextLinearSettings,
            NavigationControllerSettings.BodyAngularVelocity nextAngularSettings,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        // New body axes change braking gain and orbit geometry, so the braking envelope and orbit
        // progress are dropped. The dwell count restarts unless the route is already holding.
        Progress resumed = progress().withBrakingEnvelopeReset().withOrbitEntryReset();
        if (!resumed.holding()) {
            resumed = resumed.withArrivalDwellTicks(0);
        }
        // Builds from the unresolved input route and the existing origins, and copies only
        // departure state. Landing, orbit and follow helpers start empty unless a resume method
        // copies them afterward.
        return new NavigationRouteFollower(
                inputRoute,
                nextBodyForward,
                nextLinearSettings,
                nextAngularSettings,
                constants,
                currentVehicle,
                resumed,
                attitudeFrame(),
                entryOrigins
        ).copyDepartureFrom(this);
    }

    /** @return whether a fixed-wing landing is in progress and can be resumed. */
    public boolean hasLandingResumeState() {
        return fixedWingLanding != null;
    }

    public boolean hasOrbitResumeState() {
        // An orbit can be resumed only when cruise has been entered, the orbit entry and speed
        // helpers exist, a positive speed has been selected, no landing is in progress and the
        // current waypoint is an orbit preset.
        return fixedWingCruiseEntered && fixedWingOrbitEntry != null && fixedWingOrbitSpeed != null
                && fixedWingOrbitSpeed.selected() > 0.0 && fixedWingLanding == null
                && route.paths().get(waypointIndex).flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset;
    }

    /** Recreate the live orbit stage from the current vehicle state. */
    public NavigationRouteFollower resumeOrbit(NavigationVehicleStateSnapshot vehicle) {
        // The steps run in order: rebind to the current vehicle, copy every fixed-wing helper
        // without reset, then seed the entry, speed and transition helpers from measured motion.
        // This way the new follower continues the turn already in progress.
        if (!hasOrbitResumeState()) throw new IllegalStateException("no_orbit_resume_state");
        NavigationRouteFollower next = rebind(bodyForward, linearSettings, angularSettings,
                vehicle).copyFixedWingEntryFrom(this, false);
        Vector3d body = forwardVector(bodyForward);
        Vector3d forward = orientation(vehicle).transform(new Vector3d(body));
        Vector3d up = orientation(vehicle).transform(new Vector3d(0, 1, 0));
        // Bank is the negated roll from rollRadians, which matches the bank convention the orbit
        // helpers use.
        double bank = -rollRadians(forward, up);
        Vector3d omega = new Vector3d(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ());
        // Roll rate is the body angular velocity along the body forward axis. The yaw rate passed
        // on is the world-vertical part of that angular velocity after rotation into world space.
        double rollRate = omega.dot(body);
        double yaw = orientation(vehicle).transform(new Vector3d(omega)).y;
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                vehicle.worldVelocityZ());
        next.fixedWingOrbitEntry.resume(position(vehicle), forward, velocity, bank, yaw,
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        next.fixedWingOrbitSpeed.resume(Math.max(0.0, next.fixedWingForwardSpeed(vehicle)),
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // rebind does not carry the transition, and the copy may have none. It is created here and
        // advanced to the current orbit centre before it is resumed.
        if (next.fixedWingOrbitTransition == null) {
            next.fixedWingOrbitTransition = new FixedWingOrbitTransition();
        }
        next.fixedWingOrbitTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                waypoint(next.route.paths().get(waypointIndex)), waypointIndex,
                constants.arrivalPositionTolerance());
        next.fixedWingOrbitTransition.resume(forward, bank, rollRate, yaw,
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // The maneuver envelope is told it was interrupted, and the previous position and attitude
        // clocks are reset to this sample. Capture and reference recovery then measure from the
        // resumed state instead of stale values.
        next.fixedWingManeuver.interrupt();
        next.fixedWingPreviousPosition = position(vehicle);
        next.lastAttitudeForwardWorld = new Vector3d(forward);
        next.lastAttitudePhysicsTime = vehicle.physicsTimeSeconds();
        next.lastAttitudeSampleNanos = vehicle.sampledNanos();
        return next;
    }

    /** Re-establish an in-progress landing from the current vehicle state. */
    public NavigationRouteFollower resumeLanding(NavigationVehicleStateSnapshot vehicle) {
        // rebind always happens. Landing state is copied and re-seeded only if a landing was in
        // progress; otherwise the plain rebound follower is returned.
        NavigationRouteFollower next = rebind(bodyForward, linearSettings, angularSettings, vehicle);
        if (fixedWingLanding != null) {
            next.copyFixedWingEntryFrom(this, false);
            next.fixedWingLanding.resume(vehicle,
                    orientation(vehicle).transform(forwardVector(bodyForward)));
            next.fixedWingPreviousPosition = position(vehicle);
            next.lastAttitudePhysicsTime = vehicle.physicsTimeSeconds();
            next.lastAttitudeSampleNanos = vehicle.sampledNanos();
        }
        return next;
    }

    /** Rebuild with new controller settings, keeping the fixed-wing entry state. */
    public NavigationRouteFollower withControllerSettings(
            NavigationControllerSettings.BodyVelocity nextLinearSettings,
            NavigationControllerSettings.BodyAngularVelocity nextAngularSettings,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        // Only the braking envelope is reset here. The body axis, orbit progress, dwell count and
        // all fixed-wing helpers carry over, because only the controller limits change.
        return new NavigationRouteFollower(
                inputRoute,
                bodyForward,
                nextLinearSettings,
                nextAngularSettings,
                constants,
                currentVehicle,
                progress().withBrakingEnvelopeReset(),
                attitudeFrame(),
                entryOrigins
        ).copyFixedWingEntryFrom(this, false);
    }


    /**
     * Accepts a newly resolved form of the same route. Waypoints may move, but the number of
     * paths, the end behavior and the current waypoint's flight preset must not change.
     */
    public NavigationRouteFollower withResolvedRoute(
            NavigationProfileDefinition.WaypointRoute resolvedRoute,
            NavigationVehicleStateSnapshot currentVehicle) {
        Objects.requireNonNull(resolvedRoute, "resolvedRoute");
        // This local shadows the field, so the new follower keeps the caller's route, not this
        // follower's, as its unresolved input route.
        var inputRoute = resolvedRoute;
        resolvedRoute = entryOrigins.resolve(resolvedRoute, currentVehicle);
        // A different path count or end behavior would leave waypointIndex and every end-of-route
        // rule out of step with the new route.
        if (resolvedRoute.paths().size() != route.paths().size()
            || resolvedRoute.endBehavior() != route.endBehavior()) {
            throw new IllegalArgumentException("resolved_route_shape_changed");
        }
        Progress resumed = progress();
        if (!resolvedRoute.paths().get(waypointIndex).flightPreset()
            .equals(route.paths().get(waypointIndex).flightPreset())) {
            throw new IllegalArgumentException("resolved_route_preset_changed");
        }
        // Orbit progress is dropped when the current waypoint has moved more than
        // arrivalPositionTolerance. For example, with a tolerance of 0.5 and a centre that moved
        // 1.0, 1.0 is greater than 0.25 (comparing squares), so orbit entry starts again.
        if (orbitProgress != null && waypoint(resolvedRoute.paths().get(waypointIndex))
            .distanceSquared(waypoint(route.paths().get(waypointIndex)))
            > constants.arrivalPositionTolerance() * constants.arrivalPositionTolerance()) {
            resumed = resumed.withOrbitEntryReset();
        }
        // An active braking envelope is kept only if its target stayed within tolerance. During an
        // orbit, the old target is the current waypoint rather than the stored braking target.
        if (resumed.brakingActive()) {
            Vector3d resolvedTarget = waypoint(resolvedRoute.paths().get(resumed.waypointIndex()));
            double resetDistance = constants.arrivalPositionTolerance();
            Vector3d previousTarget = orbitProgress == null
                ? resumed.brakingTargetWorld()
                : waypoint(route.paths().get(waypointIndex));
            if (resolvedTarget.distanceSquared(previousTarget) > resetDistance * resetDistance) {
                resumed = resumed.withBrakingEnvelopeReset();
            }
        }
        return new NavigationRouteFollower(
                inputRoute,
                bodyForward,
                linearSettings,
                angularSettings,
                constants,
                currentVehicle,
                resumed,
                attitudeFrame(),
                entryOrigins)
            .copyFixedWingEntryFrom(this,
                waypoint(resolvedRoute.paths().get(waypointIndex)).distanceSquared(waypoint(
                    route.paths().get(waypointIndex)))
                    > constants.arrivalPositionTolerance() * constants.arrivalPositionTolerance());
    }


    /**
     * Copies takeoff and departure state into new helper objects, so the two followers never share
     * mutable helpers. A null launch heading stays null.
     */
    private NavigationRouteFollower copyDepartureFrom(NavigationRouteFollower previous) {
        fixedWingManeuver = new FixedWingManeuverEnvelope(previous.fixedWingManeuver);
        fixedWingDepartureOrigin = new Vector3d(previous.fixedWingDepartureOrigin);
        fixedWingInitialForward = new Vector3d(previous.fixedWingInitialForward);
        fixedWingCruiseEntered = previous.fixedWingCruiseEntered;
        fixedWingTakeoffClimbing = previous.fixedWingTakeoffClimbing;
        fixedWingAdmitted = previous.fixedWingAdmitted;
        fixedWingAirspeedLimited = previous.fixedWingAirspeedLimited;
        fixedWingTakeoffTransition = new FixedWingTakeoffTransition(previous.fixedWingTakeoffTransition);
        fixedWingTakeoffSpeed = new FixedWingSpeedReference(previous.fixedWingTakeoffSpeed);
        fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference(previous.fixedWingCreativeOrbitSpeed);
        fixedWingPitchTrim = new FixedWingPitchTrim(previous.fixedWingPitchTrim);
        fixedWingPreviousPathPitch = previous.fixedWingPreviousPathPitch;
        fixedWingPreviousBank = previous.fixedWingPreviousBank;
        fixedWingLaunchHeading = previous.fixedWingLaunchHeading == null
            ? null : new Vector3d(previous.fixedWingLaunchHeading);
        return this;
    }


    /**
     * Copies departure state, then smooth, follow, cruise and speed-recovery state. When reset is
     * false, or the waypoint is a follow preset, it also copies landing, ground-roll, orbit and
     * approach helpers.
     */
    private NavigationRouteFollower copyFixedWingEntryFrom(
            NavigationRouteFollower previous,
            boolean reset) {
        copyDepartureFrom(previous);
        smoothGuidance = previous.smoothGuidance == null
            ? null : new SmoothDirectGuidance(previous.smoothGuidance);
        followGuidance = previous.followGuidance == null
            ? null : new FollowTrajectoryGuidance(previous.followGuidance);
        fixedWingFollowWait = previous.fixedWingFollowWait == null
            ? null : new FixedWingFollowWait(previous.fixedWingFollowWait);
        fixedWingFollowPlan = previous.fixedWingFollowPlan;
        fixedWingFollowTransition = previous.fixedWingFollowTransition == null
            ? null : new FixedWingOrbitTransition(previous.fixedWingFollowTransition);
        fixedWingFollowSpeed = new FixedWingSpeedReference(previous.fixedWingFollowSpeed);
        targetObservationTime = previous.targetObservationTime;
        flightTerminalSettings = previous.flightTerminalSettings;
        fixedWingCruiseEntered = previous.fixedWingCruiseEntered;
        fixedWingSpeedRecovering = previous.fixedWingSpeedRecovering;
        fixedWingLaunchHeading = previous.fixedWingLaunchHeading == null
            ? null : new Vector3d(previous.fixedWingLaunchHeading);
        if (reset && !(route.paths().get(waypointIndex).flightPreset()
                instanceof NavigationProfileDefinition.FollowFlightPreset)) {
            return this;
        }
        fixedWingLanding = previous.fixedWingLanding == null
            ? null : new FixedWingLandingApproach(previous.fixedWingLanding);
        // Ground roll is carried over only if the touchdown point, the waypoint before the current
        // one, lies within tolerance in both routes. At index 0 there is no touchdown point to
        // compare, so it counts as unchanged.
        boolean sameTouchdown = waypointIndex == 0
            || waypoint(route.paths().get(waypointIndex - 1))
                .distanceSquared(waypoint(previous.route.paths().get(waypointIndex - 1)))
                    <= constants.arrivalPositionTolerance()
                        * constants.arrivalPositionTolerance();
        if (sameTouchdown && previous.fixedWingGroundRoll != null) {
            fixedWingGroundRoll = new FixedWingGroundRoll(previous.fixedWingGroundRoll);
        }
        fixedWingOrbitEntry = previous.fixedWingOrbitEntry == null
            ? null : new FixedWingOrbitEntry(previous.fixedWingOrbitEntry);
        fixedWingOrbitSpeed = previous.fixedWingOrbitSpeed == null
            ? null : new FixedWingOrbitSpeed(previous.fixedWingOrbitSpeed);
        fixedWingOrbitTransition = previous.fixedWingOrbitTransition == null
            ? null : new FixedWingOrbitTransition(previous.fixedWingOrbitTransition);
        fixedWingApproach = previous.fixedWingApproach == null
            ? null : new FixedWingApproach(previous.fixedWingApproach);
        fixedWingApproachWaypoint = previous.fixedWingApproachWaypoint;
        fixedWingPreviousPosition = previous.fixedWingPreviousPosition == null
            ? null : new Vector3d(previous.fixedWingPreviousPosition);
        fixedWingExitWaypoint = previous.fixedWingExitWaypoint;
        fixedWingExitPoint = previous.fixedWingExitPoint == null
            ? null : new Vector3d(previous.fixedWingExitPoint);
        return this;
    }


    public Progress progress() {
        // Snapshot of the resumable progress. The Progress constructor checks the braking fields,
        // so they must stay consistent: resetBrakingEnvelope sets both to -1, and activateBraking
        // sets both to non-negative values.
        return new Progress(
                waypointIndex,
                segmentStart.x,
                segmentStart.y,
                segmentStart.z,
                lastDirectionWorld.x,
                lastDirectionWorld.y,
                lastDirectionWorld.z,
                brakingActive,
                brakingTargetWorld.x,
                brakingTargetWorld.y,
                brakingTargetWorld.z,
                minimumBrakingDistance,
                brakingTargetSpeedLimit,
                arrivalDwellTicks,
                holding,
                orbitProgress,
                manualSelectionPending);
    }


    private AttitudeFrame attitudeFrame() {
        // Packs the attitude reference state so that a rebuilt follower can continue reference-up
        // recovery where this one stopped.
        return new AttitudeFrame(
                lastAttitudeForwardWorld.x,
                lastAttitudeForwardWorld.y,
                lastAttitudeForwardWorld.z,
                lastAttitudeReferenceUpWorld.x,
                lastAttitudeReferenceUpWorld.y,
                lastAttitudeReferenceUpWorld.z,
                lastAttitudePhysicsTime,
                lastAttitudeSampleNanos,
                referenceRecoveryDirection);
    }


    public Output updateFromComputer(
            NavigationVehicleStateSnapshot vehicle,
            NavigationComputer computer,
            int velocityController) {
        // Direct-force orbit limits are requested only for vehicles without fixed-wing settings
        // whose thrust snapshot is available and reports direct force. Otherwise null is passed
        // and the general orbit solver is used.
        NavigationThrustSnapshot thrust = computer.getNavigationThrustSnapshot(vehicle);
        FixedWingGuidance.Settings fixedWing = computer.getFixedWingNavigationSettings();
        CreativeOrbitGuidance.Limits directLimits = fixedWing == null
            && thrust != null && thrust.available() && thrust.directForce()
                ? computer.getDirectOrbitLimits()
                : null;
        return update(vehicle, thrust, velocityController, fixedWing, directLimits);
    }


    public Output update(NavigationVehicleStateSnapshot vehicle) {
        // Convenience overload with no thrust data, velocity controller 0 and no fixed-wing or
        // direct-orbit settings.
        return update(vehicle, null, 0);
    }


    public Output update(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController) {
        return update(vehicle, thrust, velocityController, null);
    }


    public Output update(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController,
            FixedWingGuidance.Settings fixedWing) {
        return update(vehicle, thrust, velocityController, fixedWing, null);
    }


    public Output update(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController,
            FixedWingGuidance.Settings fixedWing,
            CreativeOrbitGuidance.Limits directLimits) {
        // Smooth-direct presets are checked across the whole route, not just the current path, so
        // a fixed-wing vehicle is rejected before it ever reaches one.
        if (fixedWing != null && route.paths().stream().anyMatch(path ->
                path.flightPreset()
                        instanceof NavigationProfileDefinition.SmoothDirectFlightPreset)) {
            throw new IllegalArgumentException("smooth_direct_requires_general_navigation");
        }
        if (fixedWing != null && !fixedWing.performance().ready()) {
            throw new FixedWingReferenceUnavailableException();
        }
        if (fixedWing != null && vehicle.available()) {
            // The execution and axial settings are adapted to this vehicle before the maneuver
            // envelope sees them.
            fixedWing = fixedWing.withExecution(fixedWing.execution().forVehicle(vehicle))
                .withAxial(fixedWing.axial().forVehicle(vehicle));
            NavigationProfileDefinition.PathEntry path = route.paths().get(waypointIndex);
            // Planned speed is the throttled forward speed, raised to 1.05 × VR and capped at the
            // full-throttle forward limit. For example, a request of 20, VR of 25 and maximum of
            // 40 give min(40, max(20, 26.25)) = 26.25.
            double requested = directionPreservingTarget(forwardVector(bodyForward),
                linearSettings.x(), linearSettings.y(), linearSettings.z(),
                path.linearVelocityThrottle(), 1.0).length();
            double maximum = directionPreservingTarget(forwardVector(bodyForward),
                linearSettings.x(), linearSettings.y(), linearSettings.z(),
                15, 1.0)
                .length();
            double plannedSpeed = Math.min(maximum, Math.max(
                requested, fixedWing.performance().vr() * 1.05));
            // Orbit maneuver limits apply on orbit waypoints, and on follow waypoints while the
            // follow plan is waiting in a circle, but only when no direct orbit is configured.
            // Every other case uses the general maneuver update.
            if (fixedWing.directOrbit() == null && (path.flightPreset() instanceof
                        NavigationProfileDefinition.OrbitFlightPreset
                || path.flightPreset() instanceof
                        NavigationProfileDefinition.FollowFlightPreset
                            && fixedWingFollowPlan != null && fixedWingFollowPlan.waiting())) {
                // Turn speed is the planned speed until an orbit speed helper exists. After that
                // it is that helper's selected speed, floored at 1.05 × VR.
                double turnSpeed = fixedWingOrbitSpeed == null ? plannedSpeed
                    : Math.max(fixedWing.performance().vr() * 1.05,
                        fixedWingOrbitSpeed.selected());
                fixedWing = fixedWingManeuver.updateOrbit(fixedWing, vehicle,
                    forwardVector(bodyForward), thrust, plannedSpeed, turnSpeed);
            } else {
                fixedWing = fixedWingManeuver.update(fixedWing, vehicle, forwardVector(bodyForward),
                    thrust, plannedSpeed, automaticLandingPath(fixedWing, path));
            }
        }
        if (fixedWing != null && fixedWing.demand() != null && fixedWing.directOrbit() == null
                && vehicle.available()) {
            // Pitch trim is observed only when there is a demand and no direct orbit. It uses the
            // previous tick's path pitch and bank, which are recorded after the update below.
            fixedWing = fixedWing.withPitchTrim(fixedWingPitchTrim.observe(vehicle,
                forwardVector(bodyForward), fixedWing, fixedWingPreviousPathPitch,
                fixedWingPreviousBank));
        }
        Output output = updateWithManeuver(
            vehicle, thrust, velocityController, fixedWing, directLimits);
        // Records this tick's commanded path pitch and turn bank for the next tick's trim. The
        // horizontal speed is floored at 1, so a near-vertical command does not give exactly ±90
        // degrees: with world velocity (0, 5, 0), the pitch is atan2(5, 1) ≈ 78.7 degrees.
        if (fixedWing != null && output.flightDirection() != null) {
            org.joml.Vector3d world = orientation(vehicle).transform(new org.joml.Vector3d(
                output.desiredBodyVelocityX(), output.desiredBodyVelocityY(),
                output.desiredBodyVelocityZ()));
            fixedWingPreviousPathPitch = Math.atan2(world.y, Math.max(1.0,
                Math.hypot(world.x, world.z)));
            fixedWingPreviousBank = output.flightDirection().turnBankRadians();
        }
        if (fixedWing != null) {
            // The maneuver envelope is told the flight direction actually commanded, which may be
            // null.
            fixedWingManeuver.command(output.flightDirection());
        }
        return output;
    }


    /**
     * Result of linearTarget: the body velocity to command, plus the braking diagnostics that
     * Output reports.
     */
    private record LinearGuidance(
            Vector3d bodyVelocity,
            double approachSpeed,
            double availableBrakingDeceleration,
            double responseDistance,
            double stoppingDistance,
            double targetSpeed
    ) {
        /**
         * Zero command and zero diagnostics, used when the vehicle sits on the target and no
         * direction exists.
         */
        private static LinearGuidance stopped() {
            return new LinearGuidance(new Vector3d(), 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * Zero command and zero target speed, keeping the braking diagnostics, so that a captured
         * vehicle still reports its approach and stopping figures.
         */
        private LinearGuidance captured() {
            return new LinearGuidance(
                    new Vector3d(),
                    approachSpeed,
                    availableBrakingDeceleration,
                    responseDistance,
                    stoppingDistance,
                    0.0
            );
        }
    }


    /**
     * Commanded body angular velocity and whether every controlled axis has settled within
     * tolerance.
     */
    private record AttitudeGuidance(
            Vector3d bodyAngularVelocity,
            boolean settled
    ) {
    }


    /**
     * The per-tick core. It validates input, runs the fixed-wing takeoff and landing gates,
     * advances past captured waypoints, then hands off to the follow, fixed-wing, orbit or general
     * branch for the resulting waypoint.
     */
    private Output updateWithManeuver(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController,
            FixedWingGuidance.Settings fixedWing,
            CreativeOrbitGuidance.Limits directLimits
    ) {
        flightEvents = new FlightEvents(false, false, false);
        Objects.requireNonNull(vehicle, "vehicle");
        if (!vehicle.available()) {
            throw new IllegalArgumentException("vehicle state is unavailable");
        }
        // APPROACH_LANDING needs fixed-wing settings because only the fixed-wing branches
        // implement touchdown and ground roll.
        if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && fixedWing == null) {
            throw new IllegalArgumentException("approach_landing_requires_fixed_wing");
        }

        List<NavigationProfileDefinition.PathEntry> paths = route.paths();
        Vector3d currentPosition = position(vehicle);
        if (fixedWing != null) {
            // The capture segment runs from the previous fixed-wing position to the current one.
            // On the first fixed-wing tick it has no start, so capture tests only the current
            // point.
            fixedWingCaptureStart = fixedWingPreviousPosition;
            fixedWingPreviousPosition = new Vector3d(currentPosition);
            NavigationProfileDefinition.PathEntry initialPath = paths.get(waypointIndex);
            // An active or enterable ground roll takes over before any airborne logic, including
            // the takeoff checks below.
            Output groundRoll = groundRollTarget(vehicle, initialPath, false, fixedWing);
            if (groundRoll != null) {
                return groundRoll;
            }
            double speed = fixedWingCruiseSpeed(initialPath, fixedWing);
            // A ground takeoff with a takeoff height needs a positive climb angle, otherwise
            // climbFixedWing would never gain height.
            if (!fixedWingCruiseEntered
                    && fixedWingLaunchHeading != null
                    && fixedWing.takeoffHeight() > 0
                    && fixedWing.climbDegrees() <= 0.0) {
                throw new IllegalArgumentException("fixed_wing_takeoff_requires_climb_angle");
            }
            double currentSpeed = fixedWingForwardSpeed(vehicle);
            // Before cruise, a vehicle below VR keeps accelerating on the ground. The 1e-6 margin
            // stops a speed exactly at VR from flickering between acceleration and climb.
            if (!fixedWingCruiseEntered
                    && !fixedWingTakeoffClimbing
                    && currentSpeed + 0.000001 < fixedWing.performance().vr()) {
                return accelerateFixedWing(
                        vehicle,
                        initialPath,
                        fixedWing,
                        speed,
                        currentSpeed
                );
            }
            // After VR, a ground takeoff keeps climbing until three things hold: height is within
            // arrivalPositionTolerance of the takeoff height, the takeoff transition reports
            // levelled, and vertical speed is 0.5 or less.
            if (!fixedWingCruiseEntered
                    && fixedWingLaunchHeading != null
                    && fixedWing.takeoffHeight() > 0
                    && (currentPosition.y
                    < fixedWingDepartureOrigin.y + fixedWing.takeoffHeight()
                    - constants.arrivalPositionTolerance()
                    || !fixedWingTakeoffTransition.levelled()
                    || Math.abs(vehicle.worldVelocityY()) > 0.5)) {
                return climbFixedWing(
                        vehicle,
                        initialPath,
                        fixedWing,
                        speed,
                        currentSpeed
                );
            }
            // Smoothstep of the speed margin above VR scales the allowed climb angle
            double margin = Math.max(
                    0.0,
                    Math.min(
                            1.0,
                            (Math.min(speed, currentSpeed)
                                    - fixedWing.performance().vr())
                                    / Math.max(0.1, 0.05 * fixedWing.performance().vr())
                    )
            );
            // Worked example: VR = 25 gives a band of max(0.1, 1.25) = 1.25. At speed 26, margin =
            // 0.8 and the smoothstep gives 0.64 × 1.4 = 0.896, so 89.6 percent of the configured
            // climb angle is allowed.
            fixedWing = fixedWing.withLimits(
                    fixedWing.bankDegrees(),
                    fixedWing.climbDegrees() * margin * margin * (3.0 - 2.0 * margin)
            );
            // Cruise is entered once. takeoffComplete fires only if a launch heading existed,
            // meaning a ground takeoff happened, and the current leg restarts at the present
            // position.
            if (!fixedWingCruiseEntered) {
                flightEvents = new FlightEvents(fixedWingLaunchHeading != null, false, false);
                fixedWingTakeoffClimbing = false;
                segmentStart = position(vehicle);
                fixedWingCruiseEntered = true;
            }
            // Automatic landing on the touchdown leg takes over from normal cruise guidance.
            Output landing = landingFixedWing(vehicle, initialPath, false, fixedWing);
            if (landing != null) {
                return landing;
            }
        } else {
            // Without fixed-wing settings, all fixed-wing state is cleared and the departure
            // origin is moved here. Follow guidance is dropped only if a fixed-wing follow wait
            // existed, since that follow guidance ran in fixed-wing mode.
            if (fixedWingFollowWait != null) {
                followGuidance = null;
                followOutput = null;
            }
            clearFixedWingFollow();
            fixedWingGroundRoll = null;
            fixedWingLanding = null;
            fixedWingTakeoffClimbing = false;
            fixedWingAdmitted = false;
            fixedWingAirspeedLimited = false;
            fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
            fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
            fixedWingDepartureOrigin = position(vehicle);
            fixedWingInitialForward = orientation(vehicle).transform(forwardVector(bodyForward));
            fixedWingOrbitTransition = null;
            fixedWingOrbitEntry = null;
            fixedWingOrbitSpeed = null;
            fixedWingCruiseEntered = false;
            fixedWingSpeedRecovering = false;
            fixedWingLaunchHeading = null;
            fixedWingApproach = null;
            fixedWingPreviousPosition = null;
            fixedWingCaptureStart = null;
        }
        // A pending manual selection counts as an advance for this tick's output even though the
        // loop below is skipped.
        boolean advanced = manualSelectionPending;
        // Automatic advance stops at the last waypoint, while holding, while a manual selection is
        // pending, on a fixed-wing touchdown leg and on indefinite presets. Several waypoints can
        // be passed in one tick if each is already captured.
        while (!manualSelectionPending
                && !holding
                && waypointIndex < paths.size() - 1
                && (fixedWing == null
                || !automaticLandingPath(fixedWing, paths.get(waypointIndex)))
                && !paths.get(waypointIndex).flightPreset().indefinite()) {
            Vector3d target = waypoint(paths.get(waypointIndex));
            // Smooth guidance is updated for the waypoint under test, so the reached check uses
            // this tick's output.
            boolean smooth = paths.get(waypointIndex).flightPreset()
                    instanceof NavigationProfileDefinition.SmoothDirectFlightPreset;
            if (smooth) {
                updateSmooth(
                        vehicle,
                        paths.get(waypointIndex),
                        (NavigationProfileDefinition.SmoothDirectFlightPreset)
                                paths.get(waypointIndex).flightPreset()
                );
            }
            // Three capture tests apply. Smooth paths use the guidance's reached flag, general
            // vehicles use capturedOrPassed along the segment, and fixed-wing vehicles use the
            // swept-segment test in fixedWingCaptured.
            if (smooth
                    ? !smoothOutput.reached()
                    : fixedWing == null
                    ? !capturedOrPassed(currentPosition, target)
                    : !fixedWingCaptured(currentPosition, target)) {
                break;
            }
            // Smooth state belongs to the waypoint just left, so it is dropped before the next
            // waypoint is tested.
            smoothGuidance = null;
            smoothOutput = null;
            segmentStart = target;
            waypointIndex++;
            // Entering the next waypoint records its origin and resolves the route again, so later
            // waypoint positions may shift. paths is reloaded for the same reason.
            entryOrigins.enter(waypointIndex, vehicle);
            route = entryOrigins.resolve(inputRoute, vehicle);
            paths = route.paths();
            resetBrakingEnvelope();
            arrivalDwellTicks = 0;
            orbitProgress = null;
            advanced = true;
        }
        // The pending selection is consumed here. Orbit telemetry is cleared so that only the
        // branches below can set it for this tick.
        manualSelectionPending = false;
        orbitTelemetry = null;

        NavigationProfileDefinition.PathEntry path = paths.get(waypointIndex);
        // Follow presets skip the rest, including the braking and dwell logic, and use follow
        // guidance.
        if (path.flightPreset()
                instanceof NavigationProfileDefinition.FollowFlightPreset) {
            if (fixedWing != null) {
                return updateFixedWingFollow(
                        vehicle,
                        path,
                        advanced,
                        fixedWing
                );
            }
            return updateFollow(vehicle, path, advanced);
        }
        // Leaving or not using a follow waypoint drops all follow state, so that a later follow
        // waypoint starts from scratch.
        clearFixedWingFollow();
        followGuidance = null;
        followOutput = null;

        if (fixedWing != null) {
            return updateFixedWing(vehicle, path, advanced, fixedWing);
        }

        // The orbit exit plan is a fixed-wing concept. Clearing it here means a later fixed-wing
        // orbit plans its entry again.
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;

        if (path.flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            return updateOrbit(vehicle, path, orbit, advanced, thrust, velocityController, directLimits);
        }

        // Smooth-direct guidance is not used while holding, so a held vehicle uses plain capture
        // and hover logic.
        boolean smoothPath = !holding
                && path.flightPreset()
                instanceof NavigationProfileDefinition.SmoothDirectFlightPreset;
        if (!smoothPath) {
            smoothGuidance = null;
            smoothOutput = null;
        } else {
            updateSmooth(
                    vehicle,
                    path,
                    (NavigationProfileDefinition.SmoothDirectFlightPreset)
                            path.flightPreset()
            );
        }

        Vector3d target = waypoint(path);
        Vector3d deltaWorld = new Vector3d(target).sub(currentPosition);
        double distance = deltaWorld.length();
        // Only the last waypoint can be reached, fly-through or captured. Intermediate waypoints
        // are handled by the advance loop.
        boolean finalWaypoint = waypointIndex == paths.size() - 1;
        boolean flyThrough = finalWaypoint && route.flyThroughFinalWaypoint();
        boolean flyThroughReached = flyThrough
                && (smoothPath
                ? smoothOutput.reached()
                : capturedOrPassed(currentPosition, target));
        // A stopping final waypoint counts as reached within arrivalPositionTolerance, except
        // while smooth guidance reports climbing. A fly-through final waypoint counts as reached
        // once it is captured or passed.
        boolean positionReached = finalWaypoint && (
                flyThrough
                        ? flyThroughReached
                        : distance <= constants.arrivalPositionTolerance()
                        && (!smoothPath || !smoothOutput.phase().equals("climbing"))
        );
        boolean speedReached = vehicle.worldSpeed()
                <= constants.arrivalSpeedTolerance();
        // Capture, which means zero velocity and a possible hold, needs position and speed both
        // within tolerance. It never applies to a fly-through final waypoint.
        boolean captureActive = !flyThrough
                && positionReached
                && speedReached;
        // The travel direction follows the remaining offset until capture. After capture it
        // freezes, so attitude does not chase the small residual offset.
        if (!captureActive && deltaWorld.lengthSquared() > 1.0e-18) {
            lastDirectionWorld.set(deltaWorld).normalize();
        }
        // Once a fly-through waypoint is passed, the command points along the leg instead of back
        // at the waypoint, so the vehicle keeps flying forward. A zero-length leg falls back to
        // the last direction.
        if (flyThroughReached) {
            deltaWorld.set(target).sub(segmentStart);
            if (deltaWorld.lengthSquared() <= 1.0e-18) {
                deltaWorld.set(lastDirectionWorld);
            }
        }
        if (smoothPath && !captureActive) {
            // Smooth guidance replaces the offset with its own direction scaled by the remaining
            // distance, floored at 0.001 so that the direction survives normalizing.
            deltaWorld.set(smoothOutput.direction())
                    .mul(Math.max(0.001, smoothOutput.remaining()));
            lastDirectionWorld.set(smoothOutput.direction());
        }
        // Braking toward a stop is requested only on a final waypoint that is not fly-through.
        // Every other leg cruises at the throttled speed.
        LinearGuidance linear = linearTarget(
                vehicle,
                target,
                deltaWorld,
                path.linearVelocityThrottle(),
                finalWaypoint && !flyThrough
        );
        // Smooth guidance can lower the speed but never raise it. For example, a body velocity of
        // length 12 with a cap of 8 is scaled by 8/12, and the reported target speed becomes 8.
        if (smoothPath && linear.targetSpeed() > smoothOutput.speedLimit()) {
            double cap = smoothOutput.speedLimit();
            Vector3d limited = new Vector3d(linear.bodyVelocity());
            if (limited.lengthSquared() > 1.0e-12) {
                limited.mul(cap / limited.length());
            }
            linear = new LinearGuidance(
                    limited,
                    linear.approachSpeed(),
                    linear.availableBrakingDeceleration(),
                    linear.responseDistance(),
                    linear.stoppingDistance(),
                    cap
            );
        }
        if (captureActive) {
            linear = linear.captured();
        }
        Vector3d desiredBodyVelocity = linear.bodyVelocity();
        // The hover attitude applies only once holding with a HOVER end behavior. Until then the
        // path's own axis settings are used.
        boolean hoverGuidanceActive = holding
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER;
        NavigationProfileDefinition.PathEntry attitudePath = hoverGuidanceActive
                ? hoverAttitudePath(path)
                : path;
        // Under FOLLOW_FLIGHT_TERMINAL this returns a tracking direction from the desired
        // velocity. Otherwise it returns INHERIT, and attitudeTarget computes angular rates
        // instead.
        NavigationControlCommand.Direction flightTarget = flightDirection(
                vehicle,
                path,
                desiredBodyVelocity,
                hoverGuidanceActive,
                captureActive
        );
        // On smooth paths the flight terminal follows smooth guidance's direction and turn motion
        // rather than the braking-limited velocity. This does not apply after capture or while
        // hovering.
        if (smoothPath
                && flightTarget.tracking()
                && !captureActive
                && !hoverGuidanceActive) {
            Vector3d direction = smoothOutput.direction();
            flightTarget = flightDirection(
                    vehicle,
                    path,
                    vehicle.worldToBody(direction.x, direction.y, direction.z),
                    false,
                    false
            ).withTurnMotion(smoothOutput.turnMotion());
        }
        // Flight-terminal tracking commands zero rates and only checks settling. Otherwise rates
        // come from attitudeTarget, which uses the measured velocity direction, or on smooth paths
        // the guidance direction.
        AttitudeGuidance attitude = flightTarget.tracking()
                ? flightAttitude(vehicle, flightTarget)
                : attitudeTarget(
                vehicle,
                attitudePath,
                smoothPath
                        ? lastDirectionWorld
                        : velocityDirectionWorld(vehicle, lastDirectionWorld)
        );
        // HOVER routes count as arrived on capture alone. Other end behaviors also need the
        // attitude to have settled.
        boolean arrived = captureActive
                && (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER
                || attitude.settled());

        if (!holding) {
            if (arrived) {
                // The count saturates instead of overflowing during a very long arrival.
                if (arrivalDwellTicks < Integer.MAX_VALUE) {
                    arrivalDwellTicks++;
                }
            } else {
                arrivalDwellTicks = 0;
            }

            // After dwellTicks consecutive arrived ticks the follower starts holding.
            // RELEASE_CONTROL never holds; it reports completion through routeComplete instead.
            if (arrivalDwellTicks >= constants.dwellTicks()
                    && route.endBehavior()
                    != NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL) {
                holding = true;
            }
        }

        // On the tick that holding starts under HOVER, the direction and attitude are recomputed
        // with hover settings, so the first held output already uses them.
        if (!hoverGuidanceActive
                && holding
                && route.endBehavior()
                == NavigationProfileDefinition.EndBehavior.HOVER) {
            flightTarget = flightDirection(
                    vehicle,
                    path,
                    desiredBodyVelocity,
                    true,
                    captureActive
            );
            attitude = flightTarget.tracking()
                    ? flightAttitude(vehicle, flightTarget)
                    : attitudeTarget(
                    vehicle,
                    hoverAttitudePath(path),
                    velocityDirectionWorld(vehicle, lastDirectionWorld)
            );
        }

        // Complete when a fly-through waypoint is passed, while holding, or when the dwell
        // requirement is met. The last case covers RELEASE_CONTROL, which never sets holding.
        boolean routeComplete = flyThroughReached
                || holding
                || arrived && arrivalDwellTicks >= constants.dwellTicks();
        boolean hovering = holding
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER;

        return new Output(
                desiredBodyVelocity.x,
                desiredBodyVelocity.y,
                desiredBodyVelocity.z,
                attitude.bodyAngularVelocity().x,
                attitude.bodyAngularVelocity().y,
                attitude.bodyAngularVelocity().z,
                waypointIndex,
                finalWaypoint,
                advanced,
                arrived,
                routeComplete,
                holding,
                hovering,
                positionReached,
                speedReached,
                attitude.settled(),
                captureActive,
                distance,
                linear.approachSpeed(),
                linear.availableBrakingDeceleration(),
                linear.responseDistance(),
                linear.stoppingDistance(),
                brakingActive,
                linear.targetSpeed(),
                arrivalDwellTicks,
                flightTarget
        );
    }


    /**
     * Validates the fixed-wing configuration for this path and returns the cruise speed. That is
     * the throttled forward speed, raised to 1.05 × VR and capped at the full-throttle forward
     * limit.
     */
    private double fixedWingCruiseSpeed(
            NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings
    ) {
        if (!settings.performance().ready()) {
            throw new FixedWingReferenceUnavailableException();
        }
        if (!Double.isFinite(settings.bankDegrees())
                || settings.bankDegrees() <= 0.0) {
            throw new IllegalArgumentException("fixed_wing_bank_disabled");
        }
        if (path.attitudeControl()
                != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
            throw new IllegalArgumentException("fixed_wing_requires_flight_terminal");
        }
        if (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset circle
                && Math.abs(circle.normalY()) < 0.999) {
            throw new IllegalArgumentException("fixed_wing_requires_horizontal_orbit");
        }
        Vector3d bodyForwardVector = forwardVector(bodyForward);
        double speed = directionPreservingTarget(
                bodyForwardVector,
                linearSettings.x(),
                linearSettings.y(),
                linearSettings.z(),
                path.linearVelocityThrottle(),
                1.0
        ).length();
        double maximum = directionPreservingTarget(
                bodyForwardVector,
                linearSettings.x(),
                linearSettings.y(),
                linearSettings.z(),
                15,
                1.0
        ).length();
        // The first call throws when even full throttle cannot reach VR. After admission a lower
        // limit only sets fixedWingAirspeedLimited, which forces speed recovery instead of failing
        // in flight.
        if (!fixedWingAdmitted && maximum + 1.0e-6
                < settings.performance().vr()) {
            throw new IllegalArgumentException(String.format(
                    Locale.ROOT,
                    "fixed_wing_forward_limit_below_vr:limit=%.2f_mps,VR=%.2f_mps",
                    maximum,
                    settings.performance().vr()
            ));
        }
        fixedWingAdmitted = true;
        fixedWingAirspeedLimited = maximum + 1.0e-6
                < settings.performance().vr();
        // For example, throttled 18, VR 20 and maximum 30 give min(30, max(18, 21)) = 21. If the
        // maximum were 19 after admission, the result would be 19.
        return Math.min(
                maximum,
                Math.max(speed, settings.performance().vr() * 1.05)
        );
    }


    private double fixedWingForwardSpeed(NavigationVehicleStateSnapshot vehicle) {
        // Forward speed is the body-frame velocity projected on the body forward axis. It is
        // negative when the vehicle moves backward, which is why callers clamp it at zero where a
        // speed is needed.
        return vehicle.worldToBody(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
        ).dot(forwardVector(bodyForward));
    }


    /**
     * Ground roll before VR. It holds a level heading along the launch line, keeps both takeoff
     * pitch filters at zero and ramps speed through fixedWingTakeoffSpeed.
     */
    private Output accelerateFixedWing(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings,
            double speed,
            double currentSpeed
    ) {
        // The launch heading is taken once, from the horizontal part of the initial nose. A nose
        // pointing straight up or down falls back to -Z.
        if (fixedWingLaunchHeading == null) {
            fixedWingLaunchHeading = new Vector3d(fixedWingInitialForward);
            fixedWingLaunchHeading.y = 0.0;
            if (fixedWingLaunchHeading.lengthSquared() < 1.0e-9) {
                fixedWingLaunchHeading.set(0.0, 0.0, -1.0);
            } else {
                fixedWingLaunchHeading.normalize();
            }
        }
        fixedWingTakeoffClimbing = false;
        // Both pitch filters are driven to zero on every acceleration tick, so the climb starts
        // from a level reference.
        fixedWingTakeoffTransition.pitch(
                0.0,
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        fixedWingTakeoffTransition.pathPitch(
                0.0,
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        // Level target along the launch heading, with the flag at the sixth argument set to true
        // and zero bank.
        NavigationControlCommand.Direction target = new NavigationControlCommand.Direction(
                true,
                fixedWingLaunchHeading.x,
                0.0,
                fixedWingLaunchHeading.z,
                path.angularVelocityThrottle() / 15.0,
                true,
                0.0
        ).withDepartureBudget(
                settings.demand() != null
                        && settings.directOrbit() == null
        );
        speed = fixedWingTakeoffSpeed.update(
                settings,
                currentSpeed,
                speed,
                vehicle.physicsTimeSeconds()
        );
        Vector3d velocity = takeoffVelocityTarget(
                vehicle,
                fixedWingLaunchHeading,
                speed
        );
        resetBrakingEnvelope();
        orbitTelemetry = null;
        // On orbit waypoints a placeholder telemetry entry marks the orbit as entering, with the
        // actual radius and circle error measured from the centre.
        if (path.flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset circle) {
            Vector3d delta = position(vehicle).sub(waypoint(path));
            double radius = Math.hypot(delta.x, delta.z);
            double error = Math.hypot(
                    radius - circle.radius(),
                    delta.y
            );
            orbitTelemetry = new OrbitTelemetry(
                    circle.radius(),
                    radius,
                    error,
                    speed,
                    Double.MAX_VALUE,
                    speed,
                    speed,
                    0,
                    0,
                    "fixed_wing_accelerating",
                    speed,
                    0,
                    error,
                    false,
                    false,
                    0,
                    0,
                    true,
                    circle.radius()
            );
        }
        // No arrival, completion or capture is reported during ground acceleration. The target
        // speed field carries the ramped speed.
        return new Output(
                velocity.x,
                velocity.y,
                velocity.z,
                0,
                0,
                0,
                waypointIndex,
                waypointIndex == route.paths().size() - 1,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                flightAttitude(vehicle, target).settled(),
                false,
                position(vehicle).distance(waypoint(path)),
                Math.max(0.0, currentSpeed),
                constants.maximumBrakingDeceleration(),
                0,
                0,
                false,
                speed,
                0,
                target
        );
    }


    /**
     * Climb-out after VR. It steers back onto the launch line, sets a smoothed and limited path
     * pitch toward the takeoff height and shapes the nose pitch. Speed follows the takeoff speed
     * ramp.
     */
    private Output climbFixedWing(NavigationVehicleStateSnapshot vehicle,
                                  NavigationProfileDefinition.PathEntry path,
                                  FixedWingGuidance.Settings settings,
                                  double cruiseSpeed,
                                  double forwardSpeed) {
        fixedWingTakeoffClimbing = true;
        Vector3d position = position(vehicle);
        Vector3d nose = orientation(vehicle).transform(forwardVector(bodyForward));
        Vector3d offset = new Vector3d(position).sub(fixedWingDepartureOrigin);
        offset.y = 0.0;
        // Keep only the horizontal cross-track offset from the launch line.
        offset.fma(-offset.dot(fixedWingLaunchHeading), fixedWingLaunchHeading);
        Vector3d worldVelocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        // The steering target is a point on the launch line max(10, 3 × forward speed) ahead,
        // shifted back by the cross-track offset. The turn is limited to 30 degrees.
        Vector3d heading = FixedWingGuidance.steer(
            nose,
            new Vector3d(fixedWingLaunchHeading).mul(Math.max(10.0, forwardSpeed * 3.0)).sub(offset),
            Math.toRadians(30.0));
        double departureHeight = fixedWingDepartureOrigin.y + settings.takeoffHeight();
        // Remaining height to gain. It is negative once the vehicle is above the takeoff height.
        double climbHeight = departureHeight - position.y;
        double ideal = FixedWingTakeoffTransition.targetPathPitch(
            settings,
            forwardSpeed,
            Math.hypot(worldVelocity.x, worldVelocity.z),
            climbHeight
        );
        // The ideal path pitch is smoothed by the transition filter, then clamped to the climb
        // limit that FixedWingGuidance allows at this forward speed.
        double pathPitch = fixedWingTakeoffTransition.pathPitch(
            ideal,
            vehicle.physicsTimeSeconds(),
            vehicle.sampledNanos()
        );
        double safeClimbLimit = FixedWingGuidance.takeoffClimbLimitRadians(settings, forwardSpeed);
        pathPitch = fixedWingTakeoffTransition.limitPathPitch(safeClimbLimit);
        double pathPitchCos = Math.cos(pathPitch);
        // Flight-path vector: the horizontal heading scaled by cos(path pitch), with y set to
        // sin(path pitch).
        Vector3d flightPath = new Vector3d(heading).mul(pathPitchCos);
        flightPath.y = Math.sin(pathPitch);
        nose = FixedWingGuidance.takeoffFlightPathFeedback(settings, flightPath, nose, worldVelocity, forwardSpeed);
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, nose.y)));
        pitch = fixedWingTakeoffTransition.pitch(pitch, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // A fraction from 0 at V1 to 1 at VR. It lets nose pitch exceed the path-pitch limit by up
        // to 8 degrees. For example, V1 = 20, VR = 25 and speed 22.5 give 0.5, so 4 extra degrees
        // are allowed.
        double thrust = Math.max(0.0, Math.min(1.0, (forwardSpeed - settings.performance().v1())
            / Math.max(0.1, settings.performance().vr() - settings.performance().v1())));
        pitch = Math.min(pitch, safeClimbLimit + Math.toRadians(8.0) * thrust);
        fixedWingTakeoffTransition.limitPitch(pitch);
        double pitchCos = Math.cos(pitch);
        // The nose keeps its horizontal heading and gets the limited pitch. Its horizontal part is
        // rescaled by cos(pitch) so the vector stays unit length.
        nose.y = 0.0;
        nose.normalize().mul(pitchCos);
        nose.y = Math.sin(pitch);
        NavigationControlCommand.Direction rawDirection = new NavigationControlCommand.Direction(
            true,
            nose.x,
            nose.y,
            nose.z,
            path.angularVelocityThrottle() / 15.0,
            false,
            Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings, forwardSpeed))
        ).withDepartureBudget(settings.demand() != null && settings.directOrbit() == null);
        cruiseSpeed = fixedWingTakeoffSpeed.update(settings, forwardSpeed, cruiseSpeed, vehicle.physicsTimeSeconds());
        Vector3d bodyVelocity = takeoffVelocityTarget(vehicle, flightPath, cruiseSpeed);
        // The climb nose becomes the fallback direction, so the first cruise tick starts from the
        // climb heading.
        lastDirectionWorld.set(nose);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        return new Output(
            bodyVelocity.x, bodyVelocity.y, bodyVelocity.z,
            0.0, 0.0, 0.0,
            waypointIndex,
            waypointIndex == route.paths().size() - 1,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            flightAttitude(vehicle, rawDirection).settled(),
            false,
            position.distance(waypoint(path)),
            Math.max(0.0, forwardSpeed),
            constants.maximumBrakingDeceleration(),
            0.0,
            0.0,
            false,
            cruiseSpeed,
            0,
            rawDirection
        );
    }


    /**
     * Body-frame velocity for a world direction at cruise speed. The direction-preserving
     * full-throttle cap is used only when it is shorter than the raw request, so per-axis limits
     * never stretch the command.
     */
    private Vector3d takeoffVelocityTarget(NavigationVehicleStateSnapshot vehicle,
                                                  Vector3d targetDirection,
                                                  double cruiseSpeed) {
        Vector3d worldVelocity = new Vector3d(targetDirection).mul(cruiseSpeed);
        Vector3d bodyVelocity = vehicle.worldToBody(worldVelocity.x, worldVelocity.y, worldVelocity.z);
        Vector3d constrained = directionPreservingTarget(
            bodyVelocity,
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z(),
            15,
            1.0);
        return constrained.lengthSquared() < bodyVelocity.lengthSquared() ? constrained : bodyVelocity;
    }


    private boolean automaticLandingPath(FixedWingGuidance.Settings settings,
                                         NavigationProfileDefinition.PathEntry path) {
        // Automatic landing starts on the second-to-last waypoint, the touchdown point, of an
        // APPROACH_LANDING route with a positive approach height. It is skipped when that waypoint
        // is an orbit or the last preset is indefinite.
        return settings.approachHeight() > 0
            && route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
            && route.paths().size() >= 2
            && waypointIndex == route.paths().size() - 2
            && !(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset)
            && !route.paths().getLast().flightPreset().indefinite();
    }


    private Output landingFixedWing(NavigationVehicleStateSnapshot vehicle,
                                    NavigationProfileDefinition.PathEntry path,
                                    boolean transitioned,
                                    FixedWingGuidance.Settings settings) {
        // Leaving the touchdown leg drops any landing state, so a later return rebuilds the
        // approach.
        if (!automaticLandingPath(settings, path)) {
            fixedWingLanding = null;
            return null;
        }

        double cruiseSpeed = fixedWingCruiseSpeed(path, settings);
        // Landing speed is the cruise speed capped at the larger of 1.05 × VR and the maneuver
        // speed limit.
        cruiseSpeed = Math.min(
            cruiseSpeed,
            Math.max(settings.performance().vr() * 1.05, settings.maneuver().speedLimit())
        );

        if (fixedWingLanding == null) {
            fixedWingLanding = new FixedWingLandingApproach();
        }

        Vector3d position = position(vehicle);
        Vector3d nose = orientation(vehicle).transform(forwardVector(bodyForward));
        Vector3d touchdown = waypoint(path);
        Vector3d parking = waypoint(route.paths().getLast());
        // The approach helper plans toward the touchdown waypoint, with the final waypoint as the
        // parking target.
        FixedWingLandingApproach.Output landing = fixedWingLanding.update(
            settings,
            vehicle,
            nose,
            touchdown,
            parking,
            cruiseSpeed,
            constants.captureRadius(),
            constants.maximumBrakingDeceleration()
        );
        flightEvents = new FlightEvents(
            flightEvents.takeoffComplete(),
            fixedWingLanding.approachStarted(),
            landing.touchdown()
        );
        // On touchdown the follower advances to the parking waypoint and resolves the route again.
        // It starts a ground roll seeded with the landing velocity, and its time falls back to
        // sampled nanoseconds when physics time is negative. The roll's first output is returned
        // on this same tick.
        if (landing.touchdown()) {
            segmentStart = touchdown;
            waypointIndex++;
            entryOrigins.enter(waypointIndex, vehicle);
            route = entryOrigins.resolve(inputRoute, vehicle);
            fixedWingGroundRoll = new FixedWingGroundRoll(
                touchdown,
                parking,
                nose,
                new Vector3d(landing.path()).mul(landing.speed()),
                vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0e-9
            );
            manualSelectionPending = false;
            resetBrakingEnvelope();
            arrivalDwellTicks = 0;
            return groundRollTarget(vehicle, route.paths().get(waypointIndex), true, settings);
        }
        Vector3d touchdownNose = landing.nose();
        FixedWingGuidance.OrbitFeedForward turn = landing.turn();
        NavigationControlCommand.Direction rawDirection;
        try {
            rawDirection = new NavigationControlCommand.Direction(
                true,
                touchdownNose.x,
                touchdownNose.y,
                touchdownNose.z,
                path.angularVelocityThrottle() / 15.0,
                landing.groundRoll(),
                landing.bank(),
                turn.turnRateWorldY(),
                turn.bankRadians(),
                landing.groundRoll(),
                fixedWingLanding.protectLandingAttitude()
            );
        } catch (InvalidFlightDirectionException failure) {
            // The failure is enriched with the waypoint, targets, settings and landing state
            // before it is thrown again, so that an invalid direction can be traced to its inputs.
            throw failure.at("source=landingFixedWing waypoint=" + waypointIndex
                + " touchdown=" + touchdown
                + " parking=" + parking
                + " settings=" + settings
                + " proposed=" + landing
                + " previousDirection=" + lastDirectionWorld
                + " vehicle=" + vehicle
                + " landing=" + fixedWingLanding.telemetry());
        }
        boolean enduranceProfile = fixedWingLanding.usesWorldVelocityTarget();
        Vector3d desiredWorld = new Vector3d(landing.path()).mul(landing.speed());
        // When the helper asks for a world-velocity target, the landing path velocity is rotated
        // into the body frame. Otherwise speed is commanded along the body forward axis only.
        Vector3d desiredBody = enduranceProfile
            ? vehicle.worldToBody(desiredWorld.x, desiredWorld.y, desiredWorld.z)
            : forwardVector(bodyForward).mul(landing.speed());
        lastDirectionWorld.set(touchdownNose);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        // A pending manual selection is reported as a transition here as well, because this branch
        // can return before the general path consumes it.
        transitioned |= manualSelectionPending;
        manualSelectionPending = false;
        return new Output(
            desiredBody.x, desiredBody.y, desiredBody.z,
            0.0, 0.0, 0.0,
            waypointIndex,
            false,
            transitioned,
            false,
            false,
            false,
            false,
            false,
            false,
            flightAttitude(vehicle, rawDirection).settled(),
            false,
            position.distance(touchdown),
            Math.max(0.0, fixedWingForwardSpeed(vehicle)),
            constants.maximumBrakingDeceleration(),
            0.0,
            0.0,
            false,
            landing.speed(),
            0,
            rawDirection
        );
    }


    private Output groundRollTarget(NavigationVehicleStateSnapshot vehicle,
                                    NavigationProfileDefinition.PathEntry path,
                                    boolean transitioned,
                                    FixedWingGuidance.Settings settings) {
        // A ground roll belongs only to the final waypoint of an APPROACH_LANDING route that is
        // not an orbit. Anywhere else it is discarded.
        if (waypointIndex != route.paths().size() - 1
            || route.endBehavior() != NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
            || path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset) {
            fixedWingGroundRoll = null;
            return null;
        }
        // Unready performance data or a non-flight-terminal path ends the check without clearing
        // an existing roll.
        if (!settings.performance().ready()
            || path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
            return null;
        }

        double cruiseSpeed = directionPreservingTarget(
            forwardVector(bodyForward),
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z(),
            path.linearVelocityThrottle(),
            1.0
        ).length();
        Vector3d position = position(vehicle);
        Vector3d target = waypoint(path);
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        Vector3d nose = orientation(vehicle).transform(forwardVector(bodyForward));
        // If an existing roll can no longer continue, it is dropped. With an approach height and a
        // touchdown waypoint, a go-around toward its last target follows. Otherwise control falls
        // through and a new roll may start.
        if (fixedWingGroundRoll != null
            && !fixedWingGroundRoll.canContinue(vehicle, constants.captureRadius(), nose)) {
            Vector3d lastTarget = fixedWingGroundRoll.worldTarget();
            String failureReason = fixedWingGroundRoll.continuationFailure();
            fixedWingGroundRoll = null;
            resetBrakingEnvelope();
            if (settings.approachHeight() > 0 && waypointIndex > 0) {
                return recoverLandingRoll(
                    vehicle,
                    settings,
                    lastTarget == null ? velocity : lastTarget,
                    nose,
                    failureReason);
            }
        }
        if (fixedWingGroundRoll == null) {
            // The touchdown point is the previous waypoint. At index 0 the current position stands
            // in for it.
            Vector3d touchdown = waypointIndex > 0
                ? waypoint(route.paths().get(waypointIndex - 1))
                : position;
            boolean parked = position.distance(target) <= FIXED_WING_PARKING_RADIUS
                && Math.abs(position.y - touchdown.y) <= constants.captureRadius()
                && vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();
            boolean airborneRoll = waypointIndex > 0
                && FixedWingGroundRoll.canEnter(
                    touchdown,
                    target,
                    position,
                    nose,
                    velocity,
                    constants.captureRadius());
            Vector3d up = orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0));
            // A new roll needs the vehicle parked or able to enter from the air, and wings within
            // 20 degrees of level. An airborne vehicle more than 0.75 off the touchdown height, or
            // sinking or rising faster than 2, starts a go-around instead of silently giving up.
            if ((!parked && !airborneRoll) || up.y < Math.cos(Math.toRadians(20.0))) {
                if (settings.approachHeight() > 0
                    && waypointIndex > 0
                    && (Math.abs(position.y - touchdown.y) > 0.75 || Math.abs(velocity.y) > 2.0)) {
                    return recoverLandingRoll(vehicle, settings, velocity, nose);
                }
                return null;
            }
            // With an approach configured, the roll starts at the measured forward ground speed,
            // but at least min(2, cruise speed). Without an approach, the simpler constructor is
            // used.
            fixedWingGroundRoll = settings.approachHeight() > 0
                ? new FixedWingGroundRoll(
                    touchdown,
                    target,
                    nose,
                    Math.max(Math.max(0.0, velocity.dot(nose)), Math.min(2.0, cruiseSpeed)))
                : new FixedWingGroundRoll(touchdown, target, nose);
        }

        // A ground roll marks cruise as entered and clears takeoff, launch, speed-recovery and
        // orbit state, so the airborne branches do not take over again. Landing state is kept only
        // when an approach height exists.
        fixedWingCruiseEntered = true;
        fixedWingTakeoffClimbing = false;
        if (settings.approachHeight() <= 0) {
            fixedWingLanding = null;
        }
        fixedWingLaunchHeading = null;
        fixedWingSpeedRecovering = false;
        fixedWingOrbitEntry = null;
        fixedWingOrbitSpeed = null;
        fixedWingOrbitTransition = null;
        orbitTelemetry = null;
        // The reference direction for the roll is the horizontal touchdown-to-target leg. It falls
        // back to the nose heading, then to -Z, when that leg or the nose has no horizontal
        // length.
        Vector3d segmentDirection = waypointIndex > 0
            ? new Vector3d(target).sub(waypoint(route.paths().get(waypointIndex - 1)))
            : new Vector3d(nose);
        segmentDirection.y = 0.0;
        if (segmentDirection.lengthSquared() < 1.0e-9) {
            segmentDirection.set(nose.x, 0.0, nose.z);
        }
        if (segmentDirection.lengthSquared() < 1.0e-9) {
            segmentDirection.set(0.0, 0.0, -1.0);
        }
        segmentDirection.normalize();
        // The first direction is used only to judge attitude settling for the roll update. The
        // corrected direction returned by the update is what gets commanded.
        Vector3d direction = fixedWingGroundRoll.direction(vehicle, constants);
        NavigationControlCommand.Direction landingDirection =
            landingRollDirection(fixedWingGroundRoll, direction, path, settings, vehicle);
        double rawSpeedGain = directionalProportionalGain(
            forwardVector(bodyForward),
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z());
        FixedWingGroundRoll.Plan rawOutput = fixedWingGroundRoll.update(
            vehicle,
            cruiseSpeed,
            rawSpeedGain,
            constants,
            flightAttitude(vehicle, landingDirection).settled(),
            settings,
            nose);
        // The update can itself detect a continuation failure. Then the roll is dropped and a
        // go-around is flown on this same tick.
        if (!"none".equals(fixedWingGroundRoll.continuationFailure())) {
            Vector3d lastTarget = fixedWingGroundRoll.worldTarget();
            String failureReason = fixedWingGroundRoll.continuationFailure();
            fixedWingGroundRoll = null;
            return recoverLandingRoll(vehicle, settings, lastTarget == null ? velocity : lastTarget, nose, failureReason);
        }
        Vector3d correctedDirection = rawOutput.direction();
        NavigationControlCommand.Direction rawDirection =
            landingRollDirection(fixedWingGroundRoll, correctedDirection, path, settings, vehicle)
                .withGroundLowSpeed(fixedWingGroundRoll.lowSpeed());
        Vector3d desired = vehicle.worldToBody(
            rawOutput.worldVelocity().x,
            rawOutput.worldVelocity().y,
            rawOutput.worldVelocity().z
        );

        lastDirectionWorld.set(rawDirection.x(), rawDirection.y(), rawDirection.z());
        // The roll's braking state is copied into the braking envelope, so Progress and the Output
        // fields reflect it.
        if (rawOutput.braking()) {
            brakingActive = true;
            brakingTargetWorld.set(target);
            minimumBrakingDistance = rawOutput.distance();
            brakingTargetSpeedLimit = rawOutput.speed();
        } else {
            resetBrakingEnvelope();
        }
        arrivalDwellTicks = rawOutput.dwellTicks();
        transitioned |= manualSelectionPending;
        manualSelectionPending = false;
        return new Output(
            desired.x, desired.y, desired.z,
            0.0, 0.0, 0.0,
            waypointIndex,
            true,
            transitioned,
            rawOutput.positionReached() && rawOutput.speedReached() && rawOutput.settled(),
            rawOutput.complete(),
            false,
            false,
            rawOutput.positionReached(),
            rawOutput.speedReached(),
            rawOutput.settled(),
            rawOutput.positionReached() && rawOutput.speedReached(),
            rawOutput.distance(),
            rawOutput.approachSpeed(),
            rawOutput.deceleration(),
            rawOutput.responseDistance(),
            rawOutput.stoppingDistance(),
            rawOutput.braking(),
            rawOutput.speed(),
            rawOutput.dwellTicks(),
            rawDirection
        );
    }


    private NavigationControlCommand.Direction landingRollDirection(
        FixedWingGroundRoll roll,
        Vector3d direction,
        NavigationProfileDefinition.PathEntry path,
        FixedWingGuidance.Settings settings,
        NavigationVehicleStateSnapshot vehicle
    ) {
        // When the roll needs landing support, the nose is pitched by the configured landing pitch
        // and the bank limit follows forward speed. Otherwise a level direction with zero bank is
        // commanded.
        if (roll.landingSupportRequired()) {
            FixedWingLandingPitch pitch = new FixedWingLandingPitch(settings.landingPitchDegrees());
            Vector3d rollNose = pitch.apply(direction);
            return new NavigationControlCommand.Direction(
                true,
                rollNose.x,
                rollNose.y,
                rollNose.z,
                path.angularVelocityThrottle() / 15.0,
                true,
                Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                    settings,
                    Math.max(0.0, fixedWingForwardSpeed(vehicle)))),
                0.0,
                0.0,
                false,
                true
            );
        }
        return new NavigationControlCommand.Direction(
            true,
            direction.x,
            0.0,
            direction.z,
            path.angularVelocityThrottle() / 15.0,
            true,
            0.0,
            0.0,
            0.0,
            true);
    }


    private Output recoverLandingRoll(
        NavigationVehicleStateSnapshot vehicle,
        FixedWingGuidance.Settings settings,
        Vector3d lastTarget,
        Vector3d nose
    ) {
        // Go-around with the default reason, used when an airborne vehicle is found where a roll
        // was expected.
        return recoverLandingRoll(vehicle, settings, lastTarget, nose, "rollout_airborne");
    }


    private Output recoverLandingRoll(
        NavigationVehicleStateSnapshot vehicle,
        FixedWingGuidance.Settings settings,
        Vector3d lastTarget,
        Vector3d nose,
        String failureReason
    ) {
        // The parking target is captured before the index steps back to the touchdown waypoint.
        // After that, waypointIndex refers to the touchdown leg, and automatic landing runs again
        // there.
        Vector3d landingTarget = waypoint(route.paths().get(waypointIndex));
        waypointIndex--;
        arrivalDwellTicks = 0;
        fixedWingApproach = null;
        resetBrakingEnvelope();
        // If no landing helper survived, one is created and primed with a single update, so that
        // resumeGoAround has planned geometry to work from.
        if (fixedWingLanding == null) {
            fixedWingLanding = new FixedWingLandingApproach();
            fixedWingLanding.update(
                settings,
                vehicle,
                nose,
                waypoint(route.paths().get(waypointIndex)),
                landingTarget,
                fixedWingCruiseSpeed(route.paths().get(waypointIndex), settings),
                constants.captureRadius(),
                constants.maximumBrakingDeceleration()
            );
        }
        fixedWingLanding.resumeGoAround(lastTarget, new Vector3d(lastDirectionWorld), vehicle, failureReason);
        // The landing branch then produces this tick's output and reports it as a transition.
        return landingFixedWing(vehicle, route.paths().get(waypointIndex), true, settings);
    }


    /**
     * Fixed-wing cruise. Ground roll and landing take priority. The rest chooses between speed
     * recovery, orbit tracking with an optional fly-out exit point, and a point-to-point approach,
     * then shapes the nose through the orbit transition or approach references.
     */
    private Output updateFixedWing(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            boolean advanced,
            FixedWingGuidance.Settings settings
    ) {
        Output groundRoll = groundRollTarget(vehicle, path, advanced, settings);
        if (groundRoll != null) {
            return groundRoll;
        }
        Output landing = landingFixedWing(vehicle, path, advanced, settings);
        if (landing != null) {
            return landing;
        }
        double speed = fixedWingCruiseSpeed(path, settings);
        double requestedSpeed = speed;
        Vector3d bodyForwardVector = NavigationRouteFollower.forwardVector(bodyForward);
        Vector3d position = NavigationRouteFollower.position(vehicle);
        Vector3d forward = NavigationRouteFollower.orientation(vehicle)
                .transform(new Vector3d(bodyForwardVector));
        double actualForward = fixedWingForwardSpeed(vehicle);
        Vector3d center = NavigationRouteFollower.waypoint(path);
        boolean orbit = path.flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset;
        boolean finalWaypoint = waypointIndex == route.paths().size() - 1;
        double distance = position.distance(center);
        // Orbit centres are never reached. Other waypoints use the swept-segment capture test.
        boolean reached = !orbit && fixedWingCaptured(position, center);
        boolean release = finalWaypoint && reached
                && route.endBehavior()
                == NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL;
        FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
        Vector3d worldVelocity = new Vector3d(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
        );
        // The bank limit uses horizontal ground speed when flying a non-direct orbit. Otherwise it
        // uses forward speed, clamped to the range from 0 to cruise speed.
        double bankLimit = Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                settings,
                orbit && settings.directOrbit() == null
                        ? Math.hypot(worldVelocity.x, worldVelocity.z)
                        : Math.min(speed, Math.max(0.0, actualForward))
        ));
        double geometryBank = orbit && settings.directOrbit() == null
                ? settings.bankDegrees() : bankLimit;
        // While a follow plan waits, the orbit bank is additionally capped by the speed-based
        // limit.
        if (fixedWingFollowPlan != null && fixedWingFollowPlan.waiting()) {
            geometryBank = Math.min(geometryBank, bankLimit);
        }
        // Hysteresis: recovery starts below 0.95 × VR and ends only above 0.99 × VR. With VR 25 it
        // starts below 23.75 and ends at 24.75. An airspeed-limited vehicle stays in recovery
        // regardless.
        fixedWingSpeedRecovering = fixedWingAirspeedLimited
                || actualForward
                < settings.performance().vr()
                * (fixedWingSpeedRecovering ? 0.99 : 0.95);
        // Orbit tracking covers orbit presets, and a final waypoint of a route that does not
        // release control once it is held or reached.
        boolean orbitTracking = orbit || finalWaypoint
                && !route.endBehavior().releasesControl() && (holding || reached);
        if (FixedWingSegmentSpeed.configuredCreative(settings)
                && (orbitTracking || fixedWingSpeedRecovering)) {
            double time = vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds()
                    : vehicle.sampledNanos() * 1.0e-9;
            speed = fixedWingCreativeOrbitSpeed.update(
                    settings,
                    Math.max(0.0, actualForward),
                    speed,
                    time
            );
        }
        // The orbit transition lives only while tracking an orbit outside speed recovery. Recovery
        // drops it together with the entry and speed helpers, so a later orbit enters fresh.
        if (orbitTracking && !fixedWingSpeedRecovering) {
            if (fixedWingOrbitTransition == null) {
                fixedWingOrbitTransition = new FixedWingOrbitTransition();
            }
            fixedWingOrbitTransition.advance(
                    vehicle.physicsTimeSeconds(),
                    vehicle.sampledNanos(),
                    center,
                    waypointIndex,
                    constants.arrivalPositionTolerance()
            );
        } else {
            fixedWingOrbitTransition = null;
            fixedWingOrbitEntry = null;
            fixedWingOrbitSpeed = null;
        }
        FixedWingGuidance.Settings guidanceSettings = settings.withLimits(
                orbitTracking && !fixedWingSpeedRecovering ? geometryBank : bankLimit,
                settings.climbDegrees()
        );
        FixedWingGuidance.Target guidance;
        // Speed recovery aims 3 seconds of travel ahead along the horizontal nose heading. The aim
        // height is held at or below both the current altitude and the waypoint, so the vehicle
        // does not climb while slow.
        if (fixedWingSpeedRecovering) {
            Vector3d aim = new Vector3d(forward);
            aim.y = 0.0;
            if (aim.lengthSquared() < 1.0e-9) {
                aim.set(0.0, 0.0, -1.0);
            } else {
                aim.normalize();
            }
            aim.mul(speed * 3.0).add(position);
            aim.y = Math.min(position.y, center.y);
            guidance = FixedWingGuidance.toward(
                    settings,
                    position,
                    forward,
                    aim,
                    speed,
                    actualForward
            );
        } else if (orbitTracking) {
            fixedWingApproach = null;
            if (!orbit || settings.directOrbit() != null) {
                fixedWingOrbitSpeed = null;
            }
            // A non-orbit final waypoint becomes a holding circle.
            if (!orbit) {
                holding = true;
            }
            // Default radius without an orbit preset: a direct orbit uses max(1, captureRadius,
            // speed), and otherwise the turn radius at the current speed is used.
            double radius = settings.directOrbit() != null
                    ? Math.max(1.0, Math.max(constants.captureRadius(), speed))
                    : FixedWingGuidance.turnRadius(guidanceSettings, speed);
            boolean clockwise = true;
            if (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset circle) {
                if (Math.abs(circle.normalY()) < 0.999) {
                    throw new IllegalArgumentException("fixed_wing_requires_horizontal_orbit");
                }
                radius = circle.radius();
                // The orbit direction is read relative to the normal's sign. CLOCKWISE with
                // normalY of +1 gives true, but with normalY of -1 it gives false.
                clockwise = (circle.direction()
                        == NavigationProfileDefinition.OrbitDirection.CLOCKWISE)
                        == (circle.normalY() > 0.0);
                if (settings.directOrbit() == null) {
                    if (fixedWingOrbitSpeed == null) {
                        fixedWingOrbitSpeed = new FixedWingOrbitSpeed();
                    }
                    // Without a direct orbit, speed becomes the orbit speed helper's planning
                    // speed, floored at min(requested speed, 1.05 × VR).
                    speed = Math.max(
                            Math.min(
                                    requestedSpeed,
                                    settings.performance().vr() * 1.05
                            ),
                            fixedWingOrbitSpeed.planningSpeed(
                                    requestedSpeed,
                                    Math.max(0.0, actualForward)
                            )
                    );
                }
            }
            double horizontalDistance = Math.hypot(position.x - center.x, position.z - center.z);
            // On a new orbit waypoint, a vehicle inside 80 percent of the radius first flies
            // outward. The exit point lies 2 × max(radius, turn radius) ahead: radius 100 starting
            // 50 from the centre gives an exit 200 ahead, at the centre's height.
            if (fixedWingExitWaypoint != waypointIndex) {
                fixedWingOrbitEntry = null;
                fixedWingExitWaypoint = waypointIndex;
                if (horizontalDistance < radius * 0.8) {
                    Vector3d exitDirection = new Vector3d(forward);
                    exitDirection.y = 0.0;
                    if (exitDirection.lengthSquared() < 1.0e-9) {
                        exitDirection.set(0.0, 0.0, -1.0);
                    } else {
                        exitDirection.normalize();
                    }
                    fixedWingExitPoint = new Vector3d(position).fma(
                            2.0 * Math.max(
                                    radius,
                                    FixedWingGuidance.turnRadius(guidanceSettings, speed)
                            ),
                            exitDirection
                    );
                    fixedWingExitPoint.y = center.y;
                } else {
                    fixedWingExitPoint = null;
                }
            }
            // The exit point counts as reached within 2 seconds of travel, after which orbit entry
            // begins.
            if (fixedWingExitPoint != null
                    && Math.hypot(
                    position.x - fixedWingExitPoint.x,
                    position.z - fixedWingExitPoint.z
            ) < speed * 2.0) {
                fixedWingExitPoint = null;
            }
            if (fixedWingExitPoint == null) {
                if (fixedWingOrbitEntry == null) {
                    fixedWingOrbitEntry = new FixedWingOrbitEntry();
                }
                fixedWingOrbitEntry.angularRate(NavigationRouteFollower.orientation(vehicle)
                        .transform(new Vector3d(
                                vehicle.bodyAngularVelocityX(),
                                vehicle.bodyAngularVelocityY(),
                                vehicle.bodyAngularVelocityZ()
                        )).y);
                // With no orbit speed helper, the arrival speed is NaN.
                double arrivalSpeed = fixedWingOrbitSpeed == null ? Double.NaN
                        : fixedWingOrbitSpeed.arrivalSpeed(
                        guidanceSettings,
                        radius,
                        requestedSpeed,
                        fixedWingOrbitEntry.entryRecovery(guidanceSettings)
                );
                // The highest cruise the maneuver limits can sustain: the requested speed capped
                // by the larger of 1.05 × VR and the maneuver speed limit.
                double reachableCruise = Math.max(
                        Math.min(requestedSpeed, settings.performance().vr() * 1.05),
                        Math.min(requestedSpeed, settings.maneuver().speedLimit())
                );
                fixedWingOrbitEntry.acceptedReference(
                        fixedWingOrbitTransition.acceptedReference()
                );
                FixedWingOrbitEntry.Output entry = fixedWingOrbitEntry.update(
                        guidanceSettings,
                        position,
                        forward,
                        worldVelocity,
                        center,
                        radius,
                        clockwise,
                        speed,
                        actualForward,
                        vehicle.physicsTimeSeconds(),
                        vehicle.sampledNanos(),
                        arrivalSpeed,
                        reachableCruise,
                        constants.maximumBrakingDeceleration()
                );
                guidance = entry.target();
                turn = fixedWingOrbitTransition.feedForward(
                        entry.turn(),
                        guidanceSettings,
                        Math.hypot(worldVelocity.x, worldVelocity.z)
                );
            } else {
                guidance = FixedWingGuidance.toward(
                        guidanceSettings,
                        position,
                        forward,
                        fixedWingExitPoint,
                        speed,
                        actualForward
                );
                if (fixedWingFollowPlan == null || !fixedWingFollowPlan.waiting()) {
                    fixedWingOrbitTransition.resetTurn();
                }
            }
            if (fixedWingOrbitSpeed != null) {
                // Straight distance left before the turn. It is zero while heading to the exit
                // point, because the orbit entry has not started.
                double straight = fixedWingExitPoint != null ? 0.0
                        : fixedWingOrbitEntry.straightRemaining(
                        position,
                        forward,
                        worldVelocity
                );
                speed = fixedWingOrbitSpeed.update(
                        guidanceSettings,
                        radius,
                        requestedSpeed,
                        Math.max(0.0, actualForward),
                        vehicle.physicsTimeSeconds(),
                        vehicle.sampledNanos(),
                        constants.maximumBrakingDeceleration(),
                        straight,
                        fixedWingOrbitEntry != null
                                && fixedWingOrbitEntry.retainSpeed(),
                        fixedWingOrbitEntry == null
                                ? FixedWingOrbitHold.Recovery.NONE
                                : fixedWingOrbitEntry.recovery(),
                        fixedWingOrbitEntry != null
                                && fixedWingOrbitEntry.entryRecovery(guidanceSettings)
                );
                // The guidance target keeps its direction and radius but takes the speed chosen by
                // the orbit speed helper.
                guidance = new FixedWingGuidance.Target(
                        guidance.direction(),
                        speed,
                        guidance.radius(),
                        guidance.radiusLimited()
                );
            }
            double tangentSpeed = FixedWingGuidance.orbitTangentSpeed(
                    position,
                    worldVelocity,
                    center,
                    clockwise
            );
            // Circle error combines the horizontal radius error and the height error. For example,
            // a radius off by 3 and height off by 4 give 5.
            double circleError = Math.hypot(horizontalDistance - radius, position.y - center.y);
            double feasibleSpeed = fixedWingOrbitSpeed == null ? speed
                    : fixedWingOrbitSpeed.selected();
            orbitTelemetry = new OrbitTelemetry(
                    radius,
                    horizontalDistance,
                    circleError,
                    requestedSpeed,
                    Double.MAX_VALUE,
                    feasibleSpeed,
                    speed,
                    tangentSpeed,
                    speed,
                    guidance.radiusLimited() ? "fixed_wing_radius_limited" : "fixed_wing_forward_flight",
                    speed,
                    speed * speed / guidance.radius(),
                    circleError,
                    speed + 1.0e-6 < requestedSpeed,
                    false,
                    0.0,
                    0.0,
                    fixedWingExitPoint != null || fixedWingOrbitEntry != null
                            && !fixedWingOrbitEntry.stage().equals("orbit")
                            || circleError > constants.captureRadius(),
                    guidance.radius()
            );
        } else {
            // One approach helper per waypoint, rebuilt when the index changes.
            if (fixedWingApproach == null
                    || fixedWingApproachWaypoint != waypointIndex) {
                fixedWingApproach = new FixedWingApproach();
                fixedWingApproachWaypoint = waypointIndex;
            }
            // Braking deceleration for the approach is limited to the range 0.1 to 1, whatever the
            // configured maximum.
            double braking = Math.max(
                    0.1,
                    Math.min(1.0, constants.maximumBrakingDeceleration())
            );
            double arrivalLimit = speed;
            // On the waypoint just before the touchdown leg, arrival speed is limited so that the
            // landing can be flown from it. The landing request is the next path's throttled
            // speed, floored at 1.05 × VR and capped at cruise.
            if (settings.approachHeight() > 0
                    && route.endBehavior()
                    == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                    && waypointIndex == route.paths().size() - 3 && !(route.paths()
                            .get(waypointIndex + 1).flightPreset()
                    instanceof NavigationProfileDefinition.OrbitFlightPreset)
                    && !route.paths().getLast().flightPreset().indefinite()) {
                Vector3d incoming = new Vector3d(center).sub(position);
                incoming.y = 0.0;
                if (incoming.lengthSquared() > 1.0e-6) {
                    incoming.normalize();
                    double landingRequest = Math.min(
                            speed,
                            Math.max(
                                    settings.performance().vr() * 1.05,
                                    NavigationRouteFollower.directionPreservingTarget(
                                            bodyForwardVector,
                                            linearSettings.x(),
                                            linearSettings.y(),
                                            linearSettings.z(),
                                            route.paths().get(waypointIndex + 1)
                                                    .linearVelocityThrottle(),
                                            1.0
                                    ).length()
                            )
                    );
                    arrivalLimit = fixedWingApproach.arrivalSpeed(
                            settings,
                            center,
                            incoming,
                            NavigationRouteFollower.waypoint(route.paths().get(waypointIndex + 1)),
                            NavigationRouteFollower.waypoint(route.paths().getLast()),
                            landingRequest,
                            braking
                    );
                }
            }
            fixedWingApproach.motion(
                    worldVelocity,
                    FixedWingLandingApproach.headingRate(vehicle, forward)
            );
            // Time falls back to sampled nanoseconds when physics time is negative, as elsewhere
            // in this class.
            speed = fixedWingApproach.speed(
                    guidanceSettings,
                    position,
                    forward,
                    center,
                    Math.hypot(worldVelocity.x, worldVelocity.z),
                    speed,
                    arrivalLimit,
                    braking,
                    vehicle.physicsTimeSeconds() >= 0.0
                            ? vehicle.physicsTimeSeconds()
                            : vehicle.sampledNanos() * 1.0e-9
            );
            Vector3d aim = fixedWingApproach.aim(
                    guidanceSettings,
                    position,
                    forward,
                    center,
                    speed,
                    constants.captureRadius(),
                    actualForward
            );
            guidance = FixedWingGuidance.toward(
                    guidanceSettings,
                    position,
                    forward,
                    aim,
                    speed,
                    actualForward
            );
            turn = fixedWingApproach.turn();
        }
        // Flight-path feedback is skipped during speed recovery, where the raw guidance direction
        // is flown.
        Vector3d nose = fixedWingSpeedRecovering ? guidance.direction()
                : FixedWingGuidance.flightPathFeedback(
                        settings,
                        guidance.direction(),
                        forward,
                        worldVelocity,
                        actualForward
                );
        if (orbitTracking && !fixedWingSpeedRecovering && fixedWingOrbitTransition != null) {
            // The transition blends the guidance nose and turn into a continuous reference.
            // continuingTurn holds the turn when the entry helper reports one already underway.
            fixedWingOrbitTransition.entryHandoff(
                    fixedWingOrbitEntry != null
                            && fixedWingOrbitEntry.referenceHandoff()
            );
            FixedWingOrbitTransition.Reference reference =
                    fixedWingOrbitTransition.reference(
                            guidanceSettings,
                            forward,
                            nose,
                            Math.max(
                                    1.0,
                                    Math.max(
                                            speed,
                                            Math.hypot(worldVelocity.x, worldVelocity.z)
                                    )
                            ),
                            turn,
                            fixedWingExitPoint == null
                                    && fixedWingOrbitEntry != null
                                    && fixedWingOrbitEntry.continuingTurn()
                    );
            nose = reference.nose();
            turn = reference.turn();
        }
        // On non-orbit legs the approach reference shapes the nose, or is reset while recovering
        // speed so that it restarts cleanly afterward.
        if (!(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset)
                && fixedWingApproach != null) {
            if (fixedWingSpeedRecovering) {
                fixedWingApproach.resetReference();
            } else {
                nose = fixedWingApproach.reference(
                        guidanceSettings,
                        forward,
                        nose,
                        speed
                );
                turn = fixedWingApproach.turn();
            }
        }
        lastDirectionWorld.set(nose);
        NavigationControlCommand.Direction target = new NavigationControlCommand.Direction(
                true,
                nose.x,
                nose.y,
                nose.z,
                path.angularVelocityThrottle() / 15.0,
                false,
                bankLimit,
                turn.turnRateWorldY(),
                turn.bankRadians()
        ).withManeuverRecovery(
                settings.directOrbit() == null
                        && (fixedWingOrbitSpeed == null
                        || !fixedWingOrbitSpeed.probing()
                        || fixedWingOrbitSpeed.coordinated())
        ).withOrbitProbe(
                settings.directOrbit() == null
                        && orbitTracking && fixedWingOrbitSpeed != null
                        ? fixedWingOrbitSpeed.orbitProbe()
                        : FixedWingExecutionBudget.OrbitProbe.NONE
        ).withEntryRecovery(
                settings.demand() != null
                        && settings.directOrbit() == null && orbitTracking
                        && !"fallback".equals(settings.maneuver().source())
                        && !"model_no_fresh_thrust".equals(settings.maneuver().source())
                        && fixedWingOrbitEntry != null
                        && fixedWingOrbitEntry.entryRecovery(guidanceSettings)
        );
        // Fixed-wing cruise commands speed only along the body forward axis. Steering comes from
        // the flight direction.
        Vector3d velocity = new Vector3d(bodyForwardVector).mul(speed);
        resetBrakingEnvelope();
        return new Output(
                velocity.x,
                velocity.y,
                velocity.z,
                0.0,
                0.0,
                0.0,
                waypointIndex,
                finalWaypoint,
                advanced,
                release,
                release,
                holding,
                false,
                reached,
                false,
                flightAttitude(vehicle, target).settled(),
                release,
                distance,
                Math.max(0.0, actualForward),
                constants.maximumBrakingDeceleration(),
                0.0,
                0.0,
                false,
                speed,
                0,
                target
        );
    }


    public NavigationProfileDefinition.WaypointRoute resolvedRoute() {
        return route;
    }


    public int waypointIndex() {
        return waypointIndex;
    }


    public boolean holding() {
        return holding;
    }


    public OrbitTelemetry orbitTelemetry() {
        return orbitTelemetry;
    }


    /**
     * Jumps to any waypoint. It clears every guidance helper, resolves the route again from the
     * new entry, starts a new leg from the current position and sets the pending flag. The next
     * update then skips automatic advance and reports a transition.
     */
    public void selectWaypoint(
            int index,
            NavigationVehicleStateSnapshot vehicle
    ) {
        Objects.requireNonNull(vehicle, "vehicle");
        if (index < 0 || index >= route.paths().size() || !vehicle.available()) {
            throw new IllegalArgumentException("invalid_waypoint_selection");
        }
        fixedWingGroundRoll = null;
        fixedWingLanding = null;
        fixedWingApproach = null;
        fixedWingPreviousPosition = null;
        fixedWingCaptureStart = null;
        fixedWingOrbitTransition = null;
        fixedWingOrbitEntry = null;
        fixedWingOrbitSpeed = null;
        clearFixedWingFollow();
        followGuidance = null;
        followOutput = null;
        smoothGuidance = null;
        smoothOutput = null;
        waypointIndex = index;
        entryOrigins.enter(index, vehicle);
        route = entryOrigins.resolve(inputRoute, vehicle);
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        segmentStart = position(vehicle);
        lastDirectionWorld = waypoint(route.paths().get(index))
                .sub(segmentStart);
        if (lastDirectionWorld.lengthSquared() > 1.0e-18) {
            lastDirectionWorld.normalize();
        }
        resetBrakingEnvelope();
        arrivalDwellTicks = 0;
        holding = false;
        orbitProgress = null;
        manualSelectionPending = true;
    }


    public void resumeFinalHold(NavigationVehicleStateSnapshot vehicle) {
        // Only routes that hold at their end can be resumed into a hold.
        if (route.endBehavior().releasesControl()
                || route.paths().getLast().flightPreset().indefinite()) {
            throw new IllegalArgumentException("not_a_completed_hold_route");
        }
        selectWaypoint(route.paths().size() - 1, vehicle);
        // Holding is set after selectWaypoint, which clears it, and the dwell count is set to
        // full, so the next update reports the hold as already complete.
        holding = true;
        arrivalDwellTicks = constants.dwellTicks();
    }


    /**
     * Updates smooth-direct guidance for one path. It supplies time, the largest speed the axis
     * limits allow, the throttled forward speed, the capture radius and optional turn limits.
     */
    private void updateSmooth(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            NavigationProfileDefinition.SmoothDirectFlightPreset preset
    ) {
        if (smoothGuidance == null) {
            smoothGuidance = new SmoothDirectGuidance();
        }
        // Time source priority: the caller's observation time, then non-negative physics time,
        // then sampled nanoseconds.
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0
                ? vehicle.physicsTimeSeconds()
                : vehicle.sampledNanos() * 1.0e-9;
        // Largest speed when every axis runs at its larger limit, scaled by throttle/15. Limits of
        // 10, 5 and 10 at throttle 15 give sqrt(100 + 25 + 100) = 15.
        double maximum = Math.sqrt(
                Math.pow(Math.max(
                                linearSettings.x().positiveLimit(),
                                linearSettings.x().negativeLimit()
                        ), 2.0)
                        + Math.pow(Math.max(
                        linearSettings.y().positiveLimit(),
                        linearSettings.y().negativeLimit()
                ), 2.0)
                        + Math.pow(Math.max(
                        linearSettings.z().positiveLimit(),
                        linearSettings.z().negativeLimit()
                ), 2.0)
        ) * path.linearVelocityThrottle() / 15.0;
        // Turn limits exist only for flight-terminal paths after withFlightTerminalSettings has
        // supplied settings.
        FollowHeadingGuidance.Limits limits = flightTerminalSettings == null
                || path.attitudeControl()
                != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                ? null
                : new FollowHeadingGuidance.Limits(
                flightTerminalSettings,
                NavigationRouteFollower.orientation(vehicle),
                path.angularVelocityThrottle() / 15.0,
                NavigationRouteFollower.orientation(vehicle)
                        .transform(new Vector3d(
                                vehicle.bodyAngularVelocityX(),
                                vehicle.bodyAngularVelocityY(),
                                vehicle.bodyAngularVelocityZ()
                        ))
        );
        smoothOutput = smoothGuidance.update(
                NavigationRouteFollower.waypoint(path),
                preset.cruiseAltitude(),
                NavigationRouteFollower.position(vehicle),
                new Vector3d(
                        vehicle.worldVelocityX(),
                        vehicle.worldVelocityY(),
                        vehicle.worldVelocityZ()
                ),
                NavigationRouteFollower.orientation(vehicle)
                        .transform(NavigationRouteFollower.forwardVector(bodyForward)),
                time,
                maximum,
                NavigationRouteFollower.directionPreservingTarget(
                        NavigationRouteFollower.forwardVector(bodyForward),
                        linearSettings.x(),
                        linearSettings.y(),
                        linearSettings.z(),
                        path.linearVelocityThrottle(),
                        1.0
                ).length(),
                constants.captureRadius(),
                limits
        );
    }


    /**
     * General follow guidance. It never brakes, holds or dwells. The follow helper tracks a moving
     * target, and its velocity and direction become the body command and flight direction.
     */
    private Output updateFollow(NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path, boolean advanced) {
        this.resetBrakingEnvelope();
        this.holding = false;
        this.arrivalDwellTicks = 0;
        this.orbitProgress = null;
        this.orbitTelemetry = null;
        if (this.followGuidance == null) {
            this.followGuidance = new FollowTrajectoryGuidance();
        }
        double time = Double.isFinite(this.targetObservationTime) ? this.targetObservationTime : (vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0E-9);
        // Largest body-frame speed the per-axis limits allow, scaled by the path's throttle.
        double maximum = Math.sqrt(Math.pow(Math.max(this.linearSettings.x().positiveLimit(), this.linearSettings.x().negativeLimit()), 2.0) + Math.pow(Math.max(this.linearSettings.y().positiveLimit(), this.linearSettings.y().negativeLimit()), 2.0) + Math.pow(Math.max(this.linearSettings.z().positiveLimit(), this.linearSettings.z().negativeLimit()), 2.0)) * path.linearVelocityThrottle() / 15.0;
        FollowHeadingGuidance.Limits turnLimits = this.flightTerminalSettings != null && path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL ? new FollowHeadingGuidance.Limits(this.flightTerminalSettings, orientation(vehicle), path.angularVelocityThrottle() / 15.0, orientation(vehicle).transform(new Vector3d(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()))) : null;
        // The first callback scales a world velocity down until its body form fits the throttled
        // per-axis limits without changing direction. The second returns the directional
        // proportional gain for a world direction.
        this.followOutput = this.followGuidance.update(waypoint(path), position(vehicle), new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()), time, maximum, world -> {
            Vector3d body = vehicle.worldToBody(world.x, world.y, world.z);
            Vector3d cap = directionPreservingTarget(body, this.linearSettings.x(), this.linearSettings.y(), this.linearSettings.z(), path.linearVelocityThrottle(), 1.0);
            if (body.lengthSquared() > cap.lengthSquared() && body.lengthSquared() > 1.0E-9) {
                body.mul(cap.length() / body.length());
            }
            return orientation(vehicle).transform(body);
        }, world -> directionalProportionalGain(vehicle.worldToBody(world.x, world.y, world.z), this.linearSettings.x(), this.linearSettings.y(), this.linearSettings.z()), turnLimits);
        Vector3d velocity = vehicle.worldToBody(this.followOutput.velocity().x, this.followOutput.velocity().y, this.followOutput.velocity().z);
        Vector3d direction = this.followOutput.direction();
        // A zero-length direction keeps the previous one, so attitude does not spin when the
        // target is reached.
        if (direction.lengthSquared() > 1.0E-9) {
            this.lastDirectionWorld.set(direction);
        }
        Vector3d directionBody = vehicle.worldToBody(this.lastDirectionWorld.x, this.lastDirectionWorld.y, this.lastDirectionWorld.z);
        NavigationControlCommand.Direction flightTarget = this.flightDirection(vehicle, path, directionBody, false, false);
        if (flightTarget.tracking() && turnLimits != null) {
            flightTarget = flightTarget.withTurnMotion(this.followOutput.turnMotion());
        }
        AttitudeGuidance attitude = flightTarget.tracking() ? this.flightAttitude(vehicle, flightTarget) : this.attitudeTarget(vehicle, path, this.lastDirectionWorld);
        Vector3d angular = attitude.bodyAngularVelocity();
        // The distance field carries the follow tracking error, and the speed field carries the
        // commanded speed.
        return new Output(velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z, this.waypointIndex, this.waypointIndex == this.route.paths().size() - 1, advanced, false, false, false, false, false, vehicle.worldSpeed() <= this.constants.arrivalSpeedTolerance(), attitude.settled(), false, this.followOutput.telemetry().trackingError(), 0.0, 0.0, 0.0, 0.0, false, velocity.length(), 0, flightTarget);
    }


    private void clearFixedWingFollow() {
        fixedWingFollowWait = null;
        fixedWingFollowPlan = null;
        fixedWingFollowTransition = null;
        // A new speed reference replaces the old one, so a later follow segment ramps from its own
        // start.
        fixedWingFollowSpeed = new FixedWingSpeedReference();
    }


    /**
     * Fixed-wing follow. It tracks the target's trajectory, and when the wait planner asks, it
     * circles around a planned centre by building an orbit path and reusing updateFixedWing.
     */
    private Output updateFixedWingFollow(NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path, boolean advanced, FixedWingGuidance.Settings settings) {
        holding = false;
        arrivalDwellTicks = 0;
        orbitProgress = null;
        double cruise = fixedWingCruiseSpeed(path, settings);
        double minimum = settings.performance().vr() * 1.05;
        double speedFloor = Math.min(cruise, minimum);
        Vector3d position = position(vehicle);
        Vector3d forward = orientation(vehicle).transform(forwardVector(this.bodyForward));
        Vector3d worldVelocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        double actual = Math.max(0.0, fixedWingForwardSpeed(vehicle));
        if (this.fixedWingFollowWait == null) {
            this.followGuidance = new FollowTrajectoryGuidance();
            this.fixedWingFollowWait = new FixedWingFollowWait();
        }
        double time = Double.isFinite(this.targetObservationTime) ? this.targetObservationTime : (vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0E-9);
        double response = FixedWingTurnGuidance.responseSeconds(settings, Math.max(minimum, actual));
        // Lookahead is the distance covered in max(2, response time) seconds at the larger of the
        // minimum and actual speed, floored at captureRadius. A non-finite response time uses 2
        // seconds.
        double lookAhead = Math.max(this.constants.captureRadius(), Math.max(minimum, actual) * (Double.isFinite(response) ? Math.max(2.0, response) : 2.0));
        this.followOutput = this.followGuidance.updateFixedWing(waypoint(path), position, worldVelocity, time, cruise, lookAhead, this.constants.captureRadius());
        double bank = Math.min(Math.toRadians(75.0), Math.toRadians(settings.bankDegrees()));
        // The waiting circle uses a bank capped at 75 degrees and a speed of V1 × sqrt(1.2/cos
        // bank), clamped between 1.05 × VR and cruise. Its radius is 1.2 v²/(g tan bank). With V1
        // 20, bank 30 degrees, a 26.25 floor and g 9.81, the radius is about 146.
        double circleSpeed = Math.min(cruise, Math.max(minimum, settings.performance().v1() * Math.sqrt(1.2 / Math.cos(bank))));
        double radius = Math.max(this.constants.captureRadius(), 1.2 * circleSpeed * circleSpeed / Math.max(0.01, settings.gravity() * Math.tan(bank)));
        FixedWingFollowWait.Plan previous = this.fixedWingFollowPlan;
        this.fixedWingFollowPlan = this.fixedWingFollowWait.update(waypoint(path), position, forward, time, minimum, radius, this.followGuidance.horizontalTargetSpeed(), this.followOutput.telemetry().sampleInterval(), this.followOutput.telemetry().resets(), this.constants.captureRadius());
        boolean wasWaiting = previous != null && previous.waiting();
        // On entering the wait, orbit helpers are rebuilt and seeded from the follow transition,
        // so attitude stays continuous. The path passed on has the plan's centre, radius and
        // direction with normal +Y.
        if (this.fixedWingFollowPlan.waiting()) {
            if (!wasWaiting) {
                this.fixedWingOrbitEntry = null;
                this.fixedWingOrbitSpeed = null;
                this.fixedWingExitPoint = null;
                this.fixedWingExitWaypoint = -1;
                this.fixedWingOrbitTransition = new FixedWingOrbitTransition();
                this.fixedWingOrbitTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), this.fixedWingFollowPlan.center(), this.waypointIndex, this.constants.arrivalPositionTolerance());
                this.seedFollowTransition(this.fixedWingOrbitTransition, this.fixedWingFollowTransition, vehicle, forward);
            }
            Vector3d center = this.fixedWingFollowPlan.center();
            NavigationProfileDefinition.OrbitFlightPreset orbit = new NavigationProfileDefinition.OrbitFlightPreset(this.fixedWingFollowPlan.radius(), this.fixedWingFollowPlan.clockwise() ? NavigationProfileDefinition.OrbitDirection.CLOCKWISE : NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE, 0.0, 1.0, 0.0);
            NavigationProfileDefinition.PathEntry waitingPath = new NavigationProfileDefinition.PathEntry(new NavigationProfileDefinition.Waypoint(center.x, center.y, center.z), path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(), path.angularVelocityThrottle(), Optional.empty(), Optional.empty(), Optional.empty(), orbit, Optional.empty(), path.attitudeControl());
            return this.updateFixedWing(vehicle, waitingPath, advanced, settings);
        }
        // When tracking starts or a wait ends, a new follow transition is built. After a wait it
        // is seeded from the orbit transition's accepted reference.
        if (this.fixedWingFollowTransition == null || wasWaiting) {
            this.fixedWingFollowTransition = new FixedWingOrbitTransition();
            this.fixedWingFollowTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), this.fixedWingDepartureOrigin, this.waypointIndex, this.constants.arrivalPositionTolerance());
            this.seedFollowTransition(this.fixedWingFollowTransition, wasWaiting ? this.fixedWingOrbitTransition : null, vehicle, forward);
        }
        this.fixedWingOrbitTransition = null;
        this.fixedWingOrbitEntry = null;
        this.fixedWingOrbitSpeed = null;
        this.fixedWingExitPoint = null;
        this.fixedWingExitWaypoint = -1;
        this.fixedWingApproach = null;
        this.orbitTelemetry = null;
        // Commanded speed is the follow request clamped between the speed floor and cruise.
        double speed = Math.max(speedFloor, Math.min(cruise, this.followOutput.telemetry().requestedSpeed()));
        double angle = Math.abs(FixedWingGuidance.headingError(forward, this.followOutput.direction()));
        // Curvature of a chord to the lookahead point is 2 sin(angle)/lookahead. A 30-degree
        // heading error at lookahead 100 gives 0.01, a 100-radius turn, and speed is then limited
        // to what that turn allows.
        double curvature = 2.0 * Math.sin(Math.min(Math.PI / 2, angle)) / Math.max(1.0, lookAhead);
        if (curvature > 1.0E-6) {
            speed = Math.max(speedFloor, Math.min(speed, FixedWingOrbitSpeed.choose(settings, 1.0 / curvature, cruise)));
        }
        speed = Math.min(cruise, Math.max(speedFloor, this.fixedWingFollowSpeed.update(settings, actual, speed, vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0E-9)));
        // Same recovery hysteresis as updateFixedWing: below 0.95 × VR to start, above 0.99 × VR
        // to end.
        this.fixedWingSpeedRecovering = this.fixedWingAirspeedLimited || actual < settings.performance().vr() * (this.fixedWingSpeedRecovering ? 0.99 : 0.95);
        double bankLimit = Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings, Math.min(speed, actual)));
        settings = settings.withLimits(bankLimit, settings.climbDegrees());
        Vector3d aim = new Vector3d(position).fma(lookAhead, this.followOutput.direction());
        // During speed recovery the aim is 3 seconds ahead along the horizontal nose, falling back
        // to +X. It is held at or below the current and target heights.
        if (this.fixedWingSpeedRecovering) {
            aim.set(forward.x, 0.0, forward.z);
            if (aim.lengthSquared() < 1.0E-9) {
                aim.set(1.0, 0.0, 0.0);
            }
            aim.normalize().mul(speed * 3.0).add(position);
            aim.y = Math.min(position.y, waypoint(path).y);
        }
        FixedWingGuidance.Target guidance = FixedWingGuidance.toward(settings, position, forward, aim, speed, actual);
        Vector3d nose = this.fixedWingSpeedRecovering ? guidance.direction() : FixedWingGuidance.flightPathFeedback(settings, guidance.direction(), forward, worldVelocity, actual);
        // The turn feed-forward rate is heading error divided by response time, clamped to the
        // turn-rate limit. The matching bank is -atan(v·rate/g).
        double rateLimit = FixedWingTurnGuidance.rateLimit(settings, Math.max(speed, actual));
        double rate = Math.max(-rateLimit, Math.min(rateLimit, FixedWingGuidance.headingError(forward, nose) / FixedWingTurnGuidance.responseSeconds(settings, Math.max(speed, actual))));
        FixedWingGuidance.OrbitFeedForward turn = new FixedWingGuidance.OrbitFeedForward(rate, -Math.atan2(Math.max(speed, actual) * rate, settings.gravity()));
        this.fixedWingFollowTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), this.fixedWingDepartureOrigin, this.waypointIndex, this.constants.arrivalPositionTolerance());
        // Recovery drops the turn feed-forward and resets the transition's turn. Otherwise the
        // transition smooths both nose and turn.
        if (this.fixedWingSpeedRecovering) {
            this.fixedWingFollowTransition.resetTurn();
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
        } else {
            FixedWingOrbitTransition.Reference reference = this.fixedWingFollowTransition.reference(settings, forward, nose, Math.max(speed, actual), turn, false);
            nose = reference.nose();
            turn = reference.turn();
        }
        this.lastDirectionWorld.set(nose);
        NavigationControlCommand.Direction target = new NavigationControlCommand.Direction(true, nose.x, nose.y, nose.z, path.angularVelocityThrottle() / 15.0, false, bankLimit, turn.turnRateWorldY(), turn.bankRadians()).withManeuverRecovery(settings.directOrbit() == null);
        Vector3d velocity = forwardVector(this.bodyForward).mul(speed);
        this.resetBrakingEnvelope();
        return new Output(velocity.x, velocity.y, velocity.z, 0.0, 0.0, 0.0, this.waypointIndex, this.waypointIndex == this.route.paths().size() - 1, advanced, false, false, false, false, false, false, this.flightAttitude(vehicle, target).settled(), false, position.distance(waypoint(path)), actual, this.constants.maximumBrakingDeceleration(), 0.0, 0.0, false, speed, 0, target);
    }


    /**
     * Seeds a new transition from the previous transition's accepted nose and turn when there is
     * one. Otherwise it uses the measured nose, bank and world yaw rate. Roll rate always comes
     * from measurement.
     */
    private void seedFollowTransition(FixedWingOrbitTransition next, FixedWingOrbitTransition previous, NavigationVehicleStateSnapshot vehicle, Vector3d forward) {
        FixedWingOrbitTransition.Reference accepted = previous == null ? null : previous.acceptedReference();
        double bank = -NavigationRouteFollower.rollRadians(forward, NavigationRouteFollower.orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0)));
        Vector3d omega = new Vector3d(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ());
        double rate = NavigationRouteFollower.orientation(vehicle).transform(new Vector3d(omega)).y;
        next.resume(accepted == null ? forward : accepted.nose(), accepted == null ? bank : accepted.turn().bankRadians(), omega.dot(NavigationRouteFollower.forwardVector(this.bodyForward)), accepted == null ? rate : accepted.turn().turnRateWorldY(), vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
    }


    /**
     * General orbit. It projects the vehicle onto the circle, tracks whether it is entering or
     * orbiting with recapture hysteresis, and then uses either the direct-force guidance or the
     * general solver for the velocity.
     */
    private Output updateOrbit(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            NavigationProfileDefinition.OrbitFlightPreset orbit,
            boolean advanced,
            NavigationThrustSnapshot thrust,
            int velocityController,
            CreativeOrbitGuidance.Limits directLimits) {
        holding = false;
        arrivalDwellTicks = 0;
        Vector3d center = waypoint(path);
        Vector3d currentPosition = position(vehicle);
        Vector3d normal = new Vector3d(orbit.normalX(), orbit.normalY(), orbit.normalZ()).normalize();
        // The radial is the vehicle offset with its component along the normal removed. On the
        // axis it falls back to the stored entry radial, or any perpendicular.
        Vector3d radial = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal);
        if (radial.lengthSquared() <= 1.0e-18) {
            radial = orbitProgress == null ? perpendicularUnit(normal) : orbitProgress.entryRadial();
        } else radial.normalize();
        Vector3d nearest = new Vector3d(radial).mul(orbit.radius()).add(center);
        double circleDistance = nearest.distance(currentPosition);
        // Capture is the smaller of captureRadius and 10 percent of the radius. Recapture is the
        // larger of 4 × capture and 50 percent of the radius. With radius 20 and captureRadius 5,
        // capture is 2 and recapture is 10.
        double captureRadius = Math.min(constants.captureRadius(), orbit.radius() * 0.1);
        double recaptureRadius = Math.max(captureRadius * 4.0, orbit.radius() * 0.5);
        if (orbitProgress == null) {
            orbitProgress = new OrbitProgress(false, radial.x, radial.y, radial.z);
            resetBrakingEnvelope();
        } else if (orbitProgress.orbiting() && circleDistance > recaptureRadius) {
            NavigationOrbitGuidance.TrackingUpdate tracking = NavigationOrbitGuidance.updateTracking(
                    orbitProgress.trackingState(), orbitProgress.speedLimit(), orbitProgress.speedLimit(), vehicle.worldSpeed(),
                    circleDistance, NavigationOrbitGuidance.trackingTolerance(constants.arrivalPositionTolerance(), orbit.radius()));
            orbitProgress = new OrbitProgress(false, radial.x, radial.y, radial.z, tracking.speedLimit(), tracking.state(),
                    orbitProgress.geometrySample());
        }
        resetBrakingEnvelope();
        // The tangent is radial × normal, reversed for counterclockwise orbits.
        Vector3d tangent = radial.cross(normal, new Vector3d());
        if (orbit.direction() == NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE) tangent.negate();
        Vector3d speedBasis = vehicle.worldToBody(tangent.x, tangent.y, tangent.z);
        // Cruise speed is the throttled speed the body-frame limits allow along the tangent.
        double cruiseSpeed = directionPreservingTarget(speedBasis, linearSettings.x(), linearSettings.y(), linearSettings.z(),
                path.linearVelocityThrottle(), 1.0).length();
        double turnSign = orbit.direction() == NavigationProfileDefinition.OrbitDirection.CLOCKWISE ? -1.0 : 1.0;
        // Turn rate per unit speed along the normal, 1/radius, signed by orbit direction.
        // velocityDirectionRateBody turns it into the body rate needed to follow the velocity
        // around the circle.
        Vector3d turnPerSpeed = new Vector3d(normal).mul(turnSign / orbit.radius());
        Vector3d followedTurnBody = velocityDirectionRateBody(vehicle, path, turnPerSpeed, tangent);
        double angularSpeedLimit = Double.MAX_VALUE;
        // For CUSTOM attitude, the angular limits cap speed: the allowed rate along the needed
        // turn, divided by the turn per unit speed, gives the highest linear speed the turn can
        // follow.
        if (path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM && followedTurnBody.lengthSquared() > 1.0e-18) {
            angularSpeedLimit = directionPreservingTarget(followedTurnBody, angularSettings.x(), angularSettings.y(), angularSettings.z(),
                    path.angularVelocityThrottle(), 1.0).length() / followedTurnBody.length();
        }
        // Direct-force orbit applies only when the thrust snapshot is available, reports direct
        // force and belongs to this same vehicle snapshot. It also needs CUSTOM attitude or direct
        // limits.
        if (thrust != null && thrust.available() && thrust.directForce() && thrust.vehicle() == vehicle
                && (path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM || directLimits != null)) {
            boolean follow = path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL;
            boolean turning = follow || followedTurnBody.lengthSquared() > 1.0e-18;
            CreativeOrbitGuidance.Limits limits = follow ? directLimits : new CreativeOrbitGuidance.Limits(
                    turning ? angularSpeedLimit / orbit.radius() / (path.angularVelocityThrottle() / 15.0) : 0.0, Double.MAX_VALUE);
            CreativeOrbitGuidance.Command command = new CreativeOrbitGuidance.Command(center.x, center.y, center.z, orbit.radius(),
                    orbit.direction() == NavigationProfileDefinition.OrbitDirection.CLOCKWISE, cruiseSpeed,
                    path.angularVelocityThrottle() / 15.0, limits, normal.x, normal.y, normal.z,
                    follow ? CreativeOrbitGuidance.Mode.FOLLOW_TERMINAL : CreativeOrbitGuidance.Mode.CUSTOM, turning);
            if (!follow) command = command.withAutomaticAxes(new CreativeOrbitGuidance.AutomaticAxes(
                    path.pitch() == NavigationProfileDefinition.VelocityDirection.INSTANCE,
                    path.yaw() == NavigationProfileDefinition.VelocityDirection.INSTANCE,
                    path.yaw() instanceof NavigationProfileDefinition.FixedAngle fixed ? Math.toRadians(fixed.degrees()) : null));
            Vector3d turnWorld = orientation(vehicle).transform(new Vector3d(followedTurnBody));
            command = command.withGeneralLimits(path.linearVelocityThrottle() / 15.0,
                    new CreativeOrbitGuidance.TurnDemand(turnWorld.x, turnWorld.y, turnWorld.z));
            command = CreativeOrbitGuidance.limitVelocity(command, vehicle,
                    new Vector3d(linearSettings.x().positiveLimit(), linearSettings.y().positiveLimit(), linearSettings.z().positiveLimit()),
                    new Vector3d(linearSettings.x().negativeLimit(), linearSettings.y().negativeLimit(), linearSettings.z().negativeLimit()));
            CreativeOrbitGuidance.Sample sample = CreativeOrbitGuidance.sample(command, vehicle);
            double planeError = new Vector3d(currentPosition).sub(center).dot(normal);
            double error = Math.hypot(sample.distance() - orbit.radius(), planeError);
            double actualTangent = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()).dot(tangent);
            // Direct force is simpler: the vehicle is entering whenever the combined radial and
            // height error exceeds capture.
            boolean entering = error > captureRadius;
            orbitProgress = new OrbitProgress(!entering, radial.x, radial.y, radial.z);
            lastDirectionWorld.set(tangent);
            NavigationControlCommand.Direction flight = sample.direction();
            AttitudeGuidance attitude = follow ? flightAttitude(vehicle, flight) : attitudeTarget(vehicle, path,
                    velocityDirectionWorld(vehicle, lastDirectionWorld), new Vector3d(normal).mul(turnSign * actualTangent / Math.max(sample.distance(), orbit.radius() * 0.1)));
            Vector3d velocity = vehicle.worldToBody(sample.velocity().x, sample.velocity().y, sample.velocity().z);
            Vector3d angular = attitude.bodyAngularVelocity();
            orbitTelemetry = new OrbitTelemetry(orbit.radius(), sample.distance(), error, cruiseSpeed, Double.MAX_VALUE,
                    command.feasibleSpeed(), command.feasibleSpeed(), actualTangent, command.feasibleSpeed(), "creative_direct_force",
                    command.feasibleSpeed(), -sample.acceleration().dot(sample.radial()), error, command.feasibleSpeed() < cruiseSpeed,
                    false, 0.0, 0.0, entering, orbit.radius());
            return new Output(velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z, waypointIndex,
                    waypointIndex == route.paths().size() - 1, advanced, false, false, false, false, false, false,
                    attitude.settled(), false, currentPosition.distance(center), 0.0, constants.maximumBrakingDeceleration(),
                    0.0, 0.0, false, sample.velocity().length(), 0, flight, command);
        }
        // General solver path. The geometry sample may differentiate radius and height between
        // ticks to estimate transverse velocity.
        double actualRadius = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal).length();
        OrbitGeometrySample geometry = OrbitGeometrySample.sample(vehicle, center, normal, radial, actualRadius, orbitProgress.geometrySample());
        Vector3d trackingVelocity = geometry.transverseVelocity(radial, normal);
        // Predicted error looks half a second ahead, using the transverse velocity.
        double predictedError = new Vector3d(nearest).sub(currentPosition).sub(new Vector3d(trackingVelocity).mul(0.5)).length();
        double signedTangentSpeed = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()).dot(tangent);
        // Entering continues while the current or predicted error exceeds capture, or while the
        // vehicle moves backward along the tangent faster than velocityDirectionMinimumSpeed.
        boolean entering = !orbitProgress.orbiting()
                && (Math.max(circleDistance, predictedError) > captureRadius
                || signedTangentSpeed < -constants.velocityDirectionMinimumSpeed());
        NavigationOrbitGuidance.Result guidance = NavigationOrbitGuidance.solve(vehicle, linearSettings, path.linearVelocityThrottle(),
                Math.min(cruiseSpeed, angularSpeedLimit), orbit.radius(), actualRadius, radial, tangent,
                new Vector3d(nearest).sub(currentPosition), constants.arrivalPositionTolerance(), orbitProgress.speedLimit(),
                thrust, velocityController, orbitProgress.trackingState(), geometry.differentiated() ? trackingVelocity : null, entering);
        orbitProgress = new OrbitProgress(!entering, radial.x, radial.y, radial.z, guidance.trackingLimit(),
                guidance.trackingState(), geometry);
        // The angular feed-forward is tangent speed over radius. While entering, the radius used
        // is at least the orbit radius so that feed-forward does not spike near the centre.
        Vector3d orbitAngularFeedForward = new Vector3d(normal).mul(turnSign * guidance.actualTangentSpeed()
                / (entering ? Math.max(orbit.radius(), actualRadius) : Math.max(actualRadius, 1.0e-9)));
        orbitTelemetry = new OrbitTelemetry(orbit.radius(), actualRadius, guidance.circleError(), cruiseSpeed, angularSpeedLimit,
                guidance.feasibleSpeed(), guidance.trackingLimit(), guidance.actualTangentSpeed(), guidance.targetTangentSpeed(),
                guidance.thrustState(), guidance.thrustSpeedLimit(), guidance.centripetalAcceleration(), guidance.predictedError(),
                guidance.trackingState().slowing(), geometry.differentiated(), geometry.radialSpeed(), geometry.planeSpeed(), entering, orbit.radius());
        Vector3d limited = guidance.command();
        lastDirectionWorld.set(tangent);
        LinearGuidance linear = new LinearGuidance(limited, 0.0, constants.maximumBrakingDeceleration(), 0.0, 0.0, limited.length());
        NavigationControlCommand.Direction flightTarget = flightDirection(vehicle, path, guidance.geometricDirectionBody(), false, false);
        AttitudeGuidance attitude = flightTarget.tracking() ? flightAttitude(vehicle, flightTarget) : attitudeTarget(vehicle, path,
                velocityDirectionWorld(vehicle, lastDirectionWorld), orbitAngularFeedForward);
        Vector3d velocity = linear.bodyVelocity();
        Vector3d angular = attitude.bodyAngularVelocity();
        return new Output(velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z, waypointIndex,
                waypointIndex == route.paths().size() - 1, advanced, false, false, false, false, false,
                vehicle.worldSpeed() <= constants.arrivalSpeedTolerance(), attitude.settled(), false,
                currentPosition.distance(center), linear.approachSpeed(), linear.availableBrakingDeceleration(),
                linear.responseDistance(), linear.stoppingDistance(), brakingActive, linear.targetSpeed(), 0, flightTarget);
    }


    /**
     * Flight-terminal tracking commands zero rates. It counts as settled when the nose is within
     * attitudeToleranceRadians of the target and the total body rate is within
     * arrivalStopAngularSpeedTolerance.
     */
    private AttitudeGuidance flightAttitude(NavigationVehicleStateSnapshot vehicle, NavigationControlCommand.Direction target) {
        Vector3d forward = orientation(vehicle).transform(forwardVector(bodyForward));
        double dot = forward.dot(target.x(), target.y(), target.z());
        double rate = Math.hypot(Math.hypot(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY()), vehicle.bodyAngularVelocityZ());
        return new AttitudeGuidance(new Vector3d(), dot >= Math.cos(constants.attitudeToleranceRadians())
                && rate <= constants.arrivalStopAngularSpeedTolerance());
    }


    private NavigationControlCommand.Direction flightDirection(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            Vector3d desiredBodyVelocity,
            boolean hovering,
            boolean captured) {
        // Only flight-terminal paths get a tracking direction. Every other attitude control
        // inherits.
        if (path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) return NavigationControlCommand.Direction.INHERIT;
        Vector3d direction = new Vector3d(lastDirectionWorld);
        // Desired velocity sets the direction and updates lastDirectionWorld unless captured.
        // Otherwise the last direction is used, then the current nose.
        if (!captured && desiredBodyVelocity.lengthSquared() > 1.0e-18) {
            direction = orientation(vehicle).transform(new Vector3d(desiredBodyVelocity)).normalize();
            lastDirectionWorld.set(direction);
        }
        if (direction.lengthSquared() <= 1.0e-18) direction = orientation(vehicle).transform(forwardVector(bodyForward));
        // Hovering flattens the direction. A vertical direction falls back to the horizontal nose,
        // then to -Z.
        if (hovering) {
            direction.y = 0.0;
            if (direction.lengthSquared() <= 1.0e-18) {
                direction = orientation(vehicle).transform(forwardVector(bodyForward));
                direction.y = 0.0;
                if (direction.lengthSquared() <= 1.0e-18) direction.set(0.0, 0.0, -1.0);
            }
        }
        direction.normalize();
        return new NavigationControlCommand.Direction(true, direction.x, direction.y, direction.z,
                path.angularVelocityThrottle() / 15.0, hovering);
    }


    /**
     * Captured when the target is within captureRadius of the current point, or of the closest
     * point on the segment since the last tick. A vehicle moving 50 per tick past a target can
     * therefore still capture it.
     */
    private boolean fixedWingCaptured(Vector3d position, Vector3d target) {
        if (position.distance(target) <= constants.captureRadius()) return true;
        if (fixedWingCaptureStart == null) return false;
        Vector3d step = new Vector3d(position).sub(fixedWingCaptureStart);
        double length = step.lengthSquared();
        if (length < 1.0e-12) return false;
        double fraction = clamp(new Vector3d(target).sub(fixedWingCaptureStart).dot(step) / length, 0.0, 1.0);
        return new Vector3d(fixedWingCaptureStart).fma(fraction, step).distance(target) <= constants.captureRadius();
    }


    /**
     * Captured within captureRadius. It also counts as passed once the vehicle projects beyond the
     * segment end, along at 1 or more, with a cross-track offset within captureRadius. A
     * zero-length segment always counts.
     */
    private boolean capturedOrPassed(Vector3d currentPosition, Vector3d target) {
        if (currentPosition.distance(target) <= constants.captureRadius()) return true;
        Vector3d segment = new Vector3d(target).sub(segmentStart);
        double segmentLengthSquared = segment.lengthSquared();
        if (segmentLengthSquared <= 1.0e-18) return true;
        Vector3d fromStart = new Vector3d(currentPosition).sub(segmentStart);
        double along = fromStart.dot(segment) / segmentLengthSquared;
        if (along < 1.0) return false;
        Vector3d crossTrack = fromStart.sub(new Vector3d(segment).mul(along));
        double corridor = constants.captureRadius();
        return crossTrack.lengthSquared() <= corridor * corridor;
    }


    /**
     * Cruise toward the target, or on a stopping final waypoint, brake along a kinematic profile.
     * The braking envelope never lets the target speed rise again during one braking run.
     */
    private LinearGuidance linearTarget(NavigationVehicleStateSnapshot vehicle, Vector3d targetWorld, Vector3d deltaWorld, int throttle, boolean finalWaypoint) {
        if (deltaWorld.lengthSquared() <= 1.0e-18) {
            resetBrakingEnvelope();
            return LinearGuidance.stopped();
        }
        Vector3d directionWorld = new Vector3d(deltaWorld).normalize();
        Vector3d directionBody = vehicle.worldToBody(deltaWorld.x, deltaWorld.y, deltaWorld.z).normalize();
        Vector3d cruiseTarget = directionPreservingTarget(directionBody, linearSettings.x(), linearSettings.y(), linearSettings.z(), throttle, 1.0);
        double cruiseSpeed = cruiseTarget.length();
        double approachSpeed = approachSpeed(vehicle, directionWorld);
        // Intermediate waypoints and zero cruise speed never brake.
        if (!finalWaypoint || cruiseSpeed <= 1.0e-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(cruiseTarget, approachSpeed, 0.0, 0.0, 0.0, cruiseSpeed);
        }
        double directionalKp = directionalProportionalGain(directionBody, linearSettings.x(), linearSettings.y(), linearSettings.z());
        double availableDeceleration = availableBrakingDeceleration(cruiseSpeed, directionalKp, constants.maximumBrakingDeceleration());
        // Without deceleration or gain, a final waypoint commands zero velocity with an infinite
        // stopping distance.
        if (availableDeceleration <= 1.0e-9 || directionalKp <= 1.0e-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(new Vector3d(), approachSpeed, availableDeceleration, 0.0, Double.POSITIVE_INFINITY, 0.0);
        }
        double remainingDistance = deltaWorld.length();
        // Response distance is approach speed / kp. Stopping distance adds v²/(2a). With kp 2,
        // approach 10 and a = 5: response 5 and stopping 5 + 100/10 = 15.
        double responseDistance = approachSpeed / directionalKp;
        double stoppingDistance = responseDistance + approachSpeed * approachSpeed / (2.0 * availableDeceleration);
        // The envelope resets when the vehicle has moved back out beyond its closest braking
        // distance plus tolerance. It also resets when a zero-speed envelope is holding the
        // vehicle short and stopping would now fit.
        if (brakingActive && (remainingDistance > minimumBrakingDistance + constants.arrivalPositionTolerance()
                || brakingTargetSpeedLimit <= 1.0e-9 && remainingDistance > constants.arrivalPositionTolerance() && stoppingDistance < remainingDistance)) {
            resetBrakingEnvelope();
        }
        if (!brakingActive && stoppingDistance < remainingDistance) {
            return new LinearGuidance(cruiseTarget, approachSpeed, availableDeceleration, responseDistance, stoppingDistance, cruiseSpeed);
        }
        // Braking speed is sqrt(2a × (remaining − response)). With remaining 12, response 5 and a
        // = 5, that is sqrt(70) ≈ 8.37, capped at cruise.
        double kinematicDistance = Math.max(0.0, remainingDistance - responseDistance);
        double brakingSpeed = Math.sqrt(2.0 * availableDeceleration * kinematicDistance);
        double rawTargetSpeed = Math.min(cruiseSpeed, brakingSpeed);
        double targetSpeed;
        if (brakingActive) {
            targetSpeed = stabilizeBrakingTargetSpeed(remainingDistance, rawTargetSpeed);
        } else {
            targetSpeed = activateBraking(targetWorld, remainingDistance, rawTargetSpeed);
        }
        return new LinearGuidance(directionBody.mul(targetSpeed), approachSpeed, availableDeceleration, responseDistance, stoppingDistance, targetSpeed);
    }


    /**
     * Starts the envelope at the current distance and speed. Both become non-negative, which
     * satisfies the Progress invariant.
     */
    private double activateBraking(Vector3d targetWorld, double remainingDistance, double rawTargetSpeed) {
        brakingActive = true;
        brakingTargetWorld.set(targetWorld);
        minimumBrakingDistance = remainingDistance;
        brakingTargetSpeedLimit = rawTargetSpeed;
        return rawTargetSpeed;
    }


    /**
     * Keeps the minimum distance and speed seen so far, so the braking target speed never
     * increases.
     */
    private double stabilizeBrakingTargetSpeed(double remainingDistance, double rawTargetSpeed) {
        if (!brakingActive || minimumBrakingDistance < 0.0 || brakingTargetSpeedLimit < 0.0)
            throw new IllegalStateException("braking envelope is not active");
        minimumBrakingDistance = Math.min(minimumBrakingDistance, remainingDistance);
        brakingTargetSpeedLimit = Math.min(brakingTargetSpeedLimit, rawTargetSpeed);
        return brakingTargetSpeedLimit;
    }


    /**
     * Restores the unset sentinels that the Progress constructor requires whenever braking is
     * inactive.
     */
    private void resetBrakingEnvelope() {
        brakingActive = false;
        brakingTargetWorld.zero();
        minimumBrakingDistance = -1.0;
        brakingTargetSpeedLimit = -1.0;
    }


    private static double approachSpeed(NavigationVehicleStateSnapshot vehicle, Vector3d directionWorld) {
        // Velocity component toward the target, floored at zero, so moving away never counts as
        // approaching.
        return Math.max(0.0, directionWorld.dot(new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ())));
    }


    /**
     * Gain along a direction, weighted by squared unit components. Direction (0.6, 0, 0.8) with x
     * kp 2 and z kp 4 gives 0.72 + 2.56 = 3.28. Negative or non-finite gains count as zero.
     */
    static double directionalProportionalGain(Vector3d direction, NavigationControllerSettings.AxisPd x, NavigationControllerSettings.AxisPd y, NavigationControllerSettings.AxisPd z) {
        if (direction.lengthSquared() <= 1.0e-18) return 0.0;
        Vector3d unit = new Vector3d(direction).normalize();
        double gain = unit.x * unit.x * nonNegativeFinite(x.kp()) + unit.y * unit.y * nonNegativeFinite(y.kp())
                + unit.z * unit.z * nonNegativeFinite(z.kp());
        return Double.isFinite(gain) ? gain : 0.0;
    }


    /**
     * Available deceleration is min(maximum, cruise × kp). Any non-finite or non-positive input
     * gives zero.
     */
    static double availableBrakingDeceleration(
            double cruiseSpeed, double directionalKp, double maximumBrakingDeceleration) {
        if (!Double.isFinite(cruiseSpeed) || !Double.isFinite(directionalKp)
                || !Double.isFinite(maximumBrakingDeceleration)
                || cruiseSpeed <= 0.0 || directionalKp <= 0.0 || maximumBrakingDeceleration <= 0.0) {
            return 0.0;
        }
        return Math.min(maximumBrakingDeceleration, cruiseSpeed * directionalKp);
    }


    private static double nonNegativeFinite(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }


    /**
     * Per-axis attitude target. fixedRate means the axis spins at targetRate, and targetAngle is
     * ignored for the attitude.
     */
    private record AxisGuidance(double targetAngle, double targetRate, boolean fixedRate) {
    }


    private record OrientationAngles(double pitchRadians, double yawRadians, double rollRadians) {
    }


    private record DirectionAngles(double pitchRadians, double yawRadians) {
    }


    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }


    private AttitudeGuidance attitudeTarget(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            Vector3d directionWorld) {
        return attitudeTarget(vehicle, path, directionWorld, new Vector3d());
    }


    /**
     * Body angular velocity that keeps the velocity-direction axes pointed along a direction
     * turning at angularWorld. The direction changes as ω × d, and only the followed yaw and pitch
     * parts of that change are converted into rates.
     */
    private Vector3d velocityDirectionRateBody(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            Vector3d angularWorld, Vector3d directionWorld) {
        boolean followPitch = path.pitch() == NavigationProfileDefinition.VelocityDirection.INSTANCE;
        boolean followYaw = path.yaw() == NavigationProfileDefinition.VelocityDirection.INSTANCE;
        if ((!followPitch && !followYaw) || directionWorld.lengthSquared() <= 1e-18) {
            return new Vector3d();
        }
        Vector3d direction = new Vector3d(directionWorld).normalize();
        Vector3d derivative = angularWorld.cross(direction, new Vector3d());
        double horizontal = Math.hypot(direction.x, direction.z);
        Vector3d followedWorld = new Vector3d();
        if (horizontal > HORIZONTAL_DIRECTION_EPSILON) {
            if (followYaw) {
                // Yaw rate is the rate of change of atan2(x, -z) for the moving direction: (dz·ẋ −
                // dx·ż)/h², where h is the horizontal length.
                followedWorld.y = (direction.z * derivative.x - direction.x * derivative.z)
                        / (horizontal * horizontal);
            }
            if (followPitch) {
                // Pitch rate turns about the horizontal axis (cos yaw, 0, sin yaw) at ẏ/h. Yaw
                // comes from the direction, a fixed angle or the current attitude.
                double yaw = followYaw
                        ? Math.atan2(direction.x, -direction.z)
                        : path.yaw() instanceof NavigationProfileDefinition.FixedAngle fixed
                        ? Math.toRadians(fixed.degrees())
                        : orientationAngles(vehicle, bodyForward).yawRadians();
                followedWorld.add(new Vector3d(Math.cos(yaw), 0.0, Math.sin(yaw))
                        .mul(derivative.y / horizontal));
            }
        } else if (followPitch && followYaw) {
            followedWorld.set(angularWorld);
        }
        Vector3d followed = vehicle.worldToBody(followedWorld.x, followedWorld.y, followedWorld.z);
        ControlAxes axes = controlAxes(bodyForward);
        // Axes that spin at a fixed rate take their rate elsewhere, so their component is removed
        // here.
        if (path.pitch() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.pitch());
        }
        if (path.yaw() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.yaw());
        }
        if (path.roll() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.roll());
        }
        return followed;
    }


    /**
     * Builds a target orientation from the axis settings and the stable reference up, turns the
     * rotation error into a proportional rate and applies fixed rates and the velocity-direction
     * feed-forward. The result is capped per axis.
     */
    private AttitudeGuidance attitudeTarget(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            Vector3d directionWorld, Vector3d angularFeedForwardWorld) {
        OrientationAngles angles = orientationAngles(vehicle, bodyForward);
        DirectionAngles direction = directionAngles(directionWorld, angles);
        ControlAxes axes = controlAxes(bodyForward);
        Quaterniond currentOrientation = orientation(vehicle);
        Vector3d currentForwardWorld = currentOrientation.transform(forwardVector(bodyForward), new Vector3d()).normalize();
        Vector3d currentUpWorld = currentOrientation.transform(new Vector3d(0.0, 1.0, 0.0), new Vector3d()).normalize();
        Vector3d actualBodyAngularVelocity = new Vector3d(
                vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ());
        double actualPitchRate = actualBodyAngularVelocity.dot(axes.pitch());
        double actualYawRate = actualBodyAngularVelocity.dot(axes.yaw());
        double actualRollRate = actualBodyAngularVelocity.dot(axes.roll());

        AxisGuidance pitch = axisGuidance(path.pitch(), angles.pitchRadians(), direction.pitchRadians());
        AxisGuidance yaw = axisGuidance(path.yaw(), angles.yawRadians(), direction.yawRadians());
        // Roll has no velocity-direction angle, so it uses its current angle as the fallback.
        AxisGuidance roll = axisGuidance(path.roll(), angles.rollRadians(), angles.rollRadians());
        Vector3d desiredForwardWorld = forwardVector(
                pitch.fixedRate() ? angles.pitchRadians() : pitch.targetAngle(),
                yaw.fixedRate() ? angles.yawRadians() : yaw.targetAngle()).normalize();
        Vector3d referenceUpWorld = stableReferenceUpWorld(desiredForwardWorld, vehicle);
        // Fixed-rate roll carries the current up vector to the desired nose. Otherwise the stable
        // reference up is rotated by the negated roll target about the nose.
        Vector3d desiredUpWorld = roll.fixedRate()
                ? transportReference(currentForwardWorld, currentUpWorld, desiredForwardWorld)
                : rotateAroundAxis(referenceUpWorld, desiredForwardWorld, -roll.targetAngle());
        Quaterniond targetOrientation = targetOrientation(desiredForwardWorld, desiredUpWorld, bodyForward);
        Vector3d rotationErrorWorld = AttitudeTargetUtil.rotationErrorWorld(
                currentOrientation, targetOrientation);
        Vector3d rotationErrorBody = vehicle.worldToBody(
                rotationErrorWorld.x, rotationErrorWorld.y, rotationErrorWorld.z);
        Vector3d requestedBody = new Vector3d(rotationErrorBody).mul(constants.attitudeRateGain());
        if (pitch.fixedRate()) removeAxisComponent(requestedBody, axes.pitch());
        if (yaw.fixedRate()) removeAxisComponent(requestedBody, axes.yaw());
        if (roll.fixedRate()) removeAxisComponent(requestedBody, axes.roll());
        if (pitch.fixedRate()) requestedBody.add(new Vector3d(axes.pitch()).mul(pitch.targetRate()));
        if (yaw.fixedRate()) requestedBody.add(new Vector3d(axes.yaw()).mul(yaw.targetRate()));
        if (roll.fixedRate()) requestedBody.add(new Vector3d(axes.roll()).mul(roll.targetRate()));
        requestedBody.add(velocityDirectionRateBody(vehicle, path, angularFeedForwardWorld, directionWorld));
        Vector3d limitedBody = capPerAxis(
                requestedBody, angularSettings.x(), angularSettings.y(), angularSettings.z(),
                path.angularVelocityThrottle());
        // Settled needs the zero-roll reference to have caught up, unless roll spins at a fixed
        // rate, and every axis settled.
        return new AttitudeGuidance(limitedBody,
                (roll.fixedRate() || zeroRollReferenceSettled(desiredForwardWorld, referenceUpWorld))
                        && axisSettled(pitch, actualPitchRate, limitedBody.dot(axes.pitch()), rotationErrorBody.dot(axes.pitch()))
                        && axisSettled(yaw, actualYawRate, limitedBody.dot(axes.yaw()), rotationErrorBody.dot(axes.yaw()))
                        && axisSettled(roll, actualRollRate, limitedBody.dot(axes.roll()), rotationErrorBody.dot(axes.roll())));
    }


    private NavigationProfileDefinition.PathEntry hoverAttitudePath(NavigationProfileDefinition.PathEntry finalPath) {
        // Replaces the axis settings with the route's fixed hover angles. A route without a hover
        // attitude throws here.
        NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
        return new NavigationProfileDefinition.PathEntry(
                finalPath.waypoint(), new NavigationProfileDefinition.FixedAngle(hover.pitchDegrees()),
                new NavigationProfileDefinition.FixedAngle(hover.rollDegrees()),
                new NavigationProfileDefinition.FixedAngle(hover.yawDegrees()),
                finalPath.linearVelocityThrottle(), finalPath.angularVelocityThrottle(),
                Optional.empty(), Optional.empty(), Optional.empty(), finalPath.flightPreset(),
                Optional.empty(), finalPath.attitudeControl());
    }


    private AxisGuidance axisGuidance(NavigationProfileDefinition.AxisSetting setting, double currentAngle,
            double velocityDirectionAngle) {
        // Fixed-rate axes keep the current angle as their target, so the proportional part does
        // nothing on them.
        if (setting instanceof NavigationProfileDefinition.FixedAngularVelocity fixed) {
            double targetRate = fixed.radiansPerSecond();
            return new AxisGuidance(currentAngle, targetRate, true);
        }
        double targetAngle = setting == NavigationProfileDefinition.VelocityDirection.INSTANCE
                ? velocityDirectionAngle
                : Math.toRadians(((NavigationProfileDefinition.FixedAngle) setting).degrees());
        return new AxisGuidance(targetAngle, 0.0, false);
    }


    /**
     * Measured velocity direction once speed reaches velocityDirectionMinimumSpeed. Below that the
     * fallback is copied, so callers may mutate the result.
     */
    private Vector3d velocityDirectionWorld(NavigationVehicleStateSnapshot vehicle, Vector3d lowSpeedFallback) {
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        double minimumSpeed = constants.velocityDirectionMinimumSpeed();
        if (velocity.lengthSquared() >= minimumSpeed * minimumSpeed) {
            return velocity.normalize();
        }
        return new Vector3d(lowSpeedFallback);
    }


    private boolean axisSettled(AxisGuidance guidance, double actualRate, double effectiveTargetRate, double rotationError) {
        // Fixed-rate axes settle by matching the capped rate. Angle axes need both the error and
        // the measured rate within tolerance.
        return guidance.fixedRate()
                ? Math.abs(actualRate - effectiveTargetRate) <= constants.fixedRateTrackingTolerance()
                : Math.abs(rotationError) <= constants.attitudeToleranceRadians()
                        && Math.abs(actualRate) <= constants.arrivalStopAngularSpeedTolerance();
    }


    /**
     * Carries the last reference up to the new nose, then rotates it toward world up at up to 60
     * degrees per second, scaled by how horizontal the nose is. The result is stored for the next
     * tick.
     */
    private Vector3d stableReferenceUpWorld(Vector3d desiredForwardWorld, NavigationVehicleStateSnapshot vehicle) {
        double elapsed = referenceRecoverySeconds(vehicle);
        Vector3d forward = new Vector3d(desiredForwardWorld).normalize();
        Vector3d transported = transportReference(lastAttitudeForwardWorld, lastAttitudeReferenceUpWorld, forward);
        Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward);
        double horizontal = Math.hypot(forward.x, forward.z);
        // A nose that is close to vertical arms recovery, so that leaving the vertical later
        // rotates the reference back gradually instead of snapping.
        if (horizontal < REFERENCE_UP_BLEND_END && referenceRecoveryDirection == 0.0) referenceRecoveryDirection = 1.0;
        if (worldUp.lengthSquared() > 1e-18) {
            worldUp.normalize();
            double cosine = clamp(worldUp.dot(transported), -1.0, 1.0);
            // A reference more than 90 degrees from world up also arms recovery.
            if (cosine < 0.0 && referenceRecoveryDirection == 0.0) referenceRecoveryDirection = 1.0;
            if (referenceRecoveryDirection == 0.0) {
                transported.set(worldUp);
            } else {
                // Near the antipode the remembered direction decides the turn,
                // so floating-point noise cannot flip the roll direction.
                double blend = smoothStep(REFERENCE_UP_BLEND_START, REFERENCE_UP_BLEND_END, horizontal);
                double sine = forward.dot(transported.cross(worldUp, new Vector3d()));
                double angle = Math.atan2(sine, cosine);
                if (Math.abs(angle) > Math.toRadians(175.0)) {
                    angle = Math.copySign(Math.abs(angle), referenceRecoveryDirection);
                } else if (Math.abs(angle) > 1e-9) {
                    referenceRecoveryDirection = Math.signum(angle);
                }
                // Step per tick = 60 degrees/s × elapsed × blend. At 0.05 s and full blend that is
                // 3 degrees. Within one step the reference snaps to world up, and recovery disarms
                // once the nose is horizontal enough.
                double maxStep = REFERENCE_UP_RECOVERY_RATE * elapsed * blend;
                if (blend > 0.0 && Math.abs(angle) <= maxStep + 1e-9) {
                    transported.set(worldUp);
                    if (horizontal >= REFERENCE_UP_BLEND_END) referenceRecoveryDirection = 0.0;
                } else if (maxStep > 0.0) {
                    transported = rotateAroundAxis(transported, forward, clamp(angle, -maxStep, maxStep));
                }
            }
        }
        lastAttitudeForwardWorld.set(forward);
        lastAttitudeReferenceUpWorld.set(transported);
        return new Vector3d(transported);
    }


    /**
     * Seconds since the last attitude sample. Physics time is used when both samples have it,
     * otherwise nanoseconds. Gaps that are zero, negative or longer than 0.25 s give zero, so
     * recovery stalls for a tick instead of jumping.
     */
    private double referenceRecoverySeconds(NavigationVehicleStateSnapshot vehicle) {
        double physical = vehicle.physicsTimeSeconds();
        double elapsed;
        if (physical >= 0.0 && lastAttitudePhysicsTime >= 0.0) {
            // Repeated or backward physics-time updates only stall reference
            // recovery for this frame.
            elapsed = physical - lastAttitudePhysicsTime;
        } else if (physical < 0.0 && lastAttitudePhysicsTime < 0.0) {
            elapsed = (vehicle.sampledNanos() - lastAttitudeSampleNanos) * 1.0e-9;
        } else {
            // The clock source changed; do not infer elapsed time across
            // unrelated clocks and measure the next sample from this one.
            elapsed = 0.0;
        }
        lastAttitudePhysicsTime = physical;
        lastAttitudeSampleNanos = vehicle.sampledNanos();
        return elapsed > 0.0 && elapsed <= 0.25 ? elapsed : 0.0;
    }


    private boolean zeroRollReferenceSettled(Vector3d forward, Vector3d referenceUp) {
        // A nearly vertical nose has no meaningful zero roll, so it always counts as settled.
        if (Math.hypot(forward.x, forward.z) <= 0.05) return true;
        Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward).normalize();
        // Settled only once the reference has actually reached the world-up
        // projection, not while the rate-limited recovery is still lagging.
        return referenceUp.dot(worldUp) >= Math.cos(constants.attitudeToleranceRadians());
    }


    /**
     * Moves a reference vector from one forward axis to another by the smallest rotation between
     * them, then keeps it perpendicular to the new forward. Degenerate inputs fall back to any
     * perpendicular.
     */
    private static Vector3d transportReference(
            Vector3d fromForward, Vector3d fromReference, Vector3d toForward) {
        Vector3d from = new Vector3d(fromForward);
        Vector3d to = new Vector3d(toForward);
        if (from.lengthSquared() <= 1e-18 || to.lengthSquared() <= 1e-18) {
            return perpendicularUnit(to);
        }
        from.normalize();
        to.normalize();
        Vector3d reference = projectPerpendicular(fromReference, from);
        if (reference.lengthSquared() <= 1e-18) {
            reference = perpendicularUnit(from);
        } else {
            reference.normalize();
        }
        Vector3d rotationAxis = from.cross(to, new Vector3d());
        double sin = rotationAxis.length();
        double dot = clamp(from.dot(to), -1.0, 1.0);
        // Parallel axes give no rotation. The projection below still removes any component along
        // the new forward.
        if (sin > 1e-9) {
            rotationAxis.div(sin);
            new Quaterniond().rotateAxis(Math.atan2(sin, dot), rotationAxis.x, rotationAxis.y, rotationAxis.z)
                    .transform(reference);
        }
        reference = projectPerpendicular(reference, to);
        if (reference.lengthSquared() <= 1e-18) return perpendicularUnit(to);
        return reference.normalize();
    }


    /**
     * Orientation whose body forward axis matches the desired forward and whose body Y lies
     * nearest the desired up. JOML fills Matrix3d column by column, so the three vectors are the
     * world images of body X, Y and Z.
     */
    private static Quaterniond targetOrientation(
            Vector3d desiredForwardWorld, Vector3d desiredUpWorld, BodyForwardFacing facing) {
        Vector3d forward = new Vector3d(desiredForwardWorld).normalize();
        Vector3d localYWorld = projectPerpendicular(desiredUpWorld, forward);
        if (localYWorld.lengthSquared() <= 1e-18) {
            localYWorld = perpendicularUnit(forward);
        } else {
            localYWorld.normalize();
        }
        Vector3d bodyForward = forwardVector(facing);
        Vector3d localXWorld;
        Vector3d localZWorld;
        // Keep the sign of the body forward axis: a -X nose maps onto
        // -desiredForward.
        if (Math.abs(bodyForward.x) > 0.5) {
            localXWorld = new Vector3d(forward).mul(bodyForward.x);
            localZWorld = new Vector3d(localXWorld).cross(localYWorld, new Vector3d()).normalize();
        } else {
            localZWorld = new Vector3d(forward).mul(bodyForward.z);
            localXWorld = new Vector3d(localYWorld).cross(localZWorld, new Vector3d()).normalize();
        }
        Matrix3d matrix = new Matrix3d(localXWorld.x, localXWorld.y, localXWorld.z,
                localYWorld.x, localYWorld.y, localYWorld.z,
                localZWorld.x, localZWorld.y, localZWorld.z);
        return matrix.getNormalizedRotation(new Quaterniond()).normalize();
    }


    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
        // The result is normalized, so callers must pass a unit vector when its length matters.
        Vector3d normalizedAxis = new Vector3d(axis).normalize();
        return new Quaterniond().rotateAxis(angle, normalizedAxis.x, normalizedAxis.y, normalizedAxis.z)
                .transform(new Vector3d(vector)).normalize();
    }


    private static Vector3d projectPerpendicular(Vector3d vector, Vector3d normal) {
        // Removes the component along normal. The normal must be unit length for an exact
        // projection.
        return new Vector3d(vector).sub(new Vector3d(normal).mul(vector.dot(normal)));
    }


    private static Vector3d perpendicularUnit(Vector3d normal) {
        Vector3d unit = new Vector3d(normal);
        if (unit.lengthSquared() <= 1e-18) return new Vector3d(0.0, 1.0, 0.0);
        unit.normalize();
        // Projects world up, or world X when the input is nearly vertical, off the given vector,
        // so the seed is never close to parallel with it.
        Vector3d seed = Math.abs(unit.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
        return projectPerpendicular(seed, unit).normalize();
    }


    private static void removeAxisComponent(Vector3d vector, Vector3d axis) {
        // Expects a unit axis. Modifies the vector in place.
        vector.sub(new Vector3d(axis).mul(vector.dot(axis)));
    }


    private static double smoothStep(double edge0, double edge1, double value) {
        // Hermite smoothstep from 0 below edge0 to 1 above edge1.
        double t = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }


    static Vector3d directionPreservingTarget(
            Vector3d direction, NavigationControllerSettings.AxisPd x, NavigationControllerSettings.AxisPd y,
            NavigationControllerSettings.AxisPd z, int throttle, double scale) {
        // Scales the unit direction to the largest length at which every component stays within
        // its signed limit × throttle/15. Direction (0.6, 0, 0.8) with an x limit of 10 and a z
        // limit of 5 at throttle 15 gives min(16.7, 6.25) = 6.25, which is (3.75, 0, 5).
        if (direction.lengthSquared() <= 1e-18 || scale <= 0.0) return new Vector3d();
        Vector3d unit = new Vector3d(direction).normalize();
        NavigationControllerSettings.AxisPd[] limits = {x, y, z};
        double[] components = {unit.x, unit.y, unit.z};
        double magnitude = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < components.length; axis++) {
            double component = components[axis];
            // Components near zero impose no limit. An all-zero direction returns an empty vector.
            if (Math.abs(component) <= 1e-9) continue;
            double directionalLimit = component >= 0.0
                    ? limits[axis].positiveLimit() : limits[axis].negativeLimit();
            magnitude = Math.min(magnitude, directionalLimit * throttle / (15.0 * Math.abs(component)));
        }
        if (!Double.isFinite(magnitude)) return new Vector3d();
        return unit.mul(magnitude * clamp(scale, 0.0, 1.0));
    }


    static Vector3d capPerAxis(Vector3d requested, NavigationControllerSettings.AxisPd x,
            NavigationControllerSettings.AxisPd y, NavigationControllerSettings.AxisPd z, int throttle) {
        // Clamps each component independently to its limits scaled by throttle/15, with the scale
        // kept between 0 and 1. Unlike directionPreservingTarget, this can change the direction.
        double throttleScale = clamp(throttle / 15.0, 0.0, 1.0);
        return new Vector3d(
                capAxis(requested.x, x, throttleScale),
                capAxis(requested.y, y, throttleScale),
                capAxis(requested.z, z, throttleScale));
    }


    private static double capAxis(double requested, NavigationControllerSettings.AxisPd limits, double throttleScale) {
        // The negative limit is stored as a magnitude, hence the sign on the lower bound.
        return clamp(requested, -limits.negativeLimit() * throttleScale, limits.positiveLimit() * throttleScale);
    }


    private static Quaterniond orientation(NavigationVehicleStateSnapshot vehicle) {
        // Normalized on every read, so a slightly denormalized snapshot still rotates vectors
        // without scaling them.
        return new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                vehicle.quaternionW()).normalize();
    }


    private static OrientationAngles orientationAngles(
            NavigationVehicleStateSnapshot vehicle, BodyForwardFacing facing) {
        Quaterniond orientation = orientation(vehicle);
        Vector3d forward = orientation.transform(NavigationRouteFollower.forwardVector(facing));
        Vector3d up = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
        // Pitch is the elevation of the nose. Yaw is zero toward -Z and positive toward +X. Roll
        // comes from rollRadians.
        double pitch = Math.asin(clamp(forward.y, -1.0, 1.0));
        double yaw = Math.atan2(forward.x, -forward.z);
        double roll = rollRadians(forward, up);
        return new OrientationAngles(pitch, yaw, roll);
    }


    private static DirectionAngles directionAngles(Vector3d directionWorld, OrientationAngles fallback) {
        // An empty direction uses the current angles, and a vertical one keeps the current yaw.
        if (directionWorld.lengthSquared() <= 1e-18) {
            return new DirectionAngles(fallback.pitchRadians(), fallback.yawRadians());
        }
        Vector3d unit = new Vector3d(directionWorld).normalize();
        double horizontalSquared = unit.x * unit.x + unit.z * unit.z;
        return new DirectionAngles(
                Math.asin(clamp(unit.y, -1.0, 1.0)),
                horizontalSquared <= 1e-12 ? fallback.yawRadians() : Math.atan2(unit.x, -unit.z));
    }


    /**
     * Roll is the signed angle from the world-up projection to the actual up, negated. A vertical
     * nose falls back to atan2(-up.x, up.y).
     */
    private static double rollRadians(Vector3d forward, Vector3d up) {
        Vector3d normalizedForward = new Vector3d(forward);
        if (normalizedForward.lengthSquared() <= 1e-18) return 0.0;
        normalizedForward.normalize();
        Vector3d referenceUp = new Vector3d(0.0, 1.0, 0.0)
                .sub(new Vector3d(normalizedForward).mul(normalizedForward.y));
        Vector3d actualUp = new Vector3d(up)
                .sub(new Vector3d(normalizedForward).mul(up.dot(normalizedForward)));
        if (referenceUp.lengthSquared() <= 1e-18 || actualUp.lengthSquared() <= 1e-18) {
            return Math.atan2(-up.x, up.y);
        }
        referenceUp.normalize();
        actualUp.normalize();
        double sin = normalizedForward.dot(referenceUp.cross(actualUp, new Vector3d()));
        double cos = clamp(referenceUp.dot(actualUp), -1.0, 1.0);
        return -Math.atan2(sin, cos);
    }


    /** 由机体朝前方向构造俯仰、偏航、滚转三个控制轴，偏航轴固定为世界 +Y。 */
    private static ControlAxes controlAxes(BodyForwardFacing facing) {
        final Vector3d roll = forwardVector(facing);
        final Vector3d yaw = new Vector3d(0.0, 1.0, 0.0);
        // Pitch axis = forward × world up. A nose facing north, (0, 0, -1), gives a pitch axis of
        // (1, 0, 0).
        final Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }


    private static Vector3d forwardVector(BodyForwardFacing facing) {
        // Body forward unit axis for each facing. North maps to -Z, matching yaw zero.
        return switch (facing) {
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
        };
    }


    /** 俯仰角与偏航角（弧度）对应的单位方向，偏航为 0 时指向 -Z。 */
    private static Vector3d forwardVector(double pitch, double yaw) {
        // For example, pitch 0 and yaw 90 degrees give (1, 0, 0).
        final double horizontal = Math.cos(pitch);
        return new Vector3d(
                horizontal * Math.sin(yaw),
                Math.sin(pitch),
                -horizontal * Math.cos(yaw)
        );
    }


    private static Vector3d position(NavigationVehicleStateSnapshot vehicle) {
        return new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
    }


    private static Vector3d waypoint(NavigationProfileDefinition.PathEntry path) {
        return new Vector3d(path.waypoint().x(), path.waypoint().y(), path.waypoint().z());
    }


    /** 正负限幅都必须是有限正数。 */
    private static void requireUsableLimits(NavigationControllerSettings.AxisPd axis, String label) {
        // The negated comparisons also reject NaN limits.
        Objects.requireNonNull(axis, label);
        if (Double.isFinite(axis.positiveLimit())
                && Double.isFinite(axis.negativeLimit())
                && !(axis.positiveLimit() <= 0.0)
                && !(axis.negativeLimit() <= 0.0)) {
            return;
        }
        throw new IllegalArgumentException("unusable_" + label + "_limits");
    }


    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }


    /**
     * 路由跟随器的固定参数，全部必须为有限正数。
     */
    public record Constants(
            double captureRadius,
            double arrivalPositionTolerance,
            double arrivalSpeedTolerance,
            double velocityDirectionMinimumSpeed,
            double arrivalStopAngularSpeedTolerance,
            double fixedRateTrackingTolerance,
            double attitudeToleranceRadians,
            double maximumBrakingDeceleration,
            int dwellTicks,
            double attitudeRateGain
    ) {
        public Constants {
            // Every tolerance, gain and limit must be a positive finite number, and the dwell
            // count at least one, so arrival tests, braking and dwell logic never see zero or NaN.
            if (!positiveFinite(captureRadius)
                    || !positiveFinite(arrivalPositionTolerance)
                    || !positiveFinite(arrivalSpeedTolerance)
                    || !positiveFinite(velocityDirectionMinimumSpeed)
                    || !positiveFinite(arrivalStopAngularSpeedTolerance)
                    || !positiveFinite(fixedRateTrackingTolerance)
                    || !positiveFinite(attitudeToleranceRadians)
                    || !positiveFinite(maximumBrakingDeceleration)
                    || dwellTicks <= 0
                    || !positiveFinite(attitudeRateGain)) {
                throw new IllegalArgumentException("invalid route follower constants");
            }
        }

        private static boolean positiveFinite(double value) {
            return Double.isFinite(value) && value > 0.0;
        }
    }


    /**
     * 一个路由 tick 的输出：机体系期望线速度与角速度，以及到达、制动等诊断字段。
     */
    public record Output(
            double desiredBodyVelocityX,
            double desiredBodyVelocityY,
            double desiredBodyVelocityZ,
            double desiredBodyAngularVelocityX,
            double desiredBodyAngularVelocityY,
            double desiredBodyAngularVelocityZ,
            int waypointIndex,
            boolean finalWaypoint,
            boolean advancedWaypoint,
            boolean arrived,
            boolean routeComplete,
            boolean holding,
            boolean hovering,
            boolean positionReached,
            boolean speedReached,
            boolean attitudeSettled,
            boolean captureActive,
            double distanceToWaypoint,
            double approachSpeed,
            double availableBrakingDeceleration,
            double brakingResponseDistance,
            double estimatedStoppingDistance,
            boolean brakingActive,
            double brakingTargetSpeed,
            int arrivalDwellTicks,
            NavigationControlCommand.Direction flightDirection,
            CreativeOrbitGuidance.Command orbitMotion
    ) {
        /**
         * Takes the orbit motion from the flight direction's directOrbit, so branches without an
         * explicit orbit command still carry one when the direction has it.
         */
        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks,
                NavigationControlCommand.Direction flightDirection
        ) {
            this(
                    desiredBodyVelocityX,
                    desiredBodyVelocityY,
                    desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX,
                    desiredBodyAngularVelocityY,
                    desiredBodyAngularVelocityZ,
                    waypointIndex,
                    finalWaypoint,
                    advancedWaypoint,
                    arrived,
                    routeComplete,
                    holding,
                    hovering,
                    positionReached,
                    speedReached,
                    attitudeSettled,
                    captureActive,
                    distanceToWaypoint,
                    approachSpeed,
                    availableBrakingDeceleration,
                    brakingResponseDistance,
                    estimatedStoppingDistance,
                    brakingActive,
                    brakingTargetSpeed,
                    arrivalDwellTicks,
                    flightDirection,
                    flightDirection.directOrbit()
            );
        }

        /**
         * No flight direction is given, so the direction is INHERIT.
         */
        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks
        ) {
            this(
                    desiredBodyVelocityX,
                    desiredBodyVelocityY,
                    desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX,
                    desiredBodyAngularVelocityY,
                    desiredBodyAngularVelocityZ,
                    waypointIndex,
                    finalWaypoint,
                    advancedWaypoint,
                    arrived,
                    routeComplete,
                    holding,
                    hovering,
                    positionReached,
                    speedReached,
                    attitudeSettled,
                    captureActive,
                    distanceToWaypoint,
                    approachSpeed,
                    availableBrakingDeceleration,
                    brakingResponseDistance,
                    estimatedStoppingDistance,
                    brakingActive,
                    brakingTargetSpeed,
                    arrivalDwellTicks,
                    NavigationControlCommand.Direction.INHERIT
            );
        }

        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                double distanceToWaypoint,
                int arrivalDwellTicks
        ) {
            // Reduced form with all flags false and braking zeroed. brakingTargetSpeed is the
            // command's length: (3, 4, 0) gives 5.
            this(
                    desiredBodyVelocityX,
                    desiredBodyVelocityY,
                    desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX,
                    desiredBodyAngularVelocityY,
                    desiredBodyAngularVelocityZ,
                    waypointIndex,
                    finalWaypoint,
                    advancedWaypoint,
                    arrived,
                    routeComplete,
                    holding,
                    false,
                    false,
                    false,
                    false,
                    false,
                    distanceToWaypoint,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    false,
                    Math.sqrt(
                            desiredBodyVelocityX * desiredBodyVelocityX
                                    + desiredBodyVelocityY * desiredBodyVelocityY
                                    + desiredBodyVelocityZ * desiredBodyVelocityZ
                    ),
                    arrivalDwellTicks
            );
        }
    }


    /**
     * 入轨径向必须是单位向量；speedLimit 默认为 Double.MAX_VALUE，表示“不对速度封顶”。
     */
    public record OrbitProgress(
            boolean orbiting,
            double radialX,
            double radialY,
            double radialZ,
            double speedLimit,
            OrbitTrackingState trackingState,
            OrbitGeometrySample geometrySample
    ) {
        /**
         * Starts with no speed cap, initial tracking state and no geometry sample.
         */
        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ
        ) {
            this(orbiting, radialX, radialY, radialZ, Double.MAX_VALUE);
        }

        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ,
                double speedLimit
        ) {
            this(orbiting, radialX, radialY, radialZ, speedLimit, OrbitTrackingState.initial(),
                    null);
        }

        public OrbitProgress {
            Objects.requireNonNull(trackingState, "trackingState");
            // The entry radial must be a unit vector within 1e-6, and the speed cap must be finite
            // and non-negative.
            final double length = Math.hypot(
                    Math.hypot(radialX, radialY),
                    radialZ
            );
            if (!Double.isFinite(length) || Math.abs(length - 1.0) > 1.0e-6) {
                throw new IllegalArgumentException("invalid_orbit_progress");
            }
            if (!Double.isFinite(speedLimit) || speedLimit < 0.0) {
                throw new IllegalArgumentException("invalid_orbit_speed_limit");
            }
        }

        /**
         * Used when the vehicle sits on the orbit axis and has no radial of its own.
         */
        private Vector3d entryRadial() {
            return new Vector3d(radialX, radialY, radialZ);
        }
    }


    /** 轨道跟踪跨 tick 保留的状态，数值均须有限且非负。 */
    public record OrbitTrackingState(
            boolean slowing,
            double referenceSpeed,
            double peakError,
            double settledSeconds
    ) {
        public OrbitTrackingState {
            // All values must be finite and non-negative.
            if (!Double.isFinite(referenceSpeed) || referenceSpeed < 0.0
                    || !Double.isFinite(peakError) || peakError < 0.0
                    || !Double.isFinite(settledSeconds) || settledSeconds < 0.0) {
                throw new IllegalArgumentException("invalid_orbit_tracking_state");
            }
        }

        static OrbitTrackingState initial() {
            return new OrbitTrackingState(false, 0.0, 0.0, 0.0);
        }
    }


    /** 一次物理快照的圆心、半径与高度；圆心不变时由相邻快照差分得到径向与法向速度。 */
    public record OrbitGeometrySample(
            long sampledNanos,
            double physicsTimeSeconds,
            double centerX,
            double centerY,
            double centerZ,
            double radius,
            double height,
            double radialSpeed,
            double planeSpeed,
            boolean differentiated
    ) {
        public OrbitGeometrySample {
            for (double value : new double[] {physicsTimeSeconds, centerX, centerY, centerZ,
                    radius, height, radialSpeed, planeSpeed}) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("invalid_orbit_geometry_sample");
                }
            }
        }

        /**
         * Records radial and normal velocity. If the centre is unchanged and the time step is
         * between 5 and 250 ms in physics time, with wall time positive and at most 250 ms, the
         * rates come from differencing radius and height. A repeated identical snapshot returns
         * the previous sample itself.
         */
        static OrbitGeometrySample sample(
                NavigationVehicleStateSnapshot vehicle,
                Vector3d center,
                Vector3d normal,
                Vector3d radial,
                double radius,
                OrbitGeometrySample previous
        ) {
            final Vector3d position = position(vehicle).sub(center);
            final Vector3d velocity = new Vector3d(
                    vehicle.worldVelocityX(),
                    vehicle.worldVelocityY(),
                    vehicle.worldVelocityZ()
            );
            final double height = position.dot(normal);
            double radialSpeed = velocity.dot(radial);
            double planeSpeed = velocity.dot(normal);
            boolean differentiated = false;
            if (previous != null
                    && previous.centerX == center.x
                    && previous.centerY == center.y
                    && previous.centerZ == center.z) {
                if (vehicle.sampledNanos() == previous.sampledNanos
                        && vehicle.physicsTimeSeconds() == previous.physicsTimeSeconds
                        && radius == previous.radius && height == previous.height) {
                    return previous;
                }
                final long wallElapsed = vehicle.sampledNanos() - previous.sampledNanos;
                final double elapsed = vehicle.physicsTimeSeconds()
                        - previous.physicsTimeSeconds;
                if (vehicle.physicsTimeSeconds() >= 0.0
                        && previous.physicsTimeSeconds >= 0.0 && wallElapsed > 0
                        && wallElapsed <= 250_000_000L
                        && elapsed >= 0.005 && elapsed <= 0.250) {
                    radialSpeed = (radius - previous.radius) / elapsed;
                    planeSpeed = (height - previous.height) / elapsed;
                    differentiated = true;
                    // A non-finite difference falls back to the measured velocity components.
                    if (!Double.isFinite(radialSpeed) || !Double.isFinite(planeSpeed)) {
                        radialSpeed = velocity.dot(radial);
                        planeSpeed = velocity.dot(normal);
                        differentiated = false;
                    }
                }
            }
            return new OrbitGeometrySample(
                    vehicle.sampledNanos(),
                    vehicle.physicsTimeSeconds(),
                    center.x,
                    center.y,
                    center.z,
                    radius,
                    height,
                    radialSpeed,
                    planeSpeed,
                    differentiated
            );
        }

        Vector3d transverseVelocity(Vector3d radial, Vector3d normal) {
            // radialSpeed × radial + planeSpeed × normal, the velocity across the circle.
            return new Vector3d(radial).mul(radialSpeed).fma(planeSpeed, normal);
        }
    }


    /**
     * 路由跟随器的可恢复进度。minimumBrakingDistance 与 brakingTargetSpeedLimit
     * 同为 -1 表示尚未设置制动包络，此时 brakingActive 必须为 false；其余数值均须有限。
     */
    public record Progress(
            int waypointIndex,
            double segmentStartX,
            double segmentStartY,
            double segmentStartZ,
            double lastDirectionWorldX,
            double lastDirectionWorldY,
            double lastDirectionWorldZ,
            boolean brakingActive,
            double brakingTargetWorldX,
            double brakingTargetWorldY,
            double brakingTargetWorldZ,
            double minimumBrakingDistance,
            double brakingTargetSpeedLimit,
            int arrivalDwellTicks,
            boolean holding,
            OrbitProgress orbitProgress,
            boolean manualSelectionPending
    ) {
        public Progress {
            // Counters must be non-negative. The braking fields must be either both -1 with
            // braking inactive, or both non-negative with braking active. Every coordinate must be
            // finite.
            if (waypointIndex < 0 || arrivalDwellTicks < 0) {
                throw new IllegalArgumentException("invalid route progress counters");
            }
            final boolean brakingDistanceUnset = minimumBrakingDistance < 0.0;
            final boolean brakingSpeedUnset = brakingTargetSpeedLimit < 0.0;
            if (minimumBrakingDistance < -1.0
                    || brakingTargetSpeedLimit < -1.0
                    || brakingDistanceUnset != brakingSpeedUnset
                    || brakingActive == brakingDistanceUnset
                    || (brakingDistanceUnset
                            && (minimumBrakingDistance != -1.0
                                    || brakingTargetSpeedLimit != -1.0))) {
                throw new IllegalArgumentException("invalid braking progress");
            }
            for (double value : new double[] {
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ,
                    minimumBrakingDistance,
                    brakingTargetSpeedLimit
            }) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("route progress must be finite");
                }
            }
        }

        private Vector3d segmentStart() {
            return new Vector3d(segmentStartX, segmentStartY, segmentStartZ);
        }

        private Vector3d lastDirectionWorld() {
            return new Vector3d(
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ
            );
        }

        private Vector3d brakingTargetWorld() {
            return new Vector3d(
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ
            );
        }

        private Progress withArrivalDwellTicks(int value) {
            // Copy with a new dwell count, used by rebind to restart dwell unless holding.
            return new Progress(
                    waypointIndex,
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    brakingActive,
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ,
                    minimumBrakingDistance,
                    brakingTargetSpeedLimit,
                    value,
                    holding,
                    orbitProgress,
                    manualSelectionPending
            );
        }

        private Progress withBrakingEnvelopeReset() {
            // Copy with braking cleared to the -1 sentinels, so the Progress invariant holds.
            return new Progress(
                    waypointIndex,
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    false,
                    0.0,
                    0.0,
                    0.0,
                    -1.0,
                    -1.0,
                    arrivalDwellTicks,
                    holding,
                    orbitProgress,
                    manualSelectionPending
            );
        }

        private Progress withOrbitEntryReset() {
            // Copy without orbit progress, so that the next orbit update starts entry from
            // scratch.
            return new Progress(
                    waypointIndex,
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    brakingActive,
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ,
                    minimumBrakingDistance,
                    brakingTargetSpeedLimit,
                    arrivalDwellTicks,
                    holding,
                    null,
                    manualSelectionPending
            );
        }
    }
}
