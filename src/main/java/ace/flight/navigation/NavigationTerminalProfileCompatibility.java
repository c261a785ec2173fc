/*
 * Decides whether a profile definition can run. A null definition is never executable. Direct
 * fly-to v1 and waypoint routes v3 through v17 are accepted, and anything else maps to
 * UNSUPPORTED_PROFILE_SCHEMA.
 */
package ace.flight.navigation;

public final class NavigationTerminalProfileCompatibility {

    private NavigationTerminalProfileCompatibility() {
    }

    /**
     * Returns NONE exactly when isExecutable is true.
     */
    public static NavigationTaskBlockReason blockReason(NavigationProfileDefinition definition) {
        return isExecutable(definition)
                ? NavigationTaskBlockReason.NONE
                : NavigationTaskBlockReason.UNSUPPORTED_PROFILE_SCHEMA;
    }

    public static boolean isExecutable(NavigationProfileDefinition definition) {
        if (definition == null) {
            return false;
        }
        // A schema version not on this list yields false and therefore blocks the task.
        return definition.isDirectFlyToV1()
                || definition.isWaypointRouteV3()
                || definition.isWaypointRouteV4()
                || definition.isWaypointRouteV5()
                || definition.isWaypointRouteV6()
                || definition.isWaypointRouteV7()
                || definition.isWaypointRouteV8()
                || definition.isWaypointRouteV9()
                || definition.isWaypointRouteV10()
                || definition.isWaypointRouteV11()
                || definition.isWaypointRouteV12()
                || definition.isWaypointRouteV13()
                || definition.isWaypointRouteV14()
                || definition.isWaypointRouteV15()
                || definition.isWaypointRouteV16()
                || definition.isWaypointRouteV17();
    }
}
