package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    private NavigationProfileDefinition.WaypointRoute route;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final NavigationControllerSettings.BodyAngularVelocity angularSettings;
    private final Constants constants;
    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private Vector3d fixedWingCaptureStart;

    private record LinearGuidance(
            Vector3d bodyVelocity,
            double approachSpeed,
            double availableBrakingDeceleration,
            double responseDistance,
            double stoppingDistance,
            double targetSpeed) {
        private static LinearGuidance stopped() {
            return new LinearGuidance(new Vector3d(), 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        private LinearGuidance captured() {
            return new LinearGuidance(new Vector3d(), approachSpeed, availableBrakingDeceleration, responseDistance, stoppingDistance, 0.0);
        }
    }

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) {}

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
            double effectiveRadius) {}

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
        Vector3d radial = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal);
        // Directly above or below the center the radial is undefined, so the entry radial is
        // reused, or an arbitrary perpendicular on first entry.
        if (radial.lengthSquared() <= 1.0e-18) {
            radial = orbitProgress == null ? perpendicularUnit(normal) : orbitProgress.entryRadial();
        } else radial.normalize();
        Vector3d nearest = new Vector3d(radial).mul(orbit.radius()).add(center);
        double circleDistance = nearest.distance(currentPosition);
        // Capture is at most a tenth of the radius so small orbits do not capture from the far
        // side; for radius 20 and a capture constant of 5 this gives 2, and recapture is max(8,
        // 10) = 10.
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
        // The orbit never uses the point-braking envelope, so it is cleared every tick.
        resetBrakingEnvelope();
        Vector3d tangent = radial.cross(normal, new Vector3d());
        if (orbit.direction() == NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE) tangent.negate();
        Vector3d speedBasis = vehicle.worldToBody(tangent.x, tangent.y, tangent.z);
        double cruiseSpeed = directionPreservingTarget(speedBasis, linearSettings.x(), linearSettings.y(), linearSettings.z(),
                path.linearVelocityThrottle(), 1.0).length();
        double turnSign = orbit.direction() == NavigationProfileDefinition.OrbitDirection.CLOCKWISE ? -1.0 : 1.0;
        Vector3d turnPerSpeed = new Vector3d(normal).mul(turnSign / orbit.radius());
        Vector3d followedTurnBody = velocityDirectionRateBody(vehicle, path, turnPerSpeed, tangent);
        double angularSpeedLimit = Double.MAX_VALUE;
        if (path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM && followedTurnBody.lengthSquared() > 1.0e-18) {
            // Converts the angular-rate budget into a linear speed limit by dividing by the turn
            // rate per unit speed.
            angularSpeedLimit = directionPreservingTarget(followedTurnBody, angularSettings.x(), angularSettings.y(), angularSettings.z(),
                    path.angularVelocityThrottle(), 1.0).length() / followedTurnBody.length();
        }
        // Direct-force path: used only when thrust data belongs to this same vehicle snapshot and
        // either custom attitude or flight-terminal limits apply.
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
            boolean entering = error > captureRadius;
            orbitProgress = new OrbitProgress(!entering, radial.x, radial.y, radial.z);
            lastDirectionWorld.set(tangent);
            NavigationControlCommand.Direction flight = sample.direction();
            // The angular feed-forward divisor is floored at a tenth of the radius so a vehicle
            // near the center does not get an exploding turn rate.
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
        double actualRadius = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal).length();
        OrbitGeometrySample geometry = OrbitGeometrySample.sample(vehicle, center, normal, radial, actualRadius, orbitProgress.geometrySample());
        Vector3d trackingVelocity = geometry.transverseVelocity(radial, normal);
        // Predicts the circle error half a time unit ahead using transverse velocity, so capture
        // waits until the vehicle is also converging.
        double predictedError = new Vector3d(nearest).sub(currentPosition).sub(new Vector3d(trackingVelocity).mul(0.5)).length();
        double signedTangentSpeed = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()).dot(tangent);
        // Entering also persists while moving backwards along the tangent faster than the
        // direction threshold, even if close to the circle.
        boolean entering = !orbitProgress.orbiting()
                && (Math.max(circleDistance, predictedError) > captureRadius
                || signedTangentSpeed < -constants.velocityDirectionMinimumSpeed());
        NavigationOrbitGuidance.Result guidance = NavigationOrbitGuidance.solve(vehicle, linearSettings, path.linearVelocityThrottle(),
                Math.min(cruiseSpeed, angularSpeedLimit), orbit.radius(), actualRadius, radial, tangent,
                new Vector3d(nearest).sub(currentPosition), constants.arrivalPositionTolerance(), orbitProgress.speedLimit(),
                thrust, velocityController, orbitProgress.trackingState(), geometry.differentiated() ? trackingVelocity : null, entering);
        orbitProgress = new OrbitProgress(!entering, radial.x, radial.y, radial.z, guidance.trackingLimit(),
                guidance.trackingState(), geometry);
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
     * Flight direction is steered elsewhere, so no angular rate is commanded here; settled means
     * forward lies within the attitude tolerance cone and the body rate is below the stop
     * tolerance.
     */
    private AttitudeGuidance flightAttitude(NavigationVehicleStateSnapshot vehicle, NavigationControlCommand.Direction target) {
        Vector3d forward = orientation(vehicle).transform(forwardVector(bodyForward));
        double dot = forward.dot(target.x(), target.y(), target.z());
        double rate = Math.hypot(Math.hypot(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY()), vehicle.bodyAngularVelocityZ());
        return new AttitudeGuidance(new Vector3d(), dot >= Math.cos(constants.attitudeToleranceRadians())
                && rate <= constants.arrivalStopAngularSpeedTolerance());
    }

    /**
     * Builds the flight-terminal direction; every other attitude mode returns INHERIT. While
     * captured, the last direction is kept so the heading does not swing around the target.
     */
    private NavigationControlCommand.Direction flightDirection(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            Vector3d desiredBodyVelocity,
            boolean hovering,
            boolean captured) {
        if (path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) return NavigationControlCommand.Direction.INHERIT;
        Vector3d direction = new Vector3d(lastDirectionWorld);
        if (!captured && desiredBodyVelocity.lengthSquared() > 1.0e-18) {
            direction = orientation(vehicle).transform(new Vector3d(desiredBodyVelocity)).normalize();
            lastDirectionWorld.set(direction);
        }
        if (direction.lengthSquared() <= 1.0e-18) direction = orientation(vehicle).transform(forwardVector(bodyForward));
        // Hovering flattens the heading onto the horizontal plane, falling back to body forward
        // and finally to -Z when the vector would vanish.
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
     * Tests the closest point of the straight step from the capture start to the current position,
     * so a fast vehicle that crosses the capture sphere between two samples still counts as
     * captured.
     */
    private boolean fixedWingCaptured(Vector3d position, Vector3d target) {
        if (position.distance(target) <= constants.captureRadius()) return true;
        if (fixedWingCaptureStart == null) return false;
        Vector3d step = new Vector3d(position).sub(fixedWingCaptureStart);
        double length = step.lengthSquared();
        // A near-zero step would make the projection divide by almost nothing, so it is treated as
        // not captured.
        if (length < 1.0e-12) return false;
        // The fraction is clamped to the step, so only points actually travelled are tested.
        double fraction = clamp(new Vector3d(target).sub(fixedWingCaptureStart).dot(step) / length, 0.0, 1.0);
        return new Vector3d(fixedWingCaptureStart).fma(fraction, step).distance(target) <= constants.captureRadius();
    }

    /**
     * True when within the capture radius, or when the vehicle has gone past the segment end
     * (projection fraction at least 1) while staying within the capture corridor sideways; a
     * degenerate segment counts as passed.
     */
    private boolean capturedOrPassed(Vector3d currentPosition, Vector3d target) {
        if (currentPosition.distance(target) <= constants.captureRadius()) return true;
        Vector3d segment = new Vector3d(target).sub(segmentStart);
        double segmentLengthSquared = segment.lengthSquared();
        if (segmentLengthSquared <= 1.0e-18) return true;
        Vector3d fromStart = new Vector3d(currentPosition).sub(segmentStart);
        // Fraction along the segment from its start: 0 at segmentStart, 1 at the target.
        double along = fromStart.dot(segment) / segmentLengthSquared;
        if (along < 1.0) return false;
        Vector3d crossTrack = fromStart.sub(new Vector3d(segment).mul(along));
        double corridor = constants.captureRadius();
        return crossTrack.lengthSquared() <= corridor * corridor;
    }

    /**
     * Computes the body-frame velocity toward a target, with braking shaping applied only on the
     * final waypoint.
     */
    private LinearGuidance linearTarget(NavigationVehicleStateSnapshot vehicle, Vector3d targetWorld, Vector3d deltaWorld, int throttle, boolean finalWaypoint) {
        // A zero offset means the vehicle is on the target; normalizing it would produce NaN, so
        // the stopped guidance is returned first.
        if (deltaWorld.lengthSquared() <= 1.0e-18) {
            resetBrakingEnvelope();
            return LinearGuidance.stopped();
        }
        Vector3d directionWorld = new Vector3d(deltaWorld).normalize();
        Vector3d directionBody = vehicle.worldToBody(deltaWorld.x, deltaWorld.y, deltaWorld.z).normalize();
        Vector3d cruiseTarget = directionPreservingTarget(directionBody, linearSettings.x(), linearSettings.y(), linearSettings.z(), throttle, 1.0);
        double cruiseSpeed = cruiseTarget.length();
        double approachSpeed = approachSpeed(vehicle, directionWorld);
        // Intermediate waypoints never brake, and a zero cruise speed leaves nothing to shape, so
        // the envelope is cleared and the cruise target passes through.
        if (!finalWaypoint || cruiseSpeed <= 1.0e-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(cruiseTarget, approachSpeed, 0.0, 0.0, 0.0, cruiseSpeed);
        }
        double directionalKp = directionalProportionalGain(directionBody, linearSettings.x(), linearSettings.y(), linearSettings.z());
        double availableDeceleration = availableBrakingDeceleration(cruiseSpeed, directionalKp, constants.maximumBrakingDeceleration());
        // Without usable deceleration or gain the stopping distance is unbounded, so the vehicle
        // is commanded to stop instead of overshooting.
        if (availableDeceleration <= 1.0e-9 || directionalKp <= 1.0e-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(new Vector3d(), approachSpeed, availableDeceleration, 0.0, Double.POSITIVE_INFINITY, 0.0);
        }
        double remainingDistance = deltaWorld.length();
        // Response distance models proportional lag as speed over gain; for an approach of 6 at kp
        // 3 that is 2 units, and the stopping distance adds v²/(2a), for a = 2 another 9, giving
        // 11.
        double responseDistance = approachSpeed / directionalKp;
        double stoppingDistance = responseDistance + approachSpeed * approachSpeed / (2.0 * availableDeceleration);
        // An active envelope is dropped when the vehicle has moved back beyond its closest
        // recorded distance plus the arrival tolerance, or when the locked limit has fallen to
        // zero while still outside tolerance and a stop now fits in the remaining distance; either
        // case re-arms the cruise-or-brake decision below.
        if (brakingActive && (remainingDistance > minimumBrakingDistance + constants.arrivalPositionTolerance()
                || brakingTargetSpeedLimit <= 1.0e-9 && remainingDistance > constants.arrivalPositionTolerance() && stoppingDistance < remainingDistance)) {
            resetBrakingEnvelope();
        }
        // Cruise continues until the predicted stopping distance reaches the remaining distance;
        // from then on braking stays latched until the envelope is reset.
        if (!brakingActive && stoppingDistance < remainingDistance) {
            return new LinearGuidance(cruiseTarget, approachSpeed, availableDeceleration, responseDistance, stoppingDistance, cruiseSpeed);
        }
        // Distance left after the controller's response lag is covered; with v = sqrt(2·a·d), a =
        // 2 and d = 4 give a braking speed of 4, and d is clamped at zero so the root never sees a
        // negative.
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

    private double activateBraking(Vector3d targetWorld, double remainingDistance, double rawTargetSpeed) {
        brakingActive = true;
        brakingTargetWorld.set(targetWorld);
        minimumBrakingDistance = remainingDistance;
        brakingTargetSpeedLimit = rawTargetSpeed;
        return rawTargetSpeed;
    }

    /**
     * The envelope only tightens: both the closest distance and the speed limit are running
     * minima, so noise that briefly raises the raw braking speed cannot raise the commanded speed
     * again.
     */
    private double stabilizeBrakingTargetSpeed(double remainingDistance, double rawTargetSpeed) {
        // Both sentinels are -1 while inactive, so a negative value here means the envelope was
        // never armed by activateBraking.
        if (!brakingActive || minimumBrakingDistance < 0.0 || brakingTargetSpeedLimit < 0.0)
            throw new IllegalStateException("braking envelope is not active");
        minimumBrakingDistance = Math.min(minimumBrakingDistance, remainingDistance);
        brakingTargetSpeedLimit = Math.min(brakingTargetSpeedLimit, rawTargetSpeed);
        return brakingTargetSpeedLimit;
    }

    private void resetBrakingEnvelope() {
        brakingActive = false;
        brakingTargetWorld.zero();
        minimumBrakingDistance = -1.0;
        brakingTargetSpeedLimit = -1.0;
    }

    /**
     * Only closing speed counts; moving away yields 0 rather than a negative.
     */
    private static double approachSpeed(NavigationVehicleStateSnapshot vehicle, Vector3d directionWorld) {
        return Math.max(0.0, directionWorld.dot(new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ())));
    }

    /**
     * Blends per-axis kp by squared unit components, so an axis-aligned direction gets that axis's
     * gain exactly and a diagonal gets the weighted mix; zero, negative or non-finite input yields
     * 0.
     */
    static double directionalProportionalGain(Vector3d direction, NavigationControllerSettings.AxisPd x, NavigationControllerSettings.AxisPd y, NavigationControllerSettings.AxisPd z) {
        if (direction.lengthSquared() <= 1.0e-18) return 0.0;
        Vector3d unit = new Vector3d(direction).normalize();
        double gain = unit.x * unit.x * nonNegativeFinite(x.kp()) + unit.y * unit.y * nonNegativeFinite(y.kp())
                + unit.z * unit.z * nonNegativeFinite(z.kp());
        return Double.isFinite(gain) ? gain : 0.0;
    }

}
