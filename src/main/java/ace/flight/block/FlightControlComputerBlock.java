/*
 * Implements the flight control computer block, which owns a server-ticked block entity and
 * connects to Create kinetics through a single shaft face chosen by its orientation. Most of the
 * logic is in the flight control tool gun handling. A tool gun click on the computer either
 * records the computer as the stack's selection, or takes a selection already stored on the stack,
 * or a loaded selection group, and toggles links for those targets. Each link is written on both
 * sides: the computer block entity's lists and the target block entity, which stores its anchor
 * and this computer's position. Placement attaches kinetics and notifies neighbours. Replacing the
 * block with a different block unlinks all proxies and detaches kinetics before the block entity
 * goes away.
 */
package ace.flight.block;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.WrenchContributor;
import ace.flight.compat.FlapBearingLinks;
import ace.flight.compat.ThrusterLinks;
import ace.flight.compat.weld.WeldedEngineLinks;
import ace.flight.item.FlightControlToolGunItem;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.IRotate;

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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Orientation uses two state properties: TOP, handled through ControllerOrientation, and a
 * horizontal FACING handled directly here.
 */
public class FlightControlComputerBlock extends BaseEntityBlock implements IRotate, FlightWrenchable {
    /**
     * Built from block properties alone, so the block needs no other data to be rebuilt. codec()
     * returns it.
     */
    public static final MapCodec<FlightControlComputerBlock> CODEC = simpleCodec(FlightControlComputerBlock::new);
    /**
     * Shared with ControllerOrientation, which derives the shaft face from the state and rotates
     * or mirrors this property.
     */
    public static final DirectionProperty TOP = ControllerOrientation.TOP;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Default state is TOP up and facing north. Placement only overrides FACING, so a newly placed
     * block keeps TOP up until it is rotated or mirrored.
     */
    public FlightControlComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(TOP, Direction.UP)
                .setValue(FACING, Direction.NORTH));
    }

    /**
     * Only the one face given by shaftDirection reports a shaft. Every other face returns false,
     * so a shaft on those sides does not connect.
     */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face == shaftDirection(state);
    }

    /**
     * The axis of the single shaft face. For example, a shaft face of east or west gives the X
     * axis.
     */
    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return shaftDirection(state).getAxis();
    }

    /**
     * On the server, attaches kinetics and then sends neighbour updates around this position and
     * around the block on the shaft side. The second update reaches blocks touching the shaft
     * neighbour, which the first call does not cover.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof FlightControlComputerBlockEntity cc) {
                cc.attachKinetics();
            }
            level.updateNeighborsAt(pos, this);
            level.updateNeighborsAt(pos.relative(shaftDirection(state)), this);
        }
    }

    /**
     * Thin wrapper so every shaft query in this class goes through ControllerOrientation's single
     * mapping.
     */
    private static Direction shaftDirection(BlockState state) {
        return ControllerOrientation.shaftDirection(state);
    }

    /**
     * Only a real block change runs cleanup. A state-only change, such as rotation, keeps links
     * and kinetics. The block entity must be read before super.onRemove, because the vanilla base
     * removes it when the block differs.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof FlightControlComputerBlockEntity cc) {
                cc.unlinkAllProxies();
                cc.detachKinetics();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Retries attaching kinetics on every neighbour update on the server, not just updates from
     * the shaft side.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof FlightControlComputerBlockEntity cc) {
                cc.attachKinetics();
            }
        }
    }

    /**
     * Return codes decide what happens next. An empty hand passes on to useWithoutItem, which
     * opens the menu. Any other non-tool item skips the block's default use. The tool gun is
     * consumed on both sides, and only the server changes links.
     */
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!(stack.getItem() instanceof FlightControlToolGunItem)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Link changes happen only on the server with a live computer block entity. The client, or
        // a missing block entity, falls through to the final CONSUME.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof FlightControlComputerBlockEntity cc) {
            // In selection group mode the computer is not a valid target. The group stays
            // untouched and only a warning is shown.
            if (FlightControlToolGunItem.isSelectionGroupMode(stack)) {
                player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.group_invalid_target")
                        .withStyle(ChatFormatting.RED), true);
                return ItemInteractionResult.CONSUME;
            }
            // Sneaking wins over both a loaded group and a pending selection. The stored selection
            // is dropped as well, so the next click starts from an empty selection.
            if (player.isShiftKeyDown()) {
                cc.clearThrusters();
                cc.clearControllers();
                cc.clearMounts();
                cc.clearFlapBearings();
                FlightControlToolGunItem.clearSelected(stack);
                player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.cleared")
                        .withStyle(ChatFormatting.RED), true);
                return ItemInteractionResult.CONSUME;
            }
            // A loaded group takes priority over a single stored selection. It is resolved in one
            // batch and gives one summary message.
            if (FlightControlToolGunItem.hasLoadedSelectionGroup(stack)) {
                linkLoadedSelectionGroup(level, pos, cc, stack, player);
                return ItemInteractionResult.CONSUME;
            }

            // Three cases follow. With no selection, this computer becomes the selection. Clicking
            // the same computer again deselects it. Any other stored position is treated as a link
            // target.
            BlockPos sel = FlightControlToolGunItem.getSelected(stack);
            if (sel == null) {
                FlightControlToolGunItem.setSelected(stack, pos);
                player.displayClientMessage(
                        Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_selected", pos.getX(), pos.getY(), pos.getZ())
                                .withStyle(ChatFormatting.GREEN), true);
            } else if (sel.equals(pos)) {
                FlightControlToolGunItem.clearSelected(stack);
                player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_deselected")
                        .withStyle(ChatFormatting.YELLOW), true);
            } else if (!FlightControlToolGunItem.areSameSublevel(level, sel, level.getBlockEntity(sel), pos, cc)) {
                // Targets on a different sublevel are handled as welded engines
                WeldedEngineLinks.tool(cc, sel, player, stack);
            } else {
                // Branch order matters. A block entity that matches several interfaces takes the
                // first match: a supported flap bearing, then a swivel mount, then a smart vector
                // thruster, then a wrench contributor, then a generic thruster.
                BlockEntity selBe = level.getBlockEntity(sel);
                if (selBe instanceof IFCCFlapBearing selectedBearing && selectedBearing.isFCCFlapBearingSupported()) {
                    // The link is stored at the bearing's anchor, not at the clicked position.
                    // Clicking any part that maps to the same anchor toggles the same link.
                    BlockPos anchorSel = selectedBearing.getFCCFlapBearingLinkAnchorPos(sel);
                    BlockEntity anchorBe = level.getBlockEntity(anchorSel);
                    // If the anchor is missing or unsupported, the player is told the target is
                    // invalid. The stored selection is kept on the stack.
                    if (!(anchorBe instanceof IFCCFlapBearing bearing) || !bearing.isFCCFlapBearingSupported()) {
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.invalid")
                                .withStyle(ChatFormatting.RED), true);
                        return ItemInteractionResult.CONSUME;
                    }

                    // Toggle semantics: an existing link at the anchor is removed. Flap control is
                    // switched off before the bearing's link is cleared and the computer drops the
                    // anchor.
                    if (cc.hasLinkedFlapBearingAt(anchorSel)) {
                        bearing.setFCCFlapControlActive(false);
                        bearing.clearFCCFlapBearingLinked();
                        cc.removeFlapBearingAt(anchorSel);
                        FlightControlToolGunItem.clearSelected(stack);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.flap_bearing_unlinked",
                                        anchorSel.getX(), anchorSel.getY(), anchorSel.getZ())
                                .withStyle(ChatFormatting.YELLOW), true);
                    } else {
                        // FlapBearingLinks.detach runs on the anchor before the computer records
                        // it. After that, both sides record the link: the computer stores the
                        // anchor, and the bearing stores its anchor and this computer's position.
                        FlapBearingLinks.detach(level, anchorSel, bearing);
                        cc.addFlapBearing(anchorSel);
                        bearing.setFCCFlapBearingLinked(anchorSel, pos);
                        FlightControlToolGunItem.clearSelected(stack);
                        // Unlike the other success messages, this one shows the bearing's flap
                        // surface count, not coordinates.
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.flap_bearing_linked",
                                        bearing.getFCCFlapSurfaceCount())
                                .withStyle(ChatFormatting.GREEN), true);
                    }
                } else if (selBe instanceof IFCCSwivelMount mount) {
                    // Mounts are also keyed by their anchor position. An anchor that is not a
                    // mount is rejected and the selection stays.
                    BlockPos anchorSel = mount.getFCCMountLinkAnchorPos(sel);
                    BlockEntity anchorBe = level.getBlockEntity(anchorSel);
                    if (!(anchorBe instanceof IFCCSwivelMount anchorMount)) {
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.invalid")
                                .withStyle(ChatFormatting.RED), true);
                        return ItemInteractionResult.CONSUME;
                    }

                    // A mount toggle touches only the mount and the computer list. It has no
                    // detach step like the flap bearing branch.
                    if (cc.hasLinkedMountAt(anchorSel)) {
                        anchorMount.clearFCCMountLinked();
                        cc.removeMountAt(anchorSel);
                        FlightControlToolGunItem.clearSelected(stack);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.unlinked", anchorSel.getX(), anchorSel.getY(), anchorSel.getZ()).withStyle(ChatFormatting.YELLOW), true);
                    } else {
                        // The computer entry is added before the mount records the link. Both
                        // sides end up holding the anchor, and the mount also holds this
                        // computer's position.
                        cc.addMount(anchorSel);
                        anchorMount.setFCCMountLinked(anchorSel, pos);
                        FlightControlToolGunItem.clearSelected(stack);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.linked", anchorSel.getX(), anchorSel.getY(), anchorSel.getZ()).withStyle(ChatFormatting.GREEN), true);
                    }
                } else if (selBe instanceof SmartVectorThrusterBlockEntity svt) {
                    // Clustered thrusters are linked through their cluster controller
                    BlockPos anchorSel = svt.getClusterControllerPosOrSelf();
                    // When the clicked thruster belongs to a cluster, the link moves to the
                    // cluster controller. If the controller position no longer holds a smart
                    // vector thruster, the click is rejected and the selection stays.
                    if (!anchorSel.equals(sel)) {
                        sel = anchorSel;
                        selBe = level.getBlockEntity(sel);
                        if (!(selBe instanceof SmartVectorThrusterBlockEntity anchorSvt)) {
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.invalid")
                                    .withStyle(ChatFormatting.RED), true);
                            return ItemInteractionResult.CONSUME;
                        }
                        svt = anchorSvt;
                    }
                    // Already linked at the resolved position, so the thruster forgets its
                    // computer and the computer drops the entry.
                    if (cc.hasLinkedThrusterAt(sel)) {
                        svt.clearLinkedComputer();
                        cc.removeThrusterAt(sel);
                        FlightControlToolGunItem.clearSelected(stack);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.unlinked", sel.getX(), sel.getY(), sel.getZ()).withStyle(ChatFormatting.YELLOW), true);
                    } else {
                        // The computer receives the thruster's nozzle direction, effective max
                        // thrust, half angle in degrees, and body thrust centre offset as they are
                        // at link time.
                        Direction nozzleDir = svt.getNozzleDirection();
                        float[] bodyOffset = svt.getBodyThrustCenterOffset();
                        cc.addThruster(sel, nozzleDir, svt.getEffectiveMaxThrustForComputer(), svt.halfAngleDeg, bodyOffset);
                        // The thruster stores both its own position and this computer's position,
                        // matching the key the computer used.
                        svt.setLinkedComputer(sel, pos);

                        FlightControlToolGunItem.clearSelected(stack);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.linked", sel.getX(), sel.getY(), sel.getZ()).withStyle(ChatFormatting.GREEN), true);
                    }
                } else if (selBe instanceof WrenchContributor wc) {
                    // Unlinking clears the controller's side only if it still points at this
                    // computer. A controller that was later linked elsewhere keeps that link,
                    // while this computer drops its entry either way.
                    if (cc.hasLinkedControllerAt(sel)) {
                        if (wc.isLinkedTo(pos)) {
                            wc.clearLinkedComputer();
                        }
                        cc.removeControllerAt(sel);
                        FlightControlToolGunItem.clearSelected(stack);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_unlinked", sel.getX(), sel.getY(), sel.getZ()).withStyle(ChatFormatting.YELLOW), true);
                    } else {
                        // The computer lists the controller first, then the controller records its
                        // own position and this computer.
                        cc.addController(sel);
                        wc.setLinkedComputer(sel, pos);
                        FlightControlToolGunItem.clearSelected(stack);
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.controller_linked", sel.getX(), sel.getY(), sel.getZ()).withStyle(ChatFormatting.GREEN), true);
                    }
                } else if (selBe instanceof IFCCThruster selectedExt) {
                    // Generic thrusters delegate both sides of the toggle to ThrusterLinks. It
                    // reports LINKED, UNLINKED or FAILED, and FAILED returns early with the
                    // selection still stored.
                    BlockPos anchorPos = selectedExt.getFCCLinkAnchorPos(sel);
                    BlockEntity anchorBe = level.getBlockEntity(anchorPos);
                    if (anchorBe instanceof IFCCThruster ext) {
                        ThrusterLinks.Result result = ThrusterLinks.toggle(cc, anchorPos, ext);
                        if (result == ThrusterLinks.Result.FAILED) {
                            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.invalid")
                                    .withStyle(ChatFormatting.RED), true);
                            return ItemInteractionResult.CONSUME;
                        }
                        FlightControlToolGunItem.clearSelected(stack);
                        // Anything other than LINKED reaching this point is UNLINKED, which picks
                        // the unlink message and yellow colour.
                        boolean linked = result == ThrusterLinks.Result.LINKED;
                        player.displayClientMessage(Component.translatable(linked
                                        ? "item.create_flight_control.flight_control_tool_gun.linked"
                                        : "item.create_flight_control.flight_control_tool_gun.unlinked",
                                anchorPos.getX(), anchorPos.getY(), anchorPos.getZ())
                                .withStyle(linked ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
                    } else {
                        // The anchor reported by the thruster is not itself a thruster. The player
                        // gets an invalid message and the selection stays for another try.
                        player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.invalid")
                                .withStyle(ChatFormatting.RED), true);
                    }
                } else {
                    // The selected block entity matches none of the supported kinds, or it is an
                    // unsupported flap bearing. The selection is not cleared.
                    player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.invalid")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
        }

        // Every tool gun path ends consumed, including client calls and the invalid-target paths
        // above.
        return ItemInteractionResult.CONSUME;
    }

    /**
     * Batch form of the single-target logic. Each stored position is first mapped through
     * getSelectionAnchor, then toggled, and the outcome is tallied. No per-target messages are
     * sent, and failures are counted rather than aborting the loop. Branch order differs from
     * useItemOn: smart vector thrusters are checked before flap bearings, and no branch handles
     * swivel mounts.
     */
    private static void linkLoadedSelectionGroup(Level level, BlockPos computerPos, FlightControlComputerBlockEntity cc, ItemStack stack, Player player) {
        List<BlockPos> positions = FlightControlToolGunItem.getLoadedSelectionPositions(stack, level);
        // An empty resolved list also discards the loaded group, so a stale group does not linger
        // on the stack.
        if (positions.isEmpty()) {
            FlightControlToolGunItem.clearLoadedSelectionGroup(stack);
            player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.no_selection")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        int linked = 0;
        int unlinked = 0;
        int skipped = 0;
        for (BlockPos rawPos : positions) {
            BlockPos sel = FlightControlToolGunItem.getSelectionAnchor(level, rawPos);
            BlockEntity selBe = level.getBlockEntity(sel);
            // Targets on another sublevel go to the welded engine list. Its string outcome counts
            // as linked or unlinked only for those exact strings, and anything else counts as
            // skipped.
            if (!FlightControlToolGunItem.areSameSublevel(level, sel, selBe, computerPos, cc)) {
                String outcome = cc.weldedEngines().toggle(sel);
                if (outcome.equals("linked")) {
                    linked++;
                } else if (outcome.equals("unlinked")) {
                    unlinked++;
                } else {
                    skipped++;
                }
                continue;
            }

            // Same cluster redirect as the single-target path. If the controller has gone missing,
            // this one position is skipped and the loop carries on.
            if (selBe instanceof SmartVectorThrusterBlockEntity svt) {
                BlockPos anchorSel = svt.getClusterControllerPosOrSelf();
                if (!anchorSel.equals(sel)) {
                    sel = anchorSel;
                    selBe = level.getBlockEntity(sel);
                    if (!(selBe instanceof SmartVectorThrusterBlockEntity anchorSvt)) {
                        skipped++;
                        continue;
                    }
                    svt = anchorSvt;
                }
                // The position is toggled after any cluster redirect. If two group entries resolve
                // to the same controller, the second one undoes the first.
                if (cc.hasLinkedThrusterAt(sel)) {
                    svt.clearLinkedComputer();
                    cc.removeThrusterAt(sel);
                    unlinked++;
                } else {
                    Direction nozzleDir = svt.getNozzleDirection();
                    float[] bodyOffset = svt.getBodyThrustCenterOffset();
                    cc.addThruster(sel, nozzleDir, svt.getEffectiveMaxThrustForComputer(), svt.halfAngleDeg, bodyOffset);
                    svt.setLinkedComputer(sel, computerPos);
                    linked++;
                }
            } else if (selBe instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()) {
                BlockPos anchorPos = bearing.getFCCFlapBearingLinkAnchorPos(sel);
                BlockEntity anchorBe = level.getBlockEntity(anchorPos);
                if (anchorBe instanceof IFCCFlapBearing anchorBearing && anchorBearing.isFCCFlapBearingSupported()) {
                    if (cc.hasLinkedFlapBearingAt(anchorPos)) {
                        anchorBearing.setFCCFlapControlActive(false);
                        anchorBearing.clearFCCFlapBearingLinked();
                        cc.removeFlapBearingAt(anchorPos);
                        unlinked++;
                    } else {
                        // Same ordering as the single-target link: detach, then add to the
                        // computer, then store the link on the bearing.
                        FlapBearingLinks.detach(level, anchorPos, anchorBearing);
                        cc.addFlapBearing(anchorPos);
                        anchorBearing.setFCCFlapBearingLinked(anchorPos, computerPos);
                        linked++;
                    }
                } else {
                    skipped++;
                }
            } else if (selBe instanceof WrenchContributor wc) {
                // As in the single path, the controller's own link is cleared only if it points at
                // this computer.
                if (cc.hasLinkedControllerAt(sel)) {
                    if (wc.isLinkedTo(computerPos)) {
                        wc.clearLinkedComputer();
                    }
                    cc.removeControllerAt(sel);
                    unlinked++;
                } else {
                    cc.addController(sel);
                    wc.setLinkedComputer(sel, computerPos);
                    linked++;
                }
            } else if (selBe instanceof IFCCThruster selectedExt) {
                BlockPos anchorPos = selectedExt.getFCCLinkAnchorPos(sel);
                BlockEntity anchorBe = level.getBlockEntity(anchorPos);
                if (anchorBe instanceof IFCCThruster ext) {
                    // Maps the ThrusterLinks result straight onto the three counters. FAILED
                    // counts as skipped.
                    switch (ThrusterLinks.toggle(cc, anchorPos, ext)) {
                        case LINKED -> linked++;
                        case UNLINKED -> unlinked++;
                        case FAILED -> skipped++;
                    }
                } else {
                    skipped++;
                }
            } else {
                skipped++;
            }
        }

        // The group is kept only when nothing changed. For example, three entries that are all
        // skipped leave the group loaded, while 2 linked and 1 skipped clear it and show a yellow
        // summary.
        if (linked > 0 || unlinked > 0) {
            FlightControlToolGunItem.clearLoadedSelectionGroup(stack);
        }
        // The summary is yellow whenever at least one entry was skipped, and green otherwise.
        player.displayClientMessage(Component.translatable(
                        "item.create_flight_control.flight_control_tool_gun.batch_computer_result",
                        linked, unlinked, skipped)
                .withStyle(skipped > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN), true);
    }

    /**
     * Reached only with an empty hand, via PASS_TO_DEFAULT_BLOCK_INTERACTION. The menu opens
     * server-side with the block entity as its provider. sidedSuccess gives SUCCESS on the client
     * and CONSUME on the server.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof FlightControlComputerBlockEntity cc && player instanceof ServerPlayer sp) {
                sp.openMenu(cc);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * BaseEntityBlock renders as invisible by default, so MODEL is needed for the block model to
     * show.
     */
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * The front faces the placing player. For example, a player looking north places a block whose
     * FACING is south. TOP keeps its default of up.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * ControllerOrientation rotates TOP, and FACING is then rotated here. For example, a clockwise
     * 90 degree rotation turns north into east.
     */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return ControllerOrientation.rotate(state, rotation)
                .setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /**
     * Mirrors in the same two steps as rotate: ControllerOrientation for TOP, then FACING
     * directly.
     */
    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return ControllerOrientation.mirror(state, mirror)
                .setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    /**
     * Both properties must be registered here, because setValue on a property the state lacks
     * throws. That would break the constructor and placement.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TOP, FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlightControlComputerBlockEntity(pos, state);
    }

    /**
     * No ticker exists on the client, so FlightControlComputerBlockEntity.tick runs only on the
     * server. The lambda filters by instanceof instead of comparing the block entity type.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (tickLevel, tickPos, tickState, blockEntity) -> {
            if (blockEntity instanceof FlightControlComputerBlockEntity computer) {
                FlightControlComputerBlockEntity.tick(tickLevel, tickPos, tickState, computer);
            }
        };
    }
}
