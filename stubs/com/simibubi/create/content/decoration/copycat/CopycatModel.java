// Stand-in for Create's CopycatModel: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Wraps a copycat block's own model: with a material in the model data, the quads come from
 * getCroppedQuads for that material; otherwise from the wrapped model.
 */
public abstract class CopycatModel implements BakedModel {
    public static final ModelProperty<BlockState> MATERIAL_PROPERTY = new ModelProperty<>();

    protected final BakedModel originalModel;

    public CopycatModel(BakedModel originalModel) {
        this.originalModel = originalModel;
    }

    /** Adds the block's material to the model data. */
    protected ModelData.Builder gatherModelData(ModelData.Builder builder, BlockAndTintGetter world, BlockPos pos,
            BlockState state, ModelData blockEntityData) {
        BlockState material = CopycatBlock.getMaterial(world, pos);
        return material == null ? builder : builder.with(MATERIAL_PROPERTY, material);
    }

    public ModelData getModelData(BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData blockEntityData) {
        return gatherModelData(blockEntityData.derive(), world, pos, state, blockEntityData).build();
    }

    public static BlockState getMaterial(ModelData data) {
        return data == null ? null : data.get(MATERIAL_PROPERTY);
    }

    /** The model a material state shows with. */
    public static BakedModel getModelOf(BlockState state) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
    }

    protected abstract List<BakedQuad> getCroppedQuads(BlockState state, Direction side, RandomSource rand,
            BlockState material, ModelData wrappedData, RenderType renderType);

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data,
            RenderType renderType) {
        BlockState material = getMaterial(data);
        // The material path passes ModelData.EMPTY as the wrapped data in this stub, whereas
        // Create hands getCroppedQuads the model data gathered for the material's own model, which
        // gatherModelData here never collects.
        return material == null ? originalModel.getQuads(state, side, rand, data, renderType)
                : getCroppedQuads(state, side, rand, material, ModelData.EMPTY, renderType);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        return originalModel.getQuads(state, side, rand);
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return originalModel.getParticleIcon();
    }

    @Override
    public ItemOverrides getOverrides() {
        return originalModel.getOverrides();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return originalModel.getRenderTypes(state, random, data);
    }
}
