/*
 * Defines a thruster block whose state holds a facing, a cluster render role and a FULL_COLLISION
 * flag, and which hands its runtime behaviour to SmartVectorThrusterBlockEntity. On the server,
 * when EngineCollisionRules.isFull allows it, placement needs three free cells along the facing.
 * setPlacedBy and maintainExtensions then fill those cells with extension blocks and keep
 * FULL_COLLISION in step with whether they could be placed. onRemove clears them again. The
 * outline shape is worked out per position: a clustered thruster reports its cluster's 2×2 shape,
 * moved so it sits at the controller. Interactions with the block and its ticker are routed to the
 * cluster controller's block entity, or to this block's own entity when it has no cluster.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A block-entity powered Smart Vector Thruster.
 *
 * Interacting with it opens the menu of its cluster controller (or of itself when not clustered).
 */
public class SmartVectorThrusterBlock extends BaseEntityBlock implements FlightWrenchable {
    /**
     * Builds the block from properties alone, so every instance carries the same three state
     * properties.
     */
    public static final MapCodec<SmartVectorThrusterBlock> CODEC = simpleCodec(SmartVectorThrusterBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Serialized names become the values of the "cluster" block state property, so renaming one
     * changes the saved and model-facing state strings.
     */
    public enum ClusterRenderRole implements StringRepresentable {
        SINGLE("single"),
        CONTROLLER("controller"),
        MEMBER("member");

        private final String serializedName;

        ClusterRenderRole(String serializedName) {
            this.serializedName = serializedName;
        }

        @Override
        public String getSerializedName() {
            return serializedName;
        }
    }

    /**
     * Defaults to SINGLE in the constructor and is not changed anywhere in this class.
     */
    public static final EnumProperty<ClusterRenderRole> CLUSTER = EnumProperty.create("cluster", ClusterRenderRole.class);
    /**
     * True while the three extension cells are filled, or when placement asked for them. When
     * false, the outline falls back to one cube or to the 2×2 cluster middle.
     */
    public static final BooleanProperty FULL_COLLISION = BooleanProperty.create("full_collision");

    /**
     * One box in pixel units for a north-oriented frame. It runs from z -16 to 48, which is four
     * blocks deep, and from 0 to 16 on x and y.
     */
    private static final double[][] NORTH_COLLISION_BOXES = {
            {0.0, 0.0, -16.0, 16.0, 16.0, 48.0}
    };

    /**
     * Each shape is built from the opposite direction. Traced for SHAPE_NORTH, rotating by SOUTH
     * negates z around 8, so -16..48 becomes 32..-32. The final box spans z -32..32: two blocks
     * toward north and one toward south of the owner cell.
     */
    private static final VoxelShape SHAPE_NORTH = makeShape(Direction.SOUTH);
    private static final VoxelShape SHAPE_SOUTH = makeShape(Direction.NORTH);
    private static final VoxelShape SHAPE_WEST = makeShape(Direction.EAST);
    private static final VoxelShape SHAPE_EAST = makeShape(Direction.WEST);
    private static final VoxelShape SHAPE_UP = makeShape(Direction.DOWN);
    private static final VoxelShape SHAPE_DOWN = makeShape(Direction.UP);
    /**
     * These are 2×2 groups of the single shapes. shapeForOwner moves them to the controller
     * position when the thruster is clustered.
     */
    private static final VoxelShape CLUSTER_SHAPE_NORTH = makeClusterShape(Direction.NORTH);
    private static final VoxelShape CLUSTER_SHAPE_SOUTH = makeClusterShape(Direction.SOUTH);
    private static final VoxelShape CLUSTER_SHAPE_WEST = makeClusterShape(Direction.WEST);
    private static final VoxelShape CLUSTER_SHAPE_EAST = makeClusterShape(Direction.EAST);
    private static final VoxelShape CLUSTER_SHAPE_UP = makeClusterShape(Direction.UP);
    private static final VoxelShape CLUSTER_SHAPE_DOWN = makeClusterShape(Direction.DOWN);
    /**
     * These are 2×2 groups of plain cubes, used for clustered thrusters whose FULL_COLLISION is
     * false.
     */
    private static final VoxelShape CLUSTER_MIDDLE_NORTH = makeClusterMiddleShape(Direction.NORTH);
    private static final VoxelShape CLUSTER_MIDDLE_SOUTH = makeClusterMiddleShape(Direction.SOUTH);
    private static final VoxelShape CLUSTER_MIDDLE_WEST = makeClusterMiddleShape(Direction.WEST);
    private static final VoxelShape CLUSTER_MIDDLE_EAST = makeClusterMiddleShape(Direction.EAST);
    private static final VoxelShape CLUSTER_MIDDLE_UP = makeClusterMiddleShape(Direction.UP);
    private static final VoxelShape CLUSTER_MIDDLE_DOWN = makeClusterMiddleShape(Direction.DOWN);

    public SmartVectorThrusterBlock(BlockBehaviour.Properties properties) {
        // dynamicShape stops the game from caching shapes per state. That is needed because
        // getShape depends on the block entity's cluster data, not only on the state.
        super(properties.dynamicShape());
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(CLUSTER, ClusterRenderRole.SINGLE)
                .setValue(FULL_COLLISION, true));
    }

    /**
     * Reports to the FlightWrenchable contract that wrench rotation is not supported for this
     * block.
     */
    @Override
    public boolean supportsWrenchRotation() {
        return false;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING comes from the given state, but FULL_COLLISION and the cluster data are read from
        // the level at pos.
        return shapeForOwner(level, pos, state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities always collide with exactly one cube here, however far the outline reaches.
        return Shapes.block();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The thruster faces the placer, opposite the direction they look.
        Direction facing = context.getNearestLookingDirection().getOpposite();
        // On the client, full is always false, so the predicted state lacks FULL_COLLISION and the
        // server's own placement result decides it.
        boolean full = !context.getLevel().isClientSide && EngineCollisionRules.isFull(context.getLevel());
        if (full && !canPlaceExtensions(context.getLevel(), context.getClickedPos(), facing)) {
            // Returning null cancels the placement when any extension cell is blocked.
            return null;
        }
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(FULL_COLLISION, full);
    }

    /**
     * Checks that the three cells at offset(0..2) along facing can all be replaced. It returns
     * true early when no extension block is registered, because nothing would be placed anyway.
     */
    private static boolean canPlaceExtensions(Level level, BlockPos pos, Direction facing) {
        if (PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK == null) {
            return true;
        }
        for (int segment = 0; segment < 3; segment++) {
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(segment));
            if (!level.getBlockState(cell).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the server places extensions. The newlyPlaced flag lets replaceable blocks in the cells
     * be overwritten at this point.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide) {
            maintainExtensions(level, pos, state, true);
        }
    }

    /**
     * Public entry for later upkeep. With newlyPlaced false, only air cells or cells already
     * holding this thruster's own extensions count as usable.
     */
    public static void maintainExtensions(Level level, BlockPos pos, BlockState state) {
        maintainExtensions(level, pos, state, false);
    }

    private static void maintainExtensions(Level level, BlockPos pos, BlockState state, boolean newlyPlaced) {
        Block extension = PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK;
        // The creative small subclass and non-thruster states are skipped, so those never get
        // extension blocks.
        if (level.isClientSide || extension == null || !(state.getBlock() instanceof SmartVectorThrusterBlock)
                || state.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock) {
            return;
        }

        Direction facing = state.getValue(FACING);
        // Full needs both the level rule and three usable cells. For example, if one cell's chunk
        // is not loaded, canMaintainExtensions returns false and the thruster drops to non-full.
        boolean full = EngineCollisionRules.isFull(level)
                && canMaintainExtensions(level, pos, facing, newlyPlaced);
        if (!full) {
            // This path removes any of this thruster's extensions in loaded cells and clears
            // FULL_COLLISION. The state write keeps FACING, so onRemove does not remove extensions
            // a second time.
            removeExtensions(level, pos, facing);
            if (state.getValue(FULL_COLLISION)) {
                level.setBlock(pos, state.setValue(FULL_COLLISION, false), Block.UPDATE_ALL);
            }
            return;
        }

        for (int segment = 0; segment < 3; segment++) {
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(segment));
            // Cells in unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(cell)) {
                continue;
            }
            BlockState existing = level.getBlockState(cell);
            // A cell is written only if it is not already this thruster's extension and is either
            // air or, on first placement, replaceable. Existing extensions are left in place.
            if (!SmartVectorEngineExtensionBlock.belongsTo(existing, cell, pos, facing)
                    && (existing.isAir() || (newlyPlaced && existing.canBeReplaced()))) {
                level.setBlock(cell, extension.defaultBlockState()
                        .setValue(SmartVectorEngineExtensionBlock.FACING, facing)
                        .setValue(SmartVectorEngineExtensionBlock.SEGMENT, segment), Block.UPDATE_ALL);
            }
        }
        // Setting FULL_COLLISION only when it changes avoids a needless block update on repeat
        // calls.
        if (!state.getValue(FULL_COLLISION)) {
            level.setBlock(pos, state.setValue(FULL_COLLISION, true), Block.UPDATE_ALL);
        }
    }

    /**
     * Fails on the first cell that is unloaded or held by a foreign block that may not be
     * overwritten. On first placement, replaceable blocks are allowed.
     */
    private static boolean canMaintainExtensions(Level level, BlockPos pos, Direction facing, boolean newlyPlaced) {
        for (int segment = 0; segment < 3; segment++) {
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(segment));
            if (!level.hasChunkAt(cell)) {
                return false;
            }
            BlockState existing = level.getBlockState(cell);
            if (!SmartVectorEngineExtensionBlock.belongsTo(existing, cell, pos, facing)
                    && !existing.isAir() && !(newlyPlaced && existing.canBeReplaced())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only cells that belongsTo confirms are tied to this position and facing, so other
     * blocks and other thrusters' extensions are left alone.
     */
    private static void removeExtensions(Level level, BlockPos pos, Direction facing) {
        for (int segment = 0; segment < 3; segment++) {
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(segment));
            if (level.hasChunkAt(cell) && SmartVectorEngineExtensionBlock.belongsTo(level.getBlockState(cell), cell, pos, facing)) {
                level.removeBlock(cell, false);
            }
        }
    }

    /**
     * Rotation and mirroring only turn FACING. The extension cells follow whenever
     * maintainExtensions next runs.
     */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CLUSTER, FULL_COLLISION);
    }

    /**
     * super.onRemove runs last, so the block entity can still be read here before the base removal
     * logic runs.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // replaced is false when only the state changes, for example when FULL_COLLISION or
        // CLUSTER toggles.
        boolean replaced = !state.is(newState.getBlock());
        // Extensions are removed when the block is replaced or its facing changes. If the new
        // block has no FACING, orElse(null) never equals the old facing, though replaced is
        // already true then.
        if (!level.isClientSide
                && (replaced || state.getValue(FACING) != newState.getOptionalValue(FACING).orElse(null))
                && !(state.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock)) {
            removeExtensions(level, pos, state.getValue(FACING));
        }
        // The block entity is told about removal only on real replacement, not on state-only
        // changes.
        if (replaced && !level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof SmartVectorThrusterBlockEntity svt) {
                svt.handleBlockRemoved();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * A nozzle item is dropped only when the player is not in instant-build mode, a nozzle item is
     * registered and the entity reports hasNozzle.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide
                && shouldDropInstalledNozzle()
                && !player.getAbilities().instabuild
                && PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM != null
                && level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be
                && be.hasNozzle) {
            popResource(level, pos, new ItemStack(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Subclasses can return false to stop the nozzle drop in playerWillDestroy.
     */
    protected boolean shouldDropInstalledNozzle() {
        return true;
    }

    // --- Shape ---

    static VoxelShape shapeFor(Direction facing) {
        // Maps each facing to its precomputed single shape. Because the switch covers all six
        // directions, it never falls through.
        return switch (facing) {
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            case UP -> SHAPE_UP;
            case DOWN -> SHAPE_DOWN;
        };
    }

    /**
     * Picks the outline for the thruster at pos. A clustered thruster gets the cluster shape for
     * its facing, shifted by the offset from pos to the controller, so every member outlines the
     * whole group.
     */
    static VoxelShape shapeForOwner(BlockGetter level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        // If the state at pos lacks FULL_COLLISION, it is treated as full.
        boolean full = state.getOptionalValue(FULL_COLLISION).orElse(true);
        if (level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity engine && engine.isClustered()) {
            BlockPos controller = engine.getClusterControllerPosOrSelf();
            VoxelShape shape = full ? clusterShapeFor(facing) : clusterMiddleShapeFor(facing);
            // For example, a member one block east of its controller shifts the shape by -1 on x
            // so it lines up at the controller.
            return shape.move(controller.getX() - pos.getX(), controller.getY() - pos.getY(), controller.getZ() - pos.getZ());
        }
        // A non-full single thruster outlines just its own cube.
        return full ? shapeFor(facing) : Shapes.block();
    }

    static VoxelShape clusterMiddleShapeFor(Direction facing) {
        return switch (facing) {
            case NORTH -> CLUSTER_MIDDLE_NORTH;
            case SOUTH -> CLUSTER_MIDDLE_SOUTH;
            case WEST -> CLUSTER_MIDDLE_WEST;
            case EAST -> CLUSTER_MIDDLE_EAST;
            case UP -> CLUSTER_MIDDLE_UP;
            case DOWN -> CLUSTER_MIDDLE_DOWN;
        };
    }

    /**
     * Unions four unit cubes at x in {-1, 0} and y in {0, 1}. Each offset is turned to the facing
     * by the block entity's rotateBlockOffsetByFacing, so it matches the cluster layout the entity
     * uses.
     */
    private static VoxelShape makeClusterMiddleShape(Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (int x = -1; x <= 0; x++) {
            for (int y = 0; y <= 1; y++) {
                BlockPos offset = SmartVectorThrusterBlockEntity.rotateBlockOffsetByFacing(x, y, 0, facing);
                shape = Shapes.or(shape, Shapes.block().move(offset.getX(), offset.getY(), offset.getZ()));
            }
        }
        return shape.optimize();
    }

    static VoxelShape clusterShapeFor(Direction facing) {
        return switch (facing) {
            case NORTH -> CLUSTER_SHAPE_NORTH;
            case SOUTH -> CLUSTER_SHAPE_SOUTH;
            case WEST -> CLUSTER_SHAPE_WEST;
            case EAST -> CLUSTER_SHAPE_EAST;
            case UP -> CLUSTER_SHAPE_UP;
            case DOWN -> CLUSTER_SHAPE_DOWN;
        };
    }

    /**
     * Same 2×2 loop as the middle shape, but each cell gets the full single shape for this facing
     * instead of a cube.
     */
    private static VoxelShape makeClusterShape(Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (int x = -1; x <= 0; x++) {
            for (int y = 0; y <= 1; y++) {
                BlockPos offset = SmartVectorThrusterBlockEntity.rotateBlockOffsetByFacing(x, y, 0, facing);
                shape = Shapes.or(shape, shapeFor(facing).move(offset.getX(), offset.getY(), offset.getZ()));
            }
        }
        return shape.optimize();
    }

    /**
     * Rotates each north-frame box and ORs it into one optimized shape.
     */
    private static VoxelShape makeShape(Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : NORTH_COLLISION_BOXES) {
            double[] rotated = rotateBox(box, facing);
            shape = Shapes.or(shape, Block.box(rotated[0], rotated[1], rotated[2], rotated[3], rotated[4], rotated[5]));
        }
        return shape.optimize();
    }

    /**
     * Rotates all eight corners of the box and takes their per-axis minimum and maximum, giving an
     * axis-aligned box for any of the six facings.
     */
    private static double[] rotateBox(double[] box, Direction facing) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int xi = 0; xi < 2; xi++) {
            double x = box[xi == 0 ? 0 : 3];
            for (int yi = 0; yi < 2; yi++) {
                double y = box[yi == 0 ? 1 : 4];
                for (int zi = 0; zi < 2; zi++) {
                    double z = box[zi == 0 ? 2 : 5];
                    double[] point = rotatePoint(x, y, z, facing);
                    minX = Math.min(minX, point[0]);
                    minY = Math.min(minY, point[1]);
                    minZ = Math.min(minZ, point[2]);
                    maxX = Math.max(maxX, point[0]);
                    maxY = Math.max(maxY, point[1]);
                    maxZ = Math.max(maxZ, point[2]);
                }
            }
        }
        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * Rotates a pixel-space point about the block centre (8, 8, 8). Facing NORTH, the default,
     * leaves it unchanged.
     */
    private static double[] rotatePoint(double x, double y, double z, Direction facing) {
        double cx = x - 8.0;
        double cy = y - 8.0;
        double cz = z - 8.0;
        double rx = cx;
        double ry = cy;
        double rz = cz;
        switch (facing) {
            case SOUTH -> { rx = -cx; rz = -cz; }
            case WEST -> { rx = cz; rz = -cx; }
            case EAST -> { rx = -cz; rz = cx; }
            // UP maps the frame's z axis to y. For example, z = 48 becomes cz = 40, then ry = -40,
            // so y = -32.
            case UP -> { ry = -cz; rz = cy; }
            case DOWN -> { ry = cz; rz = -cy; }
            default -> { }
        }
        return new double[]{rx + 8.0, ry + 8.0, rz + 8.0};
    }

    // --- Interaction ---

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server opens the menu. It uses the cluster controller's entity, so every member
        // shows the same shared menu.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            if (level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be) {
                SmartVectorThrusterBlockEntity menuBe = be.getClusterControllerOrSelf();
                sp.openMenu(menuBe);
            }
        }
        // SUCCESS is returned on both sides, even when no entity is found.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem and opens the menu.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        if (stack.getItem() instanceof BucketItem) {
            // Buckets are consumed as handled here, with nothing changed on the thruster.
            return ItemInteractionResult.CONSUME;
        }

        if (stack.getItem() instanceof DyeItem dyeItem) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be) {
                SmartVectorThrusterBlockEntity target = be.getClusterControllerOrSelf();
                // The flame colour is stored on the controller, then saved and synced, so a
                // clustered group shares one colour.
                target.flameColor = dyeItem.getDyeColor().getFireworkColor();
                target.setChanged();
                target.syncToClient();
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        if (PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM != null && stack.is(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM)) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be) {
                // The controller picks which thruster gets the nozzle. A null result means no
                // target, so the item is kept and the call returns sidedSuccess(false).
                SmartVectorThrusterBlockEntity target = be.getClusterControllerOrSelf().nextNozzleInstallationTarget();
                if (target == null) {
                    return ItemInteractionResult.sidedSuccess(false);
                }
                target.hasNozzle = true;
                target.setChanged();
                target.syncToClient();
                // refreshClusterNow runs right after the flag is set, so the cluster can react to
                // the new nozzle at once.
                target.refreshClusterNow();
                // Players in instant-build mode keep the nozzle item.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        // Other held items skip useWithoutItem, so the menu opens only with an empty hand.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmartVectorThrusterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker is returned for every type and checks the entity class itself. The
        // client side goes through PlatformHooks, while the server calls serverTick.
        return (lvl, pos, st, be) -> {
            if (be instanceof SmartVectorThrusterBlockEntity svt) {
                if (lvl.isClientSide) {
                    PlatformHooks.tickSmartVectorThrusterClient(svt);
                } else {
                    svt.serverTick();
                }
            }
        };
    }
}
