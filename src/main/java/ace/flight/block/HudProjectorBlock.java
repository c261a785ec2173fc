/*
 * Defines a HUD projector block with a horizontal facing whose block entity serves as a menu,
 * ticks on both sides and can hold a link to a forward indicator. A use with an empty hand opens
 * that menu on the server. A use with an item is offered to the shared tool gun link helper and
 * otherwise skips the default interaction. Placement, rotation and mirroring keep FACING
 * horizontal and pointed back at the placer. Replacing the block with a different one unlinks the
 * forward indicator while the block entity still exists.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * HUD projector. The renderer turns the projected HUD by the horizontal FACING; the block entity
 * can be linked to a forward indicator with the tool gun.
 */
public class HudProjectorBlock extends BaseEntityBlock implements FlightWrenchable {
    /**
     * simpleCodec rebuilds the block from its Properties alone, and FACING stays in the block
     * state.
     */
    public static final MapCodec<HudProjectorBlock> CODEC = simpleCodec(HudProjectorBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public HudProjectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Unlike the forward indicator's SOUTH, the default here is NORTH; the renderer turns the
        // HUD by whichever value is set.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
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
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The link is dropped only when the block is really replaced, while the block entity can
        // still be read.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof ForwardIndicatorLinkTarget target) {
            // The check that the block entity is a ForwardIndicatorLinkTarget keeps this from
            // running on any other block entity left at the position.
            target.unlinkForwardIndicator();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // openMenu needs a ServerPlayer, and the block entity itself is passed as the menu
        // provider.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof HudProjectorBlockEntity be) {
            serverPlayer.openMenu(be);
        }
        // SUCCESS is returned on both sides, including the client where no menu opens, so the use
        // ends here instead of being passed on.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (stack.isEmpty()) {
            // An empty hand falls through to the default block interaction, which is
            // useWithoutItem and so opens the menu.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The helper returns true only when it handled the held stack as a tool gun link; CONSUME
        // then ends the use.
        if (level.getBlockEntity(pos) instanceof ForwardIndicatorLinkTarget target
                && ForwardIndicatorLinkTarget.tryHandleToolGunLink(stack, level, pos, target, player)) {
            return ItemInteractionResult.CONSUME;
        }
        // Any other held item neither links nor opens the menu, because the default block
        // interaction is skipped.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The rule matches the forward indicator's placement; for example, a player looking south
        // gets FACING = NORTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation maps FACING to another horizontal direction, and the renderer then turns the
        // HUD to match.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation that reflects the current facing and then applied
        // through rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HudProjectorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Both sides tick: the client refreshes the displayed attitude, the server also
        // revalidates the forward indicator link.
        return (lvl, p, s, be) -> {
            // The pattern match guards the static tick, because the ticker is returned without
            // checking the block entity type.
            if (be instanceof HudProjectorBlockEntity projector) {
                HudProjectorBlockEntity.tick(lvl, p, s, projector);
            }
        };
    }
}
