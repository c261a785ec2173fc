/*
 * Picks the speed to fly on a fixed-wing orbit and turns it into a speed command that is slewed
 * and clamped each sample. `update` runs once per sample in a fixed order. It measures the sample
 * gap and resets stale state when the orbit policy changes. It detects failed holds and trials and
 * confirms trials on new validation evidence. It then raises the selection either through a
 * settled speed trial or a coordinated bank probe, and finally gates straight-segment admission
 * and slews the command. The static `choose` maps radius, request and settings to a candidate
 * speed. `arrivalSpeed` and `orbitProbe` read the selection context and trial fields left by the
 * last `update`, and `resume` re-seeds that state after a short interruption.
 */
package ace.flight.navigation;

import java.util.Locale;

final class FixedWingOrbitSpeed {
    /**
     * Fraction of the maneuver bank goal the measured bank must reach before a coordinated probe
     * may raise the speed on a loaded arc; it is also reported in telemetry.
     */
    private static final double LOADED_BANK_FRACTION = 0.75;
    /**
     * Time of the last sample in seconds; NaN before the first update, which makes the first
     * sample gap zero.
     */
    private double time = Double.NaN;
    private double commanded = Double.NaN;
    private double selected;
    private double straightLimit;
    private double straightRemaining;
    /**
     * Radius and request the current selection was made for; `arrivalSpeed` and the selection
     * branches compare them exactly with the incoming values.
     */
    private double selectionRadius = Double.NaN;
    private double selectionRequest;
    private boolean straightAdmitted;
    /**
     * Candidate waiting to be adopted; it must stay within tolerance for one second of sample
     * time, counted in `recoverySeconds`.
     */
    private double pending = Double.NaN;
    private double recoverySeconds;
    private double entryTarget;
    private double settledSeconds;
    private double previousSelected = Double.NaN;
    /**
     * Monotonic sample clock, used for the gap only when both the previous and current seconds are
     * negative.
     */
    private long nanos;

    /**
     * Capture state from the previous sample; used to detect first capture and to allow failure
     * handling only after a sample that was already captured.
     */
    private boolean wasCaptured;
    /**
     * Validation counters already consumed; evidence counts as new only when the recovery reports
     * a different value.
     */
    private long usedValidation;
    /**
     * Highest speed confirmed while captured; zero until first capture, and the fallback when a
     * trial is withdrawn or fails.
     */
    private double verifiedSpeed;
    /**
     * Speed under trial, or NaN when no trial runs; `probing()` tests this field.
     */
    private double trialSpeed = Double.NaN;
    private double trialScale;
    /**
     * Speed ceiling set by a failure; positive infinity means no ceiling. It is cleared only when
     * the confirmed bank scale exceeds `failedScale` by the required margin.
     */
    private double failedLimit = Double.POSITIVE_INFINITY;
    private double failedScale;
    /**
     * Snapshot of the orbit policy; a difference beyond tolerance invalidates verification and
     * trial state. The NaN start makes the first update count as a change.
     */
    private double policyRadius = Double.NaN;
    private double policyRequest;
    private double policyBank;
    private double policyV1;
    private double policyVr;
    /**
     * Confirmed bank scale from the previous sample; NaN at start, so comparisons against it are
     * false on the first sample.
     */
    private double previousBudgetScale = Double.NaN;
    private boolean failureLatched;
    private boolean resumeSettling;
    private double resumeSettlingSeconds;
    private double resumeSettlingDeadline;
    private long usedProbeValidation;
    /**
     * Seconds before another trial may start; decremented by each sample gap and floored at zero.
     */
    private double probeCooldown;
    /**
     * Set while a speed trial is paired with a bank probe; `awaitingBank` marks the part before
     * the budget has admitted the bank.
     */
    private boolean coordinated;
    private boolean awaitingBank;
    private boolean probeSpeedTracked;
    /**
     * Set once an ordinary orbit has seen a usable maneuver model, so a later fallback model can
     * be told apart from never having one.
     */
    private boolean modeledSeen;
    // Seconds spent on the current speed trial.
    private double trialSeconds;
    /**
     * Selection when the trial started; `lastConfirmedStep` is the trial speed minus this value.
     */
    private double coordinatedFrom;
    private double coordinatedScale;
    /**
     * Time waited for the budget to admit a coordinated bank; six seconds withdraws the probe.
     */
    private double bankWaitSeconds;
    private String recoveryReason = "initial";
    private double candidateSpeed = Double.NaN;
    private boolean freshEvidence;
    private double bankLoadRatio;
    /**
     * Consecutive confirmed trials under a managed budget, capped at 16; it grows `stepLimit` and
     * is reset by any failure, drop or interruption.
     */
    private int successfulTrials;
    private double stepLimit = 0.5;
    /**
     * Measured speed when the trial started; `tracksTrial` measures progress from it.
     */
    private double trialActualFrom = Double.NaN;
    /**
     * Bank scale already used for an entry trial, so each entry bank scale raises the selection at
     * most once.
     */
    private double usedEntryTrialScale = Double.NaN;
    /**
     * Size of the last confirmed step; a failed hold drops the ceiling by at least this much below
     * the selection.
     */
    private double lastConfirmedStep = 0.5;
    private FixedWingExecutionBudget.BankReference coordinatedReference = FixedWingExecutionBudget.BankReference.NONE;
    private String admissionReason = "initial";
    /**
     * Owned by this instance; reset on policy change and resume and advanced once per update.
     */
    private FixedWingStraightAuthority straightAuthority = new FixedWingStraightAuthority();

    FixedWingOrbitSpeed() {}

    /**
     * Copies each field; the straight authority is built from the other's through its copy
     * constructor rather than sharing the reference.
     */
    FixedWingOrbitSpeed(FixedWingOrbitSpeed other) {
        time = other.time;
        commanded = other.commanded;
        selected = other.selected;
        nanos = other.nanos;
        straightLimit = other.straightLimit;
        straightRemaining = other.straightRemaining;
        selectionRadius = other.selectionRadius;
        selectionRequest = other.selectionRequest;
        pending = other.pending;
        recoverySeconds = other.recoverySeconds;
        entryTarget = other.entryTarget;
        settledSeconds = other.settledSeconds;
        previousSelected = other.previousSelected;
        wasCaptured = other.wasCaptured;
        straightAdmitted = other.straightAdmitted;
        usedValidation = other.usedValidation;
        verifiedSpeed = other.verifiedSpeed;
        trialSpeed = other.trialSpeed;
        trialScale = other.trialScale;
        failedLimit = other.failedLimit;
        failedScale = other.failedScale;
        policyRadius = other.policyRadius;
        policyRequest = other.policyRequest;
        policyBank = other.policyBank;
        policyV1 = other.policyV1;
        policyVr = other.policyVr;
        previousBudgetScale = other.previousBudgetScale;
        failureLatched = other.failureLatched;
        straightAuthority = new FixedWingStraightAuthority(other.straightAuthority);
        resumeSettling = other.resumeSettling;
        resumeSettlingSeconds = other.resumeSettlingSeconds;
        resumeSettlingDeadline = other.resumeSettlingDeadline;
        usedProbeValidation = other.usedProbeValidation;
        trialSeconds = other.trialSeconds;
        probeCooldown = other.probeCooldown;
        coordinated = other.coordinated;
        awaitingBank = other.awaitingBank;
        probeSpeedTracked = other.probeSpeedTracked;
        modeledSeen = other.modeledSeen;
        coordinatedFrom = other.coordinatedFrom;
        coordinatedScale = other.coordinatedScale;
        bankWaitSeconds = other.bankWaitSeconds;
        recoveryReason = other.recoveryReason;
        candidateSpeed = other.candidateSpeed;
        freshEvidence = other.freshEvidence;
        admissionReason = other.admissionReason;
        bankLoadRatio = other.bankLoadRatio;
        successfulTrials = other.successfulTrials;
        stepLimit = other.stepLimit;
        trialActualFrom = other.trialActualFrom;
        usedEntryTrialScale = other.usedEntryTrialScale;
        lastConfirmedStep = other.lastConfirmedStep;
        coordinatedReference = other.coordinatedReference;
    }

    double selected() {
        return selected;
    }

    /**
     * Re-seeds timing after a short interruption. The selection is clamped to the verified speed,
     * when there is one, and to the failure ceiling. The measured speed, not below zero, becomes
     * the command. Any trial, pending candidate or bank wait is dropped. Policy fields and
     * `verifiedSpeed` are kept, so the next update does not treat the policy as changed.
     */
    void resume(double actual, double seconds, long sampleNanos) {
        boolean trial = probing();
        if (verifiedSpeed > 0.0) {
            selected = Math.min(selected, verifiedSpeed);
        }
        selected = Math.min(selected, failedLimit);
        commanded = Math.max(0.0, actual);
        time = seconds;
        nanos = sampleNanos;
        trialSpeed = Double.NaN;
        pending = Double.NaN;
        bankWaitSeconds = 0.0;
        straightAdmitted = false;
        settledSeconds = 0.0;
        recoverySeconds = 0.0;
        freshEvidence = false;
        coordinated = false;
        awaitingBank = false;
        probeSpeedTracked = false;
        trialSeconds = 0.0;
        successfulTrials = 0;
        // Matching the previous selection makes the next stability check see no change.
        previousSelected = selected;
        usedEntryTrialScale = Double.NaN;
        trialActualFrom = Double.NaN;
        coordinatedReference = FixedWingExecutionBudget.BankReference.NONE;
        straightAuthority.reset();
        previousBudgetScale = Double.NaN;
        // Settling only follows an interrupted trial with overshoot. For example, selected 20 and
        // actual 21.2 exceed 20 + max(0.75, 1.0) = 21, so the failed-hold overspeed check is
        // suppressed while the speed sheds.
        resumeSettling = trial && actual > selected + Math.max(0.75, selected * 0.05);
        resumeSettlingSeconds = 0.0;
        resumeSettlingDeadline = Double.NaN;
        if (trial) {
            // An interrupted trial waits before another probe may start.
            probeCooldown = Math.max(6.0, probeCooldown);
        }
        recoveryReason = "short_interruption_resume";
        admissionReason = "awaiting_new_loaded_arc";
    }

    boolean probing() {
        return Double.isFinite(trialSpeed);
    }

    boolean coordinated() {
        return coordinated;
    }

    /**
     * A probe is reported only for a coordinated trial; an ordinary speed trial or no trial
     * returns NONE.
     */
    FixedWingExecutionBudget.OrbitProbe orbitProbe() {
        return coordinated && Double.isFinite(trialSpeed)
                ? new FixedWingExecutionBudget.OrbitProbe(awaitingBank, probeSpeedTracked,
                        coordinatedFrom, trialSpeed, coordinatedReference)
                : FixedWingExecutionBudget.OrbitProbe.NONE;
    }

    double arrivalSpeed(FixedWingGuidance.Settings settings, double radius, double requested) {
        return arrivalSpeed(settings, radius, requested, false);
    }

    /**
     * When radius or request differ exactly from the last update's context, the fresh candidate is
     * returned as is. Otherwise an entry bank trial step is offered if one is allowed. Failing
     * that, the speed is the lower of the held selection and the candidate.
     */
    double arrivalSpeed(FixedWingGuidance.Settings settings, double radius, double requested,
            boolean entryAllowed) {
        double candidate = choose(settings, radius, requested);
        if (radius != selectionRadius || requested != selectionRequest) {
            return candidate;
        }
        double trial = entryTrialTarget(settings, Math.min(candidate, failedLimit),
                entryAllowed);
        return Double.isFinite(trial) ? trial : Math.min(selected, candidate);
    }

    private double entryTrialTarget(FixedWingGuidance.Settings settings, double candidate,
            boolean entryAllowed) {
        FixedWingExecutionBudget.Limits execution = settings.execution();
        // Entry trials need all of these to hold: entry allowed, an ordinary demand without a
        // direct orbit, an available budget, no capture on the last sample, and the budget probing
        // for the entry bank reason. The bank scale must not have been used yet, and the maneuver
        // model must not be the fallback or no-fresh-thrust source.
        if (!entryAllowed || settings.demand() == null || settings.directOrbit() != null
                || !execution.available() || wasCaptured || !execution.recovery().probing()
                || !"entry_bank_probe".equals(execution.recovery().reason())
                || execution.bankScale() == usedEntryTrialScale
                || "fallback".equals(settings.maneuver().source())
                || "model_no_fresh_thrust".equals(settings.maneuver().source())) {
            return Double.NaN;
        }
        // The step is capped by the probe's maximum step from the current selection. A gain of
        // 0.01 or less, such as a candidate only 0.005 above the selection, returns NaN.
        double next = Math.min(candidate, selected + FixedWingExecutionBudget.OrbitProbe
                .maximumStep(selected));
        return next > selected + 0.01 ? next : Double.NaN;
    }

    String telemetry() {
        // Locale.ROOT keeps a decimal point regardless of the default locale; the two formatted
        // groups are concatenated.
        return String.format(Locale.ROOT,
                "(selected=%.2f,commanded=%.2f,candidate=%.2f,straightLimit=%.2f,straightRemaining=%.2f,entryTarget=%.2f,recoverySeconds=%.2f,straightAdmitted=%s,settledSeconds=%.2f,freshEvidence=%s,bankLoadRatio=%.3f,bankProbeThreshold=%.2f,admission=%s)",
                selected, commanded, candidateSpeed, straightLimit, straightRemaining,
                entryTarget, recoverySeconds, straightAdmitted, settledSeconds, freshEvidence,
                bankLoadRatio, LOADED_BANK_FRACTION, admissionReason)
                + String.format(Locale.ROOT,
                ",orbitRecovery=(verified=%.2f,trial=%.2f,failedLimit=%.2f,failedScale=%.3f,validation=%d,probeValidation=%d,trialSeconds=%.2f,cooldown=%.2f,coordinated=%s,awaitingBank=%s,reason=%s,successes=%d,stepLimit=%.3f,trialActualFrom=%.3f,entryTrialScale=%.4f)",
                verifiedSpeed, trialSpeed, failedLimit, failedScale, usedValidation,
                usedProbeValidation, trialSeconds, probeCooldown, coordinated, awaitingBank,
                recoveryReason, successfulTrials, stepLimit, trialActualFrom, usedEntryTrialScale);
    }

    String diagnosticActionKey() {
        // The key changes whenever the recovery reason, trial state, coordination, bank wait or
        // verified speed changes.
        return recoveryReason + ":" + probing() + ":" + coordinated + ":" + awaitingBank
                + ":" + verifiedSpeed;
    }

    /**
     * A negative measured speed counts as zero: with request 25, no command yet and actual -1, the
     * result is 0.
     */
    double planningSpeed(double requested, double actual) {
        // Plan with the current command; before the first command, use the
        // measured speed, never more than the request.
        return Double.isFinite(commanded) ? Math.min(requested, commanded)
                : Math.min(requested, Math.max(0.0, actual));
    }

    /**
     * Returns the largest speed between a floor and ceiling whose turn radius meets the required
     * radius, or the minimum-radius speed when none does. For example, request 30, vr 20 and speed
     * limit 28 give floor 21 and ceiling 28. A request of 18 gives floor and ceiling 18, and it
     * returns 18 at once.
     */
    static double choose(FixedWingGuidance.Settings settings, double radius, double requested) {
        if (settings.directOrbit() != null) {
            // A direct orbit holds the scheduler request.
            return requested;
        }
        if (settings.execution().available()) {
            // Keep a margin on the admitted turn radius.
            radius *= 0.9;
        }
        double floor = Math.min(requested, settings.performance().vr() * 1.05);
        double ceiling = Math.max(floor, Math.min(requested, settings.maneuver().speedLimit()));
        if (ceiling <= floor) {
            return floor;
        }
        // Negative bank settings count as level; without a finite power acceleration the bank is
        // also capped by the maneuver bank.
        double bank = Math.toRadians(Math.max(0.0, settings.bankDegrees()));
        if (!Double.isFinite(settings.maneuver().powerAcceleration())) {
            bank = Math.min(bank, settings.maneuver().bankRadians());
        }
        // Closed-form starting point: v1 15 at zero bank gives 15·sqrt(1.2) ≈ 16.43, then clamped
        // into the floor to ceiling range.
        double optimum = settings.performance().v1()
                * Math.sqrt(1.2 / Math.cos(bank));
        optimum = Math.max(floor, Math.min(ceiling, optimum));
        if (settings.execution().available()
                || Double.isFinite(settings.maneuver().powerAcceleration())) {
            // Turn radius need not be monotone in speed here; search for the
            // speed with the smallest radius, then schedule the largest speed
            // that still meets the required radius.
            double lo = floor;
            double hi = ceiling;
            // Ternary search over 24 rounds shrinks the range to (2/3)^24, about 6e-5 of its
            // width; it assumes a single minimum of radius over the range.
            for (int i = 0; i < 24; i++) {
                double a = lo + (hi - lo) / 3.0;
                double b = hi - (hi - lo) / 3.0;
                if (FixedWingGuidance.turnRadius(settings, a)
                        < FixedWingGuidance.turnRadius(settings, b)) {
                    hi = b;
                } else {
                    lo = a;
                }
            }
            optimum = (lo + hi) * 0.5;
        }
        // If even the ceiling fits, no search is needed. If the minimum-radius speed does not fit,
        // it is the best available and is returned although too large a radius.
        if (FixedWingGuidance.turnRadius(settings, ceiling) <= radius) {
            return ceiling;
        }
        if (FixedWingGuidance.turnRadius(settings, optimum) > radius) {
            return optimum;
        }
        double lo = optimum;
        double hi = ceiling;
        // Bisection between the fitting optimum and the non-fitting ceiling, 32 rounds; returning
        // `lo` keeps a speed that fits, assuming the radius grows with speed past the optimum.
        for (int i = 0; i < 32; i++) {
            double mid = (lo + hi) * 0.5;
            if (FixedWingGuidance.turnRadius(settings, mid) <= radius) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Shorthand overloads: no straight remaining, no retained selection, no recovery state and no
     * entry trial unless given.
     */
    double update(FixedWingGuidance.Settings settings, double radius, double requested,
                  double actual, double seconds, long sampleNanos, double acceleration) {
        return update(settings, radius, requested, actual, seconds, sampleNanos,
                acceleration, 0.0);
    }

    double update(FixedWingGuidance.Settings settings, double radius, double requested,
                  double actual, double seconds, long sampleNanos, double acceleration,
                  double remainingStraight) {
        return update(settings, radius, requested, actual, seconds, sampleNanos,
                acceleration, remainingStraight, false);
    }

    double update(FixedWingGuidance.Settings settings, double radius, double requested,
                double actual, double seconds, long sampleNanos, double acceleration,
                double remainingStraight, boolean retainSelection) {
        return update(settings, radius, requested, actual, seconds, sampleNanos,
                acceleration, remainingStraight, retainSelection,
                FixedWingOrbitHold.Recovery.NONE);
    }

    double update(FixedWingGuidance.Settings settings, double radius, double requested,
                  double actual, double seconds, long sampleNanos, double acceleration,
                  double remainingStraight, boolean retainSelection,
                  FixedWingOrbitHold.Recovery recovery) {
        return update(settings, radius, requested, actual, seconds, sampleNanos,
                acceleration, remainingStraight, retainSelection, recovery, false);
    }

    /**
     * Advances one sample and returns the new speed command. Steps run in order: sample gap,
     * policy change, failure or withdrawal, first capture, failure latch release, coordinated bank
     * admission, trial confirmation, step limits and probe setup, selection, snapshots, then
     * straight admission and command slew. Later steps read fields earlier steps changed.
     */
    double update(FixedWingGuidance.Settings settings, double radius, double requested,
                  double actual, double seconds, long sampleNanos, double acceleration,
                  double remainingStraight, boolean retainSelection,
                  FixedWingOrbitHold.Recovery recovery, boolean entryAllowed) {
        // Seconds are used when both samples are non-negative, for example 10.0 then 10.1 gives
        // 0.1. Nanoseconds are used when both are negative. A mix or the first sample gives 0.
        double dt = Double.isFinite(time) && seconds >= 0.0 && time >= 0.0
                ? seconds - time
                : (seconds < 0.0 && time < 0.0 ? (sampleNanos - nanos) * 1e-9 : 0.0);
        time = seconds;
        nanos = sampleNanos;
        // A missing, negative or long sample gap restarts the settling timers.
        boolean interrupted = !Double.isFinite(dt) || dt < 0.0 || dt > 0.25;
        if (interrupted) {
            // A gap of, say, 0.3 s counts as an interruption; zeroing it keeps the timers below
            // from advancing on stale data.
            dt = 0.0;
            settledSeconds = 0.0;
            recoverySeconds = 0.0;
            straightAdmitted = false;
            pending = Double.NaN;
            successfulTrials = 0;
        }
        double candidate = choose(settings, radius, requested);

        // A materially changed orbit policy invalidates earlier verification.
        boolean changed = radius != policyRadius || requested != policyRequest
                || settings.bankDegrees() != policyBank
                || Math.abs(settings.performance().v1() - policyV1)
                        > Math.max(0.1, policyV1 * 0.05)
                || Math.abs(settings.performance().vr() - policyVr)
                        > Math.max(0.1, policyVr * 0.05);
        // Radius, request and bank are compared exactly; v1 and vr use max(0.1, 5%), so v1 20
        // tolerates 1.0. A change clears trial, failure, evidence and cooldown state and records
        // the new policy. The selection and verified speed are kept.
        if (changed) {
            straightAuthority.reset();
            straightAdmitted = false;
            settledSeconds = 0.0;
            failedLimit = Double.POSITIVE_INFINITY;
            trialSpeed = Double.NaN;
            wasCaptured = false;
            usedValidation = 0L;
            failureLatched = false;
            usedProbeValidation = 0L;
            probeCooldown = 0.0;
            trialSeconds = 0.0;
            successfulTrials = 0;
            usedEntryTrialScale = Double.NaN;
            trialActualFrom = Double.NaN;
            lastConfirmedStep = 0.5;
            modeledSeen = false;
            probeSpeedTracked = false;
            awaitingBank = false;
            coordinated = false;
            bankWaitSeconds = 0.0;
            recoveryReason = "policy_changed";
            policyRadius = radius;
            policyRequest = requested;
            policyBank = settings.bankDegrees();
            policyV1 = settings.performance().v1();
            policyVr = settings.performance().vr();
            resumeSettling = false;
        }
        // Flooring at zero matters because later gates test the cooldown for exactly zero.
        probeCooldown = Math.max(0.0, probeCooldown - dt);
        if (Double.isFinite(trialSpeed)) {
            trialSeconds += dt;
        }
        if (awaitingBank) {
            bankWaitSeconds += dt;
        }
        boolean ordinary = settings.demand() != null && settings.directOrbit() == null;
        boolean unavailableModel = "fallback".equals(settings.maneuver().source())
                || "model_no_fresh_thrust".equals(settings.maneuver().source());
        if (ordinary && !unavailableModel) {
            modeledSeen = true;
        }
        // A fallback counts as a model loss only if a usable model was seen earlier on an ordinary
        // orbit.
        boolean modelFallback = ordinary && modeledSeen && unavailableModel;
        boolean localReady;
        boolean loadedReady;

        if (!recovery.captured() || recovery.adjusting() || unavailableModel) {
            successfulTrials = 0;
        }
        FixedWingExecutionBudget.Limits execution = settings.execution();
        if (ordinary && !execution.available()) {
            successfulTrials = 0;
        }
        // A managed budget on an ordinary orbit supplies the verified bank scale; otherwise the
        // hold's own bank scale is used.
        double confirmedScale = ordinary && execution.recovery().managed()
                ? execution.recovery().verifiedScale()
                : recovery.bankScale();
        // A candidate drop of more than 0.1 or a scale drop of more than 0.002 breaks the success
        // streak, so steps shrink back to 0.5.
        if (candidate < selected - 0.1 || confirmedScale < previousBudgetScale - 0.002) {
            successfulTrials = 0;
        }
        localReady = settings.demand() != null && recovery.probeReady();
        loadedReady = recovery.ready() || localReady;
        // A coordinated probe has stopped when the budget no longer probes and the confirmed scale
        // did not rise more than 0.002 above where the probe started.
        boolean stoppedBank = coordinated && !awaitingBank && execution.available()
                && !execution.recovery().probing() && confirmedScale <= coordinatedScale + 0.002;
        // The last outcome is preferred; the current reason is used only while the outcome is
        // "none".
        String bankOutcome = "none".equals(execution.recovery().lastOutcome())
                ? execution.recovery().reason() : execution.recovery().lastOutcome();
        boolean rejectedBank = stoppedBank && switch (bankOutcome) {
            case "tracking_failed", "capability_reduced", "probe_timeout" -> true;
            default -> false;
        };
        FixedWingExecutionBudget.ProbeLoad probeLoad = execution.recovery().load();
        // The budget's load must describe this very trial, with from and target speeds equal
        // within 1e-6.
        boolean matchingLoad = coordinated && probeLoad.elapsedSeconds() > 0.0
                && !"none".equals(probeLoad.basis())
                && Math.abs(probeLoad.fromSpeed() - coordinatedFrom) < 1e-6
                && Math.abs(probeLoad.targetSpeed() - trialSpeed) < 1e-6;
        // The bank load ran but the request was never established, and the speed is still near the
        // verified speed; such a trial is not failed by the timeout.
        boolean unexercised = matchingLoad && !probeLoad.requestEstablished()
                && actual >= verifiedSpeed - Math.max(0.75, verifiedSpeed * 0.05);
        boolean withdrawnBank = stoppedBank && switch (bankOutcome) {
            case "coordinated_unexercised_timeout", "reference_unsettled_timeout", "stage_ineligible" -> true;
            default -> false;
        };
        // A running trial not waiting for bank fails on lost capture, hold adjustment, a lower
        // bank scale or a rejected bank. It also fails on overspeed beyond max(0.75, 5%), or, for
        // non-ordinary orbits, a candidate below the trial. Demand trials also time out after
        // max(6 s, twice the response time), for example 8 s with a 4 s response, unless tracking
        // or excused.
        boolean failedTrial = Double.isFinite(trialSpeed) && !awaitingBank
                && (!recovery.captured() || recovery.adjusting()
                || (!ordinary && candidate < trialSpeed - 0.1)
                || confirmedScale < trialScale - 0.02
                || rejectedBank
                || actual > trialSpeed + Math.max(0.75, trialSpeed * 0.05)
                || (settings.demand() != null
                && trialSeconds > Math.max(6.0,
                        2.0 * FixedWingTurnGuidance.responseSeconds(settings,
                                Math.max(1.0, actual)))
                && !tracksTrial(actual) && !unexercised && !withdrawnBank));
        if (resumeSettling) {
            if (!Double.isFinite(resumeSettlingDeadline)) {
                // The deadline is set once. With actual 24, selected 20, braking 2 and a 1.5 s
                // response it is 2 + 1.5 = 3.5 s, clamped to 1–6 s.
                double braking = FixedWingSegmentSpeed.braking(settings, acceleration);
                double secondsToShed = Math.max(0.0, actual - selected)
                        / Math.max(0.1, braking);
                resumeSettlingDeadline = Math.max(1.0, Math.min(6.0, secondsToShed
                        + FixedWingTurnGuidance.responseSeconds(settings,
                                Math.max(1.0, actual))));
            }
            resumeSettlingSeconds += dt;
            if (resumeSettlingSeconds >= resumeSettlingDeadline) {
                resumeSettling = false;
            }
        }
        // A captured hold fails when the confirmed budget drops or the speed
        // overshoots the selection outside a resume settling window.
        boolean failedHold = recovery.captured()
                && (confirmedScale < previousBudgetScale - 0.02
                        || (!resumeSettling
                                && actual > selected + Math.max(0.75, selected * 0.05)));
        // Failure needs capture on the previous sample and acts once until the latch clears.
        // Outside a trial the ceiling is one confirmed step below the selection: selected 22, step
        // 0.5 and verified 23 give 21.5. It is never below 1.05·vr.
        if (wasCaptured && !failureLatched && (failedTrial || failedHold)) {
            double ceiling = Double.isFinite(trialSpeed) ? verifiedSpeed
                    : Math.min(verifiedSpeed, selected - Math.max(0.5, lastConfirmedStep));
            failedLimit = Math.min(failedLimit,
                    Math.max(settings.performance().vr() * 1.05, ceiling));
            failedScale = Double.isFinite(trialSpeed) ? trialScale : previousBudgetScale;
            // Hold the failure until the confirmed budget recovers.
            failureLatched = true;
            trialSpeed = Double.NaN;
            pending = Double.NaN;
            recoverySeconds = 0.0;
            probeCooldown = 6.0;
            trialSeconds = 0.0;
            probeSpeedTracked = false;
            awaitingBank = false;
            coordinated = false;
            bankWaitSeconds = 0.0;
            recoveryReason = "tracking_failed";
            successfulTrials = 0;
        } else if (ordinary && Double.isFinite(trialSpeed)
                && (modelFallback || (!awaitingBank && candidate < trialSpeed - 0.1)
                || (coordinated && (!execution.available() || interrupted || stoppedBank)))) {
            withdrawProbe(candidate, modelFallback ? "model_unavailable"
                    : interrupted ? "sample_interrupted" : stoppedBank ? "bank_probe_cancelled"
                    : "candidate_restricted");
            usedValidation = recovery.validation();
            usedProbeValidation = recovery.probeValidation();
        }
        if (recovery.captured() && !wasCaptured) {
            // On first capture the current selection becomes the verified speed.
            verifiedSpeed = selected > 0.0 ? Math.min(selected, candidate) : candidate;
            // Consuming the counters here keeps evidence present at capture from confirming a
            // later trial.
            usedValidation = recovery.validation();
            usedProbeValidation = recovery.probeValidation();
        }
        // The latch clears only after cooldown, with ready evidence, and when the confirmed scale
        // beats the failed one by max(0.05, 10%). Failed scale 0.6 needs above 0.66; an initial 0
        // needs above 0.05.
        if (recovery.captured() && loadedReady
                && (!ordinary || execution.available())
                && probeCooldown == 0.0
                && confirmedScale > failedScale + Math.max(0.05, failedScale * 0.10)) {
            failedLimit = Double.POSITIVE_INFINITY;
            failureLatched = false;
        }
        candidate = Math.min(candidate, failedLimit);
        retainSelection = retainSelection || resumeSettling;

        // Once the budget probes a coordinated bank, the selection jumps to the trial speed and
        // tracking starts. A candidate more than 0.05 below the trial or a six-second wait
        // withdraws the probe instead.
        if (coordinated && awaitingBank) {
            if (execution.recovery().probing() && execution.recovery().coordinated()) {
                if (candidate < trialSpeed - 0.05) {
                    withdrawProbe(candidate, "coordinated_candidate_restricted");
                } else {
                    selected = trialSpeed;
                    awaitingBank = false;
                    trialSeconds = 0.0;
                    bankWaitSeconds = 0.0;
                    recoveryReason = "coordinated_speed_probe";
                }
            } else if (bankWaitSeconds >= 6.0) {
                withdrawProbe(candidate, "bank_not_admitted");
            }
        }
        boolean newEvidence = (recovery.ready() && recovery.validation() != usedValidation)
                || (localReady && recovery.probeValidation() != usedProbeValidation);
        boolean speedTracked = Double.isFinite(trialSpeed) && !awaitingBank && tracksTrial(actual);
        // Confirmation needs capture, a trial, new evidence and no model fallback. Ordinary trials
        // also need the speed tracked, and coordinated ones need a bank scale rise over 0.002. A
        // trial from 20 to 20.5 records a 0.5 step and makes the current selection verified.
        if (recovery.captured() && Double.isFinite(trialSpeed) && newEvidence
                && !modelFallback && (!ordinary || speedTracked)
                && (!coordinated || confirmedScale > coordinatedScale + 0.002)) {
            lastConfirmedStep = trialSpeed - coordinatedFrom;
            verifiedSpeed = selected;
            trialSpeed = Double.NaN;
            trialSeconds = 0.0;
            if (!ordinary) {
                usedValidation = recovery.validation();
                usedProbeValidation = recovery.probeValidation();
            }
            if (ordinary && execution.recovery().managed()) {
                successfulTrials = Math.min(16, successfulTrials + 1);
            }
            probeCooldown = 2.0;
            probeSpeedTracked = false;
            awaitingBank = false;
            coordinated = false;
            bankWaitSeconds = 0.0;
            recoveryReason = "speed_confirmed";
        }

        // Outside an entry bank probe the used scale is forgotten, so the next entry probe may act
        // again.
        boolean acceptedEntryTrial = !recovery.captured()
                && execution.recovery().probing()
                && "entry_bank_probe".equals(execution.recovery().reason());
        boolean entryBankTrial = entryAllowed && acceptedEntryTrial;
        if (!acceptedEntryTrial) {
            usedEntryTrialScale = Double.NaN;
        }
        // Raising is permitted before capture, or after capture with no trial, new evidence and
        // cooldown over. The budget must not be probing, except for an entry trial at an unused
        // scale, and the model must not have fallen back.
        boolean permit = (!recovery.captured()
                        || (!Double.isFinite(trialSpeed) && newEvidence && probeCooldown == 0.0))
                && (!execution.recovery().probing()
                        || (entryBankTrial
                                && execution.bankScale() != usedEntryTrialScale))
                && !modelFallback;
        double goal = FixedWingGuidance.maneuverBankRadians(settings, Math.max(1.0, actual));
        bankLoadRatio = goal > 1e-9 ? Math.abs(execution.measuredBank()) / goal : 0.0;
        // With a 30° goal the measured bank must reach 22.5°; goals of 3° or less never count as
        // loaded.
        boolean loadedBank = !unavailableModel && goal > Math.toRadians(3.0)
                && Math.abs(execution.measuredBank()) >= Math.max(Math.toRadians(3.0),
                        goal * LOADED_BANK_FRACTION);
        stepLimit = 0.5;
        if (ordinary && execution.recovery().managed()) {
            // With 0 or 1 successes the step is 0.5; with 2, 3 and 4 it is 0.75, 1.125 and about
            // 1.69, before the caps.
            double grown = successfulTrials < 2 ? 0.5
                    : 0.5 * Math.pow(1.5, successfulTrials - 1);
            // Also limit the step to the speed that three more degrees of
            // bank load can hold on this radius.
            double load = Math.atan2(selected * selected, settings.gravity()
                    * radius * Math.max(0.01, settings.maneuver().efficiency()));
            double nextLoad = Math.min(Math.toRadians(85.0), load + Math.toRadians(3.0));
            double bankStep = Math.sqrt(settings.gravity() * radius
                    * Math.max(0.01, settings.maneuver().efficiency())
                    * Math.tan(nextLoad)) - selected;
            stepLimit = Math.max(0.0, Math.min(Math.min(grown,
                    FixedWingExecutionBudget.OrbitProbe.maximumStep(selected)), bankStep));
        }
        double coordinatedTarget = Double.NaN;
        // A coordinated probe needs ordinary demand, an available managed budget, no trial,
        // advancing time, permission, a settled capture, no retained selection, and a matching or
        // absent bank reference. The candidate must not fall below the selection, and must stay
        // close unless the bank is loaded. There must also be request headroom and safety room
        // above the current bank scale.
        if (ordinary && execution.available() && execution.recovery().managed()
                && !probing() && dt > 0.0 && permit && recovery.captured()
                && !recovery.adjusting() && !retainSelection
                && (!recovery.bankReference().available()
                        || (recovery.bankReference().matches(selected)
                                && recovery.bankReference().radius()
                                        == recovery.referenceRadius()))
                && candidate >= selected && (loadedBank
                        || candidate <= selected + Math.max(0.05, selected * 0.005))
                && requested > selected + 0.05
                && execution.safetyBankScale() > execution.bankScale() + 0.002) {
            double bank = FixedWingGuidance.bankLimitRadians(settings, Math.max(1.0, actual));
            if (bank > Math.toRadians(3.0)) {
                // The scale step is min(0.05, 3°/bank limit): a 30° limit gives 0.05, an 80° limit
                // about 0.0375, never past the safety scale.
                double proposed = Math.min(execution.safetyBankScale(),
                        execution.bankScale()
                                + Math.min(0.05, Math.toRadians(3.0) / bank));
                // The target is the lowest of one step, the speed `choose` allows with the
                // proposed bank goal, and the failure ceiling; a gain of 0.05 or less starts no
                // probe.
                double next = Math.min(Math.min(selected + stepLimit,
                        choose(settings.withExecution(execution.withBankGoal(proposed)),
                                radius, requested)), failedLimit);
                if (next > selected + 0.05) {
                    coordinatedTarget = next;
                }
            }
        }
        double entryAction = entryTrialTarget(settings, candidate, entryAllowed);
        // Branch order decides precedence: coordinated probe, entry step, immediate drop, then the
        // guarded rise.
        if (coordinated) {
            // While a coordinated probe runs, the selection may only drop.
            selected = Math.min(selected, candidate);
            pending = Double.NaN;
            recoverySeconds = 0.0;
        } else if (entryBankTrial && permit && !retainSelection
                && dt > 0.0 && Double.isFinite(entryAction)) {
            // An entry bank probe raises the selection by one step, once per
            // bank scale.
            selected = entryAction;
            usedEntryTrialScale = execution.bankScale();
            pending = Double.NaN;
            recoverySeconds = 0.0;
        } else if (!Double.isFinite(selectionRadius) || radius != selectionRadius
                || requested != selectionRequest || candidate <= selected) {
            selected = candidate;
            pending = Double.NaN;
            recoverySeconds = 0.0;
        } else if (entryBankTrial) {
            // Do not start a speed order in the same sample as a bank order.
            pending = Double.NaN;
            recoverySeconds = 0.0;
        } else if (Double.isFinite(coordinatedTarget)) {
            // The coordinated bank probe set up below carries the speed change.
        } else if (retainSelection || !permit) {
            pending = Double.NaN;
            recoverySeconds = 0.0;
        } else if (candidate > selected + 0.01) {
            if (!Double.isFinite(pending)
                    || Math.abs(candidate - pending) > Math.max(0.05, candidate * 0.03)) {
                pending = candidate;
                recoverySeconds = 0.0;
            } else {
                pending = candidate;
                recoverySeconds += dt;
            }
            // Before capture the whole candidate is adopted; after capture the step becomes a
            // trial with its start speed, scale and evidence counters recorded.
            if (recoverySeconds >= 1.0) {
                double from = selected;
                // Once captured, raise the speed by at most one step and
                // track it as a trial until it is confirmed.
                selected = recovery.captured()
                        ? Math.min(candidate, selected + stepLimit)
                        : candidate;
                if (recovery.captured()) {
                    trialSpeed = selected;
                    usedValidation = recovery.validation();
                    usedProbeValidation = recovery.probeValidation();
                    trialSeconds = 0.0;
                    trialScale = confirmedScale;
                    trialActualFrom = actual;
                    coordinatedFrom = from;
                    recoveryReason = "speed_probe";
                }
                pending = Double.NaN;
                recoverySeconds = 0.0;
            }
        }
        // The selection stays put; only the target is stored until the budget admits the bank on a
        // later sample.
        if (Double.isFinite(coordinatedTarget)) {
            coordinated = true;
            awaitingBank = true;
            probeSpeedTracked = false;
            coordinatedFrom = selected;
            coordinatedScale = confirmedScale;
            coordinatedReference = recovery.bankReference();
            trialActualFrom = actual;
            trialSpeed = coordinatedTarget;
            trialScale = confirmedScale;
            trialSeconds = 0.0;
            bankWaitSeconds = 0.0;
            pending = Double.NaN;
            recoverySeconds = 0.0;
            usedValidation = recovery.validation();
            usedProbeValidation = recovery.probeValidation();
            recoveryReason = "awaiting_bank_probe";
        }
        probeSpeedTracked = coordinated && !awaitingBank && !modelFallback && tracksTrial(actual);
        candidateSpeed = candidate;
        freshEvidence = newEvidence;
        // The first matching condition names what currently blocks or drives a speed rise.
        admissionReason = awaitingBank ? "awaiting_bank"
                : probing() ? "speed_trial"
                : modelFallback ? "model_unavailable"
                : execution.recovery().probing() ? "bank_trial"
                : retainSelection ? "entry_or_arc_not_ready"
                : probeCooldown > 0.0 ? "cooldown"
                : recovery.captured() && !newEvidence ? "awaiting_new_loaded_arc"
                : candidate <= selected + 0.01 ? "at_candidate"
                : Double.isFinite(pending) ? "candidate_settling" : "ready";
        // Snapshots for the next sample's capture, scale-drop and context comparisons.
        wasCaptured = recovery.captured();
        previousBudgetScale = confirmedScale;
        selectionRadius = radius;
        selectionRequest = requested;

        double floor = Math.min(requested, settings.performance().vr() * 1.05);
        double rate = FixedWingSegmentSpeed.braking(settings, acceleration);
        double up = FixedWingSegmentSpeed.acceleration(settings,
                Math.max(actual, Double.isFinite(commanded) ? commanded : actual), rate);
        straightRemaining = Math.max(0.0, remainingStraight);
        double cruise = Math.max(floor, Math.min(requested, settings.maneuver().speedLimit()));
        // The selection counts as stable within max(0.05, 1%) of the previous sample; any larger
        // move restarts straight admission.
        boolean stableSelection = Double.isFinite(previousSelected)
                && Math.abs(selected - previousSelected) <= Math.max(0.05, selected * 0.01);
        if (straightRemaining <= 0.0 || !stableSelection) {
            straightAdmitted = false;
            settledSeconds = 0.0;
        }
        if (!straightAdmitted) {
            // For selection 30, actual must lie within 0.9 and the command within 0.5 for two
            // seconds before a straight segment is admitted.
            boolean settled = stableSelection
                    && Math.abs(actual - selected) <= Math.max(0.5, selected * 0.03)
                    && (!Double.isFinite(commanded)
                            || Math.abs(commanded - selected) <= 0.5);
            settledSeconds = settled ? settledSeconds + dt : 0.0;
            if (straightRemaining > 0.0 && settledSeconds >= 2.0) {
                straightAdmitted = true;
            }
        }
        previousSelected = selected;
        // Until admission, the straight cruise speed may not exceed the orbit selection when the
        // budget is available.
        if (settings.execution().available() && !straightAdmitted) {
            cruise = Math.min(cruise, selected);
        }
        FixedWingStraightAuthority.Cost cost = straightAuthority.update(settings, dt,
                Math.max(actual, Double.isFinite(commanded) ? commanded : actual), rate);
        FixedWingSegmentSpeed.EntryPlan entry = FixedWingSegmentSpeed.entryPlan(
                cruise, selected, floor, actual, commanded, up,
                cost.braking(), cost.response(), straightRemaining > 0.0);
        entryTarget = entry.commandSpeed();
        straightLimit = entry.limit(straightRemaining);

        // The first command starts at the request when the selection reaches it, otherwise at the
        // measured speed clamped into floor and request.
        if (!Double.isFinite(commanded)) {
            commanded = selected >= requested - 1e-6
                    ? requested
                    : Math.max(floor, Math.min(requested, actual));
        }
        // Rises use the acceleration rate and falls the braking rate, then the result is clamped
        // into floor and request.
        commanded = FixedWingSegmentSpeed.slew(settings, commanded, straightLimit,
                straightLimit > commanded ? up : rate, dt);
        commanded = Math.max(floor, Math.min(requested, commanded));
        // Settling also ends early once the speed is within tolerance of the selection on a sample
        // with advancing time.
        if (resumeSettling && dt > 0.0
                && Math.abs(actual - selected) <= Math.max(0.5, selected * 0.03)) {
            resumeSettling = false;
        }
        return commanded;
    }

    /**
     * Falls back to the lower of the verified speed and the candidate and blocks new trials for
     * six seconds; validation counters are left to the caller.
     */
    private void withdrawProbe(double candidate, String why) {
        selected = Math.min(verifiedSpeed, candidate);
        trialSpeed = Double.NaN;
        pending = Double.NaN;
        probeSpeedTracked = false;
        awaitingBank = false;
        coordinated = false;
        recoverySeconds = 0.0;
        bankWaitSeconds = 0.0;
        trialSeconds = 0.0;
        probeCooldown = 6.0;
        recoveryReason = why;
        successfulTrials = 0;
    }

    /**
     * A trial tracks when actual is within max(0.3, 2%) of the target and has covered 75% of the
     * change. From 20 to 21 that means 20.75 to 21.42. A NaN start speed makes it false.
     */
    private boolean tracksTrial(double actual) {
        double remaining = trialSpeed - trialActualFrom;
        return Math.abs(actual - trialSpeed) <= Math.max(0.3, trialSpeed * 0.02)
                && (remaining <= 0.0 || actual >= trialActualFrom + 0.75 * remaining);
    }
}
