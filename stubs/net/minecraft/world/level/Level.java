// Stand-in for Minecraft's Level: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * The stand-in world: chunks of block states and block entities kept by position. Placing a block
 * that has a block entity creates it, sets its level and position, and the block's ticker runs it
 * on every {@link #tickBlockEntities()}.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The client level has no server. */
    public MinecraftServer getServer() {
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    public int getSeaLevel() {
        return 63;
    }

    /**
     * The build range is fixed for every dimension here, whereas Minecraft reads it from the
     * dimension type.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // --- chunks ---

    /** Gives the chunk, creating an empty one when nothing was there yet. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), p -> new LevelChunk(this, p));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(new ChunkPos(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    protected Iterable<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    // --- blocks ---

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk != null ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    /**
     * Places a state. The old block is told it is removed, a block entity is created when the new
     * block has one (or the existing one gets the new state), the new block is told it is placed,
     * and with {@link Block#UPDATE_NEIGHBORS} the neighbours are told.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        // There is no build-height check here, whereas Minecraft's setBlock returns false outside
        // the range.
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) {
            return false;
        }
        chunk.setBlockState(pos, state);
        old.onRemove(this, pos, state, false);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = chunk.getBlockEntity(pos);
            if (existing != null && old.is(state.getBlock())) {
                existing.setBlockState(state);
            } else {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        }
        state.onPlace(this, pos, old, false);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    /**
     * This always leaves air and ignores movedByPiston, whereas Minecraft leaves the block of any
     * fluid that was there.
     */
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block; the stand-in drops no items. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        return removeBlock(pos, false);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (hasChunkAt(neighbor)) {
                getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
            }
        }
    }

    /** Client-side re-render and sync hook; the stand-in has no client to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // --- block entities ---

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk != null ? chunk.getBlockEntity(pos) : null;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        if (chunk != null) {
            chunk.removeBlockEntity(pos);
        }
    }

    /** Runs each block entity through the ticker its block hands out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) {
            all.addAll(chunk.getBlockEntities().values());
        }
        for (BlockEntity blockEntity : all) {
            if (blockEntity.isRemoved()) {
                continue;
            }
            BlockState state = blockEntity.getBlockState();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
                if (ticker != null) {
                    ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
                }
            }
        }
    }

    // --- redstone ---

    /** The signal the block at {@code pos} gives out towards {@code direction}'s opposite side. */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** The living entities whose box meets {@code area}, except {@code except}. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    // --- players ---

    public boolean mayInteract(Player player, BlockPos pos) {
        // Only the world border is checked, whereas Minecraft's server level also refuses
        // spawn-protected positions.
        return worldBorder.isWithinBounds(pos);
    }

    // --- capabilities (NeoForge's level extension) ---

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }
}
