package ace.flight.block;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Reads the game rule that decides whether controllers need stress. Stress is
 * required while the rule key is unregistered or no server is available.
 */
public final class ControllerStressRules {
    public static final String RULE_NAME = "createfcRequiresStress";

    private static GameRules.Key<GameRules.BooleanValue> key;

    private ControllerStressRules() {
    }

    public static void registerKey(GameRules.Key<GameRules.BooleanValue> registeredKey) {
        key = registeredKey;
    }

    /**
     * Stress is required unless a registered rule key, a level and a running server are all
     * present and the rule reads false. So clients, and any use before registration, always report
     * true.
     */
    public static boolean requiresStress(Level level) {
        return key == null
            || level == null
            || level.getServer() == null
            || level.getServer().getGameRules().getBoolean(key);
    }
}
