package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import ace.flight.physics.AttitudeTargetUtil;
import java.util.Optional;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    private static final double REFERENCE_UP_RECOVERY_RATE = Math.toRadians(60.0);

    private NavigationProfileDefinition.WaypointRoute route;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyAngularVelocity angularSettings;
    private final Constants constants;

    private Vector3d lastAttitudeForwardWorld;

    private Vector3d lastAttitudeReferenceUpWorld;

    private double lastAttitudePhysicsTime;

    private long lastAttitudeSampleNanos;

    private double referenceRecoveryDirection;

    static double availableBrakingDeceleration(
            double cruiseSpeed, double directionalKp, double maximumBrakingDeceleration) {
        // Any non-finite or non-positive input means no braking.
        if (!Double.isFinite(cruiseSpeed) || !Double.isFinite(directionalKp)
                || !Double.isFinite(maximumBrakingDeceleration)
                || cruiseSpeed <= 0.0 || directionalKp <= 0.0 || maximumBrakingDeceleration <= 0.0) {
            return 0.0;
        }
        // The braking capability is limited both by the limit itself and by what the directional
        // gain can command at cruise speed. For example, speed 10 with kp 0.5 gives 5.
        return Math.min(maximumBrakingDeceleration, cruiseSpeed * directionalKp);
    }

    private static double nonNegativeFinite(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private record AxisGuidance(double targetAngle, double targetRate, boolean fixedRate) {
    }

    private record OrientationAngles(double pitchRadians, double yawRadians, double rollRadians) {
    }

    private record DirectionAngles(double pitchRadians, double yawRadians) {
    }

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) {
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    private AttitudeGuidance attitudeTarget(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            Vector3d directionWorld) {
        return attitudeTarget(vehicle, path, directionWorld, new Vector3d());
    }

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
        if (horizontal > 1e-6) {
            if (followYaw) {
                // Rate of yaw = atan2(x, -z), found by differentiating with d/dt = derivative. It
                // is expressed as world angular velocity about +Y.
                followedWorld.y = (direction.z * derivative.x - direction.x * derivative.z)
                        / (horizontal * horizontal);
            }
            if (followPitch) {
                // Pitch turns about the horizontal axis perpendicular to the heading. When yaw is
                // not velocity-following, that heading comes from the fixed yaw or from the
                // current attitude.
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
        // Axes with a fixed angular velocity take their rate only from the setting, so
        // feed-forward on those axes is dropped.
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
        AxisGuidance roll = axisGuidance(path.roll(), angles.rollRadians(), angles.rollRadians());
        Vector3d desiredForwardWorld = forwardVector(
                pitch.fixedRate() ? angles.pitchRadians() : pitch.targetAngle(),
                yaw.fixedRate() ? angles.yawRadians() : yaw.targetAngle()).normalize();
        Vector3d referenceUpWorld = stableReferenceUpWorld(desiredForwardWorld, vehicle);
        Vector3d desiredUpWorld = roll.fixedRate()
                ? transportReference(currentForwardWorld, currentUpWorld, desiredForwardWorld)
                : rotateAroundAxis(referenceUpWorld, desiredForwardWorld, -roll.targetAngle());
        Quaterniond targetOrientation = targetOrientation(desiredForwardWorld, desiredUpWorld, bodyForward);
        Vector3d rotationErrorWorld = AttitudeTargetUtil.rotationErrorWorld(
                currentOrientation, targetOrientation);
        Vector3d rotationErrorBody = vehicle.worldToBody(
                rotationErrorWorld.x, rotationErrorWorld.y, rotationErrorWorld.z);
        // Proportional control: the body rate is the attitude error times a gain.
        Vector3d requestedBody = new Vector3d(rotationErrorBody).mul(constants.attitudeRateGain());
        // Fixed-rate axes first lose the error-driven part and then get exactly the commanded
        // rate. Swapping these two steps would subtract the commanded rate again.
        if (pitch.fixedRate()) removeAxisComponent(requestedBody, axes.pitch());
        if (yaw.fixedRate()) removeAxisComponent(requestedBody, axes.yaw());
        if (roll.fixedRate()) removeAxisComponent(requestedBody, axes.roll());
        if (pitch.fixedRate()) requestedBody.add(new Vector3d(axes.pitch()).mul(pitch.targetRate()));
        if (yaw.fixedRate()) requestedBody.add(new Vector3d(axes.yaw()).mul(yaw.targetRate()));
        if (roll.fixedRate()) requestedBody.add(new Vector3d(axes.roll()).mul(roll.targetRate()));
        // Feed-forward is added before the per-axis cap, so the combined request stays within the
        // limits.
        requestedBody.add(velocityDirectionRateBody(vehicle, path, angularFeedForwardWorld, directionWorld));
        Vector3d limitedBody = capPerAxis(
                requestedBody, angularSettings.x(), angularSettings.y(), angularSettings.z(),
                path.angularVelocityThrottle());
        return new AttitudeGuidance(limitedBody,
                (roll.fixedRate() || zeroRollReferenceSettled(desiredForwardWorld, referenceUpWorld))
                        && axisSettled(pitch, actualPitchRate, limitedBody.dot(axes.pitch()), rotationErrorBody.dot(axes.pitch()))
                        && axisSettled(yaw, actualYawRate, limitedBody.dot(axes.yaw()), rotationErrorBody.dot(axes.yaw()))
                        && axisSettled(roll, actualRollRate, limitedBody.dot(axes.roll()), rotationErrorBody.dot(axes.roll())));
    }

    private NavigationProfileDefinition.PathEntry hoverAttitudePath(NavigationProfileDefinition.PathEntry finalPath) {
        // This must only be called when the route defines a hover attitude; otherwise orElseThrow
        // throws.
        NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
        // Argument order follows the PathEntry constructor. Hover roll is passed in the second
        // FixedAngle position and hover yaw in the third.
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
        if (setting instanceof NavigationProfileDefinition.FixedAngularVelocity fixed) {
            double targetRate = fixed.radiansPerSecond();
            // The current angle is the target, so any angle error on this axis is ignored and only
            // the rate is tracked.
            return new AxisGuidance(currentAngle, targetRate, true);
        }
        // Any setting that is neither FixedAngularVelocity nor VelocityDirection must be a
        // FixedAngle, or the cast throws.
        double targetAngle = setting == NavigationProfileDefinition.VelocityDirection.INSTANCE
                ? velocityDirectionAngle
                : Math.toRadians(((NavigationProfileDefinition.FixedAngle) setting).degrees());
        return new AxisGuidance(targetAngle, 0.0, false);
    }

    private Vector3d velocityDirectionWorld(NavigationVehicleStateSnapshot vehicle, Vector3d lowSpeedFallback) {
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        double minimumSpeed = constants.velocityDirectionMinimumSpeed();
        // Below the minimum speed, the velocity direction is too noisy to follow, so the caller's
        // fallback direction is used.
        if (velocity.lengthSquared() >= minimumSpeed * minimumSpeed) {
            return velocity.normalize();
        }
        return new Vector3d(lowSpeedFallback);
    }

    private boolean axisSettled(AxisGuidance guidance, double actualRate, double effectiveTargetRate, double rotationError) {
        return guidance.fixedRate()
                ? Math.abs(actualRate - effectiveTargetRate) <= constants.fixedRateTrackingTolerance()
                : Math.abs(rotationError) <= constants.attitudeToleranceRadians()
                        && Math.abs(actualRate) <= constants.arrivalStopAngularSpeedTolerance();
    }

    private Vector3d stableReferenceUpWorld(Vector3d desiredForwardWorld, NavigationVehicleStateSnapshot vehicle) {
        double elapsed = referenceRecoverySeconds(vehicle);
        Vector3d forward = new Vector3d(desiredForwardWorld).normalize();
        Vector3d transported = transportReference(lastAttitudeForwardWorld, lastAttitudeReferenceUpWorld, forward);
        Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward);
        double horizontal = Math.hypot(forward.x, forward.z);
        // Near vertical, the world-up projection swings quickly with small heading changes.
        // Forcing rate-limited recovery here stops the reference from snapping.
        if (horizontal < 0.25 && referenceRecoveryDirection == 0.0) referenceRecoveryDirection = 1.0;
        if (worldUp.lengthSquared() > 1e-18) {
            worldUp.normalize();
            double cosine = clamp(worldUp.dot(transported), -1.0, 1.0);
            // A projection more than 90 degrees away would be a visible roll flip if snapped, so
            // it is approached at the limited rate instead.
            if (cosine < 0.0 && referenceRecoveryDirection == 0.0) referenceRecoveryDirection = 1.0;
            if (referenceRecoveryDirection == 0.0) {
                transported.set(worldUp);
            } else {
                // Near the antipode the remembered direction decides the turn,
                // so floating-point noise cannot flip the roll direction.
                double blend = smoothStep(0.05, 0.25, horizontal);
                // Signed angle from the transported reference to the world-up projection, measured
                // about the forward axis, so atan2 gives the full range of -pi to pi.
                double sine = forward.dot(transported.cross(worldUp, new Vector3d()));
                double angle = Math.atan2(sine, cosine);
                if (Math.abs(angle) > Math.toRadians(175.0)) {
                    angle = Math.copySign(Math.abs(angle), referenceRecoveryDirection);
                } else if (Math.abs(angle) > 1e-9) {
                    referenceRecoveryDirection = Math.signum(angle);
                }
                // The step is capped at 60 deg/s times the elapsed seconds, faded in by
                // horizontal. For example, 0.02 s at blend 1 allows about 1.2 degrees. At blend 0,
                // for example at horizontal <= 0.05, the reference is only transported and does
                // not turn.
                double maxStep = REFERENCE_UP_RECOVERY_RATE * elapsed * blend;
                if (blend > 0.0 && Math.abs(angle) <= maxStep + 1e-9) {
                    transported.set(worldUp);
                    // Recovery mode is left only once the forward vector is far enough from
                    // vertical. Otherwise the next frame near vertical would begin from a snap
                    // again.
                    if (horizontal >= 0.25) referenceRecoveryDirection = 0.0;
                } else if (maxStep > 0.0) {
                    transported = rotateAroundAxis(transported, forward, clamp(angle, -maxStep, maxStep));
                }
            }
        }
        // These must be written every call, even when world-up is degenerate, because the next
        // call transports from this forward/reference pair.
        lastAttitudeForwardWorld.set(forward);
        lastAttitudeReferenceUpWorld.set(transported);
        return new Vector3d(transported);
    }

    private double referenceRecoverySeconds(NavigationVehicleStateSnapshot vehicle) {
        double physical = vehicle.physicsTimeSeconds();
        double elapsed;
        if (physical >= 0.0 && lastAttitudePhysicsTime >= 0.0) {
            // Repeated or backward physics-time updates only stall reference
            // recovery for this frame.
            elapsed = physical - lastAttitudePhysicsTime;
        } else if (physical < 0.0 && lastAttitudePhysicsTime < 0.0) {
            // A negative physics time marks the sample as having no physics clock, so the sample
            // nanosecond stamps are used instead.
            elapsed = (vehicle.sampledNanos() - lastAttitudeSampleNanos) * 1.0e-9;
        } else {
            // The clock source changed; do not infer elapsed time across
            // unrelated clocks and measure the next sample from this one.
            elapsed = 0.0;
        }
        lastAttitudePhysicsTime = physical;
        lastAttitudeSampleNanos = vehicle.sampledNanos();
        // Gaps longer than 0.25 s, zero gaps and negative gaps all count as no time passing. A
        // pause or clock jump therefore cannot release a large recovery step at once.
        return elapsed > 0.0 && elapsed <= 0.25 ? elapsed : 0.0;
    }

    private boolean zeroRollReferenceSettled(Vector3d forward, Vector3d referenceUp) {
        // Within about 3 degrees of vertical, roll about world up is undefined, so it counts as
        // settled.
        if (Math.hypot(forward.x, forward.z) <= 0.05) return true;
        Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward).normalize();
        // Settled only once the reference has actually reached the world-up
        // projection, not while the rate-limited recovery is still lagging.
        return referenceUp.dot(worldUp) >= Math.cos(constants.attitudeToleranceRadians());
    }

    private static Vector3d transportReference(
            Vector3d fromForward, Vector3d fromReference, Vector3d toForward) {
        Vector3d from = new Vector3d(fromForward);
        Vector3d to = new Vector3d(toForward);
        // If either forward vector is zero, there is nothing to carry over, so any unit vector
        // perpendicular to the target is returned.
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
        // Parallel or exactly opposite forward vectors skip the rotation. The final projection
        // then keeps the reference perpendicular to the target.
        if (sin > 1e-9) {
            rotationAxis.div(sin);
            new Quaterniond().rotateAxis(Math.atan2(sin, dot), rotationAxis.x, rotationAxis.y, rotationAxis.z)
                    .transform(reference);
        }
        reference = projectPerpendicular(reference, to);
        if (reference.lengthSquared() <= 1e-18) return perpendicularUnit(to);
        return reference.normalize();
    }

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
        Vector3d normalizedAxis = new Vector3d(axis).normalize();
        return new Quaterniond().rotateAxis(angle, normalizedAxis.x, normalizedAxis.y, normalizedAxis.z)
                .transform(new Vector3d(vector)).normalize();
    }

    private static Vector3d projectPerpendicular(Vector3d vector, Vector3d normal) {
        return new Vector3d(vector).sub(new Vector3d(normal).mul(vector.dot(normal)));
    }

    private static Vector3d perpendicularUnit(Vector3d normal) {
        Vector3d unit = new Vector3d(normal);
        if (unit.lengthSquared() <= 1e-18) return new Vector3d(0.0, 1.0, 0.0);
        unit.normalize();
        // The seed switches to X when the normal is within about 26 degrees of Y, so the
        // projection never collapses.
        Vector3d seed = Math.abs(unit.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
        return projectPerpendicular(seed, unit).normalize();
    }

    private static void removeAxisComponent(Vector3d vector, Vector3d axis) {
        vector.sub(new Vector3d(axis).mul(vector.dot(axis)));
    }

    private static double smoothStep(double edge0, double edge1, double value) {
        double t = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    static Vector3d directionPreservingTarget(
            Vector3d direction, NavigationControllerSettings.AxisPd x, NavigationControllerSettings.AxisPd y,
            NavigationControllerSettings.AxisPd z, int throttle, double scale) {
        if (direction.lengthSquared() <= 1e-18 || scale <= 0.0) return new Vector3d();
        Vector3d unit = new Vector3d(direction).normalize();
        NavigationControllerSettings.AxisPd[] limits = {x, y, z};
        double[] components = {unit.x, unit.y, unit.z};
        double magnitude = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < components.length; axis++) {
            double component = components[axis];
            if (Math.abs(component) <= 1e-9) continue;
            double directionalLimit = component >= 0.0
                    ? limits[axis].positiveLimit() : limits[axis].negativeLimit();
            // The largest magnitude keeps the direction while every axis stays within its signed
            // limit, scaled by throttle/15. For example, with limit 10, throttle 15 and component
            // 0.5, the result is 20.
            magnitude = Math.min(magnitude, directionalLimit * throttle / (15.0 * Math.abs(component)));
        }
        // Infinity here means no axis had a non-negligible component.
        if (!Double.isFinite(magnitude)) return new Vector3d();
        return unit.mul(magnitude * clamp(scale, 0.0, 1.0));
    }

    static Vector3d capPerAxis(Vector3d requested, NavigationControllerSettings.AxisPd x,
            NavigationControllerSettings.AxisPd y, NavigationControllerSettings.AxisPd z, int throttle) {
        // Throttle is treated as a value from 0 to 15. For example, 9 keeps 60% of each limit.
        double throttleScale = clamp(throttle / 15.0, 0.0, 1.0);
        return new Vector3d(
                capAxis(requested.x, x, throttleScale),
                capAxis(requested.y, y, throttleScale),
                capAxis(requested.z, z, throttleScale));
    }

    private static double capAxis(double requested, NavigationControllerSettings.AxisPd limits, double throttleScale) {
        return clamp(requested, -limits.negativeLimit() * throttleScale, limits.positiveLimit() * throttleScale);
    }

    private static Quaterniond orientation(NavigationVehicleStateSnapshot vehicle) {
        return new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                vehicle.quaternionW()).normalize();
    }

    private static OrientationAngles orientationAngles(
            NavigationVehicleStateSnapshot vehicle, BodyForwardFacing facing) {
        Quaterniond orientation = orientation(vehicle);
        Vector3d forward = orientation.transform(NavigationRouteFollower.forwardVector(facing));
        Vector3d up = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
        double pitch = Math.asin(clamp(forward.y, -1.0, 1.0));
        // Yaw is 0 when facing -Z and increases toward +X.
        double yaw = Math.atan2(forward.x, -forward.z);
        double roll = rollRadians(forward, up);
        return new OrientationAngles(pitch, yaw, roll);
    }

    private static DirectionAngles directionAngles(Vector3d directionWorld, OrientationAngles fallback) {
        if (directionWorld.lengthSquared() <= 1e-18) {
            return new DirectionAngles(fallback.pitchRadians(), fallback.yawRadians());
        }
        Vector3d unit = new Vector3d(directionWorld).normalize();
        double horizontalSquared = unit.x * unit.x + unit.z * unit.z;
        return new DirectionAngles(
                Math.asin(clamp(unit.y, -1.0, 1.0)),
                horizontalSquared <= 1e-12 ? fallback.yawRadians() : Math.atan2(unit.x, -unit.z));
    }

    private static double rollRadians(Vector3d forward, Vector3d up) {
        Vector3d normalizedForward = new Vector3d(forward);
        if (normalizedForward.lengthSquared() <= 1e-18) return 0.0;
        normalizedForward.normalize();
        Vector3d referenceUp = new Vector3d(0.0, 1.0, 0.0)
                .sub(new Vector3d(normalizedForward).mul(normalizedForward.y));
        Vector3d actualUp = new Vector3d(up)
                .sub(new Vector3d(normalizedForward).mul(up.dot(normalizedForward)));
        if (referenceUp.lengthSquared() <= 1e-18 || actualUp.lengthSquared() <= 1e-18) {
            // When the forward vector is vertical, the reference plane degenerates, so roll is
            // read straight from the up vector in the XY plane.
            return Math.atan2(-up.x, up.y);
        }
        referenceUp.normalize();
        actualUp.normalize();
        double sin = normalizedForward.dot(referenceUp.cross(actualUp, new Vector3d()));
        double cos = clamp(referenceUp.dot(actualUp), -1.0, 1.0);
        return -Math.atan2(sin, cos);
    }

}
