// Stand-in for Sable Schematic API's SableBlueprintMapperRegistry: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

public class SableBlueprintMapperRegistry {
}
