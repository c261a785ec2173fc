/*
 * Implements a handheld linking tool. A right-click on a block does one of three things: it
 * toggles a single stored selection, it links the stored selection to the clicked block, or, in
 * group mode, it toggles the block in a multi-block selection list. All state lives in the stack's
 * custom-data compound: one selected position, an in-progress group list with its sublevel label
 * and optional edit index, a list of saved groups, and an optional loaded-group index. useOn first
 * resolves the clicked block to an anchor (engine extension owner, then redirect target). It then
 * tries its handlers in a fixed order and returns from the first that applies, so earlier branches
 * shadow later ones. Every mutator copies the compound, edits the copy and writes it back,
 * dropping the component when it ends up empty. Saved groups are pruned against the live world
 * before they are loaded, edited or used for a batch tank link.
 */
package ace.flight.item;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.IFCCToolGunSelectionRedirect;
import ace.flight.api.WrenchContributor;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.ForwardIndicatorBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.SmartVectorEngineExtensionBlock;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.firecontrol.FcMapToolGunBinding;
import ace.flight.compat.weld.WeldedEngineLinks;
import ace.flight.fuel.ToolGunFluidTanks;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneControllable;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-instance state: every field is a constant, and all per-stack data is read through
 * readTag and written back with stack.set or writeOrRemoveTag.
 */
public class FlightControlToolGunItem extends Item {

    public static final double TARGET_BLOCK_INTERACTION_RANGE = 6.0D;
    public static final double BLOCK_INTERACTION_RANGE_BONUS = 1.5D;

    /**
     * Keys of the single-selection record. getSelected trusts the three coordinates only when
     * hasSel is true.
     */
    private static final String TAG_HAS = "hasSel";
    private static final String TAG_X = "selX";
    private static final String TAG_Y = "selY";
    private static final String TAG_Z = "selZ";
    /**
     * multiSelecting marks group mode. currentSelections and currentSublevel hold the group being
     * built, and selectionGroups is the saved list. loadedGroup and editingGroup are indices into
     * that saved list.
     */
    private static final String TAG_MULTI_SELECTING = "multiSelecting";
    private static final String TAG_CURRENT_SELECTIONS = "currentSelections";
    private static final String TAG_CURRENT_SUBLEVEL = "currentSublevel";
    private static final String TAG_SELECTION_GROUPS = "selectionGroups";
    private static final String TAG_LOADED_GROUP = "loadedGroup";
    private static final String TAG_EDITING_GROUP = "editingGroup";
    /**
     * Keys inside each saved group compound. The sublevel string is a label only; membership
     * checks compare live sublevel objects.
     */
    private static final String TAG_GROUP_SUBLEVEL = "sublevel";
    private static final String TAG_GROUP_ENGINES = "engines";
    private static final String TAG_GROUP_CONTROLLERS = "controllers";
    private static final String TAG_GROUP_ENTRIES = "entries";
    /**
     * Values returned by getSelectionTargetType. Engines cover thrusters and supported flap
     * bearings; controllers cover wrench, redstone and optical-sensor entities.
     */
    private static final String TARGET_TYPE_ENGINE = "engine";
    private static final String TARGET_TYPE_CONTROLLER = "controller";

    /**
     * Largest-axis distance in blocks. withinTankLinkDistance accepts an offset of (2,1,-2) but
     * not (3,0,0), and the same bound is passed to the controller's own isTankWithinLinkDistance
     * check.
     */
    public static final int MAX_TANK_LINK_DISTANCE = 2;

    /**
     * Read-only view of one saved group, built by getSelectionGroups. Both counts are clamped to
     * at least zero, and sublevelId is the label stored when the group was last saved or pruned,
     * for example "static" for blocks outside any sublevel.
     */
    public record SelectionGroup(String sublevelId, int engineCount, int controllerCount, List<BlockPos> positions) {
    }

    /**
     * Outcome of one group toggle. ANCHOR_CLEARED means the first entry was removed, which empties
     * the whole list because the first entry defines the group's sublevel.
     */
    public enum GroupSelectionChange {
        INVALID_TARGET,
        SELECTED,
        DESELECTED,
        ANCHOR_CLEARED,
        DIFFERENT_SUBLEVEL
    }

    /**
     * Pairs the change with the resolved anchor, which may differ from the clicked position, so
     * messages report the position that was actually stored.
     */
    public record GroupSelectionResult(GroupSelectionChange change, BlockPos anchorPos) {
    }

    public FlightControlToolGunItem(Properties props) {
        super(props);
    }

    /**
     * Returning false keeps a left-click with this item from starting to break the targeted block.
     */
    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        return false;
    }

    /**
     * Handlers run in a fixed order and the first match returns. Branches that change state do so
     * only on the server, but most return the same result on both sides so client and server agree
     * the click was consumed. The server-only branches further down fall through to PASS on the
     * client.
     */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();

        // Without a player there is nobody to receive action-bar messages or own the selection, so
        // the click passes.
        if (player == null) return InteractionResult.PASS;

        BlockState state = level.getBlockState(pos);
        // A click on an engine extension counts as a click on its owner, but only when the owner
        // is a smart vector thruster facing the same way; otherwise the extension position stays
        // in use.
        if (state.getBlock() instanceof SmartVectorEngineExtensionBlock) {
            BlockPos ownerPos = SmartVectorEngineExtensionBlock.ownerPos(pos, state);
            BlockState ownerState = level.getBlockState(ownerPos);
            if (ownerState.getBlock() instanceof SmartVectorThrusterBlock
                    && ownerState.getValue(SmartVectorThrusterBlock.FACING)
                    == state.getValue(SmartVectorEngineExtensionBlock.FACING)) {
                pos = ownerPos;
                state = ownerState;
            }
        }

        // A block entity may redirect selection to another anchor. The redirect is followed once,
        // not chained, and only when the anchor differs from the click and has its own block
        // entity.
        BlockEntity initialClickedBe = level.getBlockEntity(pos);
        if (initialClickedBe instanceof IFCCToolGunSelectionRedirect redirect) {
            BlockPos anchorPos = redirect.getFCCToolGunSelectionAnchorPos();
            if (anchorPos != null && !anchorPos.equals(pos)) {
                BlockEntity anchorBe = level.getBlockEntity(anchorPos);
                if (anchorBe != null) {
                    pos = anchorPos;
                    state = level.getBlockState(anchorPos);
                    initialClickedBe = anchorBe;
                }
            }
        }

        // Group mode takes every click before any single-selection logic. The toggle runs only on
        // the server, but both sides return CONSUME.
        if (isSelectionGroupMode(stack)) {
            if (!level.isClientSide) {
                toggleCurrentGroupSelection(level, stack, pos, player);
            }
            return InteractionResult.CONSUME;
        }

        // While a group is loaded, any server click on a non-tank block unloads it. Handling then
        // continues, so the same click can still select or link normally.
        if (hasLoadedSelectionGroup(stack) && !level.isClientSide && !ToolGunFluidTanks.isLinkable(initialClickedBe)) {
            clearLoadedSelectionGroup(stack);
            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.group_loaded_cleared")
                    .withStyle(ChatFormatting.YELLOW), true);
        }

        // The map binding gets the next chance; any non-PASS result ends handling before seats or
        // links are considered.
        InteractionResult mapBinding = FcMapToolGunBinding.use(ctx);
        if (mapBinding != InteractionResult.PASS) {
            return mapBinding;
        }

        // A seat click makes that seat the single selection, replacing anything selected before,
        // or clears it if it was already selected.
        if (state.getBlock() instanceof SeatBlock) {
            if (!level.isClientSide) {
                if (pos.equals(getSelected(stack))) {
                    clearSelected(stack);
                } else {
                    setSelected(stack, pos);
                }
                // The message is picked from the state after the toggle, so a second click on the
                // same seat reports deselected.
                player.displayClientMessage(Component.translatable(getSelected(stack) == null
                        ? "item.create_flight_control.flight_control_tool_gun.deselected"
                        : "item.create_flight_control.flight_control_tool_gun.mouse_seat_selected")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            return InteractionResult.CONSUME;
        }
        // A terminal click uses the stored selection only if its chunk is loaded and the block
        // there is still a seat. Otherwise a stale selection falls through to the later handlers.
        BlockPos selectedSeat = getSelected(stack);
        MouseFlightControllerBlockEntity terminal = MouseFlightControllerBlockEntity.resolve(initialClickedBe);
        if (terminal != null && selectedSeat != null
                && level.hasChunkAt(selectedSeat)
                && level.getBlockState(selectedSeat).getBlock() instanceof SeatBlock) {
            if (!level.isClientSide) {
                // Clicking with the seat the terminal already holds passes null, so repeating the
                // gesture toggles the link off.
                boolean unlink = selectedSeat.equals(terminal.getLinkedMouseSeatPos());
                // A false return keeps the seat selected, so the player can try a different
                // terminal without reselecting it.
                if (!terminal.setLinkedMouseSeat(unlink ? null : selectedSeat)) {
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mouse_seat_different_structure")
                            .withStyle(ChatFormatting.RED), true);
                    return InteractionResult.CONSUME;
                }
                clearSelected(stack);
                player.displayClientMessage(Component.translatable(unlink
                        ? "item.create_flight_control.flight_control_tool_gun.mouse_seat_unlinked"
                        : "item.create_flight_control.flight_control_tool_gun.mouse_seat_linked")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            return InteractionResult.CONSUME;
        }

        // Bearings resolve to their link anchor. The anchor's entity supplies the surface count
        // when it is a bearing; otherwise the clicked entity does.
        if (initialClickedBe instanceof IFCCFlapBearing selectedBearing && selectedBearing.isFCCFlapBearingSupported()) {
            if (!level.isClientSide) {
                BlockPos bearingAnchor = selectedBearing.getFCCFlapBearingLinkAnchorPos(pos);
                BlockEntity anchorBe = level.getBlockEntity(bearingAnchor);
                IFCCFlapBearing bearing = anchorBe instanceof IFCCFlapBearing anchorBearing ? anchorBearing : selectedBearing;

                BlockPos selected = getSelected(stack);
                // With a creative computer selected, the click toggles that computer's
                // decorative-flap binding for this bearing. An existing link is unlinked;
                // otherwise a binding is requested with no mount. The selection is cleared either
                // way, and no message is sent here.
                if (selected != null && level.getBlockEntity(selected) instanceof CreativeFlightControlComputerBlockEntity creative
                        && player instanceof ServerPlayer serverPlayer) {
                    if (creative.hasLinkedFlapBearingAt(bearingAnchor)) {
                        creative.getDecorativeFlaps().unlinkBearing(bearingAnchor);
                    } else {
                        creative.getDecorativeFlaps().requestBinding(serverPlayer, bearingAnchor, null);
                    }
                    clearSelected(stack);
                    return InteractionResult.CONSUME;
                }

                // With a regular computer selected, the bodies of the two positions are compared
                // by reference. Bearings on a different welded body are handed to
                // WeldedEngineLinks.tool along with the stack, and handling stops.
                if (selected != null && level.getBlockEntity(selected) instanceof FlightControlComputerBlockEntity computer
                        && level instanceof ServerLevel server
                        && WeldedEngineLinks.bodyAt(SubLevelContainer.getContainer(server), selected)
                        != WeldedEngineLinks.bodyAt(SubLevelContainer.getContainer(server), bearingAnchor)) {
                    WeldedEngineLinks.tool(computer, bearingAnchor, player, stack);
                    return InteractionResult.CONSUME;
                }

                // Otherwise the bearing anchor becomes the selection, or is deselected if it
                // already was. The swivel-mount branch below consumes such a selection.
                if (bearingAnchor.equals(selected)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    setSelected(stack, bearingAnchor);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.flap_bearing_selected",
                            bearing.getFCCFlapSurfaceCount()).withStyle(ChatFormatting.GREEN), true);
                }
            }
            return InteractionResult.CONSUME;
        }

        // A mount links to whatever was selected before it: a supported flap bearing, an optical
        // sensor or a thruster. When nothing linkable is selected, the mount itself becomes the
        // selection.
        if (initialClickedBe instanceof IFCCSwivelMount mount) {
            if (!level.isClientSide) {
                BlockPos mountAnchor = mount.getFCCMountLinkAnchorPos(pos);
                BlockEntity anchorBe = level.getBlockEntity(mountAnchor);
                IFCCSwivelMount anchorMount = anchorBe instanceof IFCCSwivelMount anchorSwivel
                        ? anchorSwivel
                        : mount;

                BlockPos selected = getSelected(stack);
                // With a creative computer selected, the mount is toggled in that computer's
                // records: it is removed if already linked, otherwise a binding is requested with
                // the mount position as the target.
                if (selected != null && level.getBlockEntity(selected) instanceof CreativeFlightControlComputerBlockEntity creative
                        && player instanceof ServerPlayer serverPlayer) {
                    if (creative.hasLinkedMountAt(mountAnchor)) {
                        creative.removeMountAt(mountAnchor);
                    } else {
                        creative.getDecorativeFlaps().requestBinding(serverPlayer, mountAnchor, null);
                    }
                    clearSelected(stack);
                    return InteractionResult.CONSUME;
                }

                // Thruster selections are normalised to their anchor before the type checks, so
                // every member of a cluster yields the same mounted entry. selectedBe is replaced
                // by the anchor's entity, and that entity is what the later checks test.
                if (selected != null && !selected.equals(mountAnchor)) {
                    BlockEntity selectedBe = level.getBlockEntity(selected);
                    BlockPos thrusterAnchor = selected;
                    if (selectedBe instanceof SmartVectorThrusterBlockEntity svt) {
                        thrusterAnchor = svt.getClusterControllerPosOrSelf();
                        selectedBe = level.getBlockEntity(thrusterAnchor);
                    } else if (selectedBe instanceof IFCCThruster ext) {
                        thrusterAnchor = ext.getFCCLinkAnchorPos(selected);
                        selectedBe = level.getBlockEntity(thrusterAnchor);
                    }
                    // Bearing case: bearingPos is the bearing's link anchor, computed from the
                    // original selected position.
                    if (selectedBe instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()) {
                        BlockPos bearingPos = bearing.getFCCFlapBearingLinkAnchorPos(selected);
                        BlockPos creativeOwner = anchorMount.getFCCMountLinkedComputerPos();
                        // If the mount reports a creative owner and does not hold this bearing
                        // yet, the binding is requested through that computer rather than added to
                        // the mount directly.
                        if (!anchorMount.hasFCCMountedFlapBearing(bearingPos)
                                && creativeOwner != null
                                && level.getBlockEntity(creativeOwner) instanceof CreativeFlightControlComputerBlockEntity ownerCreative
                                && player instanceof ServerPlayer ownerPlayer) {
                            ownerCreative.getDecorativeFlaps().requestBinding(ownerPlayer, bearingPos, mountAnchor);
                            clearSelected(stack);
                            return InteractionResult.CONSUME;
                        }
                        // Otherwise the bearing is toggled on the mount. Adding requires the
                        // bearing to sit on the sublevel carried by the assembled mount.
                        if (anchorMount.hasFCCMountedFlapBearing(bearingPos)) {
                            anchorMount.removeFCCMountedFlapBearing(bearingPos);
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mount_flap_unlinked")
                                    .withStyle(ChatFormatting.YELLOW), true);
                        } else {
                            if (!isOnMountedChildSubLevel(level, anchorMount, bearingPos, level.getBlockEntity(bearingPos))) {
                                player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mount_engine_not_on_child")
                                        .withStyle(ChatFormatting.RED), true);
                                return InteractionResult.CONSUME;
                            }
                            anchorMount.addFCCMountedFlapBearing(bearingPos);
                            // The mount can decline the add. Rechecking membership catches that
                            // and ends the click with no message and the selection still set.
                            if (!anchorMount.hasFCCMountedFlapBearing(bearingPos)) {
                                return InteractionResult.CONSUME;
                            }
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mount_flap_linked",
                                    bearing.getFCCFlapSurfaceCount()).withStyle(ChatFormatting.GREEN), true);
                        }
                        clearSelected(stack);
                        return InteractionResult.CONSUME;
                    }
                    // Sensors are stored by the raw selected position, not an anchor. They are
                    // toggled the same way and need the same child-sublevel check.
                    if (selectedBe instanceof IFCCOpticalSensor) {
                        if (anchorMount.hasFCCMountedSensor(selected)) {
                            anchorMount.removeFCCMountedSensor(selected);
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mount_sensor_unlinked",
                                    selected.getX(), selected.getY(), selected.getZ()).withStyle(ChatFormatting.YELLOW), true);
                        } else {
                            if (!isOnMountedChildSubLevel(level, anchorMount, selected, selectedBe)) {
                                player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mount_sensor_not_on_child")
                                        .withStyle(ChatFormatting.RED), true);
                                return InteractionResult.CONSUME;
                            }
                            anchorMount.addFCCMountedSensor(selected);
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mount_sensor_linked",
                                    selected.getX(), selected.getY(), selected.getZ()).withStyle(ChatFormatting.GREEN), true);
                        }
                        clearSelected(stack);
                        return InteractionResult.CONSUME;
                    }
                    // Thrusters are stored by their anchor. Because of the check order, an entity
                    // that is both a supported bearing and a thruster is handled as a bearing.
                    if (selectedBe instanceof SmartVectorThrusterBlockEntity
                            || selectedBe instanceof IFCCThruster) {
                        if (anchorMount.hasFCCMountedThruster(thrusterAnchor)) {
                            anchorMount.removeFCCMountedThruster(thrusterAnchor);
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.unlinked",
                                    thrusterAnchor.getX(), thrusterAnchor.getY(), thrusterAnchor.getZ()).withStyle(ChatFormatting.YELLOW), true);
                        } else {
                            if (!isOnMountedChildSubLevel(level, anchorMount, thrusterAnchor, selectedBe)) {
                                player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.mount_engine_not_on_child")
                                        .withStyle(ChatFormatting.RED), true);
                                return InteractionResult.CONSUME;
                            }
                            anchorMount.addFCCMountedThruster(thrusterAnchor);
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.linked",
                                    thrusterAnchor.getX(), thrusterAnchor.getY(), thrusterAnchor.getZ()).withStyle(ChatFormatting.GREEN), true);
                        }
                        clearSelected(stack);
                        return InteractionResult.CONSUME;
                    }
                }
                // Reached when nothing was selected, when the mount itself was selected, or when
                // the selection is a type the mount does not take. In the last case the mount
                // replaces the selection.
                if (selected != null && selected.equals(mountAnchor)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    setSelected(stack, mountAnchor);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.swivel_mount_selected",
                            mountAnchor.getX(), mountAnchor.getY(), mountAnchor.getZ()).withStyle(ChatFormatting.GREEN), true);
                }
            }
            return InteractionResult.CONSUME;
        }

        // Cross-body engine link: a computer is selected and the clicked engine lies in a
        // different sublevel. Same-sublevel clicks fall through to normal selection.
        if (WeldedEngineLinks.supported(initialClickedBe)) {
            BlockPos selectedComputer = getSelected(stack);
            if (selectedComputer != null
                    && level.getBlockEntity(selectedComputer) instanceof FlightControlComputerBlockEntity cc
                    && !areSameSublevel(level, selectedComputer, cc, pos, initialClickedBe)) {
                if (!level.isClientSide) {
                    WeldedEngineLinks.tool(cc, pos, player, stack);
                }
                return InteractionResult.CONSUME;
            }
        }

        // Smart vector thrusters select the position from getClusterControllerPosOrSelf, and the
        // nozzle direction is read from that position's block state. Clicking a member whose
        // controller is already selected therefore deselects it.
        if (state.getBlock() instanceof SmartVectorThrusterBlock) {
            if (!level.isClientSide) {
                BlockPos selectionPos = pos;
                BlockEntity clickedBe = level.getBlockEntity(pos);
                if (clickedBe instanceof SmartVectorThrusterBlockEntity svt) {
                    selectionPos = svt.getClusterControllerPosOrSelf();
                    state = level.getBlockState(selectionPos);
                }

                BlockPos alreadySel = getSelected(stack);
                if (alreadySel != null && alreadySel.equals(selectionPos)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    Direction nozzleDir = state.getValue(SmartVectorThrusterBlock.FACING);
                    setSelected(stack, selectionPos);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.selected",
                            selectionPos.getX(), selectionPos.getY(), selectionPos.getZ(),
                            nozzleDir.getName().toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.GREEN), true);
                }
            }
            return InteractionResult.CONSUME;
        }

        // Each of these four entity types toggles a plain selection at the clicked position. The
        // check order decides which message appears when one entity implements several types.
        // sidedSuccess(false) yields CONSUME.
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof ForwardIndicatorBlockEntity) {
                BlockPos alreadySel = getSelected(stack);
                if (alreadySel != null && alreadySel.equals(pos)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    setSelected(stack, pos);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.forward_indicator_selected",
                            pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
                }
                return InteractionResult.sidedSuccess(false);
            }
            if (be instanceof IFCCOpticalSensor) {
                BlockPos alreadySel = getSelected(stack);
                if (alreadySel != null && alreadySel.equals(pos)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    setSelected(stack, pos);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.optic_sensor_selected",
                            pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
                }
                return InteractionResult.sidedSuccess(false);
            }
            if (be instanceof WrenchContributor) {
                BlockPos alreadySel = getSelected(stack);
                if (alreadySel != null && alreadySel.equals(pos)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    setSelected(stack, pos);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_selected",
                            pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
                }
                return InteractionResult.sidedSuccess(false);
            }
            if (be instanceof RedstoneControllable) {
                BlockPos alreadySel = getSelected(stack);
                if (alreadySel != null && alreadySel.equals(pos)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    setSelected(stack, pos);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_selected",
                            pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
                }
                return InteractionResult.sidedSuccess(false);
            }
        }

        // Generic thrusters select their link anchor. The nozzle direction comes from the anchor's
        // entity when it is a thruster, otherwise from the clicked one.
        if (!level.isClientSide) {
            BlockEntity fccBe = level.getBlockEntity(pos);
            if (fccBe instanceof IFCCThruster ext) {
                BlockPos anchorPos = ext.getFCCLinkAnchorPos(pos);
                BlockEntity anchorBe = level.getBlockEntity(anchorPos);
                IFCCThruster selectedThruster = anchorBe instanceof IFCCThruster anchorThruster ? anchorThruster : ext;
                BlockPos alreadySel = getSelected(stack);
                if (alreadySel != null && alreadySel.equals(anchorPos)) {
                    clearSelected(stack);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.deselected").withStyle(ChatFormatting.YELLOW), true);
                } else {
                    Direction nozzleDir = selectedThruster.getFCCNozzleDir();
                    setSelected(stack, anchorPos);
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.selected",
                            anchorPos.getX(), anchorPos.getY(), anchorPos.getZ(),
                            nozzleDir.getName().toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.GREEN), true);
                }
                return InteractionResult.CONSUME;
            }
        }

        // For a tank, a loaded group takes priority over the single selection. The group's
        // distinct cluster controllers are toggled against this tank.
        if (!level.isClientSide && ToolGunFluidTanks.isLinkable(initialClickedBe)) {
            if (hasLoadedSelectionGroup(stack)) {
                TankBatchResult result = linkLoadedThrusterGroupToTank(level, stack, pos);
                // The group stays loaded when nothing changed, so it can be tried on another tank.
                // The message turns yellow when anything was skipped: three controllers in range
                // and one too far gives linked 3, skipped 1, yellow, and the group is cleared.
                if (result.changed() > 0) {
                    clearLoadedSelectionGroup(stack);
                }
                ChatFormatting style = result.skipped() > 0
                        ? ChatFormatting.YELLOW
                        : ChatFormatting.GREEN;
                player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.tank_batch_result",
                                result.linked(), result.unlinked(), result.skipped())
                        .withStyle(style), true);
                return InteractionResult.CONSUME;
            }

            // With a single selection, only a smart vector thruster selection links tanks, through
            // its cluster controller. Other selections are kept as they are and the click passes.
            BlockPos alreadySel = getSelected(stack);
            if (alreadySel != null) {
                BlockEntity selectedBe = level.getBlockEntity(alreadySel);
                SmartVectorThrusterBlockEntity controller = null;
                if (selectedBe instanceof SmartVectorThrusterBlockEntity svt) {
                    controller = svt.getClusterControllerOrSelf();
                }
                if (controller != null) {
                    BlockPos controllerPos = controller.getBlockPos();
                    // A failed range check keeps the selection, so a closer tank can be clicked
                    // next.
                    if (!controller.isTankWithinLinkDistance(pos, MAX_TANK_LINK_DISTANCE)) {
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.tank_too_far",
                                MAX_TANK_LINK_DISTANCE).withStyle(ChatFormatting.RED), true);
                        return InteractionResult.CONSUME;
                    }
                    // Clicking the tank the controller already holds unlinks it, so the same
                    // gesture toggles the link.
                    if (pos.equals(controller.getLinkedTankPos())) {
                        controller.clearLinkedTank();
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.tank_unlinked",
                                pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.YELLOW), true);
                    } else {
                        controller.setLinkedTank(controllerPos, pos);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.tank_linked",
                                pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
                    }
                    clearSelected(stack);
                    return InteractionResult.CONSUME;
                }
            }
            return InteractionResult.PASS;
        }

        return InteractionResult.PASS;
    }

    /**
     * Shows the selected position, or a marker line when only a map selection is stored, or a none
     * line. It then adds either a hold-shift hint or the full help text. The map marker is checked
     * only when no block is selected, and setSelected and clearSelected both remove it.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flags) {
        super.appendHoverText(stack, ctx, tooltip, flags);

        BlockPos sel = getSelected(stack);
        if (sel != null) {
            tooltip.add(Component.translatable("item.create_flight_control.flight_control_tool_gun.tooltip_selected",
                    sel.getX(), sel.getY(), sel.getZ()).withStyle(ChatFormatting.AQUA));
        } else if (readTag(stack).contains("fcmapSelection")) {
            tooltip.add(Component.translatable("item.create_flight_control.flight_control_tool_gun.fcmap.selected")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("item.create_flight_control.flight_control_tool_gun.tooltip_none").withStyle(ChatFormatting.DARK_GRAY));
        }

        if (!PlatformHooks.isShiftTooltipExpanded()) {
            tooltip.add(Component.translatable("tooltip.create_flight_control.hold_shift.before")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("tooltip.create_flight_control.hold_shift.key")
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.translatable("tooltip.create_flight_control.hold_shift.after")
                            .withStyle(ChatFormatting.DARK_GRAY)));
            return;
        }

        for (int i = 1; i <= 20; i++) {
            Component line = Component.translatable("tooltip.create_flight_control.flight_control_tool_gun.line." + i);
            MutableComponent styled = switch (i) {
                case 1, 3, 10, 15 -> line.copy().withStyle(ChatFormatting.DARK_GRAY);
                case 2 -> line.copy().withStyle(ChatFormatting.GOLD);
                case 4, 11, 16 -> line.copy().withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
                case 20 -> line.copy().withStyle(ChatFormatting.RED);
                default -> line.copy().withStyle(ChatFormatting.GRAY);
            };
            tooltip.add(styled);
        }
    }

    /**
     * Two positions match when both lie outside any sublevel or both resolve to the identical
     * sublevel object; one inside and one outside never match. The comparison is by reference
     * (==), not equals.
     */
    public static boolean areSameSublevel(Level level, BlockPos posA, @Nullable BlockEntity beA,
                                          BlockPos posB, @Nullable BlockEntity beB) {
        Object subA = tryGetSubLevel(level, posA, beA);
        Object subB = tryGetSubLevel(level, posB, beB);
        if (subA == null && subB == null) {
            return true;
        }
        if (subA == null || subB == null) {
            return false;
        }
        return subA == subB;
    }

    /**
     * True only for an assembled mount whose mounted sublevel is the same object that contains the
     * engine. A null engine sublevel never matches, because the mounted sublevel was already
     * checked for null.
     */
    public static boolean isOnMountedChildSubLevel(Level level, IFCCSwivelMount mount, BlockPos enginePos,
                                                   @Nullable BlockEntity engineBe) {
        if (!mount.isFCCMountAssembled()) {
            return false;
        }
        Object mountedSubLevel = mount.getFCCMountedSubLevel();
        if (mountedSubLevel == null) {
            return false;
        }

        Object engineSubLevel = tryGetSubLevel(level, enginePos, engineBe);
        return engineSubLevel == mountedSubLevel;
    }

    /**
     * Any exception from the lookup is read as "no sublevel". A position whose lookup fails is
     * therefore treated as lying in the static world by areSameSublevel and sublevelDisplayId.
     */
    @Nullable
    public static Object tryGetSubLevel(Level level, BlockPos pos, @Nullable BlockEntity be) {
        try {
            return AttitudeTargetUtil.getContainingSubLevel(level, pos, be);
        } catch (IllegalStateException ignored) {
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Largest-axis distance, so diagonals count the same as straight offsets: (2,2,2) is within
     * range, while (0,0,3) is not.
     */
    public static boolean withinTankLinkDistance(BlockPos a, BlockPos b) {
        int dx = Math.abs(a.getX() - b.getX());
        int dy = Math.abs(a.getY() - b.getY());
        int dz = Math.abs(a.getZ() - b.getZ());
        return Math.max(dx, Math.max(dy, dz)) <= MAX_TANK_LINK_DISTANCE;
    }

    /**
     * Walks the loaded group, resolves each entry to its anchor and then its cluster controller,
     * and toggles each controller's tank link once. Non-thruster entries, null controllers and
     * out-of-range controllers count as skipped. The Level overload used here prunes the group and
     * writes it back to the stack before the loop.
     */
    private static TankBatchResult linkLoadedThrusterGroupToTank(Level level, ItemStack stack, BlockPos tankPos) {
        int linked = 0;
        int unlinked = 0;
        int skipped = 0;
        Set<BlockPos> visitedControllers = new HashSet<>();

        for (BlockPos selectedPos : getLoadedSelectionPositions(stack, level)) {
            BlockPos anchorPos = getSelectionAnchor(level, selectedPos);
            BlockEntity selectedBe = level.getBlockEntity(anchorPos);
            if (!(selectedBe instanceof SmartVectorThrusterBlockEntity svt)) {
                skipped++;
                continue;
            }
            SmartVectorThrusterBlockEntity controller = svt.getClusterControllerOrSelf();
            if (controller == null) {
                skipped++;
                continue;
            }
            BlockPos controllerPos = controller.getBlockPos();
            // add returns false for a controller already handled, so a cluster reached through two
            // members is not linked and then unlinked again. For example, entries a and b in one
            // in-range cluster give linked 1, unlinked 0, skipped 0.
            if (!visitedControllers.add(controllerPos)) {
                continue;
            }
            if (!controller.isTankWithinLinkDistance(tankPos, MAX_TANK_LINK_DISTANCE)) {
                skipped++;
                continue;
            }
            // A controller already linked to this tank is unlinked, so clicking the same tank
            // again with the same group undoes the previous batch.
            if (tankPos.equals(controller.getLinkedTankPos())) {
                controller.clearLinkedTank();
                unlinked++;
            } else {
                controller.setLinkedTank(controllerPos, tankPos);
                linked++;
            }
        }

        return new TankBatchResult(linked, unlinked, skipped);
    }

    /**
     * changed is linked plus unlinked; useOn clears the loaded group only when it is positive.
     */
    private record TankBatchResult(int linked, int unlinked, int skipped) {
        int changed() {
            return linked + unlinked;
        }
    }

    /**
     * Replaces any map selection with a block selection. Group keys are left alone, so a single
     * selection and a loaded group can coexist.
     */
    public static void setSelected(ItemStack stack, BlockPos pos) {
        CompoundTag tag = readTag(stack);
        tag.remove("fcmapSelection");
        tag.putBoolean(TAG_HAS, true);
        tag.putInt(TAG_X, pos.getX());
        tag.putInt(TAG_Y, pos.getY());
        tag.putInt(TAG_Z, pos.getZ());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Also drops the map-selection marker, and removes the whole component when nothing else
     * remains.
     */
    public static void clearSelected(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        tag.remove("fcmapSelection");
        tag.remove(TAG_HAS);
        tag.remove(TAG_X);
        tag.remove(TAG_Y);
        tag.remove(TAG_Z);
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * Builds a new position on each call. Coordinates read as 0 when missing, since
     * CompoundTag.getInt defaults to 0, but setSelected always writes all three.
     */
    @Nullable
    public static BlockPos getSelected(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        if (!tag.getBoolean(TAG_HAS)) return null;
        return new BlockPos(tag.getInt(TAG_X), tag.getInt(TAG_Y), tag.getInt(TAG_Z));
    }

    /**
     * Starts an empty new group by discarding any in-progress list, loaded group, edit index and
     * single selection. Saved groups are kept, and the finished list is appended by
     * finishSelectionGroup.
     */
    public static void beginSelectionGroup(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        tag.putBoolean(TAG_MULTI_SELECTING, true);
        tag.remove(TAG_CURRENT_SELECTIONS);
        tag.remove(TAG_CURRENT_SUBLEVEL);
        tag.remove(TAG_LOADED_GROUP);
        tag.remove(TAG_EDITING_GROUP);
        tag.remove(TAG_HAS);
        tag.remove(TAG_X);
        tag.remove(TAG_Y);
        tag.remove(TAG_Z);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Copies a saved group's pruned entries into the in-progress list and records its index, so
     * finishing replaces that slot instead of appending. A group that prunes to nothing is refused
     * and left stored as it was. With a null level pruning is skipped and the saved label is
     * reused.
     */
    public static boolean beginEditingSelectionGroup(ItemStack stack, int index, @Nullable Level level) {
        CompoundTag tag = readTag(stack);
        ListTag groups = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        if (index < 0 || index >= groups.size()) {
            return false;
        }
        CompoundTag group = groups.getCompound(index);
        List<BlockPos> positions = pruneSelectionPositions(level, readPositions(group.getList(TAG_GROUP_ENTRIES, Tag.TAG_COMPOUND)));
        if (positions.isEmpty()) {
            return false;
        }

        // The label is recomputed from the first surviving entry, because pruning may have dropped
        // the previous first entry.
        BlockPos first = positions.get(0);
        tag.putBoolean(TAG_MULTI_SELECTING, true);
        tag.putInt(TAG_EDITING_GROUP, index);
        tag.put(TAG_CURRENT_SELECTIONS, writePositions(positions));
        tag.putString(TAG_CURRENT_SUBLEVEL, level != null
                ? sublevelDisplayId(level, first, level.getBlockEntity(first))
                : group.getString(TAG_GROUP_SUBLEVEL));
        tag.remove(TAG_LOADED_GROUP);
        tag.remove(TAG_HAS);
        tag.remove(TAG_X);
        tag.remove(TAG_Y);
        tag.remove(TAG_Z);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    /**
     * Saves the pruned in-progress list. It replaces the edited slot when the index still fits the
     * saved list, otherwise it appends. An empty result deletes the edited group, or saves nothing
     * when no group was being edited. Group mode, the edit index and the loaded index are always
     * cleared, and the return value tells whether a group was written.
     */
    public static boolean finishSelectionGroup(ItemStack stack, @Nullable Level level) {
        CompoundTag tag = readTag(stack);
        List<BlockPos> positions = pruneSelectionPositions(level, readPositions(tag.getList(TAG_CURRENT_SELECTIONS, Tag.TAG_COMPOUND)));
        ListTag groups = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        // With two saved groups, an edit index of 2 is out of range, so replacing is false and the
        // list is appended as a new group.
        int editing = tag.contains(TAG_EDITING_GROUP) ? tag.getInt(TAG_EDITING_GROUP) : -1;
        boolean replacing = editing >= 0 && editing < groups.size();
        if (!positions.isEmpty()) {
            CompoundTag group = new CompoundTag();
            BlockPos first = positions.get(0);
            group.putString(TAG_GROUP_SUBLEVEL, level != null
                    ? sublevelDisplayId(level, first, level.getBlockEntity(first))
                    : tag.getString(TAG_CURRENT_SUBLEVEL));
            // With a null level both counts are saved as 0, because countTargets needs the world
            // to classify entries.
            group.putInt(TAG_GROUP_ENGINES, countTargets(level, positions, true));
            group.putInt(TAG_GROUP_CONTROLLERS, countTargets(level, positions, false));
            group.put(TAG_GROUP_ENTRIES, writePositions(positions));
            if (replacing) {
                groups.set(editing, group);
            } else {
                groups.add(group);
            }
        } else if (replacing) {
            groups.remove(editing);
        }

        if (groups.isEmpty()) {
            tag.remove(TAG_SELECTION_GROUPS);
        } else {
            tag.put(TAG_SELECTION_GROUPS, groups);
        }
        tag.remove(TAG_MULTI_SELECTING);
        tag.remove(TAG_CURRENT_SELECTIONS);
        tag.remove(TAG_CURRENT_SUBLEVEL);
        tag.remove(TAG_LOADED_GROUP);
        tag.remove(TAG_EDITING_GROUP);
        writeOrRemoveTag(stack, tag);
        return !positions.isEmpty();
    }

    /**
     * Removing a group shifts the later indices down. A stored loaded or editing index above it is
     * decremented, and one equal to it is dropped. With groups 0 to 3 loaded at 3, deleting 1
     * leaves loaded at 2.
     */
    public static void deleteSelectionGroup(ItemStack stack, int index) {
        CompoundTag tag = readTag(stack);
        ListTag groups = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        if (index < 0 || index >= groups.size()) {
            return;
        }
        groups.remove(index);
        if (groups.isEmpty()) {
            tag.remove(TAG_SELECTION_GROUPS);
        } else {
            tag.put(TAG_SELECTION_GROUPS, groups);
        }

        int loaded = tag.contains(TAG_LOADED_GROUP) ? tag.getInt(TAG_LOADED_GROUP) : -1;
        if (loaded == index) {
            tag.remove(TAG_LOADED_GROUP);
        } else if (loaded > index) {
            tag.putInt(TAG_LOADED_GROUP, loaded - 1);
        }
        int editing = tag.contains(TAG_EDITING_GROUP) ? tag.getInt(TAG_EDITING_GROUP) : -1;
        if (editing == index) {
            tag.remove(TAG_EDITING_GROUP);
        } else if (editing > index) {
            tag.putInt(TAG_EDITING_GROUP, editing - 1);
        }
        writeOrRemoveTag(stack, tag);
    }

    /**
     * Passes no level, so the group is loaded exactly as stored, without pruning.
     */
    public static void toggleLoadedSelectionGroup(ItemStack stack, int index) {
        toggleLoadedSelectionGroup(stack, index, null);
    }

    /**
     * Toggling the already-loaded index unloads it. Loading another index first prunes that group
     * when a level is given. A successful load leaves group mode and drops the single selection,
     * since useOn checks group mode before anything else.
     */
    public static void toggleLoadedSelectionGroup(ItemStack stack, int index, @Nullable Level level) {
        CompoundTag tag = readTag(stack);
        ListTag groups = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        if (index < 0 || index >= groups.size()) {
            return;
        }
        int loaded = tag.contains(TAG_LOADED_GROUP) ? tag.getInt(TAG_LOADED_GROUP) : -1;
        if (loaded == index) {
            tag.remove(TAG_LOADED_GROUP);
        } else {
            if (level != null) {
                int beforeGroupCount = groups.size();
                boolean pruned = pruneSelectionGroup(groups, index, level);
                // A smaller list means pruning deleted the group rather than trimming it. Nothing
                // is loaded, and any previously loaded index is dropped rather than shifted.
                if (pruned && groups.size() < beforeGroupCount) {
                    tag.remove(TAG_LOADED_GROUP);
                    if (groups.isEmpty()) {
                        tag.remove(TAG_SELECTION_GROUPS);
                    } else {
                        tag.put(TAG_SELECTION_GROUPS, groups);
                    }
                    writeOrRemoveTag(stack, tag);
                    return;
                }
                if (pruned) {
                    tag.put(TAG_SELECTION_GROUPS, groups);
                }
            }
            tag.putInt(TAG_LOADED_GROUP, index);
            tag.remove(TAG_MULTI_SELECTING);
            tag.remove(TAG_CURRENT_SELECTIONS);
            tag.remove(TAG_CURRENT_SUBLEVEL);
            tag.remove(TAG_EDITING_GROUP);
            tag.remove(TAG_HAS);
            tag.remove(TAG_X);
            tag.remove(TAG_Y);
            tag.remove(TAG_Z);
        }
        writeOrRemoveTag(stack, tag);
    }

    /**
     * Returns how many entries pruning removed from the loaded group, or 0 when there is no level,
     * no valid loaded index or no change. Five entries with two broken blocks return 2; a group
     * that prunes to empty returns its full count and is unloaded. Duplicates that collapse onto
     * one anchor also count as removed.
     */
    public static int pruneLoadedSelectionGroup(ItemStack stack, @Nullable Level level) {
        if (level == null) {
            return 0;
        }
        CompoundTag tag = readTag(stack);
        int loaded = tag.contains(TAG_LOADED_GROUP) ? tag.getInt(TAG_LOADED_GROUP) : -1;
        ListTag groups = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        if (loaded < 0 || loaded >= groups.size()) {
            return 0;
        }

        int before = readPositions(groups.getCompound(loaded).getList(TAG_GROUP_ENTRIES, Tag.TAG_COMPOUND)).size();
        int beforeGroupCount = groups.size();
        boolean changed = pruneSelectionGroup(groups, loaded, level);
        if (!changed) {
            return 0;
        }

        int removed;
        if (groups.size() < beforeGroupCount) {
            removed = before;
            tag.remove(TAG_LOADED_GROUP);
        } else {
            int after = readPositions(groups.getCompound(loaded).getList(TAG_GROUP_ENTRIES, Tag.TAG_COMPOUND)).size();
            removed = Math.max(0, before - after);
            tag.putInt(TAG_LOADED_GROUP, loaded);
        }

        if (groups.isEmpty()) {
            tag.remove(TAG_SELECTION_GROUPS);
        } else {
            tag.put(TAG_SELECTION_GROUPS, groups);
        }
        writeOrRemoveTag(stack, tag);
        return removed;
    }

    /**
     * Only unloads; the group itself stays in the saved list.
     */
    public static void clearLoadedSelectionGroup(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        tag.remove(TAG_LOADED_GROUP);
        writeOrRemoveTag(stack, tag);
    }

    public static boolean hasLoadedSelectionGroup(ItemStack stack) {
        return getLoadedSelectionGroupIndex(stack) >= 0;
    }

    /**
     * A stored index that no longer fits the saved list reads as -1, so a stale loadedGroup key
     * behaves as nothing loaded.
     */
    public static int getLoadedSelectionGroupIndex(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        if (!tag.contains(TAG_LOADED_GROUP)) {
            return -1;
        }
        int loaded = tag.getInt(TAG_LOADED_GROUP);
        ListTag groups = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        return loaded >= 0 && loaded < groups.size() ? loaded : -1;
    }

    /**
     * Returns the stored entries without looking at the world; the Level overload prunes them
     * first.
     */
    public static List<BlockPos> getLoadedSelectionPositions(ItemStack stack) {
        int loaded = getLoadedSelectionGroupIndex(stack);
        if (loaded < 0) {
            return List.of();
        }
        List<SelectionGroup> groups = getSelectionGroups(stack);
        return loaded < groups.size() ? groups.get(loaded).positions() : List.of();
    }

    /**
     * Prunes against the world and writes the result to the stack, so this read can unload or
     * delete the loaded group as a side effect.
     */
    public static List<BlockPos> getLoadedSelectionPositions(ItemStack stack, @Nullable Level level) {
        pruneLoadedSelectionGroup(stack, level);
        return getLoadedSelectionPositions(stack);
    }

    /**
     * True while a new or edited group is being built.
     */
    public static boolean isSelectionGroupMode(ItemStack stack) {
        return readTag(stack).getBoolean(TAG_MULTI_SELECTING);
    }

    /**
     * Returns -1 unless the tool is in group mode with an edit index that still fits the saved
     * list; building a fresh group also gives -1.
     */
    public static int getEditingSelectionGroupIndex(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        if (!tag.getBoolean(TAG_MULTI_SELECTING) || !tag.contains(TAG_EDITING_GROUP)) {
            return -1;
        }
        int editing = tag.getInt(TAG_EDITING_GROUP);
        ListTag groups = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        return editing >= 0 && editing < groups.size() ? editing : -1;
    }

    /**
     * Raw in-progress entries, not pruned.
     */
    public static List<BlockPos> getCurrentSelectionPositions(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        return readPositions(tag.getList(TAG_CURRENT_SELECTIONS, Tag.TAG_COMPOUND));
    }

    /**
     * Builds immutable views of each saved group from the tag copy; negative stored counts are
     * shown as 0.
     */
    public static List<SelectionGroup> getSelectionGroups(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        ListTag groupsTag = tag.getList(TAG_SELECTION_GROUPS, Tag.TAG_COMPOUND);
        List<SelectionGroup> groups = new ArrayList<>();
        for (int i = 0; i < groupsTag.size(); i++) {
            CompoundTag groupTag = groupsTag.getCompound(i);
            groups.add(new SelectionGroup(
                    groupTag.getString(TAG_GROUP_SUBLEVEL),
                    Math.max(0, groupTag.getInt(TAG_GROUP_ENGINES)),
                    Math.max(0, groupTag.getInt(TAG_GROUP_CONTROLLERS)),
                    readPositions(groupTag.getList(TAG_GROUP_ENTRIES, Tag.TAG_COMPOUND))));
        }
        return List.copyOf(groups);
    }

    /**
     * These helpers classify the given position as it is, without resolving an anchor first.
     */
    public static boolean isGroupSelectable(Level level, BlockPos pos) {
        return getSelectionTargetType(level, pos) != null;
    }

    public static boolean isGroupEngine(Level level, BlockPos pos) {
        return TARGET_TYPE_ENGINE.equals(getSelectionTargetType(level, pos));
    }

    public static boolean isGroupController(Level level, BlockPos pos) {
        return TARGET_TYPE_CONTROLLER.equals(getSelectionTargetType(level, pos));
    }

    /**
     * Maps a clicked position to the position stored for it: the cluster controller for smart
     * vector thrusters, the link anchor for other thrusters, the bearing anchor for supported
     * bearings, and otherwise the position itself. The check order decides the result for an
     * entity that implements several types.
     */
    public static BlockPos getSelectionAnchor(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SmartVectorThrusterBlockEntity svt) {
            return svt.getClusterControllerPosOrSelf();
        }
        if (be instanceof IFCCThruster ext) {
            return ext.getFCCLinkAnchorPos(pos);
        }
        if (be instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()) {
            return bearing.getFCCFlapBearingLinkAnchorPos(pos);
        }
        return pos;
    }

    /**
     * Toggles one anchor in the in-progress list after pruning that list. The pruned list is
     * written back only on the selected and deselected paths; an invalid target or a
     * different-sublevel rejection returns before any write.
     */
    public static GroupSelectionResult toggleCurrentGroupSelectionState(Level level, ItemStack stack, BlockPos clickedPos) {
        BlockPos anchorPos = getSelectionAnchor(level, clickedPos);
        BlockEntity anchorBe = level.getBlockEntity(anchorPos);
        if (getSelectionTargetType(level, anchorPos) == null) {
            return new GroupSelectionResult(GroupSelectionChange.INVALID_TARGET, anchorPos);
        }

        CompoundTag tag = readTag(stack);
        List<BlockPos> rawPositions = readPositions(tag.getList(TAG_CURRENT_SELECTIONS, Tag.TAG_COMPOUND));
        List<BlockPos> prunedPositions = pruneSelectionPositions(level, rawPositions);
        if (!rawPositions.equals(prunedPositions)) {
            if (prunedPositions.isEmpty()) {
                tag.remove(TAG_CURRENT_SUBLEVEL);
            } else {
                BlockPos first = prunedPositions.get(0);
                tag.putString(TAG_CURRENT_SUBLEVEL, sublevelDisplayId(level, first, level.getBlockEntity(first)));
            }
            tag.put(TAG_CURRENT_SELECTIONS, writePositions(prunedPositions));
        }

        List<BlockPos> positions = new ArrayList<>(prunedPositions);

        // Removing the first entry clears the whole list, because every other entry was matched
        // against its sublevel. For [A,B,C], toggling B gives [A,C] and DESELECTED, while toggling
        // A gives [] and ANCHOR_CLEARED.
        int existingIndex = positions.indexOf(anchorPos);
        if (existingIndex >= 0) {
            boolean removedFirst = existingIndex == 0;
            positions.remove(existingIndex);
            if (removedFirst) {
                positions.clear();
                tag.remove(TAG_CURRENT_SUBLEVEL);
            }
            tag.put(TAG_CURRENT_SELECTIONS, writePositions(positions));
            writeOrRemoveTag(stack, tag);
            return new GroupSelectionResult(
                    removedFirst ? GroupSelectionChange.ANCHOR_CLEARED : GroupSelectionChange.DESELECTED,
                    anchorPos);
        }

        // New entries must share the first entry's sublevel. When the list is empty, the new entry
        // sets the label instead.
        if (!positions.isEmpty()) {
            BlockPos first = positions.get(0);
            if (!areSameSublevel(level, first, level.getBlockEntity(first), anchorPos, anchorBe)) {
                return new GroupSelectionResult(GroupSelectionChange.DIFFERENT_SUBLEVEL, anchorPos);
            }
        } else {
            tag.putString(TAG_CURRENT_SUBLEVEL, sublevelDisplayId(level, anchorPos, anchorBe));
        }

        // immutable() keeps a mutable position passed in from being stored and later changed.
        positions.add(anchorPos.immutable());
        tag.put(TAG_CURRENT_SELECTIONS, writePositions(positions));
        writeOrRemoveTag(stack, tag);
        return new GroupSelectionResult(GroupSelectionChange.SELECTED, anchorPos);
    }

    /**
     * Turns each outcome into an action-bar message. Deselected and anchor-cleared share the
     * yellow style but use different keys.
     */
    public static void toggleCurrentGroupSelection(Level level, ItemStack stack, BlockPos clickedPos, Player player) {
        GroupSelectionResult result = toggleCurrentGroupSelectionState(level, stack, clickedPos);
        BlockPos anchorPos = result.anchorPos();
        switch (result.change()) {
            case INVALID_TARGET -> player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.group_invalid_target")
                    .withStyle(ChatFormatting.RED), true);
            case SELECTED -> player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.group_selected",
                            anchorPos.getX(), anchorPos.getY(), anchorPos.getZ())
                    .withStyle(ChatFormatting.GREEN), true);
            case DESELECTED, ANCHOR_CLEARED -> player.displayClientMessage(Component.translatable(
                            result.change() == GroupSelectionChange.ANCHOR_CLEARED
                                    ? "item.create_flight_control.flight_control_tool_gun.group_anchor_cleared"
                                    : "item.create_flight_control.flight_control_tool_gun.group_deselected",
                            anchorPos.getX(), anchorPos.getY(), anchorPos.getZ())
                    .withStyle(ChatFormatting.YELLOW), true);
            case DIFFERENT_SUBLEVEL -> player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.group_not_same_sublevel")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Counts the entries classed as engines, or as controllers, by testing each stored position as
     * it is; with no level the count is 0.
     */
    private static int countTargets(@Nullable Level level, List<BlockPos> positions, boolean engines) {
        if (level == null) {
            return 0;
        }
        int count = 0;
        for (BlockPos pos : positions) {
            if (engines ? isGroupEngine(level, pos) : isGroupController(level, pos)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Edits the given ListTag in place. It removes the group when pruning empties it, and
     * otherwise rewrites the group's entries, label and counts. It returns false when pruning
     * changed nothing, so callers can skip rewriting the stack.
     */
    private static boolean pruneSelectionGroup(ListTag groups, int index, Level level) {
        if (index < 0 || index >= groups.size()) {
            return false;
        }
        CompoundTag groupTag = groups.getCompound(index);
        List<BlockPos> before = readPositions(groupTag.getList(TAG_GROUP_ENTRIES, Tag.TAG_COMPOUND));
        List<BlockPos> after = pruneSelectionPositions(level, before);
        // List equality is order-sensitive, and pruning keeps the input order, so only dropped,
        // remapped or merged entries register as a change.
        if (before.equals(after)) {
            return false;
        }
        if (after.isEmpty()) {
            groups.remove(index);
            return true;
        }
        BlockPos first = after.get(0);
        groupTag.putString(TAG_GROUP_SUBLEVEL, sublevelDisplayId(level, first, level.getBlockEntity(first)));
        groupTag.putInt(TAG_GROUP_ENGINES, countTargets(level, after, true));
        groupTag.putInt(TAG_GROUP_CONTROLLERS, countTargets(level, after, false));
        groupTag.put(TAG_GROUP_ENTRIES, writePositions(after));
        groups.set(index, groupTag);
        return true;
    }

    /**
     * Re-resolves each stored position to its current anchor. Entries that are no longer
     * selectable, or not in the first survivor's sublevel, are dropped, and duplicates are removed
     * while keeping first-seen order. [P, Q, P2], where Q was broken and P2 now resolves to P's
     * controller, yields [anchor of P]. A null level or empty input returns the list unchanged.
     */
    private static List<BlockPos> pruneSelectionPositions(@Nullable Level level, List<BlockPos> positions) {
        if (level == null || positions.isEmpty()) {
            return positions;
        }
        List<BlockPos> pruned = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        BlockPos firstPos = null;
        BlockEntity firstBe = null;
        for (BlockPos rawPos : positions) {
            BlockPos anchorPos = getSelectionAnchor(level, rawPos);
            BlockEntity anchorBe = level.getBlockEntity(anchorPos);
            if (getSelectionTargetType(level, anchorPos) == null) {
                continue;
            }
            // The sublevel reference is the first surviving entry, not the first stored one, so
            // losing the old first entry can move the group to another sublevel.
            if (firstPos == null) {
                firstPos = anchorPos;
                firstBe = anchorBe;
            } else if (!areSameSublevel(level, firstPos, firstBe, anchorPos, anchorBe)) {
                continue;
            }
            BlockPos immutable = anchorPos.immutable();
            if (seen.add(immutable)) {
                pruned.add(immutable);
            }
        }
        return List.copyOf(pruned);
    }

    /**
     * Engine checks run before controller checks, so an entity matching both counts as an engine.
     * A smart vector thruster block counts as an engine from its block state alone, even without a
     * block entity.
     */
    @Nullable
    private static String getSelectionTargetType(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof SmartVectorThrusterBlock
                || be instanceof SmartVectorThrusterBlockEntity
                || be instanceof IFCCThruster
                || (be instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported())) {
            return TARGET_TYPE_ENGINE;
        }
        if (be instanceof WrenchContributor
                || be instanceof RedstoneControllable
                || be instanceof IFCCOpticalSensor) {
            return TARGET_TYPE_CONTROLLER;
        }
        return null;
    }

    /**
     * Builds a label for the sublevel: "static" outside any sublevel, otherwise an id found by
     * reflection, otherwise the object's identity hash in hex. Membership checks compare objects,
     * not these strings.
     */
    private static String sublevelDisplayId(Level level, BlockPos pos, @Nullable BlockEntity be) {
        Object subLevel = tryGetSubLevel(level, pos, be);
        if (subLevel == null) {
            return "static";
        }
        String reflected = tryReflectSublevelId(subLevel);
        if (reflected != null && !reflected.isBlank()) {
            return reflected;
        }
        return Integer.toHexString(System.identityHashCode(subLevel));
    }

    /**
     * Tries public no-argument methods by name first (getMethod also finds inherited ones), then
     * fields declared on the runtime class itself. It returns the toString of the first non-null
     * value. Reflective failures are swallowed and the next name is tried; null means none worked.
     */
    @Nullable
    private static String tryReflectSublevelId(Object subLevel) {
        String[] methodNames = {
                "getId", "getID", "id", "getUuid", "getUUID", "uuid",
                "getSubLevelId", "getSubLevelID", "getSubLevelUUID"
        };
        for (String name : methodNames) {
            try {
                Method method = subLevel.getClass().getMethod(name);
                if (method.getParameterCount() != 0) {
                    continue;
                }
                Object value = method.invoke(subLevel);
                if (value == null) {
                    continue;
                }
                return value.toString();
            } catch (ReflectiveOperationException ignored) {
            }
        }
        String[] fieldNames = {"id", "uuid", "subLevelID", "subLevelId"};
        for (String name : fieldNames) {
            try {
                Field field = subLevel.getClass().getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(subLevel);
                if (value == null) {
                    continue;
                }
                return value.toString();
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Each position becomes a compound with x, y and z ints, the layout that readPositions
     * expects.
     */
    private static ListTag writePositions(List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", pos.getX());
            entry.putInt("y", pos.getY());
            entry.putInt("z", pos.getZ());
            list.add(entry);
        }
        return list;
    }

    /**
     * Returns an immutable list. An entry missing a coordinate reads it as 0, and a non-compound
     * list reads as empty.
     */
    private static List<BlockPos> readPositions(ListTag list) {
        List<BlockPos> positions = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            positions.add(new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")));
        }
        return List.copyOf(positions);
    }

    /**
     * Keeps a stack with no custom state free of an empty custom-data component.
     */
    private static void writeOrRemoveTag(ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * Always returns a copy, so an edit only takes effect once it is written back; a stack without
     * the component yields a new empty tag.
     */
    private static CompoundTag readTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null ? data.copyTag() : new CompoundTag();
    }
}
