// Stand-in for Sable Schematic API's BlueprintBlockRef: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

/**
 * A block of a blueprint: which saved sub-level it belongs to and its position in it.
 */
public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {
}
