/*
 * Holds the mod identifier and an empty init hook.
 */
package ace.flight.core;

public final class CreateFlightControl {
    public static final String MOD_ID = "create_flight_control";

    public static void init() {
    }
}
