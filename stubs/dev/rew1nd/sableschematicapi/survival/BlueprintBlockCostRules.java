// Stand-in for Sable Schematic API's BlueprintBlockCostRules: only the members this mod calls.
package dev.rew1nd.sableschematicapi.survival;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintBlockCostRule;
import net.minecraft.world.level.block.Block;

/**
 * Cost rules by block.
 */
public final class BlueprintBlockCostRules {
    private static final Map<Block, BlueprintBlockCostRule> RULES = new ConcurrentHashMap<>();

    private BlueprintBlockCostRules() {
    }

    public static void register(Block block, BlueprintBlockCostRule rule) {
        RULES.put(block, rule);
    }

    public static BlueprintBlockCostRule get(Block block) {
        return RULES.get(block);
    }
}
