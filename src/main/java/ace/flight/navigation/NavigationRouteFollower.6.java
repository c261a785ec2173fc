package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Optional;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    private NavigationProfileDefinition.WaypointRoute route;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final Constants constants;
    private int waypointIndex;
    private Vector3d lastDirectionWorld;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private NavigationControllerSettings.MouseFlight flightTerminalSettings;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;

    private FixedWingSpeedReference fixedWingFollowSpeed = new FixedWingSpeedReference();
    private double targetObservationTime = Double.NaN;
    private Vector3d fixedWingExitPoint;
    private int fixedWingExitWaypoint = -1;
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private Vector3d fixedWingDepartureOrigin;
    private boolean fixedWingAirspeedLimited;

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) {}

    /**
     * Multirotor-style trajectory following. Any hold, dwell or orbit state is cleared first, so
     * switching into follow never inherits orbit progress.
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
        // Time source priority: an explicit target observation time, then physics time when
        // non-negative, and otherwise the sample clock converted from nanoseconds to seconds.
        double time = Double.isFinite(this.targetObservationTime) ? this.targetObservationTime : (vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0E-9);
        // Largest body-frame speed the per-axis limits allow, scaled by the path's throttle.
        double maximum = Math.sqrt(Math.pow(Math.max(this.linearSettings.x().positiveLimit(), this.linearSettings.x().negativeLimit()), 2.0) + Math.pow(Math.max(this.linearSettings.y().positiveLimit(), this.linearSettings.y().negativeLimit()), 2.0) + Math.pow(Math.max(this.linearSettings.z().positiveLimit(), this.linearSettings.z().negativeLimit()), 2.0)) * path.linearVelocityThrottle() / 15.0;
        FollowHeadingGuidance.Limits turnLimits = this.flightTerminalSettings != null && path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL ? new FollowHeadingGuidance.Limits(this.flightTerminalSettings, orientation(vehicle), path.angularVelocityThrottle() / 15.0, orientation(vehicle).transform(new Vector3d(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()))) : null;
        this.followOutput = this.followGuidance.update(waypoint(path), position(vehicle), new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()), time, maximum, world -> {
            Vector3d body = vehicle.worldToBody(world.x, world.y, world.z);
            Vector3d cap = directionPreservingTarget(body, this.linearSettings.x(), this.linearSettings.y(), this.linearSettings.z(), path.linearVelocityThrottle(), 1.0);
            // Only shrinks the request and never scales it up. The length guard avoids dividing by
            // a near-zero body speed.
            if (body.lengthSquared() > cap.lengthSquared() && body.lengthSquared() > 1.0E-9) {
                body.mul(cap.length() / body.length());
            }
            return orientation(vehicle).transform(body);
        }, world -> directionalProportionalGain(vehicle.worldToBody(world.x, world.y, world.z), this.linearSettings.x(), this.linearSettings.y(), this.linearSettings.z()), turnLimits);
        Vector3d velocity = vehicle.worldToBody(this.followOutput.velocity().x, this.followOutput.velocity().y, this.followOutput.velocity().z);
        Vector3d direction = this.followOutput.direction();
        // A near-zero guidance direction keeps the previous direction, so the attitude target does
        // not snap to an undefined heading when the target stops.
        if (direction.lengthSquared() > 1.0E-9) {
            this.lastDirectionWorld.set(direction);
        }
        Vector3d directionBody = vehicle.worldToBody(this.lastDirectionWorld.x, this.lastDirectionWorld.y, this.lastDirectionWorld.z);
        NavigationControlCommand.Direction flightTarget = this.flightDirection(vehicle, path, directionBody, false, false);
        // Turn motion is attached only when turn limits were built, which needs flight-terminal
        // settings and the matching attitude mode.
        if (flightTarget.tracking() && turnLimits != null) {
            flightTarget = flightTarget.withTurnMotion(this.followOutput.turnMotion());
        }
        AttitudeGuidance attitude = flightTarget.tracking() ? this.flightAttitude(vehicle, flightTarget) : this.attitudeTarget(vehicle, path, this.lastDirectionWorld);
        Vector3d angular = attitude.bodyAngularVelocity();
        // The last-waypoint flag compares against the final path index. Arrival is reported purely
        // from world speed against the arrival tolerance.
        return new Output(velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z, this.waypointIndex, this.waypointIndex == this.route.paths().size() - 1, advanced, false, false, false, false, false, vehicle.worldSpeed() <= this.constants.arrivalSpeedTolerance(), attitude.settled(), false, this.followOutput.telemetry().trackingError(), 0.0, 0.0, 0.0, 0.0, false, velocity.length(), 0, flightTarget);
    }

    /**
     * Clearing the wait makes the next fixed-wing follow update build a fresh
     * FollowTrajectoryGuidance as well, because that update keys off a null wait.
     */
    private void clearFixedWingFollow() {
        fixedWingFollowWait = null;
        fixedWingFollowPlan = null;
        fixedWingFollowTransition = null;
        fixedWingFollowSpeed = new FixedWingSpeedReference();
    }

    /**
     * Fixed-wing follow either tracks the moving target or, when the wait plan says so, circles a
     * computed center by delegating to the orbit path.
     */
    private Output updateFixedWingFollow(NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path, boolean advanced, FixedWingGuidance.Settings settings) {
        holding = false;
        arrivalDwellTicks = 0;
        orbitProgress = null;
        double cruise = fixedWingCruiseSpeed(path, settings);
        // Keep 5% above rotation speed. With vr 30 the minimum is 31.5.
        double minimum = settings.performance().vr() * 1.05;
        // The floor never exceeds cruise, so a slow cruise setting still yields a consistent
        // clamp.
        double speedFloor = Math.min(cruise, minimum);
        Vector3d position = position(vehicle);
        Vector3d forward = orientation(vehicle).transform(forwardVector(this.bodyForward));
        Vector3d worldVelocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        double actual = Math.max(0.0, fixedWingForwardSpeed(vehicle));
        if (this.fixedWingFollowWait == null) {
            this.followGuidance = new FollowTrajectoryGuidance();
            this.fixedWingFollowWait = new FixedWingFollowWait();
        }
        double time = Double.isFinite(this.targetObservationTime) ? this.targetObservationTime : (vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : (double)vehicle.sampledNanos() * 1.0E-9);
        double response = FixedWingTurnGuidance.responseSeconds(settings, Math.max(minimum, actual));
        // Look-ahead covers at least two seconds, or the turn response time if longer, and never
        // less than the capture radius. At 40 speed with a 3 s response it is 120.
        double lookAhead = Math.max(this.constants.captureRadius(), Math.max(minimum, actual) * (Double.isFinite(response) ? Math.max(2.0, response) : 2.0));
        this.followOutput = this.followGuidance.updateFixedWing(waypoint(path), position, worldVelocity, time, cruise, lookAhead, this.constants.captureRadius());
        // Bank is capped at 75 degrees, which keeps tan and 1/cos finite below.
        double bank = Math.min(Math.toRadians(75.0), Math.toRadians(settings.bankDegrees()));
        // Circle speed is v1 scaled by sqrt(1.2/cos(bank)). At 60 degrees the factor is sqrt(2.4),
        // about 1.55. The result stays between the minimum and cruise.
        double circleSpeed = Math.min(cruise, Math.max(minimum, settings.performance().v1() * Math.sqrt(1.2 / Math.cos(bank))));
        // Turn radius is v²/(g·tan bank) with a 1.2 margin. At speed 30, g 9.81 and a 45 degree
        // bank it is about 110. The 0.01 floor prevents division by zero at zero bank.
        double radius = Math.max(this.constants.captureRadius(), 1.2 * circleSpeed * circleSpeed / Math.max(0.01, settings.gravity() * Math.tan(bank)));
        FixedWingFollowWait.Plan previous = this.fixedWingFollowPlan;
        this.fixedWingFollowPlan = this.fixedWingFollowWait.update(waypoint(path), position, forward, time, minimum, radius, this.followGuidance.horizontalTargetSpeed(), this.followOutput.telemetry().sampleInterval(), this.followOutput.telemetry().resets(), this.constants.captureRadius());
        // Entry into waiting is detected by comparing against the previous plan.
        boolean wasWaiting = previous != null && previous.waiting();
        if (this.fixedWingFollowPlan.waiting()) {
            // Orbit state is rebuilt only on the transition into waiting, so a continuing wait
            // keeps its orbit progress. The new orbit transition is seeded from the follow
            // transition for a smooth handover.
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
            // A synthetic path centered on the wait point reuses the normal fixed-wing orbit
            // logic, keeping the route's attitude and throttle values.
            NavigationProfileDefinition.PathEntry waitingPath = new NavigationProfileDefinition.PathEntry(new NavigationProfileDefinition.Waypoint(center.x, center.y, center.z), path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(), path.angularVelocityThrottle(), Optional.empty(), Optional.empty(), Optional.empty(), orbit, Optional.empty(), path.attitudeControl());
            return this.updateFixedWing(vehicle, waitingPath, advanced, settings);
        }
        // On leaving a wait, the follow transition restarts from the orbit's accepted reference,
        // so the nose and bank continue instead of jumping.
        if (this.fixedWingFollowTransition == null || wasWaiting) {
            this.fixedWingFollowTransition = new FixedWingOrbitTransition();
            this.fixedWingFollowTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), this.fixedWingDepartureOrigin, this.waypointIndex, this.constants.arrivalPositionTolerance());
            this.seedFollowTransition(this.fixedWingFollowTransition, wasWaiting ? this.fixedWingOrbitTransition : null, vehicle, forward);
        }
        // While following, all orbit, exit and approach state is dropped, so a later orbit starts
        // clean.
        this.fixedWingOrbitTransition = null;
        this.fixedWingOrbitEntry = null;
        this.fixedWingOrbitSpeed = null;
        this.fixedWingExitPoint = null;
        this.fixedWingExitWaypoint = -1;
        this.fixedWingApproach = null;
        this.orbitTelemetry = null;
        double speed = Math.max(speedFloor, Math.min(cruise, this.followOutput.telemetry().requestedSpeed()));
        double angle = Math.abs(FixedWingGuidance.headingError(forward, this.followOutput.direction()));
        // Pure-pursuit curvature is 2·sin(angle)/lookAhead. At 30 degrees with a look-ahead of 100
        // it is 0.01, a radius of 100. The angle is capped at 90 degrees.
        double curvature = 2.0 * Math.sin(Math.min(Math.PI / 2, angle)) / Math.max(1.0, lookAhead);
        if (curvature > 1.0E-6) {
            speed = Math.max(speedFloor, Math.min(speed, FixedWingOrbitSpeed.choose(settings, 1.0 / curvature, cruise)));
        }
        speed = Math.min(cruise, Math.max(speedFloor, this.fixedWingFollowSpeed.update(settings, actual, speed, vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : (double)vehicle.sampledNanos() * 1.0E-9)));
        // Hysteresis: recovery starts below 0.95·vr and ends only above 0.99·vr, or it is forced
        // while the airspeed limit is active.
        this.fixedWingSpeedRecovering = this.fixedWingAirspeedLimited || actual < settings.performance().vr() * (this.fixedWingSpeedRecovering ? 0.99 : 0.95);
        // The bank limit uses the lower of commanded and actual speed, so a slow aircraft is never
        // allowed the bank of a fast one.
        double bankLimit = Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings, Math.min(speed, actual)));
        settings = settings.withLimits(bankLimit, settings.climbDegrees());
        Vector3d aim = new Vector3d(position).fma(lookAhead, this.followOutput.direction());
        if (this.fixedWingSpeedRecovering) {
            // During recovery the aim is level along the current heading, three seconds of travel
            // ahead, and never above the current height or the waypoint height, trading altitude
            // for speed.
            aim.set(forward.x, 0.0, forward.z);
            if (aim.lengthSquared() < 1.0E-9) {
                // A vertical nose has no horizontal heading, so a fixed axis stands in.
                aim.set(1.0, 0.0, 0.0);
            }
            aim.normalize().mul(speed * 3.0).add(position);
            aim.y = Math.min(position.y, waypoint(path).y);
        }
        FixedWingGuidance.Target guidance = FixedWingGuidance.toward(settings, position, forward, aim, speed, actual);
        Vector3d nose = this.fixedWingSpeedRecovering ? guidance.direction() : FixedWingGuidance.flightPathFeedback(settings, guidance.direction(), forward, worldVelocity, actual);
        double rateLimit = FixedWingTurnGuidance.rateLimit(settings, Math.max(speed, actual));
        // Yaw rate is the heading error over the response time, clamped to the rate limit.
        double rate = Math.max(-rateLimit, Math.min(rateLimit, FixedWingGuidance.headingError(forward, nose) / FixedWingTurnGuidance.responseSeconds(settings, Math.max(speed, actual))));
        // Coordinated-turn bank is atan(v·rate/g), negated to this code's roll sign.
        FixedWingGuidance.OrbitFeedForward turn = new FixedWingGuidance.OrbitFeedForward(rate, -Math.atan2(Math.max(speed, actual) * rate, settings.gravity()));
        this.fixedWingFollowTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), this.fixedWingDepartureOrigin, this.waypointIndex, this.constants.arrivalPositionTolerance());
        // Recovery discards turn feed-forward and the transition's turn memory, so flying straight
        // is not blended with an old turn.
        if (this.fixedWingSpeedRecovering) {
            this.fixedWingFollowTransition.resetTurn();
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
        } else {
            FixedWingOrbitTransition.Reference reference = this.fixedWingFollowTransition.reference(settings, forward, nose, Math.max(speed, actual), turn, false);
            nose = reference.nose();
            turn = reference.turn();
        }
        this.lastDirectionWorld.set(nose);
        NavigationControlCommand.Direction target = new NavigationControlCommand.Direction(true, nose.x, nose.y, nose.z, (double)path.angularVelocityThrottle() / 15.0, false, bankLimit, turn.turnRateWorldY(), turn.bankRadians()).withManeuverRecovery(settings.directOrbit() == null);
        Vector3d velocity = forwardVector(this.bodyForward).mul(speed);
        // Braking state does not apply to fixed-wing output and is reset every update.
        this.resetBrakingEnvelope();
        return new Output(velocity.x, velocity.y, velocity.z, 0.0, 0.0, 0.0, this.waypointIndex, this.waypointIndex == this.route.paths().size() - 1, advanced, false, false, false, false, false, false, this.flightAttitude(vehicle, target).settled(), false, position.distance(waypoint(path)), actual, this.constants.maximumBrakingDeceleration(), 0.0, 0.0, false, speed, 0, target);
    }

    private void seedFollowTransition(FixedWingOrbitTransition next, FixedWingOrbitTransition previous, NavigationVehicleStateSnapshot vehicle, Vector3d forward) {
        // The accepted reference of the previous transition takes priority. Without one, the
        // transition starts from the measured nose, bank and world yaw rate.
        FixedWingOrbitTransition.Reference accepted = previous == null ? null : previous.acceptedReference();
        // Bank is the negated roll of the body up axis about forward.
        double bank = -NavigationRouteFollower.rollRadians(forward, NavigationRouteFollower.orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0)));
        Vector3d omega = new Vector3d(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ());
        // World-frame yaw rate is the y component of the angular velocity rotated out of the body
        // frame.
        double rate = NavigationRouteFollower.orientation(vehicle).transform(new Vector3d(omega)).y;
        next.resume(accepted == null ? forward : accepted.nose(), accepted == null ? bank : accepted.turn().bankRadians(), omega.dot(NavigationRouteFollower.forwardVector(this.bodyForward)), accepted == null ? rate : accepted.turn().turnRateWorldY(), vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
    }
}
