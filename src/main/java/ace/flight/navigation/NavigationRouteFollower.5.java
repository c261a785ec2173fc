package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Objects;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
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
    ) {}

    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final Constants constants;
    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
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
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private double targetObservationTime = Double.NaN;
    private Vector3d fixedWingExitPoint;

    private int fixedWingExitWaypoint = -1;
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
    private int fixedWingApproachWaypoint = -1;
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;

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
        // With the default orbit model, the bank limit is taken from measured horizontal ground
        // speed. Otherwise it uses the commanded speed capped by non-negative forward airspeed, so
        // a negative forward reading counts as 0.
        double bankLimit = Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                settings,
                orbit && settings.directOrbit() == null
                        ? Math.hypot(worldVelocity.x, worldVelocity.z)
                        : Math.min(speed, Math.max(0.0, actualForward))
        ));
        // The default orbit model plans its geometry with the configured bank angle, not the
        // speed-derived limit. A waiting follow plan clamps it back to the limit below.
        double geometryBank = orbit && settings.directOrbit() == null
                ? settings.bankDegrees() : bankLimit;
        if (fixedWingFollowPlan != null && fixedWingFollowPlan.waiting()) {
            geometryBank = Math.min(geometryBank, bankLimit);
        }
        // Hysteresis: recovery starts once forward speed drops below 95% of vr and, once started,
        // lasts until speed is back above 99% of vr, so a speed near the threshold does not toggle
        // the mode every tick. An airspeed-limited flag forces recovery regardless of speed.
        fixedWingSpeedRecovering = fixedWingAirspeedLimited
                || actualForward
                < settings.performance().vr()
                * (fixedWingSpeedRecovering ? 0.99 : 0.95);
        // Precedence is orbit || (finalWaypoint && !releases && (holding || reached)). A non-orbit
        // final waypoint that keeps control is circled like an orbit once reached or holding.
        boolean orbitTracking = orbit || finalWaypoint
                && !route.endBehavior().releasesControl() && (holding || reached);
        if (FixedWingSegmentSpeed.configuredCreative(settings)
                && (orbitTracking || fixedWingSpeedRecovering)) {
            // Physics time is used when it is non-negative; a negative value falls back to the
            // sample clock, converted from nanoseconds to seconds (e.g. 2.5e9 ns -> 2.5 s).
            double time = vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds()
                    : vehicle.sampledNanos() * 1.0e-9;
            speed = fixedWingCreativeOrbitSpeed.update(
                    settings,
                    Math.max(0.0, actualForward),
                    speed,
                    time
            );
        }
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
            // Leaving orbit tracking or entering speed recovery drops all orbit state. A later
            // orbit starts its transition, entry and speed planning over.
            fixedWingOrbitTransition = null;
            fixedWingOrbitEntry = null;
            fixedWingOrbitSpeed = null;
        }
        FixedWingGuidance.Settings guidanceSettings = settings.withLimits(
                orbitTracking && !fixedWingSpeedRecovering ? geometryBank : bankLimit,
                settings.climbDegrees()
        );
        FixedWingGuidance.Target guidance;
        // While recovering speed, the aim is a point three seconds of travel ahead along the level
        // heading (e.g. 40 m/s -> 120 m out). It is placed no higher than the current position or
        // the waypoint, so the aircraft never climbs while slow.
        if (fixedWingSpeedRecovering) {
            Vector3d aim = new Vector3d(forward);
            aim.y = 0.0;
            // A near-vertical nose gives no usable horizontal heading, so -Z is used as a fixed
            // fallback direction.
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
            if (!orbit) {
                holding = true;
            }
            // When no orbit preset supplies a radius, the direct-orbit model uses a radius at
            // least as large as the capture radius and the speed (treated as metres), never below
            // 1. The default model derives the radius from the turn-radius formula at the current
            // bank.
            double radius = settings.directOrbit() != null
                    ? Math.max(1.0, Math.max(constants.captureRadius(), speed))
                    : FixedWingGuidance.turnRadius(guidanceSettings, speed);
            boolean clockwise = true;
            if (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset circle) {
                // Only orbits whose plane normal is within about 2.6 degrees of vertical are
                // accepted, since fixed-wing orbits are flown as level circles.
                if (Math.abs(circle.normalY()) < 0.999) {
                    throw new IllegalArgumentException("fixed_wing_requires_horizontal_orbit");
                }
                radius = circle.radius();
                // The requested direction is defined relative to the orbit normal. A downward
                // normal flips the sense seen from above, so clockwise is true only when the
                // direction and the normal sign agree.
                clockwise = (circle.direction()
                        == NavigationProfileDefinition.OrbitDirection.CLOCKWISE)
                        == (circle.normalY() > 0.0);
                if (settings.directOrbit() == null) {
                    if (fixedWingOrbitSpeed == null) {
                        fixedWingOrbitSpeed = new FixedWingOrbitSpeed();
                    }
                    // The planning speed is never below min(requested, 1.05 x vr), which keeps the
                    // aircraft off the rotation speed while the orbit speed planner picks a lower
                    // feasible value.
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
            // The exit decision is made once per waypoint. Starting well inside the circle (under
            // 80% of the radius) sets up a straight run outward first, so the orbit can be entered
            // from outside.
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
                    // The exit point lies two turn diameters' worth along the level heading, using
                    // the larger of the orbit radius and the bank-limited turn radius. Its height
                    // matches the orbit centre.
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
            // The exit point counts as reached within two seconds of travel horizontally (e.g. 30
            // m/s -> 60 m), after which orbit entry begins.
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
                // The body angular velocity is rotated into world axes, and only its vertical
                // component is passed on, as the heading turn rate.
                fixedWingOrbitEntry.angularRate(NavigationRouteFollower.orientation(vehicle)
                        .transform(new Vector3d(
                                vehicle.bodyAngularVelocityX(),
                                vehicle.bodyAngularVelocityY(),
                                vehicle.bodyAngularVelocityZ()
                        )).y);
                double arrivalSpeed = fixedWingOrbitSpeed == null ? Double.NaN
                        : fixedWingOrbitSpeed.arrivalSpeed(
                        guidanceSettings,
                        radius,
                        requestedSpeed,
                        fixedWingOrbitEntry.entryRecovery(guidanceSettings)
                );
                // Reachable cruise is the requested speed, capped by whichever is larger: 1.05 x
                // vr or the maneuver speed limit.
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
                // The accumulated turn is cleared while flying to the exit point, except when a
                // follow plan is waiting.
                if (fixedWingFollowPlan == null || !fixedWingFollowPlan.waiting()) {
                    fixedWingOrbitTransition.resetTurn();
                }
            }
            if (fixedWingOrbitSpeed != null) {
                // Straight distance remaining counts only after the exit leg, since the exit point
                // is null by then.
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
                // The orbit speed planner's result replaces only the speed of the guidance target;
                // the direction and radius are kept.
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
            double circleError = Math.hypot(horizontalDistance - radius, position.y - center.y);
            double feasibleSpeed = fixedWingOrbitSpeed == null ? speed
                    : fixedWingOrbitSpeed.selected();
            // Fixed-wing telemetry reuses the shared record. There is no angular speed limit
            // (MAX_VALUE), and the radial and plane tracking speeds and geometric damping do not
            // apply, so they are set to zero or false. Centripetal acceleration is v^2/r with the
            // guidance radius; e.g. 30 m/s on 150 m gives 6 m/s^2.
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
            // Approach state is rebuilt whenever the waypoint changes, so braking and reference
            // history never carry over between legs.
            if (fixedWingApproach == null
                    || fixedWingApproachWaypoint != waypointIndex) {
                fixedWingApproach = new FixedWingApproach();
                fixedWingApproachWaypoint = waypointIndex;
            }
            // Braking deceleration used for approach planning is clamped to the range 0.1..1.0.
            double braking = Math.max(
                    0.1,
                    Math.min(1.0, constants.maximumBrakingDeceleration())
            );
            double arrivalLimit = speed;
            // Arrival-speed shaping applies only on the third-to-last waypoint of an
            // approach-landing route, when the next leg is not an orbit and the final leg is
            // finite. The next and last waypoints then describe the landing line-up.
            if (settings.approachHeight() > 0
                    && route.endBehavior()
                    == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                    && waypointIndex == route.paths().size() - 3 && !(route.paths()
                            .get(waypointIndex + 1).flightPreset()
                    instanceof NavigationProfileDefinition.OrbitFlightPreset)
                    && !route.paths().getLast().flightPreset().indefinite()) {
                Vector3d incoming = new Vector3d(center).sub(position);
                incoming.y = 0.0;
                // With no horizontal offset there is no incoming direction, so the arrival limit
                // stays at cruise speed.
                if (incoming.lengthSquared() > 1.0e-6) {
                    incoming.normalize();
                    // The landing request is capped at cruise speed, and set by the larger of 1.05
                    // x vr and the speed reachable at the next leg's full throttle along the body
                    // forward axis.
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
        // Flight-path feedback is skipped during speed recovery, so the nose follows the level aim
        // directly.
        Vector3d nose = fixedWingSpeedRecovering ? guidance.direction()
                : FixedWingGuidance.flightPathFeedback(
                        settings,
                        guidance.direction(),
                        forward,
                        worldVelocity,
                        actualForward
                );
        if (orbitTracking && !fixedWingSpeedRecovering && fixedWingOrbitTransition != null) {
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
        // The approach reference overrides the nose on any non-orbit leg that has approach state.
        // Speed recovery instead discards that reference, so it restarts cleanly afterwards.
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
        // Linear output is pure forward speed along the body axis; fixed-wing steering comes from
        // the attitude target alone.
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

    public void selectWaypoint(
            int index,
            NavigationVehicleStateSnapshot vehicle
    ) {
        Objects.requireNonNull(vehicle, "vehicle");
        // An unavailable vehicle snapshot is rejected, because resolving entry origins and the
        // segment start both depend on its position.
        if (index < 0 || index >= route.paths().size() || !vehicle.available()) {
            throw new IllegalArgumentException("invalid_waypoint_selection");
        }
        // All per-waypoint guidance state is dropped before the route is re-resolved, so nothing
        // from the previous leg steers the new one.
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
        // Entry origins are recorded for the new index first and then used to resolve the route,
        // so waypoints relative to the entry resolve against the current vehicle.
        entryOrigins.enter(index, vehicle);
        route = entryOrigins.resolve(inputRoute, vehicle);
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        segmentStart = position(vehicle);
        lastDirectionWorld = waypoint(route.paths().get(index))
                .sub(segmentStart);
        // A zero-length direction is left unnormalized to avoid NaN when the vehicle already sits
        // on the waypoint.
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
        // Resuming a hold only makes sense for a route that keeps control and ends in a finite
        // final leg.
        if (route.endBehavior().releasesControl()
                || route.paths().getLast().flightPreset().indefinite()) {
            throw new IllegalArgumentException("not_a_completed_hold_route");
        }
        // Selection clears holding, so it is set again afterwards, with the dwell counter already
        // full, to resume holding immediately.
        selectWaypoint(route.paths().size() - 1, vehicle);
        holding = true;
        arrivalDwellTicks = constants.dwellTicks();
    }

    private void updateSmooth(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            NavigationProfileDefinition.SmoothDirectFlightPreset preset
    ) {
        if (smoothGuidance == null) {
            smoothGuidance = new SmoothDirectGuidance();
        }
        // An explicit target observation time takes priority over physics time. After that comes
        // the sample clock in seconds.
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0
                ? vehicle.physicsTimeSeconds()
                : vehicle.sampledNanos() * 1.0e-9;
        // Maximum speed is the norm of the largest per-axis limit, scaled by the throttle
        // fraction. E.g. limits 3, 4, 0 at throttle 15 give 5.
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
        // Heading limits apply only when a flight terminal is configured and the path asks to
        // follow it. Otherwise null is passed.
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

}
