/*
 * Sources of navigation participation; NavigationHoldCurrentRecovery treats NAVIGATION specially.
 */
package ace.flight.navigation;

public enum NavigationInputSource {
    INACTIVE,
    DISABLED,
    CONFIGURATION,
    REDSTONE,
    SENSOR,
    PLAYER,
    NAVIGATION
}
