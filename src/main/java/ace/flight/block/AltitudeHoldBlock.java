/*
 * Defines the altitude hold controller block, which is oriented by a TOP direction (any of six)
 * and a horizontal FACING, and joins a Create kinetic network through one shaft face given by
 * ControllerOrientation. Server-side place, remove and neighbour-change hooks attach or detach the
 * block entity's kinetics, so the link follows changes to the block and its surroundings. The
 * outline and collision shapes are built once for every TOP and FACING pair by rotating a base
 * frame in pixel coordinates. An empty-hand click opens the block entity's menu, and a server-only
 * ticker drives the block entity each tick.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.IRotate;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class AltitudeHoldBlock extends BaseEntityBlock implements IRotate, FlightWrenchable {
    public static final MapCodec<AltitudeHoldBlock> CODEC = simpleCodec(AltitudeHoldBlock::new);
    public static final DirectionProperty TOP = ControllerOrientation.TOP;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Base frame for TOP=UP and FACING=EAST, in pixels (0 to 16). Each row is minX, minY, minZ,
     * maxX, maxY, maxZ. The first four rows are wall pieces from y 1 to 5 around the edge, and the
     * last four are 2-pixel floor strips from y 0 to 1, which leave the middle open.
     */
    private static final double[][] BASE_SHAPE_BOXES = {
        {0.0D, 1.0D, 0.0D, 15.0D, 5.0D, 1.0D},
        {0.0D, 1.0D, 1.0D, 1.0D, 5.0D, 16.0D},
        {1.0D, 1.0D, 15.0D, 16.0D, 5.0D, 16.0D},
        {15.0D, 1.0D, 0.0D, 16.0D, 5.0D, 15.0D},
        {14.0D, 0.0D, 2.0D, 16.0D, 1.0D, 16.0D},
        {2.0D, 0.0D, 0.0D, 16.0D, 1.0D, 2.0D},
        {0.0D, 0.0D, 0.0D, 2.0D, 1.0D, 14.0D},
        {0.0D, 0.0D, 14.0D, 14.0D, 1.0D, 16.0D},
    };
    /**
     * Must be declared after BASE_SHAPE_BOXES, because static fields initialize in text order and
     * makeShapes reads that array; 6 tops times 4 facings gives 24 shapes.
     */
    private static final Map<Direction, Map<Direction, VoxelShape>> SHAPES = makeShapes();

    public AltitudeHoldBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // UP and EAST are the identity cases of both rotation helpers, so the default state uses
        // the base boxes unchanged.
        this.registerDefaultState(this.stateDefinition.any().setValue(TOP, Direction.UP).setValue(FACING, Direction.EAST));
    }

    /**
     * When this returns false, the block has no shaft and the place, remove and neighbour hooks
     * skip every kinetics call.
     */
    protected boolean usesKineticStress() {
        return true;
    }

    @Override
    public boolean hasShaftTowards(final LevelReader world,
                                   final BlockPos pos,
                                   final BlockState state,
                                   final Direction face) {
        if (!this.usesKineticStress()) {
            return false;
        }
        // Only the single shaft face connects; every other face reports no shaft.
        return face == shaftDirection(state);
    }

    @Override
    protected void onPlace(final BlockState state,
                           final Level level,
                           final BlockPos pos,
                           final BlockState oldState,
                           final boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level.isClientSide) {
            return;
        }

        final BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AltitudeHoldBlockEntity hold) {
            // The crystal variant is set only when a different block was here before, not when
            // this block merely changes state.
            if (!oldState.is(state.getBlock())) {
                hold.ensureCrystalModelVariant(level);
            }
            if (this.usesKineticStress()) {
                hold.attachKinetics();
            }
        }

        // Both the block's own neighbours and the block on the shaft side are notified, so the
        // kinetic neighbour can respond to the new connection.
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.relative(shaftDirection(state)), this);
    }

    @Override
    protected void onRemove(final BlockState state,
                            final Level level,
                            final BlockPos pos,
                            final BlockState newState,
                            final boolean movedByPiston) {
        // Kinetics are detached only when the block is replaced by a different block. This runs
        // before super.onRemove, while the block entity can still be looked up.
        if (!state.is(newState.getBlock())) {
            if (this.usesKineticStress()) {
                final BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof AltitudeHoldBlockEntity hold) {
                    hold.detachKinetics();
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void neighborChanged(final BlockState state,
                                   final Level level,
                                   final BlockPos pos,
                                   final Block neighborBlock,
                                   final BlockPos neighborPos,
                                   final boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level.isClientSide) {
            return;
        }
        // Reattaching on every neighbour change lets the block relink when something next to it,
        // such as a shaft, is placed or removed.
        if (this.usesKineticStress()) {
            final BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AltitudeHoldBlockEntity hold) {
                hold.attachKinetics();
            }
        }
    }

    @Override
    public Direction.Axis getRotationAxis(final BlockState state) {
        // Create spins the block about the axis of its shaft face; for example, a shaft facing
        // NORTH gives the Z axis.
        return shaftDirection(state).getAxis();
    }

    private static Direction shaftDirection(final BlockState state) {
        return ControllerOrientation.shaftDirection(state);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(final BlockState state,
                                  final BlockGetter level,
                                  final BlockPos pos,
                                  final CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state,
                                           final BlockGetter level,
                                           final BlockPos pos,
                                           final CollisionContext context) {
        return shapeFor(state);
    }

    private static VoxelShape shapeFor(final BlockState state) {
        // FACING only ever holds horizontal values and every TOP has an entry, so both lookups
        // find a shape.
        return SHAPES.get(ControllerOrientation.top(state)).get(state.getValue(FACING));
    }

    private static Map<Direction, Map<Direction, VoxelShape>> makeShapes() {
        final Map<Direction, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Direction.class);
        for (final Direction top : Direction.values()) {
            final Map<Direction, VoxelShape> facingShapes = new EnumMap<>(Direction.class);
            for (final Direction facing : Direction.Plane.HORIZONTAL) {
                facingShapes.put(facing, makeShape(top, facing));
            }
            shapes.put(top, facingShapes);
        }
        return shapes;
    }

    /**
     * Each base box has its 8 corners turned by the facing rotation and then the top rotation, and
     * the box is rebuilt from their axis-aligned bounds. Quarter-turn rotations keep boxes
     * axis-aligned, so those bounds are the rotated box itself. The mins start at 16 and the maxes
     * at 0, so the first corner always replaces them.
     */
    private static VoxelShape makeShape(final Direction top, final Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (final double[] box : BASE_SHAPE_BOXES) {
            double minX = 16.0D;
            double minY = 16.0D;
            double minZ = 16.0D;
            double maxX = 0.0D;
            double maxY = 0.0D;
            double maxZ = 0.0D;
            for (int corner = 0; corner < 8; corner++) {
                // Bit 0 picks min or max x, bit 1 picks y and bit 2 picks z, so corners 0 to 7
                // cover all eight combinations.
                double x = (corner & 1) == 0 ? box[0] : box[3];
                double y = (corner & 2) == 0 ? box[1] : box[4];
                double z = (corner & 4) == 0 ? box[2] : box[5];
                final double[] yawed = rotatePointForFacing(x, y, z, facing);
                final double[] point = rotatePointForTop(yawed[0], yawed[1], yawed[2], top);
                minX = Math.min(minX, point[0]);
                minY = Math.min(minY, point[1]);
                minZ = Math.min(minZ, point[2]);
                maxX = Math.max(maxX, point[0]);
                maxY = Math.max(maxY, point[1]);
                maxZ = Math.max(maxZ, point[2]);
            }
            shape = Shapes.or(shape, Block.box(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return shape.optimize();
    }

    /**
     * Turns a point about the vertical axis inside the 16-pixel cell. For SOUTH, the point (15, 1,
     * 0) becomes (16 - 0, 1, 15) = (16, 1, 15). Non-horizontal directions throw.
     */
    private static double[] rotatePointForFacing(final double x, final double y, final double z, final Direction facing) {
        return switch (facing) {
            case EAST -> new double[]{x, y, z};
            case SOUTH -> new double[]{16.0D - z, y, x};
            case WEST -> new double[]{16.0D - x, y, 16.0D - z};
            case NORTH -> new double[]{z, y, 16.0D - x};
            default -> throw new IllegalArgumentException("Altitude hold facing must be horizontal");
        };
    }

    /**
     * Moves a point from the UP frame to the given top; all six directions are handled. For DOWN,
     * y and z are mirrored, so (0, 1, 0) becomes (0, 15, 16).
     */
    private static double[] rotatePointForTop(final double x, final double y, final double z, final Direction top) {
        return switch (top) {
            case UP -> new double[]{x, y, z};
            case DOWN -> new double[]{x, 16.0D - y, 16.0D - z};
            case EAST -> new double[]{y, 16.0D - x, z};
            case WEST -> new double[]{16.0D - y, x, z};
            case SOUTH -> new double[]{x, 16.0D - z, y};
            case NORTH -> new double[]{x, z, 16.0D - y};
        };
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state,
                                               final Level level,
                                               final BlockPos pos,
                                               final Player player,
                                               final BlockHitResult hitResult) {
        // SUCCESS is returned on both sides; the menu itself opens only on the server.
        openConfigMenu(level, pos, player);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack,
                                              final BlockState state,
                                              final Level level,
                                              final BlockPos pos,
                                              final Player player,
                                              final InteractionHand hand,
                                              final BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem and opens the config menu; a held item skips it.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // FACING is set opposite to the placer's horizontal look, so the block's front points back
        // at them, while TOP keeps its default of UP.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        // TOP is rotated through ControllerOrientation and FACING separately, so both properties
        // stay consistent after structure rotation.
        return ControllerOrientation.rotate(state, rotation)
            .setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        return ControllerOrientation.mirror(state, mirror)
            .setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because the constructor and placement code call
        // setValue on them.
        builder.add(TOP, FACING);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new AltitudeHoldBlockEntity(pos, state);
    }

    // Ticks the block entity on the server only; the client gets no ticker.
    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
                                                                            final BlockState state,
                                                                            final BlockEntityType<T> type) {
        // Every server tick, the instance tick runs first and then the static tick for the same
        // block entity.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            if (be instanceof AltitudeHoldBlockEntity hold) {
                hold.tick();
                AltitudeHoldBlockEntity.tick(lvl, p, s, hold);
            }
        };
    }

    private static void openConfigMenu(final Level level, final BlockPos pos, final Player player) {
        // Does nothing on the client, for non-server players, or when the block entity is missing
        // or of another type; openMenu receives the block entity itself as the menu provider.
        if (!level.isClientSide
            && player instanceof ServerPlayer serverPlayer
            && level.getBlockEntity(pos) instanceof AltitudeHoldBlockEntity be) {
            serverPlayer.openMenu(be);
        }
    }

}
