/*
 * Holds a runway's landing-speed window together with the settings and raw axial braking limits it
 * came from, and turns them into speed clamping, a diagnosed issue and telemetry text. evaluate
 * plans the window from the effective settings, while the raw settings only supply the axial
 * limits used to tell a missing braking query from a usable one. restrict applies the window only
 * when effectiveLimitAvailable allows, and issue ranks the possible problems, with failureReason
 * and telemetry built on it.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingStoppingDistance;

record FixedWingRunwayBudget(
        FixedWingLandingSpeed.Plan limit,
        FixedWingGuidance.Settings settings,
        FixedWingAxialBudget.Limits raw,
        double length,
        double fallback) {
    static FixedWingRunwayBudget evaluate(
            FixedWingGuidance.Settings raw,
            FixedWingGuidance.Settings effective,
            double length,
            double requested,
            double fallback) {
        return new FixedWingRunwayBudget(
                FixedWingLandingSpeed.plan(effective, length, requested, fallback),
                effective, raw.axial(), length, fallback);
    }

    /**
     * Braking counts as missing only when a demand model exists and the raw braking is not
     * positive.
     */
    boolean queryMissing() {
        return settings.demand() != null && raw.braking() <= 0D;
    }

    /**
     * The window is usable when the plan is not runway limited and, with a demand model, the raw
     * query is present and effective axial braking is available and positive.
     */
    boolean effectiveLimitAvailable() {
        return !limit.runwayLimited() && (settings.demand() == null
                || !queryMissing() && settings.axial().available()
                        && settings.axial().braking() > 0D);
    }

    /**
     * Minimum 40 and maximum 60 turn a target of 70 into 60 and 30 into 40; when the window is
     * unusable the target passes through.
     */
    double restrict(double target) {
        return effectiveLimitAvailable()
                ? Math.max(limit.minimum(), Math.min(target, limit.maximum()))
                : target;
    }

    /**
     * Keeps a 5 margin off the runway length, never below zero.
     */
    double usable() {
        return Math.max(0D, length - 5D);
    }

    /**
     * At least 1 s.
     */
    double response() {
        return Math.max(1D, FixedWingSegmentSpeed.responseSeconds(settings));
    }

    /**
     * Checks in order: no demand model, rollout at the minimum speed overrunning the usable length
     * when a stopping model exists, missing raw braking split by whether it is confirmed zero, and
     * last the plan's own runway limit.
     */
    String issue() {
        if (settings.demand() == null) {
            return "none";
        }
        boolean groundKnown = settings.stopping().status()
                != FixedWingStoppingDistance.Status.UNAVAILABLE;
        if (groundKnown && FixedWingLandingSpeed.rolloutModelDistance(
                settings, limit.minimum(), fallback) > usable() + 1e-8D) {
            return "runway_braking_insufficient";
        }
        if (queryMissing()) {
            return "confirmed_zero".equals(raw.brakingStatus())
                    ? "airborne_braking_shortfall"
                    : "airborne_braking_unverified";
        }
        return limit.runwayLimited()
                ? "runway_braking_insufficient"
                : "none";
    }

    /**
     * Only the unverified case maps to a timeout reason; every other result repeats issue.
     */
    String failureReason() {
        return "airborne_braking_unverified".equals(issue())
                ? "airborne_braking_unverified_timeout"
                : issue();
    }

    /**
     * Comma-separated key=value pairs comparing raw, effective and planning braking with stopping
     * and response distances at the minimum, selected and actual speeds.
     */
    String telemetry(double selected, double actual) {
        return "length=" + length
                + ",usable=" + usable()
                + ",minimum=" + limit.minimum()
                + ",maximum=" + limit.maximum()
                + ",selected=" + selected
                + ",actual=" + actual
                + ",effectiveLimitAvailable=" + effectiveLimitAvailable()
                + ",issue=" + issue()
                + ",queryMissing=" + queryMissing()
                + ",runwayLimited=" + limit.runwayLimited()
                + ",rawBraking=" + raw.braking()
                + ",rawStatus=" + raw.brakingStatus()
                + ",rawAvailable=" + raw.available()
                + ",rawResponseSeconds=" + raw.responseSeconds()
                + ",effectiveBraking=" + settings.axial().braking()
                + ",effectiveStatus=" + settings.axial().brakingStatus()
                + ",effectiveAvailable=" + settings.axial().available()
                + ",planningBraking="
                + FixedWingSegmentSpeed.braking(settings, fallback)
                + ",responseSeconds=" + response()
                + ",stoppingStatus=" + settings.stopping().status()
                + ",modelMinimumDistance="
                + FixedWingLandingSpeed.rolloutModelDistance(
                        settings, limit.minimum(), fallback)
                + ",coupledMinimumDistance="
                + FixedWingLandingSpeed.stoppingDistance(
                        settings, limit.minimum(), fallback)
                + ",minimumResponseDistance="
                + limit.minimum() * response()
                + ",selectedStoppingDistance="
                + FixedWingLandingSpeed.stoppingDistance(
                        settings, selected, fallback)
                + ",selectedResponseDistance="
                + selected * response()
                + ",actualStoppingDistance="
                + FixedWingLandingSpeed.stoppingDistance(
                        settings, actual, fallback);
    }
}
