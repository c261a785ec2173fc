package ace.flight.block;

import ace.flight.control.BoundedBankTrajectory;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.YawStoppingEnvelope;
import ace.flight.navigation.FixedWingExecutionBudget;
import org.joml.Vector3d;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    private static final double REAR_HEADING_AMBIGUITY_RADIANS = Math.toRadians(165.0);

    private static final double BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS = Math.toRadians(15.0);

    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {
    }

    private record HeadingError(double radians, double rawRadians, double turnSide, double confidence, boolean valid) {
    }

    private record HeadingPhaseUpdate(boolean hasPhase, double unwrappedRadians, boolean hasTurnSide, double turnSide, HeadingError headingError) {
    }

    private record WrappedHeading(double radians, double confidence) {
    }

    private record StabilizedYawError(double pointingError, double signedError) {
    }

    private record BankState(double radians, double confidence) {
    }

    private record AutomaticBankPlan(double angle, double velocity, double acceleration, boolean reanchored) {
    }

    /**
     * Moves the planned bank toward rawBankAngle under roll-rate and roll-acceleration limits, and
     * stores the plan in state for the next call. The reanchored flag tells callers that earlier
     * slew state no longer applies.
     */
    private AutomaticBankPlan updateAutomaticBankPlan(
            FlightState state,
            double rawBankAngle,
            double bankLimit,
            BankState currentBank,
            double currentRollVelocity,
            boolean rollVelocityOverride,
            boolean targetSessionChanged,
            long nowNanos,
            double timeStep,
            FixedWingExecutionBudget.Limits budget,
            boolean continuousNavigation
    ) {
        double targetAngle = clamp(rawBankAngle, -bankLimit, bankLimit);
        state.plannedBankAngle = clamp(state.plannedBankAngle, -bankLimit, bankLimit);
        double planVelocityLimit = budget.rollRate();
        double planAccelerationLimit = budget.rollAcceleration();
        // A backwards clock or a gap of more than 250 ms since the last plan means the stored plan
        // is stale and must restart from the measured bank.
        boolean planGap = state.lastAutomaticBankPlanNanos != 0L
                && (nowNanos <= state.lastAutomaticBankPlanNanos || nowNanos - state.lastAutomaticBankPlanNanos > 250_000_000L);
        boolean reanchored = !state.hasAutomaticBankPlan || targetSessionChanged || planGap
                || rollVelocityOverride || !Double.isFinite(timeStep) || timeStep <= 1.0e-6 || timeStep > 0.1;
        if (reanchored) {
            // Without a trustworthy bank measurement the plan restarts from wings level rather
            // than from an unreliable angle.
            double measuredBank = currentBank.confidence() > 0.0 ? currentBank.radians() : 0.0;
            state.plannedBankAngle = clamp(measuredBank, -bankLimit, bankLimit);
            state.plannedBankVelocity = clamp(currentRollVelocity, -planVelocityLimit, planVelocityLimit);
            // A re-anchored plan sitting on a limit must not keep velocity pushing past it; the
            // 1e-9 margin catches values that clamp left exactly on the limit.
            if ((state.plannedBankAngle >= bankLimit - 1.0e-9 && state.plannedBankVelocity > 0.0)
                    || (state.plannedBankAngle <= -bankLimit + 1.0e-9 && state.plannedBankVelocity < 0.0)) {
                state.plannedBankVelocity = 0.0;
            }
            state.plannedBankAcceleration = 0.0;
            state.hasAutomaticBankPlan = true;
        }
        state.lastAutomaticBankPlanNanos = nowNanos;
        // With an override, an unusable step or zero limits, the plan is held as is; acceleration
        // is cleared only on override, so a held plan otherwise reports its last acceleration.
        if (rollVelocityOverride || !Double.isFinite(timeStep) || timeStep <= 1.0e-6
                || timeStep > 0.1 || planVelocityLimit <= 1.0e-9
                || planAccelerationLimit <= 1.0e-9) {
            if (rollVelocityOverride) {
                state.plannedBankAcceleration = 0.0;
            }
            return new AutomaticBankPlan(
                    state.plannedBankAngle,
                    state.plannedBankVelocity,
                    state.plannedBankAcceleration,
                    reanchored
            );
        }

        // Continuous navigation hands the step to the shared trajectory with a zero target rate;
        // otherwise the local sub-stepped planner below runs.
        if (continuousNavigation) {
            BoundedBankTrajectory.State plan = BoundedBankTrajectory.step(
                    new BoundedBankTrajectory.State(
                            state.plannedBankAngle,
                            state.plannedBankVelocity,
                            state.plannedBankAcceleration
                    ),
                    targetAngle,
                    0.0,
                    planVelocityLimit,
                    planAccelerationLimit,
                    bankLimit,
                    timeStep
            );
            state.plannedBankAngle = plan.angle();
            state.plannedBankVelocity = plan.rate();
            state.plannedBankAcceleration = plan.acceleration();
            return new AutomaticBankPlan(
                    plan.angle(),
                    plan.rate(),
                    plan.acceleration(),
                    reanchored
            );
        }

        double lastAcceleration = 0.0;
        double remaining = timeStep;
        // Sub-steps of at most 25 ms keep the discrete stopping velocity accurate when the frame
        // step is longer; a 0.1 s frame runs four sub-steps.
        while (remaining > 1.0e-9) {
            double step = Math.min(0.025, remaining);
            double error = targetAngle - state.plannedBankAngle;
            // Snap window: within one step's worth of acceleration travel (or 1e-5 rad) the plan
            // lands exactly on the target instead of oscillating around it.
            double settleAngle = Math.max(
                    1.0e-5,
                    planAccelerationLimit * step * step
            );
            // At zero error the sign falls back to opposing the current velocity, so a plan that
            // is still moving brakes instead of choosing no direction.
            double errorSign = nonZeroSign(error, -state.plannedBankVelocity);
            double targetVelocity = errorSign * discreteStoppingVelocity(
                    Math.abs(error),
                    state.plannedBankVelocity * errorSign,
                    planVelocityLimit,
                    planAccelerationLimit,
                    step
            );
            if (Math.abs(error) <= settleAngle
                    && Math.abs(state.plannedBankVelocity) <= planAccelerationLimit * step) {
                double oldVelocity = state.plannedBankVelocity;
                state.plannedBankAngle = targetAngle;
                state.plannedBankVelocity = 0.0;
                lastAcceleration = clamp(
                        -oldVelocity / step,
                        -planAccelerationLimit,
                        planAccelerationLimit
                );
            } else {
                double oldVelocity = state.plannedBankVelocity;
                double maxDelta = planAccelerationLimit * step;
                double nextVelocity = moveToward(oldVelocity, targetVelocity, maxDelta);
                // Trapezoidal integration of the old and new velocity keeps the angle consistent
                // with a constant acceleration over the sub-step.
                state.plannedBankAngle += 0.5 * (oldVelocity + nextVelocity) * step;
                state.plannedBankVelocity = nextVelocity;
                lastAcceleration = (nextVelocity - oldVelocity) / step;
                // Hitting the bank limit zeroes only velocity that points further out, and records
                // the braking acceleration that stopped it.
                if (state.plannedBankAngle >= bankLimit) {
                    state.plannedBankAngle = bankLimit;
                    if (state.plannedBankVelocity > 0.0) {
                        state.plannedBankVelocity = 0.0;
                        lastAcceleration = clamp(
                                -oldVelocity / step,
                                -planAccelerationLimit,
                                planAccelerationLimit
                        );
                    }
                } else if (state.plannedBankAngle <= -bankLimit) {
                    state.plannedBankAngle = -bankLimit;
                    if (state.plannedBankVelocity < 0.0) {
                        state.plannedBankVelocity = 0.0;
                        lastAcceleration = clamp(
                                -oldVelocity / step,
                                -planAccelerationLimit,
                                planAccelerationLimit
                        );
                    }
                }
            }
            remaining -= step;
        }
        state.plannedBankAcceleration = lastAcceleration;
        return new AutomaticBankPlan(
                state.plannedBankAngle,
                state.plannedBankVelocity,
                state.plannedBankAcceleration,
                reanchored
        );
    }

    private static double discreteStoppingVelocity(
            double remainingAngle,
            double closingVelocity,
            double maxVelocity,
            double maxAcceleration,
            double timeStep
    ) {
        // Largest next velocity v from which braking at maxAcceleration per step still stops
        // within remainingAngle, solved from a quadratic; e.g. a=2, dt=0.025, remaining 0.5,
        // closing 0 gives about 1.98 rad/s, then clamped to [0, maxVelocity].
        double accelerationStep = maxAcceleration * timeStep;
        double discriminant = accelerationStep * accelerationStep
                - 4.0 * accelerationStep * closingVelocity
                + 8.0 * maxAcceleration * remainingAngle;
        // A negative discriminant means stopping in time is already impossible, so it is floored
        // at zero and the result then clamps to zero velocity.
        double safeNextVelocity = 0.5 * (
                Math.sqrt(Math.max(0.0, discriminant))
                        - accelerationStep
        );
        return clamp(safeNextVelocity, 0.0, maxVelocity);
    }

    private double desiredYawAuthorityFromBankPlan(
            double rawBankAngle,
            double plannedBankAngle,
            BankState currentBank
    ) {
        if (currentBank.confidence() <= 0.0) {
            return 1.0;
        }
        // The planned angle lags the raw command, so during a reversal or a bank ramp it is
        // replaced by a 15 degree floor on the raw side, keeping yaw authority from staying high
        // while the roll has barely begun.
        double authorityReference = plannedBankAngle;
        boolean substantialRawBank = Math.abs(rawBankAngle) >= BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS;
        if (substantialRawBank && (
                Math.abs(plannedBankAngle) < BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS
                        || rawBankAngle * plannedBankAngle <= 0.0
        )) {
            authorityReference = Math.copySign(
                    BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS,
                    rawBankAngle
            );
        }
        double authority = yawAuthorityFromBank(
                authorityReference,
                wrapRadians(authorityReference - currentBank.radians())
        );
        // Confidence blends toward full authority, so a barely measurable bank (near-vertical
        // flight) scales authority down less.
        return 1.0 + currentBank.confidence() * (authority - 1.0);
    }

    private double updateYawBankAuthority(
            FlightState state,
            double desiredAuthority,
            boolean rollVelocityOverride,
            boolean bankPlanReanchored,
            double timeStep
    ) {
        if (rollVelocityOverride) {
            state.slewedYawBankAuthority = 1.0;
            state.hasSlewedYawBankAuthority = true;
            return 1.0;
        }
        double desired = clamp(desiredAuthority, 0.0, 1.0);
        // A fresh or re-anchored bank plan takes the desired authority at once instead of slewing
        // from a stale value.
        if (!state.hasSlewedYawBankAuthority || bankPlanReanchored) {
            state.slewedYawBankAuthority = desired;
            state.hasSlewedYawBankAuthority = true;
            return desired;
        }
        // Authority drops faster (1.7/s) than it recovers (1.2/s); the step is capped at 0.1 s so
        // a long frame cannot jump it.
        double slewRate = desired >= state.slewedYawBankAuthority ? 1.2 : 1.7;
        state.slewedYawBankAuthority = moveToward(
                state.slewedYawBankAuthority,
                desired,
                slewRate * Math.min(0.1, Math.max(0.0, timeStep))
        );
        return state.slewedYawBankAuthority;
    }

    private HeadingError updateHorizontalHeadingError(
            FlightState state,
            Vector3d forwardWorld,
            Vector3d targetWorld,
            BankState currentBank,
            double currentYawVelocity,
            double timeStep
    ) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        double turnSidePreference;
        // Order of turn-side preference: stored unwrapped heading, then current bank, then
        // opposite of yaw velocity, then a fixed default of +1.
        if (state.hasHorizontalHeadingPhase && Math.abs(state.unwrappedHorizontalHeading) > 1.0e-9) {
            turnSidePreference = state.unwrappedHorizontalHeading;
        } else if (currentBank.confidence() > 0.0
                && Math.abs(currentBank.radians()) > Math.toRadians(0.5)) {
            turnSidePreference = currentBank.radians();
        } else if (Math.abs(currentYawVelocity) > 1.0e-4) {
            turnSidePreference = -currentYawVelocity;
        } else {
            turnSidePreference = 1.0;
        }
        HeadingPhaseUpdate update = advanceHorizontalHeadingPhase(
                state.hasHorizontalHeadingPhase,
                state.unwrappedHorizontalHeading,
                state.hasHorizontalTurnSide,
                state.horizontalTurnSide,
                observation,
                turnSidePreference,
                Math.min(0.1, Math.max(0.0, timeStep))
        );
        state.hasHorizontalHeadingPhase = update.hasPhase();
        state.unwrappedHorizontalHeading = update.unwrappedRadians();
        state.hasHorizontalTurnSide = update.hasTurnSide();
        state.horizontalTurnSide = update.turnSide();
        return update.headingError();
    }

    private static HeadingPhaseUpdate advanceHorizontalHeadingPhase(
            boolean hasPhase,
            double previousUnwrappedRadians,
            boolean hasTurnSide,
            double previousTurnSide,
            WrappedHeading observation,
            double turnSidePreference,
            double elapsedSeconds
    ) {
        // With no usable horizontal heading, the phase and turn side are kept and an invalid error
        // is returned, so a brief vertical pass does not reset the turn direction.
        if (observation.confidence() <= 0.0) {
            return new HeadingPhaseUpdate(
                    hasPhase,
                    previousUnwrappedRadians,
                    hasTurnSide,
                    previousTurnSide,
                    new HeadingError(0.0, 0.0, 0.0, 0.0, false)
            );
        }
        double rawHeading = observation.radians();
        double continuousCandidatePhase = hasPhase
                ? MouseFlightControlMath.unwrapHeadingNear(
                previousUnwrappedRadians,
                rawHeading,
                turnSidePreference
        )
                : MouseFlightControlMath.resolveInitialHeading(
                rawHeading,
                turnSidePreference
        );
        double candidatePhase = continuousCandidatePhase;
        boolean rearHeadingAmbiguous = isRearAngleAmbiguous(Math.abs(rawHeading));
        boolean nextHasPhase = hasPhase;
        double nextUnwrappedRadians = previousUnwrappedRadians;
        // Beyond 165 degrees the wrapped heading can flip sign between frames, so the unwrapped
        // continuation is kept there unless it has run past a full turn.
        if (observation.confidence() >= 0.5 || rearHeadingAmbiguous) {
            if (!rearHeadingAmbiguous
                    || Math.abs(candidatePhase) >= 2.0 * Math.PI) {
                candidatePhase = rawHeading;
            }
            nextHasPhase = true;
            nextUnwrappedRadians = candidatePhase;
        }
        double phaseSide = nonZeroSign(continuousCandidatePhase, turnSidePreference);
        double rawSide = nonZeroSign(rawHeading, phaseSide);
        double desiredTurnSide = rearHeadingAmbiguous ? phaseSide : rawSide;
        // Slewing happens when the side reverses near the rear or past 180 degrees of unwrapped
        // phase, or while a previous slew is still partway. Otherwise the side snaps.
        boolean shouldSlewTurnSide = (hasTurnSide
                && previousTurnSide * desiredTurnSide < 0.0
                && (rearHeadingAmbiguous
                || Math.abs(continuousCandidatePhase) > Math.PI))
                || (hasTurnSide && Math.abs(previousTurnSide) < 0.999999);
        double nextTurnSide;
        if (!hasTurnSide) {
            nextTurnSide = desiredTurnSide;
        } else if (shouldSlewTurnSide) {
            // At 8 per second, a full reversal from -1 to +1 takes 0.25 s.
            double maxChange = 8.0 * Math.max(0.0, elapsedSeconds);
            nextTurnSide = moveToward(
                    clamp(previousTurnSide, -1.0, 1.0),
                    desiredTurnSide,
                    maxChange
            );
        } else {
            nextTurnSide = desiredTurnSide;
        }
        // The reported error keeps the raw magnitude but takes its sign from the slewed turn side,
        // so mid-slew it shrinks toward zero instead of jumping.
        double phaseHeading = Math.abs(rawHeading) * nextTurnSide;
        return new HeadingPhaseUpdate(
                nextHasPhase,
                nextUnwrappedRadians,
                true,
                nextTurnSide,
                new HeadingError(
                        phaseHeading,
                        rawHeading,
                        nextTurnSide,
                        observation.confidence(),
                        true
                )
        );
    }

    private void resetHorizontalHeadingPhase(FlightState state) {
        state.hasHorizontalHeadingPhase = false;
        state.unwrappedHorizontalHeading = 0.0;
        state.hasHorizontalTurnSide = false;
        state.horizontalTurnSide = 0.0;
        resetYawErrorPhase(state);
    }

    private StabilizedYawError updateYawErrorPhase(
            FlightState state,
            double rawPointingError,
            double rawSignedError,
            double turnSidePreference,
            double timeStep
    ) {
        // Non-finite input clears the phase so the next finite error starts fresh.
        if (!Double.isFinite(rawPointingError) || !Double.isFinite(rawSignedError)) {
            resetYawErrorPhase(state);
            return new StabilizedYawError(0.0, 0.0);
        }
        double continuousCandidate = state.hasYawErrorPhase
                ? MouseFlightControlMath.unwrapHeadingNear(
                state.unwrappedYawError,
                rawSignedError,
                turnSidePreference
        )
                : MouseFlightControlMath.resolveInitialHeading(
                rawSignedError,
                turnSidePreference
        );
        // Same rear-ambiguity rule as the horizontal heading, applied to the yaw error with its
        // own stored phase and turn side.
        boolean branchAmbiguous = isRearAngleAmbiguous(Math.abs(rawSignedError));
        state.unwrappedYawError = branchAmbiguous
                && Math.abs(continuousCandidate) < 2.0 * Math.PI
                ? continuousCandidate : rawSignedError;
        state.hasYawErrorPhase = true;
        double phaseSide = nonZeroSign(continuousCandidate, turnSidePreference);
        double rawSide = nonZeroSign(rawSignedError, phaseSide);
        double desiredSide = branchAmbiguous ? phaseSide : rawSide;
        boolean shouldSlew = state.hasYawTurnSide && (
                state.yawTurnSide * desiredSide < 0.0
                        && (branchAmbiguous || Math.abs(continuousCandidate) > Math.PI)
                        || Math.abs(state.yawTurnSide) < 0.999999
        );
        if (!state.hasYawTurnSide) {
            state.yawTurnSide = desiredSide;
            state.hasYawTurnSide = true;
        } else if (shouldSlew) {
            state.yawTurnSide = moveToward(
                    clamp(state.yawTurnSide, -1.0, 1.0),
                    desiredSide,
                    8.0 * Math.min(0.1, Math.max(0.0, timeStep))
            );
        } else {
            state.yawTurnSide = desiredSide;
        }
        return new StabilizedYawError(
                Math.abs(rawPointingError) * state.yawTurnSide,
                Math.abs(rawSignedError) * state.yawTurnSide
        );
    }

    private void resetYawErrorPhase(FlightState state) {
        state.hasYawErrorPhase = false;
        state.unwrappedYawError = 0.0;
        state.hasYawTurnSide = false;
        state.yawTurnSide = 0.0;
    }

    private static HeadingError statelessHorizontalHeadingError(
            Vector3d forwardWorld,
            Vector3d targetWorld
    ) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        return new HeadingError(
                observation.radians(),
                observation.radians(),
                nonZeroSign(observation.radians(), 1.0),
                observation.confidence(),
                observation.confidence() > 0.0
        );
    }

    /**
     * Headings beyond 165 degrees count as near the rear, where left and right are hard to tell
     * apart.
     */
    private static boolean isRearAngleAmbiguous(double absoluteHeadingRadians) {
        return absoluteHeadingRadians > REAR_HEADING_AMBIGUITY_RADIANS;
    }

    private static WrappedHeading observeHorizontalHeading(
            Vector3d forwardWorld,
            Vector3d targetWorld
    ) {
        // Only the horizontal components are compared; confidence falls as either vector
        // approaches vertical.
        double forwardLength = Math.hypot(forwardWorld.x, forwardWorld.z);
        double targetLength = Math.hypot(targetWorld.x, targetWorld.z);
        double confidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.min(forwardLength, targetLength)
        );
        if (confidence <= 0.0 || forwardLength <= 1.0e-12
                || targetLength <= 1.0e-12) {
            return new WrappedHeading(0.0, 0.0);
        }
        double forwardX = forwardWorld.x / forwardLength;
        double forwardZ = forwardWorld.z / forwardLength;
        double targetX = targetWorld.x / targetLength;
        double targetZ = targetWorld.z / targetLength;
        // Signed angle from forward to target in the x-z plane; the clamp keeps rounding from
        // pushing the cosine outside [-1, 1].
        double sine = targetZ * forwardX - targetX * forwardZ;
        double cosine = clamp(
                forwardX * targetX + forwardZ * targetZ,
                -1.0,
                1.0
        );
        return new WrappedHeading(Math.atan2(sine, cosine), confidence);
    }

    private static BankState currentBankState(Vector3d forwardWorld, Vector3d upWorld) {
        double confidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.hypot(forwardWorld.x, forwardWorld.z)
        );

        // Level up is world up with its component along forward removed; the actual up gets the
        // same treatment, so bank is measured about the forward axis.
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0)
                .sub(new Vector3d(forwardWorld).mul(forwardWorld.y));
        Vector3d actualUp = new Vector3d(upWorld)
                .sub(new Vector3d(forwardWorld).mul(upWorld.dot(forwardWorld)));
        if (confidence <= 0.0 || levelUp.lengthSquared() < 1.0e-12
                || actualUp.lengthSquared() < 1.0e-12) {
            return new BankState(0.0, 0.0);
        }
        levelUp.normalize();
        actualUp.normalize();

        // The sign comes from which way the cross product points along forward, giving a bank in
        // (-pi, pi].
        double sine = forwardWorld.dot(levelUp.cross(actualUp, new Vector3d()));
        double cosine = clamp(levelUp.dot(actualUp), -1.0, 1.0);
        return new BankState(Math.atan2(sine, cosine), confidence);
    }

    private static DesiredAttitude desiredAttitude(Vector3d targetWorld, Vector3d upWorld, double bankAngle) {
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(targetWorld).mul(targetWorld.y));
        // A target that is almost vertical leaves no defined level up, so the current up is used
        // as the reference instead.
        if (levelUp.lengthSquared() < 1.0e-8) {
            levelUp.set(upWorld);
        } else {
            levelUp.normalize();
        }
        return new DesiredAttitude(rotateAroundAxis(levelUp, targetWorld, bankAngle), levelUp);
    }

    /**
     * Rodrigues rotation; axis is assumed to be unit length, and the result is normalized.
     */
    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vector3d(vector)
                .mul(cos)
                .add(axis.cross(vector, new Vector3d()).mul(sin))
                .add(new Vector3d(axis).mul(axis.dot(vector) * (1.0 - cos)))
                .normalize();
    }

    /**
     * Takes an input in [0, 1]; callers clamp first.
     */
    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static double wrapRadians(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static double blendWrappedAngles(double from, double to, double weight) {
        double blend = clamp(weight, 0.0, 1.0);
        return wrapRadians(from + blend * wrapRadians(to - from));
    }

    private record YawRateProfile(double targetVelocity, double responseTime, double brakingAcceleration) {
    }

    private static YawRateProfile planContinuousYawRate(
            double signedError,
            double maxVelocity,
            double maxAcceleration,
            double positionGain,
            double velocityDamping,
            double bankAuthority
    ) {
        return planContinuousYawRate(
                signedError,
                maxVelocity,
                maxAcceleration,
                positionGain,
                velocityDamping,
                bankAuthority,
                Double.POSITIVE_INFINITY,
                0.0
        );
    }

    /**
     * The tightest finite non-negative braking limit wins; non-finite observed or executed values
     * are ignored.
     */
    private static double headingBrakingLimit(
            double configured,
            double observed,
            double executed
    ) {
        double limit = configured;
        if (Double.isFinite(observed)) {
            limit = Math.min(limit, Math.max(0.0, observed));
        }
        if (Double.isFinite(executed)) {
            limit = Math.min(limit, Math.max(0.0, executed));
        }
        return limit;
    }

    private static YawRateProfile planContinuousYawRate(
            double signedError,
            double maxVelocity,
            double maxAcceleration,
            double positionGain,
            double velocityDamping,
            double bankAuthority,
            double brakingLimit,
            double followingDelaySeconds
    ) {
        YawStoppingEnvelope.Profile profile = YawStoppingEnvelope.plan(
                signedError,
                maxVelocity,
                maxAcceleration,
                positionGain,
                velocityDamping,
                bankAuthority,
                brakingLimit,
                followingDelaySeconds
        );
        return new YawRateProfile(
                profile.targetVelocity(),
                profile.responseTime(),
                profile.brakingAcceleration()
        );
    }

    /**
     * Below 10 degrees of target bank the requirement fades, so shallow turns barely lose yaw
     * authority. The authority floor is 0.30 until 15 percent of the bank is reached and rises
     * smoothly to full authority at 80 percent.
     */
    private static double yawAuthorityFromBank(double targetBank, double bankError) {
        double targetMagnitude = Math.abs(targetBank);
        if (targetMagnitude < 1.0e-9) {
            return 1.0;
        }
        double completion = clamp(
                1.0 - Math.abs(bankError) / targetMagnitude,
                0.0,
                1.0
        );
        double blend = smoothStep(clamp((completion - 0.15) / 0.65, 0.0, 1.0));
        double bankReadiness = 0.30 + 0.70 * blend;
        double bankRequirement = smoothStep(
                clamp(targetMagnitude / Math.toRadians(10.0), 0.0, 1.0)
        );
        return 1.0 + (bankReadiness - 1.0) * bankRequirement;
    }
}
