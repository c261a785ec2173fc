// Stand-in for Sable Schematic API's BlueprintBuildBlockPayload: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block a survival blueprint build is about to place, with its saved block entity data (or
 * null).
 */
public record BlueprintBuildBlockPayload(BlockPos pos, BlockState state, CompoundTag rawBlockEntityTag) {
}
