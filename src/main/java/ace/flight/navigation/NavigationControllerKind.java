/*
 * Enumerates the controller kinds a node can report, including UNKNOWN.
 */
package ace.flight.navigation;

/**
 * Kind of navigation controller.
 */
public enum NavigationControllerKind {
    ATTITUDE_HOLD,
    ALTITUDE_HOLD,
    BODY_VELOCITY,
    BODY_ANGULAR_VELOCITY,
    DISTANCE,
    MOUSE_FLIGHT,
    UNKNOWN
}
