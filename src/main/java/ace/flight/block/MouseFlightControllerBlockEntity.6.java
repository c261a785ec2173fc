package ace.flight.block;

import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.MouseFlightDirectionFrame;
import ace.flight.control.RedstoneAngularVelocityPd;
import ace.flight.control.YawStoppingEnvelope;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.DirectionalBrakingFeedback;
import ace.flight.physics.FlapControlAuthority;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.JointSolveSnapshot;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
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
    public double maxPitchVelocity = 0.2;
    public double maxYawVelocity = 0.2;
    public double maxRollVelocity = 0.2;

    // Redstone rate controller gains and velocity limits.
    public double redstonePitchKp = 4.5;
    public double redstonePitchKd = 2.2;
    public double redstoneYawKp = 2.5;
    public double redstoneYawKd = 1.8;
    public double redstoneRollKp = 4.5;
    public double redstoneRollKd = 2.2;
    public double redstoneMaxPitchVelocity = 0.2;
    public double redstoneMaxYawVelocity = 0.2;
    public double redstoneMaxRollVelocity = 0.2;
    public boolean mouseControlEnabled = false;

    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;

    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {}

    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr, Vector3d angularVelocityPyr) {}

    private record DirectResponseTelemetry(boolean valid, Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr, Vector3d angularVelocityNextPyr, Vector3d commandedAlphaPyr,
            Vector3d directAlphaPyr, Vector3d directAlphaErrorPyr, Vector3d postDirectAlphaPyr) {
        private static DirectResponseTelemetry invalid() {
            return new DirectResponseTelemetry(false, new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d(),
                    new Vector3d(), new Vector3d(), new Vector3d());
        }
    }

    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {}

    private record HeadingError(double radians, double rawRadians, double turnSide, double confidence, boolean valid) {}

    private record BankState(double radians, double confidence) {}

    private record MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session,
            boolean manualInput) {
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        // A target is fresh for 750 ms after its last update.
        private boolean isFreshAt(long nowNanos) {
            // The difference is taken before comparing so the test stays correct across
            // System.nanoTime wraparound; an updatedAtNanos of 0 marks a target that was never set
            // and is never fresh.
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= 750000000L;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    private record AutomaticBankPlan(double angle, double velocity, double acceleration, boolean reanchored) {}

    private record YawRateProfile(double targetVelocity, double responseTime, double brakingAcceleration) {}

    private TorqueCommand computeTargetTorqueFromSample(
            FlightState state, NavigationControlCommand.Direction navigation, Object subLevel,
            Vector3d angularVelocityWorld, double timeStep, String executionPath) throws Exception {
        Vector3d forward = facingVector();
        Vector3d targetForward = AttitudeTargetUtil.rotateBodyToWorld(subLevel, forward).normalize();
        Vector3d currentUp = AttitudeTargetUtil.rotateBodyToWorld(subLevel, new Vector3d(0, 1, 0)).normalize();

        boolean navigationTracking = navigation.tracking();
        // Navigation is authoritative while tracking.
        state.navigationRenderTarget = null;
        state.throttle = navigationTracking ? navigation.throttle() : 1.0;

        // While tracking, the navigation point is wrapped as a snapshot stamped now with session
        // 0, so it always passes the freshness test and the stored mouse target is ignored.
        MouseTargetSnapshot targetSnapshot = navigationTracking
                ? new MouseTargetSnapshot(
                        navigation.x(), navigation.y(), navigation.z(), System.nanoTime(), 0L)
                : mouseTarget;
        long nowNanos = System.nanoTime();
        boolean useFreshMouseTarget = navigationTracking
                || (mouseControlEnabled && targetSnapshot.isFreshAt(nowNanos));
        // Redstone inputs only count when navigation is not tracking; each flag picks per-axis
        // rate control over the guided attitude path.
        boolean redstoneUpDown = !navigationTracking && (pitchUpSignal > 0 || pitchDownSignal > 0);
        boolean redstoneYaw = !navigationTracking && (yawLeftSignal > 0 || yawRightSignal > 0);
        boolean redstoneRoll = !navigationTracking && (rollLeftSignal > 0 || rollRightSignal > 0);

        var axes = controlAxes();
        var localAngularVelocity = new Vector3d(angularVelocityWorld);
        AttitudeTargetUtil.worldToBody(subLevel, localAngularVelocity);
        Vector3d velocity = controlAxisComponents(localAngularVelocity, axes);

        Vector3d navigationTurnRate = navigationTracking
                ? controlAxisComponents(
                        AttitudeTargetUtil.rotateWorldToBody(subLevel,
                                navigation.turnMotion().rate()
                                        .add(0.0, navigation.turnRateWorldY(), 0.0)),
                        axes)
                : new Vector3d();
        Vector3d navigationTurnAcceleration = navigationTracking
                ? controlAxisComponents(AttitudeTargetUtil.rotateWorldToBody(subLevel,
                navigation.turnMotion().acceleration()), axes) : new Vector3d();

        var directResponse = completeDirectResponse(state, executionPath, velocity);

        double pitchVelocity = velocity.x;
        double yawVelocity = velocity.y;
        double rollVelocity = velocity.z;

        var direction = new MouseFlightDirectionFrame(
                targetForward, AttitudeTargetUtil.rotateBodyToWorld(subLevel, axes.pitch()));
        Vector3d directionVelocity = direction.rates(angularVelocityWorld);
        Vector3d navigationWorldRate = navigationTracking
                ? navigation.turnMotion().rate().add(0.0, navigation.turnRateWorldY(), 0.0)
                : new Vector3d();
        Vector3d navigationDirectionRate = direction.rates(navigationWorldRate);

        boolean mouseTargetChanged = false;
        // A fresh mouse or navigation target clears the neutral-hold rate handoff, so a later
        // release starts the handoff again from zero settled steps.
        if (useFreshMouseTarget) {
            state.neutralHoldNoseRateHandoff = false;
            state.neutralHoldNoseSettledSteps = 0;
        } else if (!navigationTracking) {
            mouseTargetChanged = advanceNeutralHoldRateHandoff(
                    state, redstoneUpDown, redstoneYaw, pitchVelocity, yawVelocity);
        }
        Vector3d targetDirection;
        // When the handoff reports a change, the hold direction is re-anchored to the current nose
        // so the craft holds where it is pointing instead of swinging back to an old hold
        // direction.
        if (mouseTargetChanged) {
            targetDirection = targetForward;
            state.neutralHoldDirectionX = targetForward.x;
            state.neutralHoldDirectionY = targetForward.y;
            state.neutralHoldDirectionZ = targetForward.z;
            state.hasNeutralHoldDirection = true;
            state.neutralHoldCapturePending = false;
        } else {
            if (useFreshMouseTarget) {
                targetDirection = targetSnapshot.direction();
                state.hasNeutralHoldDirection = false;
                state.neutralHoldCapturePending = false;
            } else {
                // The hold direction is captured once and then reused on later steps; setting
                // neutralHoldCapturePending forces a fresh capture from the current nose.
                boolean captureNeutral =
                        state.neutralHoldCapturePending || !state.hasNeutralHoldDirection;
                if (captureNeutral) {
                    state.neutralHoldDirectionX = targetForward.x;
                    state.neutralHoldDirectionY = targetForward.y;
                    state.neutralHoldDirectionZ = targetForward.z;
                    state.hasNeutralHoldDirection = true;
                    state.neutralHoldCapturePending = false;
                }
                targetDirection = new Vector3d(
                        state.neutralHoldDirectionX,
                        state.neutralHoldDirectionY,
                        state.neutralHoldDirectionZ).normalize();
            }
        }

        var pointingErrorWorld = targetForward.cross(targetDirection, new Vector3d());
        // Signal strengths run 0 to 15, so the difference of the paired signals divided by 15 maps
        // to a signed fraction of the redstone velocity limit; for example up 15 and down 5 gives
        // 0.2 * 10 / 15 ≈ 0.133.
        double redstonePitchVelocityRef = redstoneMaxPitchVelocity * (pitchUpSignal - pitchDownSignal) / 15.0;
        double redstoneYawVelocityRef = redstoneMaxYawVelocity * (yawLeftSignal - yawRightSignal) / 15.0;
        double redstoneRollVelocityRef = redstoneMaxRollVelocity * (rollRightSignal - rollLeftSignal) / 15.0;
        // targetDirection is turned into body space in place, so from here on it is a body vector
        // while targetForward stays in world space.
        AttitudeTargetUtil.rotateWorldToBody(subLevel, targetDirection);
        var pointingErrorBody = AttitudeTargetUtil.rotateWorldToBody(subLevel, pointingErrorWorld);
        BankState bank = currentBankState(targetForward, currentUp);
        // Comparing sessions lets a new mouse session restart the heading phase while updates
        // inside one session keep its state.
        boolean mouseTargetSessionChanged =
                state.physicsMouseTargetSession != targetSnapshot.session();
        HeadingError headingError;
        if (useFreshMouseTarget) {
            if (mouseTargetSessionChanged) {
                resetHorizontalHeadingPhase(state);
                state.physicsMouseTargetSession = targetSnapshot.session();
            }
            headingError = updateHorizontalHeadingError(
                    state, targetForward, targetDirection, bank,
                    directionVelocity.y, timeStep);
        } else {
            // Without a fresh target the heading phase is reset every step and the stored session
            // is kept current, so regaining the same session later does not count as a change.
            resetHorizontalHeadingPhase(state);
            state.physicsMouseTargetSession = targetSnapshot.session();
            headingError = statelessHorizontalHeadingError(targetForward, targetDirection);
        }
        var flaps = FlapControlAuthority.current(subLevel);
        Vector3d pitchFlapAxisBody = AttitudeTargetUtil.rotateWorldToBody(
                subLevel, direction.pitchAxis());
        Vector3d yawFlapAxisBody = AttitudeTargetUtil.rotateWorldToBody(
                subLevel, direction.headingAxis());
        double pitchFlapScale = flaps.maneuverScale(pitchFlapAxisBody);
        double yawFlapScale = flaps.maneuverScale(yawFlapAxisBody);
        double rollFlapScale = flaps.maneuverScale(axes.roll());
        // Rate limits scale with the square root of the maneuver authority.
        double pitchFlapRateScale = Math.sqrt(pitchFlapScale);
        double yawFlapRateScale = Math.sqrt(yawFlapScale);
        double liveMaxBankAngle = navigationTracking
                ? navigation.limitBankRadians(Math.toRadians(maxBankDegrees))
                : Math.toRadians(maxBankDegrees);
        var executionBudget = FixedWingExecutionBudget.terminal(maxRollVelocity,
                maxRollAcceleration, state.throttle, redstoneRoll ? 1.0 : rollFlapScale,
                bank.radians());
        // The execution history only runs while tracking without redstone roll and with a finite
        // step in (0, 0.1] seconds; any other step resets it and sets the config rate to NaN.
        if (navigationTracking && !redstoneRoll
                && Double.isFinite(timeStep) && timeStep > 0.0 && timeStep <= 0.1) {
            // A change in roll limits, throttle or bank limit restarts execution time; the history
            // is only cleared when a configuration was recorded before, since NaN marks that none
            // was.
            if (state.executionConfigRate != maxRollVelocity
                    || state.executionConfigAcceleration != maxRollAcceleration
                    || state.executionConfigThrottle != state.throttle
                    || state.executionConfigBank != maxBankDegrees) {
                if (Double.isFinite(state.executionConfigRate)) {
                    state.executionHistory.reset();
                }
                state.executionTime = 0.0;
            }
            state.executionConfigRate = maxRollVelocity;
            state.executionConfigAcceleration = maxRollAcceleration;
            state.executionConfigThrottle = state.throttle;
            state.executionConfigBank = maxBankDegrees;
            state.executionTime += timeStep;
            double turnRollDemand = headingBankAngle(headingError) + navigation.turnBankRadians();
            var evidence = new FixedWingExecutionBudget.Evidence(
                    (navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.PROBE
                            || navigation.maneuverRecovery()
                            == NavigationControlCommand.ManeuverRecovery.ENTRY_PROBE)
                            && !navigation.level()
                            && !navigation.groundRoll()
                            && !navigation.landingApproach()
                            && state.hasAutomaticBankPlan
                            && bank.confidence() > 0.8,
                    flaps.available(),
                    turnRollDemand,
                    state.plannedBankAngle,
                    state.plannedBankVelocity,
                    directionVelocity.z - navigationDirectionRate.z,
                    Math.acos(clamp(targetForward.dot(targetDirection), -1.0, 1.0)),
                    flaps.accelerationError(), navigation.orbitProbe(),
                    navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.ENTRY_PROBE);
            // A departure recovery takes its own budget path; the legacy recovery uses the budget
            // without recovery evidence.
            executionBudget = navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.DEPARTURE
                    ? state.executionHistory.departure(executionBudget,
                    state.executionTime, liveMaxBankAngle)
                    : state.executionHistory.update(
                            executionBudget, state.executionTime, liveMaxBankAngle,
                            navigation.maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.LEGACY
                                    ? FixedWingExecutionBudget.Evidence.NONE
                                    : evidence,
                            !redstoneUpDown
                                    && !redstoneYaw
                                    && !redstoneRoll
                                    && direction.confidence() >= 1.0
                                    && velocity.lengthSquared()
                                    <= Math.pow(Math.toRadians(3.0), 2.0));
            JointSolveSnapshot.put(
                    "terminalBudgetRecovery", executionBudget.recovery());
        } else {
            state.executionHistory.reset();
            state.executionTime = 0.0;
            state.executionConfigRate = Double.NaN;
        }
        state.executionBudget = executionBudget;
        double maxBankAngle = executionBudget.goalBank(liveMaxBankAngle);
        // A level command forces wings level; otherwise the heading-derived bank plus the
        // navigation turn bank is clamped to the budget's goal bank.
        double requestedTargetBank = navigationTracking && navigation.level()
                ? 0.0 : clamp(headingBankAngle(headingError) + (navigationTracking ? navigation.turnBankRadians() : 0.0),
                -maxBankAngle, maxBankAngle);
        var bankPlan = updateAutomaticBankPlan(
                state, requestedTargetBank, liveMaxBankAngle, bank,
                directionVelocity.z - navigationDirectionRate.z, redstoneRoll,
                mouseTargetSessionChanged, nowNanos, timeStep, executionBudget,
                navigationTracking && !"direct".equals(executionPath));
        double targetBank = bankPlan.angle();
        var desiredAttitude = desiredAttitude(targetDirection, currentUp, targetBank);
        Vector3d desiredUp = desiredAttitude.up();
        if (navigationTracking) {
            Quaterniond renderTarget = NavigationRenderTarget.renderTargetOrientation(
                    targetDirection, desiredUp,
                    AttitudeTargetUtil.rotateBodyToWorld(subLevel, axes.pitch()));
            state.navigationRenderTarget =
                    new NavigationRenderTarget(
                            renderTarget.x, renderTarget.y, renderTarget.z, renderTarget.w,
                            nowNanos);
        }
        // The current up vector is projected onto the plane perpendicular to the target direction;
        // when it is nearly parallel to that direction the projection is too short to normalize,
        // so the level-up vector is used instead.
        var actualUp = new Vector3d(currentUp)
                .sub(new Vector3d(targetDirection).mul(currentUp.dot(targetDirection)));
        if (actualUp.lengthSquared() < 1.0E-8) {
            actualUp.set(desiredAttitude.levelUp());
        } else {
            actualUp.normalize();
        }
        // atan2 of the triple product and the dot product gives a signed roll error in (-pi, pi]
        // about the target direction.
        double rollSin = targetDirection.dot(actualUp.cross(desiredUp, new Vector3d()));
        double rollCos = clamp(actualUp.dot(desiredUp), -1.0, 1.0);
        double attitudeRollError = Math.atan2(rollSin, rollCos);
        double bankRollError = wrapRadians(targetBank - bank.radians());
        // Any positive bank confidence overrides the blend with the pure bank error, so the
        // blended value only applies when confidence is exactly zero.
        double rollError = blendWrappedAngles(attitudeRollError, bankRollError, bank.confidence());
        if (bank.confidence() > 0.0) {
            rollError = bankRollError;
        }
        double targetYawBankAuthority = redstoneRoll ? 1.0
                : desiredYawAuthorityFromBankPlan(
                        requestedTargetBank, targetBank, bank);
        double yawBankAuthority = updateYawBankAuthority(
                state, targetYawBankAuthority, redstoneRoll, bankPlan.reanchored(),
                timeStep);

        double pitchVelocityDerivative = 0.0;
        double yawVelocityDerivative = 0.0;
        double rollVelocityDerivative = 0.0;
        // Angular acceleration is measured by finite difference only after one stored sample and
        // with a step above 1 microsecond, so a first step or a zero step never divides by a tiny
        // number.
        boolean hasMeasuredAngularAcceleration =
                state.hasPreviousAngularVelocity && timeStep > 1.0E-6;
        if (hasMeasuredAngularAcceleration) {
            pitchVelocityDerivative = (pitchVelocity - state.previousPitchVelocity) / timeStep;
            yawVelocityDerivative = (yawVelocity - state.previousYawVelocity) / timeStep;
            rollVelocityDerivative = (rollVelocity - state.previousRollVelocity) / timeStep;
        }
        boolean attitudeDirectionFreeFlight = flaps.available()
                && !redstoneUpDown
                && !redstoneYaw
                && !redstoneRoll
                && direction.confidence() >= 1.0
                && !"direct".equals(executionPath);
        // Braking feedback continues only on the same body, within one mouse session and when the
        // previous guided sample is newer than 0 and at most 250 ms old; otherwise the learned
        // feedback is cleared.
        boolean yawBrakingGuided = attitudeDirectionFreeFlight
                && state.yawBrakingBody == subLevel
                && !mouseTargetSessionChanged
                && state.lastYawBrakingSampleNanos != 0L
                && nowNanos > state.lastYawBrakingSampleNanos
                && nowNanos - state.lastYawBrakingSampleNanos <= 250_000_000L;
        if (!yawBrakingGuided) {
            state.yawBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        }
        // The observed braking is fed the previous step's accepted heading acceleration only when
        // that step was guided, so unguided commands are not mistaken for braking effort.
        if (yawBrakingGuided && state.hasPreviousDirectionVelocity) {
            double configuredYawBraking = Math.min(
                    maxYawAcceleration * yawFlapScale,
                    yawKd * maxYawVelocity * state.throttle * yawFlapRateScale);
            state.yawBrakingFeedback = DirectionalBrakingFeedback.observe(
                    state.yawBrakingFeedback, state.previousHeadingVelocity, directionVelocity.y,
                    state.previousYawCommandGuided ? state.previousHeadingCommandAcceleration : 0.0,
                    configuredYawBraking, timeStep);
        }
        // The body and timestamp are stored only while in guided free flight; storing null and 0
        // ensures the next step starts without braking history.
        state.yawBrakingBody = attitudeDirectionFreeFlight ? subLevel : null;
        state.lastYawBrakingSampleNanos = attitudeDirectionFreeFlight ? nowNanos : 0L;
        boolean pitchBrakingGuided = attitudeDirectionFreeFlight
                && state.pitchBrakingBody == subLevel
                && !mouseTargetSessionChanged
                && state.lastPitchBrakingSampleNanos != 0L
                && nowNanos > state.lastPitchBrakingSampleNanos
                && nowNanos - state.lastPitchBrakingSampleNanos <= 250_000_000L;
        if (!pitchBrakingGuided) {
            state.pitchBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        }
        if (pitchBrakingGuided && state.hasPreviousDirectionVelocity) {
            double configuredPitchBraking = Math.min(
                    maxPitchAcceleration * pitchFlapScale,
                    pitchKd * maxPitchVelocity * state.throttle * pitchFlapRateScale);
            state.pitchBrakingFeedback = DirectionalBrakingFeedback.observe(
                    state.pitchBrakingFeedback, state.previousElevationVelocity,
                    directionVelocity.x,
                    state.previousPitchCommandGuided ? state.previousElevationCommandAcceleration : 0.0,
                    configuredPitchBraking, timeStep);
        }
        state.pitchBrakingBody = attitudeDirectionFreeFlight ? subLevel : null;
        state.lastPitchBrakingSampleNanos = attitudeDirectionFreeFlight ? nowNanos : 0L;
        state.previousPitchVelocity = pitchVelocity;
        state.previousYawVelocity = yawVelocity;
        state.previousRollVelocity = rollVelocity;
        state.hasPreviousAngularVelocity = true;

        // Each redstone rate controller keeps its filtered derivative between steps; it is set to
        // null when its axis is released so a new press starts unfiltered.
        state.redstonePitchPd = redstoneUpDown
                ? RedstoneAngularVelocityPd.step(
                        redstonePitchVelocityRef, pitchVelocity, pitchVelocityDerivative,
                        state.redstonePitchPd == null ? 0.0 : state.redstonePitchPd.filteredDerivative(),
                        redstonePitchKp, redstonePitchKd, timeStep,
                        hasMeasuredAngularAcceleration && state.redstonePitchPd != null)
                : null;
        state.redstoneYawPd = redstoneYaw
                ? RedstoneAngularVelocityPd.step(
                        redstoneYawVelocityRef, yawVelocity, yawVelocityDerivative,
                        state.redstoneYawPd == null ? 0.0 : state.redstoneYawPd.filteredDerivative(),
                        redstoneYawKp, redstoneYawKd, timeStep,
                        hasMeasuredAngularAcceleration && state.redstoneYawPd != null)
                : null;
        state.redstoneRollPd = redstoneRoll
                ? RedstoneAngularVelocityPd.step(
                        redstoneRollVelocityRef, rollVelocity, rollVelocityDerivative,
                        state.redstoneRollPd == null ? 0.0 : state.redstoneRollPd.filteredDerivative(),
                        redstoneRollKp, redstoneRollKd, timeStep,
                        hasMeasuredAngularAcceleration && state.redstoneRollPd != null)
                : null;

        state.elevationError = direction.elevationError(targetDirection);
        state.desiredElevationVelocity = Double.NaN;
        state.pitchProfileBrakingAcceleration = Double.NaN;
        state.pitchObservedBrakeAlpha = Double.NaN;
        state.pitchExecutedBrakeAlpha = Double.NaN;
        state.pitchFollowingDelaySeconds = attitudeDirectionFreeFlight
                ? flaps.followingDelaySeconds() : 0.0;
        double relativeElevationVelocity = directionVelocity.x - navigationDirectionRate.x;
        double pitchResponseVelocity = directionVelocity.x;
        // With guided pitch braking and a step of at most 0.25 seconds, the pitch response
        // velocity is extrapolated over the flap following delay using the clamped relative
        // acceleration, so the profile acts on where the rate will be once the flaps respond.
        if (pitchBrakingGuided && state.hasPreviousDirectionVelocity
                && timeStep > 1.0E-6 && timeStep <= 0.25) {
            double relativeAcceleration = clamp(
                    (relativeElevationVelocity - state.previousRelativeElevationVelocity) / timeStep,
                    -maxPitchAcceleration, maxPitchAcceleration);
            pitchResponseVelocity += relativeAcceleration * state.pitchFollowingDelaySeconds;
        }
        state.pitchResponseVelocity = pitchResponseVelocity;
        double requestedElevationAcceleration;
        // The stopping-envelope profile needs positive gains and limits; if any is near zero the
        // plain PD law on elevation error is used instead.
        if (pitchKp > 1.0E-9 && pitchKd > 1.0E-9
                && maxPitchVelocity * state.throttle > 1.0E-9
                && maxPitchAcceleration > 1.0E-9) {
            // Below 0.03 rad/s the motion sign is too small to trust, so the sign of the error
            // decides which braking direction to look up.
            double elevationSign = Math.abs(directionVelocity.x) > 0.03
                    ? Math.signum(directionVelocity.x) : Math.signum(state.elevationError);
            double configuredPitchBraking = Math.min(
                    maxPitchAcceleration * pitchFlapScale,
                    pitchKd * maxPitchVelocity * state.throttle * pitchFlapRateScale);
            state.pitchObservedBrakeAlpha = state.pitchBrakingFeedback.observed(elevationSign);
            state.pitchExecutedBrakeAlpha = attitudeDirectionFreeFlight
                    ? flaps.brakingAcceleration(pitchFlapAxisBody, elevationSign) : Double.NaN;
            // Braking is the smallest of the configured value, the observed braking and the
            // flap-reported braking, whichever of the last two are finite.
            double pitchBraking = Double.isFinite(state.pitchObservedBrakeAlpha)
                    ? Math.min(configuredPitchBraking, state.pitchObservedBrakeAlpha)
                    : configuredPitchBraking;
            if (Double.isFinite(state.pitchExecutedBrakeAlpha)) {
                pitchBraking = Math.min(pitchBraking, state.pitchExecutedBrakeAlpha);
            }
            var elevationProfile = YawStoppingEnvelope.plan(
                    state.elevationError, maxPitchVelocity * state.throttle * pitchFlapRateScale,
                    maxPitchAcceleration * pitchFlapScale, pitchKp, pitchKd, 1.0,
                    pitchBraking, state.pitchFollowingDelaySeconds);
            state.desiredElevationVelocity = clamp(
                    elevationProfile.targetVelocity() + navigationDirectionRate.x,
                    -maxPitchVelocity * state.throttle * pitchFlapRateScale,
                    maxPitchVelocity * state.throttle * pitchFlapRateScale);
            state.pitchProfileBrakingAcceleration = elevationProfile.brakingAcceleration();
            requestedElevationAcceleration =
                    pitchKd * (state.desiredElevationVelocity - pitchResponseVelocity);
        } else {
            requestedElevationAcceleration = pitchKp * state.elevationError
                    - pitchKd * (directionVelocity.x - navigationDirectionRate.x);
        }
        // The request is clamped, limited so one step does not exceed the velocity limit, and
        // clamped again because the velocity limit may push it past the acceleration bound.
        double elevationAcceleration = clamp(
                limitAngularVelocity(clamp(requestedElevationAcceleration,
                                -maxPitchAcceleration, maxPitchAcceleration),
                        directionVelocity.x, maxPitchVelocity * state.throttle, timeStep),
                -maxPitchAcceleration,
                maxPitchAcceleration);
        double headingPhaseError = -headingError.radians() * headingError.confidence();
        resetYawErrorPhase(state);
        double desiredYawVelocity = Double.NaN;
        double yawProfileTime = Double.NaN;
        double yawBraking = Double.NaN;
        state.yawObservedBrakeAlpha = Double.NaN;
        state.yawExecutedBrakeAlpha = Double.NaN;
        state.yawFollowingDelaySeconds = attitudeDirectionFreeFlight
                ? flaps.followingDelaySeconds() : 0.0;
        double requestedHeadingAcceleration;
        if (yawKp > 1.0E-9 && yawKd > 1.0E-9
                && maxYawVelocity * state.throttle > 1.0E-9
                && maxYawAcceleration > 1.0E-9) {
            double headingSign = Math.abs(directionVelocity.y) > 0.03
                    ? Math.signum(directionVelocity.y) : Math.signum(headingPhaseError);
            double configuredYawBraking = Math.min(
                    maxYawAcceleration * yawFlapScale,
                    yawKd * maxYawVelocity * state.throttle * yawFlapRateScale);
            state.yawObservedBrakeAlpha = state.yawBrakingFeedback.observed(headingSign);
            state.yawExecutedBrakeAlpha = attitudeDirectionFreeFlight
                    ? flaps.brakingAcceleration(yawFlapAxisBody, headingSign) : Double.NaN;
            yawBraking = Double.isFinite(state.yawObservedBrakeAlpha)
                    ? Math.min(configuredYawBraking, state.yawObservedBrakeAlpha)
                    : configuredYawBraking;
            if (Double.isFinite(state.yawExecutedBrakeAlpha)) {
                yawBraking = Math.min(yawBraking, state.yawExecutedBrakeAlpha);
            }
            // In guided free flight both heading braking directions are published as a stopping
            // contract, kept continuous across steps by executionContinuity and stored into the
            // budget.
            if (attitudeDirectionFreeFlight) {
                double positiveYawBraking = headingBrakingLimit(
                        configuredYawBraking, state.yawBrakingFeedback.observed(1.0),
                        flaps.brakingAcceleration(yawFlapAxisBody, 1.0));
                double negativeYawBraking = headingBrakingLimit(
                        configuredYawBraking, state.yawBrakingFeedback.observed(-1.0),
                        flaps.brakingAcceleration(yawFlapAxisBody, -1.0));
                var headingContract = new FixedWingExecutionBudget.HeadingStopping(
                        true, positiveYawBraking, negativeYawBraking,
                        state.yawFollowingDelaySeconds, directionVelocity.y);
                headingContract = state.executionContinuity.constrain(
                        state.executionKey, nowNanos, headingContract,
                        state.yawBrakingFeedback.observed(1.0),
                        state.yawBrakingFeedback.observed(-1.0), timeStep);
                state.executionBudget = state.executionBudget.withHeadingStopping(
                        headingContract);
                state.executionContinuity.remember(state.executionKey, nowNanos,
                        state.executionHistory, state.executionBudget);
            }
            var yawProfile = planContinuousYawRate(
                    headingPhaseError, maxYawVelocity * state.throttle * yawFlapRateScale,
                    maxYawAcceleration * yawFlapScale, yawKp, yawKd, yawBankAuthority,
                    yawBraking, state.yawFollowingDelaySeconds);
            desiredYawVelocity = clamp(
                    yawProfile.targetVelocity() + navigationDirectionRate.y,
                    -maxYawVelocity * state.throttle * yawFlapRateScale,
                    maxYawVelocity * state.throttle * yawFlapRateScale);
            yawProfileTime = yawProfile.responseTime();
            yawBraking = yawProfile.brakingAcceleration();
            requestedHeadingAcceleration =
                    yawKd * (desiredYawVelocity - directionVelocity.y);
        } else {
            // The fallback uses sin of the phase error so the term stays bounded and turns toward
            // the nearer side.
            requestedHeadingAcceleration = yawKp * Math.sin(headingPhaseError) * yawBankAuthority
                    - yawKd * (directionVelocity.y - navigationDirectionRate.y);
        }
        double headingAcceleration = clamp(
                limitAngularVelocity(clamp(requestedHeadingAcceleration,
                                -maxYawAcceleration, maxYawAcceleration),
                        directionVelocity.y, maxYawVelocity * state.throttle, timeStep),
                -maxYawAcceleration,
                maxYawAcceleration);
        double requestedBankAcceleration = bankPlan.acceleration()
                + rollKp * rollError
                + rollKd * (bankPlan.velocity() + navigationDirectionRate.z - directionVelocity.z);
        double bankAcceleration = clamp(
                limitAngularVelocity(clamp(requestedBankAcceleration,
                                -maxRollAcceleration, maxRollAcceleration),
                        directionVelocity.z, maxRollVelocity * state.throttle, timeStep),
                -maxRollAcceleration,
                maxRollAcceleration);
        // Bank protection is blended in by bank confidence, so an uncertain bank estimate only
        // partly limits the roll acceleration.
        if (!redstoneRoll && bank.confidence() > 0.0) {
            double bankProtected = MouseFlightControlMath.limitAutomaticBankAcceleration(
                    bankAcceleration, bank.radians(), directionVelocity.z,
                    liveMaxBankAngle, maxRollAcceleration, maxRollVelocity * state.throttle,
                    timeStep);
            bankAcceleration +=
                    bank.confidence() * (bankProtected - bankAcceleration);
        }
        Vector3d relativeAngularVelocityWorld =
                new Vector3d(angularVelocityWorld).sub(navigationWorldRate);
        // The transport term accounts for the rotating direction frame so the guided accelerations
        // are measured relative to the navigation turn rate.
        Vector3d guidedWorldAcceleration =
                direction.worldMotion(new Vector3d(
                        elevationAcceleration, headingAcceleration, bankAcceleration))
                        .add(direction.transport(relativeAngularVelocityWorld, angularVelocityWorld));
        double guidedNormalConfidence = direction.confidence();
        // Near a direction-frame singularity the confidence drops below 1 and the demand is
        // blended toward pole damping, which keeps the pitch request but damps the remaining
        // rotation.
        if (guidedNormalConfidence < 1.0) {
            Vector3d poleDemand = direction.poleDamping(
                            relativeAngularVelocityWorld, pitchKd, yawKd, rollKd)
                    .fma(requestedElevationAcceleration
                            + pitchKd * (directionVelocity.x - navigationDirectionRate.x), direction.pitchAxis());
            guidedWorldAcceleration.lerp(poleDemand, 1.0 - guidedNormalConfidence);
        }
        if (navigationTracking) {
            guidedWorldAcceleration.add(navigation.turnMotion().acceleration());
        }
        var guidedBodyAcceleration =
                AttitudeTargetUtil.rotateWorldToBody(subLevel, guidedWorldAcceleration);
        Vector3d guidedAngularAcceleration =
                controlAxisComponents(guidedBodyAcceleration, axes);
        double guidedPitchAcceleration =
                redstoneUpDown ? state.redstonePitchPd.acceleration() : guidedAngularAcceleration.x;
        double guidedYawAcceleration =
                redstoneYaw ? state.redstoneYawPd.acceleration() : guidedAngularAcceleration.y;
        double guidedRollAcceleration =
                redstoneRoll ? state.redstoneRollPd.acceleration() : guidedAngularAcceleration.z;
        // The automatic axes share one scale factor so the commanded acceleration keeps its
        // direction while each axis stays inside its acceleration bound; redstone axes are left
        // unscaled.
        double guidedAccelerationScale = 1.0;
        if (!redstoneUpDown && Math.abs(guidedPitchAcceleration) > maxPitchAcceleration) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale, maxPitchAcceleration / Math.abs(guidedPitchAcceleration));
        }
        if (!redstoneYaw && Math.abs(guidedYawAcceleration) > maxYawAcceleration) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale, maxYawAcceleration / Math.abs(guidedYawAcceleration));
        }
        if (!redstoneRoll && Math.abs(guidedRollAcceleration) > maxRollAcceleration) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale, maxRollAcceleration / Math.abs(guidedRollAcceleration));
        }
        // Automatic axes share one scale factor so the commanded acceleration keeps its
        // direction while every axis stays inside its velocity envelope.
        if (!redstoneUpDown) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale,
                    coordinatedRateScale(
                            guidedPitchAcceleration, pitchVelocity,
                            maxPitchVelocity * state.throttle, timeStep));
        }
        if (!redstoneYaw) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale,
                    coordinatedRateScale(
                            guidedYawAcceleration, yawVelocity,
                            maxYawVelocity * state.throttle, timeStep));
        }
        if (!redstoneRoll) {
            guidedAccelerationScale = Math.min(
                    guidedAccelerationScale,
                    coordinatedRateScale(
                            guidedRollAcceleration, rollVelocity,
                            maxRollVelocity * state.throttle, timeStep));
        }
        double pitchAcceleration = clamp(
                limitAngularVelocity(
                        guidedPitchAcceleration * (redstoneUpDown ? 1.0 : guidedAccelerationScale),
                        pitchVelocity,
                        redstoneUpDown ? redstoneMaxPitchVelocity : maxPitchVelocity * state.throttle,
                        timeStep),
                -maxPitchAcceleration,
                maxPitchAcceleration);
        double yawAcceleration = clamp(
                limitAngularVelocity(
                        guidedYawAcceleration * (redstoneYaw ? 1.0 : guidedAccelerationScale),
                        yawVelocity,
                        redstoneYaw ? redstoneMaxYawVelocity : maxYawVelocity * state.throttle,
                        timeStep),
                -maxYawAcceleration,
                maxYawAcceleration);
        double rollAcceleration = clamp(
                limitAngularVelocity(
                        guidedRollAcceleration * (redstoneRoll ? 1.0 : guidedAccelerationScale),
                        rollVelocity,
                        redstoneRoll ? redstoneMaxRollVelocity : maxRollVelocity * state.throttle,
                        timeStep),
                -maxRollAcceleration,
                maxRollAcceleration);
        Vector3d measuredAngularAcceleration =
                new Vector3d(pitchVelocityDerivative, yawVelocityDerivative, rollVelocityDerivative);
        boolean previousCommandTimingValid =
                hasMeasuredAngularAcceleration && state.hasPreviousCommandAcceleration;
        Vector3d externalAccelerationEstimate = new Vector3d();
        // The external acceleration estimate is the measured acceleration minus last step's
        // command, valid only when both a measurement and a previous command exist.
        if (previousCommandTimingValid) {
            externalAccelerationEstimate.set(
                    pitchVelocityDerivative - state.previousPitchCommandAcceleration,
                    yawVelocityDerivative - state.previousYawCommandAcceleration,
                    rollVelocityDerivative - state.previousRollCommandAcceleration);
        }
        Vector3d torqueLocalAcceleration = new Vector3d(axes.pitch()).mul(pitchAcceleration)
                .add(new Vector3d(axes.yaw()).mul(yawAcceleration))
                .add(new Vector3d(axes.roll()).mul(rollAcceleration));
        // The accepted direction accelerations are stored as the previous guided commands so the
        // next step's braking feedback compares against what was actually sent.
        Vector3d acceptedDirectionAcceleration =
                direction.rateDerivative(AttitudeTargetUtil.rotateBodyToWorld(
                        subLevel, torqueLocalAcceleration), angularVelocityWorld);
        state.previousElevationVelocity = directionVelocity.x;
        state.previousRelativeElevationVelocity = relativeElevationVelocity;
        state.previousHeadingVelocity = directionVelocity.y;
        state.previousElevationCommandAcceleration = acceptedDirectionAcceleration.x;
        state.previousHeadingCommandAcceleration = acceptedDirectionAcceleration.y;
        state.hasPreviousDirectionVelocity = true;
        JointSolveSnapshot.put("mouseFlapManeuverScale",
                flaps.maneuverScale());
        JointSolveSnapshot.put("mouseFlapManeuverScaleEHB",
                new Vector3d(pitchFlapScale, yawFlapScale, rollFlapScale));
        Matrix3d inertiaTensor = FlightPhysicsController.getInertiaTensor(subLevel);
        // Torque is the inertia tensor times the body angular acceleration; gyroscopic terms are
        // not added here.
        Vector3d torque = inertiaTensor.transform(torqueLocalAcceleration, new Vector3d());
        logControlDiagnostics(state, subLevel, executionPath,
                nowNanos, useFreshMouseTarget, targetSnapshot,
                targetDirection, targetForward, pointingErrorBody, headingPhaseError,
                headingError.radians(), headingError.valid(),
                attitudeRollError, bankRollError,
                rollError, requestedTargetBank, targetBank, bankPlan.velocity(),
                bankPlan.acceleration(), bank.radians(), bank.confidence(),
                localAngularVelocity, velocity, measuredAngularAcceleration,
                externalAccelerationEstimate, previousCommandTimingValid, directResponse,
                new Vector3d(redstonePitchVelocityRef, redstoneYawVelocityRef, redstoneRollVelocityRef),
                guidedPitchAcceleration, desiredYawVelocity, yawProfileTime,
                yawBraking, guidedYawAcceleration, guidedRollAcceleration,
                pitchAcceleration, yawAcceleration, rollAcceleration,
                targetYawBankAuthority, yawBankAuthority, navigationTurnRate, navigationTurnAcceleration,
                torque, timeStep);
        state.previousPitchCommandAcceleration = pitchAcceleration;
        state.previousYawCommandAcceleration = yawAcceleration;
        state.previousRollCommandAcceleration = rollAcceleration;
        state.hasPreviousCommandAcceleration = true;
        state.previousYawCommandGuided = attitudeDirectionFreeFlight;
        state.previousPitchCommandGuided = attitudeDirectionFreeFlight;

        return new TorqueCommand(
                torque, new Vector3d(pitchAcceleration, yawAcceleration, rollAcceleration), velocity);
    }
}
