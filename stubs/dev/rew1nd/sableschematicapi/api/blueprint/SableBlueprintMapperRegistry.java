// Stand-in for Sable Schematic API's SableBlueprintMapperRegistry: only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Mappers by block entity type or block; a block entity type's mapper wins.
 */
public final class SableBlueprintMapperRegistry {
    private static final Map<BlockEntityType<?>, SableBlueprintBlockMapper> BY_TYPE = new ConcurrentHashMap<>();
    private static final Map<Block, SableBlueprintBlockMapper> BY_BLOCK = new ConcurrentHashMap<>();

    private SableBlueprintMapperRegistry() {
    }

    public static void register(BlockEntityType<?> type, SableBlueprintBlockMapper mapper) {
        BY_TYPE.put(type, mapper);
    }

    public static void register(Block block, SableBlueprintBlockMapper mapper) {
        BY_BLOCK.put(block, mapper);
    }

    public static SableBlueprintBlockMapper get(Block block, BlockEntityType<?> type) {
        SableBlueprintBlockMapper mapper = type == null ? null : BY_TYPE.get(type);
        return mapper != null ? mapper : BY_BLOCK.get(block);
    }
}
