/*
 * Computes one step of a landing-turn reference: a flight-path direction, a nose direction and a
 * turn feed-forward, plus a flag saying whether the horizontal route still differs from the
 * desired heading. The horizontal route turns toward the approach target's heading at a
 * bank-limited rate, while the vertical component is slewed separately, and the two are recombined
 * at the target speed. When reference motion is given, execution is available and there is no
 * direct orbit, the nose follows a rate-limited feedback law before the coordinated motion model
 * adjusts both path and nose. A caller-owned Rollout latch carries state between calls.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Vector3d;

final class FixedWingLandingTurnReference {

    /**
     * The path is divided by target speed, or copied from the target path when that speed is 0.01
     * or less; pending is true while the route's horizontal direction differs from the desired one
     * by a squared distance above 1e-12.
     */
    record Output(Vector3d path, Vector3d nose, FixedWingGuidance.OrbitFeedForward turn, boolean pending) {
    }

    /**
     * Heading error, in radians, beyond which an eligible step arms the rollout latch.
     */
    private static final double CAPTURE_SLIP_ALLOWANCE = Math.toRadians(5.0);

    /**
     * The caller keeps this across calls; the copy constructor duplicates the latch so a trial
     * step can run without disturbing the live state.
     */
    static final class Rollout {

        private boolean armed;

        Rollout() {
        }

        Rollout(Rollout source) {
            this.armed = source.armed;
        }

        void reset() {
            armed = false;
        }
    }

    private FixedWingLandingTurnReference() {
    }

    /**
     * These shorter overloads pass convergence 1.0, no reference motion and no rollout ownership,
     * so their steps are never eligible.
     */
    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d nose,
                         Vector3d previousPath, Vector3d previousNose,
                         FixedWingLandingApproach.Output targets, double dt) {
        return update(settings, velocity, nose, previousPath, previousNose, targets, dt, 1.0);
    }

    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d nose,
                         Vector3d previousPath, Vector3d previousNose,
                         FixedWingLandingApproach.Output targets, double dt, double pathConvergence) {
        return update(settings, velocity, nose, previousPath, previousNose, targets, dt, pathConvergence, null);
    }

    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d nose,
                         Vector3d previousPath, Vector3d previousNose,
                         FixedWingLandingApproach.Output targets, double dt, double pathConvergence,
                         FixedWingReferenceMotion noseMotion) {
        return update(settings, velocity, nose, previousPath, previousNose, targets, dt, pathConvergence,
                noseMotion, false, null);
    }

    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d nose,
                         Vector3d previousPath, Vector3d previousNose,
                         FixedWingLandingApproach.Output targets, double dt, double pathConvergence,
                         FixedWingReferenceMotion noseMotion, boolean rolloutReferenceOwner,
                         Rollout rolloutState) {
        // Eligibility is tested before dt is clamped, so a dt outside 0 to 0.25 makes the step
        // ineligible and also clears the latch.
        boolean eligible = rolloutReferenceOwner && noseMotion != null
                && settings.execution().available() && settings.directOrbit() == null
                && settings.demand() != null && previousPath != null
                && previousNose != null && previousPath.isFinite() && previousNose.isFinite()
                && settings.execution().source() != null
                && settings.execution().source().status()
                == NavigationVehicleStateSnapshot.Status.AVAILABLE
                && Double.isFinite(pathConvergence)
                && pathConvergence > 0.0
                && Double.isFinite(dt) && dt >= 0.0 && dt <= 0.25;
        if (rolloutState != null && !eligible) {
            rolloutState.reset();
        }
        // The bank limit becomes the smaller of the settings bank and the target bank, so settings
        // of 30 and a target of 20 give 20; climb is unchanged.
        settings = settings.withLimits(Math.min(settings.bankDegrees(), targets.bank()),
                settings.climbDegrees());
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) dt = 0.0;
        // The seed is the previous path, or the velocity if none is given. A seed with squared
        // length under 0.01 is replaced by the target path scaled by target speed.
        Vector3d previousRoute = previousPath == null ? new Vector3d(velocity) :
                new Vector3d(previousPath);
        if (previousRoute.lengthSquared() < 0.01) previousRoute.set(targets.path()).mul(targets.speed());
        Vector3d currentRoute = horizontal(previousRoute, targets.path());
        Vector3d acceptedPathSeed = new Vector3d(currentRoute);
        Vector3d horizontalDesired = horizontal(targets.path(), nose);
        // Speed is at least 1.0, which keeps the divisions in the turn-rate formulas finite.
        double speed = Math.max(1.0, Math.max(targets.speed(), Math.hypot(velocity.x, velocity.z)));
        double bank = FixedWingGuidance.maneuverBankRadians(settings, speed);
        // Coordinated turn rate g·tan(bank)·efficiency/speed: with g 9.81, bank 20°, efficiency 1
        // and speed 50 this gives about 0.071 rad/s.
        double rate = settings.gravity() * Math.tan(bank) * settings.maneuver().efficiency() / speed;
        currentRoute = FixedWingTurnGuidance.advanceMoving(settings, currentRoute, horizontalDesired,
                speed, rate, pathConvergence, dt, targets.turn().turnRateWorldY());

        double verticalTarget = targets.path().y * targets.speed();
        double acceleration = FixedWingLandingBudget.plan(settings, speed).acceleration();
        // The vertical component is slewed at the landing-budget acceleration and then clamped to
        // ±target speed, so the square root below stays non-negative.
        double vertical = FixedWingSegmentSpeed.slew(previousRoute.y, verticalTarget, acceleration, dt);
        vertical = Math.max(-targets.speed(), Math.min(targets.speed(), vertical));
        // The horizontal magnitude is sqrt(s²−v²), so the whole vector has the target speed: with
        // s 50 and v −3 it is about 49.91.
        Vector3d pathVelocity = new Vector3d(currentRoute)
                .mul(Math.sqrt(Math.max(0.0, targets.speed() * targets.speed() - vertical * vertical)));
        pathVelocity.y = vertical;
        Vector3d path = targets.speed() > 0.01 ? pathVelocity.div(targets.speed())
                : new Vector3d(targets.path());
        Vector3d correctedPath = FixedWingGuidance.flightPathFeedback(settings, path, nose,
                velocity, velocity.dot(nose));
        Vector3d noseSeed = previousNose == null ? new Vector3d(nose) : new Vector3d(previousNose);
        // This is the route's heading change per second this step, used as the rate the nose
        // advance tracks.
        double acceptedPathRate = noseMotion == null || dt <= 0.0
                ? 0.0
                : FixedWingGuidance.headingError(acceptedPathSeed, currentRoute) / dt;
        Vector3d noseCommand = FixedWingTurnGuidance.advanceMoving(settings, noseSeed,
                correctedPath, speed, rate, pathConvergence, dt, acceptedPathRate);
        // NaN marks that no rollout yaw was computed; the coordinated step then falls back to the
        // plain heading error.
        double sharedErrorYaw = Double.NaN;
        if (noseMotion != null && settings.execution().available()
                && settings.directOrbit() == null && dt > 0.0) {
            // Uses the desired heading with the current path's elevation, scaled so the vector
            // stays unit length.
            Vector3d predictedPath = new Vector3d(horizontalDesired)
                    .mul(Math.sqrt(Math.max(0.0, 1.0 - path.y * path.y)));
            predictedPath.y = path.y;
            correctedPath = FixedWingGuidance.flightPathFeedback(settings, predictedPath, nose,
                    velocity, velocity.dot(nose));
            if (eligible && dt > 0.0) {
                double capturePosition = FixedWingGuidance.headingError(horizontalDesired, correctedPath);
                // Once the slip exceeds the allowance, the rollout stays latched until it becomes ineligible.
                if (rolloutState != null && Math.abs(capturePosition) > CAPTURE_SLIP_ALLOWANCE)
                    rolloutState.armed = true;
                if (rolloutState != null && rolloutState.armed) {
                    // The slip is scaled by (1 − convergence): a capture of 0.1 rad at convergence
                    // 0.4 gives 0.06 rad, and at convergence 1 the path lies exactly on the
                    // desired heading.
                    double convergence = Math.max(0.0, Math.min(1.0, pathConvergence));
                    sharedErrorYaw = capturePosition * (1.0 - convergence);
                    double elevation = correctedPath.y;
                    correctedPath = new Vector3d(horizontalDesired).rotateY(sharedErrorYaw)
                            .mul(Math.sqrt(Math.max(0.0, 1.0 - elevation * elevation)));
                    correctedPath.y = elevation;
                }
            }
            // The heading change of this plain advance, per second, is the magnitude limit on the
            // feedback response below.
            Vector3d correction = FixedWingTurnGuidance.advance(settings, noseSeed,
                    correctedPath, speed, rate, FixedWingTurnGuidance.responseSeconds(settings, speed), dt);
            // The feed-forward fades out as convergence approaches 1.
            double feedForward = targets.turn().turnRateWorldY()
                    * (1.0 - Math.max(0.0, Math.min(1.0, pathConvergence)));
            double response = FixedWingGuidance.headingError(noseSeed, correction) / dt;
            if (settings.demand() != null) {
                double naturalFrequency = BoundedBankTrajectory.frequency(
                        settings.execution().rollAcceleration());
                double steadyRate = -settings.gravity() * Math.tan(noseMotion.bank()) / speed;
                double error = FixedWingGuidance.headingError(noseSeed, correctedPath);
                // The gain is the smaller of 8ω/27 and the inverse response time. The bank-based
                // steady rate, less the feed-forward, is removed at one third weight, and the
                // result is clamped to the plain response magnitude.
                double gain = Math.min(8.0 * naturalFrequency / 27.0,
                        1.0 / FixedWingTurnGuidance.responseSeconds(settings, speed));
                double limit = Math.abs(response);
                response = Math.max(-limit, Math.min(limit, gain * error
                        - (steadyRate - feedForward) / 3.0));
            }
            double desired = feedForward + response;
            // Clamped to the bank-limited rate, so with rate 0.07 and dt 0.02 the nose turns at
            // most 0.0014 rad this step.
            double limited = Math.max(-rate, Math.min(rate, desired));
            noseCommand = FixedWingGuidance.steer(noseSeed, noseSeed, 0.0).rotateY(limited * dt);
        }
        FixedWingGuidance.OrbitFeedForward coordinatedTurn = null;
        if (noseMotion != null && settings.execution().available() && settings.directOrbit() == null) {
            // The coordinated model replaces route, nose and turn, so the path and its correction
            // are rebuilt from its route with the same vertical component.
            FixedWingReferenceMotion.Coordinated coordinated = noseMotion.advanceCoordinated(settings,
                    acceptedPathSeed, noseSeed, noseCommand,
                    Double.isFinite(sharedErrorYaw) ? sharedErrorYaw
                            : FixedWingGuidance.headingError(horizontalDesired, correctedPath),
                    speed, dt, rate);
            currentRoute = coordinated.path();
            noseCommand = coordinated.nose();
            coordinatedTurn = coordinated.turn();
            pathVelocity = new Vector3d(currentRoute)
                    .mul(Math.sqrt(Math.max(0.0, targets.speed() * targets.speed() - vertical * vertical)));
            pathVelocity.y = vertical;
            path = targets.speed() > 0.01 ? pathVelocity.div(targets.speed())
                    : new Vector3d(targets.path());
            correctedPath = FixedWingGuidance.flightPathFeedback(settings, path, nose,
                    velocity, velocity.dot(nose));
        } else if (noseMotion != null) {
            noseCommand = noseMotion.advance(settings, noseSeed, noseCommand, speed, dt, rate);
        }
        // Pitch comes from the clamped corrected-path elevation; the nose's horizontal part is
        // scaled by cos(pitch) and its y is set to sin(pitch).
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, correctedPath.y)));
        noseCommand.mul(Math.cos(pitch)); noseCommand.y = Math.sin(pitch);
        // This prefers the coordinated turn, then the reference turn when execution is available
        // without a direct orbit. Otherwise it uses the nose heading change per second with the
        // target bank.
        FixedWingGuidance.OrbitFeedForward turn = coordinatedTurn != null ? coordinatedTurn
                : settings.execution().available() && settings.directOrbit() == null
                ? FixedWingTurnGuidance.referenceTurn(settings, speed, noseSeed, noseCommand, dt)
                : new FixedWingGuidance.OrbitFeedForward(dt > 0.0
                ? FixedWingGuidance.headingError(noseSeed, noseCommand) / dt : 0.0, targets.turn().bankRadians());
        return new Output(path, noseCommand, turn, currentRoute.distanceSquared(horizontalDesired) > 1.0e-12);
    }

    /**
     * Projects onto the horizontal plane, falling back to the fallback's projection when the
     * squared length is under 0.01, and to +X if that is also near zero.
     */
    private static Vector3d horizontal(Vector3d value, Vector3d fallback) {
        Vector3d horizontal = new Vector3d(value.x, 0.0, value.z);
        if (horizontal.lengthSquared() < 0.01) horizontal.set(fallback.x, 0.0, fallback.z);
        return horizontal.lengthSquared() > 1.0e-12 ? horizontal.normalize() : horizontal.set(1.0, 0.0, 0.0);
    }
}
