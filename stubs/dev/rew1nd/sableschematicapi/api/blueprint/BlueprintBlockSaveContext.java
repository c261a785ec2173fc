// Stand-in for Sable Schematic API's BlueprintBlockSaveContext: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * What a mapper sees while a block is saved into a blueprint.
 */
public interface BlueprintBlockSaveContext {
    BlockEntity blockEntity();

    /** The blueprint reference of another block, if that block is part of the blueprint. */
    Optional<BlueprintBlockRef> blockRef(BlockPos pos);
}
