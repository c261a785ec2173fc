/*
 * Turns a navigation task, its profile slot and the live path index into a State, and defines the
 * schema that exposes that State as observations. capture falls back to a State with no path
 * values when there is no runnable profile, and reports a 1-based current path only while the
 * running task still belongs to this slot's profile. SCHEMA maps the State fields to phase,
 * enabled, has_profile, current_path and path_count measurements, each with conditions that a
 * catalog can list.
 */
package ace.flight.observation;

import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalProfileCompatibility;

/** Observations for the Navigation Terminal. */
public final class NavigationTerminalObservations {
    public static State capture(NavigationTaskSnapshot task, boolean online, boolean hasProfile,
            NavigationProfileSlotSnapshot slot, int actualPathIndex, boolean navigationActive) {
        // The definition is null when there is no slot or the slot holds no definition.
        NavigationProfileDefinition definition = slot == null ? null : slot.definition().orElse(null);
        // Without a runnable profile both path values stay null, so sampling leaves them out and
        // every path condition is false.
        if (!hasProfile || !NavigationTerminalProfileCompatibility.isExecutable(definition)) {
            return new State(task, online, hasProfile);
        }
        // A waypoint route counts its paths; any other runnable profile counts as a single path.
        int count = definition.isWaypointRoute() ? definition.waypointRoute().paths().size() : 1;
        // Progress is shown only when the running task matches this slot's generation and profile
        // fingerprint and the index is in range. Example: index 0 of 3 paths gives currentPath 1.0
        // and pathCount 3.0; index 3 of 3 gives a null currentPath while pathCount stays 3.0.
        boolean progress = online && navigationActive && task != null
                && task.phase() == NavigationTaskPhase.RUNNING && task.taskId() != null
                && task.commandRevision() >= 0 && task.slotGeneration() == slot.slotGeneration()
                && definition.fingerprint().equals(task.profileFingerprint()) && actualPathIndex >= 0
                && actualPathIndex < count;
        return new State(task, online, hasProfile, progress ? (double) (actualPathIndex + 1) : null,
                (double) count);
    }

    /**
     * The Double fields are nullable, and null means the value is missing from the snapshot rather
     * than zero.
     */
    public record State(NavigationTaskSnapshot task, boolean enabled, boolean hasProfile,
            Double currentPath, Double pathCount) {
        public State(NavigationTaskSnapshot task, boolean enabled, boolean hasProfile) {
            this(task, enabled, hasProfile, null, null);
        }
    }

    public static final ObservableSchema<State> SCHEMA = register();

    private static ObservableSchema<State> register() {
        ObservableSchema.Builder<State> builder = ObservableSchema.builder(
                "create_flight_control:navigation_terminal");
        String base = "create_flight_control.observation.navigation.";
        // One condition is added per NavigationTaskPhase constant; with no task the phase is null,
        // so every phase condition is false.
        builder.choice("phase", base + "phase", NavigationTaskPhase.class,
                state -> state.task() == null ? null : state.task().phase());
        builder.flag("enabled", base + "enabled", State::enabled);
        builder.flag("has_profile", base + "has_profile", State::hasProfile);
        var currentPath = builder.register("current_path", base + "current_path", Double.class,
                State::currentPath);
        var pathCount = builder.register("path_count", base + "path_count", Double.class,
                State::pathCount);
        // The argument ranges from 1 to 64 and defaults to 1, and it is widened to double for the
        // comparison. Example: argument 2 matches a currentPath of 2.0, which is the second path,
        // or index 1.
        builder.parameterizedCondition("current_path/equals", base + "current_path.equals",
                currentPath, new ObservableSchema.IntParameter(base + "current_path", 1, 64, 1),
                (value, number) -> value == number.doubleValue());
        builder.parameterizedCondition("path_count/equals", base + "path_count.equals", pathCount,
                new ObservableSchema.IntParameter(base + "path_count", 1, 64, 1),
                (value, number) -> value == number.doubleValue());
        return builder.build();
    }

    private NavigationTerminalObservations() {
    }
}
