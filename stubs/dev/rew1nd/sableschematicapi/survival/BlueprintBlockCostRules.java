// Stand-in for Sable Schematic API's BlueprintBlockCostRules: only the members this mod calls.
package dev.rew1nd.sableschematicapi.survival;

public class BlueprintBlockCostRules {
}
