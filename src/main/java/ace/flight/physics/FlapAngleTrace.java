/*
 * Holds one flap command's value after each pipeline stage and names the stages that changed it.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;

/**
 * Records why a flap command changed as it crossed each stage of the pipeline.
 */
public record FlapAngleTrace(
        double candidate,
        double bounded,
        double neutral,
        double selected,
        double confirmed,
        double previousSlew,
        double currentSlew,
        double applied) {
    /**
     * Each stage is compared only with the stage before it, and differences above 1e-9 are listed
     * in pipeline order. For example, candidate 12 limited to 10 and then slewed to 8 gives
     * "angle_limit,previous_command_slew". A stage that restores an earlier value is still listed.
     */
    public String reasons() {
        ArrayList<String> reasons = new ArrayList<>();
        changed(reasons, "angle_limit", candidate, bounded);
        changed(reasons, "neutral_deadzone", bounded, neutral);
        changed(reasons, "hysteresis", neutral, selected);
        changed(reasons, "reversal_guard", selected, confirmed);
        changed(reasons, "previous_command_slew", confirmed, previousSlew);
        changed(reasons, "physical_angle_slew", previousSlew, currentSlew);
        changed(reasons, "final_neutral_deadzone", currentSlew, applied);
        return reasons.isEmpty() ? "none" : String.join(",", reasons);
    }

    private static void changed(List<String> reasons, String name, double before, double after) {
        if (Math.abs(before - after) > 1.0e-9) reasons.add(name);
    }
}
