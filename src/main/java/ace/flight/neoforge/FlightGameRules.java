/*
 * Registers a boolean MISC game rule named createfcRequiresStress, defaulting to true, and hands
 * its key to ControllerStressRules.
 */
package ace.flight.neoforge;

import ace.flight.block.ControllerStressRules;

import net.minecraft.world.level.GameRules;

public final class FlightGameRules {
    private FlightGameRules() {}

    public static void register() {
        ControllerStressRules.registerKey(GameRules.register(
                "createfcRequiresStress", GameRules.Category.MISC,
                GameRules.BooleanValue.create(true)));
    }
}
