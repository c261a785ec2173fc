// Stand-in for Sable Schematic API's SableBlueprintBlockMapper: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Rewrites a block's data when it is saved into or placed from a blueprint.
 */
public interface SableBlueprintBlockMapper {
    default CompoundTag save(BlueprintBlockSaveContext context, CompoundTag tag) {
        return tag;
    }

    default void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
    }

    default void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag tag) {
    }
}
