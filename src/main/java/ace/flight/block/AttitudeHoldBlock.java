/*
 * Defines a directional kinetic block whose TOP property sets both its shaft axis and the rotation
 * of a hollow-box shape. On the server, placement and neighbor changes call attachKinetics on the
 * AttitudeHoldBlockEntity. Removal into a different block unlinks any forward indicator and calls
 * detachKinetics, both before super.onRemove drops the block entity. An empty-hand use opens the
 * block entity's menu, and using an item tries a tool-gun link. A server-only ticker drives the
 * entity, and the six shapes are precomputed once from the upright box list.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.IRotate;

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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class AttitudeHoldBlock extends BaseEntityBlock implements IRotate, FlightWrenchable {
    public static final MapCodec<AttitudeHoldBlock> CODEC = simpleCodec(AttitudeHoldBlock::new);
    public static final DirectionProperty TOP = ControllerOrientation.TOP;
    /**
     * Boxes in sixteenth-of-a-block units {minX, minY, minZ, maxX, maxY, maxZ} for an upright
     * block. They form four 8-high rim walls, a 2-thick floor inside them, and a 4-wide tab on top
     * of each wall's middle.
     */
    private static final double[][] BASE_SHAPE_BOXES = {
            {0, 0, 0, 16, 8, 1},
            {0, 0, 15, 16, 8, 16},
            {0, 0, 1, 1, 8, 15},
            {15, 0, 1, 16, 8, 15},
            {1, 0, 1, 15, 2, 15},
            {6, 8, 0, 10, 10, 1},
            {6, 8, 15, 10, 10, 16},
            {0, 8, 6, 1, 10, 10},
            {15, 8, 6, 16, 10, 10}
    };
    /**
     * These must stay below BASE_SHAPE_BOXES: static fields initialize in order, and makeShape
     * reads the array.
     */
    private static final VoxelShape SHAPE_TOP_UP = makeShape(Direction.UP);
    private static final VoxelShape SHAPE_TOP_DOWN = makeShape(Direction.DOWN);
    private static final VoxelShape SHAPE_TOP_NORTH = makeShape(Direction.NORTH);
    private static final VoxelShape SHAPE_TOP_SOUTH = makeShape(Direction.SOUTH);
    private static final VoxelShape SHAPE_TOP_WEST = makeShape(Direction.WEST);
    private static final VoxelShape SHAPE_TOP_EAST = makeShape(Direction.EAST);

    public AttitudeHoldBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // getStateForPlacement also returns this default, so every placed block starts upright
        // until rotated or mirrored.
        registerDefaultState(stateDefinition.any().setValue(TOP, Direction.UP));
    }

    /**
     * A subclass returning false loses its shaft face and skips every attachKinetics and
     * detachKinetics call below.
     */
    protected boolean usesKineticStress() {
        return true;
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        if (!usesKineticStress()) return false;
        // Only the single face the shaft points to connects, not both ends of the axis.
        return face == shaftDirection(state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Kinetic attachment and neighbor notifications run only on the server.
        if (level.isClientSide) return;
        if (usesKineticStress()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AttitudeHoldBlockEntity hold) {
                hold.attachKinetics();
            }
        }
        level.updateNeighborsAt(pos, this);
        // Besides this block's neighbors, this also notifies the blocks around the shaft-side
        // neighbor.
        level.updateNeighborsAt(pos.relative(shaftDirection(state)), this);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This branch is skipped when only the state changes, for example TOP after a rotation. It
        // must run before super.onRemove, which removes the block entity that unlink and detach
        // need.
        if (!state.is(newState.getBlock())) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof ForwardIndicatorLinkTarget target) {
                target.unlinkForwardIndicator();
            }
            // Unlike the unlink above, detach has no side check and also runs on the client.
            if (usesKineticStress()) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof AttitudeHoldBlockEntity hold) {
                    hold.detachKinetics();
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level.isClientSide) return;
        // Attachment is retried on every neighbor change, not only when the shaft-side neighbor
        // changes.
        if (usesKineticStress()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AttitudeHoldBlockEntity hold) {
                hold.attachKinetics();
            }
        }
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return shaftDirection(state).getAxis();
    }

    protected Direction shaftDirection(BlockState state) {
        return ControllerOrientation.shaftDirection(state);
    }

    @Override
    protected MapCodec<? extends net.minecraft.world.level.block.BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    private static VoxelShape shapeFor(BlockState state) {
        // All six directions are covered, so the switch needs no default.
        return switch (ControllerOrientation.top(state)) {
            case UP -> SHAPE_TOP_UP;
            case DOWN -> SHAPE_TOP_DOWN;
            case NORTH -> SHAPE_TOP_NORTH;
            case SOUTH -> SHAPE_TOP_SOUTH;
            case WEST -> SHAPE_TOP_WEST;
            case EAST -> SHAPE_TOP_EAST;
        };
    }

    private static VoxelShape makeShape(Direction top) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : BASE_SHAPE_BOXES) {
            // Min starts at 16 and max at 0 so the first rotated corner replaces them; rotated
            // coordinates stay within 0 to 16.
            double minX = 16.0;
            double minY = 16.0;
            double minZ = 16.0;
            double maxX = 0.0;
            double maxY = 0.0;
            double maxZ = 0.0;
            // Bits 0, 1 and 2 of the corner number choose max over min for x, y and z; for
            // example, corner 5 (binary 101) takes maxX, minY and maxZ. Because every rotation is
            // a quarter turn, the bounds of the eight rotated corners give the rotated box
            // exactly.
            for (int corner = 0; corner < 8; corner++) {
                double x = (corner & 1) == 0 ? box[0] : box[3];
                double y = (corner & 2) == 0 ? box[1] : box[4];
                double z = (corner & 4) == 0 ? box[2] : box[5];
                double[] point = rotatePointForTop(x, y, z, top);
                minX = Math.min(minX, point[0]);
                minY = Math.min(minY, point[1]);
                minZ = Math.min(minZ, point[2]);
                maxX = Math.max(maxX, point[0]);
                maxY = Math.max(maxY, point[1]);
                maxZ = Math.max(maxZ, point[2]);
            }
            shape = Shapes.or(shape, Block.box(minX, minY, minZ, maxX, maxY, maxZ));
        }
        // Merges the nine boxes into a simpler equivalent shape.
        return shape.optimize();
    }

    // Maps a point of the upright model (top facing UP) into the orientation whose top faces the given direction.
    private static double[] rotatePointForTop(double x, double y, double z, Direction top) {
        return switch (top) {
            case UP -> new double[]{x, y, z};
            // For NORTH, (x, y, z) becomes (x, z, 16 - y). The floor {1,0,1,15,2,15} turns into x
            // 1..15, y 1..15, z 14..16, so the open side faces low z.
            case DOWN -> new double[]{x, 16.0 - y, 16.0 - z};
            case NORTH -> new double[]{x, z, 16.0 - y};
            case SOUTH -> new double[]{x, 16.0 - z, y};
            case WEST -> new double[]{16.0 - y, x, z};
            case EAST -> new double[]{y, 16.0 - x, z};
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        openConfigMenu(level, pos, player);
        // SUCCESS is returned on both sides, but the menu opens only on the server.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand passes through to useWithoutItem and opens the menu.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.getBlockEntity(pos) instanceof ForwardIndicatorLinkTarget target
                && ForwardIndicatorLinkTarget.tryHandleToolGunLink(stack, level, pos, target, player)) {
            return ItemInteractionResult.CONSUME;
        }
        // Any item that does not link blocks the default use, so holding one never opens the menu.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    private static void openConfigMenu(Level level, BlockPos pos, Player player) {
        // The block entity is passed as the MenuProvider, so its menu and title decide what the
        // player sees.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof AttitudeHoldBlockEntity be) {
            serverPlayer.openMenu(be);
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return ControllerOrientation.rotate(state, rotation);
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return ControllerOrientation.mirror(state, mirror);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TOP);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AttitudeHoldBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. On the server each tick runs the instance tick and then the
        // static tick on the same entity, in that order.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            if (be instanceof AttitudeHoldBlockEntity hold) {
                hold.tick();
                AttitudeHoldBlockEntity.tick(lvl, p, s, hold);
            }
        };
    }
}
