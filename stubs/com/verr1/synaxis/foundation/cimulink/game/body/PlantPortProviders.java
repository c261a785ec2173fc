// Stand-in for Synaxis's PlantPortProviders: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Makes device ports for block entities of registered types.
 */
public final class PlantPortProviders {
    private static final Map<BlockEntityType<?>, Provider<?>> PROVIDERS = new ConcurrentHashMap<>();

    private PlantPortProviders() {
    }

    public static <T extends BlockEntity> void register(BlockEntityType<T> type, Provider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> Optional<? extends GameThreadPlantPort> create(BlockEntityType<T> type, T be,
            EndpointId id, String name) {
        Provider<T> provider = (Provider<T>) PROVIDERS.get(type);
        return provider == null ? Optional.empty() : provider.create(be, id, name);
    }

    @FunctionalInterface
    public interface Provider<T extends BlockEntity> {
        Optional<? extends GameThreadPlantPort> create(T be, EndpointId id, String name);
    }
}
