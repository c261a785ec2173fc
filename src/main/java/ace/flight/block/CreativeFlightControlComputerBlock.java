/*
 * Block for the creative flight control computer. It is placed facing the placer with an upright
 * top, opens the computer's menu on an empty-handed use, and turns tool gun clicks into link,
 * unlink and selection changes on its CreativeFlightControlComputerBlockEntity. A server-side
 * click first toggles a link to the gun's selected flap bearing, swivel mount or navigation
 * terminal, and otherwise selects or deselects this computer on the gun. Replacing the block drops
 * every link its block entity holds before the block entity is discarded. A ticker forwards each
 * tick to the block entity's static tick method.
 */
package ace.flight.block;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.item.FlightControlToolGunItem;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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

public class CreativeFlightControlComputerBlock extends BaseEntityBlock
    implements FlightWrenchable {
    public static final MapCodec<CreativeFlightControlComputerBlock> CODEC =
        simpleCodec(CreativeFlightControlComputerBlock::new);
    /**
     * TOP is the shared ControllerOrientation property, so those helpers can read and rotate this
     * block's state directly.
     */
    public static final DirectionProperty TOP = ControllerOrientation.TOP;
    public static final DirectionProperty FACING =
        BlockStateProperties.HORIZONTAL_FACING;

    public CreativeFlightControlComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New states start upright and facing north; getStateForPlacement only overrides FACING.
        registerDefaultState(stateDefinition.any()
            .setValue(TOP, Direction.UP)
            .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        // An empty hand falls through to useWithoutItem, which opens the menu.
        if (stack.isEmpty())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // A forward indicator link attempt is checked first and ends the click when it handles the
        // stack, so it takes precedence over every tool gun branch below.
        if (level.getBlockEntity(pos) instanceof ForwardIndicatorLinkTarget target
            && ForwardIndicatorLinkTarget.tryHandleToolGunLink(
            stack,
            level,
            pos,
            target,
            player
        )) {
            return ItemInteractionResult.CONSUME;
        }

        if (!(stack.getItem() instanceof FlightControlToolGunItem)) {
            // Any other item skips this block's own interaction and goes to the item's own use, so
            // holding it never opens the menu.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }

        BlockPos selectedSeat = FlightControlToolGunItem.getSelected(stack);
        // SKIP rather than CONSUME hands the click on to the tool gun item's own use handling.
        // This happens only outside group mode, without sneaking, and with a loaded seat selected.
        if (!player.isShiftKeyDown()
            && !FlightControlToolGunItem.isSelectionGroupMode(stack)
            && !FlightControlToolGunItem.hasLoadedSelectionGroup(stack)
            && selectedSeat != null
            && level.hasChunkAt(selectedSeat)
            && level.getBlockState(selectedSeat).getBlock() instanceof SeatBlock) {
            // A seat is selected: skip the block's own interaction.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // All state changes happen on the server; the client only reports CONSUME at the end.
        if (!level.isClientSide) {
            BlockPos selected = FlightControlToolGunItem.getSelected(stack);
            if (level.getBlockEntity(pos) instanceof CreativeFlightControlComputerBlockEntity computer) {
                // A group selection cannot target a computer. The click is consumed with an error,
                // and the group is left as it was.
                if (FlightControlToolGunItem.isSelectionGroupMode(stack)
                    || FlightControlToolGunItem.hasLoadedSelectionGroup(stack)) {
                    player.displayClientMessage(Component.translatable(
                            "item.create_flight_control.flight_control_tool_gun.group_invalid_target"
                        )
                        .withStyle(ChatFormatting.RED), true);
                    return ItemInteractionResult.CONSUME;
                }
                // Sneaking clears flap links, navigation terminal links and the gun's selection.
                // Forward indicator and proxy links stay in place here.
                if (player.isShiftKeyDown()) {
                    computer.getDecorativeFlaps().clear();
                    computer.unlinkAllNavigationTerminals();
                    FlightControlToolGunItem.clearSelected(stack);
                    player.displayClientMessage(Component.translatable(
                        "item.create_flight_control.flight_control_tool_gun.cleared"
                    ), true);
                    return ItemInteractionResult.CONSUME;
                }
                // A selected flap bearing or swivel mount toggles. An existing bearing link or
                // mount link at that position is removed, otherwise a binding is requested for the
                // player. In every case the selection is then cleared.
                if (selected != null && player instanceof ServerPlayer serverPlayer
                    && (level.getBlockEntity(selected) instanceof IFCCFlapBearing
                    || level.getBlockEntity(selected) instanceof IFCCSwivelMount)) {
                    if (computer.hasLinkedFlapBearingAt(selected)) {
                        computer.getDecorativeFlaps().unlinkBearing(selected);
                    } else if (computer.hasLinkedMountAt(selected)) {
                        computer.removeMountAt(selected);
                    } else {
                        computer.getDecorativeFlaps().requestBinding(
                            serverPlayer,
                            selected,
                            null
                        );
                    }
                    FlightControlToolGunItem.clearSelected(stack);
                    return ItemInteractionResult.CONSUME;
                }
                if (selected != null
                    && level.getBlockEntity(selected) instanceof NavigationTerminalBlockEntity terminal) {
                    // The terminal and the computer must be on the same sublevel as
                    // areSameSublevel judges it; otherwise an error is shown and the selection is
                    // kept.
                    if (!FlightControlToolGunItem.areSameSublevel(
                        level,
                        selected,
                        terminal,
                        pos,
                        computer
                    )) {
                        player.displayClientMessage(Component.translatable(
                                "item.create_flight_control.flight_control_tool_gun.not_same_sublevel"
                            )
                            .withStyle(ChatFormatting.RED), true);
                        return ItemInteractionResult.CONSUME;
                    }
                    // The link toggles on whether the computer already has a reciprocal controller
                    // at the terminal's position.
                    boolean unlink = computer.hasReciprocalControllerAt(selected);
                    if (unlink) {
                        computer.removeControllerAt(selected);
                    } else if (!computer.linkNavigationTerminal(terminal)) {
                        return ItemInteractionResult.CONSUME;
                    }
                    FlightControlToolGunItem.clearSelected(stack);
                    player.displayClientMessage(Component.translatable(
                            "item.create_flight_control.flight_control_tool_gun.controller_"
                                + (unlink ? "unlinked" : "linked"),
                            selected.getX(),
                            selected.getY(),
                            selected.getZ()
                        )
                        .withStyle(ChatFormatting.GREEN), true);
                    return ItemInteractionResult.CONSUME;
                }
            }

            // Any other case, including no selection or a block entity that is not a computer,
            // ends here. Clicking the computer that is already selected deselects it; anything
            // else makes this position the selection, replacing what the gun held.
            if (pos.equals(selected)) {
                FlightControlToolGunItem.clearSelected(stack);
                player.displayClientMessage(Component.translatable(
                    "item.create_flight_control.flight_control_tool_gun.controller_deselected"
                ).withStyle(ChatFormatting.YELLOW), true);
            } else {
                FlightControlToolGunItem.setSelected(stack, pos);
                player.displayClientMessage(Component.translatable(
                        "item.create_flight_control.flight_control_tool_gun.controller_selected",
                        pos.getX(),
                        pos.getY(),
                        pos.getZ()
                    )
                    .withStyle(ChatFormatting.GREEN), true);
            }
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hit
    ) {
        // The menu opens only on the server. sidedSuccess reports SUCCESS on the client, so the
        // hand swings, and CONSUME on the server.
        if (!level.isClientSide
            && level.getBlockEntity(pos) instanceof CreativeFlightControlComputerBlockEntity be
            && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(be);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(
        BlockState state,
        Level level,
        BlockPos pos,
        BlockState newState,
        boolean movedByPiston
    ) {
        // Cleanup runs only when the block becomes a different block, not on a state change such
        // as rotation. It runs before super.onRemove discards the block entity, so the links can
        // still be reached.
        if (!state.is(newState.getBlock())
            && !level.isClientSide
            && level.getBlockEntity(pos)
            instanceof CreativeFlightControlComputerBlockEntity be) {
            // Drop every link owned by the removed computer.
            be.getAfnBroadcaster().remove(true);
            be.getDecorativeFlaps().clear();
            be.unlinkForwardIndicator();
            be.unlinkAllProxies();
            be.unlinkAllNavigationTerminals();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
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
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the placer: a player looking north places it facing south. TOP keeps its
        // default of UP.
        return defaultBlockState().setValue(
            FACING,
            context.getHorizontalDirection().getOpposite()
        );
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // TOP and FACING rotate independently. FACING is rotated from the original state's value
        // and set on the state that already has the new TOP.
        return ControllerOrientation.rotate(state, rotation).setValue(
            FACING,
            rotation.rotate(state.getValue(FACING))
        );
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // TOP is mirrored through the rotation the mirror implies for the current top direction,
        // while FACING uses the mirror directly.
        return ControllerOrientation.mirror(state, mirror).setValue(
            FACING,
            mirror.mirror(state.getValue(FACING))
        );
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TOP, FACING);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativeFlightControlComputerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        // The ticker is returned on both sides and for every type. It only forwards when the block
        // entity really is a computer.
        return (tickLevel, tickPos, tickState, blockEntity) -> {
            if (blockEntity
                instanceof CreativeFlightControlComputerBlockEntity computer) {
                CreativeFlightControlComputerBlockEntity.tick(
                    tickLevel,
                    tickPos,
                    tickState,
                    computer
                );
            }
        };
    }
}
