/*
 * A horizontally facing controller block joined to Create's kinetic network through a single
 * downward shaft on the Y axis. On the server, placement and neighbor changes attach the kinetic
 * link, and removal detaches it before the block entity disappears. Both steps run only when the
 * block entity is a PoweredFlightControllerBlockEntity. The server ticker runs the block entity's
 * instance tick and then its static tick. An empty-hand click opens the block entity's menu.
 * FACING is set toward the placing player and follows structure rotation and mirroring.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.IRotate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Rotation controller. The block entity reads its X input on the FACING side, Y on top and Z on
 * the side clockwise from FACING, so the shaft goes on the bottom face.
 */
public class RotationControllerBlock extends BaseEntityBlock implements IRotate, FlightWrenchable {
    public static final MapCodec<RotationControllerBlock> CODEC = simpleCodec(RotationControllerBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RotationControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This default is the base that getStateForPlacement starts from before it overrides
        // FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the bottom face connects to a shaft, whatever FACING is, so turning the block never
        // moves its kinetic input.
        return face == Direction.DOWN;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Kept in line with hasShaftTowards: a shaft below the block turns around Y.
        return Direction.Axis.Y;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // super.onPlace runs on both sides. Kinetic attachment and the neighbor updates happen
        // only on the server.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level.isClientSide) return;
        if (level.getBlockEntity(pos) instanceof PoweredFlightControllerBlockEntity controller) {
            controller.attachKinetics();
        }
        // The block below is updated as well, so blocks around the shaft position react to the new
        // controller.
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.below(), this);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Detached before super.onRemove, which removes the block entity.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof PoweredFlightControllerBlockEntity controller) {
            controller.detachKinetics();
        }
        // A change to another state of this same block, such as a new FACING, skips the detach, so
        // the kinetic link survives.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // Every server-side neighbor change calls attachKinetics again, for example when a shaft
        // is placed below after the controller.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level.isClientSide) return;
        if (level.getBlockEntity(pos) instanceof PoweredFlightControllerBlockEntity controller) {
            controller.attachKinetics();
        }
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
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The menu opens only on the server and only when the block entity is a MenuProvider. Both
        // sides return SUCCESS so the click counts as handled.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MenuProvider be) {
            serverPlayer.openMenu(be);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem and opens the menu; a held item skips it.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Worked example: a player looking north places it with FACING south. The FACING side,
        // which carries the X input, then points back at the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Structure rotation turns FACING; CLOCKWISE_90, for example, takes NORTH to EAST. The
        // shaft stays on the bottom.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation. mirror.getRotation gives CLOCKWISE_180 when FACING lies
        // along the mirrored axis and NONE otherwise. For example, FRONT_BACK flips EAST to WEST
        // but leaves NORTH unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The kinetic hooks above act on this entity only if it is also a
        // PoweredFlightControllerBlockEntity.
        return new RotationControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Server only: the instance tick first, then the static tick with the same entity.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            // The type argument is never compared, so this instanceof test is what limits ticking
            // to the controller's own entity.
            if (be instanceof RotationControllerBlockEntity controller) {
                controller.tick();
                RotationControllerBlockEntity.tick(lvl, p, s, controller);
            }
        };
    }
}
