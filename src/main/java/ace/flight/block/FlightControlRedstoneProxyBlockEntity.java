/*
 * Routes redstone inputs to actions on linked controllable block entities. The inputs are proxy
 * faces, wireless channel inputs and controller bindings. Links are kept in four parallel lists
 * indexed by entry: relative offset, description id, group member offsets and a swivel-mount flag.
 * An entry is a single block, a group of same-class members keyed by its first member, or a swivel
 * mount whose mounted thrusters are resolved at dispatch time. On the server, tick reconciles
 * entries with the world and purges dead ones every few calls. It then compares each face signal
 * with the last seen power and strength and passes changes through ProxySignalAggregation to each
 * target on which this proxy holds a slot. Configuration edits bump configRevision, save and
 * resync. Loading clears runtime snapshots and sets claimsNeedRefresh, so the next tick
 * reannounces slot indices, refreshes action claims and replays current signals.
 */
package ace.flight.block;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyChannelInput;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.ProxySignalAggregation;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyConstraints;
import ace.flight.redstone.RedstoneProxyRotation;
import ace.flight.redstone.WirelessRedstoneFrequency;
import ace.flight.redstone.WirelessRedstoneInputs;
import ace.flight.remote.ProxyControllerBinding;
import ace.flight.remote.ProxyControllerBindings;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Server-side block entity behind the proxy block; MenuProvider opens
 * FlightControlRedstoneProxyMenu, and the goggle interface lists each assigned face with its
 * target and action.
 */
public class FlightControlRedstoneProxyBlockEntity extends BlockEntity implements MenuProvider, IHaveGoggleInformation {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * addGoggleAssignment keeps face, target and action on one line only while the rendered text
     * is at most this many characters. A 60-character mapping is split into a target line and an
     * indented action line.
     */
    private static final int GOGGLE_INLINE_MAPPING_CHARACTER_LIMIT = 52;
    /**
     * readData treats the presence of this key as proof that the identity was saved before;
     * without it the randomly generated id is kept and flagged for persistence.
     */
    private static final String TAG_PROXY_ID = "proxyId";
    private static final String TAG_CONFIG_REVISION = "configRevision";

    /** Stable identity of this proxy. */
    private java.util.UUID proxyId = java.util.UUID.randomUUID();
    /**
     * Incremented by markConfigurationChanged on each configuration edit, saved and sent in the
     * update tag; reset to 0 when loaded data carries no stored proxy id.
     */
    private long configRevision;
    /**
     * True while the current proxyId has not yet been written; finishLinkedTargetRestore saves and
     * resyncs once and clears it, and a successful readData of a stored id clears it too.
     */
    private boolean proxyIdNeedsPersistence = true;

    /** Linked controllable BEs by relative position offset. */
    private final List<BlockPos> linkedOffsets = new ArrayList<>();
    /** Parallel to linkedOffsets: display name for the single block, group, or swivel mount. */
    private final List<String> linkedDescIds = new ArrayList<>();

    /**
     * Description ids double as group kind markers: groupMemberClassForDesc maps the first two to
     * the member block entity class, and indexOfGroup matches groups by them.
     * SWIVEL_MOUNTED_THRUSTER_DESC wraps the thruster name in getLinkedDisplayName.
     */
    public static final String VECTOR_THRUSTER_GROUP_DESC =
            "group.create_flight_control.redstone_proxy.vector_thruster_group";
    public static final String AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC =
            "group.create_flight_control.redstone_proxy.aerodynamic_trail_creator_group";
    public static final String SWIVEL_MOUNTED_THRUSTER_DESC =
            "group.create_flight_control.redstone_proxy.swivel_mounted_thruster";
    /** Parallel to linkedOffsets: empty for normal links, full member list for special group links. */
    private final List<List<BlockPos>> linkedGroupMemberOffsets = new ArrayList<>();
    /** Parallel to linkedOffsets: true when this entry is a Swivel Mount UI link to controllable mounted blocks. */
    private final List<Boolean> linkedSwivelMountEntries = new ArrayList<>();
    /** Runtime-only last known mounted members for Swivel Mount entries. */
    private final Map<BlockPos, List<BlockPos>> swivelMountMemberSnapshots = new HashMap<>();
    /** Runtime-only last seen block entity per direct entry, keyed by proxy-relative offset. */
    private final Map<BlockPos, BlockEntity> directTargetSnapshots = new HashMap<>();

    /** One action per proxy face (defaults to EMPTY). */
    private final FaceAssignment[] faceAssignments = new FaceAssignment[ProxyFace.values().length];
    /**
     * Channel i pairs with frequency i in wirelessInputs and with prevChannelStrength[i]. Its
     * aggregation source id is the face count plus i, so channel sources never collide with face
     * ordinals.
     */
    private final List<ProxyChannelInput> channelInputs = new ArrayList<>();
    /**
     * Starts empty; replace is called whenever the channel list is rebuilt so its frequencies stay
     * index-aligned with channelInputs.
     */
    private final WirelessRedstoneInputs wirelessInputs = new WirelessRedstoneInputs(0);
    /**
     * Must have the same length as channelInputs because tickChannelInputs indexes both with one
     * counter; every place that replaces the channel list reallocates this array.
     */
    private int[] prevChannelStrength = new int[0];
    /**
     * While true, dispatches call ProxySignalAggregation.stage instead of apply. It is set only
     * around the replay in setInputConfiguration and reset in a finally block.
     */
    private boolean stagingConfiguration;
    /**
     * Bindings receive this proxy so they can resolve targets through controllerAction and
     * forEachControllerTarget.
     */
    private final ProxyControllerBindings controllerBindings = new ProxyControllerBindings(this);

    /**
     * Callers editing bindings through this object are expected to call
     * controllerConfigurationChanged afterwards so revision and claims follow.
     */
    public ProxyControllerBindings controllerBindings() {
        return controllerBindings;
    }

    /**
     * Bindings feed allAssignments, so a binding edit changes which actions this proxy claims; the
     * server pushes the new claim sets to linked targets at once.
     */
    public void controllerConfigurationChanged() {
        markConfigurationChanged();
        if (level != null && !level.isClientSide) {
            refreshAllActionClaims(level);
        }
    }

    /**
     * Resolves only when the assignment names an entry offset itself, not a group member offset.
     * The action is looked up on the first loaded controllable of that entry, so an unloaded entry
     * yields null.
     */
    public RedstoneAction controllerAction(FaceAssignment assignment) {
        if (!assignment.hasAssignment() || !linkedOffsets.contains(assignment.targetOffset())) return null;
        RedstoneControllable target = firstControllableInLinkedEntry(assignment.targetOffset());
        return target == null ? null : redstoneAction(target, assignment.actionId());
    }

    /**
     * Skips targets on which this proxy holds no slot (slot 0 or less) and targets that lack the
     * assigned action; each remaining controllable is passed to the consumer.
     */
    public void forEachControllerTarget(FaceAssignment assignment, Consumer<RedstoneControllable> action) {
        if (!assignment.hasAssignment() || !linkedOffsets.contains(assignment.targetOffset())) return;
        forEachControllableInLinkedEntry(assignment.targetOffset(), (position, target) -> {
            if (target.getProxySlot(proxyId, worldPosition) > 0
                    && redstoneAction(target, assignment.actionId()) != null) {
                action.accept(target);
            }
        });
    }

    /**
     * Returns an unmodifiable copy, so callers such as setFaceAssignment can pass it back into
     * setInputConfiguration without aliasing the live list.
     */
    public List<ProxyChannelInput> getChannelInputs() { return List.copyOf(channelInputs); }

    /**
     * Collects face assignments in ordinal order, then channel assignments, then controller
     * bindings. Bindings count only when bindings are available, the key is non-empty and the
     * binding type's bit is set in the available mask: type 2 needs bit value 4. Empty assignments
     * are included and filtered by callers.
     */
    private List<FaceAssignment> allAssignments() {
        List<FaceAssignment> result = new ArrayList<>(Arrays.asList(faceAssignments));
        channelInputs.forEach(input -> result.add(input.assignment()));
        if (ProxyControllerBindings.available()) {
            controllerBindings.bindings().stream()
                    .filter(binding -> !binding.key().isEmpty()
                            && (ProxyControllerBindings.availableTypes() & (1 << binding.type())) != 0)
                    .forEach(binding -> result.add(binding.assignment()));
        }
        return result;
    }

    /** Last observed base power per face (true = external redstone HIGH). */
    private final boolean[] prevFacePower   = new boolean[ProxyFace.values().length];
    /** Last observed signal strength per face (0..15). Tracks value changes for variable actions. */
    private final int[]     prevFaceStrength = new int[ProxyFace.values().length];
    /**
     * Long.MIN_VALUE means no route sample has been taken; debugRouteSignalSampleDue restores it
     * whenever diagnostics are off so the next enabled tick samples from scratch.
     */
    private long lastDebugRouteSignalTick = Long.MIN_VALUE;

    /** How often to revalidate that linked blocks still exist. */
    private static final int VALIDATE_INTERVAL = 20;
    /**
     * Decremented once per server tick call; on reaching zero the tick runs swivel reconciliation
     * and the dead-link purge, then resets it to VALIDATE_INTERVAL. Setting it to 0 forces both on
     * the next tick.
     */
    private int validateCooldown = 0;
    /**
     * True after construction, load and rotation; the next server tick then runs
     * restoreLinkedTargetsAfterLoad, which clears it through finishLinkedTargetRestore.
     */
    private boolean claimsNeedRefresh = true;
    /**
     * While true the server tick does no wireless ticking, reconciliation, purging or dispatch;
     * only diagnostic sampling runs until resume or one of the restore methods clears it.
     */
    private boolean blueprintLinkedTargetRestoreDeferred;

    /**
     * Outcomes of linkSwivelMountedThrusters, returned by the first failing check. The order is:
     * invalid call or client side, mount offset already an entry, link limit, no mount block
     * entity, no controllable mounted thrusters, differing action lists, a thruster refusing the
     * proxy.
     */
    public enum SwivelMountLinkResult {
        LINKED,
        ALREADY_LINKED,
        INVALID_MOUNT,
        NO_CONTROLLABLE_THRUSTERS,
        INCOMPATIBLE_ACTIONS,
        PROXY_SLOTS_FULL,
        PROXY_LINK_LIMIT_REACHED
    }

    /**
     * Every face starts as FaceAssignment.EMPTY, so no element of faceAssignments is null and the
     * rest of the class calls hasAssignment without null checks.
     */
    public FlightControlRedstoneProxyBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.FLIGHT_CONTROL_REDSTONE_PROXY_BE_TYPE, pos, state);
        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = FaceAssignment.EMPTY;
        }
    }

    public java.util.UUID getProxyId() { return proxyId; }
    public long getConfigurationRevision() { return configRevision; }
    /**
     * Counts entries, not targets: a group or swivel mount uses one entry however many blocks it
     * drives.
     */
    public boolean canAddLinkedEntry() {
        return RedstoneProxyConstraints.canAddLinkedEntry(linkedOffsets.size());
    }

    // =========================================================================
    // MenuProvider
    // =========================================================================

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.flight_control_redstone_proxy");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu receives this block entity directly and reads and edits its configuration
        // through the public methods.
        return new FlightControlRedstoneProxyMenu(containerId, playerInventory, this);
    }

    // =========================================================================
    // Tick
    // =========================================================================

    public static void tick(Level level, BlockPos pos, BlockState state,
                            FlightControlRedstoneProxyBlockEntity be) {
        // All routing is server-side; client copies only hold synced configuration for the menu
        // and goggles.
        if (level.isClientSide) return;

        // The diagnostic sample is decided before the deferral gate so deferred proxies can still
        // log their face signals periodically.
        boolean periodicRouteSample = be.debugRouteSignalSampleDue(level.getGameTime());
        if (be.blueprintLinkedTargetRestoreDeferred && periodicRouteSample) {
            be.debugDeferredRouteSignals(level, pos, state);
        }
        // Previous-signal arrays are left untouched while deferred, so after resuming, changes are
        // measured against the values seen before deferral.
        if (be.blueprintLinkedTargetRestoreDeferred) return;

        // Wireless strengths are refreshed first so channel dispatch later in this tick sees
        // current values.
        if (level instanceof ServerLevel serverLevel) {
            be.wirelessInputs.tick(serverLevel, pos);
        }

        // Runs every tick, not only on validation ticks, so a direct target whose block entity was
        // replaced is relinked and replayed on the next tick.
        be.reconcileDirectLinkedEntries(level, pos, state);

        // Periodically purge linked block entries whose block has been destroyed.
        boolean validateLinks = --be.validateCooldown <= 0;
        // Swivel snapshots are rebuilt before the restore so the reannounce and replay inside it
        // use the vetted member list rather than the raw mount list.
        if (be.claimsNeedRefresh || validateLinks) be.reconcileSwivelMountEntries(level, pos, state);
        if (be.claimsNeedRefresh) be.restoreLinkedTargetsAfterLoad();
        // The cooldown is reset before purging so an exception in the purge does not make
        // validation run again on every tick.
        if (validateLinks) {
            be.validateCooldown = VALIDATE_INTERVAL;
            be.purgeDestroyedLinks(level, pos);
        }

        // FACING orients the proxy; each ProxyFace is mapped to a world direction relative to it.
        Direction facing = state.getValue(FlightControlRedstoneProxyBlock.FACING);
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            FaceAssignment assign = be.faceAssignments[i];
            if (!assign.hasAssignment()) continue;
            SignalState signal = be.readFaceSignal(level, pos, facing, faces[i]);
            int nowStrength = signal.strength();
            boolean nowPowered = signal.powered();
            boolean wasPowered = be.prevFacePower[i];
            int wasStrength = be.prevFaceStrength[i];
            // Unchanged signals are still logged on periodic sample ticks so traces show steady
            // inputs.
            boolean changed = nowPowered != wasPowered || nowStrength != wasStrength;
            if (changed || periodicRouteSample) {
                be.debugRouteInput(assign, faces[i], signal, wasPowered, wasStrength, false);
            }

            // Dispatch whenever signal state changes (on/off edge OR strength change).
            if (nowPowered != wasPowered || nowStrength != wasStrength) {
                be.prevFacePower[i]   = nowPowered;
                be.prevFaceStrength[i] = nowStrength;
                boolean isRising = nowPowered && !wasPowered;
                be.dispatchRedstoneSignal(assign, faces[i], nowPowered, isRising, nowStrength, "input_change");
            }
        }
        // Channels and controller bindings are processed after faces, so within one tick face
        // sources reach the aggregation first.
        be.tickChannelInputs(false);
        be.controllerBindings.tick();
    }

    /**
     * With replay false, only channels whose strength changed since the last call are sent. With
     * replay true, every assigned channel is resent and none is flagged rising.
     * prevChannelStrength is updated even for unassigned channels, so assigning one later does not
     * treat its standing strength as a new edge.
     */
    private void tickChannelInputs(boolean replay) {
        for (int i = 0; i < channelInputs.size(); i++) {
            FaceAssignment assignment = channelInputs.get(i).assignment();
            // Channels without a reading fall back to strength 0.
            int strength = wirelessInputs.strength(i, () -> 0);
            int previous = prevChannelStrength[i];
            prevChannelStrength[i] = strength;
            // Parsed as no assignment, or not replaying and unchanged; either skips the channel
            // after its previous strength is recorded.
            if (!assignment.hasAssignment() || !replay && previous == strength) continue;
            // Source id for channel i is the face count plus i; with N faces, channel 0 is source
            // N and never collides with a face ordinal.
            int source = ProxyFace.values().length + i;
            forEachControllableInLinkedEntry(assignment.targetOffset(), (position, target) -> {
                if (target.getProxySlot(proxyId, worldPosition) <= 0) {
                    return;
                }
                if (stagingConfiguration) {
                    ProxySignalAggregation.stage(target, assignment.actionId(), proxyId, source, strength);
                } else {
                    ProxySignalAggregation.apply(
                            target, assignment.actionId(), proxyId, source, strength,
                            !replay && previous == 0 && strength > 0
                    );
                }
            });
        }
    }

    /**
     * powered is always derived as strength above zero, so the two fields never disagree.
     */
    private record SignalState(boolean powered, int strength) {
    }

    private SignalState readFaceSignal(Level level, BlockPos pos, Direction facing, ProxyFace face) {
        if (level instanceof ServerLevel serverLevel) {
            wirelessInputs.tick(serverLevel, pos);
        }
        // The face is translated through FACING, so the same ProxyFace reads a different world
        // side when the block is placed in another orientation.
        Direction worldDir = face.toWorldDirection(facing);
        BlockPos adjacentPos = pos.relative(worldDir);
        // Clamped to 0..15 so out-of-range values from neighbours cannot exceed redstone strength
        // limits in the aggregation.
        int strength = Math.clamp(level.getSignal(adjacentPos, worldDir), 0, 15);
        return new SignalState(strength > 0, strength);
    }

    /**
     * Delivers one face's state to every controllable of the assigned entry, using the face
     * ordinal as the aggregation source id. A group member offset resolves to its whole group.
     * Targets without a slot for this proxy are only logged, and a staging pass stages instead of
     * applying.
     */
    private void dispatchRedstoneSignal(
            FaceAssignment assignment,
            ProxyFace face,
            boolean powered,
            boolean rising,
            int strength,
            String origin
    ) {
        if (level == null || assignment == null || !assignment.hasAssignment()) {
            return;
        }
        // Single-element array so the lambda can count resolved targets; a plain local could not
        // be modified from inside it.
        int[] resolvedTargets = {0};
        forEachControllableInLinkedEntry(assignment.targetOffset(), (targetWorld, rc) -> {
            resolvedTargets[0]++;
            int proxySlot = rc.getProxySlot(proxyId, worldPosition);
            debugRouteDispatch(assignment, face, powered, rising, strength, origin, targetWorld, proxySlot,
                    proxySlot <= 0 ? "skipped_unclaimed_proxy" : "dispatching");
            if (proxySlot <= 0) {
                return;
            }
            if (stagingConfiguration) {
                ProxySignalAggregation.stage(rc, assignment.actionId(), proxyId, face.ordinal(), strength);
            } else {
                ProxySignalAggregation.apply(
                        rc,
                        assignment.actionId(),
                        proxyId,
                        face.ordinal(),
                        strength,
                        rising
                );
            }
        });
        // Zero resolved targets covers an unloaded entry, a missing block entity and an offset
        // that is no longer linked; the log then names the raw target position.
        if (resolvedTargets[0] == 0) {
            debugRouteDispatch(assignment, face, powered, rising, strength, origin,
                    worldPosition.offset(assignment.targetOffset()), 0, "skipped_no_resolved_target");
        }
    }

    /**
     * Returns whether this tick should emit periodic route logs. The timing decision is delegated
     * to NavigationTerminalDiagnostics with the last sample tick, and the tick is recorded only
     * when a sample is taken.
     */
    private boolean debugRouteSignalSampleDue(long now) {
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            lastDebugRouteSignalTick = Long.MIN_VALUE;
            return false;
        }
        boolean sample = NavigationTerminalDiagnostics.shouldSampleRouteSignal(
                now, lastDebugRouteSignalTick, false
        );
        if (sample) {
            lastDebugRouteSignalTick = now;
        }
        return sample;
    }

    /**
     * Logs each traced face's live signal against the stored previous values without updating them
     * or dispatching, so deferral leaves routing state unchanged; any failure is swallowed.
     */
    private void debugDeferredRouteSignals(Level level, BlockPos pos, BlockState state) {
        try {
            for (ProxyFace face : ProxyFace.values()) {
                FaceAssignment assignment = faceAssignments[face.ordinal()];
                if (!NavigationTerminalDiagnostics.tracesRouteAction(assignment.actionId())) {
                    continue;
                }
                SignalState signal = readFaceSignal(
                        level,
                        pos,
                        state.getValue(FlightControlRedstoneProxyBlock.FACING),
                        face
                );
                debugRouteInput(
                        assignment,
                        face,
                        signal,
                        prevFacePower[face.ordinal()],
                        prevFaceStrength[face.ordinal()],
                        true
                );
            }
        } catch (Throwable ignored) {
            // Diagnostics must not change proxy behavior.
        }
    }

    /**
     * Rising and changed are recomputed from the passed previous values for the log. linkedEntry
     * shows the resolved entry index, or -1 when the offset is neither an entry nor a group
     * member.
     */
    private void debugRouteInput(
            FaceAssignment assignment,
            ProxyFace face,
            SignalState signal,
            boolean previousPower,
            int previousStrength,
            boolean deferred
    ) {
        if (level == null || !NavigationTerminalDiagnostics.tracesRouteAction(assignment.actionId())) {
            return;
        }
        try {
            Direction side = face.toWorldDirection(getBlockState().getValue(FlightControlRedstoneProxyBlock.FACING));
            BlockPos adjacent = worldPosition.relative(side);
            LOGGER.info(
                    "[NavigationTerminal] event=proxy_route_input gameTime={} dimension={} proxy={} proxyId={} configRevision={} face={} worldSide={} adjacent={} adjacentBlock={} target={} action={} previousHigh={} high={} previousStrength={} strength={} rising={} changed={} restoreDeferred={} linkedEntry={}",
                    level.getGameTime(),
                    level.dimension().location(),
                    worldPosition,
                    proxyId,
                    configRevision,
                    face,
                    side,
                    adjacent,
                    level.getBlockState(adjacent).getBlock().getDescriptionId(),
                    worldPosition.offset(assignment.targetOffset()),
                    assignment.actionId(),
                    previousPower,
                    signal.powered(),
                    previousStrength,
                    signal.strength(),
                    signal.powered() && !previousPower,
                    previousPower != signal.powered() || previousStrength != signal.strength(),
                    deferred,
                    indexOfEntryOrGroupMemberOffset(assignment.targetOffset()));
        } catch (Throwable ignored) {
            // Diagnostics must not change proxy behavior.
        }
    }

    /**
     * Logs one routing decision for one target; outcome strings such as skipped_unclaimed_proxy
     * come from the callers. Only traced actions are logged and exceptions are swallowed.
     */
    private void debugRouteDispatch(
            FaceAssignment assignment,
            ProxyFace face,
            boolean powered,
            boolean rising,
            int strength,
            String origin,
            BlockPos target,
            int proxySlot,
            String outcome
    ) {
        if (level == null || !NavigationTerminalDiagnostics.tracesRouteAction(assignment.actionId())) {
            return;
        }
        try {
            LOGGER.info(
                    "[NavigationTerminal] event=proxy_route_dispatch gameTime={} dimension={} proxy={} proxyId={} face={} target={} action={} high={} rising={} strength={} origin={} proxySlot={} outcome={}",
                    level.getGameTime(), level.dimension().location(), worldPosition, proxyId, face, target,
                    assignment.actionId(), powered, rising, strength, origin, proxySlot, outcome);
        } catch (Throwable ignored) {
            // Diagnostics must not change proxy behavior.
        }
    }

    /**
     * Accepts an entry offset or any group member offset and visits the whole entry. For a group
     * keyed at A with members A, B, C, passing B's offset still visits A, B and C.
     */
    private void forEachControllableInLinkedEntry(
            BlockPos entryOffset,
            BiConsumer<BlockPos, RedstoneControllable> consumer
    ) {
        if (level == null || entryOffset == null) return;
        int idx = indexOfEntryOrGroupMemberOffset(entryOffset);
        if (idx < 0) return;
        forEachControllableInLinkedEntryAt(idx, consumer);
    }

    /**
     * Handles three entry shapes. A loaded swivel mount is asked for each dispatch position's
     * block entity, skipping removed ones. An unloaded mount on the server falls back to the level
     * at the snapshot positions. Direct and group entries resolve block entities at the offsets
     * from the proxy.
     */
    private void forEachControllableInLinkedEntryAt(
            int idx,
            BiConsumer<BlockPos, RedstoneControllable> consumer
    ) {
        if (level == null || idx < 0 || idx >= linkedOffsets.size()) return;
        if (isSwivelMountEntryAt(idx)) {
            BlockPos mountWorld = worldPosition.offset(linkedOffsets.get(idx));
            BlockEntity mountBe = level.getBlockEntity(mountWorld);
            if (mountBe instanceof IFCCSwivelMount mount) {
                List<BlockPos> mountedPositions = swivelMountPositionsForDispatch(idx, mount);
                for (BlockPos mountedPos : mountedPositions) {
                    BlockEntity targetBe = mount.getFCCMountedThrusterBlockEntity(mountedPos);
                    if (targetBe instanceof RedstoneControllable rc && !targetBe.isRemoved()) {
                        consumer.accept(mountedPos, rc);
                    }
                }
            } else if (!level.isClientSide) {
                for (BlockPos mountedPos : swivelMountMemberSnapshots.getOrDefault(
                        linkedOffsets.get(idx), List.of())) {
                    BlockEntity targetBe = level.getBlockEntity(mountedPos);
                    if (targetBe instanceof RedstoneControllable rc && !targetBe.isRemoved()) {
                        consumer.accept(mountedPos, rc);
                    }
                }
            }
            return;
        }
        // An empty member list marks a direct single-block entry.
        List<BlockPos> memberOffsets = groupMemberOffsetsAt(idx);
        if (memberOffsets.isEmpty()) {
            BlockPos targetWorld = worldPosition.offset(linkedOffsets.get(idx));
            BlockEntity targetBe = level.getBlockEntity(targetWorld);
            if (targetBe instanceof RedstoneControllable rc) {
                consumer.accept(targetWorld, rc);
            }
        } else {
            for (BlockPos memberOffset : memberOffsets) {
                BlockPos targetWorld = worldPosition.offset(memberOffset);
                BlockEntity targetBe = level.getBlockEntity(targetWorld);
                if (targetBe instanceof RedstoneControllable rc) {
                    consumer.accept(targetWorld, rc);
                }
            }
        }
    }

    /**
     * Resends each assigned face's current signal with rising false and records it as the previous
     * state, so the next tick does not dispatch the same values again. Channels are then replayed
     * with replay true.
     */
    private void replayAllFaceAssignments(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FlightControlRedstoneProxyBlock.FACING);
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment()) continue;
            SignalState signal = readFaceSignal(level, pos, facing, faces[i]);
            replayRedstoneSignal(assignment, faces[i], signal);
            prevFacePower[i] = signal.powered();
            prevFaceStrength[i] = signal.strength();
        }
        tickChannelInputs(true);
    }

    private void replayRedstoneSignal(FaceAssignment assignment, ProxyFace face, SignalState signal) {
        dispatchRedstoneSignal(assignment, face, signal.powered(), false, signal.strength(), "state_replay");
    }

    /**
     * The order matters. Reannouncing gives each target its slot index, claims are pushed only to
     * targets that report a slot, and the replay then reaches targets that already hold their
     * claims.
     */
    public void restoreLinkedTargetsAfterLoad() {
        if (level == null || level.isClientSide) return;
        reannounceAllIndices(level);
        refreshAllActionClaims(level);
        replayAllFaceAssignments(level, worldPosition, getBlockState());
        finishLinkedTargetRestore();
    }

    /**
     * The blueprint path first validates and claims entries strictly and drops assignments whose
     * action is missing; refresh, replay and finishing then match the ordinary path.
     */
    public void restoreBlueprintLinkedTargetsAfterLoad() {
        if (level == null || level.isClientSide) return;
        claimBlueprintLinkedEntries();
        sanitizeBlueprintFaceAssignments();
        refreshAllActionClaims(level);
        replayAllFaceAssignments(level, worldPosition, getBlockState());
        finishLinkedTargetRestore();
    }

    /**
     * Clears both restore gates. The first completed restore of a freshly generated identity also
     * saves and resyncs so the id reaches disk and clients.
     */
    private void finishLinkedTargetRestore() {
        blueprintLinkedTargetRestoreDeferred = false;
        claimsNeedRefresh = false;
        if (proxyIdNeedsPersistence) {
            proxyIdNeedsPersistence = false;
            setChanged();
            syncToClient();
        }
    }

    /**
     * Withhold blueprint linked-target reconciliation until it is resumed.
     */
    public void deferBlueprintLinkedTargetRestore() {
        blueprintLinkedTargetRestoreDeferred = true;
    }

    public boolean isBlueprintLinkedTargetRestoreDeferred() {
        return blueprintLinkedTargetRestoreDeferred;
    }

    /**
     * Release the blueprint-specific gate and run the ordinary linked-target
     * reconciler on the next tick.
     */
    public void resumeBlueprintLinkedTargetRestore() {
        // No-op unless deferred. Restore is not run here: claimsNeedRefresh and a zero cooldown
        // make the next tick run swivel reconciliation, restoreLinkedTargetsAfterLoad and the
        // purge, the ordinary path rather than the blueprint claim.
        if (!blueprintLinkedTargetRestoreDeferred) return;
        blueprintLinkedTargetRestoreDeferred = false;
        claimsNeedRefresh = true;
        validateCooldown = 0;
    }

    /**
     * Clear authored target and input state that cannot be resolved safely.
     * Signals are not replayed.
     */
    public void discardBlueprintLinkedTargetsFailClosed() {
        if (level == null || level.isClientSide) return;
        // Computed before clearing so the end of the method knows whether to bump the revision or
        // only save and resync.
        boolean configurationChanged = !linkedOffsets.isEmpty()
                || !linkedDescIds.isEmpty()
                || !linkedGroupMemberOffsets.isEmpty()
                || !linkedSwivelMountEntries.isEmpty()
                || !channelInputs.isEmpty()
                || controllerBindings.configured();
        if (!configurationChanged) {
            // Assignments are checked only when no entries, channels or bindings exist, since any
            // of those already counts as a change.
            for (FaceAssignment assignment : allAssignments()) {
                if (assignment.hasAssignment()) {
                    configurationChanged = true;
                    break;
                }
            }
        }

        RuntimeException failure = null;
        // Entries are released from last to first. The first rollback failure is kept and later
        // ones are attached as suppressed, so every entry is attempted.
        for (int index = linkedOffsets.size() - 1; index >= 0; index--) {
            List<RedstoneControllable> targets = controllablesAt(index).targets();
            RuntimeException rollbackFailure = rollbackProxyClaim(targets);
            if (failure == null) failure = rollbackFailure;
            else if (rollbackFailure != null) failure.addSuppressed(rollbackFailure);
        }
        // State is cleared and saved even when a rollback failed; the failure is rethrown only at
        // the end.
        linkedOffsets.clear();
        linkedDescIds.clear();
        linkedGroupMemberOffsets.clear();
        linkedSwivelMountEntries.clear();
        swivelMountMemberSnapshots.clear();
        directTargetSnapshots.clear();
        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = FaceAssignment.EMPTY;
            prevFacePower[i] = false;
            prevFaceStrength[i] = 0;
        }
        channelInputs.clear();
        controllerBindings.clear();
        wirelessInputs.replace(List.of());
        prevChannelStrength = new int[0];
        blueprintLinkedTargetRestoreDeferred = false;
        claimsNeedRefresh = false;
        // A full interval keeps the emptied proxy from running a validation pass on its next tick.
        validateCooldown = VALIDATE_INTERVAL;
        proxyIdNeedsPersistence = false;
        if (configurationChanged) {
            markConfigurationChanged();
        } else {
            setChanged();
            syncToClient();
        }
        if (failure != null) throw failure;
    }

    /**
     * Walks entries in order and advances the index only when an entry is accepted. A removal
     * shifts later entries down and the same index is examined again, so accepted entries get
     * their final one-based slot. An entry is dropped when its structure is malformed or overlaps
     * earlier members, its targets repeat by identity, its type or actions do not match, a target
     * refuses or a slot is not granted.
     */
    private void claimBlueprintLinkedEntries() {
        Set<BlockPos> claimedMembers = new java.util.HashSet<>();
        Set<RedstoneControllable> claimedTargets = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean changed = false;
        int index = 0;
        while (index < linkedOffsets.size()) {
            BlockPos entryOffset = linkedOffsets.get(index);
            List<BlockPos> structuralMembers = structuralMembersAt(index);
            // A null structural list marks a malformed entry and falls through to removal below.
            // An overlap with already accepted members also drops the entry, for example a second
            // entry that repeats the first entry's offset.
            if (structuralMembers != null && Collections.disjoint(claimedMembers, structuralMembers)) {
                ResolvedControllables resolved = controllablesAt(index);
                List<RedstoneControllable> targets = resolved.targets();
                // The resolved swivel positions become the dispatch snapshot, so dispatch uses
                // exactly the members checked here.
                if (isSwivelMountEntryAt(index) && !resolved.positions().isEmpty()) {
                    swivelMountMemberSnapshots.put(entryOffset, List.copyOf(resolved.positions()));
                }
                // Identity matters here: two entries resolving to the same block entity object
                // would give one target two slots from one proxy, so the later entry is dropped.
                if (targets.stream().anyMatch(claimedTargets::contains)) {
                    clearFaceAssignmentsForOffset(entryOffset);
                    removeLinkedEntryAt(index);
                    changed = true;
                    continue;
                }
                boolean accepted = !targets.isEmpty()
                        && isStrictBlueprintEntryTypeValid(index, targets)
                        && controllableActionsMatch(targets)
                        && targets.stream().allMatch(target -> target.acceptsProxy(proxyId, worldPosition));
                if (!accepted) {
                    RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                    clearFaceAssignmentsForOffset(entryOffset);
                    removeLinkedEntryAt(index);
                    changed = true;
                    // Any rollback failure is thrown only after the entry and its assignments are
                    // gone, so the lists stay consistent.
                    if (rollbackFailure != null) throw rollbackFailure;
                    continue;
                }
                try {
                    // Entries before this one are already final, so index + 1 is the one-based
                    // slot number this entry keeps.
                    int linkIndex = index + 1;
                    for (RedstoneControllable target : targets) {
                        target.notifyProxyLink(true, linkIndex, proxyId, worldPosition);
                    }
                } catch (RuntimeException exception) {
                    RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                    if (rollbackFailure != null) exception.addSuppressed(rollbackFailure);
                    throw exception;
                }
                // notifyProxyLink does not report success, so ownership is read back through
                // getProxySlot; any exception rolls the claim back before rethrowing.
                boolean ownsEveryTarget;
                try {
                    ownsEveryTarget = targets.stream()
                            .allMatch(target -> target.getProxySlot(proxyId, worldPosition) > 0);
                } catch (RuntimeException exception) {
                    RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                    if (rollbackFailure != null) exception.addSuppressed(rollbackFailure);
                    throw exception;
                }
                if (!ownsEveryTarget) {
                    RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                    clearFaceAssignmentsForOffset(entryOffset);
                    removeLinkedEntryAt(index);
                    changed = true;
                    if (rollbackFailure != null) throw rollbackFailure;
                    continue;
                }
                // Recorded only after full acceptance, so a rejected entry's positions and targets
                // stay available to later entries.
                claimedMembers.addAll(structuralMembers);
                claimedTargets.addAll(targets);
                index++;
                continue;
            }
            clearFaceAssignmentsForOffset(entryOffset);
            removeLinkedEntryAt(index);
            changed = true;
        }
        if (changed) markConfigurationChanged();
    }

    /**
     * Gives the positions an entry occupies, or null when its shape is invalid. A swivel entry
     * must have no group members and occupies its own offset; a direct entry occupies its own
     * offset. A group needs two or more distinct members with the entry offset first: entry
     * (1,0,0) with members [(1,0,0),(2,0,0)] passes, while [(2,0,0),(1,0,0)] or a repeated member
     * gives null.
     */
    private @Nullable List<BlockPos> structuralMembersAt(int index) {
        BlockPos entryOffset = linkedOffsets.get(index);
        List<BlockPos> groupMembers = groupMemberOffsetsAt(index);
        if (isSwivelMountEntryAt(index)) {
            return groupMembers.isEmpty() ? List.of(entryOffset) : null;
        }
        if (groupMembers.isEmpty()) return List.of(entryOffset);
        if (groupMembers.size() < 2 || !entryOffset.equals(groupMembers.get(0))) return null;
        Set<BlockPos> unique = new java.util.HashSet<>(groupMembers);
        return unique.size() == groupMembers.size() ? List.copyOf(groupMembers) : null;
    }

    /**
     * Deduplicates by List.contains, so a controllable reached twice appears once; positions stay
     * index-aligned with targets.
     */
    private ResolvedControllables controllablesAt(int index) {
        List<RedstoneControllable> targets = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>();
        forEachControllableInLinkedEntryAt(index, (targetWorld, target) -> {
            if (!targets.contains(target)) {
                targets.add(target);
                positions.add(targetWorld.immutable());
            }
        });
        return new ResolvedControllables(List.copyOf(targets), List.copyOf(positions));
    }

    private record ResolvedControllables(
            List<RedstoneControllable> targets,
            List<BlockPos> positions
    ) {
    }

    /**
     * Entries without group members pass. A group passes only when its description id maps to a
     * member class, each member resolved to a distinct target and each target is of that class.
     */
    private boolean isStrictBlueprintEntryTypeValid(int index, List<RedstoneControllable> targets) {
        List<BlockPos> groupMembers = groupMemberOffsetsAt(index);
        if (groupMembers.isEmpty()) return true;
        Class<? extends BlockEntity> expectedMemberClass = groupMemberClassForDesc(linkedDescIds.get(index));
        return expectedMemberClass != null
                && targets.size() == groupMembers.size()
                && targets.stream().allMatch(expectedMemberClass::isInstance);
    }

    /**
     * Fully releases each target: signal contribution removed, link cleared with slot 0, claims
     * emptied, then aggregation replayed. Failures are collected so every target is attempted, and
     * the first is returned with the rest suppressed.
     */
    private @Nullable RuntimeException rollbackProxyClaim(List<RedstoneControllable> targets) {
        RuntimeException failure = null;
        for (RedstoneControllable target : targets) {
            try {
                ProxySignalAggregation.remove(target, proxyId);
                target.notifyProxyLink(false, 0, proxyId, worldPosition);
                target.updateProxyActionClaims(proxyId, worldPosition, Set.of());
                ProxySignalAggregation.replay(target);
            } catch (RuntimeException exception) {
                if (failure == null) failure = exception;
                else failure.addSuppressed(exception);
            }
        }
        return failure;
    }

    /**
     * Drop face, channel and controller assignments whose linked target does
     * not expose the assigned action.
     */
    private void sanitizeBlueprintFaceAssignments() {
        boolean changed = false;
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment()) continue;
            BlockPos entryOffset = assignment.targetOffset();
            int entryIndex = indexOfOffset(entryOffset);
            RedstoneControllable target = entryIndex >= 0
                    ? firstControllableInLinkedEntry(entryOffset) : null;
            RedstoneAction action = target == null ? null : redstoneAction(target, assignment.actionId());
            boolean keep = action != null;
            if (!keep) {
                faceAssignments[i] = FaceAssignment.EMPTY;
                changed = true;
            }
        }
        for (int i = 0; i < channelInputs.size(); i++) {
            ProxyChannelInput input = channelInputs.get(i);
            FaceAssignment assignment = input.assignment();
            if (!assignment.hasAssignment()) continue;
            RedstoneControllable target = linkedOffsets.contains(assignment.targetOffset())
                    ? firstControllableInLinkedEntry(assignment.targetOffset()) : null;
            if (target == null || redstoneAction(target, assignment.actionId()) == null) {
                channelInputs.set(i, new ProxyChannelInput(FaceAssignment.EMPTY, input.frequency()));
                changed = true;
            }
        }
        // remap reports whether any binding changed, which feeds the single revision bump at the
        // end.
        changed |= controllerBindings.remap(value -> value.hasAssignment()
                && controllerAction(value) == null ? FaceAssignment.EMPTY : value);
        if (changed) markConfigurationChanged();
    }

    /**
     * Linear lookup by id over the target's action list; Objects.equals gives null for a null id
     * unless the target lists an action with a null id.
     */
    private static @Nullable RedstoneAction redstoneAction(
            RedstoneControllable target, String actionId
    ) {
        for (RedstoneAction action : target.getRedstoneActions()) {
            if (Objects.equals(action.id(), actionId)) return action;
        }
        return null;
    }

    /** Keep every proxy-persisted relative target reference aligned with a structure rotation. */
    public void rotatePersistentReferences(Rotation rotation) {
        // A null rotation is treated as Rotation.NONE, which leaves every offset as it is.
        Rotation effectiveRotation = rotation != null ? rotation : Rotation.NONE;
        boolean changed = false;
        for (int i = 0; i < linkedOffsets.size(); i++) {
            BlockPos previous = linkedOffsets.get(i);
            BlockPos rotated = RedstoneProxyRotation.rotateRelative(previous, effectiveRotation);
            if (!previous.equals(rotated)) {
                linkedOffsets.set(i, rotated);
                changed = true;
            }
        }
        // Group members are rotated in place, so each group keeps its first member equal to the
        // rotated entry offset, which structuralMembersAt requires.
        for (List<BlockPos> members : linkedGroupMemberOffsets) {
            for (int i = 0; i < members.size(); i++) {
                BlockPos previous = members.get(i);
                BlockPos rotated = RedstoneProxyRotation.rotateRelative(previous, effectiveRotation);
                if (!previous.equals(rotated)) {
                    members.set(i, rotated);
                    changed = true;
                }
            }
        }
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment()) continue;
            BlockPos rotated = RedstoneProxyRotation
                    .rotateRelative(assignment.targetOffset(), effectiveRotation);
            if (!assignment.targetOffset().equals(rotated)) {
                faceAssignments[i] = new FaceAssignment(rotated, assignment.actionId());
                changed = true;
            }
        }
        for (int i = 0; i < channelInputs.size(); i++) {
            ProxyChannelInput input = channelInputs.get(i);
            if (!input.assignment().hasAssignment()) continue;
            BlockPos rotated = RedstoneProxyRotation
                    .rotateRelative(input.assignment().targetOffset(), effectiveRotation);
            if (!rotated.equals(input.assignment().targetOffset())) {
                channelInputs.set(i, new ProxyChannelInput(
                        new FaceAssignment(rotated, input.assignment().actionId()), input.frequency()
                ));
                changed = true;
            }
        }
        changed |= controllerBindings.remap(value -> value.targetOffset() == null
                ? value
                : new FaceAssignment(RedstoneProxyRotation
                        .rotateRelative(value.targetOffset(), effectiveRotation), value.actionId()));
        changed |= controllerBindings.rotateHubs(effectiveRotation);
        // Both snapshot maps are keyed by pre-rotation offsets, so they are cleared. The restore
        // and validation forced on the next tick rebuild them and relink targets at their rotated
        // positions.
        swivelMountMemberSnapshots.clear();
        directTargetSnapshots.clear();
        claimsNeedRefresh = true;
        validateCooldown = 0;
        if (changed) markConfigurationChanged();
    }

    /**
     * Remove linked entries that can be proven dead; entries whose chunks are
     * not loaded are kept.
     */
    private void purgeDestroyedLinks(Level level, BlockPos pos) {
        if (linkedOffsets.isEmpty()) return;
        boolean changed = false;
        for (int i = linkedOffsets.size() - 1; i >= 0; i--) {
            BlockPos offset = linkedOffsets.get(i);
            if (!areLinkedEntryChunksLoaded(level, pos, i)) {
                continue;
            }
            if (!isLinkedEntryAlive(level, pos, i)) {
                notifyLinkedEntryRemoved(i);
                removeLinkedEntryAt(i);
                clearFaceAssignmentsForOffset(offset);
                changed = true;
            }
        }
        if (changed) {
            reannounceAllIndices(level);
            markConfigurationChanged();
        }
    }

    /** Re-announce all linked controllable BEs with current indices after removal/shift. */
    private void reannounceAllIndices(Level level) {
        for (int i = 0; i < linkedOffsets.size(); i++) {
            int linkIndex = i + 1;
            forEachControllableInLinkedEntry(linkedOffsets.get(i), (targetWorld, rc) -> {
                rc.notifyProxyLink(true, linkIndex, proxyId, worldPosition);
            });
        }
    }

    /**
     * Checks only direct entries. The description id follows the live block, so a swapped block
     * type updates its label. directTargetSnapshots compares block entity objects by identity: the
     * same object as last tick is skipped. A new or replaced object must accept the proxy, and is
     * then linked, its unsupported assignments are dropped, claims are pushed and current inputs
     * replayed.
     */
    private void reconcileDirectLinkedEntries(Level level, BlockPos proxyPos, BlockState state) {
        boolean proxyDataChanged = false;
        for (int index = 0; index < linkedOffsets.size(); index++) {
            if (isSwivelMountEntryAt(index) || !groupMemberOffsetsAt(index).isEmpty()) continue;
            BlockPos entryOffset = linkedOffsets.get(index);
            BlockEntity targetBe = level.getBlockEntity(proxyPos.offset(entryOffset));
            // A missing or removed target forgets its snapshot, so a block entity appearing later
            // at that offset is treated as new.
            if (!(targetBe instanceof RedstoneControllable target) || targetBe.isRemoved()) {
                directTargetSnapshots.remove(entryOffset);
                continue;
            }
            String descriptionId = targetBe.getBlockState().getBlock().getDescriptionId();
            if (!Objects.equals(linkedDescIds.get(index), descriptionId)) {
                linkedDescIds.set(index, descriptionId);
                proxyDataChanged = true;
            }
            // put returns the previous value, so one map operation both records and compares the
            // object.
            BlockEntity previousTarget = directTargetSnapshots.put(entryOffset, targetBe);
            if (previousTarget == targetBe) continue;
            // A refusing target is not stored, so acceptance is retried on later ticks.
            if (!target.acceptsProxy(proxyId, worldPosition)) {
                directTargetSnapshots.remove(entryOffset);
                continue;
            }
            target.notifyProxyLink(true, index + 1, proxyId, worldPosition);
            if (clearUnsupportedFaceAssignments(entryOffset, target)) proxyDataChanged = true;
            target.updateProxyActionClaims(proxyId, worldPosition, claimedActionsForEntry(entryOffset));
            ProxySignalAggregation.replay(target);
            replayAssignmentsForControllable(entryOffset, target, level, proxyPos, state);
        }
        if (proxyDataChanged) markConfigurationChanged();
    }

    /**
     * Sets to EMPTY each face, channel and binding assignment that targets exactly this entry with
     * an action id the target does not list; channels keep their frequency. Returns whether
     * anything changed and leaves the revision bump to the caller.
     */
    private boolean clearUnsupportedFaceAssignments(
            BlockPos entryOffset, RedstoneControllable target
    ) {
        Set<String> supportedActions = new java.util.HashSet<>();
        for (RedstoneAction action : target.getRedstoneActions()) supportedActions.add(action.id());
        boolean changed = false;
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (assignment.hasAssignment()
                    && entryOffset.equals(assignment.targetOffset())
                    && !supportedActions.contains(assignment.actionId())) {
                faceAssignments[i] = FaceAssignment.EMPTY;
                changed = true;
            }
        }
        for (int i = 0; i < channelInputs.size(); i++) {
            ProxyChannelInput input = channelInputs.get(i);
            FaceAssignment assignment = input.assignment();
            if (entryOffset.equals(assignment.targetOffset())
                    && !supportedActions.contains(assignment.actionId())) {
                channelInputs.set(i, new ProxyChannelInput(FaceAssignment.EMPTY, input.frequency()));
                changed = true;
            }
        }
        changed |= controllerBindings.remap(value -> entryOffset.equals(value.targetOffset())
                && value.hasAssignment() && !supportedActions.contains(value.actionId())
                ? FaceAssignment.EMPTY : value);
        return changed;
    }

    /**
     * Runs on chunk unload as well as block removal. Bindings and wireless listening stop. Server
     * side, this proxy's signal contributions are withdrawn from all targets and their aggregation
     * replayed. Links and claims are released only when BlockEntityRemovalUtil reports the block
     * itself as being removed.
     */
    @Override
    public void setRemoved() {
        controllerBindings.stop();
        wirelessInputs.disconnect();
        if (level != null && !level.isClientSide) {
            for (BlockPos offset : linkedOffsets) {
                forEachControllableInLinkedEntry(offset, (position, target) -> {
                    ProxySignalAggregation.remove(target, proxyId);
                    ProxySignalAggregation.replay(target);
                });
            }
        }
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this)) notifyTargetsRemoved();
        super.setRemoved();
    }

    /**
     * Full release of every target: contribution removed, link cleared with slot 0, claims emptied
     * and aggregation replayed. Bindings are stopped on both sides, but target changes happen only
     * on the server.
     */
    public void notifyTargetsRemoved() {
        controllerBindings.stop();
        if (level == null || level.isClientSide) return;
        for (BlockPos offset : linkedOffsets) {
            forEachControllableInLinkedEntry(offset, (targetWorld, rc) -> {
                ProxySignalAggregation.remove(rc, proxyId);
                rc.notifyProxyLink(false, 0, proxyId, worldPosition);
                rc.updateProxyActionClaims(proxyId, worldPosition, Set.of());
                ProxySignalAggregation.replay(rc);
            });
        }
    }

    /**
     * Returns true in both branches. Only faces are listed; channels and bindings are not. Targets
     * resolve by exact entry offset: an unknown entry shows "?", a dead one a struck-through red
     * name, a live one a white name.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("goggle.create_flight_control.redstone_proxy.header")
                .withStyle(ChatFormatting.GRAY));

        if (linkedOffsets.isEmpty()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.redstone_proxy.no_linked")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        ProxyFace[] faces = ProxyFace.values();
        boolean anyAssigned = false;

        for (int i = 0; i < faces.length; i++) {
            FaceAssignment a = faceAssignments[i];
            if (!a.hasAssignment()) continue;
            anyAssigned = true;

            int blockIdx = indexOfOffset(a.targetOffset());
            boolean targetAlive = level != null && blockIdx >= 0
                    && isLinkedEntryAlive(level, worldPosition, blockIdx);
            String blockDescId = blockIdx >= 0 ? linkedDescIds.get(blockIdx) : null;
            Component blockName;
            if (blockDescId == null) {
                blockName = Component.literal("?").withStyle(ChatFormatting.DARK_GRAY);
            } else if (!targetAlive) {
                blockName = getLinkedDisplayName(blockIdx).copy()
                        .withStyle(s -> s.withColor(ChatFormatting.DARK_RED)
                                .withStrikethrough(true));
            } else {
                blockName = getLinkedDisplayName(blockIdx).copy().withStyle(ChatFormatting.WHITE);
            }

            // The raw action id in grey is the fallback, used when the target is dead, unloaded or
            // lacks the action.
            Component actionName = Component.literal(a.actionId() != null ? a.actionId() : "?")
                    .withStyle(ChatFormatting.DARK_GRAY);
            if (targetAlive) {
                RedstoneControllable rc = firstControllableInLinkedEntry(a.targetOffset());
                if (rc != null) {
                    for (RedstoneAction action : rc.getRedstoneActions()) {
                        if (action.id().equals(a.actionId())) {
                            // These three block entity types supply their own action names given
                            // this entry's one-based slot; other targets use the action's
                            // translation key.
                            actionName = rc instanceof VelocityCouplerBlockEntity
                                    || rc instanceof AngularVelocityCouplerBlockEntity
                                    || rc instanceof CreativeFlightControlComputerBlockEntity
                                    ? rc.getRedstoneActionDisplayName(action.id(), blockIdx + 1)
                                    : Component.translatable(action.translationKey());
                            actionName = actionName.copy().withStyle(ChatFormatting.AQUA);
                            break;
                        }
                    }
                }
            }

            addGoggleAssignment(tooltip, faces[i], blockName, actionName);
        }

        if (!anyAssigned) {
            tooltip.add(Component.translatable("goggle.create_flight_control.redstone_proxy.no_assignments")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        return true;
    }

    /**
     * Builds "  Face: Block" and the inline "  Face: Block / Action", then measures the rendered
     * inline string. A 40-character inline line is added as is. A longer one becomes the target
     * line plus a four-space indented channel-label line carrying the action.
     */
    private static void addGoggleAssignment(
            List<Component> tooltip,
            ProxyFace face,
            Component blockName,
            Component actionName
    ) {
        MutableComponent targetLine = Component.literal("  ")
                .append(Component.translatable(face.translationKey()).withStyle(face.color))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                .append(blockName);
        MutableComponent inlineLine = targetLine.copy()
                .append(Component.literal(" / ").withStyle(ChatFormatting.DARK_GRAY))
                .append(actionName);

        if (inlineLine.getString().length() <= GOGGLE_INLINE_MAPPING_CHARACTER_LIMIT) {
            tooltip.add(inlineLine);
            return;
        }

        tooltip.add(targetLine);
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.create_flight_control.redstone_proxy.channel")
                        .withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                .append(actionName));
    }

    // =========================================================================
    // Linking
    // =========================================================================

    /**
     * Add a linked block by world position and its descId.
     * @return false if already linked, the link limit is reached, or the target refuses this proxy.
     */
    public boolean linkBlock(BlockPos targetWorld, String descriptionId) {
        // Offsets are stored relative to the proxy so links follow the structure when it moves. A
        // position already used as an entry or group member is rejected.
        BlockPos offset = targetWorld.subtract(worldPosition);
        if (indexOfEntryOrGroupMemberOffset(offset) >= 0) return false;
        if (!canAddLinkedEntry()) return false;
        // Only a controllable block entity is asked to accept. A position without one is still
        // linked with the given description id, and reconcileDirectLinkedEntries links it once a
        // controllable appears.
        if (level != null && !level.isClientSide) {
            net.minecraft.world.level.block.entity.BlockEntity targetBe =
                    level.getBlockEntity(targetWorld);
            if (targetBe instanceof RedstoneControllable rc && !rc.acceptsProxy(proxyId, worldPosition)) {
                return false;
            }
        }
        // The four parallel lists are appended together so index i describes the same entry in
        // each.
        linkedOffsets.add(offset);
        linkedDescIds.add(descriptionId);
        linkedGroupMemberOffsets.add(new ArrayList<>());
        linkedSwivelMountEntries.add(false);
        if (level != null && !level.isClientSide) {
            net.minecraft.world.level.block.entity.BlockEntity targetBe =
                    level.getBlockEntity(targetWorld);
            if (targetBe instanceof RedstoneControllable rc) {
                // The new entry's slot is the list size after adding, which is its one-based
                // position.
                rc.notifyProxyLink(true, linkedOffsets.size(), proxyId, worldPosition);
                // Recording the object here stops reconcileDirectLinkedEntries from relinking and
                // replaying the same target on the next tick.
                directTargetSnapshots.put(offset, targetBe);
            }
        }
        markConfigurationChanged();
        return true;
    }

    /**
     * Link every controllable thruster currently mounted by a Swivel Mount. The
     * Swivel Mount itself occupies one normal proxy slot; its mounted thrusters
     * are controlled dynamically through that UI entry.
     */
    public SwivelMountLinkResult linkSwivelMountedThrusters(BlockPos mountWorld) {
        if (mountWorld == null || level == null || level.isClientSide) {
            return SwivelMountLinkResult.INVALID_MOUNT;
        }
        BlockPos mountOffset = mountWorld.subtract(worldPosition);
        // Only entry offsets are checked, so a mount position that is a group member is not caught
        // here.
        if (indexOfOffset(mountOffset) >= 0) {
            return SwivelMountLinkResult.ALREADY_LINKED;
        }
        if (!canAddLinkedEntry()) {
            return SwivelMountLinkResult.PROXY_LINK_LIMIT_REACHED;
        }
        BlockEntity mountBe = level.getBlockEntity(mountWorld);
        if (!(mountBe instanceof IFCCSwivelMount mount)) {
            return SwivelMountLinkResult.INVALID_MOUNT;
        }
        List<MountedControllable> targets = resolveMountedControllables(mount,
                mount.getFCCMountedThrusters());
        if (targets.isEmpty()) {
            return SwivelMountLinkResult.NO_CONTROLLABLE_THRUSTERS;
        }
        if (!mountedControllableActionsMatch(targets)) {
            return SwivelMountLinkResult.INCOMPATIBLE_ACTIONS;
        }
        // Every thruster must accept before anything is stored, so a refusal leaves the proxy
        // unchanged.
        for (MountedControllable target : targets) {
            if (!target.controllable().acceptsProxy(proxyId, worldPosition)) {
                return SwivelMountLinkResult.PROXY_SLOTS_FULL;
            }
        }

        // A swivel entry is keyed by the mount's offset and has no group members; its thrusters
        // live only in the runtime snapshot.
        linkedOffsets.add(mountOffset);
        linkedDescIds.add(mountedTargetDescriptionId(targets));
        linkedGroupMemberOffsets.add(new ArrayList<>());
        linkedSwivelMountEntries.add(true);
        swivelMountMemberSnapshots.put(mountOffset, targets.stream()
                .map(MountedControllable::mountedPos)
                .toList());
        // All thrusters of the mount share the entry's one-based slot number.
        int linkIndex = linkedOffsets.size();
        for (MountedControllable target : targets) {
            target.controllable().notifyProxyLink(true, linkIndex, proxyId, worldPosition);
        }
        markConfigurationChanged();
        return SwivelMountLinkResult.LINKED;
    }

    /**
     * Links a selected group of vector thrusters as one UI entry. Input is
     * still delivered to every selected thruster independently.
     */
    public boolean linkVectorThrusterGroup(List<BlockPos> memberWorldPositions) {
        return linkControllableGroup(memberWorldPositions,
                SmartVectorThrusterBlockEntity.class, VECTOR_THRUSTER_GROUP_DESC);
    }

    public boolean linkAerodynamicTrailCreatorGroup(List<BlockPos> memberWorldPositions) {
        return linkControllableGroup(memberWorldPositions,
                AerodynamicTrailCreatorBlockEntity.class, AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC);
    }

    /**
     * Null positions are skipped and duplicates collapsed: [A, A, B] gives [A, B], while [A, A]
     * gives one member and fails. One member already linked anywhere fails the whole group. Class,
     * acceptance and action-list checks use server-side block entities; on a client, members stays
     * empty and those checks are skipped. The entry is keyed by the first member's offset.
     */
    private <T extends BlockEntity & RedstoneControllable> boolean linkControllableGroup(
            List<BlockPos> memberWorldPositions, Class<T> memberClass, String descriptionId) {
        if (memberWorldPositions == null || memberWorldPositions.size() < 2) return false;
        if (!canAddLinkedEntry()) return false;

        List<BlockPos> memberOffsets = new ArrayList<>();
        List<T> members = new ArrayList<>();
        for (BlockPos memberWorld : memberWorldPositions) {
            if (memberWorld == null) continue;
            BlockPos memberOffset = memberWorld.subtract(worldPosition);
            if (memberOffsets.contains(memberOffset)) continue;
            if (isLinked(memberWorld)) return false;
            if (level != null && !level.isClientSide) {
                BlockEntity be = level.getBlockEntity(memberWorld);
                if (!memberClass.isInstance(be)) return false;
                T member = memberClass.cast(be);
                if (!member.acceptsProxy(proxyId, worldPosition)) return false;
                members.add(member);
            }
            memberOffsets.add(memberOffset);
        }
        if (memberOffsets.size() < 2) return false;
        // Groups require identical action lists so one face assignment means the same action on
        // every member.
        if (!members.isEmpty() && !controllableActionsMatch(members)) return false;

        BlockPos entryOffset = memberOffsets.get(0);
        linkedOffsets.add(entryOffset);
        linkedDescIds.add(descriptionId);
        linkedGroupMemberOffsets.add(new ArrayList<>(memberOffsets));
        linkedSwivelMountEntries.add(false);
        if (level != null && !level.isClientSide) {
            int linkIndex = linkedOffsets.size();
            for (T member : members) {
                member.notifyProxyLink(true, linkIndex, proxyId, worldPosition);
            }
        }
        markConfigurationChanged();
        return true;
    }

    public boolean unlinkVectorThrusterGroup(List<BlockPos> memberWorldPositions) {
        return unlinkGroup(memberWorldPositions, VECTOR_THRUSTER_GROUP_DESC);
    }

    public boolean unlinkAerodynamicTrailCreatorGroup(List<BlockPos> memberWorldPositions) {
        return unlinkGroup(memberWorldPositions, AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC);
    }

    /**
     * Matches by exact member set and description id. Targets are notified before removal because
     * resolution reads the entry from the lists; survivors are then reannounced with their shifted
     * slots.
     */
    private boolean unlinkGroup(List<BlockPos> memberWorldPositions, String descriptionId) {
        int idx = indexOfGroup(memberWorldPositions, descriptionId);
        if (idx < 0) return false;

        BlockPos entryOffset = linkedOffsets.get(idx);
        notifyLinkedEntryRemoved(idx);
        removeLinkedEntryAt(idx);
        clearFaceAssignmentsForOffset(entryOffset);
        if (level != null && !level.isClientSide) reannounceAllIndices(level);
        markConfigurationChanged();
        return true;
    }

    public boolean hasVectorThrusterGroup(List<BlockPos> memberWorldPositions) {
        return indexOfGroup(memberWorldPositions, VECTOR_THRUSTER_GROUP_DESC) >= 0;
    }

    public boolean hasAerodynamicTrailCreatorGroup(List<BlockPos> memberWorldPositions) {
        return indexOfGroup(memberWorldPositions, AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC) >= 0;
    }

    /**
     * Remove a linked block by world position.
     * @return false if not found
     */
    public boolean unlinkBlock(BlockPos targetWorld) {
        // A group member's position resolves to its whole group, so unlinking one member removes
        // the entire group.
        BlockPos offset = targetWorld.subtract(worldPosition);
        int idx = indexOfEntryOrGroupMemberOffset(offset);
        if (idx < 0) return false;
        BlockPos entryOffset = linkedOffsets.get(idx);
        notifyLinkedEntryRemoved(idx);
        removeLinkedEntryAt(idx);
        clearFaceAssignmentsForOffset(entryOffset);
        if (level != null && !level.isClientSide) reannounceAllIndices(level);
        markConfigurationChanged();
        return true;
    }

    /**
     * Remove a linked entry by its exact entry position without notifying its
     * targets, unlike {@link #unlinkBlock(BlockPos)}.
     */
    public boolean discardBlueprintLinkedEntry(BlockPos entryWorld) {
        // Matches only an exact entry offset and neither reannounces survivors nor notifies
        // targets, so later entries keep their old slot numbers until the next reannounce.
        BlockPos offset = entryWorld.subtract(worldPosition);
        int index = indexOfOffset(offset);
        if (index < 0) return false;

        BlockPos entryOffset = linkedOffsets.get(index);
        removeLinkedEntryAt(index);
        clearFaceAssignmentsForOffset(entryOffset);
        markConfigurationChanged();
        return true;
    }

    public boolean isLinked(BlockPos targetWorld) {
        return indexOfEntryOrGroupMemberOffset(targetWorld.subtract(worldPosition)) >= 0;
    }

    private int indexOfOffset(BlockPos offset) {
        for (int i = 0; i < linkedOffsets.size(); i++) {
            if (linkedOffsets.get(i).equals(offset)) return i;
        }
        return -1;
    }

    /**
     * Entry offsets win over group membership. Swivel entries are excluded from the member search;
     * their mounted positions are never stored as offsets.
     */
    private int indexOfEntryOrGroupMemberOffset(BlockPos offset) {
        int direct = indexOfOffset(offset);
        if (direct >= 0) return direct;
        for (int i = 0; i < linkedGroupMemberOffsets.size(); i++) {
            if (!isSwivelMountEntryAt(i) && groupMemberOffsetsAt(i).contains(offset)) return i;
        }
        return -1;
    }

    /**
     * Builds the distinct requested offsets, needs at least two, and compares them with each
     * same-kind group as sets of equal size, so member order does not matter.
     */
    private int indexOfGroup(List<BlockPos> memberWorldPositions, String descriptionId) {
        if (memberWorldPositions == null || memberWorldPositions.size() < 2) return -1;
        List<BlockPos> wanted = new ArrayList<>();
        for (BlockPos memberWorld : memberWorldPositions) {
            if (memberWorld == null) continue;
            BlockPos offset = memberWorld.subtract(worldPosition);
            if (!wanted.contains(offset)) wanted.add(offset);
        }
        if (wanted.size() < 2) return -1;
        for (int i = 0; i < linkedGroupMemberOffsets.size(); i++) {
            if (isSwivelMountEntryAt(i)) continue;
            if (!Objects.equals(linkedDescIds.get(i), descriptionId)) continue;
            List<BlockPos> existing = groupMemberOffsetsAt(i);
            if (existing.size() == wanted.size()
                    && existing.containsAll(wanted)
                    && wanted.containsAll(existing)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indices and null slots both give an empty immutable list, which callers read as
     * a direct entry.
     */
    private List<BlockPos> groupMemberOffsetsAt(int index) {
        if (index < 0 || index >= linkedGroupMemberOffsets.size()) return List.of();
        List<BlockPos> members = linkedGroupMemberOffsets.get(index);
        return members != null ? members : List.of();
    }

    /**
     * Boolean.TRUE.equals treats a null or missing flag as not a swivel entry.
     */
    private boolean isSwivelMountEntryAt(int index) {
        return index >= 0 && index < linkedSwivelMountEntries.size()
                && Boolean.TRUE.equals(linkedSwivelMountEntries.get(index));
    }

    /**
     * On the server the snapshot is preferred, so only members vetted by reconciliation receive
     * signals. On a client, or before any snapshot exists, the mount's live list is used.
     */
    private List<BlockPos> swivelMountPositionsForDispatch(int index, IFCCSwivelMount mount) {
        BlockPos entryOffset = linkedOffsets.get(index);
        if (level == null || level.isClientSide) return mount.getFCCMountedThrusters();
        List<BlockPos> snapshot = swivelMountMemberSnapshots.get(entryOffset);
        return snapshot != null ? snapshot : mount.getFCCMountedThrusters();
    }

    private record MountedControllable(
            BlockPos mountedPos,
            BlockEntity blockEntity,
            RedstoneControllable controllable
    ) {
    }

    /**
     * Skips null positions, non-controllable or removed block entities, and block entities already
     * seen by identity, so two positions resolving to one object yield one target.
     */
    private static List<MountedControllable> resolveMountedControllables(
            IFCCSwivelMount mount,
            List<BlockPos> mountedPositions
    ) {
        List<MountedControllable> targets = new ArrayList<>();
        Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos mountedPos : mountedPositions) {
            if (mountedPos == null) continue;
            BlockEntity targetBe = mount.getFCCMountedThrusterBlockEntity(mountedPos);
            if (!(targetBe instanceof RedstoneControllable rc)
                    || targetBe.isRemoved()
                    || !seen.add(targetBe)) {
                continue;
            }
            targets.add(new MountedControllable(mountedPos.immutable(), targetBe, rc));
        }
        return targets;
    }

    private static boolean mountedControllableActionsMatch(List<MountedControllable> targets) {
        if (targets.size() < 2) return true;
        List<RedstoneAction> first = targets.get(0).controllable().getRedstoneActions();
        for (int i = 1; i < targets.size(); i++) {
            if (!redstoneActionsMatch(first, targets.get(i).controllable().getRedstoneActions())) {
                return false;
            }
        }
        return true;
    }

    private static String mountedTargetDescriptionId(List<MountedControllable> targets) {
        // Fallback label for an empty target list; real entries always had at least one target
        // when linked.
        if (targets.isEmpty()) return "block.create_flight_control.smart_vector_thruster";
        return targets.get(0).blockEntity().getBlockState().getBlock().getDescriptionId();
    }

    /**
     * For each swivel entry with a loaded mount: takes reference actions from the first
     * still-present previous member, else the first current one, and accepts current members that
     * match them and accept the proxy. Dropped previous members are fully released, newly accepted
     * ones are linked and replayed, and all accepted ones get claims pushed. The snapshot is then
     * replaced: previous [A, B] with current [B, C] releases A and links C.
     */
    private void reconcileSwivelMountEntries(Level level, BlockPos proxyPos, BlockState state) {
        for (int index = 0; index < linkedOffsets.size(); index++) {
            if (!isSwivelMountEntryAt(index)) continue;
            BlockPos entryOffset = linkedOffsets.get(index);
            BlockEntity mountBe = level.getBlockEntity(proxyPos.offset(entryOffset));
            if (!(mountBe instanceof IFCCSwivelMount mount)) continue;

            boolean hadMemberSnapshot = swivelMountMemberSnapshots.containsKey(entryOffset);
            List<BlockPos> previous = swivelMountMemberSnapshots.getOrDefault(entryOffset, List.of());
            List<MountedControllable> current = resolveMountedControllables(mount,
                    mount.getFCCMountedThrusters());
            List<RedstoneAction> referenceActions = null;
            // Taking the reference from previous members keeps the entry's action set stable even
            // if an incompatible thruster is mounted first in the list.
            for (BlockPos previousPos : previous) {
                BlockEntity previousBe = mount.getFCCMountedThrusterBlockEntity(previousPos);
                if (previousBe instanceof RedstoneControllable rc && !previousBe.isRemoved()) {
                    referenceActions = rc.getRedstoneActions();
                    break;
                }
            }
            if (referenceActions == null && !current.isEmpty()) {
                referenceActions = current.get(0).controllable().getRedstoneActions();
            }
            List<MountedControllable> accepted = new ArrayList<>();
            for (MountedControllable target : current) {
                if (referenceActions != null
                        && redstoneActionsMatch(
                                referenceActions,
                                target.controllable().getRedstoneActions()
                        )
                        && target.controllable().acceptsProxy(proxyId, worldPosition)) {
                    accepted.add(target);
                }
            }
            List<BlockPos> acceptedPositions = accepted.stream()
                    .map(MountedControllable::mountedPos)
                    .toList();

            for (BlockPos previousPos : previous) {
                if (acceptedPositions.contains(previousPos)) continue;
                BlockEntity previousBe = mount.getFCCMountedThrusterBlockEntity(previousPos);
                if (previousBe instanceof RedstoneControllable rc && !previousBe.isRemoved()) {
                    ProxySignalAggregation.remove(rc, proxyId);
                    rc.notifyProxyLink(false, 0, proxyId, worldPosition);
                    rc.updateProxyActionClaims(proxyId, worldPosition, Set.of());
                    ProxySignalAggregation.replay(rc);
                }
            }

            Set<String> claims = claimedActionsForEntry(entryOffset);
            for (MountedControllable target : accepted) {
                if (!previous.contains(target.mountedPos())) {
                    target.controllable().notifyProxyLink(true, index + 1, proxyId, worldPosition);
                    replayAssignmentsForControllable(
                            entryOffset,
                            target.controllable(),
                            level,
                            proxyPos,
                            state
                    );
                }
                target.controllable().updateProxyActionClaims(proxyId, worldPosition, claims);
                ProxySignalAggregation.replay(target.controllable());
            }

            // The first reconcile after load has no snapshot, so it does not count as a member
            // change and does not bump the revision.
            boolean membersChanged = hadMemberSnapshot && !previous.equals(acceptedPositions);
            swivelMountMemberSnapshots.put(entryOffset, List.copyOf(acceptedPositions));
            String descriptionId = mountedTargetDescriptionId(accepted);
            // An empty accepted list keeps the old label rather than falling back to the generic
            // thruster id.
            boolean descriptionChanged = !accepted.isEmpty()
                    && !Objects.equals(linkedDescIds.get(index), descriptionId);
            if (descriptionChanged) {
                linkedDescIds.set(index, descriptionId);
            }
            if (membersChanged || descriptionChanged) {
                markConfigurationChanged();
            }
        }
    }

    /**
     * Collects action ids from all assignments that name exactly this entry offset, skipping null
     * or empty ids.
     */
    private Set<String> claimedActionsForEntry(BlockPos entryOffset) {
        Set<String> claims = new HashSet<>();
        for (FaceAssignment assignment : allAssignments()) {
            if (assignment.hasAssignment()
                    && entryOffset.equals(assignment.targetOffset())
                    && assignment.actionId() != null
                    && !assignment.actionId().isEmpty()) {
                claims.add(assignment.actionId());
            }
        }
        return claims;
    }

    /**
     * Sends current inputs to one newly linked target only, using apply directly with rising
     * false. Faces use source i and channels the face count plus i, the same ids as live dispatch.
     * Nothing is sent unless the target reports a slot.
     */
    private void replayAssignmentsForControllable(
            BlockPos entryOffset,
            RedstoneControllable target,
            Level level,
            BlockPos proxyPos,
            BlockState state
    ) {
        int proxySlot = target.getProxySlot(proxyId, worldPosition);
        if (proxySlot <= 0) {
            return;
        }
        Direction facing = state.getValue(FlightControlRedstoneProxyBlock.FACING);
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment() || !entryOffset.equals(assignment.targetOffset())) continue;
            SignalState signal = readFaceSignal(level, proxyPos, facing, faces[i]);
            debugRouteDispatch(assignment, faces[i], signal.powered(), false, signal.strength(),
                    "target_replay", proxyPos.offset(entryOffset), proxySlot, "dispatching");
            ProxySignalAggregation.apply(
                    target,
                    assignment.actionId(),
                    proxyId,
                    i,
                    signal.strength(),
                    false
            );
        }
        // Wireless is ticked first so the channel strengths replayed below are current.
        if (level instanceof ServerLevel serverLevel) {
            wirelessInputs.tick(serverLevel, proxyPos);
        }
        for (int i = 0; i < channelInputs.size(); i++) {
            FaceAssignment assignment = channelInputs.get(i).assignment();
            if (assignment.hasAssignment() && entryOffset.equals(assignment.targetOffset())) {
                ProxySignalAggregation.apply(
                        target,
                        assignment.actionId(),
                        proxyId,
                        ProxyFace.values().length + i,
                        wirelessInputs.strength(i, () -> 0),
                        false
                );
            }
        }
    }

    /**
     * True only for a direct entry offset that carries group members; swivel entries are not
     * groups.
     */
    public boolean isLinkedGroup(BlockPos entryOffset) {
        int idx = indexOfOffset(entryOffset);
        return idx >= 0 && !isSwivelMountEntryAt(idx) && !groupMemberOffsetsAt(idx).isEmpty();
    }

    public List<BlockPos> getLinkedGroupMemberOffsets(BlockPos entryOffset) {
        int idx = indexOfOffset(entryOffset);
        if (idx < 0) return List.of();
        // The view reflects later edits to the stored members until the entry is removed.
        return Collections.unmodifiableList(groupMemberOffsetsAt(idx));
    }

    /** Return one representative RC from a linked entry, or null if none is currently loadable. */
    public @Nullable RedstoneControllable firstControllableInLinkedEntry(BlockPos entryOffset) {
        if (level == null || entryOffset == null) return null;
        // Keeps the first controllable visited; order follows the swivel dispatch list or the
        // stored group member order.
        RedstoneControllable[] result = new RedstoneControllable[1];
        forEachControllableInLinkedEntry(entryOffset, (targetWorld, rc) -> {
            if (result[0] == null) result[0] = rc;
        });
        return result[0];
    }

    public Set<String> getClaimedActionsForLinkedEntry(BlockPos entryOffset) {
        Set<String> claims = new HashSet<>();
        // The union includes claims from every proxy on the entry's targets, this one included.
        forEachControllableInLinkedEntry(entryOffset,
                (targetWorld, rc) -> claims.addAll(rc.getProxyClaimedActions()));
        return claims;
    }

    /** Same as {@link #getClaimedActionsForLinkedEntry(BlockPos)}, excluding claims of this proxy at the given position. */
    public Set<String> getClaimedActionsForLinkedEntryExcludingProxy(BlockPos entryOffset,
            @Nullable BlockPos excludedProxyPos) {
        // Uses this proxy's own id, so only claims matching both this identity and the given
        // position are excluded.
        return getClaimedActionsForLinkedEntryExcludingProxy(
                entryOffset, proxyId, excludedProxyPos);
    }

    /** Same, excluding claims owned by the given proxy identity and position. */
    public Set<String> getClaimedActionsForLinkedEntryExcludingProxy(BlockPos entryOffset,
            @Nullable UUID excludedProxyId, @Nullable BlockPos excludedProxyPos) {
        Set<String> claims = new HashSet<>();
        forEachControllableInLinkedEntry(entryOffset,
                (targetWorld, rc) -> claims.addAll(rc.getProxyClaimedActionsExcluding(
                        excludedProxyId, excludedProxyPos)));
        return claims;
    }

    /**
     * Checks the entry offset and each group member; swivel mounted thrusters are not checked
     * here.
     */
    private boolean areLinkedEntryChunksLoaded(Level level, BlockPos proxyPos, int index) {
        if (!level.hasChunkAt(proxyPos.offset(linkedOffsets.get(index)))) return false;
        for (BlockPos member : groupMemberOffsetsAt(index)) {
            if (!level.hasChunkAt(proxyPos.offset(member))) return false;
        }
        return true;
    }

    /**
     * A swivel mount entry needs every mounted member present, a single entry
     * must still accept this proxy, and every group member must be a
     * controllable of the group's block entity class.
     */
    private boolean isLinkedEntryAlive(Level level, BlockPos proxyPos, int index) {
        // A swivel entry with no dispatch positions counts as dead, so a mount with all thrusters
        // gone is purged on the next validation.
        if (isSwivelMountEntryAt(index)) {
            BlockEntity mountBe = level.getBlockEntity(proxyPos.offset(linkedOffsets.get(index)));
            if (!(mountBe instanceof IFCCSwivelMount mount)) return false;
            List<BlockPos> mountedPositions = swivelMountPositionsForDispatch(index, mount);
            if (mountedPositions.isEmpty()) return false;
            for (BlockPos mountedPos : mountedPositions) {
                BlockEntity targetBe = mount.getFCCMountedThrusterBlockEntity(mountedPos);
                if (!(targetBe instanceof RedstoneControllable) || targetBe.isRemoved()) {
                    return false;
                }
            }
            return true;
        }
        List<BlockPos> members = groupMemberOffsetsAt(index);
        if (members.isEmpty()) {
            BlockEntity be = level.getBlockEntity(proxyPos.offset(linkedOffsets.get(index)));
            return be instanceof RedstoneControllable rc
                    && !be.isRemoved()
                    && rc.acceptsProxy(proxyId, worldPosition);
        }
        // For a description id with no known member class, members need only be controllable.
        // Group members are not asked to accept the proxy here.
        Class<? extends BlockEntity> expectedMemberClass = groupMemberClassForDesc(linkedDescIds.get(index));
        for (BlockPos memberOffset : members) {
            BlockEntity be = level.getBlockEntity(proxyPos.offset(memberOffset));
            if (!(be instanceof RedstoneControllable) ||
                    expectedMemberClass != null && !expectedMemberClass.isInstance(be)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a group description id to the block entity class its members must have, or null for any
     * other id.
     */
    private static @Nullable Class<? extends BlockEntity> groupMemberClassForDesc(String descriptionId) {
        if (VECTOR_THRUSTER_GROUP_DESC.equals(descriptionId)) {
            return SmartVectorThrusterBlockEntity.class;
        }
        if (AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC.equals(descriptionId)) {
            return AerodynamicTrailCreatorBlockEntity.class;
        }
        return null;
    }

    /**
     * Must run before removeLinkedEntryAt, since targets are resolved through the entry still
     * being in the lists.
     */
    private void notifyLinkedEntryRemoved(int index) {
        if (level == null || level.isClientSide) return;
        forEachControllableInLinkedEntry(linkedOffsets.get(index), (targetWorld, rc) -> {
            ProxySignalAggregation.remove(rc, proxyId);
            rc.notifyProxyLink(false, 0, proxyId, worldPosition);
            rc.updateProxyActionClaims(proxyId, worldPosition, Set.of());
            ProxySignalAggregation.replay(rc);
        });
    }

    /**
     * Guards on the two later lists tolerate them being shorter than linkedOffsets. Snapshots are
     * keyed by offset, so they are dropped too.
     */
    private void removeLinkedEntryAt(int index) {
        BlockPos removedOffset = linkedOffsets.get(index);
        linkedOffsets.remove(index);
        linkedDescIds.remove(index);
        if (index < linkedGroupMemberOffsets.size()) {
            linkedGroupMemberOffsets.remove(index);
        }
        if (index < linkedSwivelMountEntries.size()) {
            linkedSwivelMountEntries.remove(index);
        }
        swivelMountMemberSnapshots.remove(removedOffset);
        directTargetSnapshots.remove(removedOffset);
    }

    /**
     * Matches the exact entry offset. Channels keep their frequency, and the binding remap result
     * is ignored because callers bump the revision themselves.
     */
    private void clearFaceAssignmentsForOffset(BlockPos entryOffset) {
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment a = faceAssignments[i];
            if (a.hasAssignment() && entryOffset.equals(a.targetOffset())) {
                faceAssignments[i] = FaceAssignment.EMPTY;
            }
        }
        for (int i = 0; i < channelInputs.size(); i++) {
            ProxyChannelInput input = channelInputs.get(i);
            if (entryOffset.equals(input.assignment().targetOffset())) {
                channelInputs.set(i, new ProxyChannelInput(FaceAssignment.EMPTY, input.frequency()));
            }
        }
        controllerBindings.remap(value -> entryOffset.equals(value.targetOffset())
                ? FaceAssignment.EMPTY : value);
    }

    /**
     * Fewer than two members match trivially; otherwise every member is compared with the first.
     */
    private static boolean controllableActionsMatch(List<? extends RedstoneControllable> members) {
        if (members.size() < 2) return true;
        List<RedstoneAction> first = members.get(0).getRedstoneActions();
        for (int i = 1; i < members.size(); i++) {
            if (!redstoneActionsMatch(first, members.get(i).getRedstoneActions())) return false;
        }
        return true;
    }

    /**
     * Order-sensitive: lists must have the same length and, position by position, the same id,
     * signal type and repeatable flag, so [a, b] and [b, a] do not match.
     */
    private static boolean redstoneActionsMatch(List<RedstoneAction> a, List<RedstoneAction> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            RedstoneAction left = a.get(i);
            RedstoneAction right = b.get(i);
            if (!Objects.equals(left.id(), right.id())
                    || left.signalType() != right.signalType()
                    || left.repeatable() != right.repeatable()) {
                return false;
            }
        }
        return true;
    }

    // =========================================================================
    // Face assignments
    // =========================================================================

    public void setFaceAssignment(ProxyFace face, FaceAssignment assignment) {
        // A clone keeps the live array untouched, so setInputConfiguration can compare the request
        // with the current state.
        FaceAssignment[] assignments = faceAssignments.clone();
        assignments[face.ordinal()] = assignment;
        setInputConfiguration(assignments, getChannelInputs());
    }

    public void setInputConfiguration(
            FaceAssignment[] assignments,
            List<ProxyChannelInput> channels
    ) {
        setInputConfiguration(assignments, channels, controllerBindings.bindings());
    }

    /**
     * Rejects a face array of the wrong length or more than 256 channels or bindings. Null faces
     * become EMPTY, and the call returns early when nothing differs. Otherwise bindings are
     * replaced, this proxy's contributions are withdrawn from linked targets and the new inputs
     * installed. On the server the replay is staged and claims refreshed.
     */
    public void setInputConfiguration(
            FaceAssignment[] assignments,
            List<ProxyChannelInput> channels,
            List<ProxyControllerBinding> bindings
    ) {
        if (assignments.length != faceAssignments.length || channels.size() > 256
                || bindings.size() > 256) {
            throw new IllegalArgumentException("Invalid proxy input count");
        }
        FaceAssignment[] normalized = java.util.Arrays.stream(assignments)
                .map(value -> value == null ? FaceAssignment.EMPTY : value)
                .toArray(FaceAssignment[]::new);
        // A different channel count is a change by itself; otherwise channels are compared
        // pairwise with sameConfiguration.
        boolean changed = !java.util.Arrays.equals(faceAssignments, normalized)
                || channels.size() != channelInputs.size();
        for (int i = 0; i < Math.min(channels.size(), channelInputs.size()); i++) {
            changed |= !channelInputs.get(i).sameConfiguration(channels.get(i));
        }
        changed |= !controllerBindings.bindings().equals(bindings);
        if (!changed) return;

        controllerBindings.stop();
        controllerBindings.replace(bindings);

        boolean server = level != null && !level.isClientSide;
        // Withdrawal comes before the new assignments so a face that no longer targets an entry
        // leaves no stale contribution there.
        if (server) linkedOffsets.forEach(offset -> forEachControllableInLinkedEntry(
                offset, (position, target) -> ProxySignalAggregation.remove(target, proxyId)));
        System.arraycopy(normalized, 0, faceAssignments, 0, faceAssignments.length);
        channelInputs.clear();
        channelInputs.addAll(channels);
        wirelessInputs.replace(channels.stream().map(ProxyChannelInput::frequency).toList());
        prevChannelStrength = new int[channels.size()];
        markConfigurationChanged();
        if (server) {
            if (level instanceof ServerLevel serverLevel) {
                wirelessInputs.tick(serverLevel, worldPosition);
            }
            // Replay stages signals; the flag is cleared in finally so an exception cannot leave
            // later dispatches staging. refreshAllActionClaims then replays aggregation on each
            // claimed target.
            stagingConfiguration = true;
            try {
                replayAllFaceAssignments(level, worldPosition, getBlockState());
            } finally {
                stagingConfiguration = false;
            }
            refreshAllActionClaims(level);
        }
    }

    public void setAllFaceAssignments(FaceAssignment[] assignments) {
        setInputConfiguration(assignments, getChannelInputs());
    }

    /**
     * Pushes this proxy's claimed action ids to every linked target it holds a proxy slot on.
     */
    private void refreshAllActionClaims(Level level) {
        Map<BlockPos, Set<String>> claimsByOffset = new HashMap<>();
        for (FaceAssignment a : allAssignments()) {
            if (!a.hasAssignment() || a.actionId() == null || a.actionId().isEmpty()) continue;
            claimsByOffset.computeIfAbsent(a.targetOffset(), k -> new HashSet<>()).add(a.actionId());
        }
        for (int index = 0; index < linkedOffsets.size(); index++) {
            BlockPos offset = linkedOffsets.get(index);
            Set<String> claimed = claimsByOffset.getOrDefault(offset, Set.of());
            forEachControllableInLinkedEntryAt(index, (targetWorld, rc) -> {
                if (rc.getProxySlot(proxyId, worldPosition) > 0) {
                    rc.updateProxyActionClaims(proxyId, worldPosition, claimed);
                    ProxySignalAggregation.replay(rc);
                }
            });
        }
    }

    // =========================================================================
    // Getters
    // =========================================================================

    public List<BlockPos> getLinkedOffsets() { return Collections.unmodifiableList(linkedOffsets); }
    public List<String> getLinkedDescIds() { return Collections.unmodifiableList(linkedDescIds); }

    public Component getLinkedDisplayName(int index) {
        // An out-of-range index yields "?"; swivel entries wrap the thruster name in the swivel
        // translation.
        if (index < 0 || index >= linkedDescIds.size()) return Component.literal("?");
        Component targetName = Component.translatable(linkedDescIds.get(index));
        return isSwivelMountEntryAt(index)
                ? Component.translatable(SWIVEL_MOUNTED_THRUSTER_DESC, targetName)
                : targetName;
    }

    /**
     * The outer list is a new list of unmodifiable views, and the views reflect later changes to
     * each member list.
     */
    public List<List<BlockPos>> getLinkedGroupMemberOffsets() {
        List<List<BlockPos>> copy = new ArrayList<>();
        for (List<BlockPos> members : linkedGroupMemberOffsets) {
            copy.add(Collections.unmodifiableList(members));
        }
        return Collections.unmodifiableList(copy);
    }

    public boolean isSwivelMountEntry(int index) {
        return index >= 0 && index < linkedOffsets.size() && isSwivelMountEntryAt(index);
    }

    public FaceAssignment getFaceAssignment(ProxyFace face) {
        return faceAssignments[face.ordinal()];
    }

    // =========================================================================
    // Sync
    // =========================================================================

    public void syncToClient() {
        // The same state is passed as old and new so clients receive the block entity update
        // packet without a block change.
        if (level instanceof ServerLevel sl) {
            sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * One place for every configuration edit: bump the revision, mark for saving and resync
     * clients.
     */
    private void markConfigurationChanged() {
        configRevision++;
        setChanged();
        syncToClient();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Writes the same data as saving, so clients see proxy id, revision, links and assignments
        // for the menu and goggles.
        CompoundTag tag = new CompoundTag();
        writeData(tag, registries);
        return tag;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeData(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readData(tag, registries);
    }

    /**
     * Layout: linked entries store offsets as ox, oy and oz plus desc, with swivelMount only when
     * true and groupMembers only when non-empty. Face assignments are written once per face, keyed
     * by serialized name, with hasAssign false when empty.
     */
    private void writeData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putUUID(TAG_PROXY_ID, proxyId);
        tag.putLong(TAG_CONFIG_REVISION, configRevision);

        ListTag channels = new ListTag();
        channelInputs.forEach(input -> channels.add(input.save(registries)));
        tag.put("ChannelInputs", channels);
        controllerBindings.save(tag);

        // Linked blocks: list of {ox, oy, oz, desc} — desc is the description id
        ListTag linkedList = new ListTag();
        for (int i = 0; i < linkedOffsets.size(); i++) {
            CompoundTag entry = new CompoundTag();
            BlockPos off = linkedOffsets.get(i);
            entry.putInt("ox", off.getX());
            entry.putInt("oy", off.getY());
            entry.putInt("oz", off.getZ());
            entry.putString("desc", linkedDescIds.get(i));
            if (isSwivelMountEntryAt(i)) {
                entry.putBoolean("swivelMount", true);
            }
            List<BlockPos> groupMembers = groupMemberOffsetsAt(i);
            if (!groupMembers.isEmpty()) {
                ListTag memberList = new ListTag();
                for (BlockPos memberOffset : groupMembers) {
                    CompoundTag memberTag = new CompoundTag();
                    memberTag.putInt("ox", memberOffset.getX());
                    memberTag.putInt("oy", memberOffset.getY());
                    memberTag.putInt("oz", memberOffset.getZ());
                    memberList.add(memberTag);
                }
                entry.put("groupMembers", memberList);
            }
            linkedList.add(entry);
        }
        tag.put("linkedBlocks", linkedList);

        // Face assignments: one entry per ProxyFace, index == ProxyFace.ordinal()
        ListTag assignList = new ListTag();
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            CompoundTag entry = new CompoundTag();
            entry.putString("face", faces[i].serializedName);
            FaceAssignment a = faceAssignments[i];
            if (a.hasAssignment()) {
                entry.putBoolean("hasAssign", true);
                BlockPos off = a.targetOffset();
                entry.putInt("tx", off.getX());
                entry.putInt("ty", off.getY());
                entry.putInt("tz", off.getZ());
                entry.putString("actionId", a.actionId());
            } else {
                entry.putBoolean("hasAssign", false);
            }
            assignList.add(entry);
        }
        tag.put("faceAssignments", assignList);
    }

    private void readData(CompoundTag tag, HolderLookup.Provider registries) {
        // Bindings and wireless listening are stopped before fields are overwritten, so nothing
        // runs against half-loaded state.
        controllerBindings.stop();
        wirelessInputs.disconnect();
        if (tag.hasUUID(TAG_PROXY_ID)) {
            proxyId = tag.getUUID(TAG_PROXY_ID);
            proxyIdNeedsPersistence = false;
            // A missing or non-numeric revision reads as 0.
            configRevision = tag.contains(TAG_CONFIG_REVISION, Tag.TAG_ANY_NUMERIC)
                    ? tag.getLong(TAG_CONFIG_REVISION) : 0L;
        } else {
            // Data without a stored id keeps the freshly generated identity, which still needs saving.
            proxyIdNeedsPersistence = true;
            configRevision = 0L;
        }

        linkedOffsets.clear();
        linkedDescIds.clear();
        linkedGroupMemberOffsets.clear();
        linkedSwivelMountEntries.clear();
        swivelMountMemberSnapshots.clear();
        directTargetSnapshots.clear();
        if (tag.contains("linkedBlocks", Tag.TAG_LIST)) {
            ListTag linkedList = tag.getList("linkedBlocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < linkedList.size(); i++) {
                CompoundTag entry = linkedList.getCompound(i);
                linkedOffsets.add(new BlockPos(entry.getInt("ox"), entry.getInt("oy"), entry.getInt("oz")));
                linkedDescIds.add(entry.getString("desc"));
                // A missing flag reads as false, giving a normal entry.
                linkedSwivelMountEntries.add(entry.getBoolean("swivelMount"));
                List<BlockPos> groupMembers = new ArrayList<>();
                if (entry.contains("groupMembers", Tag.TAG_LIST)) {
                    ListTag memberList = entry.getList("groupMembers", Tag.TAG_COMPOUND);
                    for (int mi = 0; mi < memberList.size(); mi++) {
                        CompoundTag memberTag = memberList.getCompound(mi);
                        groupMembers.add(new BlockPos(
                                memberTag.getInt("ox"),
                                memberTag.getInt("oy"),
                                memberTag.getInt("oz")));
                    }
                }
                linkedGroupMemberOffsets.add(groupMembers);
            }
        }
        // Faces are reset first so a face absent from the list stays EMPTY.
        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = FaceAssignment.EMPTY;
        }
        if (tag.contains("faceAssignments", Tag.TAG_LIST)) {
            ListTag assignList = tag.getList("faceAssignments", Tag.TAG_COMPOUND);
            for (int i = 0; i < assignList.size(); i++) {
                CompoundTag entry = assignList.getCompound(i);
                ProxyFace face = ProxyFace.fromSerializedName(entry.getString("face"));
                if (entry.getBoolean("hasAssign")) {
                    faceAssignments[face.ordinal()] = new FaceAssignment(
                            new BlockPos(entry.getInt("tx"), entry.getInt("ty"), entry.getInt("tz")),
                            entry.getString("actionId"));
                }
            }
        }
        channelInputs.clear();
        if (tag.contains("ChannelInputs", Tag.TAG_LIST)) {
            ListTag channels = tag.getList("ChannelInputs", Tag.TAG_COMPOUND);
            for (int i = 0; i < channels.size(); i++) {
                channelInputs.add(ProxyChannelInput.load(channels.getCompound(i), registries));
            }
        } else for (ProxyFace face : ProxyFace.values()) {
            WirelessRedstoneFrequency frequency = WirelessRedstoneFrequency.load(
                    tag.getCompound("WirelessInputs").getCompound(face.serializedName), registries
            );
            if (!frequency.configured()) continue;
            channelInputs.add(new ProxyChannelInput(faceAssignments[face.ordinal()], frequency));
            faceAssignments[face.ordinal()] = FaceAssignment.EMPTY;
        }
        controllerBindings.load(tag);
        // Wireless frequencies and previous strengths are rebuilt after channels are final, so all
        // three stay index-aligned.
        wirelessInputs.replace(channelInputs.stream().map(ProxyChannelInput::frequency).toList());
        prevChannelStrength = new int[channelInputs.size()];
        Arrays.fill(prevFacePower, false);
        Arrays.fill(prevFaceStrength, 0);
        // Previous signals were reset above, and the next server tick relinks, reclaims and
        // replays from live inputs.
        claimsNeedRefresh = true;
    }
}
