// Stand-in for Sable Schematic API's SableBlueprintBlockMapper: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

public interface SableBlueprintBlockMapper {
}
