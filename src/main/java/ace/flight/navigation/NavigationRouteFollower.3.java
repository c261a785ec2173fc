package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.joml.Vector3d;

public final class NavigationRouteFollower {

    private record LinearGuidance(
            Vector3d bodyVelocity,
            double approachSpeed,
            double availableBrakingDeceleration,
            double responseDistance,
            double stoppingDistance,
            double targetSpeed
    ) {

        private static LinearGuidance stopped() {
            return new LinearGuidance(new Vector3d(), 0.0, 0.0, 0.0, 0.0, 0.0);
        }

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

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) {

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

    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final Constants constants;

    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private boolean brakingActive;
    private int arrivalDwellTicks;
    private boolean holding;

    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;

    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait fixedWingFollowWait;
    private Vector3d fixedWingExitPoint;
    private int fixedWingExitWaypoint = -1;
    private boolean fixedWingCruiseEntered;

    public record FlightEvents(boolean takeoffComplete, boolean approachStarted, boolean landed) {
    }

    private FlightEvents flightEvents = new FlightEvents(false, false, false);
    private FixedWingApproach fixedWingApproach;

    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;
    private Vector3d fixedWingDepartureOrigin;
    private Vector3d fixedWingInitialForward;
    private boolean fixedWingTakeoffClimbing;
    private boolean fixedWingAdmitted;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingTakeoffSpeed = new FixedWingSpeedReference();

    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
    private FixedWingTakeoffTransition fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;
    private Vector3d fixedWingLaunchHeading;

    private Output updateWithManeuver(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController,
            FixedWingGuidance.Settings fixedWing,
            CreativeOrbitGuidance.Limits directLimits
    ) {
        // Flight events last for a single tick. They are cleared first so that an early return
        // does not repeat the previous tick's events.
        flightEvents = new FlightEvents(false, false, false);
        Objects.requireNonNull(vehicle, "vehicle");
        if (!vehicle.available()) {
            throw new IllegalArgumentException("vehicle state is unavailable");
        }
        if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && fixedWing == null) {
            throw new IllegalArgumentException("approach_landing_requires_fixed_wing");
        }

        List<NavigationProfileDefinition.PathEntry> paths = route.paths();
        Vector3d currentPosition = position(vehicle);
        if (fixedWing != null) {
            // The capture start is the position from the previous tick, or null on the first
            // fixed-wing tick. It must be read before the previous position is overwritten.
            fixedWingCaptureStart = fixedWingPreviousPosition;
            fixedWingPreviousPosition = new Vector3d(currentPosition);
            NavigationProfileDefinition.PathEntry initialPath = paths.get(waypointIndex);
            Output groundRoll = groundRollTarget(vehicle, initialPath, false, fixedWing);
            if (groundRoll != null) {
                return groundRoll;
            }
            double speed = fixedWingCruiseSpeed(initialPath, fixedWing);
            // With a positive takeoff height, a climb limit of zero or less could never gain
            // height. This check rejects that case, but only after a launch heading exists, which
            // is once the takeoff roll has begun.
            if (!fixedWingCruiseEntered
                    && fixedWingLaunchHeading != null
                    && fixedWing.takeoffHeight() > 0
                    && fixedWing.climbDegrees() <= 0.0) {
                throw new IllegalArgumentException("fixed_wing_takeoff_requires_climb_angle");
            }
            double currentSpeed = fixedWingForwardSpeed(vehicle);
            // The ground roll continues until forward speed reaches VR. The 1e-6 slack stops a
            // speed exactly equal to VR from counting as short of it. The check is skipped once
            // the climb has started, so a dip below VR mid-climb does not send the aircraft back
            // to the ground roll.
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
            // The climb holds until three things are true: the height is within the arrival
            // tolerance of takeoffHeight above the departure origin, the takeoff transition
            // reports levelled, and vertical world speed is at most 0.5 m/s. Any one of them
            // failing keeps the climb active.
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
            // Replaces the climb limit with climbDegrees scaled by smoothstep(margin) = m²(3−2m),
            // where m is the speed excess over VR divided by max(0.1, 5% of VR), clamped to 0..1.
            // Example: VR = 20, so the band is 1.0; at 20.5 m/s m = 0.5 and the scale is 0.5, so a
            // 10° limit becomes 5°. At or below VR the climb limit is zero.
            fixedWing = fixedWing.withLimits(
                    fixedWing.bankDegrees(),
                    fixedWing.climbDegrees() * margin * margin * (3.0 - 2.0 * margin)
            );
            // Runs once, on the first tick past takeoff. It reports takeoffComplete only when a
            // launch roll happened, and the cruise segment starts from the current position rather
            // than the old segment start.
            if (!fixedWingCruiseEntered) {
                flightEvents = new FlightEvents(fixedWingLaunchHeading != null, false, false);
                fixedWingTakeoffClimbing = false;
                segmentStart = position(vehicle);
                fixedWingCruiseEntered = true;
            }
            Output landing = landingFixedWing(vehicle, initialPath, false, fixedWing);
            if (landing != null) {
                return landing;
            }
        } else {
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
        boolean advanced = manualSelectionPending;
        // Advances through every waypoint already captured within a single tick. It stops at the
        // final entry, an indefinite preset, a fixed-wing automatic landing path, a pending manual
        // selection, or while holding. After each advance the route is resolved again, because the
        // entry origins can change the paths.
        while (!manualSelectionPending
                && !holding
                && waypointIndex < paths.size() - 1
                && (fixedWing == null
                || !automaticLandingPath(fixedWing, paths.get(waypointIndex)))
                && !paths.get(waypointIndex).flightPreset().indefinite()) {
            Vector3d target = waypoint(paths.get(waypointIndex));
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
            // Capture depends on the kind of segment. Smooth segments use the guidance's reached
            // flag, multirotors use capture or overshoot, and fixed-wing aircraft use their own
            // capture test.
            if (smooth
                    ? !smoothOutput.reached()
                    : fixedWing == null
                    ? !capturedOrPassed(currentPosition, target)
                    : !fixedWingCaptured(currentPosition, target)) {
                break;
            }
            smoothGuidance = null;
            smoothOutput = null;
            segmentStart = target;
            waypointIndex++;
            entryOrigins.enter(waypointIndex, vehicle);
            route = entryOrigins.resolve(inputRoute, vehicle);
            paths = route.paths();
            resetBrakingEnvelope();
            arrivalDwellTicks = 0;
            orbitProgress = null;
            advanced = true;
        }
        manualSelectionPending = false;
        orbitTelemetry = null;

        NavigationProfileDefinition.PathEntry path = paths.get(waypointIndex);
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
        clearFixedWingFollow();
        followGuidance = null;
        followOutput = null;

        if (fixedWing != null) {
            return updateFixedWing(vehicle, path, advanced, fixedWing);
        }

        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;

        if (path.flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            return updateOrbit(vehicle, path, orbit, advanced, thrust, velocityController, directLimits);
        }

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
        boolean finalWaypoint = waypointIndex == paths.size() - 1;
        boolean flyThrough = finalWaypoint && route.flyThroughFinalWaypoint();
        boolean flyThroughReached = flyThrough
                && (smoothPath
                ? smoothOutput.reached()
                : capturedOrPassed(currentPosition, target));
        // The final waypoint counts as reached in one of two ways. A fly-through waypoint counts
        // when it is passed. Otherwise the vehicle must be inside the arrival tolerance and, on a
        // smooth path, must not still be in the "climbing" phase.
        boolean positionReached = finalWaypoint && (
                flyThrough
                        ? flyThroughReached
                        : distance <= constants.arrivalPositionTolerance()
                        && (!smoothPath || !smoothOutput.phase().equals("climbing"))
        );
        boolean speedReached = vehicle.worldSpeed()
                <= constants.arrivalSpeedTolerance();
        boolean captureActive = !flyThrough
                && positionReached
                && speedReached;
        // The last direction is updated only while not capturing and while the offset is nonzero
        // (squared length above 1e-18). Attitude therefore keeps its final heading instead of
        // turning toward noise near the target.
        if (!captureActive && deltaWorld.lengthSquared() > 1.0e-18) {
            lastDirectionWorld.set(deltaWorld).normalize();
        }
        // After passing a fly-through point, guidance follows the segment direction so the vehicle
        // keeps going rather than turning back. If the segment has zero length, it falls back to
        // the last direction.
        if (flyThroughReached) {
            deltaWorld.set(target).sub(segmentStart);
            if (deltaWorld.lengthSquared() <= 1.0e-18) {
                deltaWorld.set(lastDirectionWorld);
            }
        }
        if (smoothPath && !captureActive) {
            // The remaining distance is floored at 0.001 so the guidance never gets a zero-length
            // offset with no direction.
            deltaWorld.set(smoothOutput.direction())
                    .mul(Math.max(0.001, smoothOutput.remaining()));
            lastDirectionWorld.set(smoothOutput.direction());
        }
        LinearGuidance linear = linearTarget(
                vehicle,
                target,
                deltaWorld,
                path.linearVelocityThrottle(),
                finalWaypoint && !flyThrough
        );
        // The smooth guidance speed limit caps the vector's magnitude, not its direction. Vectors
        // shorter than about 1e-6 are left as they are, to avoid dividing by zero.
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
        boolean hoverGuidanceActive = holding
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER;
        NavigationProfileDefinition.PathEntry attitudePath = hoverGuidanceActive
                ? hoverAttitudePath(path)
                : path;
        NavigationControlCommand.Direction flightTarget = flightDirection(
                vehicle,
                path,
                desiredBodyVelocity,
                hoverGuidanceActive,
                captureActive
        );
        // Terminal tracking on a smooth path aims along the smooth guidance direction, not the
        // velocity command, and carries that guidance's turn motion.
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
        AttitudeGuidance attitude = flightTarget.tracking()
                ? flightAttitude(vehicle, flightTarget)
                : attitudeTarget(
                vehicle,
                attitudePath,
                smoothPath
                        ? lastDirectionWorld
                        : velocityDirectionWorld(vehicle, lastDirectionWorld)
        );
        // In HOVER mode arrival needs no settled attitude. Other end behaviours also wait for the
        // attitude to settle.
        boolean arrived = captureActive
                && (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER
                || attitude.settled());

        if (!holding) {
            if (arrived) {
                // The dwell counter saturates at Integer.MAX_VALUE so it cannot wrap to a negative
                // value.
                if (arrivalDwellTicks < Integer.MAX_VALUE) {
                    arrivalDwellTicks++;
                }
            } else {
                arrivalDwellTicks = 0;
            }

            // RELEASE_CONTROL never latches holding. Its routeComplete comes from the dwell
            // condition below instead.
            if (arrivalDwellTicks >= constants.dwellTicks()
                    && route.endBehavior()
                    != NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL) {
                holding = true;
            }
        }

        // This covers the tick on which holding first latches in HOVER. Attitude is recomputed
        // with hover guidance so there is no one-tick gap before hover attitude applies.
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
     * Checks fixed-wing preconditions and returns the cruise speed. That speed is the throttled
     * forward speed, raised to at least 1.05 × VR and capped at the throttle-15 maximum.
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
        // A forward limit below VR fails only before first admission. After admission, a lower
        // limit is recorded in fixedWingAirspeedLimited instead of throwing.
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
        // Example: throttle speed 18, VR 20, maximum 30 gives max(18, 21) = 21, capped to 21. If
        // the maximum were 19, the result would be 19, below VR.
        return Math.min(
                maximum,
                Math.max(speed, settings.performance().vr() * 1.05)
        );
    }

    private double fixedWingForwardSpeed(NavigationVehicleStateSnapshot vehicle) {
        return vehicle.worldToBody(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
        ).dot(forwardVector(bodyForward));
    }

    private Output accelerateFixedWing(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings,
            double speed,
            double currentSpeed
    ) {
        // The launch heading is the initial forward direction flattened to horizontal. If it is
        // almost vertical (squared length < 1e-9), −Z is used instead. It is fixed once and then
        // reused for the whole ground roll.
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
        // Both pitch references are held at zero during the ground roll, so the climb transition
        // starts from level.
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
        // Orbit telemetry during the roll reports the radius and combined radial and vertical
        // error. The speed limits are filled with the takeoff speed, and entering is set true.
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

}
