// Stand-in for Minecraft's BlockModelShaper: only the members this mod calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

/** The baked model of each block state; a state whose model was never baked shows the empty model. */
public class BlockModelShaper {
    /**
     * This missing model has no quads and a null particle icon, whereas Minecraft's missing model
     * shows a textured cube.
     */
    private static final BakedModel MISSING_MODEL = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return null;
        }

        @Override
        public ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            return new ChunkRenderTypeSet();
        }
    };

    private final Map<BlockState, BakedModel> modelByStateCache = new HashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        return modelByStateCache.getOrDefault(state, MISSING_MODEL);
    }

    /** The variant string of a block state's model, such as {@code facing=north,powered=false}. */
    public static String statePropertiesToString(Map<Property<?>, Comparable<?>> values) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(entry.getKey().getName()).append('=').append(getValue(entry.getKey(), entry.getValue()));
        }
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String getValue(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
