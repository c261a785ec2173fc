/*
 * Defines a block with a horizontal facing whose block entity records which way the body's forward
 * points and keeps links to targets. Placement points FACING back at the player, and
 * getModelForwardFacing reverses it to get the forward direction. On the server, onPlace pushes
 * that value into the block entity each time a state is placed, so rotations keep the recorded
 * facing in step. Replacing the block with a different one first disconnects all targets, and only
 * the server gets a ticker, which hands off to the block entity's static tick.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Forward indicator. FACING faces the placing player, so the model's forward arrow, the opposite
 * of FACING, points where the player looked. Selection and linking are done by the tool gun item.
 */
public class ForwardIndicatorBlock extends BaseEntityBlock implements FlightWrenchable {
    /**
     * simpleCodec builds the block from its Properties alone, and FACING lives in the block state,
     * not the codec.
     */
    public static final MapCodec<ForwardIndicatorBlock> CODEC = simpleCodec(ForwardIndicatorBlock::new);
    /**
     * The shared vanilla horizontal property limits FACING to the four horizontal directions, so
     * rotate and mirror stay within them.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ForwardIndicatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A default of SOUTH gives a model forward of NORTH, the same value returned for states
        // that lack FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    /**
     * The body-forward direction the model shows; a state without FACING counts as north.
     */
    public static BodyForwardFacing getModelForwardFacing(BlockState state) {
        if (!state.hasProperty(FACING)) {
            return BodyForwardFacing.NORTH;
        }
        // For example, a player looking east places FACING = WEST, whose opposite EAST is
        // returned, so the arrow points where they looked.
        return BodyForwardFacing.fromDirection(state.getValue(FACING).getOpposite());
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
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A rotation (wrench, structure move) changes the state in place; the recorded facing
        // follows it and is synced.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ForwardIndicatorBlockEntity indicator) {
            // The value is recomputed from the new state rather than kept from the old block
            // entity data.
            indicator.setRecordedFacing(getModelForwardFacing(state));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Linked targets are told before super.onRemove removes the block entity.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof ForwardIndicatorBlockEntity indicator) {
            // A change that keeps the same block, such as a rotation, skips this, so the block
            // entity and its links survive it.
            indicator.disconnectAllTargets();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player faces, and its opposite makes FACING point
        // back at them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING changes here; when the rotated state is set, onPlace updates the recorded
        // facing.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation that reflects the current facing, so mirroring
        // goes through the same rotate path.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ForwardIndicatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The static tick checks the side itself and only revalidates links on the server.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            // The pattern match guards the hand-off, because the ticker is not checked against the
            // block entity type.
            if (be instanceof ForwardIndicatorBlockEntity indicator) {
                ForwardIndicatorBlockEntity.tick(lvl, p, s, indicator);
            }
        };
    }
}
