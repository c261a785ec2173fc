package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Locale;
import java.util.Objects;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NavigationRouteFollower {

    /** Attitude baseline carried across rebinds so the reference frame stays continuous. */
    private record AttitudeFrame(double forwardWorldX, double forwardWorldY, double forwardWorldZ,
            double referenceUpWorldX, double referenceUpWorldY, double referenceUpWorldZ, double physicsTimeSeconds,
            long sampledNanos, double recoveryDirection) {
        /**
         * Returns a fresh vector each call, so callers may mutate it without altering the stored
         * frame.
         */
        private Vector3d forwardWorld() {
            return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ);
        }

        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
    }

    public static final double FIXED_WING_PARKING_RADIUS = 10.0;
    private static final double EPSILON = 1.0e-9;
    private static final double HORIZONTAL_DIRECTION_EPSILON = 1.0e-6;
    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final NavigationControllerSettings.BodyAngularVelocity angularSettings;
    private final Constants constants;
    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private Vector3d lastAttitudeForwardWorld;
    private Vector3d lastAttitudeReferenceUpWorld;
    private double lastAttitudePhysicsTime;
    private long lastAttitudeSampleNanos;
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;
    private NavigationControllerSettings.MouseFlight flightTerminalSettings;
    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;

    public NavigationRouteFollower withFlightTerminalSettings(NavigationControllerSettings.MouseFlight settings) {
        flightTerminalSettings = settings;
        return this;
    }

    public SmoothDirectGuidance.Output smoothTelemetry() {
        return smoothOutput;
    }

    private FixedWingSpeedReference fixedWingFollowSpeed = new FixedWingSpeedReference();
    private double targetObservationTime = Double.NaN;
    private Vector3d fixedWingExitPoint;

    /**
     * Non-finite times are rejected so NaN keeps its meaning of "no observation time set".
     */
    public NavigationRouteFollower withObservationTime(double seconds) {
        if (!Double.isFinite(seconds)) {
            throw new IllegalArgumentException("invalid_follow_time");
        }
        targetObservationTime = seconds;
        return this;
    }

    public FollowTrajectoryGuidance.Telemetry followTelemetry() {
        return followOutput == null ? null : followOutput.telemetry();
    }

    public Vector3d followReference() {
        // Returns a copy so callers cannot change the guidance output's reference point.
        return followOutput == null ? null : new Vector3d(followOutput.reference());
    }

    public String fixedWingFollowTelemetry() {
        return fixedWingFollowPlan == null ? "none" : fixedWingFollowPlan.toString();
    }

    private int fixedWingExitWaypoint = -1;
    private boolean fixedWingCruiseEntered;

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
        // Returns "none" both when there is no landing and when the landing reports "none", so the
        // key changes only when a real safety action appears.
        return fixedWingLanding == null || "none".equals(fixedWingLanding.safetyKey()) ? "none"
                : waypointIndex + ":" + fixedWingLanding.safetyKey();
    }

    public String fixedWingLandingSafetyTelemetry() {
        return fixedWingLanding == null ? "none" : fixedWingLanding.safetyTelemetry();
    }

    /** Orbit-speed action prefixed with the waypoint index. */
    public String fixedWingOrbitBudgetKey() {
        // Reports an action only while orbit telemetry exists, so a leftover orbit-speed object
        // after leaving the orbit produces "none".
        return fixedWingOrbitSpeed == null || orbitTelemetry == null ? "none"
                : waypointIndex + ":" + fixedWingOrbitSpeed.diagnosticActionKey();
    }

    public String fixedWingOrbitBudgetTelemetry() {
        return "stage=" + fixedWingStage()
                + ",orbitSpeed=" + (fixedWingOrbitSpeed == null ? "none" : fixedWingOrbitSpeed.telemetry())
                + ",orbitEntry=" + (fixedWingOrbitEntry == null ? "none" : fixedWingOrbitEntry.telemetry());
    }

    public String fixedWingEventKey() {
        return (fixedWingLanding == null ? "none" : fixedWingLanding.eventKey())
                + ":" + (fixedWingGroundRoll == null
                ? "none" : fixedWingGroundRoll.stage() + ":" + fixedWingGroundRoll.recoveryReason());
    }

    public String fixedWingLandingTelemetry() {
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
        // Stages are checked in priority order: ground roll, takeoff climb, acceleration, landing,
        // speed recovery, then follow or orbit once cruise is entered, and finally the approach
        // phase.
        if (fixedWingGroundRoll != null) {
            return fixedWingGroundRoll.stage();
        }
        if (fixedWingTakeoffClimbing) {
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
        if (fixedWingCruiseEntered && fixedWingFollowPlan != null) {
            return fixedWingFollowPlan.waiting() ? "follow_waiting" : "follow_tracking";
        }
        if (fixedWingCruiseEntered && orbitTelemetry != null) {
            return fixedWingOrbitEntry == null ? "orbit" : fixedWingOrbitEntry.stage();
        }
        return fixedWingApproach == null ? "none" : fixedWingApproach.phase().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Accelerating means a launch heading was captured but the vehicle is neither climbing nor in
     * cruise yet.
     */
    public boolean fixedWingAccelerating() {
        return fixedWingLaunchHeading != null && !fixedWingCruiseEntered && !fixedWingTakeoffClimbing;
    }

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

    private static final double REFERENCE_UP_BLEND_START = 0.05;
    private static final double REFERENCE_UP_BLEND_END = 0.25;
    private static final double REFERENCE_UP_RECOVERY_RATE = Math.toRadians(60.0);
    private double referenceRecoveryDirection;
    private FixedWingManeuverEnvelope fixedWingManeuver = new FixedWingManeuverEnvelope();
    private Vector3d fixedWingDepartureOrigin;
    private Vector3d fixedWingInitialForward;
    private boolean fixedWingTakeoffClimbing;
    private boolean fixedWingAdmitted;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingTakeoffSpeed = new FixedWingSpeedReference();
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
    private FixedWingPitchTrim fixedWingPitchTrim = new FixedWingPitchTrim();
    private double fixedWingPreviousPathPitch = Double.NaN;
    private double fixedWingPreviousBank;
    private FixedWingTakeoffTransition fixedWingTakeoffTransition =
            new FixedWingTakeoffTransition();
    private int fixedWingApproachWaypoint = -1;
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;
    private Vector3d fixedWingLaunchHeading;

    public NavigationProfileDefinition.WaypointRoute observedRoute(
            NavigationProfileDefinition.WaypointRoute inputs,
            NavigationVehicleStateSnapshot vehicle) {
        return entryOrigins.resolve(inputs, vehicle);
    }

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
        this.inputRoute = Objects.requireNonNull(route, "route");
        // A rebuilt follower gets a copy of the previous entry origins, so changes made by the new
        // instance do not reach the old one.
        this.entryOrigins = previousOrigins == null ? new NavigationPathEntryOrigins()
                : new NavigationPathEntryOrigins(previousOrigins);
        // Origins are only entered on first construction; a rebuilt follower keeps the origins
        // recorded when the waypoint was first entered, so resolved waypoints do not shift on
        // rebind.
        if (previousOrigins == null) {
            entryOrigins.enter(progress == null ? 0 : progress.waypointIndex(), initialVehicle);
        }
        this.route = entryOrigins.resolve(route, initialVehicle);
        // The parameter is reassigned to the resolved route so every later check in this
        // constructor reads resolved waypoints rather than the inputs.
        route = this.route;
        this.bodyForward = Objects.requireNonNull(bodyForward, "bodyForward");
        this.linearSettings = Objects.requireNonNull(linearSettings, "linearSettings");
        this.angularSettings = angularSettings;
        // CUSTOM attitude control on any path needs angular settings; with a null angular coupler
        // the route is rejected up front instead of failing mid-flight.
        if (angularSettings == null && route.paths().stream().anyMatch(p -> p.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM)) {
            throw new IllegalArgumentException("custom_attitude_requires_angular_coupler");
        }
        this.constants = Objects.requireNonNull(constants, "constants");
        Objects.requireNonNull(initialVehicle, "initialVehicle");
        if (!initialVehicle.available()) {
            throw new IllegalArgumentException("initial vehicle state is unavailable");
        }
        this.fixedWingDepartureOrigin = position(initialVehicle);
        this.fixedWingInitialForward = orientation(initialVehicle).transform(forwardVector(bodyForward));
        requireUsableLimits(linearSettings.x(), "linear_x");
        requireUsableLimits(linearSettings.y(), "linear_y");
        requireUsableLimits(linearSettings.z(), "linear_z");
        if (angularSettings != null) {
            requireUsableLimits(angularSettings.x(), "angular_x");
            requireUsableLimits(angularSettings.y(), "angular_y");
            requireUsableLimits(angularSettings.z(), "angular_z");
        }
        if (progress == null) {
            segmentStart = position(initialVehicle);
            lastDirectionWorld = waypoint(route.paths().getFirst()).sub(segmentStart, new Vector3d());
            // A squared length at or below 1e-18 (the vehicle already on the first waypoint)
            // leaves the zero vector as is, since normalizing it would produce NaN components.
            if (lastDirectionWorld.lengthSquared() > 1.0e-18) {
                lastDirectionWorld.normalize();
            }
        } else {
            // Restored progress must point inside the resolved route, and holding is only valid on
            // the last waypoint; e.g. a 4-path route accepts holding only at index 3.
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
        // Without a carried frame the baseline is sampled from the current orientation; a rebuilt
        // follower instead inherits the previous frame so the attitude reference does not jump.
        if (attitudeFrame == null) {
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
        // Braking envelope and orbit-entry progress are cleared because they were computed under
        // the old axis binding; the waypoint index, segment start and hold state carry over
        // unchanged.
        Progress resumed = progress().withBrakingEnvelopeReset().withOrbitEntryReset();
        // A follower that is holding keeps its dwell count so the final hold is not restarted;
        // otherwise dwell restarts from zero under the new binding.
        if (!resumed.holding()) {
            resumed = resumed.withArrivalDwellTicks(0);
        }
        // The route passed on is the unresolved input route, so the new instance re-resolves it
        // from the copied entry origins against the current vehicle rather than reusing
        // already-resolved waypoints.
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

    /**
     * Orbit resume needs cruise entered, orbit entry and speed state with a positive selected
     * speed, no active landing, and an orbit preset on the current waypoint.
     */
    public boolean hasOrbitResumeState() {
        return fixedWingCruiseEntered && fixedWingOrbitEntry != null && fixedWingOrbitSpeed != null
                && fixedWingOrbitSpeed.selected() > 0.0 && fixedWingLanding == null
                && route.paths().get(waypointIndex).flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset;
    }

    /** Recreate the live orbit stage from the current vehicle state. */
    public NavigationRouteFollower resumeOrbit(NavigationVehicleStateSnapshot vehicle) {
        if (!hasOrbitResumeState()) throw new IllegalStateException("no_orbit_resume_state");
        // The orbit is rebuilt on the same bindings; entry state is copied before it is re-seeded
        // from the live vehicle below.
        NavigationRouteFollower next = rebind(bodyForward, linearSettings, angularSettings,
                vehicle).copyFixedWingEntryFrom(this, false);
        Vector3d body = forwardVector(bodyForward);
        Vector3d forward = orientation(vehicle).transform(new Vector3d(body));
        Vector3d up = orientation(vehicle).transform(new Vector3d(0, 1, 0));
        // Bank is the negated roll of the current forward and up axes.
        double bank = -rollRadians(forward, up);
        Vector3d omega = new Vector3d(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ());
        // Roll rate is the body angular velocity projected on the body forward axis, while yaw
        // rate is the world-frame vertical component of that angular velocity.
        double rollRate = omega.dot(body);
        double yaw = orientation(vehicle).transform(new Vector3d(omega)).y;
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                vehicle.worldVelocityZ());
        next.fixedWingOrbitEntry.resume(position(vehicle), forward, velocity, bank, yaw,
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // Forward speed is clamped at zero so a vehicle moving backwards does not seed a negative
        // orbit speed.
        next.fixedWingOrbitSpeed.resume(Math.max(0.0, next.fixedWingForwardSpeed(vehicle)),
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        if (next.fixedWingOrbitTransition == null) {
            next.fixedWingOrbitTransition = new FixedWingOrbitTransition();
        }
        // The transition is advanced to the current waypoint before being resumed, so its waypoint
        // and arrival tolerance match the live route.
        next.fixedWingOrbitTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                waypoint(next.route.paths().get(waypointIndex)), waypointIndex,
                constants.arrivalPositionTolerance());
        next.fixedWingOrbitTransition.resume(forward, bank, rollRate, yaw,
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // Any maneuver in progress is interrupted because it was planned for the state before the
        // resume.
        next.fixedWingManeuver.interrupt();
        // Previous position and attitude timing are reset to this sample so the first step after
        // resume does not difference against stale values.
        next.fixedWingPreviousPosition = position(vehicle);
        next.lastAttitudeForwardWorld = new Vector3d(forward);
        next.lastAttitudePhysicsTime = vehicle.physicsTimeSeconds();
        next.lastAttitudeSampleNanos = vehicle.sampledNanos();
        return next;
    }

    /** Re-establish an in-progress landing from the current vehicle state. */
    public NavigationRouteFollower resumeLanding(NavigationVehicleStateSnapshot vehicle) {
        // The rebind always happens; landing state is only copied and re-seeded if this follower
        // has an active landing, otherwise the plain rebind is returned.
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
        // Unlike rebind, orbit-entry progress and arrival dwell are kept here; only the braking
        // envelope is reset, and the body-forward binding stays the same.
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
}
