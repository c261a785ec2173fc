// Stand-in for Sable Schematic API's CostQuote: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

public class CostQuote {
}
