// Stand-in for Sable Schematic API's BlueprintBlockPlaceContext: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * What a mapper sees while a blueprint block is placed: where blueprint blocks and sub-levels
 * end up, fresh ids for copied ones, and a queue run after every block entity is loaded.
 */
public interface BlueprintBlockPlaceContext {
    ServerLevel level();

    /** Where the block being placed is stored. */
    BlockPos storagePos();

    BlockPos mapBlock(BlueprintBlockRef ref);

    /** The new id standing for an id saved in the blueprint (the same new id every time). */
    UUID allocateMappedUuid(UUID saved);

    void deferAfterBlockEntities(Runnable task);
}
