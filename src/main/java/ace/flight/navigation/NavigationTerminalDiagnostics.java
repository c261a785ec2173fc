/*
 * Gates debug tracing of navigation terminals behind one process-wide switch. The helpers
 * rate-limit sampling: route signals at least every 20 ticks, axial queries and maneuvers about
 * once per time unit, with state kept inside each ManeuverSampler instance. The formatters build
 * key=value text with radians converted to degrees under Locale.ROOT.
 */
package ace.flight.navigation;

import java.util.Locale;
import java.util.Objects;

public final class NavigationTerminalDiagnostics {

    /**
     * Volatile, so a toggle made on one thread is seen by others without locking.
     */
    private static volatile boolean enabled;

    private NavigationTerminalDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Only the next_path and previous_path actions are traced.
     */
    public static boolean tracesRouteAction(String actionId) {
        return enabled
                && ("next_path".equals(actionId) || "previous_path".equals(actionId));
    }

    /**
     * The MIN_VALUE check runs before the subtraction, so a first sample never overflows. A
     * backward tick also samples. With last 100 and no change, tick 119 gives false and tick 120
     * gives true.
     */
    public static boolean shouldSampleRouteSignal(
            long tick,
            long lastSampledTick,
            boolean changed
    ) {
        return enabled
                && (changed
                || lastSampledTick == Long.MIN_VALUE
                || tick < lastSampledTick
                || tick - lastSampledTick >= 20L);
    }

    /**
     * A non-finite last time, such as NaN before any sample, forces a sample. The threshold just
     * under 1 lets a step meant to be 1.0 that rounds slightly low still sample.
     */
    public static boolean shouldSampleAxialQuery(double time, double lastSampledTime) {
        return enabled
                && Double.isFinite(time)
                && (!Double.isFinite(lastSampledTime)
                || time < lastSampledTime
                || time - lastSampledTime >= 0.999999999D);
    }

    public static final class ManeuverSampler {

        /**
         * time is the last sampled time. lastSeenTime is the time of the last call, used to drop
         * repeated calls at the same instant.
         */
        private double time = Double.NaN;
        private double lastSeenTime = Double.NaN;
        private String key;

        public void reset() {
            time = Double.NaN;
            lastSeenTime = Double.NaN;
            key = null;
        }

        public boolean sample(double now, String maneuverKey) {
            // Disabling clears the state, so the first call after re-enabling samples at once.
            if (!enabled) {
                reset();
                return false;
            }
            // A repeat call at the same now returns false even if the key changed.
            if (!Double.isFinite(now) || now == lastSeenTime) return false;
            lastSeenTime = now;
            // A new key samples immediately. The same key waits until shouldSampleAxialQuery
            // passes.
            if (Objects.equals(key, maneuverKey)
                    && !shouldSampleAxialQuery(now, time)) {
                return false;
            }
            time = now;
            key = maneuverKey;
            return true;
        }
    }

    /**
     * envelope is in radians. The goal and safety banks are derived from it before the degree
     * conversion, and the reference-stability and probe-load groups are appended after a comma.
     */
    public static String maneuverBudgetDetails(FixedWingExecutionBudget.Limits limits, double envelope) {
        FixedWingExecutionBudget.Recovery recovery = limits.recovery();
        String budget = String.format(Locale.ROOT,
                "bankBudget=(available=%s,goalScale=%.6f,verifiedScale=%.6f,"
                        + "trialScale=%.6f,safetyScale=%.6f,envelopeDeg=%.3f,"
                        + "goalDeg=%.3f,safetyDeg=%.3f,measuredDeg=%.3f,rollRateDeg=%.3f,"
                        + "rollAccelerationDeg=%.3f),budgetRecovery=(probing=%s,stable=%.3f,"
                        + "cooldown=%.3f,reason=%s,coordinated=%s,outcome=%s)",
                limits.available(), limits.bankScale(), recovery.verifiedScale(),
                recovery.trialScale(), limits.safetyBankScale(),
                Math.toDegrees(envelope), Math.toDegrees(limits.goalBank(envelope)),
                Math.toDegrees(limits.safetyBank(envelope)),
                Math.toDegrees(limits.measuredBank()), Math.toDegrees(limits.rollRate()),
                Math.toDegrees(limits.rollAcceleration()), recovery.probing(),
                recovery.stableSeconds(), recovery.cooldownSeconds(), recovery.reason(),
                recovery.coordinated(), recovery.lastOutcome());
        return budget + ","
                + referenceStabilityDetails(recovery.reference()) + ","
                + probeLoadDetails(recovery.load());
    }

    /**
     * Angles are converted to degrees, and other values are printed as they are.
     */
    public static String probeLoadDetails(FixedWingExecutionBudget.ProbeLoad probe) {
        return String.format(Locale.ROOT, "probeLoad="
                        + "(basis=%s,radius=%.3f,fromSpeed=%.4f,targetSpeed=%.4f,originPlannedDeg=%.4f,"
                        + "originMeasuredDeg=%.4f,admissionPlannedDeg=%.4f,admissionMeasuredDeg=%.4f,"
                        + "requiredRiseDeg=%.4f,requestedRiseDeg=%.4f,plannedRiseDeg=%.4f,"
                        + "measuredRiseDeg=%.4f,fundedRequest=%s,requestSeconds=%.3f,"
                        + "requestEstablished=%s,plannedLoaded=%s,measuredLoaded=%s,speedTracked=%s,"
                        + "elapsed=%.3f,blocked=%s)",
                probe.basis(), probe.radius(), probe.fromSpeed(), probe.targetSpeed(),
                Math.toDegrees(probe.originPlannedBank()),
                Math.toDegrees(probe.originMeasuredBank()),
                Math.toDegrees(probe.admissionPlannedBank()),
                Math.toDegrees(probe.admissionMeasuredBank()),
                Math.toDegrees(probe.requiredRise()),
                Math.toDegrees(probe.requestedRise()), Math.toDegrees(probe.plannedRise()),
                Math.toDegrees(probe.measuredRise()), probe.fundedRequest(),
                probe.requestSeconds(),
                probe.requestEstablished(), probe.plannedLoaded(), probe.measuredLoaded(),
                probe.speedTracked(),
                probe.elapsedSeconds(), probe.blocked());
    }

    /**
     * Angles and rates are printed in degrees.
     */
    public static String referenceStabilityDetails(
            FixedWingExecutionBudget.ReferenceStability stability) {
        return String.format(Locale.ROOT, "referenceStability="
                        + "(quiet=%s,seconds=%.3f,requestedDeg=%.4f,filteredDeg=%.4f,"
                        + "rawRateDeg=%.4f,filteredRateDeg=%.4f,deviationDeg=%.4f,"
                        + "plannedDeg=%.4f,plannedRateDeg=%.4f)",
                stability.quiet(), stability.stableSeconds(),
                Math.toDegrees(stability.requestedBank()), Math.toDegrees(stability.filteredBank()),
                Math.toDegrees(stability.rawRate()), Math.toDegrees(stability.filteredRate()),
                Math.toDegrees(stability.deviation()), Math.toDegrees(stability.plannedBank()),
                Math.toDegrees(stability.plannedRate()));
    }

    /**
     * Returns null when diagnostics are off or the failure is not an
     * InvalidFlightDirectionException, so callers must allow for null.
     */
    public static String directionFailureDetails(RuntimeException failure) {
        if (!enabled || !(failure instanceof InvalidFlightDirectionException invalid)) {
            return null;
        }
        return "violations=" + invalid.violations()
                + " attempted=" + invalid.attempt()
                + " generation=(" + invalid.generationContext() + ")";
    }

    /**
     * Checks run in precedence order. For example, direction 1 at index 4 of 5 gives
     * ignored_last_path, while direction 0 always reaches ignored_no_change.
     */
    public static String routePulseOutcome(boolean signalHigh, boolean rising,
                                           boolean accepted, int direction,
                                           int waypointIndex, int waypointCount) {
        if (accepted) return "accepted";
        if (!signalHigh) return "ignored_low";
        if (!rising) return "ignored_not_rising";
        if (direction > 0 && waypointIndex >= waypointCount - 1) {
            return "ignored_last_path";
        }
        if (direction < 0 && waypointIndex <= 0) {
            return "ignored_first_path";
        }
        return "ignored_no_change";
    }
}
