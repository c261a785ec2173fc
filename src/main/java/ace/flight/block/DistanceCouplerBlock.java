/*
 * A Create kinetic block with a single shaft face, which ControllerOrientation derives from the
 * TOP property. It keeps its block entity attached to the kinetic network while the block is
 * placed or its neighbours change, and detaches it when the block is really removed. An empty-hand
 * click opens the block entity's menu on the server. The tool gun links or unlinks optical sensors
 * and swivel mounts to the coupler, either one at a time through a stored selection or as a batch
 * from a loaded selection group. On the server, the ticker runs the block entity's instance tick
 * and then its static tick.
 */
package ace.flight.block;

import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.item.FlightControlToolGunItem;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.IRotate;

import java.util.ArrayList;
import java.util.List;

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

import org.jetbrains.annotations.Nullable;

/**
 * Distance Coupler attached to a Create shaft; the shaft side is derived from the block orientation.
 */
public class DistanceCouplerBlock extends BaseEntityBlock implements IRotate, FlightWrenchable {

    /**
     * Built with simpleCodec, so the block is rebuilt from its properties alone; codec() returns
     * this instance.
     */
    public static final MapCodec<DistanceCouplerBlock> CODEC = simpleCodec(DistanceCouplerBlock::new);

    /**
     * This is the same property object ControllerOrientation uses, so its shaftDirection, rotate
     * and mirror helpers read and write this block's state directly.
     */
    public static final DirectionProperty TOP = ControllerOrientation.TOP;

    public DistanceCouplerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // TOP starts as UP, and getStateForPlacement returns this default, so every newly placed
        // coupler has its shaft on the face ControllerOrientation derives from UP.
        registerDefaultState(stateDefinition.any().setValue(TOP, Direction.UP));
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Exactly one face reports a shaft, so only the neighbour on that face can connect
        // kinetically.
        return face == shaftDirection(state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Kinetic attachment and neighbour notification are server work; the client only gets the
        // base placement behaviour.
        if (level.isClientSide) return;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof DistanceCouplerBlockEntity coupler) {
            coupler.attachKinetics();
        }
        // The second call notifies the blocks around the neighbour one step along the shaft face,
        // so blocks beyond the shaft-side neighbour also react to the new coupler.
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.relative(shaftDirection(state)), this);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Detaches only when the block turns into a different block, so a state-only change such
        // as a new TOP value keeps the kinetics attached. This must run before super.onRemove,
        // because vanilla drops the block entity there and getBlockEntity would then no longer
        // find it.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof DistanceCouplerBlockEntity coupler) {
                coupler.detachKinetics();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Any server-side neighbour change, such as a shaft being placed against the shaft face,
        // runs attachKinetics again.
        if (level.isClientSide) return;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof DistanceCouplerBlockEntity coupler) {
            coupler.attachKinetics();
        }
    }

    // ═══════════════ IRotate ════════════════════════════════════════════════

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The rotation axis is the axis of the shaft face, so a shaft facing NORTH or SOUTH
        // rotates about Z.
        return shaftDirection(state).getAxis();
    }

    /**
     * Single place where the shaft face is derived from state, shared by the shaft check,
     * placement notification and rotation axis.
     */
    private static Direction shaftDirection(BlockState state) {
        return ControllerOrientation.shaftDirection(state);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    /**
     * Overrides BaseEntityBlock's default invisible shape so the block's model is rendered.
     */
    @Override public RenderShape getRenderShape(BlockState state)    { return RenderShape.MODEL; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu opens only on the server and only for a ServerPlayer at a real coupler. SUCCESS
        // is returned on both sides regardless.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof DistanceCouplerBlockEntity be) {
            sp.openMenu(be);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                                              Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem, which opens the menu.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!(stack.getItem() instanceof FlightControlToolGunItem)) {
            // Any item other than the tool gun neither acts on the coupler nor opens its menu.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }

        if (level.isClientSide) {
            // The client only consumes the click; all selection and linking happens on the server.
            return ItemInteractionResult.CONSUME;
        }

        if (level.getBlockEntity(pos) instanceof DistanceCouplerBlockEntity coupler) {
            // In group-selection mode the click adds or removes the coupler in the current group
            // instead of linking anything.
            if (FlightControlToolGunItem.isSelectionGroupMode(stack)) {
                FlightControlToolGunItem.toggleCurrentGroupSelection(level, stack, pos, player);
                return ItemInteractionResult.CONSUME;
            }
            // A loaded group takes priority over any single stored selection.
            if (FlightControlToolGunItem.hasLoadedSelectionGroup(stack)) {
                linkLoadedSensorGroup(level, coupler, stack, player);
                return ItemInteractionResult.CONSUME;
            }

            // With nothing selected, the coupler itself becomes the selection and the player is
            // told it was selected.
            BlockPos selected = FlightControlToolGunItem.getSelected(stack);
            if (selected == null) {
                FlightControlToolGunItem.setSelected(stack, pos);
                player.displayClientMessage(Component
                        .translatable("item.create_flight_control.flight_control_tool_gun.controller_selected",
                                pos.getX(), pos.getY(), pos.getZ())
                        .withStyle(ChatFormatting.GREEN), true);
                return ItemInteractionResult.CONSUME;
            }

            BlockEntity selectedBe = level.getBlockEntity(selected);
            // Swivel mounts are tested before optical sensors, so a block entity implementing both
            // is linked as a mount.
            if (selectedBe instanceof IFCCSwivelMount) {
                // Linking across sublevels is refused and the selection is kept.
                if (!FlightControlToolGunItem.areSameSublevel(level, selected, selectedBe, pos, coupler)) {
                    player.displayClientMessage(Component
                            .translatable("item.create_flight_control.flight_control_tool_gun.not_same_sublevel")
                            .withStyle(ChatFormatting.RED), true);
                    return ItemInteractionResult.CONSUME;
                }

                // LINKED and UNLINKED clear the selection. DIRECTION_MISMATCH keeps it so the
                // player can try again. Any other result reports that the coupler requires a
                // sensor.
                DistanceCouplerBlockEntity.SensorLinkResult result = coupler.toggleSensorMount(selected);
                if (result == DistanceCouplerBlockEntity.SensorLinkResult.LINKED) {
                    FlightControlToolGunItem.clearSelected(stack);
                    player.displayClientMessage(Component
                            .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_mount_linked",
                                    selected.getX(), selected.getY(), selected.getZ())
                            .withStyle(ChatFormatting.GREEN), true);
                } else if (result == DistanceCouplerBlockEntity.SensorLinkResult.UNLINKED) {
                    FlightControlToolGunItem.clearSelected(stack);
                    player.displayClientMessage(Component
                            .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_mount_unlinked",
                                    selected.getX(), selected.getY(), selected.getZ())
                            .withStyle(ChatFormatting.YELLOW), true);
                } else if (result == DistanceCouplerBlockEntity.SensorLinkResult.DIRECTION_MISMATCH) {
                    player.displayClientMessage(Component
                            .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_direction_mismatch")
                            .withStyle(ChatFormatting.RED), true);
                } else {
                    player.displayClientMessage(Component
                            .translatable("item.create_flight_control.flight_control_tool_gun.distance_coupler_requires_sensor")
                            .withStyle(ChatFormatting.RED), true);
                }
                return ItemInteractionResult.CONSUME;
            }

            // If the selection is neither a mount nor a sensor, clicking the same coupler
            // deselects it, and clicking another block moves the selection there. For example,
            // selecting coupler A and then clicking coupler B leaves B selected.
            if (!(selectedBe instanceof IFCCOpticalSensor)) {
                if (selected.equals(pos)) {
                    FlightControlToolGunItem.clearSelected(stack);
                    player.displayClientMessage(Component
                            .translatable("item.create_flight_control.flight_control_tool_gun.controller_deselected")
                            .withStyle(ChatFormatting.YELLOW), true);
                } else {
                    FlightControlToolGunItem.setSelected(stack, pos);
                    player.displayClientMessage(Component
                            .translatable("item.create_flight_control.flight_control_tool_gun.controller_selected",
                                    pos.getX(), pos.getY(), pos.getZ())
                            .withStyle(ChatFormatting.GREEN), true);
                }
                return ItemInteractionResult.CONSUME;
            }

            // Same sublevel rule as for mounts: a sensor on another sublevel is not linked.
            if (!FlightControlToolGunItem.areSameSublevel(level, selected, selectedBe, pos, coupler)) {
                player.displayClientMessage(Component
                        .translatable("item.create_flight_control.flight_control_tool_gun.not_same_sublevel")
                        .withStyle(ChatFormatting.RED), true);
                return ItemInteractionResult.CONSUME;
            }

            // Same outcome handling as the mount branch, but the fallback message is the generic
            // invalid one.
            DistanceCouplerBlockEntity.SensorLinkResult result = coupler.toggleSensor(selected);
            if (result == DistanceCouplerBlockEntity.SensorLinkResult.LINKED) {
                FlightControlToolGunItem.clearSelected(stack);
                player.displayClientMessage(Component
                        .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_linked",
                                selected.getX(), selected.getY(), selected.getZ())
                        .withStyle(ChatFormatting.GREEN), true);
            } else if (result == DistanceCouplerBlockEntity.SensorLinkResult.UNLINKED) {
                FlightControlToolGunItem.clearSelected(stack);
                player.displayClientMessage(Component
                        .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_unlinked",
                                selected.getX(), selected.getY(), selected.getZ())
                        .withStyle(ChatFormatting.YELLOW), true);
            } else if (result == DistanceCouplerBlockEntity.SensorLinkResult.DIRECTION_MISMATCH) {
                player.displayClientMessage(Component
                        .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_direction_mismatch")
                        .withStyle(ChatFormatting.RED), true);
            } else {
                player.displayClientMessage(Component
                        .translatable("item.create_flight_control.flight_control_tool_gun.invalid")
                        .withStyle(ChatFormatting.RED), true);
            }
            return ItemInteractionResult.CONSUME;
        }

        // If no coupler block entity is found, the click is still consumed without any effect.
        return ItemInteractionResult.CONSUME;
    }

    /**
     * Splits the tool gun's loaded group into sensors and swivel mounts and counts unusable
     * entries as skipped. It then hands both lists to the coupler in one toggle call and reports
     * the combined counts.
     */
    private static void linkLoadedSensorGroup(Level level, DistanceCouplerBlockEntity coupler,
                                              ItemStack stack, Player player) {
        List<BlockPos> rawPositions = FlightControlToolGunItem.getLoadedSelectionPositions(stack, level);
        List<BlockPos> sensors = new ArrayList<>();
        List<BlockPos> sensorMounts = new ArrayList<>();
        int skipped = 0;
        for (BlockPos rawPos : rawPositions) {
            // Each stored position is first mapped to its selection anchor, and that anchor's
            // block entity decides the category.
            BlockPos sensorPos = FlightControlToolGunItem.getSelectionAnchor(level, rawPos);
            BlockEntity sensorBe = level.getBlockEntity(sensorPos);
            // An entry is skipped if it is neither a mount nor a sensor, or if it is on a
            // different sublevel from the coupler. As in the single-click path, mounts are checked
            // first.
            if (sensorBe instanceof IFCCSwivelMount) {
                if (!FlightControlToolGunItem.areSameSublevel(level, sensorPos, sensorBe,
                        coupler.getBlockPos(), coupler)) {
                    skipped++;
                    continue;
                }
                sensorMounts.add(sensorPos);
            } else if (!(sensorBe instanceof IFCCOpticalSensor)) {
                skipped++;
            } else if (!FlightControlToolGunItem.areSameSublevel(level, sensorPos, sensorBe,
                    coupler.getBlockPos(), coupler)) {
                skipped++;
            } else {
                sensors.add(sensorPos);
            }
        }

        // When nothing usable remains, the error is shown and the group stays loaded.
        if ((sensors.isEmpty() && sensorMounts.isEmpty())) {
            player.displayClientMessage(Component
                    .translatable("item.create_flight_control.flight_control_tool_gun.distance_coupler_requires_sensor")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        DistanceCouplerBlockEntity.SensorGroupLinkResult result =
                coupler.toggleSensorSourceGroup(sensors, sensorMounts);
        // A direction mismatch aborts the whole batch with only an error message, and the group
        // stays loaded.
        if (result.status() == DistanceCouplerBlockEntity.SensorLinkResult.DIRECTION_MISMATCH) {
            player.displayClientMessage(Component
                    .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_direction_mismatch")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // The group is unloaded only if something actually changed. For example, 0 linked and 0
        // unlinked keeps it loaded for another try.
        if (result.linked() > 0 || result.unlinked() > 0) {
            FlightControlToolGunItem.clearLoadedSelectionGroup(stack);
        }
        // The skipped count adds local rejections to those reported by the coupler. For example, 3
        // local and 1 from the coupler shows 4 in yellow, while 0 in total shows green.
        player.displayClientMessage(Component
                .translatable("item.create_flight_control.flight_control_tool_gun.distance_sensor_batch_result",
                        result.linked(), result.unlinked(), skipped + result.skipped())
                .withStyle(skipped + result.skipped() > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN), true);
    }

    // ═══════════════ BlockState ═════════════════════════════════════════════

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The placement context is ignored, so a placed coupler always starts with TOP set to UP,
        // and only rotate and mirror change it.
        return defaultBlockState();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rot) {
        // Rotation is delegated so structure rotation turns TOP, and with it the shaft face,
        // consistently with the controller orientation rules.
        return ControllerOrientation.rotate(state, rot);
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return ControllerOrientation.mirror(state, mirror);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // TOP is the only state property, so it must be registered for the default state set in
        // the constructor to be valid.
        builder.add(TOP);
    }

    // ═══════════════ BlockEntity ════════════════════════════════════════════

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DistanceCouplerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // No ticker exists on the client. On the server, each tick runs the instance tick before
        // the static tick. The type check guards the generic block entity argument.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            if (be instanceof DistanceCouplerBlockEntity coupler) {
                coupler.tick();
                DistanceCouplerBlockEntity.tick(lvl, p, s, coupler);
            }
        };
    }
}
