// Stand-in for Sable Schematic API's BlueprintBlockCostContext: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

/**
 * The build a cost is quoted for.
 */
public interface BlueprintBlockCostContext {
}
