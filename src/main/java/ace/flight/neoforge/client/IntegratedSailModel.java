/*
 * Renders an integrated sail as a copycat-style baked model whose quads are reshaped by an
 * adjustable panel geometry. For placed blocks, gatherModelData puts the block entity's geometry
 * (or the default) into the model data, getQuads stores it in a per-thread slot, and
 * getCroppedQuads reads that slot, collects quads from the source model or the copied material's
 * model with a fixed seed, and reshapes them through AdjustableShapeMesh.panels. Items go through
 * getOverrides, which builds a per-stack copy holding the geometry, material and state read from
 * the stack, and that copy sends every quad request through itemQuads. Default-appearance meshes
 * are cached in an LRU map that the block model and each item copy share.
 */
package ace.flight.neoforge.client;

import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailGeometry;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.block.IntegratedSailBlockEntityNeoForge;
import ace.flight.neoforge.client.shape.AdjustableShapeMesh;
import ace.flight.shape.AdjustableBlockShape;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.copycat.CopycatModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class IntegratedSailModel extends CopycatModel {
    private final BakedModel sourceModel;
    /**
     * Cache of finished default-appearance meshes; item copies built in getOverrides receive this
     * same map instance, so blocks and items share entries.
     */
    private final Map<DefaultMeshKey, List<BakedQuad>> defaultMeshes;
    /**
     * Non-null only on copies built by the item override; its presence switches getQuads to the
     * item path and makes getOverrides return no further overrides.
     */
    private AdjustableBlockShape itemGeometry;
    private BlockState itemMaterial;
    private BlockState itemState;
    /**
     * Carries the geometry from getQuads or itemQuads into getCroppedQuads, which has no geometry
     * parameter; being per thread, concurrent callers on different threads each see their own
     * value, and every setter clears it in a finally block.
     */
    private final ThreadLocal<AdjustableBlockShape> renderingGeometry = new ThreadLocal<>();

    public IntegratedSailModel(BakedModel originalModel) {
        this(
            originalModel,
            // Access-ordered map that evicts the least recently used mesh beyond 32 entries
            Collections.synchronizedMap(new LinkedHashMap<DefaultMeshKey, List<BakedQuad>>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<DefaultMeshKey, List<BakedQuad>> eldest) {
                    // Returning true once a 33rd entry is inserted drops the least recently
                    // accessed one, so the cache holds at most 32 meshes.
                    return this.size() > 32;
                }
            })
        );
    }

    /**
     * Lets item copies reuse an existing cache instead of creating a new one.
     */
    private IntegratedSailModel(BakedModel originalModel, Map<DefaultMeshKey, List<BakedQuad>> defaultMeshes) {
        super(originalModel);
        this.sourceModel = originalModel;
        this.defaultMeshes = defaultMeshes;
    }

    protected ModelData.Builder gatherModelData(
        ModelData.Builder builder,
        BlockAndTintGetter world,
        BlockPos pos,
        BlockState state,
        ModelData blockEntityData
    ) {
        ModelData.Builder result = super.gatherModelData(builder, world, pos, state, blockEntityData);
        // Falling back to the default geometry here means the data handed to getQuads carries a
        // geometry even when the block entity supplies none.
        AdjustableBlockShape geometry = blockEntityData.get(IntegratedSailBlockEntityNeoForge.GEOMETRY);
        return result.with(
            IntegratedSailBlockEntityNeoForge.GEOMETRY,
            geometry == null ? this.defaults() : geometry
        );
    }

    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
        // Item copies ignore the given state and data and render from their own stored fields.
        if (this.itemGeometry != null) {
            return this.itemQuads(side, rand, renderType);
        }
        AdjustableBlockShape geometry = data == null
            ? null
            : data.get(IntegratedSailBlockEntityNeoForge.GEOMETRY);
        this.renderingGeometry.set(geometry == null ? this.defaults() : geometry);
        try {
            // With the copycat base material the cropping path is called directly with empty data;
            // otherwise the superclass handles the copied material, with a null state replaced by
            // the default sail state and null data by empty data.
            return AllBlocks.COPYCAT_BASE.has(this.getMaterial(data))
                ? this.getCroppedQuads(state, side, rand, this.getMaterial(data), ModelData.EMPTY, renderType)
                : super.getQuads(
                    state == null ? FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get().defaultBlockState() : state,
                    side,
                    rand,
                    data == null ? ModelData.EMPTY : data,
                    renderType
                );
        } finally {
            // Clearing in finally stops a geometry from leaking into a later call on the same
            // thread, even when quad building throws.
            this.renderingGeometry.remove();
        }
    }

    /**
     * Placed blocks reached through this data-less overload always render with the default
     * geometry.
     */
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        if (this.itemGeometry != null) {
            return this.itemQuads(side, rand, null);
        }
        this.renderingGeometry.set(this.defaults());
        try {
            return super.getQuads(state, side, rand);
        } finally {
            this.renderingGeometry.remove();
        }
    }

    protected List<BakedQuad> getCroppedQuads(
        BlockState state,
        Direction side,
        RandomSource rand,
        BlockState material,
        ModelData wrappedData,
        RenderType renderType
    ) {
        // The whole reshaped mesh is produced in the unculled null-side request; face-specific
        // requests return nothing, so the mesh is not emitted once per face.
        if (side != null) {
            return List.of();
        }
        // The copycat base means no material has been applied, so the sail's own source model is
        // reshaped and the result can be cached.
        boolean defaultAppearance = AllBlocks.COPYCAT_BASE.has(material);
        AdjustableBlockShape geometry = this.renderingGeometry.get();
        if (geometry == null) {
            geometry = this.defaults();
        }
        // Only default-appearance meshes are cached, because a copied material's quads depend on
        // the material, which is not part of the key.
        DefaultMeshKey meshKey = defaultAppearance
            ? new DefaultMeshKey(state, geometry, renderType)
            : null;
        if (meshKey != null) {
            List<BakedQuad> cached = defaultMeshes.get(meshKey);
            if (cached != null) {
                return cached;
            }
        }
        BakedModel model = defaultAppearance ? sourceModel : getModelOf(material);
        BlockState sourceState = defaultAppearance ? state : material;

        List<BakedQuad> source = new ArrayList<>();
        // Reseeding with 42 before each of the seven queries (null side plus six faces) makes
        // randomized models pick the same quads on every call, so a freshly built mesh matches the
        // cached one.
        RandomSource stableRandom = RandomSource.create(42);
        source.addAll(model.getQuads(sourceState, null, stableRandom, wrappedData, renderType));
        for (Direction direction : Direction.values()) {
            stableRandom.setSeed(42);
            source.addAll(model.getQuads(sourceState, direction, stableRandom, wrappedData, renderType));
        }
        // A null state falls back to the default sail state so a shape orientation can still be
        // read; the cast requires the state's block to be an IntegratedSailBlock.
        BlockState orientedState = state == null
            ? FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get().defaultBlockState()
            : state;
        List<BakedQuad> transformed = AdjustableShapeMesh.panels(
            source,
            geometry,
            ((IntegratedSailBlock) orientedState.getBlock()).shapeOrientation(orientedState),
            defaultAppearance
        );
        if (meshKey != null) {
            // The cached list is an immutable copy, so callers sharing it cannot change the stored
            // mesh.
            List<BakedQuad> immutable = List.copyOf(transformed);
            defaultMeshes.put(meshKey, immutable);
            return immutable;
        }
        return transformed;
    }

    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        // Item copies use their stored material, while placed blocks read it from the model data;
        // the base material uses the sail's own render types, any other uses those of the
        // material's model.
        BlockState material = this.itemMaterial != null ? this.itemMaterial : this.getMaterial(data);
        return AllBlocks.COPYCAT_BASE.has(material)
            ? this.sourceModel.getRenderTypes(state, random, ModelData.EMPTY)
            : this.getModelOf(material).getRenderTypes(material, random, ModelData.EMPTY);
    }

    public TextureAtlasSprite getParticleIcon(ModelData data) {
        // The base material shows the source model's particle; a copied material defers to the
        // superclass.
        return AllBlocks.COPYCAT_BASE.has(this.getMaterial(data))
            ? this.sourceModel.getParticleIcon(data)
            : super.getParticleIcon(data);
    }

    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poses, boolean leftHand) {
        // Only the source model's display transform is applied to the pose stack, while this model
        // is returned so its reshaped quads are still drawn.
        this.sourceModel.applyTransform(context, poses, leftHand);
        return this;
    }

    public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        // Without a stored item material, the material comes from empty model data.
        BlockState material = this.itemMaterial != null ? this.itemMaterial : this.getMaterial(ModelData.EMPTY);
        return AllBlocks.COPYCAT_BASE.has(material)
            ? this.sourceModel.getRenderTypes(stack, fabulous)
            : this.getModelOf(material).getRenderTypes(stack, fabulous);
    }

    public ItemOverrides getOverrides() {
        // An item copy already holds its stack's settings, so it needs no further resolution.
        if (this.itemGeometry != null) {
            return ItemOverrides.EMPTY;
        }
        return new ItemOverrides() {
            public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
                BlockItemStateProperties stateData = stack.get(DataComponents.BLOCK_STATE);
                // Missing block entity data becomes an empty tag, so geometry loads from an empty
                // compound; 10 is the NBT compound tag type, so a Material entry of another type
                // falls back to the default material.
                CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
                // A new model is built on every resolve, but it shares the mesh cache, so
                // default-appearance meshes are still reused.
                IntegratedSailModel result = new IntegratedSailModel(IntegratedSailModel.this.sourceModel, defaultMeshes);
                result.itemGeometry = IntegratedSailGeometry.load(tag.getCompound("SailGeometry"));
                result.itemMaterial = tag.contains("Material", 10)
                    ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("Material"))
                    : CopycatModel.getMaterial(ModelData.EMPTY);
                result.itemState = FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get().defaultBlockState();
                if (stateData != null) {
                    // Block-state properties stored on the stack are applied over the default
                    // state, which changes the shape orientation read in getCroppedQuads.
                    result.itemState = stateData.apply(result.itemState);
                }
                return result;
            }
        };
    }

    /**
     * Item quads pass the item's stored state and material through the same cropping path; because
     * side is passed through, only the null-side request yields quads.
     */
    private List<BakedQuad> itemQuads(Direction side, RandomSource random, RenderType renderType) {
        this.renderingGeometry.set(this.itemGeometry);
        try {
            return this.getCroppedQuads(
                this.itemState,
                side,
                random,
                this.itemMaterial,
                ModelData.EMPTY,
                renderType
            );
        } finally {
            this.renderingGeometry.remove();
        }
    }

    private AdjustableBlockShape defaults() {
        return IntegratedSailGeometry.DEFAULT;
    }

    /**
     * Cache hits depend on record equality: a lookup matches only when state, geometry and render
     * type are all equal.
     */
    private record DefaultMeshKey(
        BlockState state,
        AdjustableBlockShape geometry,
        RenderType renderType
    ) {
    }
}
