/*
 * Computes a body-frame velocity command that carries a vehicle around a circle. solve splits
 * world velocity into tangential speed and off-tangent drift, builds a feedback term from position
 * error and drift, and adds a centripetal feedforward scaled by each axis's proportional gain. It
 * then picks a tangential speed no higher than the axis limits, the thrust budget and the tracking
 * limiter allow. updateTracking is a small state machine carried between calls through
 * OrbitTrackingState and the previous speed limit, so callers must feed the returned state and
 * limit back on each update. The shorter solve overloads fill in defaults and all end in the full
 * one.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

final class NavigationOrbitGuidance {
    /**
     * Threshold below which gains, vector components and acceleration magnitudes are treated as
     * zero.
     */
    private static final double EPSILON = 1.0E-9;
    /**
     * Assumed time between tracking updates; the limiter's ramp rates and the settle timer advance
     * by this step per call, so calling at another rate changes their real-time behaviour.
     */
    private static final double UPDATE_SECONDS = 0.05;

    private NavigationOrbitGuidance() {
    }

    /**
     * Without a thrust snapshot, thrustSpeedLimit stays at Double.MAX_VALUE and thrustState
     * reports not_supplied; maximumThrottle is passed as 0.
     */
    static Result solve(NavigationVehicleStateSnapshot vehicle, NavigationControllerSettings.BodyVelocity settings, int throttle,
            double targetSpeed, double radius, double radialError, Vector3d radialWorld, Vector3d tangentWorld,
            Vector3d errorWorld, double radiusToleranceBlocks, double previousSpeedLimit) {
        return solve(vehicle, settings, throttle, targetSpeed, radius, radialError, radialWorld, tangentWorld,
                errorWorld, radiusToleranceBlocks, previousSpeedLimit, null, 0);
    }

    /**
     * Starts from a fresh tracking state and uses the measured drift for control.
     */
    static Result solve(NavigationVehicleStateSnapshot vehicle, NavigationControllerSettings.BodyVelocity settings, int throttle,
            double targetSpeed, double radius, double radialError, Vector3d radialWorld, Vector3d tangentWorld,
            Vector3d errorWorld, double radiusToleranceBlocks, double previousSpeedLimit,
            NavigationThrustSnapshot thrust, int maximumThrottle) {
        return solve(vehicle, settings, throttle, targetSpeed, radius, radialError, radialWorld, tangentWorld,
                errorWorld, radiusToleranceBlocks, previousSpeedLimit, thrust, maximumThrottle, NavigationRouteFollower.OrbitTrackingState.initial(),
                null);
    }

    /**
     * Steady tracking, not initial entry.
     */
    static Result solve(NavigationVehicleStateSnapshot vehicle, NavigationControllerSettings.BodyVelocity settings, int throttle,
            double targetSpeed, double radius, double radialError, Vector3d radialWorld, Vector3d tangentWorld,
            Vector3d errorWorld, double radiusToleranceBlocks, double previousSpeedLimit,
            NavigationThrustSnapshot thrust, int maximumThrottle, NavigationRouteFollower.OrbitTrackingState trackingState, Vector3d driftWorld) {
        return solve(vehicle, settings, throttle, targetSpeed, radius, radialError, radialWorld, tangentWorld,
                errorWorld, radiusToleranceBlocks, previousSpeedLimit, thrust, maximumThrottle, trackingState, driftWorld, false);
    }

    /**
     * radialWorld points outward, since the inward axis is its negation, and tangentWorld is the
     * direction of travel; the returned command is in body axes and already passed through limit.
     */
    static Result solve(NavigationVehicleStateSnapshot vehicle, NavigationControllerSettings.BodyVelocity settings, int throttle,
            double targetSpeed, double radius, double radialError, Vector3d radialWorld, Vector3d tangentWorld,
            Vector3d errorWorld, double radiusToleranceBlocks, double previousSpeedLimit,
            NavigationThrustSnapshot thrust, int maximumThrottle, NavigationRouteFollower.OrbitTrackingState trackingState, Vector3d driftWorld, boolean initialEntry) {
        final var velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        // Signed speed along the tangent; retainedSpeed clamps backward motion to zero so the
        // centripetal and ramp terms never go negative.
        final var actualSpeed = velocity.dot(tangentWorld);
        final var retainedSpeed = Math.max(0.0, actualSpeed);
        // Whatever velocity is not along the tangent, that is radial and out-of-plane drift.
        final var actualDriftWorld = new Vector3d(velocity).sub(new Vector3d(tangentWorld).mul(actualSpeed));
        final var controlDriftWorld = driftWorld == null ? actualDriftWorld : driftWorld;
        // With no supplied drift this reduces to errorWorld minus half the drift, e.g. error
        // (2,0,0) and drift (1,0,0) give (1.5,0,0).
        final var velocityErrorWorld = new Vector3d(errorWorld).sub(new Vector3d(controlDriftWorld).mul(1.5)).add(actualDriftWorld);
        Vector3d feedbackAxis = body(vehicle, velocityErrorWorld);
        String entryBudgetFailure = null;
        // Entry mode replaces the feedback with an acceleration-based target built from a PD law
        // per body axis.
        if (initialEntry) {
            final var positionErrorBody = body(vehicle, errorWorld);
            final var velocityErrorBody = body(vehicle, controlDriftWorld);
            final var requiredAcceleration = new Vector3d();
            final var gains = new double[] { settings.x().kp(), settings.y().kp(), settings.z().kp() };
            for (int axis = 0; axis < 3; axis++) {
                // kp times position error minus 2·sqrt(kp) times drift, the critically damped
                // choice for a unit-mass PD loop; e.g. kp 4, error 3, drift 1 gives 12 - 4 = 8.
                requiredAcceleration.setComponent(axis, gains[axis] * positionErrorBody.get(axis)
                        - 2.0 * Math.sqrt(gains[axis]) * velocityErrorBody.get(axis));
            }
            // Tangential term proportional to radial drift times speed, divided by the larger of
            // radius and radialError.
            requiredAcceleration.add(body(vehicle, new Vector3d(tangentWorld).mul(
                    controlDriftWorld.dot(radialWorld) * retainedSpeed / Math.max(radius, radialError))));
            // The thrust snapshot is used only if it was taken for this same vehicle snapshot
            // (reference comparison); the budget request asks for at least v²/r at the target
            // speed.
            if (thrust != null && thrust.available() && thrust.vehicle() == vehicle && requiredAcceleration.length() > EPSILON) {
                try {
                    final var maximumAcceleration = thrust.maximumCentripetalAcceleration(maximumThrottle,
                            new Vector3d(requiredAcceleration).normalize(), new Vector3d(),
                            Math.max(requiredAcceleration.length(), targetSpeed * (targetSpeed / radius)));
                    // Shrinks the vector to the thrust-limited magnitude while keeping its
                    // direction; e.g. need 8, allowed 5 gives length 5.
                    requiredAcceleration.normalize(Math.min(requiredAcceleration.length(), maximumAcceleration));
                } catch (final RuntimeException ignored) {
                    // A failed estimate leaves the uncapped acceleration in place and is reported
                    // through thrustState further down.
                    entryBudgetFailure = "budget_estimation_failed";
                }
            }
            // Converts acceleration back to a velocity target: under proportional gain kp, an
            // offset of a/kp on top of current drift yields acceleration a; axes with near-zero
            // gain keep just the drift.
            feedbackAxis = body(vehicle, actualDriftWorld);
            for (int axis = 0; axis < 3; axis++) {
                if (gains[axis] > EPSILON) {
                    feedbackAxis.setComponent(axis, feedbackAxis.get(axis) + requiredAcceleration.get(axis) / gains[axis]);
                }
            }
            // Clamp an enlarged correction, then scale it back down.
            feedbackAxis = limit(new Vector3d(feedbackAxis).mul(1.25), settings, throttle).mul(0.8);
        }
        final var tangentAxis = body(vehicle, tangentWorld);
        final var inwardAxis = body(vehicle, new Vector3d(radialWorld).negate());
        // feedforwardAxis is the velocity offset per unit of inward acceleration; it is null when
        // an axis the inward direction uses has an unusable gain, which skips the speed search and
        // the feedforward and leaves feasibleSpeed at 0.
        final var feedforwardAxis = proportionalBias(inwardAxis, settings);
        double feasibleSpeed = 0.0;
        if (feedforwardAxis != null) {
            feasibleSpeed = maximumFeasibleSpeed(targetSpeed, radius, tangentAxis, feedforwardAxis, feedbackAxis, settings, throttle);
        }
        // Speed allowed by the axis limits alone, kept apart because feasibleSpeed is tightened by
        // thrust below while the tracking limiter works from this earlier value.
        var physicsThrustSpeedLimit = feasibleSpeed;
        var thrustFailureReason = thrust == null ? "not_supplied" : thrust.reason();
        // Stays at MAX_VALUE only when no thrust snapshot is supplied; with a snapshot, every path
        // that cannot compute a limit falls back to the current tangential speed.
        double thrustSpeedLimit = Double.MAX_VALUE;
        double centripetalAcceleration = 0.0;
        if (thrust != null) {
            thrustSpeedLimit = retainedSpeed;
            if (entryBudgetFailure != null) {
                thrustFailureReason = entryBudgetFailure;
            } else if (thrust.available() && thrust.vehicle() == vehicle) {
                // Acceleration the feedback already demands, its velocity offset from current
                // drift times each axis gain, passed so the thrust estimate accounts for it.
                final var correctionAxis = new Vector3d(feedbackAxis).sub(body(vehicle, actualDriftWorld));
                correctionAxis.mul(settings.x().kp(), settings.y().kp(), settings.z().kp());
                try {
                    centripetalAcceleration = thrust.maximumCentripetalAcceleration(maximumThrottle, inwardAxis, correctionAxis,
                            physicsThrustSpeedLimit * (physicsThrustSpeedLimit / radius));
                    // From a = v²/r, v = sqrt(a·r); e.g. 2 per s² on radius 50 gives 10.
                    thrustSpeedLimit = Math.sqrt(centripetalAcceleration) * Math.sqrt(radius);
                } catch (final RuntimeException ignored) {
                    thrustFailureReason = "budget_estimation_failed";
                }
            } else if (thrust.available()) {
                thrustFailureReason = "thrust_frame_mismatch";
            }
            feasibleSpeed = Math.min(feasibleSpeed, thrustSpeedLimit);
        } else if (initialEntry) {
            // Without thrust data, entry speed is capped as if 2 per s² of centripetal
            // acceleration were available; radius 50 gives 10.
            feasibleSpeed = Math.min(feasibleSpeed, Math.sqrt(2.0 * radius));
        }

        final var radiusTolerance = trackingTolerance(radiusToleranceBlocks, radius);
        // Error after moving by half of the control drift; the larger of it and the present error
        // drives the limiter.
        final double projectedRadialError = new Vector3d(errorWorld).sub(
                new Vector3d(controlDriftWorld).mul(0.5)).length();
        final var projectedError = Math.max(errorWorld.length(), projectedRadialError);
        // During entry, unless already slowing, the limiter is bypassed and reset so steady
        // tracking starts from a clean state.
        final var tracking = initialEntry && !trackingState.slowing()
                ? new TrackingUpdate(physicsThrustSpeedLimit, NavigationRouteFollower.OrbitTrackingState.initial())
                : updateTracking(trackingState, previousSpeedLimit, physicsThrustSpeedLimit, retainedSpeed,
                        projectedError, radiusTolerance);
        final var trackingLimit = tracking.speedLimit();
        final double speedLimit = Math.min(trackingLimit, feasibleSpeed);
        // Ramps tangential speed up from what is flown by at least 1 or 10% of the limit; e.g.
        // flying 4 with limit 20 commands 6, and with limit 3 commands 3.
        final var commandedSpeed = Math.min(speedLimit, retainedSpeed + Math.max(1.0, speedLimit * 0.1));
        final var tangentialCommand = new Vector3d(tangentAxis).mul(commandedSpeed).add(feedbackAxis);
        // Heading toward the course, returned to callers; falls back to the tangent when the sum
        // is near zero so normalize never divides by zero.
        final var startupHeading = new Vector3d(tangentWorld).mul(targetSpeed).add(errorWorld);
        if (startupHeading.lengthSquared() <= 1.0E-18) {
            startupHeading.set(tangentWorld);
        }
        final var startupDirectionAxis = body(vehicle, startupHeading.normalize());
        if (feedforwardAxis != null) {
            // Entry divides by at least the planned radius; steady tracking divides by
            // radialError, only kept above EPSILON.
            final double controlledRadius = initialEntry ? Math.max(radius, radialError) : Math.max(radialError, EPSILON);
            // v²/r centripetal demand, added as the matching velocity offset along the inward
            // axis.
            final var acceleration = retainedSpeed * (retainedSpeed / controlledRadius);
            tangentialCommand.add(new Vector3d(feedforwardAxis).mul(acceleration));
        }
        final var command = limit(tangentialCommand, settings, throttle);
        return new Result(command, retainedSpeed, commandedSpeed, targetSpeed,
                feasibleSpeed, trackingLimit, errorWorld.length(), projectedError, thrustFailureReason, thrustSpeedLimit,
                centripetalAcceleration, tracking.state(), startupDirectionAxis);
    }

    /**
     * Half the block tolerance after clamping it to 2–5% of the radius; e.g. radius 100 gives 1.5
     * for 3 blocks, 1.0 for 1 block and 2.5 for 10 blocks.
     */
    static double trackingTolerance(double radiusToleranceBlocks, double radius) {
        return 0.5 * Math.max(Math.min(radiusToleranceBlocks, radius * 0.05), radius * 0.02);
    }

    /**
     * Advances the speed limiter one UPDATE_SECONDS step: an error above tolerance enters slowing
     * mode, anchored to the current speed and the worst error seen, and walks the limit down; once
     * the settle timer reaches 0.5 s with error within 60% of tolerance, slowing ends and the
     * limit creeps back toward the feasible speed.
     */
    static TrackingUpdate updateTracking(NavigationRouteFollower.OrbitTrackingState state, double previousSpeedLimit,
            double feasibleSpeedLimit, double actualSpeed, double radialError, double radiusTolerance) {
        final var releaseTolerance = radiusTolerance * 0.6;
        var speedLimit = Math.min(previousSpeedLimit, feasibleSpeedLimit);
        var slowing = state.slowing();
        var referenceSpeed = state.referenceSpeed();
        var peakError = state.peakError();
        var settledSeconds = state.settledSeconds();
        if (!slowing && radialError > radiusTolerance) {
            slowing = true;
            referenceSpeed = Math.min(speedLimit, actualSpeed);
            peakError = radialError;
            settledSeconds = 0.0;
            // MAX_VALUE marks no earlier limit, so the limit jumps straight to the reference speed
            // instead of ramping down from infinity.
            if (previousSpeedLimit == Double.MAX_VALUE) {
                speedLimit = referenceSpeed;
            }
        }
        if (slowing) {
            peakError = Math.max(peakError, radialError);
            // Speed scales with the square root of release tolerance over peak error; e.g.
            // reference 10, tolerance 1 (release 0.6), peak 2.4 gives 10·sqrt(0.25) = 5.
            final var escortSpeed = referenceSpeed * Math.sqrt(releaseTolerance / Math.max(radiusTolerance, peakError));
            // While slowing the limit never rises and falls toward the escort speed by at most
            // max(0.5, 10% of the limit) per second; e.g. from 20 it drops at most 0.1 per step.
            speedLimit = Math.max(Math.min(speedLimit, escortSpeed), speedLimit - UPDATE_SECONDS * Math.max(0.5, speedLimit * 0.1));
            // Any update above the release tolerance restarts the settle timer.
            settledSeconds = radialError <= releaseTolerance ? settledSeconds + UPDATE_SECONDS : 0.0;
            if (settledSeconds >= 0.5) {
                slowing = false;
                settledSeconds = 0.0;
                peakError = 0.0;
                referenceSpeed = 0.0;
            }
        } else if (radialError <= releaseTolerance) {
            // Recovers by max(0.25, 3% of the limit) per second, never past the feasible limit;
            // e.g. from 10 it rises 0.015 per step. Between release and full tolerance the limit
            // is only held.
            speedLimit = Math.min(feasibleSpeedLimit, speedLimit + UPDATE_SECONDS * Math.max(0.25, speedLimit * 0.03));
        }
        return new TrackingUpdate(speedLimit,
                new NavigationRouteFollower.OrbitTrackingState(slowing, referenceSpeed, peakError, settledSeconds));
    }

    record TrackingUpdate(double speedLimit, NavigationRouteFollower.OrbitTrackingState state) {
    }

    /**
     * Largest tangential speed up to targetSpeed whose full command (tangent speed, fixed feedback
     * and v²/r feedforward) stays within the axis limits; 0 if the feedback alone does not fit.
     */
    private static double maximumFeasibleSpeed(double targetSpeed, double radius, Vector3d tangent, Vector3d feedforward,
            Vector3d feedback, NavigationControllerSettings.BodyVelocity settings, int throttle) {
        final var baseline = new Vector3d(feedback);
        if (!fits(baseline, settings, throttle)) {
            return 0.0;
        }
        if (fits(new Vector3d(tangent).mul(targetSpeed).add(baseline).add(new Vector3d(feedforward).mul(targetSpeed * (targetSpeed / radius))),
                settings, throttle)) {
            return targetSpeed;
        }
        var low = 0.0;
        var high = targetSpeed;
        // 48 halvings narrow the bracket to targetSpeed / 2^48; low always holds a speed that
        // fitted, or 0.
        for (int i = 0; i < 48; i++) {
            final var mid = (low + high) * 0.5;
            final var command = new Vector3d(tangent).mul(mid).add(baseline)
                    .add(new Vector3d(feedforward).mul(mid * (mid / radius)));
            if (fits(command, settings, throttle)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Per-axis component divided by kp, the velocity offset a proportional loop turns into this
     * vector; near-zero components are skipped, so a bad gain matters only on axes actually used.
     */
    private static Vector3d proportionalBias(Vector3d vector, NavigationControllerSettings.BodyVelocity settings) {
        final var result = new Vector3d();
        final var axes = new NavigationControllerSettings.AxisPd[] { settings.x(), settings.y(), settings.z() };
        for (int axis = 0; axis < 3; axis++) {
            final var component = vector.get(axis);
            if (Math.abs(component) <= EPSILON) {
                continue;
            }
            final var proportionalGain = axes[axis].kp();
            if (!Double.isFinite(proportionalGain) || proportionalGain <= EPSILON) {
                return null;
            }
            result.setComponent(axis, component / proportionalGain);
        }
        return result;
    }

    private static boolean fits(Vector3d command, NavigationControllerSettings.BodyVelocity settings, int throttle) {
        final var axes = new NavigationControllerSettings.AxisPd[] { settings.x(), settings.y(), settings.z() };
        // Throttle scales the limits linearly, full at 15; e.g. throttle 6 allows 40% of each
        // limit.
        final var scale = throttle / 15.0;
        for (int axis = 0; axis < 3; axis++) {
            final var value = command.get(axis);
            // NaN or infinite components never fit.
            if (!Double.isFinite(value) || value > axes[axis].positiveLimit() * scale
                    || value < -axes[axis].negativeLimit() * scale) {
                return false;
            }
        }
        return true;
    }

    private static Vector3d limit(Vector3d command, NavigationControllerSettings.BodyVelocity settings, int throttle) {
        // Non-finite commands become a zero vector.
        if (!Double.isFinite(command.lengthSquared())) {
            return new Vector3d();
        }
        final var limited = NavigationRouteFollower.directionPreservingTarget(
                command, settings.x(), settings.y(), settings.z(), throttle, 1.0);
        // Keeps the original command unless the directionPreservingTarget result is shorter, so
        // this never lengthens a command.
        return limited.lengthSquared() < command.lengthSquared() ? limited : command;
    }

    private static Vector3d body(NavigationVehicleStateSnapshot vehicle, Vector3d world) {
        return vehicle.worldToBody(world.x, world.y, world.z);
    }

    /**
     * thrustState carries the reason strings set in solve, requestedSpeed echoes targetSpeed while
     * targetTangentSpeed is the ramped command, and geometricDirectionBody is the normalized
     * heading in body axes.
     */
    record Result(Vector3d command, double actualTangentSpeed, double targetTangentSpeed, double requestedSpeed,
            double feasibleSpeed, double trackingLimit, double circleError, double predictedError,
            String thrustState, double thrustSpeedLimit, double centripetalAcceleration,
            NavigationRouteFollower.OrbitTrackingState trackingState, Vector3d geometricDirectionBody) {
    }
}
