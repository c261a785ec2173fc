/*
 * Runs once per tick on a fixed-wing landing. A smoothed acceleration and several timers persist
 * between calls, and each update returns a Decision that is also kept for decision() and
 * telemetry. Recovery activates only when speed leaves the tolerated band over the landing floor.
 * It releases at the calibration ceiling, after half a second within the band, or when
 * authorization is withdrawn. While active, it compares the time and distance needed to shed the
 * excess with what remains before the surface, and aborts through an ordered list of conditions.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Decides whether excess speed on the landing segment can be recovered in the remaining time and
 * distance, scaling or holding the descent meanwhile, or whether a go-around is required.
 */
final class FixedWingApproachSpeedRecovery {

    enum Action { TRACK, RECOVER, GO_AROUND }

    record Decision(Action action, boolean holdDescent, double descentScale, String reason) {}

    void reset() {
        previousSpeed = Double.NaN;
        acceleration = 0.0;
        observationSeconds = 0.0;
        seconds = 0.0;
        brakingSeconds = 0.0;
        noResponseSeconds = 0.0;
        noBudgetSeconds = 0.0;
        descentScale = 1.0;
        requiredDistance = 0.0;
        availableDistance = 0.0;
        effectiveBraking = 0.0;
        active = false;
        settledSeconds = 0.0;
        decision = new Decision(Action.TRACK, false, 1.0, "none");
    }

    Decision decision() { return decision; }

    String telemetry() {
        return String.format(Locale.ROOT,
                "speedRecovery=%s,speedRecoveryReason=%s,speedAcceleration=%.3f,speedRecoverySeconds=%.2f,"
                        + "speedBrakingSeconds=%.2f,recoveryBrakeCredit=%.3f,recoveryDistance=%.2f,"
                        + "recoveryAvailable=%.2f,speedRecoveryHold=%s,speedDescentScale=%.3f,noBrakingBudgetSeconds=%.2f",
                decision.action.name().toLowerCase(Locale.ROOT), decision.reason, acceleration, seconds,
                brakingSeconds, effectiveBraking, requiredDistance, availableDistance, decision.holdDescent,
                decision.descentScale, noBudgetSeconds);
    }

    Decision update(double deltaSeconds, double actualSpeed, double landingFloor, double securedSpeed,
            double commandedSpeed, double remainingDistance, double decelerationDistance,
            double retainedSafetyHeight, double verticalSpeed, double nominalBraking, boolean landingSegment) {
        // Uses the nominal braking both to judge feasibility and to estimate how long the braking
        // request takes to engage.
        return update(deltaSeconds, actualSpeed, landingFloor, securedSpeed, commandedSpeed, remainingDistance,
                decelerationDistance, retainedSafetyHeight, verticalSpeed, nominalBraking, nominalBraking,
                landingSegment);
    }

    Decision update(double deltaSeconds, double actualSpeed, double landingFloor, double securedSpeed,
            double commandedSpeed, double remainingDistance, double decelerationDistance,
            double height, double verticalSpeed, double feasibilityBraking,
            double requestBraking, boolean authorized) {
        // An invalid step wipes all state and continues as a zero-length step, so nothing
        // accumulates this tick.
        if (!Double.isFinite(deltaSeconds) || deltaSeconds < 0.0 || deltaSeconds > 0.25) {
            reset();
            deltaSeconds = 0.0;
        }
        if (deltaSeconds > 0.0 && Double.isFinite(previousSpeed)) {
            double measured = clamp((actualSpeed - previousSpeed) / deltaSeconds, -20.0, 20.0);
            // First-order low-pass with a 0.5 s time constant: a 0.05 s step moves the estimate 1
            // − e^−0.1 ≈ 9.5% of the way to the clamped measurement.
            acceleration += (measured - acceleration) * -Math.expm1(-deltaSeconds / 0.5);
            observationSeconds += deltaSeconds;
        }
        previousSpeed = actualSpeed;

        // The allowance derived from Vr sets the tolerated excess over the landing floor; recovery
        // releases once speed drops below the floor plus 60% of that allowance.
        double allowance = FixedWingLandingSpeed.speedTolerance(securedSpeed);
        double calibrationCeiling = landingFloor + allowance * 0.6;
        // Example: a floor of 30 and an allowance of 5 give a band up to 35 and a release ceiling
        // of 33.
        boolean calibrated = actualSpeed <= landingFloor + allowance + 1.0e-6;
        settledSeconds = calibrated ? settledSeconds + deltaSeconds : 0.0;
        // Hysteresis: in the example, a speed of 34 leaves an inactive recovery inactive, and only
        // exceeding 35 activates it. Once active, speed must drop to 33 or hold within the band
        // for half a second to release.
        if (!authorized || actualSpeed <= calibrationCeiling + 1.0e-6
                || settledSeconds + 1e-09 >= 0.5) {
            active = false;
            noBudgetSeconds = 0.0;
            noResponseSeconds = 0.0;
            brakingSeconds = 0.0;
            seconds = 0.0;
        } else if (!calibrated) {
            active = true;
        }
        if (!active) {
            // Ramp the descent back to full rate.
            descentScale = Math.min(1.0, descentScale + deltaSeconds);
            decision = new Decision(Action.TRACK, false, descentScale, "none");
            return decision;
        }

        // Inside the band but above the ceiling, the descent rate recovers at one unit per second
        // while speed settles, and the failure timers restart.
        if (calibrated) {
            noBudgetSeconds = 0.0;
            noResponseSeconds = 0.0;
            brakingSeconds = 0.0;
            descentScale = Math.min(1.0, descentScale + deltaSeconds);
            decision = new Decision(Action.RECOVER, false, descentScale, "settling_speed");
            return decision;
        }

        seconds += deltaSeconds;
        // Braking counts as requested when the command is more than 0.1 below actual speed. A
        // response needs 0.3 s of filtered data showing deceleration beyond 0.1.
        boolean brakingRequested = commandedSpeed < actualSpeed - 0.1;
        brakingSeconds = brakingRequested ? brakingSeconds + deltaSeconds : 0.0;
        boolean brakingResponse = observationSeconds >= 0.3 && brakingRequested && acceleration < -0.1;
        noResponseSeconds = brakingRequested && !brakingResponse ? noResponseSeconds + deltaSeconds : 0.0;
        // Severe means more than the larger of 2 and a quarter of securedSpeed over the floor: 5
        // at a secured speed of 20.
        boolean severeExcess = actualSpeed - landingFloor > Math.max(2.0, securedSpeed * 0.25);
        // decelerationDistance serves as a speed here, floored at 1. Time to the surface is
        // remaining distance over it less a 0.5 s margin, and a sink faster than 0.25 caps it at
        // height over sink rate less 0.5 s.
        double averageSpeed = Math.max(1.0, decelerationDistance);
        double surfaceSeconds = Math.max(0.0, remainingDistance / averageSpeed - 0.5);
        if (verticalSpeed < -0.25) {
            surfaceSeconds = Math.min(surfaceSeconds, Math.max(0.0, height / -verticalSpeed - 0.5));
        }
        // Keeps a margin of the larger of 2 and half the averageSpeed value.
        availableDistance = Math.max(0.0, remainingDistance - Math.max(2.0, averageSpeed * 0.5));

        if (!Double.isFinite(feasibilityBraking) || feasibilityBraking <= 0.0) {
            // Without a verified braking budget the descent is held and the go-around decision
            // waits at most a second or until little time is left.
            noBudgetSeconds += deltaSeconds;
            effectiveBraking = 0.0;
            requiredDistance = Double.POSITIVE_INFINITY;
            descentScale = 0.0;
            // Critical overspeed means almost no time left, or a severe excess when within 3 of
            // height or close to the end; the same test leads the abort list further down.
            String abort = surfaceSeconds <= 0.25
                    || severeExcess && (height <= 3.0 || remainingDistance <= Math.max(3.0, averageSpeed * 0.5))
                    ? "critical_overspeed"
                    : noBudgetSeconds + 1e-09 >= 1.0
                    || surfaceSeconds <= 1.0 ? "no_verified_braking" : null;
            decision = new Decision(abort == null ? Action.RECOVER : Action.GO_AROUND, true, 0.0,
                    abort == null ? "awaiting_braking_budget" : abort);
            return decision;
        }
        noBudgetSeconds = 0.0;
        // Credit the observed deceleration once it shows; until then assume only a reduced share
        // of the planned braking.
        effectiveBraking = brakingResponse
                ? Math.min(feasibilityBraking, Math.max(0.1, -acceleration * 0.8))
                : Math.min(feasibilityBraking, brakingSeconds < 1.0 ? feasibilityBraking * 0.5 : 0.15);
        // acceleration is an exponentially smoothed actual-speed rate.
        double projectedExcess = actualSpeed + Math.max(0.0, acceleration) * 0.5;
        // Seconds the request braking needs to bring the command 0.1 below actual speed. It is 0
        // once that is already true, and infinite without request braking, which makes the budget
        // fail.
        double brakingActivation = requestBraking > 0.0
                ? Math.max(0.0, commandedSpeed - actualSpeed + 0.1) / requestBraking : Double.POSITIVE_INFINITY;
        // Example: actual 36, ceiling 33, no acceleration, braking already requested and effective
        // braking 1 give 0 + 3 / 1 + 1 = 4 s.
        double responseSeconds = brakingActivation + Math.max(0.0, projectedExcess - calibrationCeiling)
                / effectiveBraking + 1.0;
        // Same example with averageSpeed 30: 30 + (1296 − 1089) / 2 × 30 / 36 = 116.25.
        requiredDistance = averageSpeed * (1.0 + brakingActivation)
                + Math.max(0.0, projectedExcess * projectedExcess - calibrationCeiling * calibrationCeiling)
                / (2.0 * effectiveBraking) * averageSpeed / Math.max(1.0, actualSpeed);
        boolean budget = requiredDistance <= availableDistance && responseSeconds <= surfaceSeconds;

        String abort = null;
        // Earlier conditions win. The order is critical overspeed; a failed budget after half a
        // second of unsettled recovery when severe, past a second, or near the surface; and a
        // missing braking response lasting one second when severe, or 35% of surface time clamped
        // to 1.25–4 s when mild. Last comes braking longer than 75% of surface time clamped to
        // 4–10 s.
        if (surfaceSeconds <= 0.25 || severeExcess && (height <= 3.0 || remainingDistance <= Math.max(3.0, averageSpeed * 0.5))) {
            abort = "critical_overspeed";
        } else if (seconds + 1e-09 >= 0.5 && !budget && (severeExcess || seconds >= 1.0
                || surfaceSeconds < 1.5)) {
            abort = "insufficient_recovery_distance";
        } else if (severeExcess && noResponseSeconds + 1e-09 >= 1.0) {
            abort = "severe_no_braking_response";
        } else if (!severeExcess && noResponseSeconds >= clamp(surfaceSeconds * 0.35, 1.25, 4.0)) {
            abort = "mild_no_braking_response";
        } else if (brakingSeconds > clamp(surfaceSeconds * 0.75, 4.0, 10.0)) {
            abort = "recovery_timeout";
        }
        if (abort != null) {
            decision = new Decision(Action.GO_AROUND, true, 0.0, abort);
            return decision;
        }

        // Severe excess holds the descent; a mild excess scales it down linearly to no less than
        // half, so 1 over the floor with a denominator of 5 gives 0.9. The scale moves toward that
        // target by at most one unit per second.
        double targetScale = severeExcess ? 0.0
                : clamp(1.0 - 0.5 * (actualSpeed - landingFloor) / Math.max(2.0, securedSpeed * 0.25), 0.5, 1.0);
        descentScale += clamp(targetScale - descentScale, -deltaSeconds, deltaSeconds);
        decision = new Decision(Action.RECOVER, severeExcess, descentScale,
                brakingResponse ? "braking_effective" : severeExcess ? "severe_pending_response"
                        : "mild_pending_response");
        return decision;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private double previousSpeed = Double.NaN;
    private double acceleration;
    private double observationSeconds;
    private double seconds;
    private double brakingSeconds;
    private double noResponseSeconds;
    private double noBudgetSeconds;
    private double descentScale = 1.0;
    private double requiredDistance;
    private double availableDistance;
    private double effectiveBraking;
    private double settledSeconds;
    private boolean active;
    private Decision decision = new Decision(Action.TRACK, false, 1.0, "none");

    FixedWingApproachSpeedRecovery() {
    }

    FixedWingApproachSpeedRecovery(FixedWingApproachSpeedRecovery snapshot) {
        previousSpeed = snapshot.previousSpeed;
        acceleration = snapshot.acceleration;
        observationSeconds = snapshot.observationSeconds;
        seconds = snapshot.seconds;
        brakingSeconds = snapshot.brakingSeconds;
        noResponseSeconds = snapshot.noResponseSeconds;
        noBudgetSeconds = snapshot.noBudgetSeconds;
        descentScale = snapshot.descentScale;
        active = snapshot.active;
        requiredDistance = snapshot.requiredDistance;
        availableDistance = snapshot.availableDistance;
        effectiveBraking = snapshot.effectiveBraking;
        settledSeconds = snapshot.settledSeconds;
        decision = snapshot.decision;
    }
}
