// Stand-in for Flywheel's SimpleBlockEntityVisualizer: only the members this mod calls.
package dev.engine_room.flywheel.lib.visualization;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A visual factory for one block entity type, kept by type once applied. */
public final class SimpleBlockEntityVisualizer<T extends BlockEntity> {
    private static final Map<BlockEntityType<?>, SimpleBlockEntityVisualizer<?>> APPLIED = new ConcurrentHashMap<>();

    private final Factory<T> visualFactory;
    private final Predicate<T> skipVanillaRender;

    public SimpleBlockEntityVisualizer(Factory<T> visualFactory, Predicate<T> skipVanillaRender) {
        this.visualFactory = visualFactory;
        this.skipVanillaRender = skipVanillaRender;
    }

    public static <T extends BlockEntity> Builder<T> builder(BlockEntityType<T> type) {
        return new Builder<>(type);
    }

    public BlockEntityVisual<? super T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        return visualFactory.create(ctx, blockEntity, partialTick);
    }

    public boolean skipVanillaRender(T blockEntity) {
        return skipVanillaRender.test(blockEntity);
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        BlockEntityVisual<? super T> create(VisualizationContext ctx, T blockEntity, float partialTick);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntityType<T> type;
        private Factory<T> visualFactory;
        private Predicate<T> skipVanillaRender = blockEntity -> true;

        public Builder(BlockEntityType<T> type) {
            this.type = type;
        }

        public Builder<T> factory(Factory<T> visualFactory) {
            this.visualFactory = visualFactory;
            return this;
        }

        public Builder<T> neverSkipVanillaRender() {
            skipVanillaRender = blockEntity -> false;
            return this;
        }

        public SimpleBlockEntityVisualizer<T> apply() {
            Objects.requireNonNull(visualFactory, "Visual factory cannot be null!");
            SimpleBlockEntityVisualizer<T> visualizer = new SimpleBlockEntityVisualizer<>(visualFactory, skipVanillaRender);
            // The visualizer only goes into this map, unlike Flywheel, which registers it with
            // VisualizerRegistry so block entities of the type get visuals.
            APPLIED.put(type, visualizer);
            return visualizer;
        }
    }
}
