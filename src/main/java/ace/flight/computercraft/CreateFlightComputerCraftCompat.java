/*
 * Registers a factory with ComputerCraft so each computer gets its own CreateFlightAPI bound to
 * that computer's system.
 */
package ace.flight.computercraft;

import dan200.computercraft.api.ComputerCraftAPI;

public final class CreateFlightComputerCraftCompat {
    private CreateFlightComputerCraftCompat() {
    }

    public static void register() {
        ComputerCraftAPI.registerAPIFactory(CreateFlightAPI::new);
    }
}
