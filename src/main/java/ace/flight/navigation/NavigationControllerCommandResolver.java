/*
 * Merges a controller's base state with a navigation command into the effective value and records
 * where that value came from. A non-INHERIT command wins unless the controller is locally claimed.
 * Otherwise the base value stays, tagged REDSTONE when claimed.
 */
package ace.flight.navigation;

public final class NavigationControllerCommandResolver {
    private NavigationControllerCommandResolver() {
    }

    /**
     * A redstone claim counts only while the command is INHERIT, so an explicit command overrides
     * it. For example, claimed with REQUEST_OFF resolves to inactive from NAVIGATION, while
     * claimed with INHERIT keeps the base value from REDSTONE.
     */
    public static ParticipationResult resolveRedstoneParticipation(
            boolean baseActive,
            boolean claimed,
            NavigationControlCommand.Participation command
    ) {
        return resolveParticipation(baseActive, claimed
                && command == NavigationControlCommand.Participation.INHERIT, command);
    }

    /**
     * Uses the same claim rule as redstone participation: only an INHERIT command leaves a
     * redstone claim in force.
     */
    public static AxisResult resolveRedstoneAxis(
            boolean baseEnabled,
            double baseTarget,
            NavigationInputSource baseSource,
            boolean claimed,
            NavigationControlCommand.Axis command,
            double negativeLimit,
            double positiveLimit
    ) {
        return resolveAxis(baseEnabled, baseTarget, baseSource,
                claimed && command.mode() == NavigationControlCommand.Axis.Mode.INHERIT,
                command, negativeLimit, positiveLimit);
    }

    public static ParticipationResult resolveParticipation(
            boolean baseActive,
            boolean locallyClaimed,
            NavigationControlCommand.Participation command
    ) {
        if (!locallyClaimed && command != NavigationControlCommand.Participation.INHERIT) {
            return new ParticipationResult(command == NavigationControlCommand.Participation.REQUEST_ON,
                    NavigationInputSource.NAVIGATION);
        }
        // Without a claim the source is CONFIGURATION, because participation has no base-source
        // argument.
        return new ParticipationResult(baseActive, locallyClaimed
                ? NavigationInputSource.REDSTONE : NavigationInputSource.CONFIGURATION);
    }

    public static AxisResult resolveAxis(
            boolean baseEnabled,
            double baseTarget,
            NavigationInputSource baseSource,
            boolean locallyClaimed,
            NavigationControlCommand.Axis command,
            double negativeLimit,
            double positiveLimit
    ) {
        if (!locallyClaimed && command.mode() != NavigationControlCommand.Axis.Mode.INHERIT) {
            if (command.mode() == NavigationControlCommand.Axis.Mode.SUPPRESS) {
                return new AxisResult(false, 0.0, NavigationInputSource.NAVIGATION);
            }
            // Clamps the target to [-|negativeLimit|, |positiveLimit|], ignoring the signs of the
            // limits. With limits 10 and 20, a target of 35 gives 20 and a target of -15 gives
            // -10.
            double limit = Math.max(-Math.abs(negativeLimit), Math.min(Math.abs(positiveLimit), command.target()));
            return new AxisResult(true, limit, NavigationInputSource.NAVIGATION);
        }
        // An unclaimed INHERIT command keeps the caller's baseSource unchanged.
        return new AxisResult(baseEnabled, baseTarget, locallyClaimed
                ? NavigationInputSource.REDSTONE : baseSource);
    }

    public record ParticipationResult(boolean active, NavigationInputSource source) {
    }

    public record AxisResult(boolean enabled, double target, NavigationInputSource source) {
    }
}
