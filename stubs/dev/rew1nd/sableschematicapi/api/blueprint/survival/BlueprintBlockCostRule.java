// Stand-in for Sable Schematic API's BlueprintBlockCostRule: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.resources.ResourceLocation;

/**
 * Prices a block in a survival blueprint build: when placed, and when its data is loaded.
 */
public interface BlueprintBlockCostRule {
    ResourceLocation id();

    CostQuote quotePlacement(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context);

    CostQuote quoteNbtLoad(BlueprintBuildBlockPayload payload, BlueprintBlockCostContext context);
}
