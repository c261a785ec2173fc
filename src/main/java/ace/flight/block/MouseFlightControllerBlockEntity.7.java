package ace.flight.block;
import ace.flight.physics.MouseFlightDiagnostics;
import ace.flight.physics.PhysicsStructureIdentity;

import com.mojang.logging.LogUtils;
import java.util.Locale;
import org.joml.Vector3d;
import org.slf4j.Logger;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    private static final Logger LOGGER = LogUtils.getLogger();

    public double maxAimAngleDegrees = 82.0;
    public double pitchKp = 4.5;
    public double pitchKd = 2.2;
    public double yawKp = 2.5;
    public double yawKd = 1.8;
    public double rollKp = 4.5;
    public double rollKd = 2.2;
    public double maxPitchAcceleration = 8.0;
    public double maxYawAcceleration = 4.0;
    public double maxRollAcceleration = 8.0;
    public double maxBankDegrees = 65.0;
    public double aggressiveTurnDegrees = 35.0;
    public double maxPitchVelocity = 0.2;
    public double maxYawVelocity = 0.2;
    public double maxRollVelocity = 0.2;
    public double redstonePitchKp = 4.5;
    public double redstoneYawKp = 2.5;
    public double redstoneRollKp = 4.5;
    public double redstoneMaxYawVelocity = 0.2;
    public boolean mouseViewLockEnabled = false;

    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    private record MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session, boolean manualInput) {
        /**
         * Snapshots built without the flag default to manual input.
         */
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        /**
         * A snapshot is fresh only if it has been stamped, since zero means never set, and is at
         * most 750 ms old. An older target counts as stale, and the log then reports
         * targetSource=neutral.
         */
        private boolean isFreshAt(final long nowNanos) {
            return this.updatedAtNanos != 0L && nowNanos - this.updatedAtNanos <= 750_000_000L;
        }

        private Vector3d direction() {
            return new Vector3d(this.x, this.y, this.z);
        }
    }

    private record DirectImpulseSample(Vector3d angularVelocityBeforePyr, Vector3d angularVelocityAfterPyr,
                                       Vector3d commandedAlphaPyr, double timeStep) {
    }

    private record DirectResponseTelemetry(boolean valid, Vector3d angularVelocityBeforePyr,
                                           Vector3d angularVelocityAfterPyr, Vector3d angularVelocityNextPyr,
                                           Vector3d commandedAlphaPyr, Vector3d directAlphaPyr,
                                           Vector3d directAlphaErrorPyr, Vector3d postDirectAlphaPyr) {
        private static DirectResponseTelemetry invalid() {
            return new DirectResponseTelemetry(false, new Vector3d(), new Vector3d(), new Vector3d(),
                    new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d());
        }
    }

    /**
     * This pairs the impulse applied on the previous step with the angular velocity seen now. It
     * measures what the direct impulse achieved, (after - before) / dt, and what happened on the
     * following substep, (next - after) / dt. For example, with before = 0, after = 0.1, next =
     * 0.12 and dt = 0.05, directAlpha is 2.0 and postDirectAlpha is 0.4.
     */
    private DirectResponseTelemetry completeDirectResponse(final FlightState state, final String executionPath,
                                                           final Vector3d angularVelocityNextPyr) {
        final DirectImpulseSample sample = state.previousDirectImpulseSample;
        // Telemetry is only meaningful on the direct path with a recorded sample. A timestep near
        // zero would blow up the 1/dt scaling, so it counts as invalid.
        if (!"direct".equals(executionPath) || sample == null || sample.timeStep() <= 1.0e-6) {
            return DirectResponseTelemetry.invalid();
        }
        final double inverseTimeStep = 1.0 / sample.timeStep();
        final Vector3d directAlpha = new Vector3d(sample.angularVelocityAfterPyr())
                .sub(sample.angularVelocityBeforePyr())
                .mul(inverseTimeStep);
        final Vector3d postDirectAlpha = new Vector3d(angularVelocityNextPyr)
                .sub(sample.angularVelocityAfterPyr())
                .mul(inverseTimeStep);
        // The vectors are copied so the telemetry record does not alias the sample or the caller's
        // vector, which may be mutated later. The error is measured minus commanded, so a positive
        // component means the body turned faster than asked.
        return new DirectResponseTelemetry(true,
                new Vector3d(sample.angularVelocityBeforePyr()),
                new Vector3d(sample.angularVelocityAfterPyr()),
                new Vector3d(angularVelocityNextPyr),
                new Vector3d(sample.commandedAlphaPyr()),
                directAlpha,
                new Vector3d(directAlpha).sub(sample.commandedAlphaPyr()),
                postDirectAlpha);
    }

    /**
     * This returns early when diagnostics are off, so no capture or formatting cost is paid on the
     * control path.
     */
    private void logControlDiagnostics(
            final FlightState state, final Object subLevel, final String executionPath, final long nowNanos,
            final boolean hasFreshMouseTarget, final MouseTargetSnapshot targetSnapshot,
            final Vector3d targetWorld, final Vector3d forwardWorld, final Vector3d pointingErrorBody,
            final double signedYawError, final double headingError, final boolean headingValid,
            final double attitudeRollError, final double bankRollError, final double rollError,
            final double rawBankAngle, final double bankAngle, final double plannedBankVelocity,
            final double plannedBankAcceleration,
            final double actualBankAngle, final double bankConfidence, final Vector3d angularVelocityBody,
            final Vector3d angularVelocityPyr, final Vector3d measuredAngularAcceleration,
            final Vector3d externalAngularAccelerationEstimate, final boolean externalAccelerationEstimateValid,
            final DirectResponseTelemetry directResponse,
            final Vector3d redstoneTargetOmegaPyr, final double requestedPitchAcceleration,
            final double desiredYawVelocity, final double yawProfileResponseTime,
            final double yawProfileBrakingAcceleration, final double requestedYawAcceleration,
            final double requestedRollAcceleration, final double pitchAcceleration, final double yawAcceleration,
            final double rollAcceleration, final double desiredYawBankAuthority, final double yawBankAuthority,
            final Vector3d navigationTurnRate, final Vector3d navigationTurnAcceleration,
            final Vector3d torqueBody, final double timeStep) {
        if (!MouseFlightDiagnostics.isEnabled()) {
            return;
        }

        // The lambda captures every argument so that, while the state is staging, the emission can
        // be deferred and replayed later with the values of this tick. Only the most recent
        // pending emission is kept, because each call overwrites state.pendingDiagnostics.
        final Runnable emit = () -> this.emitControlDiagnostics(
                state, subLevel, executionPath, nowNanos, hasFreshMouseTarget, targetSnapshot,
                targetWorld, forwardWorld, pointingErrorBody, signedYawError, headingError, headingValid,
                attitudeRollError, bankRollError, rollError, rawBankAngle, bankAngle, plannedBankVelocity,
                plannedBankAcceleration, actualBankAngle, bankConfidence, angularVelocityBody, angularVelocityPyr,
                measuredAngularAcceleration, externalAngularAccelerationEstimate,
                externalAccelerationEstimateValid, directResponse, redstoneTargetOmegaPyr,
                requestedPitchAcceleration, desiredYawVelocity, yawProfileResponseTime, yawProfileBrakingAcceleration,
                requestedYawAcceleration, requestedRollAcceleration, pitchAcceleration, yawAcceleration,
                rollAcceleration, desiredYawBankAuthority, yawBankAuthority, navigationTurnRate,
                navigationTurnAcceleration, torqueBody, timeStep);
        // While the state is staging, keep the emission pending instead of logging right away.
        if (state.staging) {
            state.pendingDiagnostics = emit;
        } else {
            emit.run();
        }
    }

    private void emitControlDiagnostics(
            final FlightState state, final Object subLevel, final String executionPath, final long nowNanos,
            final boolean hasFreshMouseTarget, final MouseTargetSnapshot targetSnapshot,
            final Vector3d targetWorld, final Vector3d forwardWorld, final Vector3d pointingErrorBody,
            final double signedYawError, final double headingError, final boolean headingValid,
            final double attitudeRollError, final double bankRollError, final double rollError,
            final double rawBankAngle, final double bankAngle, final double plannedBankVelocity,
            final double plannedBankAcceleration,
            final double actualBankAngle, final double bankConfidence, final Vector3d angularVelocityBody,
            final Vector3d angularVelocityPyr, final Vector3d measuredAngularAcceleration,
            final Vector3d externalAngularAccelerationEstimate, final boolean externalAccelerationEstimateValid,
            final DirectResponseTelemetry directResponse,
            final Vector3d redstoneTargetOmegaPyr, final double requestedPitchAcceleration,
            final double desiredYawVelocity, final double yawProfileResponseTime,
            final double yawProfileBrakingAcceleration, final double requestedYawAcceleration,
            final double requestedRollAcceleration, final double pitchAcceleration, final double yawAcceleration,
            final double rollAcceleration, final double desiredYawBankAuthority, final double yawBankAuthority,
            final Vector3d navigationTurnRate, final Vector3d navigationTurnAcceleration,
            final Vector3d torqueBody, final double timeStep) {
        // This is checked again because a deferred emission may run after diagnostics were turned
        // off. Resetting both deadlines to zero makes the next enabled tick log at once on each
        // path instead of waiting out an old throttle.
        if (!MouseFlightDiagnostics.isEnabled()) {
            state.nextContributorDiagnosticNanos = 0L;
            state.nextDirectDiagnosticNanos = 0L;
            return;
        }
        final boolean directPath = "direct".equals(executionPath);
        final long nextLogNanos = directPath
                ? state.nextDirectDiagnosticNanos
                : state.nextContributorDiagnosticNanos;
        if (nowNanos < nextLogNanos) {
            return;
        }
        // Throttle to one log line per half second for each execution path.
        if (directPath) {
            state.nextDirectDiagnosticNanos = nowNanos + 500_000_000L;
        } else {
            state.nextContributorDiagnosticNanos = nowNanos + 500_000_000L;
        }

        // A timestamp of zero means no mouse target was ever received, so it logs as -1 instead of
        // a bogus age. The max guards against a negative age if the snapshot time is ahead of
        // nowNanos.
        final double targetAgeMs = targetSnapshot.updatedAtNanos() == 0L
                ? -1.0
                : Math.max(0.0, (nowNanos - targetSnapshot.updatedAtNanos()) / 1.0e6);
        // The dot product is clamped before acos because rounding on unit vectors can push it
        // slightly outside [-1, 1], and acos would then return NaN. For example, a dot of
        // 1.0000000002 clamps to 1 and gives 0 degrees.
        final double totalErrorDegrees = Math.toDegrees(Math.acos(clamp(forwardWorld.dot(targetWorld), -1.0, 1.0)));
        LOGGER.info(
                "[MouseFlightDebug] structureUuid={} "
                        + "server-control controlLaw={} bankLaw={} "
                        + "controlComputationStage={} controller={} path={} contributing={} directFlag={} linkedComputer={} "
                        + "viewLock={} targetSource={} targetAgeMs={} dt={} "
                        + "targetWorld={} forwardWorld={} totalErrorDeg={} pointingErrorBody={} "
                        + "yawErrorDeg={} headingErrorDeg={} headingValid={} "
                        + "attitudeRollErrorDeg={} bankRollErrorDeg={} rollErrorDeg={} "
                        + "rawTargetBankDeg={} plannedTargetBankDeg={} plannedBankRate={} plannedBankAlpha={} "
                        + "actualBankDeg={} bankConfidence={} "
                        + "wBody={} wPyr={} measuredAlphaPYR={} externalAlphaEstimatePYR={} externalAlphaEstimateValid={} "
                        + "directResponseValid={} directWBeforePYR={} directWAfterPYR={} "
                        + "directWNextSubstepPYR={} directCommandAlphaPYR={} directResponseAlphaPYR={} "
                        + "directResponseErrorPYR={} postDirectAlphaPYR={} "
                        + "redstoneRateLaw=directP redstoneRateKpPYR={} "
                        + "redstoneTargetOmegaPYR={} desiredYawRate={} yawProfileTau={} "
                        + "yawProfileBrakeAlpha={} yawObservedBrakeAlpha={} yawExecutedBrakeAlpha={} "
                        + "yawFollowingDelaySeconds={} elevationErrorDeg={} elevationRate={} desiredElevationRate={} "
                        + "pitchResponseRate={} pitchProfileBrakeAlpha={} pitchObservedBrakeAlpha={} "
                        + "pitchExecutedBrakeAlpha={} pitchFollowingDelaySeconds={} "
                        + "requestedAlphaPYR={} limitedAlphaPYR={} "
                        + "desiredYawBankAuthority={} yawBankAuthority={} navigationTurnRatePYR={} "
                        + "navigationTurnAlphaPYR={} torqueBody={} commandedAngularImpulseBody={} "
                        + "gains=kp({},{},{})/kd({},{},{}) "
                        + "limits=omega({},{},{})/alpha({},{},{}) "
                        + "bank=max({})/aggressive({}) "
                        + "signals=pitch({},{})/yaw({},{})/roll({},{})",
                PhysicsStructureIdentity.display(subLevel), "headingElevationRateBankTrajectory",
                "statefulHorizontalHeadingTrajectory", directPath ? "actorDirectImpulse" : "actorContribution",
                this.worldPosition, executionPath, this.isContributing(), this.applyTorqueDirectly,
                this.getLinkedComputerPos(), this.mouseViewLockEnabled,
                hasFreshMouseTarget ? "mouse" : "neutral", String.format(Locale.ROOT, "%.1f", targetAgeMs),
                String.format(Locale.ROOT, "%.5f", timeStep), formatDiagnosticVector(targetWorld),
                formatDiagnosticVector(forwardWorld), String.format(Locale.ROOT, "%.3f", totalErrorDegrees),
                formatDiagnosticVector(pointingErrorBody),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(signedYawError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(headingError)), headingValid,
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(attitudeRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rawBankAngle)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankAngle)),
                String.format(Locale.ROOT, "%.4f", plannedBankVelocity),
                String.format(Locale.ROOT, "%.4f", plannedBankAcceleration),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(actualBankAngle)),
                String.format(Locale.ROOT, "%.3f", bankConfidence),
                formatDiagnosticVector(angularVelocityBody), formatDiagnosticVector(angularVelocityPyr),
                formatDiagnosticVector(measuredAngularAcceleration),
                formatDiagnosticVector(externalAngularAccelerationEstimate), externalAccelerationEstimateValid,
                directResponse.valid(), formatDiagnosticVector(directResponse.angularVelocityBeforePyr()),
                formatDiagnosticVector(directResponse.angularVelocityAfterPyr()),
                formatDiagnosticVector(directResponse.angularVelocityNextPyr()),
                formatDiagnosticVector(directResponse.commandedAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaErrorPyr()),
                formatDiagnosticVector(directResponse.postDirectAlphaPyr()),
                formatDiagnosticVector(new Vector3d(this.redstonePitchKp, this.redstoneYawKp, this.redstoneRollKp)),
                formatDiagnosticVector(redstoneTargetOmegaPyr),
                String.format(Locale.ROOT, "%.4f", desiredYawVelocity),
                String.format(Locale.ROOT, "%.4f", yawProfileResponseTime),
                String.format(Locale.ROOT, "%.4f", yawProfileBrakingAcceleration),
                String.format(Locale.ROOT, "%.4f", state.yawObservedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.yawExecutedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.yawFollowingDelaySeconds),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(state.elevationError)),
                String.format(Locale.ROOT, "%.4f", state.previousElevationVelocity),
                String.format(Locale.ROOT, "%.4f", state.desiredElevationVelocity),
                String.format(Locale.ROOT, "%.4f", state.pitchResponseVelocity),
                String.format(Locale.ROOT, "%.4f", state.pitchProfileBrakingAcceleration),
                String.format(Locale.ROOT, "%.4f", state.pitchObservedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.pitchExecutedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.pitchFollowingDelaySeconds),
                formatDiagnosticVector(new Vector3d(requestedPitchAcceleration, requestedYawAcceleration,
                        requestedRollAcceleration)),
                formatDiagnosticVector(new Vector3d(pitchAcceleration, yawAcceleration, rollAcceleration)),
                String.format(Locale.ROOT, "%.3f", desiredYawBankAuthority),
                String.format(Locale.ROOT, "%.3f", yawBankAuthority),
                formatDiagnosticVector(navigationTurnRate), formatDiagnosticVector(navigationTurnAcceleration),
                formatDiagnosticVector(torqueBody), formatDiagnosticVector(new Vector3d(torqueBody).mul(timeStep)),
                String.format(Locale.ROOT, "%.3f", this.pitchKp),
                String.format(Locale.ROOT, "%.3f", this.yawKp),
                String.format(Locale.ROOT, "%.3f", this.rollKp),
                String.format(Locale.ROOT, "%.3f", this.pitchKd),
                String.format(Locale.ROOT, "%.3f", this.yawKd),
                String.format(Locale.ROOT, "%.3f", this.rollKd),
                String.format(Locale.ROOT, "%.3f", this.maxPitchVelocity),
                String.format(Locale.ROOT, "%.3f", this.maxYawVelocity),
                String.format(Locale.ROOT, "%.3f", this.maxRollVelocity),
                String.format(Locale.ROOT, "%.3f", this.maxPitchAcceleration),
                String.format(Locale.ROOT, "%.3f", this.maxYawAcceleration),
                String.format(Locale.ROOT, "%.3f", this.maxRollAcceleration),
                String.format(Locale.ROOT, "%.3f", this.maxBankDegrees),
                String.format(Locale.ROOT, "%.3f", this.aggressiveTurnDegrees), this.pitchUpSignal,
                this.pitchDownSignal, this.yawLeftSignal, this.yawRightSignal,
                this.rollLeftSignal, this.rollRightSignal);
    }

    /**
     * This projects the body angular velocity onto the pitch, yaw and roll axes, in that order,
     * and the result is the "Pyr" ordering used throughout.
     */
    private static Vector3d controlAxisComponents(final Vector3d angularVelocityBody, final ControlAxes axes) {
        return new Vector3d(angularVelocityBody.dot(axes.pitch()), angularVelocityBody.dot(axes.yaw()),
                angularVelocityBody.dot(axes.roll()));
    }

    private static String formatDiagnosticVector(final Vector3d vector) {
        return String.format(Locale.ROOT, "(%.4f,%.4f,%.4f)", vector.x, vector.y, vector.z);
    }

    private Vector3d facingVector() {
        return this.controlAxes().roll();
    }

    /**
     * Only bodyForwardFacing sets the roll axis. Any facing other than EAST, SOUTH or WEST,
     * including NORTH, falls to -Z. Yaw is always world +Y, and pitch is roll x yaw. For roll =
     * (0,0,-1) this gives pitch = (1,0,0), and for EAST it gives (0,0,1).
     */
    private ControlAxes controlAxes() {
        final Vector3d roll;
        switch (this.bodyForwardFacing) {
            case EAST -> roll = new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> roll = new Vector3d(0.0, 0.0, 1.0);
            case WEST -> roll = new Vector3d(-1.0, 0.0, 0.0);
            default -> roll = new Vector3d(0.0, 0.0, -1.0);
        }
        final Vector3d yaw = new Vector3d(0.0, 1.0, 0.0);
        final Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    /**
     * This returns the fraction in [0, 1] by which the requested rate survives limiting, so other
     * axes can be scaled to match. A near-zero request, or a limited value that flips sign, leaves
     * the scale at 1 rather than dividing by zero or going negative. For example, a request of 0.4
     * limited to 0.1 gives 0.25.
     */
    private static double coordinatedRateScale(final double requested, final double velocity,
                                               final double limit, final double dt) {
        if (Math.abs(requested) <= 1.0e-9) {
            return 1.0;
        }
        final double bounded = limitAngularVelocity(requested, velocity, limit, dt);
        return bounded * requested >= 0.0 ? Math.min(1.0, Math.abs(bounded / requested)) : 1.0;
    }


    private record HeadingError(double radians, double rawRadians, double turnSide, double confidence, boolean valid) {
    }

    /**
     * A redstone yaw command without a roll command takes over from heading error. The yaw signal
     * difference, from -15 to 15, scales the aim angle up to maxAimAngleDegrees, and the bank
     * follows a smoothstep that saturates at aggressiveTurnDegrees. With the defaults, full yaw
     * gives 82 degrees of aim, which is past 35 degrees, so the bank is the full 65 degrees.
     */
    private double headingBankAngle(final HeadingError headingError) {
        final boolean yawVelocityOverride = this.yawLeftSignal > 0 || this.yawRightSignal > 0;
        final boolean rollVelocityOverride = this.rollLeftSignal > 0 || this.rollRightSignal > 0;
        final double targetYawVelocity = this.redstoneMaxYawVelocity * (this.yawLeftSignal - this.yawRightSignal) / 15.0;
        if (yawVelocityOverride && !rollVelocityOverride) {
            // A non-positive redstoneMaxYawVelocity would divide by zero, so the ratio falls back
            // to zero, which gives no bank.
            final double yawRatio = this.redstoneMaxYawVelocity > 1.0e-9
                    ? Math.abs(targetYawVelocity) / this.redstoneMaxYawVelocity : 0.0;
            final double equivalentAimAngle = Math.toRadians(this.maxAimAngleDegrees) * clamp(yawRatio, 0.0, 1.0);
            final double bankInfluence = smoothStep(
                    clamp(equivalentAimAngle / Math.toRadians(this.aggressiveTurnDegrees), 0.0, 1.0));
            // The bank is opposite in sign to the yaw velocity. When the left and right signals
            // cancel to zero velocity, copySign uses +1, and because the ratio is then zero the
            // magnitude is also zero.
            return -Math.copySign(Math.toRadians(this.maxBankDegrees) * bankInfluence,
                    Math.abs(targetYawVelocity) > 1.0e-9 ? targetYawVelocity : 1.0);
        }
        // An invalid or zero-confidence heading commands a level bank rather than holding the last
        // bank.
        if (!headingError.valid() || headingError.confidence() <= 0.0) {
            return 0.0;
        }
        // The raw error is capped at pi before scaling, so any error of aggressiveTurnDegrees or
        // more saturates to full influence. The result is then scaled by confidence and signed by
        // turnSide.
        final double bankInfluence = smoothStep(clamp(Math.min(Math.PI, Math.abs(headingError.rawRadians()))
                / Math.toRadians(this.aggressiveTurnDegrees), 0.0, 1.0));
        final double bankMagnitude = Math.toRadians(this.maxBankDegrees) * bankInfluence * headingError.confidence();
        return bankMagnitude * headingError.turnSide();
    }

}
