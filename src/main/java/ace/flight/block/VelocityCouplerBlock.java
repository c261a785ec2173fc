/*
 * A block oriented by the TOP property from ControllerOrientation, with a single Create shaft on
 * the face that ControllerOrientation.shaftDirection derives from TOP. On the server, placement
 * and neighbor changes attach the kinetic link when the block entity is a
 * PoweredFlightControllerBlockEntity. Removal unlinks any forward indicator and detaches the
 * kinetic link. A held item is first offered to ForwardIndicatorLinkTarget's tool gun linking, and
 * an empty hand opens the block entity's menu. The server ticker runs the instance tick and then
 * the static tick.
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Velocity Coupler attached to a Create shaft; the shaft side is the opposite of TOP. It can be
 * linked to a forward indicator with the tool gun.
 */
public class VelocityCouplerBlock extends BaseEntityBlock implements IRotate, FlightWrenchable {
    public static final MapCodec<VelocityCouplerBlock> CODEC = simpleCodec(VelocityCouplerBlock::new);
    public static final DirectionProperty TOP = ControllerOrientation.TOP;

    public VelocityCouplerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // getStateForPlacement returns this default unchanged, so every new coupler starts with
        // TOP set to UP.
        registerDefaultState(stateDefinition.any().setValue(TOP, Direction.UP));
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // The shaft face is derived from TOP, so a change of TOP moves the kinetic connection to a
        // different face.
        return face == shaftDirection(state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // super.onPlace runs on both sides. The client stops there, and attachment and neighbor
        // updates happen only on the server.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level.isClientSide) return;
        if (level.getBlockEntity(pos) instanceof PoweredFlightControllerBlockEntity coupler) {
            coupler.attachKinetics();
        }
        level.updateNeighborsAt(pos, this);
        // Neighbors of the block on the shaft side are updated too, so a shaft placed there
        // notices the new coupler.
        level.updateNeighborsAt(pos.relative(shaftDirection(state)), this);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs before super.onRemove, while the block entity can still be read; a state change
        // within this block keeps both the forward indicator link and the kinetic link.
        if (!state.is(newState.getBlock())) {
            // Unlinking runs only on the server, while the detachKinetics call below has no side
            // check.
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof ForwardIndicatorLinkTarget target) {
                target.unlinkForwardIndicator();
            }
            if (level.getBlockEntity(pos) instanceof PoweredFlightControllerBlockEntity coupler) {
                coupler.detachKinetics();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // Each server-side neighbor change calls attachKinetics again, for example when a shaft
        // appears on the shaft face after placement.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level.isClientSide) return;
        if (level.getBlockEntity(pos) instanceof PoweredFlightControllerBlockEntity coupler) {
            coupler.attachKinetics();
        }
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Taking the axis from the shaft face keeps the rotation axis and hasShaftTowards in
        // agreement for every TOP value.
        return shaftDirection(state).getAxis();
    }

    private static Direction shaftDirection(BlockState state) {
        // The single mapping from state to shaft face; hasShaftTowards, getRotationAxis and
        // onPlace all go through it.
        return ControllerOrientation.shaftDirection(state);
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
        // The menu opens only on the server and only for a MenuProvider block entity. Both sides
        // return SUCCESS.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MenuProvider be) {
            serverPlayer.openMenu(be);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand passes to useWithoutItem, which opens the menu.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The click ends here with CONSUME only when tryHandleToolGunLink returns true. A false
        // result, or a block entity that is not a link target, falls to SKIP below.
        if (level.getBlockEntity(pos) instanceof ForwardIndicatorLinkTarget target
                && ForwardIndicatorLinkTarget.tryHandleToolGunLink(stack, level, pos, target, player)) {
            return ItemInteractionResult.CONSUME;
        }
        // Other items (the tool gun linking to a computer, the wrench) are left to the item.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring are delegated to ControllerOrientation, so the shaft face, which
        // depends on TOP, turns with the block.
        return ControllerOrientation.rotate(state, rotation);
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return ControllerOrientation.mirror(state, mirror);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // TOP must be registered here before the constructor's default state can set it.
        builder.add(TOP);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VelocityCouplerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Server only: the instance tick first, then the static tick with the same entity.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            // The unchecked type argument makes this instanceof test the filter for which entities
            // tick.
            if (be instanceof VelocityCouplerBlockEntity coupler) {
                coupler.tick();
                VelocityCouplerBlockEntity.tick(lvl, p, s, coupler);
            }
        };
    }
}
