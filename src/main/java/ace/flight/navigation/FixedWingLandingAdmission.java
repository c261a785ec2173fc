/*
 * Picks the speed a fixed-wing approach is flown at and the distance that speed needs, and returns
 * both in a Plan. afterTurn works from the runway handoff. One variant takes the runway's selected
 * speed. The other scans speeds from minimum to selected and keeps the lowest completion time,
 * unless a funded demand retains the selected speed. plan bisects between the runway minimum and
 * selected speed, treating speeds whose required distance fits the remaining distance as the lower
 * side. retained prices a speed already commanded. Evaluation records and a Diagnostics summary
 * are built only while NavigationTerminalDiagnostics is enabled; otherwise diagnostics stay null.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

final class FixedWingLandingAdmission {
    /**
     * Tolerance for the distanceLimited flags: a speed counts as limited only when it is more than
     * 1e-6 below its bound, and a distance only when it is more than 1e-6 beyond the remaining
     * distance.
     */
    private static final double RESERVE_LIMIT = 1e-6;
    /**
     * Bisection steps in plan; 32 halvings shrink the minimum-to-selected interval by a factor of
     * 2^32.
     */
    private static final int SEARCH_STEPS = 32;
    /**
     * Held as a double so the interpolation divides in floating point; the loop runs index 0
     * through 24 inclusive, giving 25 speeds with both ends of the band included.
     */
    private static final double TIME_SEARCH_STEPS = 24.0;

    /**
     * One candidate speed as shown in diagnostics: requestedSpeed is what was asked, and speed is
     * what the planner used after clamping. evaluated is false only for the
     * acceleration_unavailable entry that plan adds before any distance is computed; NaN marks
     * distances or times that were not computed.
     */
    record Evaluation(double requestedSpeed, double speed, boolean evaluated, String decision,
            String reason, double requiredDistance, FixedWingLandingSpeed.DistanceBudget distances,
            double completionSeconds) {
    }

    record Diagnostics(String strategy, double availableDistance, double requestedSpeed, double actualSpeed,
            double acceleration, double braking, FixedWingLandingSpeed.DistanceBudget selectedDistances,
            List<Evaluation> evaluations) {
        /**
         * List.copyOf takes an unmodifiable snapshot, so the ArrayList the planners keep building
         * is not shared with the record.
         */
        Diagnostics {
            evaluations = List.copyOf(evaluations);
        }
    }

    /**
     * Extra distance and time spent dipping to the capture speed before settling at the selected
     * speed.
     */
    record CaptureTransition(double speedChange, double response, double changeSeconds) {
        /**
         * Zero dip, returned whenever captureTransition finds no dip is needed and used by the
         * Plan constructors that take no transition.
         */
        static final CaptureTransition NONE = new CaptureTransition(0.0, 0.0, 0.0);

        double distance() {
            return speedChange + response;
        }
    }

    /**
     * correctionDistance holds the capture reserve the plan was priced with, and entryDistance
     * holds the total distance required at speed, transition included. completionSeconds
     * recomputes the distance breakdown from speed and correctionDistance, so the two must stay
     * consistent.
     */
    record Plan(double speed, FixedWingApproachGeometry geometry, double correctionDistance,
            double entryDistance, boolean distanceLimited, Diagnostics diagnostics,
            CaptureTransition captureTransition) {
        /**
         * plan and retained build Plans through these forms, so those plans carry no capture
         * transition; distance already folds the transition into their entryDistance.
         */
        Plan(double speed, FixedWingApproachGeometry geometry, double correctionDistance,
                double entryDistance, boolean distanceLimited, Diagnostics diagnostics) {
            this(speed, geometry, correctionDistance, entryDistance, distanceLimited, diagnostics,
                    CaptureTransition.NONE);
        }

        /**
         * Also leaves diagnostics null, as happens whenever diagnostics are disabled.
         */
        Plan(double speed, FixedWingApproachGeometry geometry, double correctionDistance,
                double entryDistance, boolean distanceLimited) {
            this(speed, geometry, correctionDistance, entryDistance, distanceLimited, null);
        }
    }

    /** Plans the after-turn speed using the handoff's runway capture reserve. */
    static Plan afterTurn(FixedWingGuidance.Settings settings, FixedWingLandingSpeed.Plan runway,
            Vector3d course, FixedWingRunwayHandoff handoff, double youngestLimit,
            double acceleration, double braking) {
        // The reserve is computed once at the runway's selected speed and passed on as a fixed
        // distance.
        return afterTurnWithReserve(settings, runway, handoff, acceleration, braking,
                handoff.captureReserve(settings, course, youngestLimit, runway.selected(), acceleration,
                        braking).distance());
    }

    /** Evaluates the after-turn plan for a fixed capture reserve. */
    static Plan afterTurnWithReserve(FixedWingGuidance.Settings settings,
            FixedWingLandingSpeed.Plan runway, FixedWingRunwayHandoff handoff,
            double acceleration, double braking, double reserveDistance) {
        // The magnitude of the handoff velocity is the speed the aircraft carries into the
        // approach.
        double actualSpeed = handoff.velocity().length();
        double selected = runway.selected();
        // Without acceleration the aircraft cannot speed up, so the selected speed is capped at
        // the current speed but never below the runway minimum. With minimum 45 and selected 60,
        // actual 50 gives 50 and actual 40 gives 45.
        if (acceleration <= 0.0) {
            selected = Math.max(runway.minimum(), Math.min(selected, actualSpeed));
        }
        FixedWingApproachGeometry geometry = FixedWingLandingSpeed.geometry(settings, actualSpeed,
                selected, braking);
        // Only allocated while diagnostics are enabled; approachDistance fills it with the
        // distance breakdown.
        FixedWingLandingSpeed.DistanceCapture captured =
                NavigationTerminalDiagnostics.isEnabled()
                        ? new FixedWingLandingSpeed.DistanceCapture() : null;
        CaptureTransition transition = captureTransition(settings, handoff, selected,
                acceleration, braking);
        // The dip through the capture speed adds its own distance on top of the approach distance.
        double entry = FixedWingLandingSpeed.approachDistance(settings, selected, actualSpeed,
                acceleration, braking, reserveDistance, captured) + transition.distance();
        if (captured != null) {
            // Folds the transition into the captured breakdown so its total matches entry.
            captured.value = withTransition(captured.value, transition);
        }
        Diagnostics diagnostics = captured == null ? null : new Diagnostics("after_turn",
                Double.NaN, runway.selected(), actualSpeed, acceleration, braking, captured.value,
                List.of(evaluation(runway.selected(), selected, actualSpeed, acceleration, braking,
                        Double.NaN, entry, captured.value, "selected", Double.NaN)));
        // Here distance-limited only means the no-acceleration clamp lowered the selected speed.
        return new Plan(selected, geometry, reserveDistance, entry,
                selected < runway.selected(), diagnostics, transition);
    }

    /**
     * Only applies with a demand, no direct orbit, an available execution budget and both
     * acceleration and braking; otherwise there is no transition.
     */
    private static CaptureTransition captureTransition(FixedWingGuidance.Settings settings,
            FixedWingRunwayHandoff handoff, double selected, double acceleration,
            double braking) {
        if (settings.demand() == null || settings.directOrbit() != null
                || !settings.execution().available() || acceleration <= 0.0 || braking <= 0.0) {
            return CaptureTransition.NONE;
        }
        double actual = handoff.velocity().length();
        // Speed the runway capture asks for at the selected speed.
        double capture = FixedWingLandingSpeed.captureRequest(settings, selected);
        // A dip only exists when the capture speed lies below both the current and the selected
        // speed; otherwise the aircraft never has to go below either end of the change.
        if (capture >= Math.min(actual, selected)) {
            return CaptureTransition.NONE;
        }
        // The extra distance is the detour minus the direct change: slowing from actual to capture
        // and then accelerating to selected, against going straight from actual to selected.
        double direct = FixedWingSegmentSpeed.changeDistance(actual, selected, acceleration, braking);
        double through = FixedWingSegmentSpeed.changeDistance(actual, capture, acceleration,
                braking) + FixedWingSegmentSpeed.changeDistance(capture, selected, acceleration,
                braking);
        // The extra time is braking down to capture plus accelerating back to selected, minus the
        // direct change time. Example: actual 60, selected 55, capture 50, braking 2 and
        // acceleration 1 give 10/2 + 5/1 - 5/2 = 7.5 s.
        double seconds = (actual - capture) / braking + (selected - capture) / acceleration
                - Math.abs(selected - actual) / (selected > actual ? acceleration : braking);
        // Response distance is flown at the higher of the two speeds, for the part of the segment
        // response time that the capture response time at that speed does not already cover; a
        // negative gap yields zero.
        double position = Math.max(actual, selected);
        double response = position * Math.max(0.0, FixedWingSegmentSpeed.responseSeconds(settings)
                - FixedWingRunwayCapture.responseSeconds(settings, position));
        // Negative differences are floored to zero, so a transition never shortens the plan.
        return new CaptureTransition(Math.max(0.0, through - direct), response,
                Math.max(0.0, seconds));
    }

    /**
     * Adds the transition's speed-change and response distances to the matching fields and its
     * full distance to the total; stable and descent are left as they are.
     */
    private static FixedWingLandingSpeed.DistanceBudget withTransition(
            FixedWingLandingSpeed.DistanceBudget source, CaptureTransition transition) {
        return new FixedWingLandingSpeed.DistanceBudget(
                source.speedChange() + transition.speedChange(), source.stable(),
                source.response() + transition.response(), source.descent(),
                source.total() + transition.distance());
    }

    /**
     * Chooses the after-turn speed with the lowest completion time for the available distance. A
     * funded demand without direct orbit keeps the selected speed; the scan then only feeds
     * diagnostics.
     */
    static Plan afterTurn(FixedWingGuidance.Settings settings, FixedWingLandingSpeed.Plan runway,
            Vector3d course, FixedWingRunwayHandoff handoff, double youngestLimit,
            double acceleration, double braking, double available) {
        // Without an execution budget there is nothing to scan against. The fixed plan is
        // returned, and if it has diagnostics they are relabeled with this strategy and the
        // available distance.
        if (!settings.execution().available()) {
            Plan staticPlan = afterTurn(settings, runway, course, handoff, youngestLimit,
                    acceleration, braking);
            Diagnostics diagnostics = staticPlan.diagnostics();
            return diagnostics == null ? staticPlan : new Plan(staticPlan.speed(),
                    staticPlan.geometry(), staticPlan.correctionDistance(), staticPlan.entryDistance(),
                    staticPlan.distanceLimited(), new Diagnostics("after_turn_no_execution_budget",
                            available, diagnostics.requestedSpeed(), diagnostics.actualSpeed(),
                            diagnostics.acceleration(), diagnostics.braking(), diagnostics.selectedDistances(),
                            diagnostics.evaluations()));
        }
        double actual = handoff.velocity().length();
        // The reserve is priced once at the runway's selected speed and reused for every scanned
        // candidate.
        double reserveDistance = handoff.captureReserve(settings, course, youngestLimit,
                runway.selected(), acceleration, braking).distance();
        // The starting point is the plan at the runway's selected speed.
        Plan best = afterTurnWithReserve(settings, runway, handoff, acceleration, braking,
                reserveDistance);
        // A demand without direct orbit and with a finite entry distance keeps the selected speed,
        // whatever the scan finds.
        boolean retainFundedBand = settings.demand() != null && settings.directOrbit() == null
                && Double.isFinite(best.entryDistance());
        // With diagnostics off the scan could only fill diagnostics, so it is skipped.
        if (retainFundedBand && !NavigationTerminalDiagnostics.isEnabled()) {
            return best;
        }
        double bestTime = completionSeconds(settings, best, actual, available, acceleration, braking);
        ArrayList<Evaluation> evaluations = NavigationTerminalDiagnostics.isEnabled()
                ? new ArrayList<>() : null;
        // Index of the winning entry in evaluations. Entry 0 is the starting plan, and the
        // candidate at loop index k sits at k + 1.
        int selectedIndex = 0;
        if (evaluations != null) {
            evaluations.add(costEvaluation(runway.selected(), best, bestTime));
        }
        // Speeds are spread evenly from minimum to selected: with minimum 40 and selected 64 each
        // step adds 1, and the last candidate equals the selected speed. Each candidate replaces
        // only the selected speed of the runway plan.
        for (int index = 0; index <= TIME_SEARCH_STEPS; index++) {
            double requested = runway.minimum() + (runway.selected() - runway.minimum()) * index
                    / TIME_SEARCH_STEPS;
            Plan candidate = afterTurnWithReserve(settings,
                    new FixedWingLandingSpeed.Plan(runway.minimum(), runway.maximum(), requested,
                            runway.runwayLimited(), runway.source()), handoff, acceleration,
                    braking, reserveDistance);
            double completionSeconds = completionSeconds(settings, candidate, actual, available,
                    acceleration, braking);
            if (evaluations != null) {
                Evaluation evaluation = costEvaluation(requested, candidate, completionSeconds);
                // Inside the funded band a faster candidate is recorded but not adopted.
                if (retainFundedBand && completionSeconds < bestTime) {
                    evaluation = new Evaluation(evaluation.requestedSpeed(), evaluation.speed(),
                            evaluation.evaluated(), evaluation.decision(), "funded_speed_retained",
                            evaluation.requiredDistance(), evaluation.distances(),
                            evaluation.completionSeconds());
                }
                evaluations.add(evaluation);
            }
            // The time must be strictly lower, so on ties the earlier plan stays. This includes
            // the starting plan winning over the last candidate at the same speed.
            if (!retainFundedBand && completionSeconds < bestTime) {
                best = candidate;
                bestTime = completionSeconds;
                if (evaluations != null) {
                    selectedIndex = evaluations.size() - 1;
                }
            }
        }
        Diagnostics diagnostics = null;
        if (evaluations != null) {
            // Rewrites the winning entry as selected and gives it the best time and the reason it
            // won.
            Evaluation selected = evaluations.get(selectedIndex);
            evaluations.set(selectedIndex, new Evaluation(selected.requestedSpeed(), selected.speed(),
                    true, "selected", retainFundedBand ? "funded_speed_retained"
                    : Double.isFinite(bestTime) ? "minimum_completion_time" : "no_finite_completion_time",
                    selected.requiredDistance(), selected.distances(), bestTime));
            diagnostics = new Diagnostics(retainFundedBand
                    ? "after_turn_funded_speed" : "after_turn_time_cost", available,
                    runway.selected(), actual, acceleration, braking,
                    best.diagnostics() == null ? null : best.diagnostics().selectedDistances(),
                    evaluations);
        }
        // distanceLimited is recomputed against the runway's selected speed with the tolerance,
        // because each candidate's own flag compared against its requested speed.
        return new Plan(best.speed(), best.geometry(), best.correctionDistance(), best.entryDistance(),
                best.speed() + RESERVE_LIMIT < runway.selected(), diagnostics, best.captureTransition());
    }

    /**
     * Scan entries start as rejected, and afterTurn later rewrites the winner. remaining is passed
     * as NaN, so failureReason never reports a distance overrun here. A plan that passes its
     * checks is labeled by whether its time was finite.
     */
    private static Evaluation costEvaluation(double requestedSpeed, Plan plan, double completionSeconds) {
        Diagnostics diagnostics = plan.diagnostics();
        String reason = diagnostics == null ? "non_finite_distance" : failureReason(plan.speed(),
                diagnostics.actualSpeed(), diagnostics.acceleration(), diagnostics.braking(),
                Double.NaN, plan.entryDistance());
        return new Evaluation(requestedSpeed, plan.speed(), true, "rejected",
                reason.equals("none") ? Double.isFinite(completionSeconds)
                        ? "completion_time_not_better" : "no_finite_completion_time" : reason,
                plan.entryDistance(), diagnostics == null ? null : diagnostics.selectedDistances(),
                completionSeconds);
    }

    private static double captureSpeed(FixedWingGuidance.Settings settings,
            FixedWingLandingSpeed.Plan runway, FixedWingRunwayHandoff handoff) {
        return settings.demand() == null || settings.directOrbit() != null
                ? handoff.velocity().length()
                : Math.max(FixedWingLandingSpeed.captureRequest(settings, runway.selected()),
                        handoff.velocity().length());
    }

    /**
     * Sums the time for overrun, stable flight, speed change, capture transition, response, descent
     * and any spare distance.
     */
    static double completionSeconds(FixedWingGuidance.Settings settings, Plan plan, double actual,
            double available, double acceleration, double braking) {
        double target = plan.speed();
        // The rate that matters is acceleration when speeding up and braking when slowing down.
        double rate = target > actual ? acceleration : braking;
        // && binds tighter than ||: the time is infinite when the entry distance is not finite, or
        // when the needed rate is zero and the speeds differ by more than 1e-9.
        if (!Double.isFinite(plan.entryDistance()) || rate <= 0.0
                && Math.abs(target - actual) > 1e-09) {
            return Double.POSITIVE_INFINITY;
        }
        // Rebuilds the distance breakdown at the plan speed, with its correction distance as the
        // reserve, whether or not diagnostics are enabled.
        FixedWingLandingSpeed.DistanceCapture capture =
                new FixedWingLandingSpeed.DistanceCapture();
        FixedWingLandingSpeed.approachDistance(settings, target, actual, acceleration, braking,
                plan.correctionDistance(), capture);
        // The plan's capture transition is added so the allowance matches what the plan charged.
        FixedWingLandingSpeed.DistanceBudget allowance =
                withTransition(capture.value, plan.captureTransition());
        // Distance by which the allowance exceeds the available distance is charged at the current
        // speed, and unused available distance at the target speed. Each speed is floored at 1 to
        // keep the divisions finite. Example: available 1000, allowance 800 and target 50 give 4 s
        // of spare.
        double sliding = Math.max(0.0, allowance.total() - available) / Math.max(1.0, actual);
        double spare = Math.max(0.0, available - allowance.total()) / Math.max(1.0, target);
        // Adds stable flight at the current speed, the speed change at the chosen rate, the
        // transition's extra seconds, and response and descent at the target speed.
        double timing = sliding + allowance.stable() / Math.max(1.0, actual)
                + (Math.abs(target - actual) <= 1e-09 ? 0.0
                : Math.abs(target - actual) / rate) + plan.captureTransition().changeSeconds()
                + allowance.response() / Math.max(1.0, target)
                + allowance.descent() / Math.max(1.0, target) + spare;
        return timing;
    }

    static Plan plan(FixedWingGuidance.Settings settings, FixedWingLandingSpeed.Plan runway,
            Vector3d course, Vector3d cross, Vector3d velocity, double rate,
            double headingLimit, double remaining, double acceleration, double braking) {
        return plan(settings, runway, course, cross, velocity, rate, headingLimit, remaining,
                acceleration, braking, null);
    }

    static Plan plan(FixedWingGuidance.Settings settings, FixedWingLandingSpeed.Plan runway,
            Vector3d course, Vector3d cross, Vector3d velocity, double rate,
            double headingLimit, double remaining, double acceleration, double braking,
            FixedWingApproachBudget budget) {
        return plan(settings, runway, course, cross, velocity, rate, headingLimit, remaining,
                acceleration, braking, budget, null);
    }

    static Plan plan(FixedWingGuidance.Settings settings, FixedWingLandingSpeed.Plan runway,
            Vector3d course, Vector3d cross, Vector3d velocity, double rate,
            double headingLimit, double remaining, double acceleration, double braking,
            FixedWingApproachBudget budget, FixedWingRunwayIntercept.Reference intercept) {
        double actual = velocity.length();
        double low = runway.minimum();
        double high = runway.selected();
        FixedWingLandingSpeed.DistanceCapture captured =
                NavigationTerminalDiagnostics.isEnabled()
                        ? new FixedWingLandingSpeed.DistanceCapture() : null;
        ArrayList<Evaluation> evaluations = captured == null ? null : new ArrayList<>();
        // Without acceleration the search cannot go above the current speed; the cap stays at or
        // above the runway minimum.
        if (acceleration <= 0.0) {
            high = Math.max(low, Math.min(high, actual));
        }
        // Records the lost upper part of the band before any distance is computed, which is why
        // evaluated is false.
        if (evaluations != null && high < runway.selected()) {
            evaluations.add(new Evaluation(runway.selected(), high, false, "rejected",
                    "acceleration_unavailable", Double.NaN, null, Double.NaN));
        }
        // Upper speed bound before any distance-limited search.
        double outboundLimit = high;
        // The capture reserve is computed once at the upper speed and reused for every searched
        // speed.
        double reserve = FixedWingRunwayCapture.captureReserve(settings, course, cross,
                velocity, rate, headingLimit, intercept, high, braking, budget);
        // captured.value is overwritten on each distance call, so each evaluation reads it right
        // after its own call.
        double fullRequired = distance(settings, high, actual, acceleration, braking, reserve,
                captured, budget);
        if (evaluations != null) {
            evaluations.add(evaluation(high, high, actual, acceleration, braking, remaining,
                    fullRequired, captured.value, "feasible", Double.NaN));
        }
        // Searches only when the upper speed does not fit. Bisection keeps high on the side that
        // does not fit and low on the side that does. Example with low 40 and high 60: center 50
        // fits, so low becomes 50; center 55 does not, so high becomes 55; and so on.
        if (fullRequired > remaining) {
            for (int index = 0; index < SEARCH_STEPS; index++) {
                double center = (low + high) * 0.5;
                double required = distance(settings, center, actual, acceleration, braking, reserve,
                        captured, budget);
                if (evaluations != null) {
                    evaluations.add(evaluation(center, center, actual, acceleration, braking,
                            remaining, required, captured.value, "feasible_search_bound", Double.NaN));
                }
                if (required <= remaining) {
                    low = center;
                } else {
                    high = center;
                }
            }
            // If no center ever fit, low is still the runway minimum, and it is taken without
            // checking that it fits; the flag below then reports the overrun.
            high = low;
        }
        FixedWingApproachGeometry geometry = FixedWingLandingSpeed.geometry(
                settings, actual, high, braking, budget);
        // Recomputed at the final speed, which also leaves captured.value holding that speed's
        // breakdown.
        double entryDistance = distance(settings, high, actual, acceleration, braking, reserve,
                captured, budget);
        Diagnostics diagnostics = null;
        if (evaluations != null) {
            evaluations.add(evaluation(high, high, actual, acceleration, braking, remaining,
                    entryDistance, captured.value, "selected", Double.NaN));
            diagnostics = new Diagnostics("remaining_distance", remaining, runway.selected(),
                    actual, acceleration, braking, captured.value, evaluations);
        }
        // Limited when the speed ended more than the tolerance below the upper bound, or when even
        // the chosen speed needs more than the remaining distance.
        return new Plan(high, geometry, reserve, entryDistance,
                high + RESERVE_LIMIT < outboundLimit || entryDistance > remaining + RESERVE_LIMIT,
                diagnostics);
    }

    /** Plans with an already commanded speed instead of searching for a new one. */
    static Plan retained(FixedWingGuidance.Settings settings, double retainedSpeed,
            Vector3d course, Vector3d cross, Vector3d velocity, double rate,
            double headingLimit, double remaining, double acceleration, double braking,
            FixedWingApproachBudget budget) {
        return retained(settings, retainedSpeed, course, cross, velocity, rate, headingLimit,
                remaining, acceleration, braking, budget, null);
    }

    static Plan retained(FixedWingGuidance.Settings settings, double retainedSpeed,
            Vector3d course, Vector3d cross, Vector3d velocity, double rate,
            double headingLimit, double remaining, double acceleration, double braking,
            FixedWingApproachBudget budget, FixedWingRunwayIntercept.Reference intercept) {
        double actual = velocity.length();
        FixedWingLandingSpeed.DistanceCapture captured =
                NavigationTerminalDiagnostics.isEnabled()
                        ? new FixedWingLandingSpeed.DistanceCapture() : null;
        // The reserve is priced at the retained speed itself. No search follows, so the plan is
        // limited only by a distance overrun.
        double reserve = FixedWingRunwayCapture.captureReserve(settings, course, cross,
                velocity, rate, headingLimit, intercept, retainedSpeed, braking, budget);
        double required = distance(settings, retainedSpeed, actual, acceleration, braking, reserve,
                captured, budget);
        FixedWingApproachGeometry geometry = FixedWingLandingSpeed.geometry(
                settings, actual, retainedSpeed, braking, budget);
        Diagnostics diagnostics = captured == null ? null : new Diagnostics("retained_execution",
                remaining, retainedSpeed, actual, acceleration, braking, captured.value,
                List.of(evaluation(retainedSpeed, retainedSpeed, actual, acceleration, braking,
                        remaining, required, captured.value, "retained", Double.NaN)));
        return new Plan(retainedSpeed, geometry, reserve, required,
                required > remaining + RESERVE_LIMIT, diagnostics);
    }

    /**
     * Runs the checks in a fixed order and returns the first failure, or none. A speed within 1e-9
     * of the current speed needs neither acceleration nor braking, and a NaN or infinite remaining
     * distance skips the overrun check.
     */
    static String failureReason(double targetSpeed, double actualSpeed, double acceleration,
            double braking, double remaining, double requiredDistance) {
        if (targetSpeed > actualSpeed + 1e-09 && acceleration <= 0.0) {
            return "acceleration_unavailable";
        }
        if (targetSpeed < actualSpeed - 1e-09 && braking <= 0.0) {
            return "braking_unavailable";
        }
        if (!Double.isFinite(requiredDistance)) {
            return "non_finite_distance";
        }
        if (Double.isFinite(remaining) && requiredDistance > remaining) {
            return "approach_distance_exceeded";
        }
        return "none";
    }

    private static Evaluation evaluation(double requestedSpeed, double speed, double actualSpeed,
            double acceleration, double braking, double remaining, double requiredDistance,
            FixedWingLandingSpeed.DistanceBudget distances, String successDecision,
            double completionSeconds) {
        String reason = failureReason(speed, actualSpeed, acceleration, braking,
                remaining, requiredDistance);
        // A candidate takes the caller's success label only when failureReason returns none.
        return new Evaluation(requestedSpeed, speed, true,
                reason.equals("none") ? successDecision : "rejected", reason,
                requiredDistance, distances, completionSeconds);
    }

    private static double distance(FixedWingGuidance.Settings settings, double speed, double actualSpeed,
            double acceleration, double braking, double reserveDistance,
            FixedWingLandingSpeed.DistanceCapture captured, FixedWingApproachBudget budget) {
        double required = FixedWingLandingSpeed.approachDistance(settings, speed, actualSpeed,
                acceleration, braking, reserveDistance, captured, budget);
        // Adds the capture transition only when there is an execution source, and either no budget
        // or a budget that has neither completed capture nor started descending.
        if (settings.execution().source() != null && (budget == null
                || !budget.captureComplete() && !budget.descending())) {
            // A synthetic handoff with velocity along x of length actualSpeed gives
            // captureTransition the current speed; captureTransition reads only that length from
            // the handoff.
            CaptureTransition transition = captureTransition(settings,
                    new FixedWingRunwayHandoff(new Vector3d(), new Vector3d(actualSpeed, 0.0, 0.0),
                            0.0), speed, acceleration, braking);
            required += transition.distance();
            if (captured != null) {
                // Keeps the diagnostics breakdown in step with the added distance.
                captured.value = withTransition(captured.value, transition);
            }
        }
        return required;
    }
}
