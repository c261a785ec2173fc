// Stand-in for Sable Schematic API's CostTiming: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

public enum CostTiming {
    IMMEDIATE_BLOCK,
    COMMIT
}
