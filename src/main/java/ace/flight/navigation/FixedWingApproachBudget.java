/*
 * Accumulates per-tick evidence for a fixed-wing approach: how long and how far the aircraft has
 * stayed capture-aligned, whether a requested speed change is under way or being tracked, how long
 * the descent has stayed settled, and the highest speed the descent curve has been planned for. A
 * caller feeds each tick through advance and settleDescent and registers new speed targets with
 * accept. Because advance clears the admissible flag on every call, the caller may set it again
 * after advance. The query methods turn the counters into remaining seconds and distance.
 * interrupt, restartAction and reset clear progressively more state, and the copy constructor
 * takes a full snapshot.
 */
package ace.flight.navigation;

final class FixedWingApproachBudget {
    FixedWingApproachBudget(FixedWingApproachBudget snapshot) {
        this.stableSeconds = snapshot.stableSeconds;
        this.stableDistance = snapshot.stableDistance;
        this.previousRemaining = snapshot.previousRemaining;
        this.actionTarget = snapshot.actionTarget;
        this.trackingSeconds = snapshot.trackingSeconds;
        this.descentStableSeconds = snapshot.descentStableSeconds;
        this.curveSpeed = snapshot.curveSpeed;
        this.descending = snapshot.descending;
        this.commandedSpeed = snapshot.commandedSpeed;
        this.actionFrom = snapshot.actionFrom;
        this.actionSeconds = snapshot.actionSeconds;
        this.actualSpeed = snapshot.actualSpeed;
        this.speedAdmissible = snapshot.speedAdmissible;
        this.captureComplete = snapshot.captureComplete;
    }

    FixedWingApproachBudget() {
    }

    void reset() {
        stableSeconds = 0.0;
        stableDistance = 0.0;
        previousRemaining = Double.NaN;
        actionTarget = Double.NaN;
        trackingSeconds = 0.0;
        descentStableSeconds = 0.0;
        curveSpeed = Double.NaN;
        descending = false;
        commandedSpeed = Double.NaN;
        actionFrom = Double.NaN;
        actionSeconds = 0.0;
        actualSpeed = Double.NaN;
        speedAdmissible = false;
        captureComplete = false;
    }

    /**
     * Drops the accumulated progress but keeps the registered speed target, its starting speed,
     * the last speeds and the descent curve, so a new run resumes against the same target.
     */
    void interrupt() {
        stableSeconds = 0.0;
        stableDistance = 0.0;
        previousRemaining = Double.NaN;
        trackingSeconds = 0.0;
        descentStableSeconds = 0.0;
        actionSeconds = 0.0;
        speedAdmissible = false;
        captureComplete = false;
    }

    /**
     * Like interrupt, but also forgets the commanded, starting and last actual speeds while
     * keeping actionTarget, so the next tick with an action in progress takes its actual speed as
     * the new starting point.
     */
    void restartAction() {
        interrupt();
        commandedSpeed = Double.NaN;
        actionFrom = Double.NaN;
        actualSpeed = Double.NaN;
    }

    /**
     * Treats alignment as valid for both capture and stabilization, and assumes a speed change is
     * in progress.
     */
    void advance(double deltaSeconds, boolean preciselyAligned, double remainingHorizontal, double actualSpeed, double targetSpeed) {
        advance(deltaSeconds, preciselyAligned, remainingHorizontal, actualSpeed, targetSpeed, true);
    }

    void advance(double deltaSeconds, boolean preciselyAligned, double remainingHorizontal, double actualSpeed, double targetSpeed, boolean actionInProgress) {
        advance(deltaSeconds, preciselyAligned, remainingHorizontal, actualSpeed, targetSpeed, actionInProgress, preciselyAligned);
    }

    void advance(
            double deltaSeconds,
            boolean captureAligned,
            double remainingHorizontal,
            double actualSpeed,
            double targetSpeed,
            boolean actionInProgress,
            boolean stabilizationAligned
    ) {
        // Negative targets clamp to 0 and non-finite ones become NaN, which later makes
        // planningSpeed fall back to the landing target.
        commandedSpeed = Double.isFinite(targetSpeed) ? Math.max(0.0, targetSpeed) : Double.NaN;
        this.actualSpeed = actualSpeed;
        // Cleared every tick, so speedAdmissible(boolean) must be called after this for the flag
        // to hold during the tick.
        speedAdmissible = false;
        // A missing, negative or over-0.25 s step breaks continuity: the progress counters
        // restart, yet the remaining distance is still stored so the next valid step measures from
        // here.
        if (!Double.isFinite(deltaSeconds) || deltaSeconds < 0.0 || deltaSeconds > 0.25) {
            interrupt();
            previousRemaining = remainingHorizontal;
            return;
        }
        if (actionInProgress && !Double.isFinite(actionFrom)) {
            actionFrom = actualSpeed;
        }
        // The sum is finite only if all three values are. The action counts while the command is
        // within 0.5 of the target, or has moved more than 0.05 from the starting speed toward it:
        // going from 30 toward 20, a command of 28 gives (28 − 30) × −1 = 2. When the target
        // equals the start, signum is 0 and only the 0.5 window applies.
        boolean activeAction = actionInProgress && Double.isFinite(actionTarget + commandedSpeed + actionFrom)
                && (Math.abs(commandedSpeed - actionTarget) <= 0.5
                || (commandedSpeed - actionFrom) * Math.signum(actionTarget - actionFrom) > 0.05);
        if (activeAction) {
            actionSeconds += deltaSeconds;
        }
        if (!stabilizationAligned) {
            captureComplete = false;
        }
        if (!captureAligned) {
            trackingSeconds = 0.0;
            stableDistance = 0.0;
            stableSeconds = 0.0;
        } else if (deltaSeconds > 0.0 && deltaSeconds <= 0.25) {
            stableSeconds += deltaSeconds;
            // captureComplete latches here and is cleared only when stabilization alignment is
            // lost, or by interrupt or reset.
            if (stable()) {
                captureComplete = true;
            }
            if (Double.isFinite(previousRemaining)) {
                // Only forward progress counts; a growing remaining distance adds nothing.
                stableDistance += Math.max(0.0, previousRemaining - remainingHorizontal);
            }
            // The speed must be within the larger of 0.5 and 3% of the target (1.2 at a target of
            // 40), and the command must still match the target within 0.5.
            boolean tracking = Double.isFinite(actionTarget)
                    && Math.abs(actualSpeed - actionTarget) <= Math.max(0.5, actionTarget * 0.03)
                    && Double.isFinite(targetSpeed)
                    && Math.abs(targetSpeed - actionTarget) <= 0.5;
            trackingSeconds = tracking ? trackingSeconds + deltaSeconds : 0.0;
        }
        previousRemaining = remainingHorizontal;
    }

    boolean stable() {
        // The epsilon lets repeated small steps, such as twenty of 0.05 s, reach the one-second
        // threshold despite rounding.
        return stableSeconds + 1e-09 >= 1.0;
    }

    boolean captureComplete() {
        return captureComplete;
    }

    void accept(double targetSpeed) {
        // A target within the larger of 0.05 and 0.5% of the current one (0.2 at 40) counts as the
        // same action and changes nothing. A first target or a higher one restarts the descent
        // settling time; a lower target keeps it.
        if (!Double.isFinite(actionTarget) || Math.abs(targetSpeed - actionTarget) > Math.max(0.05, actionTarget * 0.005)) {
            if (!Double.isFinite(actionTarget) || targetSpeed > actionTarget) {
                descentStableSeconds = 0.0;
            }
            actionTarget = targetSpeed;
            // Starts from the last observed speed, or from the commanded one when no speed has
            // been observed.
            actionFrom = Double.isFinite(actualSpeed) ? actualSpeed : commandedSpeed;
            actionSeconds = 0.0;
            trackingSeconds = 0.0;
            speedAdmissible = false;
        }
    }

    double responseSeconds(FixedWingGuidance.Settings settings, double targetSpeed) {
        // For an unchanged target the wait is the time left on the response, but never less than
        // the descent settling still owed; once the speed is admissible, only the settling
        // remains. Example: full 3, actionSeconds 1.2 and settled 0.4 give max(0.6, 1.8) = 1.8.
        double full = 1.0 + FixedWingSegmentSpeed.responseSeconds(settings);
        return Double.isFinite(actionTarget) && Math.abs(targetSpeed - actionTarget) <= Math.max(0.05, actionTarget * 0.005)
                ? speedAdmissible ? stabilitySeconds() : Math.max(stabilitySeconds(), full - actionSeconds)
                : full;
    }

    void speedAdmissible(boolean admissible) {
        speedAdmissible = admissible;
    }

    boolean speedAdmissible(double targetSpeed) {
        return speedAdmissible
                && Double.isFinite(actionTarget)
                && Math.abs(targetSpeed - actionTarget) <= Math.max(0.05, actionTarget * 0.005);
    }

    void settleDescent(double deltaSeconds, boolean captureAligned) {
        // Unlike advance, a zero-length step keeps the count, while any invalid step or
        // misalignment restarts it.
        if (captureAligned && Double.isFinite(deltaSeconds) && deltaSeconds >= 0.0 && deltaSeconds <= 0.25) {
            descentStableSeconds += deltaSeconds;
        } else {
            descentStableSeconds = 0.0;
        }
    }

    boolean descentStable() {
        return descentStableSeconds + 1e-09 >= 1.0;
    }

    double stabilitySeconds() {
        return Math.max(0.0, 1.0 - descentStableSeconds);
    }

    double stableDistance(FixedWingGuidance.Settings settings, double fullDistance) {
        // Before capture completes the requirement is fullDistance; afterwards it is the
        // configured stabilization distance. Distance already flown while aligned is subtracted,
        // and the result is floored at 0.
        return captureComplete ? Math.max(0.0, settings.stabilizationDistance() - stableDistance) : Math.max(0.0, fullDistance - stableDistance);
    }

    void beginDescent(double peakSpeed) {
        descending = true;
        // While known, the stored curve speed only rises.
        curveSpeed = Double.isFinite(curveSpeed) ? Math.max(curveSpeed, peakSpeed) : peakSpeed;
    }

    boolean descending() {
        return descending;
    }

    double planningSpeed(double landingTarget) {
        // An unknown command counts as 0, so the landing target wins.
        return Math.max(landingTarget, Double.isFinite(commandedSpeed) ? commandedSpeed : 0.0);
    }

    double curveSpeed(double actualSpeed, double landingTarget) {
        // planningSpeed receives actualSpeed in place of its landing target, so the result is the
        // largest of actual, commanded and landing target speed. During a descent it is never
        // lower than the stored curve speed.
        double speed = Math.max(planningSpeed(actualSpeed), landingTarget);
        return descending && Double.isFinite(curveSpeed) ? Math.max(curveSpeed, speed) : speed;
    }

    void executedCurve(double speed) {
        // Outside a descent the executed speed replaces the stored one; during a descent the
        // stored value only rises. descending is cleared only by reset.
        curveSpeed = descending && Double.isFinite(curveSpeed) ? Math.max(curveSpeed, speed) : speed;
    }

    String telemetry() {
        return "(stableSeconds=" + stableSeconds +
                ",stableDistance=" + stableDistance +
                ",captureComplete=" + captureComplete +
                ",actionTarget=" + actionTarget +
                ",commandedSpeed=" + commandedSpeed +
                ",trackingSeconds=" + trackingSeconds +
                ",descentStableSeconds=" + descentStableSeconds +
                ",stabilityRemaining=" + stabilitySeconds() +
                ",actionSeconds=" + actionSeconds +
                ",actionFrom=" + actionFrom +
                ",speedAdmissible=" + speedAdmissible +
                ",descending=" + descending +
                ",curveSpeed=" + curveSpeed + ")";
    }

    private double stableSeconds;
    private double stableDistance;
    private double previousRemaining = Double.NaN;
    private double actionTarget = Double.NaN;
    private double trackingSeconds;
    private double descentStableSeconds;
    private double curveSpeed = Double.NaN;
    private double commandedSpeed = Double.NaN;
    private double actionFrom = Double.NaN;
    private double actionSeconds;
    private double actualSpeed = Double.NaN;
    private boolean descending;
    private boolean speedAdmissible;
    private boolean captureComplete;

}
