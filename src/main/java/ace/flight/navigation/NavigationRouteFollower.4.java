package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    public record FlightEvents(boolean takeoffComplete, boolean approachStarted, boolean landed) {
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
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;
    private boolean fixedWingCruiseEntered;
    private FlightEvents flightEvents = new FlightEvents(false, false, false);
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;
    private Vector3d fixedWingDepartureOrigin;
    private boolean fixedWingTakeoffClimbing;
    private FixedWingSpeedReference fixedWingTakeoffSpeed = new FixedWingSpeedReference();
    private FixedWingTakeoffTransition fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
    private Vector3d fixedWingLaunchHeading;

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
        Vector3d heading = FixedWingGuidance.steer(
            nose,
            new Vector3d(fixedWingLaunchHeading).mul(Math.max(10.0, forwardSpeed * 3.0)).sub(offset),
            Math.toRadians(30.0));
        double departureHeight = fixedWingDepartureOrigin.y + settings.takeoffHeight();
        double climbHeight = departureHeight - position.y;
        double ideal = FixedWingTakeoffTransition.targetPathPitch(
            settings,
            forwardSpeed,
            Math.hypot(worldVelocity.x, worldVelocity.z),
            climbHeight
        );
        double pathPitch = fixedWingTakeoffTransition.pathPitch(
            ideal,
            vehicle.physicsTimeSeconds(),
            vehicle.sampledNanos()
        );
        double safeClimbLimit = FixedWingGuidance.takeoffClimbLimitRadians(settings, forwardSpeed);
        // The ideal pitch is smoothed first and then capped, so the cap applies to the already
        // smoothed value.
        pathPitch = fixedWingTakeoffTransition.limitPathPitch(safeClimbLimit);
        double pathPitchCos = Math.cos(pathPitch);
        Vector3d flightPath = new Vector3d(heading).mul(pathPitchCos);
        flightPath.y = Math.sin(pathPitch);
        nose = FixedWingGuidance.takeoffFlightPathFeedback(settings, flightPath, nose, worldVelocity, forwardSpeed);
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, nose.y)));
        pitch = fixedWingTakeoffTransition.pitch(pitch, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // Takeoff progress between v1 and vr, clamped to [0, 1]. The denominator is at least 0.1,
        // so vr equal to or below v1 never divides by zero.
        double thrust = Math.max(0.0, Math.min(1.0, (forwardSpeed - settings.performance().v1())
            / Math.max(0.1, settings.performance().vr() - settings.performance().v1())));
        // Let pitch exceed the safe climb limit by up to 8 degrees, scaled by thrust, which ramps
        // from 0 at v1 to 1 at vr. Example: v1 = 20, vr = 30, speed 25 gives thrust 0.5 and 4
        // extra degrees.
        pitch = Math.min(pitch, safeClimbLimit + Math.toRadians(8.0) * thrust);
        fixedWingTakeoffTransition.limitPitch(pitch);
        double pitchCos = Math.cos(pitch);
        // Rebuild the nose from its horizontal heading and the limited pitch, keeping it a unit
        // vector. A nose pointing straight up has no horizontal part and cannot be normalized
        // here.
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
        // Use the constrained target only if it is shorter than the raw one. The result never asks
        // for more speed than the flight path implies.
        return constrained.lengthSquared() < bodyVelocity.lengthSquared() ? constrained : bodyVelocity;
    }

    private boolean automaticLandingPath(FixedWingGuidance.Settings settings,
                                         NavigationProfileDefinition.PathEntry path) {
        // Automatic landing applies only while flying toward the second-to-last waypoint, the
        // touchdown point. The last waypoint is the parking point. The route must end in
        // APPROACH_LANDING, and neither leg may be an orbit or an indefinite preset.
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
        if (!automaticLandingPath(settings, path)) {
            fixedWingLanding = null;
            return null;
        }

        double cruiseSpeed = fixedWingCruiseSpeed(path, settings);
        // Cap approach speed at the larger of 5% above vr and the maneuver speed limit. Example:
        // vr 30 and a limit of 25 cap it at 31.5.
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
        // On touchdown, advance to the parking waypoint and re-resolve the route from the new
        // entry origin. Control passes straight to ground roll in the same tick, seeded with the
        // current landing velocity so speed carries over.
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
            // Attach the landing context to the failure before rethrowing, so the bad direction
            // can be traced to its inputs.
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
        // Endurance profiles follow the full world-space path velocity. Others command pure
        // forward body speed.
        Vector3d desiredBody = enduranceProfile
            ? vehicle.worldToBody(desiredWorld.x, desiredWorld.y, desiredWorld.z)
            : forwardVector(bodyForward).mul(landing.speed());
        lastDirectionWorld.set(touchdownNose);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        // A manual selection made since the last tick is reported once as a transition and then
        // cleared.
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
        // Ground roll applies only on the final, non-orbit waypoint of an APPROACH_LANDING route.
        // Anywhere else, any existing roll state is discarded.
        if (waypointIndex != route.paths().size() - 1
            || route.endBehavior() != NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
            || path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset) {
            fixedWingGroundRoll = null;
            return null;
        }
        // If performance data is not ready or attitude control is not terminal-follow, return null
        // and keep any existing roll state.
        if (!settings.performance().ready()
            || path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
            return null;
        }

        // Roll speed is the size of the forward-axis velocity limit after the path's linear
        // throttle is applied.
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
        // A roll that can no longer continue is dropped. If landing is configured and there is a
        // previous waypoint, the vehicle reverts to a go-around. Otherwise a new roll may be
        // started below.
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
            Vector3d touchdown = waypointIndex > 0
                ? waypoint(route.paths().get(waypointIndex - 1))
                : position;
            // Treat the vehicle as parked when it is within 10 m of the target, at touchdown
            // height within the capture radius, and nearly stopped.
            boolean parked = position.distance(target) <= 10.0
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
            // Start a roll only when parked or in a valid rollout, with the up vector within 20
            // degrees of vertical. If the vehicle is clearly off the ground, more than 0.75 m from
            // touchdown height or sinking or climbing faster than 2 m/s, go around instead.
            if ((!parked && !airborneRoll) || up.y < Math.cos(Math.toRadians(20.0))) {
                if (settings.approachHeight() > 0
                    && waypointIndex > 0
                    && (Math.abs(position.y - touchdown.y) > 0.75 || Math.abs(velocity.y) > 2.0)) {
                    return recoverLandingRoll(vehicle, settings, velocity, nose);
                }
                return null;
            }
            // The entry speed is the forward ground speed, but at least the smaller of 2 and the
            // cruise speed.
            fixedWingGroundRoll = settings.approachHeight() > 0
                ? new FixedWingGroundRoll(
                    touchdown,
                    target,
                    nose,
                    Math.max(Math.max(0.0, velocity.dot(nose)), Math.min(2.0, cruiseSpeed)))
                : new FixedWingGroundRoll(touchdown, target, nose);
        }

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
        // Fall back to the nose heading and then to -Z, so normalize never runs on a zero vector.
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
        // The update itself can end the roll. Any reason other than "none" triggers a go-around.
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
        brakingActive = rawOutput.braking();
        brakingTargetWorld.set(target);
        minimumBrakingDistance = rawOutput.distance();
        brakingTargetSpeedLimit = rawOutput.speed();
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
        // A roll that needs landing support holds the configured landing pitch with bank limited
        // by speed. Otherwise the nose is kept level at zero bank.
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

    /**
     * With no explicit reason given, the failure is reported as an airborne rollout.
     */
    private Output recoverLandingRoll(
        NavigationVehicleStateSnapshot vehicle,
        FixedWingGuidance.Settings settings,
        Vector3d lastTarget,
        Vector3d nose
    ) {
        return recoverLandingRoll(vehicle, settings, lastTarget, nose, "rollout_airborne");
    }

    private Output recoverLandingRoll(
        NavigationVehicleStateSnapshot vehicle,
        FixedWingGuidance.Settings settings,
        Vector3d lastTarget,
        Vector3d nose,
        String failureReason
    ) {
        // Step back to the touchdown waypoint. The caller must ensure waypointIndex is above 0.
        Vector3d landingTarget = waypoint(route.paths().get(waypointIndex));
        waypointIndex--;
        arrivalDwellTicks = 0;
        fixedWingApproach = null;
        resetBrakingEnvelope();
        // If no approach exists yet, one update seeds its state before the go-around resumes from
        // the last direction.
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
        return landingFixedWing(vehicle, route.paths().get(waypointIndex), true, settings);
    }
}
