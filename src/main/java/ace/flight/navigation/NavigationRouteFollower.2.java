package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Objects;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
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
    private double referenceRecoveryDirection;
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private boolean manualSelectionPending;
    private NavigationControllerSettings.MouseFlight flightTerminalSettings;
    private SmoothDirectGuidance smoothGuidance;
    private FollowTrajectoryGuidance followGuidance;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;
    private FixedWingSpeedReference fixedWingFollowSpeed = new FixedWingSpeedReference();
    private double targetObservationTime = Double.NaN;
    private Vector3d fixedWingExitPoint;
    private int fixedWingExitWaypoint = -1;
    private boolean fixedWingCruiseEntered;
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;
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
    private FixedWingTakeoffTransition fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
    private int fixedWingApproachWaypoint = -1;
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingLaunchHeading;

    /**
     * Builds a successor follower for a re-resolved route while keeping progress, attitude history
     * and fixed-wing state. The resolved route must keep the same number of paths, the same end
     * behavior and the same flight preset at the current waypoint, otherwise
     * IllegalArgumentException is thrown and this follower is left unchanged.
     */
    public NavigationRouteFollower withResolvedRoute(
            NavigationProfileDefinition.WaypointRoute resolvedRoute,
            NavigationVehicleStateSnapshot currentVehicle) {
        Objects.requireNonNull(resolvedRoute, "resolvedRoute");
        // The unresolved input route is what the successor stores; the entry-origin resolution
        // here is used only for the shape checks and the distance comparisons.
        var inputRoute = resolvedRoute;
        resolvedRoute = entryOrigins.resolve(resolvedRoute, currentVehicle);
        if (resolvedRoute.paths().size() != route.paths().size()
            || resolvedRoute.endBehavior() != route.endBehavior()) {
            throw new IllegalArgumentException("resolved_route_shape_changed");
        }
        // Progress is captured before the checks so the successor resumes from the current
        // waypoint, segment and braking state.
        Progress resumed = progress();
        if (!resolvedRoute.paths().get(waypointIndex).flightPreset()
            .equals(route.paths().get(waypointIndex).flightPreset())) {
            throw new IllegalArgumentException("resolved_route_preset_changed");
        }
        // An orbit in progress restarts its entry only when the current waypoint moved farther
        // than the arrival tolerance. For example, with a tolerance of 2, a shift of 3 gives 9 > 4
        // and resets it, while a shift of 1.5 keeps it. Squared distances avoid a square root.
        if (orbitProgress != null && waypoint(resolvedRoute.paths().get(waypointIndex))
            .distanceSquared(waypoint(route.paths().get(waypointIndex)))
            > constants.arrivalPositionTolerance() * constants.arrivalPositionTolerance()) {
            resumed = resumed.withOrbitEntryReset();
        }
        // A braking envelope planned for the old target is reset only when the target moved beyond
        // the arrival tolerance. During an orbit the comparison uses the waypoint itself, not the
        // stored braking target.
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
        // Fixed-wing entry state is reset under the same tolerance rule applied to the current
        // waypoint.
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
     * Departure state is deep-copied so later updates of the successor cannot change the previous
     * follower. fixedWingDepartureOrigin and fixedWingInitialForward are copied without a null
     * check, so both must be set on the previous follower.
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
     * Guidance, follow and speed state are always carried over. When reset is true and the current
     * preset is not a follow preset, landing, ground-roll, orbit, approach and exit state are left
     * at their defaults.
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
        // Ground-roll state is kept only when the previous waypoint, used here as the touchdown
        // point, is unchanged within tolerance. At index 0 there is no previous waypoint, so it is
        // kept.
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

    /**
     * Snapshot of route progress. Vector fields are flattened to scalars so the snapshot holds no
     * reference to this follower's mutable vectors.
     */
    public Progress progress() {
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

    /**
     * Direct-orbit limits are requested only for vehicles without fixed-wing settings whose
     * available thrust is direct force. Every other case passes null.
     */
    public Output updateFromComputer(
            NavigationVehicleStateSnapshot vehicle,
            NavigationComputer computer,
            int velocityController) {
        NavigationThrustSnapshot thrust = computer.getNavigationThrustSnapshot(vehicle);
        FixedWingGuidance.Settings fixedWing = computer.getFixedWingNavigationSettings();
        CreativeOrbitGuidance.Limits directLimits = fixedWing == null
            && thrust != null && thrust.available() && thrust.directForce()
                ? computer.getDirectOrbitLimits()
                : null;
        return update(vehicle, thrust, velocityController, fixedWing, directLimits);
    }

    /**
     * Convenience overloads pass null for thrust, fixed-wing settings and limits, and 0 for the
     * velocity controller.
     */
    public Output update(NavigationVehicleStateSnapshot vehicle) {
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

    /**
     * Main per-tick update. The fixed-wing steps run in order: the maneuver envelope shapes the
     * settings, pitch trim observes them, guidance computes the output, and only then are the path
     * pitch and bank from this output stored for the next tick's trim.
     */
    public Output update(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController,
            FixedWingGuidance.Settings fixedWing,
            CreativeOrbitGuidance.Limits directLimits) {
        // Smooth-direct presets anywhere on the route are rejected for fixed-wing vehicles, even
        // on waypoints not yet reached.
        if (fixedWing != null && route.paths().stream().anyMatch(path ->
                path.flightPreset()
                        instanceof NavigationProfileDefinition.SmoothDirectFlightPreset)) {
            throw new IllegalArgumentException("smooth_direct_requires_general_navigation");
        }
        if (fixedWing != null && !fixedWing.performance().ready()) {
            throw new FixedWingReferenceUnavailableException();
        }
        // Vehicle-specific fixed-wing adjustments need live vehicle state. When the vehicle is
        // unavailable, the settings pass through unchanged.
        if (fixedWing != null && vehicle.available()) {
            fixedWing = fixedWing.withExecution(fixedWing.execution().forVehicle(vehicle))
                .withAxial(fixedWing.axial().forVehicle(vehicle));
            NavigationProfileDefinition.PathEntry path = route.paths().get(waypointIndex);
            // Both speeds are measured along body forward. The maximum uses a throttle of 15,
            // against the path's own throttle for the requested speed.
            double requested = directionPreservingTarget(forwardVector(bodyForward),
                linearSettings.x(), linearSettings.y(), linearSettings.z(),
                path.linearVelocityThrottle(), 1.0).length();
            double maximum = directionPreservingTarget(forwardVector(bodyForward),
                linearSettings.x(), linearSettings.y(), linearSettings.z(),
                15, 1.0)
                .length();
            // The planned speed is at least 5% above vr but never above the maximum. For example,
            // with vr 20, requested 15 and maximum 40, it gives 21.
            double plannedSpeed = Math.min(maximum, Math.max(
                requested, fixedWing.performance().vr() * 1.05));
            // The orbit maneuver envelope is used for orbit presets, and for follow presets while
            // the follow plan is waiting, but only when no direct orbit is configured.
            if (fixedWing.directOrbit() == null && (path.flightPreset() instanceof
                        NavigationProfileDefinition.OrbitFlightPreset
                || path.flightPreset() instanceof
                        NavigationProfileDefinition.FollowFlightPreset
                            && fixedWingFollowPlan != null && fixedWingFollowPlan.waiting())) {
                // When no orbit speed has been selected yet, the planned speed is used as the turn
                // speed. Otherwise the selected orbit speed is used, floored at 1.05 × vr.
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
            fixedWing = fixedWing.withPitchTrim(fixedWingPitchTrim.observe(vehicle,
                forwardVector(bodyForward), fixedWing, fixedWingPreviousPathPitch,
                fixedWingPreviousBank));
        }
        Output output = updateWithManeuver(
            vehicle, thrust, velocityController, fixedWing, directLimits);
        if (fixedWing != null && output.flightDirection() != null) {
            org.joml.Vector3d world = orientation(vehicle).transform(new org.joml.Vector3d(
                output.desiredBodyVelocityX(), output.desiredBodyVelocityY(),
                output.desiredBodyVelocityZ()));
            // Horizontal speed is floored at 1, so near-vertical or very slow velocities cannot
            // produce a steep pitch from tiny horizontal components. For example, a world velocity
            // (0, 0.5, 0.2) gives atan2(0.5, 1) ≈ 0.46 rad.
            fixedWingPreviousPathPitch = Math.atan2(world.y, Math.max(1.0,
                Math.hypot(world.x, world.z)));
            fixedWingPreviousBank = output.flightDirection().turnBankRadians();
        }
        // The envelope is told the command on every fixed-wing tick, even when flightDirection is
        // null.
        if (fixedWing != null) {
            fixedWingManeuver.command(output.flightDirection());
        }
        return output;
    }

    /**
     * Attitude history is kept as scalars so a successor follower starts from copies rather than
     * shared vectors.
     */
    private record AttitudeFrame(
            double forwardWorldX,
            double forwardWorldY,
            double forwardWorldZ,
            double referenceUpWorldX,
            double referenceUpWorldY,
            double referenceUpWorldZ,
            double physicsTimeSeconds,
            long sampledNanos,
            double recoveryDirection) {
        private Vector3d forwardWorld() {
            return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ);
        }

        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
    }
}
