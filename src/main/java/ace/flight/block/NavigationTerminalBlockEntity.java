/*
 * Server-side state machine for one navigation terminal block, plus its client display state. Each
 * server tick runs a fixed order of steps. It first reconciles long-signal channel registration
 * and the control-network snapshot of the linked computer. It then applies the enable state,
 * advances the navigation task, and refreshes redstone outputs, goggle telemetry and the block's
 * animation. A task binds to the profile slot's generation and fingerprint and holds a command
 * lease on the linked computer. Each tick it resolves route inputs, steps a direct fly-to planner
 * or a route follower, and publishes a command bundle. Every change in phase goes through
 * publishTaskState, which bumps the task revision that editor actions must quote back.
 * Configuration edits are guarded by configRevision in the same way.
 */
package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableChannelRequest;
import ace.flight.compat.afn.AfnVariableRemoteState;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.compat.firecontrol.FireControlMapCompat;
import ace.flight.navigation.FixedWingReferenceUnavailableException;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationAfnStartupPolicy;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationControllerSnapshot;
import ace.flight.navigation.NavigationDirectFlyToPlanner;
import ace.flight.navigation.NavigationFcMapRouteResolver;
import ace.flight.navigation.NavigationForwardReferenceSnapshot;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationLandingResume;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationOrbitResume;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationPlanRequirements;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationProgressObservation;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteCommandFactory;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteRequirements;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationSelfRouteResolver;
import ace.flight.navigation.NavigationTaskAction;
import ace.flight.navigation.NavigationTaskActionResult;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalAfnAutoEnablePolicy;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationTerminalEnablement;
import ace.flight.navigation.NavigationTerminalProfileCompatibility;
import ace.flight.navigation.NavigationTerminalVisuals;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.navigation.redstone.NavigationRedstoneSignals;
import ace.flight.observation.NavigationTerminalObservations;
import ace.flight.observation.ObservableSchema;
import ace.flight.observation.ObservableSource;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Also serves as the terminal's menu provider, redstone action target, goggle tooltip source and
 * observation source. It takes part in the computer's wrench loop only as a contributor that adds
 * no force.
 */
public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity
        implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maximum age of a vehicle snapshot, measured against System.nanoTime(), for it to count as
     * usable. That is 750 ms. An older sample blocks a task with VEHICLE_STATE_STALE, and
     * refreshCompletedProgress skips it.
     */
    private static final long VEHICLE_STATE_MAX_AGE_NANOS = 750_000_000L;
    /**
     * Minimum spacing, in game ticks, between unforced control_sample log lines.
     * shouldLogControlSample enforces it, and a new task, a new waypoint or an arrival or capture
     * change bypasses it.
     */
    private static final long DEBUG_LOG_INTERVAL_TICKS = 20L;
    /**
     * Drives the terminal's own redstone outputs. It is reset on start, when no task is executing,
     * and on invalidate, destroy, chunk unload and removal, so no output outlives the task that
     * produced it.
     */
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();

    public NavigationRedstoneOutput redstoneOutput() { return redstoneOutput; }
    /**
     * Cleared at the start of every server tick. It becomes true only when a task step or the
     * completed-state observation produced a progress sample in that same tick, and
     * tickRedstoneOutput reports progress only while it is set.
     */
    private boolean redstoneProgressAvailable;
    /**
     * The routeComplete flag of the latest route follower output. tickRedstoneOutput treats it
     * like a COMPLETED phase when reporting completion.
     */
    private boolean redstoneRouteComplete;
    /**
     * Accumulates waypoint index, distance and reached state for the goggle tooltip, the redstone
     * percent and the block's progress property. It is reset whenever a task starts, a route
     * selection is applied or a server load happens.
     */
    private final NavigationGoggleTelemetry.Progress goggleProgress = new NavigationGoggleTelemetry.Progress();
    /**
     * Records the fingerprint and end behaviour of the last route that reached COMPLETED or
     * HOLDING. It is saved to disk only, so that after a reload the terminal can show the
     * completion again or resume holding instead of flying the route from the start.
     */
    private NavigationCompletionCheckpoint completionCheckpoint;
    /**
     * Set on a server load that read a checkpoint. The first call to restoreCompletionAfterLoad,
     * which happens in the next tick or on the next slot change, consumes it exactly once. While
     * it is set, clearProfileBinding keeps the checkpoint.
     */
    private boolean restoreCompletionPending;
    /**
     * Set by an automatic start whose checkpoint still matches the slot and whose end behaviour
     * keeps control. startRouteTask then puts the new follower straight into its final hold and
     * clears the flag.
     */
    private boolean resumeHoldingAfterLoad;
    private static final String TAG_GOGGLE_TELEMETRY = "navigationGoggleTelemetry";
    /**
     * Minimum ticks between goggle syncs whose telemetry keeps the same context. Context changes
     * and immediate refreshes are sent at once.
     */
    private static final long GOGGLE_SYNC_INTERVAL_TICKS = 5L;

    /**
     * On the server this is the latest captured telemetry, written into client packets. On the
     * client it is what the last packet carried, and the tooltip reads it.
     */
    private NavigationGoggleTelemetry goggleTelemetry = NavigationGoggleTelemetry.empty();
    @Nullable
    private NavigationGoggleTelemetry lastSyncedGoggleTelemetry;
    /**
     * Long.MIN_VALUE means no sync has happened yet, so the throttle in refreshGoggleTelemetry
     * cannot hold back the first one.
     */
    private long lastGoggleSyncGameTime = Long.MIN_VALUE;

    private static final String TAG_VISUAL_TARGET = "navigationVisualTarget";
    /**
     * On the server this is the world point the vehicle is currently steering to, cleared whenever
     * the terminal stops working. On the client it is the point decoded from the last packet.
     */
    @Nullable private Vector3d visualTargetWorld;
    @Nullable private Vector3d lastSyncedVisualTarget;
    private boolean lastVisualWorking;
    /**
     * Client-side copy of the working flag received in packets. getVisualTargetWorld exposes a
     * target only while it is true.
     */
    private boolean clientVisualWorking;
    /**
     * Game time at which the terminal last switched to working. Animation frames are counted from
     * it.
     */
    private long visualStartedAt;
    private long lastVisualSyncGameTime = Long.MIN_VALUE;
    /**
     * Spacing, in game ticks, of automatic restart attempts for a BLOCKED task with a valid
     * profile.
     */
    private static final long AUTO_RETRY_INTERVAL_TICKS = 20L;
    private static final String TAG_DEFAULT_ENABLED = "navigationTerminalDefaultEnabled";
    private static final String TAG_MASTER_SWITCH_HIGH = "navigationTerminalMasterSwitchHigh";
    private static final String TAG_CONFIG_REVISION = "navigationTerminalConfigRevision";
    private static final String TAG_AFN_REMOTE_DEVICE_ID = "navigationAfnRemoteDeviceId";
    private static final String TAG_AFN_REMOTE_OWNER_GENERATION =
            "navigationAfnRemoteOwnerGeneration";
    private static final String TAG_AFN_INFINITE_CHANNELS =
            "navigationAfnInfiniteChannels";
    private static final String TAG_AFN_AUTO_INFINITE_RANGE =
            "navigationAfnAutoInfiniteRange";
    /**
     * Action identifiers shared by the redstone action list, the proxy claim handling and
     * applyRedstoneSignal's dispatch.
     */
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_NEXT_PATH = "next_path";
    public static final String ACTION_PREVIOUS_PATH = "previous_path";
    /**
     * The master switch is a level signal, while the two path actions are pulses that step the
     * route selection by one waypoint.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH,
                    "action.create_flight_control.navigation_terminal.master_switch",
                    RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_NEXT_PATH,
                    "action.create_flight_control.navigation_terminal.next_path",
                    RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_PREVIOUS_PATH,
                    "action.create_flight_control.navigation_terminal.previous_path",
                    RedstoneSignalType.PULSE));
    /**
     * Tuning shared by every route follower created here. Only arrivalPositionTolerance is read
     * directly in this class, as the reached radius when progress is observed after completion.
     */
    private static final NavigationRouteFollower.Constants ROUTE_CONSTANTS =
new NavigationRouteFollower.Constants(2.0, 0.75, 0.25, 0.25,
0.15, 0.02, Math.toRadians(2.0), 2.0, 10, 1.5);
/**
 * One resolver per terminal caches AFN input subscriptions and long-signal registrations. It is
 * closed whenever a lease is released without keeping progress observation, on disable, on unload
 * and on removal.
 */
private final NavigationAfnRouteResolver afnRouteResolver =
new NavigationAfnRouteResolver();

    /**
     * Proxy sources currently holding the master switch high. The switch reads high while at least
     * one remains, so two proxies wired to it act as a logical OR.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    /**
     * Configuration ids of AFN channels registered for long-range signal under afnRemoteDeviceId.
     * They are saved to disk, the NIL id is dropped on load, and the set is reconciled whenever
     * the profile or the registration changes.
     */
    private final Set<UUID> infiniteRangeChannels = new HashSet<>();
    /**
     * Identity this terminal presents to the AFN long-signal service. It starts random, is saved,
     * is replaced if it loads as NIL, and is renewed when the resolver reports that a copied
     * identity must be replaced.
     */
    private UUID afnRemoteDeviceId = UUID.randomUUID();
    /**
     * Last non-NIL owner generation reported by the AFN remote state. It is passed back into every
     * resolve and reset to NIL whenever the registered channel set is rewritten or emptied.
     */
    private UUID afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
    private AfnVariableRemoteStatus afnRemoteStatus = AfnVariableRemoteStatus.LOCAL_ONLY;
    /**
     * Machine-readable detail shown in the editor. Several branches compare it against fixed
     * strings such as afn_auto_authorization_required, so those strings act as state flags.
     */
    private String afnRemoteDetail = "local_only";
    private boolean autoAfnInfiniteRange;
    /**
     * The exact profile under which the current long-signal registration was made. If the slot
     * later holds a different profile, the registration is cleared before anything else is
     * registered.
     */
    private NavigationProfileDefinition afnRegisteredProfile;
    private static final String TAG_AFN_AUTO_AUTHORIZER =
            "navigationAfnAutoAuthorizer";
    /**
     * Player whose online presence authorises automatic long-signal registration. It is NIL until
     * a player enables auto mode or touches the profile slot, and it is saved only while auto mode
     * is on.
     */
    private UUID afnAutoAuthorizer = AfnVariableBatchRequest.NIL_UUID;
    /**
     * Earliest game time for the next automatic registration attempt. Attempts are spaced 100
     * ticks apart, and Long.MIN_VALUE allows an attempt at once.
     */
    private long nextAutomaticAfnAttempt = Long.MIN_VALUE;
    private boolean afnAutoAuthorizerOffline;
    /**
     * Set on load when channels were stored without a registered profile. Those ids must be
     * explicitly disabled before any new registration is attempted.
     */
    private boolean afnLegacyCleanupPending;
    /**
     * Optimistic concurrency counter for editor edits. Each setter compares the caller's expected
     * value and answers STALE on mismatch, and every applied change increments it and syncs it to
     * clients.
     */
    private long configRevision;
    private long nextAutoRetryGameTime = Long.MIN_VALUE;
/**
 * Persisted editor toggle. Combined with the master switch signal, it gives the effective enable
 * state.
 */
private boolean defaultEnabled;
private boolean masterSwitchSignalHigh;
/**
 * Effective enable state seen in the previous tick. reconcileAutomaticEnableState uses it to
 * detect a rising edge.
 */
private boolean lastEffectiveEnabled;

    /**
     * Offset from this block to the linked computer. It is stored relative so that it stays valid
     * when both blocks move together, and it is volatile because snapshot readers may run off the
     * server thread.
     */
    @Nullable private volatile BlockPos offsetToComputer;
    /**
     * Latest view of the linked computer and its controllers, rebuilt each server tick. Its
     * revision advances only when a field that affects control changes.
     */
    private volatile NavigationControlNetworkSnapshot controlNetworkSnapshot =
            NavigationControlNetworkSnapshot.unavailable(
                    NavigationControlNetworkSnapshot.Status.UNLINKED, 0L);
    private long nextControlNetworkRevision;

    /**
     * Immutable, volatile view of the task. It is replaced only by publishTaskState, which bumps
     * the revision, and by refreshRunningSnapshot, which keeps the revision but updates the
     * command revision.
     */
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(
            NavigationTaskBlockReason.NO_PROFILE, "no_profile", 0L, Long.MIN_VALUE);
    /**
     * Monotonic task revision counter. It throws when it reaches Long.MAX_VALUE instead of
     * wrapping, so an old editor view can never match a new state.
     */
    private long nextTaskRevision;
    /**
     * Revision of the last published command bundle. It is -1 while no lease is held, set to 0 for
     * the acquiring bundle and incremented before each later publish.
     */
    private long nextCommandRevision = -1L;
    /**
     * Slot generation the current task was started against. It is -1 when unbound, and
     * profileBindingMatches compares it with the slot on every step.
     */
    private long boundSlotGeneration = -1L;

    /**
     * Controller topology epoch the lease was acquired under. Any change while running blocks the
     * task with TOPOLOGY_CHANGED.
     */
    private long boundTopologyEpoch = -1L;
    /**
     * Consecutive ticks a direct fly-to has reported arrival. It saturates at Integer.MAX_VALUE
     * and resets to 0 on the first tick without arrival.
     */
    private int arrivalDwellTicks;
    /**
     * Game time when a starting task began waiting for an AFN payload. Long.MIN_VALUE means no
     * wait is in progress.
     */
    private long afnStartupWaitStartGameTime = Long.MIN_VALUE;
    private long lastDebugControlLogGameTime = Long.MIN_VALUE;
    private boolean debugControlLoggingActive;
    /**
     * Last logged diagnostic keys for fixed-wing landing events. A log line is written only when a
     * key changes, and all of them are cleared while diagnostics are disabled.
     */
    private String lastLandingEventKey;
    private String lastLandingSafetyKey;
    private String lastLandingCandidateKey;
    private long lastLandingCandidateTick = Long.MIN_VALUE;
    private final NavigationTerminalDiagnostics.ManeuverSampler orbitBudgetSampler =
            new NavigationTerminalDiagnostics.ManeuverSampler();
    private boolean lastDebugArrived;
    private boolean lastDebugCaptureActive;
    private int lastDebugWaypointIndex = -1;
    @Nullable private UUID lastDebugTaskId;

    /**
     * Profile fingerprint the current task was bound to. It is cleared with the binding and
     * carried into every published snapshot.
     */
    @Nullable private NavigationProfileFingerprint boundFingerprint;
    /**
     * Lease identity and token currently held on the computer at activeComputerPos. Both are
     * needed to renew, publish or release.
     */
    @Nullable private NavigationLeaseIdentity activeIdentity;
    @Nullable private NavigationLeaseBroker.LeaseToken activeLeaseToken;
    /**
     * A direct fly-to task holds activeBinding, while a route task holds activeRouteBinding.
     * Successful starts set one and null the other.
     */
    @Nullable private NavigationPlanBinding activeBinding;
    @Nullable private NavigationRouteBinding activeRouteBinding;
    /**
     * Resume checkpoint built from the last successful route publication. A stale-token preemption
     * promotes it to landingResume, and a transient block can promote the orbit form to
     * orbitResume.
     */
    private NavigationLandingResume lastRoutePublication;
    private NavigationLandingResume landingResume;
    private NavigationOrbitResume lastOrbitPublication;
    private NavigationOrbitResume orbitResume;
    /**
     * Nanosecond timestamps used only in the lease-resume log line, to report how old the last
     * renew was and how long ago the lease was lost.
     */
    private long lastRouteRenewNanos;
    private long landingLeaseLostNanos;
    /**
     * Route follower carried across ticks. Each tick produces a refreshed copy and stores it only
     * after the command publish succeeds.
     */
    @Nullable private NavigationRouteFollower routeFollower;
    /**
     * Present while a fixed-wing route waits for its reference to become available. It remembers
     * the binding, computer, structure and dimension so that the wait can be rejected if any of
     * them change.
     */
    @Nullable private ReferenceWait referenceWait;
    /**
     * Waypoint the route should fly to. Redstone pulses can change it ahead of the follower, which
     * is then marked pending until applyRouteSelection moves the follower there and a successful
     * publish acknowledges it.
     */
    private final NavigationRouteSelection routeSelection =
            new NavigationRouteSelection();
    /**
     * Computer position the lease was acquired on. The release goes to that block even if the link
     * is changed in between.
     */
    @Nullable private BlockPos activeComputerPos;

    public NavigationTerminalBlockEntity(BlockPos pos, BlockState blockState) {
        super(PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE, pos, blockState);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Redstone output state is saved only to disk, because clients have no use for it.
        if (!clientPacket) tag.put("NavigationRedstone", redstoneOutput.save(registries));
        // Client packets carry the display-only state: goggle telemetry and the visual target.
        // Disk saves carry the completion checkpoint instead.
        if (clientPacket) {
            // 服务端组装客户端数据包时先刷新护目镜遥测。
            if (level != null && !level.isClientSide) goggleTelemetry = captureGoggleTelemetry();
            tag.put(TAG_GOGGLE_TELEMETRY, goggleTelemetry.toTag());
            CompoundTag visual = new CompoundTag();
            // The working flag is recomputed here rather than taken from lastVisualWorking, so the
            // packet matches the current phase even if refreshVisualState has not run yet this
            // tick.
            boolean working = NavigationTerminalVisuals.working(
                    isEffectivelyEnabled(), taskSnapshot.phase());
            visual.putBoolean("working", working);
            // Target coordinates are written only while working, and the client's read clears its
            // target whenever the working flag or the target marker is missing.
            if (working && visualTargetWorld != null) {
                visual.putDouble("x", visualTargetWorld.x);
                visual.putDouble("y", visualTargetWorld.y);
                visual.putDouble("z", visualTargetWorld.z);
                visual.putBoolean("target", true);
            }
            tag.put(TAG_VISUAL_TARGET, visual);
        }
        else {
            // Keeps client-only keys out of disk saves, so a reload cannot bring back stale
            // telemetry or a stale target.
            tag.remove(TAG_GOGGLE_TELEMETRY);
            tag.remove(TAG_VISUAL_TARGET);
            if (completionCheckpoint != null) tag.put("navigationCompletion", completionCheckpoint.toTag());
            else tag.remove("navigationCompletion");
        }
        // The link offset and the enable inputs below go into both disk saves and client packets,
        // so clients can show the enable state and the link.
        if (offsetToComputer != null) {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        tag.putBoolean(TAG_DEFAULT_ENABLED, defaultEnabled);
        tag.putBoolean(TAG_MASTER_SWITCH_HIGH, masterSwitchSignalHigh);
        tag.putLong(TAG_CONFIG_REVISION, configRevision);
        proxyLinks.save(tag);
        // AFN identity and registration state is saved only to disk. Clients never receive the
        // device id, owner generation or channel list.
        if (!clientPacket) {
            tag.putUUID(TAG_AFN_REMOTE_DEVICE_ID, afnRemoteDeviceId);
            // A NIL owner generation is left out of the tag. On load an absent key reads back as
            // NIL.
            if (!AfnVariableBatchRequest.NIL_UUID.equals(
                    afnRemoteOwnerGeneration)) {
                tag.putUUID(
                        TAG_AFN_REMOTE_OWNER_GENERATION,
                        afnRemoteOwnerGeneration);
            }
            // Each channel id is wrapped in its own compound under "id", matching the TAG_COMPOUND
            // list that read expects.
            ListTag channels = new ListTag();
            for (UUID channelId : infiniteRangeChannels) {
                CompoundTag channel = new CompoundTag();
                channel.putUUID("id", channelId);
                channels.add(channel);
            }
            tag.put(TAG_AFN_INFINITE_CHANNELS, channels);
            tag.putBoolean(
                    TAG_AFN_AUTO_INFINITE_RANGE, autoAfnInfiniteRange);
            // The authoriser is saved only while auto mode is on. Disabling auto mode therefore
            // also drops the player from the save.
            if (autoAfnInfiniteRange
                    && !AfnVariableBatchRequest.NIL_UUID.equals(
                            afnAutoAuthorizer)) {
                tag.putUUID(
                        TAG_AFN_AUTO_AUTHORIZER,
                        afnAutoAuthorizer);
            } else {
                tag.remove(TAG_AFN_AUTO_AUTHORIZER);
            }
            if (afnRegisteredProfile != null) {
                tag.put(
                        "afnRegisteredProfile",
                        NavigationProfileCodec.encode(afnRegisteredProfile));
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Redstone progress flags describe a live tick, so they are cleared on load rather than
        // restored.
        if (!clientPacket) {
            redstoneOutput.load(tag.getCompound("NavigationRedstone"), registries);
            redstoneProgressAvailable = false;
            redstoneRouteComplete = false;
        }
        // A client packet updates only the display state. A server load instead resets every sync
        // marker, so the next tick resends telemetry and the visual state in full.
        if (clientPacket) {
            goggleTelemetry = NavigationGoggleTelemetry.fromTag(
                    tag.getCompound(TAG_GOGGLE_TELEMETRY));
            CompoundTag visual = tag.getCompound(TAG_VISUAL_TARGET);
            clientVisualWorking = visual.getBoolean("working");
            // A target is accepted only when the packet says the terminal is working and carries
            // the target marker. Otherwise the client shows none.
            visualTargetWorld = clientVisualWorking && visual.getBoolean("target")
                    ? new Vector3d(
                            visual.getDouble("x"),
                            visual.getDouble("y"),
                            visual.getDouble("z"))
                    : null;
            // Non-finite coordinates are dropped so the renderer never receives NaN or infinity.
            if (visualTargetWorld != null && !visualTargetWorld.isFinite()) {
                visualTargetWorld = null;
            }
        } else {
            goggleProgress.reset();
            goggleTelemetry = NavigationGoggleTelemetry.empty();
            lastSyncedGoggleTelemetry = null;
            lastGoggleSyncGameTime = Long.MIN_VALUE;
            visualTargetWorld = null;
            lastSyncedVisualTarget = null;
            lastVisualWorking = false;
            clientVisualWorking = false;
            lastVisualSyncGameTime = Long.MIN_VALUE;
        }
        offsetToComputer = tag.contains("ocx")
                ? new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz"))
                : null;
defaultEnabled = tag.getBoolean(TAG_DEFAULT_ENABLED);
masterSwitchSignalHigh = tag.getBoolean(TAG_MASTER_SWITCH_HIGH);
        // A negative stored revision is clamped to 0 so the counter only moves forward from a
        // valid value.
        configRevision = Math.max(0L, tag.getLong(TAG_CONFIG_REVISION));
        proxyLinks.load(tag);
        if (!clientPacket) {
            // An absent device id gets a fresh random one, and a stored NIL id is also replaced
            // with a random one.
            afnRemoteDeviceId = tag.hasUUID(TAG_AFN_REMOTE_DEVICE_ID)
                    ? nonZeroOrRandom(
                            tag.getUUID(TAG_AFN_REMOTE_DEVICE_ID))
                    : UUID.randomUUID();
            afnRemoteOwnerGeneration = tag.hasUUID(TAG_AFN_REMOTE_OWNER_GENERATION)
                    ? nonZeroOrNil(
                            tag.getUUID(TAG_AFN_REMOTE_OWNER_GENERATION))
                    : AfnVariableBatchRequest.NIL_UUID;
            // The channel set is rebuilt from scratch. Entries without an "id" UUID, and entries
            // holding NIL, are skipped.
            infiniteRangeChannels.clear();
            ListTag channels = tag.getList(TAG_AFN_INFINITE_CHANNELS, Tag.TAG_COMPOUND);
            for (int index = 0; index < channels.size(); index++) {
                CompoundTag channel = channels.getCompound(index);
                if (channel.hasUUID("id")) {
                    UUID id = channel.getUUID("id");
                    if (!AfnVariableBatchRequest.NIL_UUID.equals(id)) infiniteRangeChannels.add(id);
                }
            }
            autoAfnInfiniteRange = tag.getBoolean(TAG_AFN_AUTO_INFINITE_RANGE);
            // The registered profile is restored only if it decodes and is a waypoint route.
            // Anything else reads as null, meaning no registration.
            afnRegisteredProfile = tag.contains("afnRegisteredProfile", Tag.TAG_COMPOUND)
                    ? NavigationProfileCodec.decode(
                            tag.getCompound("afnRegisteredProfile"))
                            .definition()
                            .filter(NavigationProfileDefinition::isWaypointRoute)
                            .orElse(null)
                    : null;
            // Channels without a known profile cannot be disabled through a normal profile
            // request, so they are queued for legacy cleanup on the next server tick.
            afnLegacyCleanupPending = afnRegisteredProfile == null
                    && !infiniteRangeChannels.isEmpty();
            // The authoriser is restored only when auto mode is on. The attempt timer and the
            // offline flag restart so that an attempt can happen at once after loading.
            afnAutoAuthorizer = autoAfnInfiniteRange
                    && tag.hasUUID(TAG_AFN_AUTO_AUTHORIZER)
                    ? tag.getUUID(TAG_AFN_AUTO_AUTHORIZER)
                    : AfnVariableBatchRequest.NIL_UUID;
            nextAutomaticAfnAttempt = Long.MIN_VALUE;
            afnAutoAuthorizerOffline = false;
        }
// Seeded from the loaded enable inputs, so a terminal that was enabled before saving does not see
// a rising edge on its first tick.
lastEffectiveEnabled = isEffectivelyEnabled();
if (!clientPacket) {
   // Restoring is deferred to restoreCompletionAfterLoad because the profile slot snapshot may not
   // match yet at load time.
   completionCheckpoint = NavigationCompletionCheckpoint.fromTag(
           tag.getCompound("navigationCompletion"));
   restoreCompletionPending = completionCheckpoint != null;
   resumeHoldingAfterLoad = false;
}
    }

    /**
     * Used for the device id on load, so the terminal never presents NIL as its identity.
     */
    private static UUID nonZeroOrRandom(UUID value) {
        return AfnVariableBatchRequest.NIL_UUID.equals(value)
                ? UUID.randomUUID()
                : value;
    }


    private static UUID nonZeroOrNil(UUID value) {
        return AfnVariableBatchRequest.NIL_UUID.equals(value)
                ? AfnVariableBatchRequest.NIL_UUID
                : value;
    }
    /**
     * The order matters. AFN cleanup and profile reconciliation must finish before new
     * registrations are attempted, and the network snapshot must be fresh before the enable logic
     * and the task step read it. The progress flag is cleared just before the task step that may
     * set it. Completed progress, redstone outputs, goggle telemetry and visuals then read the
     * results of that step.
     */
    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide) {
            if (afnLegacyCleanupPending) {
                clearLegacyAfnRegistrations();
            }
            if (reconcileAutomaticAfnInfiniteRange()) {
                advanceConfigRevision();
            }
            tickAutomaticAfnRegistration();
            refreshControlNetworkSnapshot();
            reconcileAutomaticEnableState();
            redstoneProgressAvailable = false;
            tickNavigationTask();
            refreshCompletedProgress();
            tickRedstoneOutput();
            refreshGoggleTelemetry(false);
            refreshVisualState();
        }
    }

    /**
     * Returns a copy, and only while the client believes the terminal is working, so callers
     * cannot change the stored target.
     */
    @Nullable
    public Vector3d getVisualTargetWorld() {
        return clientVisualWorking && visualTargetWorld != null
                ? new Vector3d(visualTargetWorld) : null;
    }

    /**
     * Mirrors the enable state, animation frame and progress into block state properties. It syncs
     * the visual target to clients when it changes.
     */
    private void refreshVisualState() {
        if (level == null || level.isClientSide) return;
        boolean enabled = isEffectivelyEnabled();
        boolean working = NavigationTerminalVisuals.working(enabled, taskSnapshot.phase());
        long now = level.getGameTime();
        // The animation clock restarts on each switch into working, so every run begins at frame
        // 0.
        if (working && !lastVisualWorking) visualStartedAt = now;
        if (!working) visualTargetWorld = null;
        int frame = working ? NavigationTerminalVisuals.frame(now - visualStartedAt) : 0;
        // Progress is taken from freshly captured telemetry, not from the field, so it reflects
        // this tick's task step.
        int progress = NavigationTerminalVisuals.progress(
                isEffectivelyEnabled(), taskSnapshot.phase(), captureGoggleTelemetry().percent());
        BlockState state = getBlockState();
        // setBlock is called only when one of the three properties actually differs, which avoids
        // a block update and client resend every tick. The hasProperty check tolerates a state
        // that lacks the animation property.
        if (state.hasProperty(NavigationTerminalBlock.ANIMATION_FRAME)
                && (state.getValue(NavigationTerminalBlock.ANIMATION_FRAME) != frame
                || state.getValue(NavigationTerminalBlock.PROGRESS) != progress
                || state.getValue(NavigationTerminalBlock.ENABLED) != enabled)) {
            level.setBlock(worldPosition,
                    state.setValue(NavigationTerminalBlock.ANIMATION_FRAME, frame)
                            .setValue(NavigationTerminalBlock.PROGRESS, progress)
                            .setValue(NavigationTerminalBlock.ENABLED, enabled),
                    Block.UPDATE_CLIENTS);
        }
        boolean changed = !java.util.Objects.equals(lastSyncedVisualTarget, visualTargetWorld);
        // A change in the working flag syncs at once, while target movement is throttled to one
        // sync per 4 ticks. For example, changes at ticks 100, 102 and 104 sync at 100 and 104. A
        // throttled change leaves lastSyncedVisualTarget unchanged, so it retries on a later tick.
        if (working != lastVisualWorking
                || (changed && (lastVisualSyncGameTime == Long.MIN_VALUE
                || now - lastVisualSyncGameTime >= 4L))) {
            lastSyncedVisualTarget = visualTargetWorld == null ? null
                    : new Vector3d(visualTargetWorld);
            lastVisualSyncGameTime = now;
            sendData();
        }
        lastVisualWorking = working;
    }

    /**
     * Records one route follower output as this tick's progress. It forwards takeoff, approach and
     * landing events to the redstone output together with whether the linked computer is
     * fixed-wing.
     */
    private void sampleRouteGoggleProgress(NavigationRouteFollower.Output output) {
        redstoneProgressAvailable = true;
        redstoneRouteComplete = output.routeComplete();
        if (routeFollower != null && level != null) {
            NavigationRouteFollower.FlightEvents events = routeFollower.flightEvents();
            NavigationComputer computer = linkedComputer();
            redstoneOutput.events(level.getGameTime(),
                    computer != null && computer.getFixedWingNavigationSettings() != null,
                    events.takeoffComplete(), events.approachStarted(), events.landed());
        }
        NavigationRouteFollower.OrbitTelemetry orbit =
                routeFollower == null ? null : routeFollower.orbitTelemetry();
        // While orbiting, the distance reported is the circle error, and the waypoint counts as
        // reached once the follower is no longer entering the orbit.
        goggleProgress.sample(
                output.waypointIndex(),
                orbit == null ? output.distanceToWaypoint() : orbit.circleError(),
                orbit == null ? output.positionReached() : !orbit.entering());
        if (orbit != null) {
            goggleProgress.sampleOrbitPhase(output.waypointIndex(), orbit.entering());
        }
    }

    /**
     * Outputs are driven only while the task is RUNNING, HOLDING or COMPLETED with a valid
     * profile. Any other phase resets them.
     */
    private void tickRedstoneOutput() {
        if (!(level instanceof ServerLevel level)) return;
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        NavigationComputer computer = linkedComputer();
        boolean wing = computer != null && computer.getFixedWingNavigationSettings() != null;
        NavigationGoggleTelemetry telemetry = captureGoggleTelemetry();
        boolean executing = taskSnapshot.phase() == NavigationTaskPhase.RUNNING
                || taskSnapshot.phase() == NavigationTaskPhase.HOLDING
                || taskSnapshot.phase() == NavigationTaskPhase.COMPLETED;
        if (!executing || !slot.hasValidDefinition()) {
            redstoneOutput.reset();
            return;
        }
        // The progress flag is passed only when this tick produced a sample, so outputs do not
        // report stale progress. Completion is reported either by the COMPLETED phase or by the
        // last route output.
        redstoneOutput.tick(level, worldPosition, new NavigationRedstoneSignals.Sample(
                slot.hasValidDefinition() && executing, wing,
                redstoneProgressAvailable && executing,
                telemetry.waypointNumber(), telemetry.waypointCount(),
                telemetry.percent(),
                taskSnapshot.phase() == NavigationTaskPhase.COMPLETED
                        || redstoneRouteComplete,
                NavigationRedstoneSignals.completedFlyThrough(
                        slot, taskSnapshot.phase(), completionCheckpoint)));
    }

    /**
     * After completion no task step runs, so this keeps progress current by comparing the vehicle
     * against the final target. It runs only when nothing else sampled this tick, the profile's
     * dimension matches, and the vehicle sample is fresh.
     */
    private void refreshCompletedProgress() {
        if (taskSnapshot.phase() != NavigationTaskPhase.COMPLETED
                || redstoneProgressAvailable) return;
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        NavigationProfileDefinition definition = slot.definition().orElse(null);
        NavigationComputer computer = linkedComputer();
        if (definition == null || computer == null || level == null) return;
        ResourceLocation dimension = definition.isWaypointRoute()
                ? definition.waypointRoute().dimension() : definition.target().dimension();
        if (!dimension.equals(level.dimension().location())) return;
        NavigationVehicleStateSnapshot vehicle = computer.getNavigationVehicleStateSnapshot();
        if (!NavigationProgressObservation.fresh(vehicle, level.dimension().location().toString(),
                System.nanoTime(), VEHICLE_STATE_MAX_AGE_NANOS)) return;
        try {
            if (definition.isWaypointRoute()) {
                // Resolves in observe-only mode, so failed inputs return null here without
                // blocking or republishing the completed task.
                NavigationProfileDefinition.WaypointRoute inputs = resolveRouteInputs(
                        definition.waypointRoute(), vehicle, true);
                if (inputs == null) return;
                int index = inputs.paths().size() - 1;
                NavigationProfileDefinition.PathEntry path = inputs.paths().get(index);
                // A final path that uses self-static references needs a follower to build its
                // observed route. Without one, observation is skipped.
                if (routeFollower == null && Stream.of(
                        path.xReference(), path.yReference(), path.zReference())
                        .flatMap(Optional::stream)
                        .anyMatch(NavigationProfileDefinition.SelfStaticVariableReference.class
                                ::isInstance)) return;
                NavigationProfileDefinition.WaypointRoute resolved = routeFollower == null
                        ? inputs : routeFollower.observedRoute(inputs, vehicle);
                NavigationProfileDefinition.Waypoint target = resolved.paths().get(index).waypoint();
                // A fixed-wing route that ends in an approach landing is judged against a 10.0
                // tolerance instead of the follower's usual arrival radius.
                boolean fixedWingParking = computer.getFixedWingNavigationSettings() != null
                        && definition.waypointRoute().endBehavior()
                        == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING;
                NavigationProgressObservation.route(
                        goggleProgress,
                        index,
                        target,
                        vehicle,
                        fixedWingParking
                                ? 10.0
                                : ROUTE_CONSTANTS.arrivalPositionTolerance());
            } else {
                NavigationProgressObservation.direct(goggleProgress, definition, vehicle);
            }
            redstoneProgressAvailable = true;
        } catch (RuntimeException ignored) {
            // 旧的行程如果已无法解析，不覆盖终端的已完成结果。
        }
    }

    private NavigationGoggleTelemetry captureGoggleTelemetry() {
        return NavigationGoggleTelemetry.capture(isEffectivelyEnabled(),
                getProfileSlotSnapshot(), taskSnapshot.phase(),
                routeSelection.waypointIndex(), goggleProgress);
    }

    /**
     * Sends telemetry to clients when it changes. Changes within the same context are throttled to
     * one every 5 ticks unless immediate is set. publishTaskState passes immediate so that phase
     * changes reach clients at once.
     */
    private void refreshGoggleTelemetry(boolean immediate) {
        if (level == null || level.isClientSide) return;
        NavigationGoggleTelemetry next = captureGoggleTelemetry();
        goggleTelemetry = next;
        if (next.equals(lastSyncedGoggleTelemetry)) return;

        long now = level.getGameTime();
        // For example, a distance-only change at tick 42 after a sync at tick 40 is held back, and
        // the next change at tick 45 or later goes out. A change of context syncs regardless.
        if (!immediate && next.sameContext(lastSyncedGoggleTelemetry)
                && lastGoggleSyncGameTime != Long.MIN_VALUE
                && now - lastGoggleSyncGameTime < GOGGLE_SYNC_INTERVAL_TICKS) {
            return;
        }
        lastSyncedGoggleTelemetry = next;
        lastGoggleSyncGameTime = now;
        sendData();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Always adds the lines from the last received telemetry and reports that a tooltip was
        // produced.
        goggleTelemetry.appendTooltip(tooltip);
        return true;
    }

    public NavigationControlNetworkSnapshot getControlNetworkSnapshot() {
        return controlNetworkSnapshot;
    }

    public NavigationTaskSnapshot getTaskSnapshot() { return taskSnapshot; }

    /**
     * The waypoint index reported is the follower's index for a route task, 0 for a direct fly-to
     * task and -1 when nothing is bound. The lease flag also requires that the bound slot
     * generation is still current.
     */
    @Override
    public ObservableSchema.Snapshot captureObservations() {
        return NavigationTerminalObservations.SCHEMA.sample(
                NavigationTerminalObservations.capture(
                        getTaskSnapshot(), isEffectivelyEnabled(), hasNavigationProfile(),
                        getProfileSlotSnapshot(), activeRouteBinding != null && routeFollower != null
                                ? routeFollower.waypointIndex()
                                : activeBinding != null ? 0 : -1,
                        activeIdentity != null && activeLeaseToken != null
                                && boundSlotGeneration == getSlotGeneration()));
    }

public boolean isDefaultEnabled() {
   return defaultEnabled;
}

/**
 * Combines the persisted default with the master switch signal through
 * NavigationTerminalEnablement, which decides how the two combine.
 */
public boolean isEffectivelyEnabled() {
   return NavigationTerminalEnablement.effectiveEnabled(defaultEnabled, masterSwitchSignalHigh);
}

    public long getConfigRevision() { return configRevision; }

    /**
     * Runs each tick after the network refresh. It pauses an active task when the terminal is
     * disabled, and while enabled it starts, resumes or retries the task depending on its phase.
     */
    private void reconcileAutomaticEnableState() {
        restoreCompletionAfterLoad(getProfileSlotSnapshot());
        boolean effectiveEnabled = isEffectivelyEnabled();
        // Computed before lastEffectiveEnabled is overwritten, so it is true only on the first
        // enabled tick after a disabled one.
        boolean risingEdge = effectiveEnabled && !lastEffectiveEnabled;
        lastEffectiveEnabled = effectiveEnabled;

        if (!effectiveEnabled) {
            NavigationTaskPhase phase = taskSnapshot.phase();
            // Any phase that holds or is acquiring a lease is paused. Other phases, apart from
            // COMPLETED, close the resolver, while COMPLETED keeps it open so that completed
            // progress can still be observed.
            if (phase == NavigationTaskPhase.STARTING
                    || phase == NavigationTaskPhase.WAITING_REFERENCE
                    || phase == NavigationTaskPhase.RUNNING
                    || phase == NavigationTaskPhase.HOLDING) {
                requestPause();
            } else if (phase != NavigationTaskPhase.COMPLETED) {
                afnRouteResolver.close();
            }
            return;
        }
        if (waitForAutomaticAfnAuthorization()) {
            return;
        }
        NavigationTaskPhase phase = taskSnapshot.phase();
        // READY starts at once. A COMPLETED task restarts only on a rising edge, so a route that
        // was flown is not repeated every tick while the terminal stays enabled.
        if (phase == NavigationTaskPhase.READY
                || (risingEdge && phase == NavigationTaskPhase.COMPLETED)) {
            requestStart(true);
        } else if (phase == NavigationTaskPhase.PAUSED
                || phase == NavigationTaskPhase.PREEMPTED) {
            requestResume();
        } else if (phase == NavigationTaskPhase.BLOCKED
                && getProfileSlotSnapshot().hasValidDefinition()
                && level instanceof ServerLevel serverLevel) {
            // Retries a blocked task every 20 ticks. nextAutoRetryGameTime starts at
            // Long.MIN_VALUE, so the first retry is immediate. For example, a block at tick 100
            // retries then and again at tick 120 if it still fails.
            long gameTime = serverLevel.getGameTime();
            if (gameTime >= nextAutoRetryGameTime) {
                nextAutoRetryGameTime = gameTime + AUTO_RETRY_INTERVAL_TICKS;
                requestStart(true);
            }
        }
    }

    /**
     * Builds the editor view. Channel rows are listed only for a valid waypoint-route profile,
     * each marked referenced, long-range and authentication-ready.
     */
    public EditorSnapshot getEditorSnapshot() {
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        List<AfnChannelView> channels = List.of();
        if (slot.hasValidDefinition()
                && slot.definition().orElseThrow().isWaypointRoute()) {
            NavigationProfileDefinition.WaypointRoute route =
                    slot.definition().orElseThrow().waypointRoute();
            Set<String> referenced = referencedAfnChannelNames(route);
            channels = route.afnChannels().stream()
                    .map(channel -> {
                        UUID id =
                                NavigationAfnRouteResolver.channelConfigurationId(
                                        channel);
                        return new AfnChannelView(
                                id,
                                channel.name(),
                                channel.valueKind(),
                                referenced.contains(channel.name()),
                                infiniteRangeChannels.contains(id),
                                sdkAuthenticated(channel)
                                        || authenticationOwner(channel)
                                                .isPresent());
                    })
                    .toList();
        }
        NavigationTaskSnapshot task = taskSnapshot;
        return new EditorSnapshot(configRevision, defaultEnabled,
                isEffectivelyEnabled(), autoAfnInfiniteRange, slot.status(),
                task.phase(), task.blockReason(),
                task.detail(), PlatformHooks.isAfnInstalled(),
                PlatformHooks.isAfnOperational(),
                afnRemoteStatus,
                afnRemoteDetail, channels, attitudeStatus());
    }

    /**
     * Every setter rejects calls made off the server thread and calls quoting an old revision. The
     * revision advances only if the value actually changes, so setting the same value twice
     * returns APPLIED without a bump.
     */
    public ConfigResult setDefaultEnabled(long expectedConfigRevision, boolean enabled) {
        if (!isServerMainThread()) return ConfigResult.notReady(getEditorSnapshot());
        if (expectedConfigRevision != configRevision) {
            return ConfigResult.stale(getEditorSnapshot());
        }
        if (defaultEnabled != enabled) {
            defaultEnabled = enabled;
            advanceConfigRevision();
        }
        return ConfigResult.applied(getEditorSnapshot());
    }

    public ConfigResult setAfnAutoInfiniteRange(
            long expectedConfigRevision, boolean enabled) {
        return setAfnAutoInfiniteRange(expectedConfigRevision, enabled, null);
    }

    public ConfigResult setAfnAutoInfiniteRange(
            long expectedConfigRevision,
            boolean enabled,
            ServerPlayer player) {
        if (!isServerMainThread()) {
            return ConfigResult.notReady(getEditorSnapshot());
        }
        if (expectedConfigRevision != configRevision) {
            return ConfigResult.stale(getEditorSnapshot());
        }
        // Turning auto mode off forgets the authoriser. The remote state drops back to LOCAL_ONLY
        // only if it was showing one of the auto-mode waiting details, and the revision advances
        // even if auto mode was already off.
        if (!enabled) {
            autoAfnInfiniteRange = false;
            afnAutoAuthorizer = AfnVariableBatchRequest.NIL_UUID;
            afnAutoAuthorizerOffline = false;
            nextAutomaticAfnAttempt = Long.MIN_VALUE;
            if ("afn_auto_authorization_required".equals(afnRemoteDetail)
                    || "afn_auto_authorizer_offline".equals(afnRemoteDetail)) {
                applyAfnRemoteState(AfnVariableRemoteState.LOCAL_ONLY);
            }
            advanceConfigRevision();
            return ConfigResult.applied(getEditorSnapshot());
        }
        return enableAutomaticAfnInfiniteRange(player);
    }

    /**
     * Enabling auto mode records the calling player as authoriser when one is given, otherwise it
     * keeps the existing one. It makes one attempt now and schedules the next periodic attempt 100
     * ticks later.
     */
    private ConfigResult enableAutomaticAfnInfiniteRange(ServerPlayer player) {
        autoAfnInfiniteRange = true;
        if (player != null) {
            afnAutoAuthorizer = player.getUUID();
        }
        afnAutoAuthorizerOffline = false;
        nextAutomaticAfnAttempt = level == null
                ? Long.MIN_VALUE
                : level.getGameTime() + 100L;
        requestAutomaticAfnSelection(player);
        advanceConfigRevision();
        return ConfigResult.applied(getEditorSnapshot());
    }

    /**
     * The channels chosen are those the profile references and that carry SDK authentication. The
     * policy registers them through applyAfnSdkSelection. If no authorisation is still pending
     * afterwards, the remote state is reset to LOCAL_ONLY.
     */
    private void requestAutomaticAfnSelection(ServerPlayer player) {
        NavigationProfileDefinition profile =
                getProfileSlotSnapshot().definition().orElse(null);
        Set<UUID> desired =
                NavigationTerminalAfnAutoEnablePolicy
                        .selectSdkAuthenticatedReferencedChannels(profile);
        if (desired.isEmpty()) {
            return;
        }
        NavigationTerminalAfnAutoEnablePolicy.registerAvailableChannels(
                desired,
                infiniteRangeChannels,
                selection -> applyAfnSdkSelection(player, selection));
        if (!waitForAutomaticAfnAuthorization()) {
            applyAfnRemoteState(AfnVariableRemoteState.LOCAL_ONLY);
        }
    }

    /**
     * Touching the profile slot counts as authorisation only for a live, non-spectating player in
     * the same level, and only while this block entity is still the one at its position.
     */
    @Override
    protected void onProfileSlotInteraction(ServerPlayer player) {
        if (!isServerMainThread()
                || player.isSpectator()
                || !player.isAlive()
                || player.level() != level
                || level.getBlockEntity(worldPosition) != this) {
            return;
        }
        observeProfileSlot();
        // In auto mode the first player to touch the slot becomes the authoriser if none is
        // recorded. A registration attempt is then made right away.
        if (autoAfnInfiniteRange) {
            if (AfnVariableBatchRequest.NIL_UUID.equals(afnAutoAuthorizer)) {
                afnAutoAuthorizer = player.getUUID();
                advanceConfigRevision();
            }
            tickAutomaticAfnRegistration();
        }
    }

    /**
     * Periodic automatic registration. It proceeds only in auto mode, and only when the policy
     * says authorisation is still needed or the last remote detail reported an anchor mismatch.
     */
    private void tickAutomaticAfnRegistration() {
        if (!(level instanceof ServerLevel serverLevel)
                || (!autoAfnInfiniteRange
                        || (!NavigationTerminalAfnAutoEnablePolicy
                                .requiresAuthorization(
                                        true,
                                        getProfileSlotSnapshot().definition()
                                                .orElse(null),
                                        afnRegisteredProfile,
                                        infiniteRangeChannels)
                                && !"afn_registration_anchor_mismatch"
                                        .equals(afnRemoteDetail)))) {
            return;
        }
        long now = level.getGameTime();
        if (now < nextAutomaticAfnAttempt) {
            return;
        }
        // The next attempt is scheduled before any early return, so a missing or offline
        // authoriser is polled every 100 ticks. For example, an attempt at tick 500 allows the
        // next at 600.
        nextAutomaticAfnAttempt = now + 100L;
        if (AfnVariableBatchRequest.NIL_UUID.equals(afnAutoAuthorizer)) {
            return;
        }
        ServerPlayer player = serverLevel.getServer().getPlayerList()
                .getPlayer(afnAutoAuthorizer);
        // The offline flag picks which waiting detail waitForAutomaticAfnAuthorization shows.
        afnAutoAuthorizerOffline = player == null;
        if (player == null || player.isSpectator() || !player.isAlive()) {
            return;
        }
        Set<UUID> before = Set.copyOf(infiniteRangeChannels);
        NavigationProfileDefinition registeredBefore = afnRegisteredProfile;
        requestAutomaticAfnSelection(player);
        // The revision advances only when the attempt actually changed the registered channels or
        // the registered profile, so editors are not made stale by attempts that change nothing.
        if (!before.equals(infiniteRangeChannels)
                || !Objects.equals(registeredBefore, afnRegisteredProfile)) {
            advanceConfigRevision();
        }
    }

    public ConfigResult setAfnInfiniteRange(long expectedConfigRevision, UUID channelId, boolean enabled) {
        return setAfnInfiniteRange(expectedConfigRevision, channelId, enabled, null);
    }

    public ConfigResult setAfnInfiniteRange(
            long expectedConfigRevision,
            UUID channelId,
            boolean enabled,
            ServerPlayer player) {
        if (!isServerMainThread()) return ConfigResult.notReady(getEditorSnapshot());
        if (expectedConfigRevision != configRevision) {
            return ConfigResult.stale(getEditorSnapshot());
        }
        // Manual toggles are refused in auto mode because the automatic selection owns the channel
        // set there.
        if (autoAfnInfiniteRange) {
            return ConfigResult.rejected(
                    "afn_auto_mode_enabled", getEditorSnapshot());
        }
        NavigationProfileDefinition.AfnChannel channel = findCurrentAfnChannel(channelId);
        if (channel == null) {
            return ConfigResult.rejected("afn_channel_not_found", getEditorSnapshot());
        }
        // Enabling requires SDK authentication, while disabling is allowed for any channel still
        // present in the profile.
        if (enabled && !sdkAuthenticated(channel)) {
            return ConfigResult.rejected(
                    "afn_channel_requires_recapture_or_authentication",
                    getEditorSnapshot());
        }

        Set<UUID> desired = new HashSet<>(infiniteRangeChannels);
        if (enabled) {
            desired.add(channelId);
        } else {
            desired.remove(channelId);
        }
        if (!applyAfnSdkSelection(player, desired)) {
            return ConfigResult.rejected(
                    "afn_long_signal_authorization_failed",
                    getEditorSnapshot());
        }
        advanceConfigRevision();
        return ConfigResult.applied(getEditorSnapshot());
    }

    /**
     * True if either half of the channel's frequency pair is authenticated.
     */
    private static boolean sdkAuthenticated(
            NavigationProfileDefinition.AfnChannel channel) {
        return channel.frequency().first().authenticated()
                || channel.frequency().second().authenticated();
    }

    /**
     * Builds a batch covering every channel of the profile that has a stack snapshot on at least
     * one half, each flagged by whether its id is in the enabled set. The profile must be a
     * waypoint route. A null profile produces an empty batch.
     */
    private AfnVariableBatchRequest sdkRequest(
            NavigationProfileDefinition profile,
            Set<UUID> enabled) {
        ArrayList<AfnVariableChannelRequest> requests = new ArrayList<>();
        if (profile != null) {
            for (
                    NavigationProfileDefinition.AfnChannel channel
                    : profile.waypointRoute().afnChannels()) {
                if (!channel.frequency().first().hasStackSnapshot()
                        && !channel.frequency().second().hasStackSnapshot()) {
                    continue;
                }
                UUID id = NavigationAfnRouteResolver.channelConfigurationId(
                        channel);
                requests.add(new AfnVariableChannelRequest(
                        channel.name(),
                        id,
                        channel.frequency(),
                        enabled.contains(id)));
            }
        }
        // Requests always go out with a NIL owner generation, and the remote state returned by
        // later resolves supplies the generation afterwards.
        return new AfnVariableBatchRequest(
                        afnRemoteDeviceId,
                        AfnVariableBatchRequest.NIL_UUID,
                        requests);
    }

    /**
     * Registers exactly the desired channel set for the current profile and returns whether it
     * took effect. Local state is updated only after the remote call succeeds, so a failure leaves
     * the previous registration recorded.
     */
    private boolean applyAfnSdkSelection(
            ServerPlayer player,
            Set<UUID> desired) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (afnLegacyCleanupPending && !clearLegacyAfnRegistrations()) {
            return false;
        }
        NavigationProfileDefinition profile =
                getProfileSlotSnapshot().definition()
                        .filter(NavigationProfileDefinition::isWaypointRoute)
                        .orElse(null);
        // A registration made under a different profile is removed first. If that fails, the only
        // recovery is renewing the device identity, and only when a player is present, something
        // is being enabled and the resolver reports that a new identity is required.
        if (afnRegisteredProfile != null
                && !afnRegisteredProfile.equals(profile)) {
            if (!clearAfnSdkRegistration(player)) {
                if (player == null
                        || desired.isEmpty()
                        || !afnRouteResolver.requiresNewDeviceIdentity()) {
                    return false;
                }
                renewCopiedAfnDeviceIdentity();
            }
        }
        // Without a waypoint-route profile, success means only that nothing was requested.
        if (profile == null) {
            return desired.isEmpty();
        }
        if (!afnRouteResolver.configureLongSignal(
                player,
                serverLevel,
                worldPosition,
                sdkRequest(profile, desired))) {
            // The long-signal call is retried once with a fresh device identity under the same
            // conditions as above. A second failure gives up.
            if (player == null
                    || desired.isEmpty()
                    || !afnRouteResolver.requiresNewDeviceIdentity()) {
                return false;
            }
            renewCopiedAfnDeviceIdentity();
            if (!afnRouteResolver.configureLongSignal(
                    player,
                    serverLevel,
                    worldPosition,
                    sdkRequest(profile, desired))) {
                return false;
            }
        }
        infiniteRangeChannels.clear();
        infiniteRangeChannels.addAll(desired);
        // Once every channel has been disabled, no profile is recorded as registered, so later
        // profile changes have nothing to clear.
        afnRegisteredProfile = desired.isEmpty() ? null : profile;
        afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
        setChanged();
        return true;
    }

    /**
     * Starts over under a new random device id. The previous channel set, registered profile and
     * owner generation are discarded because they belong to the old identity.
     */
    private void renewCopiedAfnDeviceIdentity() {
        afnRouteResolver.close();
        afnRemoteDeviceId = UUID.randomUUID();
        infiniteRangeChannels.clear();
        afnRegisteredProfile = null;
        afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
        setChanged();
    }

    public boolean ownsAfnDeviceIdentity(UUID identity) {
        return afnRemoteDeviceId.equals(identity);
    }

    /**
     * Disables channel ids that were stored without a profile. Each one goes out under a generated
     * name with an empty frequency address and no player. It returns true at once when nothing is
     * pending.
     */
    private boolean clearLegacyAfnRegistrations() {
        if (!afnLegacyCleanupPending) {
            return true;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        AfnFrequencyAddress empty =
                AfnFrequencyAddress.fromStacks(
                                ItemStack.EMPTY,
                                ItemStack.EMPTY);
        ArrayList<AfnVariableChannelRequest> requests = new ArrayList<>();
        int index = 0;
        for (UUID id : infiniteRangeChannels) {
            requests.add(new AfnVariableChannelRequest(
                    "legacy" + index++, id, empty, false));
        }
        if (!afnRouteResolver.configureLongSignal(
                null,
                serverLevel,
                worldPosition,
                new AfnVariableBatchRequest(
                                afnRemoteDeviceId,
                                AfnVariableBatchRequest.NIL_UUID,
                                requests))) {
            // On failure the pending flag stays set, so the next tick and every later registration
            // attempt try the cleanup again first.
            return false;
        }
        infiniteRangeChannels.clear();
        afnLegacyCleanupPending = false;
        afnRouteResolver.close();
        advanceConfigRevision();
        return true;
    }

    private boolean clearAfnSdkRegistration() {
        return clearAfnSdkRegistration(null);
    }

    /**
     * Disables every channel of the registered profile by sending the same batch with an empty
     * enabled set. Local registration state is dropped only after that succeeds.
     */
    private boolean clearAfnSdkRegistration(ServerPlayer player) {
        if (afnLegacyCleanupPending && !clearLegacyAfnRegistrations()) {
            return false;
        }
        if (afnRegisteredProfile == null) {
            return true;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!afnRouteResolver.configureLongSignal(
                player,
                serverLevel,
                worldPosition,
                sdkRequest(afnRegisteredProfile, Set.of()))) {
            return false;
        }
        afnRegisteredProfile = null;
        infiniteRangeChannels.clear();
        afnRouteResolver.close();
        setChanged();
        return true;
    }

    /**
     * When auto mode still needs a player's authorisation, this shows the reason and blocks the
     * task, and returns true so the caller stops. It blocks only if the task is not already
     * blocked with the same reason and detail, so waiting ticks do not publish a new task revision
     * each time.
     */
    private boolean waitForAutomaticAfnAuthorization() {
        NavigationProfileDefinition profile =
                getProfileSlotSnapshot().definition().orElse(null);
        if (!NavigationTerminalAfnAutoEnablePolicy
                .requiresAuthorization(
                        autoAfnInfiniteRange,
                        profile,
                        afnRegisteredProfile,
                        infiniteRangeChannels)) {
            return false;
        }
        String detail = afnAutoAuthorizerOffline
                ? "afn_auto_authorizer_offline"
                : "afn_auto_authorization_required";
        applyAfnRemoteState(new AfnVariableRemoteState(
                AfnVariableRemoteStatus.REGISTRATION_FAILED,
                AfnVariableBatchRequest.NIL_UUID, false, detail));
        if (taskSnapshot.phase() != NavigationTaskPhase.BLOCKED
                || taskSnapshot.blockReason()
                        != NavigationTaskBlockReason
                                .AFN_INPUT_UNAVAILABLE
                || !detail.equals(taskSnapshot.detail())) {
            blockAndRelease(
                    NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE,
                    detail);
        }
        return true;
    }

    /**
     * Clears a registration that belongs to a profile no longer in the slot. It returns true only
     * after a successful clear, and the caller advances the config revision and syncs clients.
     */
    private boolean reconcileAutomaticAfnInfiniteRange() {
        NavigationProfileDefinition profile =
                getProfileSlotSnapshot().definition().orElse(null);
        if (afnRegisteredProfile != null
                && !afnRegisteredProfile.equals(profile)) {
            if (!clearAfnSdkRegistration()) {
                return false;
            }
            afnRemoteStatus = AfnVariableRemoteStatus.LOCAL_ONLY;
            afnRemoteDetail = "profile_changed_reauthorize_long_signal";
            return true;
        }
        return false;
    }

    /**
     * Throws at Long.MAX_VALUE instead of wrapping, so an old editor revision can never match
     * again. Each bump marks the entity dirty and syncs clients.
     */
    private void advanceConfigRevision() {
        if (configRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("navigation terminal config revision exhausted");
        }
        configRevision++;
        setChanged();
        sendData();
    }

    private boolean isServerMainThread() {
        return level instanceof ServerLevel serverLevel
                && serverLevel.getServer().isSameThread();
    }

    /**
     * Linear search over the current profile's channels by derived configuration id. It returns
     * null when the slot is invalid or not a route.
     */
    @Nullable
    private NavigationProfileDefinition.AfnChannel findCurrentAfnChannel(UUID channelId) {
        for (NavigationProfileDefinition.AfnChannel channel : currentAfnChannels()) {
            if (NavigationAfnRouteResolver.channelConfigurationId(channel).equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    private List<NavigationProfileDefinition.AfnChannel> currentAfnChannels() {
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!slot.hasValidDefinition()) return List.of();
        NavigationProfileDefinition definition = slot.definition().orElseThrow();
        return definition.isWaypointRoute()
                ? definition.waypointRoute().afnChannels() : List.of();
    }

    /**
     * Returns the single board owner of the channel. If both halves name owners that differ, it
     * returns empty. For example, owner A with owner A gives A, A with none gives A, and A with B
     * gives empty.
     */
    private static Optional<UUID> authenticationOwner(
            NavigationProfileDefinition.AfnChannel channel) {
        Optional<UUID> first = channel.frequency().first().boardAddress()
                .flatMap(AfnFrequencyAddress.BoardAddress::owner);
        Optional<UUID> second = channel.frequency().second().boardAddress()
                .flatMap(AfnFrequencyAddress.BoardAddress::owner);
        if (first.isPresent() && second.isPresent()
                && !first.orElseThrow().equals(second.orElseThrow())) {
            return Optional.empty();
        }
        return first.isPresent() ? first : second;
    }

    private static boolean authenticationOwnerMismatch(
            NavigationProfileDefinition.AfnChannel channel) {
        Optional<UUID> first = channel.frequency().first().boardAddress()
                .flatMap(AfnFrequencyAddress.BoardAddress::owner);
        Optional<UUID> second = channel.frequency().second().boardAddress()
                .flatMap(AfnFrequencyAddress.BoardAddress::owner);
        return first.isPresent() && second.isPresent()
                && !first.orElseThrow().equals(second.orElseThrow());
    }

    /**
     * Returns an immutable copy so the view cannot change after the editor snapshot is built.
     */
    private static Set<String> referencedAfnChannelNames(
            NavigationProfileDefinition.WaypointRoute route) {
        Set<String> referenced = route.referencedAfnChannelNames();
        return Set.copyOf(referenced);
    }

    public record AfnChannelView(
            UUID id,
            String name,
            NavigationProfileDefinition.AfnValueKind valueKind,
            boolean referenced,
            boolean infiniteRange,
            boolean authenticationReady) {}

    /**
     * Shows which controller drives attitude on the current path and which controllers are
     * suppressed. The path index is clamped to the last path, so a follower index of 5 on a 3-path
     * route reads path 2.
     */
    private NavigationAttitudeStatus attitudeStatus() {
        NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
        if (definition == null || !definition.isWaypointRoute()) return NavigationAttitudeStatus.EMPTY;
        List<NavigationProfileDefinition.PathEntry> paths = definition.waypointRoute().paths();
        int index = routeFollower == null ? 0 : Math.min(routeFollower.waypointIndex(), paths.size() - 1);
        NavigationProfileDefinition.AttitudeControl mode = paths.get(index).attitudeControl();
        // Without an active route binding there is no controller to report, so the primary index
        // is 0 and none are suppressed.
        if (activeRouteBinding == null) {
            return new NavigationAttitudeStatus(mode.serializedName(), 0, List.of());
        }
        boolean follow = mode == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL;
        NavigationRouteBinding.Controller primary = follow
                ? activeRouteBinding.flightController() : activeRouteBinding.angularVelocityController();
        ArrayList<Integer> suppressed = new ArrayList<>();
        // Altitude-hold suppressors are left out of the list. The controller not chosen as
        // primary, flight or angular velocity, is added as suppressed.
        for (NavigationRouteBinding.Controller c : activeRouteBinding.suppressors()) {
            if (c.kind() != NavigationControllerKind.ALTITUDE_HOLD) {
                suppressed.add(c.index());
            }
        }
        NavigationRouteBinding.Controller other = follow
                ? activeRouteBinding.angularVelocityController() : activeRouteBinding.flightController();
        if (other != null) {
            suppressed.add(other.index());
        }
        return new NavigationAttitudeStatus(
                mode.serializedName(), primary == null ? 0 : primary.index(), suppressed);
    }

    public record EditorSnapshot(
            long configRevision,
            boolean defaultEnabled,
            boolean effectiveEnabled,
            boolean autoAfnInfiniteRange,
            NavigationProfileSlotSnapshot.Status profileStatus,
            NavigationTaskPhase taskPhase,
            NavigationTaskBlockReason blockReason,
            String taskDetail,
            boolean afnInstalled,
            boolean afnOperational,
            AfnVariableRemoteStatus remoteStatus,
            String remoteDetail,
            List<AfnChannelView> afnChannels,
            NavigationAttitudeStatus attitudeStatus) {
        /**
         * Copies the channel list so the record is immutable, and maps a null remote detail to an
         * empty string.
         */
        public EditorSnapshot {
            afnChannels = List.copyOf(afnChannels);
            remoteDetail = remoteDetail == null ? "" : remoteDetail;
        }
    }

    public record ConfigResult(Status status, String reason, EditorSnapshot snapshot) {
        public static ConfigResult applied(EditorSnapshot snapshot) {
            return new ConfigResult(Status.APPLIED, "applied", snapshot);
        }

        public static ConfigResult stale(EditorSnapshot snapshot) {
            return new ConfigResult(Status.STALE, "stale", snapshot);
        }

        public static ConfigResult rejected(String reason, EditorSnapshot snapshot) {
            return new ConfigResult(Status.REJECTED, reason, snapshot);
        }

        public static ConfigResult notReady(EditorSnapshot snapshot) {
            return new ConfigResult(Status.NOT_READY, "not_ready", snapshot);
        }

        public enum Status { APPLIED, STALE, REJECTED, NOT_READY }
    }

    /**
     * Acts on the view the server currently holds, so this overload is never rejected as stale.
     */
    public NavigationTaskActionResult requestAction(NavigationTaskAction action) {
        NavigationTaskSnapshot current = taskSnapshot;
        return requestAction(action, current.revision(), current.slotGeneration(),
                current.profileFingerprint());
    }

    /**
     * Applies an editor action only from the server thread, and only if the caller's task
     * revision, slot generation and fingerprint still match. Cancel always succeeds and returns
     * the terminal to its idle state for the current slot.
     */
    public NavigationTaskActionResult requestAction(NavigationTaskAction action,
                                                    long expectedTaskRevision,
                                                    long expectedSlotGeneration,
                                                    @Nullable NavigationProfileFingerprint expectedFingerprint) {
        Objects.requireNonNull(action, "action");
        NavigationTaskSnapshot current = taskSnapshot;
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread()) {
            return new NavigationTaskActionResult(
                    NavigationTaskActionResult.Status.INVALID_TRANSITION, current);
        }
        if (current.revision() != expectedTaskRevision
                || current.slotGeneration() != expectedSlotGeneration
                || !Objects.equals(current.profileFingerprint(), expectedFingerprint)) {
            return new NavigationTaskActionResult(
                    NavigationTaskActionResult.Status.STALE_VIEW, current);
        }
        boolean ok = switch (action) {
            case START -> requestStart();
            case PAUSE -> requestPause();
            case RESUME -> requestResume();
            case CANCEL -> {
                releaseActiveLease();
                clearProfileBinding();
                publishIdleState(getProfileSlotSnapshot(), "cancelled");
                yield true;
            }
        };
        return new NavigationTaskActionResult(
                ok ? NavigationTaskActionResult.Status.ACCEPTED
                        : NavigationTaskActionResult.Status.INVALID_TRANSITION,
                taskSnapshot);
    }

    private boolean requestStart() { return requestStart(false); }

    /**
     * Starts a task from READY, COMPLETED or BLOCKED. It binds the slot's current generation and
     * fingerprint, clears old progress and publishes STARTING with a new task id. The lease itself
     * is acquired by startTask on a later tick.
     */
    private boolean requestStart(boolean automatic) {
        NavigationTaskPhase phase = taskSnapshot.phase();
        if (phase != NavigationTaskPhase.READY
                && phase != NavigationTaskPhase.COMPLETED
                && phase != NavigationTaskPhase.BLOCKED) return false;

        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!slot.hasValidDefinition()) {
            publishIdleState(slot, "start_without_valid_profile");
            return false;
        }
        NavigationTaskBlockReason schemaReason =
                NavigationTerminalProfileCompatibility.blockReason(
                        slot.definition().orElseThrow());
        if (schemaReason != NavigationTaskBlockReason.NONE) {
            publishIdleState(slot, "start_unsupported_profile_schema");
            return false;
        }
        // Checked after validation and before releasing the lease, so a start that cannot proceed
        // also leaves the current phase as the wait set it.
        if (waitForAutomaticAfnAuthorization()) {
            return false;
        }
        releaseActiveLease();
        // Only an automatic start whose saved checkpoint still matches the slot and keeps control
        // resumes holding. The selection is acknowledged at the last path, so the new follower
        // begins at the final target. Every other start drops the checkpoint.
        resumeHoldingAfterLoad = automatic && completionCheckpoint != null
&& completionCheckpoint.matches(slot)
&& !completionCheckpoint.endBehavior().releasesControl();
if (resumeHoldingAfterLoad) {
    routeSelection.acknowledge(slot.definition().orElseThrow().waypointRoute().paths().size() - 1);
} else {
    completionCheckpoint = null;
}
setChanged();
        redstoneOutput.reset();
        redstoneProgressAvailable = false;
        redstoneRouteComplete = false;
        goggleProgress.reset();
        // An automatic retry after a transient block keeps the follower and its orbit checkpoint
        // if the binding is unchanged and no selection is pending. This lets startRouteTask resume
        // the orbit rather than plan it again.
        boolean orbitRetry = automatic && phase == NavigationTaskPhase.BLOCKED
                && orbitResume != null && routeFollower != null
                && profileBindingMatches(slot) && !routeSelection.pending();
        if (!orbitRetry) {
            routeFollower = null;
            orbitResume = null;
        }
        lastOrbitPublication = null;
        landingResume = null;
        lastRoutePublication = null;
        // Restarting a completed route begins from the first waypoint unless a redstone pulse has
        // chosen a waypoint that is still pending.
        if (phase == NavigationTaskPhase.COMPLETED && !routeSelection.pending()) {
            routeSelection.reset();
        }
        boundSlotGeneration = slot.slotGeneration();
        boundFingerprint = slot.fingerprint().orElseThrow();
        boundTopologyEpoch = -1L;
        nextCommandRevision = -1L;
        arrivalDwellTicks = 0;
        publishTaskState(NavigationTaskPhase.STARTING, NavigationTaskBlockReason.NONE,
                "starting", boundFingerprint, UUID.randomUUID(), -1L);
        return true;
    }

    /**
     * Resume checkpoints are cleared before the phase check, so even a refused pause discards
     * them. A pause keeps the task id and any reference wait, so a later resume can continue the
     * same task.
     */
    private boolean requestPause() {
        lastRoutePublication = null;
        landingResume = null;
        lastOrbitPublication = null;
        orbitResume = null;
        NavigationTaskPhase phase = taskSnapshot.phase();
        if (phase != NavigationTaskPhase.STARTING
                && phase != NavigationTaskPhase.WAITING_REFERENCE
                && phase != NavigationTaskPhase.RUNNING
                && phase != NavigationTaskPhase.HOLDING) {
            return false;
        }
        UUID taskId = taskSnapshot.taskId();
        ReferenceWait waiting = referenceWait;
        releaseActiveLease();
        // releaseActiveLease nulls referenceWait, so it is saved beforehand and put back here.
        referenceWait = waiting;
        publishTaskState(NavigationTaskPhase.PAUSED, NavigationTaskBlockReason.NONE,
                "paused", boundFingerprint, taskId, -1L);
        return true;
    }

    /**
     * Resumes PAUSED or PREEMPTED tasks by returning them to STARTING. If the profile changed
     * meanwhile, the binding is dropped and the terminal goes idle.
     */
    private boolean requestResume() {
        NavigationTaskPhase phase = taskSnapshot.phase();
        if (phase != NavigationTaskPhase.PAUSED
                && phase != NavigationTaskPhase.PREEMPTED) return false;
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!profileBindingMatches(slot)) {
            releaseActiveLease();
            clearProfileBinding();
            publishIdleState(slot, "resume_profile_changed");
            return false;
        }
        ReferenceWait waiting = referenceWait;
        UUID taskId = taskSnapshot.taskId();
        releaseActiveLease();
        referenceWait = waiting;
        publishTaskState(NavigationTaskPhase.STARTING, NavigationTaskBlockReason.NONE,
                "resuming", boundFingerprint, waiting == null ? UUID.randomUUID() : taskId, -1L);
        return true;
    }

    private void tickNavigationTask() {
        switch (taskSnapshot.phase()) {
            case STARTING, WAITING_REFERENCE -> startTask();
            case RUNNING, HOLDING -> runTask();
            default -> {}
        }
    }

    /**
     * Starts a direct fly-to task. It checks the control requirements, computes the first guidance
     * output, and acquires the lease while publishing the first bundle at revision 0. Any failure
     * blocks with a reason that matches the cause.
     */
    private void startTask() {
        ExecutionContext context = resolveExecutionContext();
        if (context == null) return;
        if (isExecutableWaypointRoute(context.definition())) {
            startRouteTask(context);
            return;
        }
        if (context.computer().getFixedWingNavigationSettings() != null) {
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "fixed_wing_requires_waypoint_route");
            return;
        }
        NavigationPlanRequirements.Result requirements = NavigationPlanRequirements.resolve(
                context.network(), context.definition().directFlyTo().requestAttitudeHold());
        if (!requirements.ready()) {
            NavigationTaskBlockReason reason = requirements.status()
                    == NavigationPlanRequirements.Status.LOCAL_AUTHORITY_CONFLICT
                    ? NavigationTaskBlockReason.AUTHORITY_CONFLICT
                    : NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            blockAndRelease(reason, requirements.reason());
            return;
        }
        UUID taskId = taskSnapshot.taskId();
        if (taskId == null || context.vehicle().structureId() == null
                || context.network().dimensionId() == null) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "missing_task_or_vehicle_identity");
            return;
        }

        // Direct fly-to identities carry no planning session. Route tasks use the five-argument
        // form below.
        NavigationLeaseIdentity identity = new NavigationLeaseIdentity(
                context.network().dimensionId(), context.vehicle().structureId(),
                worldPosition.asLong(), taskId);
        NavigationPlanBinding binding = requirements.binding();
        NavigationDirectFlyToPlanner.Output output;
        try {
            output = NavigationDirectFlyToPlanner.compute(context.definition(), context.vehicle());
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "guidance_failed:" + invalidGuidance.getMessage());
            return;
        }
        // The acquiring bundle is revision 0. runTask pre-increments, so the first renewal
        // publishes revision 1.
        nextCommandRevision = 0L;
        NavigationLeaseBroker.BundleResult acquired = context.computer()
                .tryAcquireAndPublishNavigationLease(identity, context.network().topologyEpoch(),
                        binding.domains(), nextCommandRevision,
                        createCommands(binding, output));
        if (!acquired.succeeded() || acquired.token() == null) {
            NavigationTaskBlockReason reason = switch (acquired.status()) {
                case CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
                case TOPOLOGY_MISMATCH -> NavigationTaskBlockReason.TOPOLOGY_CHANGED;
                case COMPUTER_INACTIVE -> NavigationTaskBlockReason.COMPUTER_NOT_WORKING;
                default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            };
            blockAndRelease(reason, "lease_acquire:" + acquired.status());
            return;
        }

        activeIdentity = identity;
        activeLeaseToken = acquired.token();
        activeBinding = binding;
        activeComputerPos = context.computer().getBlockPos();
        boundTopologyEpoch = context.network().topologyEpoch();
        redstoneProgressAvailable = true;
        // Progress uses straight-line error. For example, 3 m horizontal and 4 m vertical give 5
        // m. The target counts as reached only when both tolerances hold.
        goggleProgress.sample(0, Math.hypot(output.horizontalDistance(), output.verticalError()),
                output.horizontalDistance() <= context.definition().directFlyTo().horizontalTolerance()
                        && Math.abs(output.verticalError()) <= context.definition().directFlyTo().verticalTolerance());
        visualTargetWorld = new Vector3d(context.definition().target().x(),
                context.definition().target().y(), context.definition().target().z());
        publishTaskState(NavigationTaskPhase.RUNNING, NavigationTaskBlockReason.NONE,
                "running", boundFingerprint, taskId, nextCommandRevision);
        debugLegacyControlSample(context, binding, output,
                nextCommandRevision, acquired.status().name(), true);
    }

    /**
     * One running tick of a direct fly-to. It checks the topology epoch and the lease runtime,
     * renews the lease, recomputes guidance and publishes the next command revision, then counts
     * arrival dwell towards completion.
     */
    private void runTask() {
        ExecutionContext context = resolveExecutionContext();
        if (context == null) return;
        if (isExecutableWaypointRoute(context.definition())) {
            runRouteTask(context);
            return;
        }
        if (context.computer().getFixedWingNavigationSettings() != null) {
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "fixed_wing_requires_waypoint_route");
            return;
        }
        if (context.network().topologyEpoch() != boundTopologyEpoch) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED,
                    "controller_topology_changed");
            return;
        }
        if (activeIdentity == null || activeLeaseToken == null || activeBinding == null) {
            markPreempted("lease_runtime_missing");
            return;
        }

        NavigationLeaseBroker.Status renewed = context.computer()
                .renewNavigationLease(activeIdentity, activeLeaseToken);
        // A renewal refused because the computer is inactive blocks the task. Any other refusal
        // counts as losing the lease to something else and marks the task preempted.
        if (renewed != NavigationLeaseBroker.Status.RENEWED) {
            if (renewed == NavigationLeaseBroker.Status.COMPUTER_INACTIVE) {
                blockAndRelease(NavigationTaskBlockReason.COMPUTER_NOT_WORKING,
                        "lease_renew:" + renewed);
            } else {
                markPreempted("lease_renew:" + renewed);
            }
            return;
        }

        NavigationDirectFlyToPlanner.Output output;
        try {
            output = NavigationDirectFlyToPlanner.compute(context.definition(), context.vehicle());
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "guidance_failed:" + invalidGuidance.getMessage());
            return;
        }
        if (nextCommandRevision == Long.MAX_VALUE) {
            blockAndRelease(NavigationTaskBlockReason.PUBLISH_REJECTED,
                    "command_revision_exhausted");
            return;
        }
        long publishedRevision = ++nextCommandRevision;
        NavigationLeaseBroker.Status published = context.computer().publishNavigationCommands(
                activeIdentity, activeLeaseToken, publishedRevision, createCommands(activeBinding, output));
        if (published != NavigationLeaseBroker.Status.PUBLISHED) {
            markPreempted("command_publish:" + published);
            return;
        }

        if (output.arrived()) {
            if (arrivalDwellTicks < Integer.MAX_VALUE) {
                arrivalDwellTicks++;
            }
        } else {
            arrivalDwellTicks = 0;
        }
        // Completion needs consecutive arrived ticks. With dwellTicks set to 3, arrivals on three
        // ticks in a row complete the task on the third, and one tick without arrival starts the
        // count again.
        boolean completed = output.arrived()
                && arrivalDwellTicks >= context.definition().directFlyTo().dwellTicks();
        redstoneProgressAvailable = true;
        goggleProgress.sample(0, Math.hypot(output.horizontalDistance(), output.verticalError()),
                output.horizontalDistance() <= context.definition().directFlyTo().horizontalTolerance()
                        && Math.abs(output.verticalError()) <= context.definition().directFlyTo().verticalTolerance());
        visualTargetWorld = new Vector3d(context.definition().target().x(),
                context.definition().target().y(), context.definition().target().z());
        debugLegacyControlSample(context, activeBinding, output,
                publishedRevision, published.name(), completed);
        if (completed) {
            UUID completedTask = taskSnapshot.taskId();
            // Keeps progress observation on release so the resolver stays open for
            // refreshCompletedProgress, and publishes COMPLETED with the revision that was just
            // sent.
            releaseActiveLease(true);
            publishTaskState(NavigationTaskPhase.COMPLETED, NavigationTaskBlockReason.NONE,
                    "completed", boundFingerprint, completedTask, publishedRevision);
        } else {
            // Only the command revision changes while running, so editors holding the current task
            // revision stay valid.
            refreshRunningSnapshot(publishedRevision);
        }
    }

    /**
     * Starts or restarts a route task. It validates requirements and any reference wait, resolves
     * inputs, builds or refreshes the follower, and computes the first output before acquiring the
     * lease. Task state is committed only after the acquisition succeeds.
     */
    private void startRouteTask(ExecutionContext context) {
        if (context.definition().waypointRoute().endBehavior()
                == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && context.computer().getFixedWingNavigationSettings() == null) {
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "approach_landing_requires_fixed_wing");
            return;
        }
        NavigationRouteRequirements.Result requirements = NavigationRouteRequirements.resolve(
                context.network(), Objects.requireNonNull(boundFingerprint, "boundFingerprint"),
                boundSlotGeneration, context.definition().waypointRoute());
        if (!requirements.ready()) {
            blockRouteRequirements(requirements);
            return;
        }
        UUID taskId = taskSnapshot.taskId();
        if (taskId == null || context.vehicle().structureId() == null
                || context.network().dimensionId() == null) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "missing_task_or_vehicle_identity");
            return;
        }
        NavigationRouteBinding binding = requirements.binding();
        ReferenceWait waiting = referenceWait;
        // A task resumed from a reference wait must still target the same computer, structure,
        // dimension, topology and lease contract. Otherwise validateReferenceWait blocks it.
        if (waiting != null && !validateReferenceWait(context, binding, waiting)) return;

        NavigationRouteFollower refreshedFollower;
        NavigationProfileDefinition.WaypointRoute resolvedRoute =
                resolveRouteInputs(context.definition().waypointRoute(), context.vehicle());
        // A null result means resolveRouteInputs has already blocked the task or is inside the AFN
        // startup grace period.
        if (resolvedRoute == null) return;
        UUID planningSession = taskId;
        try {
            if (routeFollower == null) {
                refreshedFollower = new NavigationRouteFollower(resolvedRoute,
                        binding.bodyForward(), binding.velocitySettings(),
                        binding.angularVelocitySettings(), ROUTE_CONSTANTS, context.vehicle());
            } else if (waiting != null) {
                refreshedFollower = routeFollower.withResolvedRoute(
                        resolvedRoute, context.vehicle());
                if (!waiting.binding().equals(binding)) {
                    refreshedFollower = refreshedFollower.withControllerSettings(
                            binding.velocitySettings(), binding.angularVelocitySettings(),
                            context.vehicle());
                }
            } else {
                // An existing follower may hold orbit or landing state. The checkpoint is checked
                // against the new binding, vehicle, computer and configuration, and "none" means
                // it can be resumed.
                boolean orbitRecovery = routeFollower.hasOrbitResumeState();
                String rejected = orbitRecovery
                        ? orbitResume == null ? "no_checkpoint"
                        : orbitResume.rejection(binding, context.vehicle(),
                                context.computer().getBlockPos().asLong(), System.nanoTime(),
                                NavigationLandingResume.configuration(
                                        context.computer().getFixedWingNavigationSettings()),
                                context.computer(), context.computer().navigationBodyIdentity())
                        : !routeFollower.hasLandingResumeState() ? "not_landing"
                                : landingResume == null ? "no_checkpoint"
                        : landingResume.rejection(binding, context.vehicle(),
                                context.computer().getBlockPos().asLong(),
                                System.nanoTime(),
                                NavigationLandingResume.configuration(
                                        context.computer().getFixedWingNavigationSettings()),
                                context.computer());
                refreshedFollower = routeFollower.withResolvedRoute(
                        resolvedRoute, context.vehicle());
                boolean sameRoute = routeFollower.resolvedRoute()
                        .equals(refreshedFollower.resolvedRoute());
                // Resuming also requires that refreshing inputs left the resolved route unchanged.
                // Otherwise the follower is rebound and plans from the current vehicle state. A
                // resume keeps the checkpoint's planning session so the computer sees the same
                // plan continue.
                if ("none".equals(rejected) && sameRoute) {
                    refreshedFollower = orbitRecovery
                            ? refreshedFollower.resumeOrbit(context.vehicle())
                            : refreshedFollower.resumeLanding(context.vehicle());
                    NavigationLandingResume retained = orbitRecovery
                            ? orbitResume.publication() : landingResume;
                    if (retained.planningSession() != null) {
                        planningSession = retained.planningSession();
                    }
                } else {
                    refreshedFollower = refreshedFollower.rebind(
                            binding.bodyForward(), binding.velocitySettings(),
                            binding.angularVelocitySettings(), context.vehicle());
                }
                NavigationLandingResume checkpoint = orbitRecovery && orbitResume != null
                        ? orbitResume.publication() : landingResume;
                if (checkpoint != null && NavigationTerminalDiagnostics.isEnabled()) {
                    LOGGER.info("[NavigationTerminal] event={} retained={} reason={} publicationAgeMs={} leaseLostAgeMs={} lastRenewAgeMs={} physicalGap={} terminal={}",
                            orbitRecovery ? "orbit_lease_resume" : "landing_lease_resume",
                            "none".equals(rejected) && sameRoute, sameRoute ? rejected : "target_changed",
                            (System.nanoTime() - checkpoint.publishedNanos())
                                    / 1_000_000.0,
                            (System.nanoTime() - landingLeaseLostNanos) / 1_000_000.0,
                            (System.nanoTime() - lastRouteRenewNanos) / 1_000_000.0,
                            context.vehicle().physicsTimeSeconds()
                                    - checkpoint.vehicle().physicsTimeSeconds(),
                            worldPosition);
                }
            }
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_follower_init_failed:" + invalidGuidance.getMessage());
            return;
        }
        NavigationRouteFollower.Output output;
        // Remembered before selection and update so the diagnostic sample can show any waypoint
        // jump in this tick.
        int waypointFrom = refreshedFollower.waypointIndex();
        try {
            applyRouteSelection(refreshedFollower, context.vehicle());
// Resuming the final hold happens after the selection is applied, so the follower is already at
// the last path acknowledged by requestStart.
if (resumeHoldingAfterLoad) {
    refreshedFollower.resumeFinalHold(context.vehicle());
    resumeHoldingAfterLoad = false;
}
        output = refreshedFollower.withFlightTerminalSettings(binding.flightSettings())
                .withObservationTime(level.getGameTime() / 20.0)
                .updateFromComputer(
                        context.vehicle(), context.computer(), binding.velocityController().index());
        resolvedRoute = refreshedFollower.resolvedRoute();
        } catch (FixedWingReferenceUnavailableException waitingForReference) {
            // The first follower is kept even while waiting, so the next attempt continues with it
            // instead of building a new one.
            if (routeFollower == null) routeFollower = refreshedFollower;
            waitForReference(context, binding);
            return;
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_guidance_failed:" + invalidGuidance.getMessage());
            return;
        }

        // The planning session is part of the lease identity, so a resumed plan and a fresh plan
        // are told apart.
        NavigationLeaseIdentity identity = new NavigationLeaseIdentity(
                context.network().dimensionId(), context.vehicle().structureId(),
                worldPosition.asLong(), taskId, planningSession);
        nextCommandRevision = 0L;
        NavigationLeaseBroker.BundleResult acquired = context.computer()
                .tryAcquireAndPublishNavigationLease(identity, context.network().topologyEpoch(),
                        binding.domains(), nextCommandRevision, createRouteCommands(binding, output));
        if (!acquired.succeeded() || acquired.token() == null) {
            NavigationTaskBlockReason reason = switch (acquired.status()) {
                case CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
                case TOPOLOGY_MISMATCH -> NavigationTaskBlockReason.TOPOLOGY_CHANGED;
                case COMPUTER_INACTIVE -> NavigationTaskBlockReason.COMPUTER_NOT_WORKING;
                default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            };
            blockAndRelease(reason, "route_lease_acquire:" + acquired.status());
            return;
        }

        activeIdentity = identity;
        routeFollower = refreshedFollower;
        routeSelection.acknowledge(output.waypointIndex());
// Holding the lease makes older resume checkpoints obsolete. The publication just made becomes the
// new checkpoint for any later stale-token preemption.
landingResume = null;
orbitResume = null;
lastRouteRenewNanos = System.nanoTime();
lastRoutePublication = new NavigationLandingResume(binding, context.vehicle(),
        context.computer().getBlockPos().asLong(), lastRouteRenewNanos,
        NavigationLandingResume.configuration(context.computer().getFixedWingNavigationSettings()),
        context.computer(), identity.planningSession());
rememberOrbitPublication(context.computer());
        referenceWait = null;
        activeLeaseToken = acquired.token();
        activeRouteBinding = binding;
        activeBinding = null;
        activeComputerPos = context.computer().getBlockPos();
        boundTopologyEpoch = context.network().topologyEpoch();
        sampleRouteGoggleProgress(output);
        NavigationProfileDefinition.Waypoint visualWaypoint =
                routeFollower.resolvedRoute().paths().get(output.waypointIndex()).waypoint();
        // The visual target follows the follower's moving reference when it has one, otherwise the
        // waypoint of the current path.
        visualTargetWorld = routeFollower.followReference() != null
                ? routeFollower.followReference()
                : new Vector3d(visualWaypoint.x(), visualWaypoint.y(), visualWaypoint.z());
        NavigationTaskPhase startedPhase = output.holding()
                ? NavigationTaskPhase.HOLDING : NavigationTaskPhase.RUNNING;
        publishTaskState(startedPhase, NavigationTaskBlockReason.NONE,
                output.holding() ? holdingTaskMessage(context.definition().waypointRoute(), output)
                        : "running_route:waypoint=" + output.waypointIndex(),
                boundFingerprint, taskId, nextCommandRevision);
        debugRouteControlSample(context, binding, resolvedRoute, output,
                waypointFrom, nextCommandRevision, acquired.status().name(), true);
        // A route can already be complete on its first step, for example when resumed at its end.
        // If its end behaviour releases control, the new lease is released right away.
        if (output.routeComplete() && context.definition().waypointRoute()
                .endBehavior().releasesControl()) {
            long completedRevision = nextCommandRevision;
            releaseActiveLease(true, output.flightDirection().tracking() ? context : null);
            publishTaskState(NavigationTaskPhase.COMPLETED, NavigationTaskBlockReason.NONE,
                    "completed_route", boundFingerprint, taskId, completedRevision);
        }
    }

    /**
     * One running tick of a route task. Requirements are resolved again each tick, and a binding
     * with a different lease contract blocks the task. The refreshed follower and binding are
     * stored only after the command publish succeeds.
     */
    private void runRouteTask(ExecutionContext context) {
        if (context.network().topologyEpoch() != boundTopologyEpoch) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED,
                    "controller_topology_changed");
            return;
        }
        if (activeIdentity == null || activeLeaseToken == null
                || activeRouteBinding == null || routeFollower == null) {
            markPreempted("route_lease_runtime_missing");
            return;
        }
        NavigationRouteRequirements.Result currentRequirements = NavigationRouteRequirements.resolve(
                context.network(), Objects.requireNonNull(boundFingerprint, "boundFingerprint"),
                boundSlotGeneration, context.definition().waypointRoute());
        if (!currentRequirements.ready()) {
            blockRouteRequirements(currentRequirements);
            return;
        }
        NavigationRouteBinding refreshedBinding = currentRequirements.binding();
        if (!activeRouteBinding.sameLeaseContractAs(refreshedBinding)) {
            blockAndRelease(NavigationTaskBlockReason.CONTROL_CONFIGURATION_CHANGED,
                    "route_binding_changed");
            return;
        }
        // Inputs are resolved before the renewal, so a failure in resolving blocks and releases
        // without renewing first.
        NavigationProfileDefinition.WaypointRoute resolvedRoute =
                resolveRouteInputs(context.definition().waypointRoute(), context.vehicle());
        if (resolvedRoute == null) return;

        NavigationLeaseBroker.Status renewed = context.computer()
                .renewNavigationLease(activeIdentity, activeLeaseToken);
        if (renewed != NavigationLeaseBroker.Status.RENEWED) {
            if (renewed == NavigationLeaseBroker.Status.COMPUTER_INACTIVE) {
                blockAndRelease(NavigationTaskBlockReason.COMPUTER_NOT_WORKING,
                        "route_lease_renew:" + renewed);
            } else {
                markPreempted("route_lease_renew:" + renewed);
            }
            return;
        }
        NavigationRouteFollower.Output output;
        int waypointFrom = routeFollower.waypointIndex();
        lastRouteRenewNanos = System.nanoTime();
        NavigationRouteFollower refreshedFollower;
        try {
            refreshedFollower = routeFollower.withResolvedRoute(resolvedRoute, context.vehicle());
            // A binding that differs but keeps the same lease contract only changes controller
            // settings, so the follower is updated in place instead of blocking.
            if (!activeRouteBinding.equals(refreshedBinding)) {
                refreshedFollower = refreshedFollower.withControllerSettings(
                        refreshedBinding.velocitySettings(),
                        refreshedBinding.angularVelocitySettings(), context.vehicle());
            }
            applyRouteSelection(refreshedFollower, context.vehicle());
output = refreshedFollower.withFlightTerminalSettings(refreshedBinding.flightSettings())
                    .withObservationTime(level.getGameTime() / 20.0)
                    .updateFromComputer(
                            context.vehicle(), context.computer(), refreshedBinding.velocityController().index());
resolvedRoute = refreshedFollower.resolvedRoute();
        } catch (FixedWingReferenceUnavailableException waitingForReference) {
            // A missing fixed-wing reference releases the lease into a reference wait, and the
            // task leaves the running phase.
            waitForReference(context, activeRouteBinding);
            return;
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_guidance_failed:" + invalidGuidance.getMessage());
            return;
        }
        if (nextCommandRevision == Long.MAX_VALUE) {
            blockAndRelease(NavigationTaskBlockReason.PUBLISH_REJECTED,
                    "command_revision_exhausted");
            return;
        }
        long publishedRevision = ++nextCommandRevision;
        NavigationLeaseBroker.Status published = context.computer().publishNavigationCommands(
                activeIdentity, activeLeaseToken, publishedRevision,
                createRouteCommands(refreshedBinding, output));
        if (published != NavigationLeaseBroker.Status.PUBLISHED) {
            markPreempted("route_command_publish:" + published);
            return;
        }

        routeFollower = refreshedFollower;
        activeRouteBinding = refreshedBinding;
        routeSelection.acknowledge(output.waypointIndex());
lastRoutePublication = new NavigationLandingResume(refreshedBinding, context.vehicle(),
        context.computer().getBlockPos().asLong(), System.nanoTime(),
        NavigationLandingResume.configuration(context.computer().getFixedWingNavigationSettings()),
        context.computer(), activeIdentity.planningSession());
rememberOrbitPublication(context.computer());
        // Only the first holding output moves the task into HOLDING. Later holding ticks refresh
        // the snapshot without a new revision.
        boolean enteringHolding = output.holding()
                && taskSnapshot.phase() != NavigationTaskPhase.HOLDING;
        sampleRouteGoggleProgress(output);
        NavigationProfileDefinition.Waypoint visualWaypoint =
                routeFollower.resolvedRoute().paths().get(output.waypointIndex()).waypoint();
        visualTargetWorld = routeFollower.followReference() != null
                ? routeFollower.followReference()
                : new Vector3d(visualWaypoint.x(), visualWaypoint.y(), visualWaypoint.z());
        debugRouteControlSample(context, activeRouteBinding, resolvedRoute, output,
                waypointFrom, publishedRevision, published.name(),
                output.advancedWaypoint()
                        || (output.routeComplete()
                        && taskSnapshot.phase() != NavigationTaskPhase.HOLDING)
                        || enteringHolding);
        if (output.routeComplete() && context.definition().waypointRoute()
                .endBehavior().releasesControl()) {
            UUID completedTask = taskSnapshot.taskId();
            releaseActiveLease(true, output.flightDirection().tracking() ? context : null);
            publishTaskState(NavigationTaskPhase.COMPLETED, NavigationTaskBlockReason.NONE,
                    "completed_route", boundFingerprint, completedTask, publishedRevision);
            return;
        }
        if (enteringHolding) {
            publishTaskState(NavigationTaskPhase.HOLDING,
                    NavigationTaskBlockReason.NONE,
                    holdingTaskMessage(context.definition().waypointRoute(), output), boundFingerprint,
                    taskSnapshot.taskId(), publishedRevision);
            return;
        }
        // The snapshot is only refreshed unless a waypoint was advanced or a hold was left. Either
        // of those publishes RUNNING with a new task revision.
        if (!output.advancedWaypoint() && (output.holding()
                || taskSnapshot.phase() != NavigationTaskPhase.HOLDING)) {
            refreshRunningSnapshot(publishedRevision);
            return;
        }
        publishTaskState(NavigationTaskPhase.RUNNING, NavigationTaskBlockReason.NONE,
                "running_route:waypoint=" + output.waypointIndex(),
                boundFingerprint, taskSnapshot.taskId(), publishedRevision);
    }

    /**
     * Moves the follower to the selected waypoint when a selection is pending or the indices
     * differ. It resets goggle progress so the new waypoint's distance is not mixed with the old
     * one. Acknowledgement happens later, once a publish succeeds.
     */
    private void applyRouteSelection(
            NavigationRouteFollower follower,
            NavigationVehicleStateSnapshot vehicle) {
        if (!routeSelection.pending()
                && follower.waypointIndex() == routeSelection.waypointIndex()) {
            return;
        }
        int previous = follower.waypointIndex();
        goggleProgress.reset();
        follower.selectWaypoint(routeSelection.waypointIndex(), vehicle);
        debugRouteSelectionApplied(previous, follower.waypointIndex());
    }

    private void debugRouteSelectionApplied(int from, int to) {
        if (!NavigationTerminalDiagnostics.isEnabled()
                || level == null
                || level.isClientSide) {
            return;
        }
        try {
            LOGGER.info(
                    "[NavigationTerminal] event=route_selection_applied "
                            + "gameTime={} dimension={} terminal={} "
                            + "taskId={} phase={} from={} to={} "
                            + "pending={} slotGeneration={}",
                    level.getGameTime(),
                    level.dimension().location(),
                    worldPosition,
                    taskSnapshot.taskId(),
                    taskSnapshot.phase(),
                    from,
                    to,
                    routeSelection.pending(),
                    boundSlotGeneration);
        } catch (Throwable ignored) {
            // 诊断失败不得阻止已批准的区段选择生效。
        }
    }

    /**
     * Maps route requirement failures to block reasons. Any status without a specific mapping
     * becomes CONTROL_PORTS_UNAVAILABLE.
     */
    private void blockRouteRequirements(NavigationRouteRequirements.Result requirements) {
        NavigationTaskBlockReason reason = switch (requirements.status()) {
            case LOCAL_AUTHORITY_CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
            case AMBIGUOUS_PRIMARY -> NavigationTaskBlockReason.CONTROL_PORT_AMBIGUOUS;
            default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
        };
        blockAndRelease(reason, requirements.reason());
    }

    private static boolean isExecutableWaypointRoute(NavigationProfileDefinition definition) {
        return definition.isWaypointRoute()
                && NavigationTerminalProfileCompatibility.isExecutable(definition);
    }

    @Nullable
    private NavigationProfileDefinition.WaypointRoute resolveRouteInputs(
            NavigationProfileDefinition.WaypointRoute route,
            NavigationVehicleStateSnapshot vehicle) {
        return resolveRouteInputs(route, vehicle, false);
    }

    /**
     * Resolves a route's inputs in order: self frames, AFN values, fire-control map samples, then
     * self references against the map-resolved route. In observe-only mode failures return null
     * without blocking the task, but AFN remote state is still applied.
     */
    @Nullable
    private NavigationProfileDefinition.WaypointRoute resolveRouteInputs(
            NavigationProfileDefinition.WaypointRoute route,
            NavigationVehicleStateSnapshot vehicle,
            boolean observeOnly) {
        if (!(level instanceof ServerLevel serverLevel)) {
            if (!observeOnly) blockAndRelease(
                    NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE,
                    "afn_server_level_unavailable");
            return null;
        }
        try {
            if (NavigationSelfRouteResolver.usesSelf(route)) {
                UUID terminalStructureId = PhysicsStructureIdentity.getUuid(
                        AttitudeTargetUtil.getContainingSubLevel(
                                level, worldPosition, this));
                route = NavigationSelfRouteResolver.resolveFrames(
                        route, vehicle, terminalStructureId);
            }
        } catch (Exception invalidSelf) {
            if (!observeOnly) blockAndRelease(
                    NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "self_resolution_failed:" + invalidSelf.getMessage());
            return null;
        }
        NavigationAfnRouteResolver.Result resolved = afnRouteResolver.resolve(
                serverLevel, worldPosition, route,
                afnRemoteDeviceId, afnRemoteOwnerGeneration,
                Set.copyOf(infiniteRangeChannels));
        applyAfnRemoteState(resolved.remoteState());
        if (!resolved.ready()) {
            // While STARTING, a route waiting for its first AFN payload returns null without
            // blocking until the startup grace runs out.
            if (!observeOnly && resolved.waitingForPayload()
                    && keepWaitingForAfnStartupPayload(
                            serverLevel.getGameTime(), resolved.reason())) {
                return null;
            }
            if (!observeOnly) blockAndRelease(
                    NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE,
                    resolved.reason());
            return null;
        }
        // A successful AFN resolve ends any startup wait, so a later wait starts its grace from
        // the beginning.
        afnStartupWaitStartGameTime = Long.MIN_VALUE;
        NavigationProfileDefinition.WaypointRoute mapResolved;
        try {
            mapResolved = NavigationFcMapRouteResolver.resolve(
                    resolved.route(),
                    source -> FireControlMapCompat.sample(serverLevel, source));
        } catch (RuntimeException unavailable) {
            // An exception without a message falls back to the fcmap_source_unavailable detail.
            if (!observeOnly) blockAndRelease(
                    NavigationTaskBlockReason.FCMAP_INPUT_UNAVAILABLE,
                    java.util.Objects.requireNonNullElse(
                            unavailable.getMessage(),
                            "fcmap_source_unavailable"));
            return null;
        }
        if (!NavigationSelfRouteResolver.usesSelf(mapResolved)) return mapResolved;
        try {
            UUID terminalStructureId = PhysicsStructureIdentity.getUuid(
                    AttitudeTargetUtil.getContainingSubLevel(
                            level, worldPosition, this));
            return NavigationSelfRouteResolver.resolve(
                    mapResolved, vehicle, terminalStructureId);
        } catch (Exception invalidSelf) {
            if (!observeOnly) blockAndRelease(
                    NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "self_resolution_failed:" + invalidSelf.getMessage());
            return null;
        }
    }

    /**
     * Adopts a remote state from the resolver. A configuration cleared by the service empties the
     * channel set and advances the revision inline. A new non-NIL owner generation is stored.
     * Clients are synced only if something changed.
     */
    private void applyAfnRemoteState(AfnVariableRemoteState state) {
        boolean changed = afnRemoteStatus != state.status()
                || !Objects.equals(afnRemoteDetail, state.detail());
        afnRemoteStatus = state.status();
        afnRemoteDetail = state.detail();
        if (state.configurationCleared()) {
            if (!infiniteRangeChannels.isEmpty()) {
                infiniteRangeChannels.clear();
                afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
                if (configRevision == Long.MAX_VALUE) {
                    throw new IllegalStateException(
                            "navigation terminal config revision exhausted");
                }
                configRevision++;
                changed = true;
            }
        } else if (!AfnVariableBatchRequest.NIL_UUID.equals(
                state.ownerGeneration())
                && !state.ownerGeneration().equals(
                afnRemoteOwnerGeneration)) {
            afnRemoteOwnerGeneration = state.ownerGeneration();
            changed = true;
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    /**
     * Returns whether a starting task may keep waiting for its AFN payload. The first waiting
     * tick, or a game time that went backwards, restarts the wait and publishes STARTING with the
     * resolver's detail.
     */
    private boolean keepWaitingForAfnStartupPayload(
            long gameTime, String detail) {
        if (taskSnapshot.phase() != NavigationTaskPhase.STARTING) {
            return false;
        }
        if (afnStartupWaitStartGameTime == Long.MIN_VALUE
                || gameTime < afnStartupWaitStartGameTime) {
            afnStartupWaitStartGameTime = gameTime;
            publishTaskState(
                    NavigationTaskPhase.STARTING,
                    NavigationTaskBlockReason.NONE,
                    detail,
                    boundFingerprint,
                    taskSnapshot.taskId(),
                    -1L);
        }
        return NavigationAfnStartupPolicy.withinGrace(
                afnStartupWaitStartGameTime, gameTime);
    }

    private static String holdingTaskMessage(
            NavigationProfileDefinition.WaypointRoute route,
            NavigationRouteFollower.Output output) {
        // Only a hovering output on a route that ends in HOVER is described as hovering. Any other
        // hold is described as holding the last target.
        return output.hovering()
                && route.endBehavior()
                == NavigationProfileDefinition.EndBehavior.HOVER
                ? "hovering_at_route_target"
                : "holding_last_route_target";
    }

    /**
     * Checks, in order, the profile binding, schema, AFN authorisation, network status, computer
     * state and mode, target dimension, the computer itself, and the vehicle sample's
     * availability, freshness and dimension. The first failure blocks the task with its own reason
     * and returns null.
     */
    @Nullable
    private ExecutionContext resolveExecutionContext() {
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!profileBindingMatches(slot)) {
            blockAndRelease(NavigationTaskBlockReason.PROFILE_CHANGED,
                    "profile_binding_changed");
            return null;
        }
        NavigationProfileDefinition definition = slot.definition().orElseThrow();
        NavigationTaskBlockReason schemaReason =
                NavigationTerminalProfileCompatibility.blockReason(definition);
        if (schemaReason != NavigationTaskBlockReason.NONE) {
            blockAndRelease(schemaReason,
                    "unsupported_profile_schema:" + definition.schemaVersion());
            return null;
        }
        if (waitForAutomaticAfnAuthorization()) {
            return null;
        }

        NavigationControlNetworkSnapshot network = controlNetworkSnapshot;
        NavigationTaskBlockReason networkReason = switch (network.status()) {
            case AVAILABLE -> NavigationTaskBlockReason.NONE;
            case UNLINKED -> NavigationTaskBlockReason.UNLINKED;
            case COMPUTER_UNAVAILABLE -> NavigationTaskBlockReason.COMPUTER_UNAVAILABLE;
            case LINK_MISMATCH -> NavigationTaskBlockReason.LINK_MISMATCH;
        };
        if (networkReason != NavigationTaskBlockReason.NONE) {
            blockAndRelease(networkReason, "network:" + network.status());
            return null;
        }
        if (!network.computerWorking()) {
            blockAndRelease(NavigationTaskBlockReason.COMPUTER_NOT_WORKING,
                    "computer_not_working");
            return null;
        }
        // Any non-zero computer mode blocks with WRONG_COMPUTER_MODE.
        if (network.computerMode() != 0) {
            blockAndRelease(NavigationTaskBlockReason.WRONG_COMPUTER_MODE,
                    "computer_not_in_work_mode");
            return null;
        }
        String profileDimension = definition.isWaypointRoute()
                ? definition.waypointRoute().dimension().toString()
: definition.target().dimension().toString();
        if (network.dimensionId() == null || !profileDimension.equals(network.dimensionId())) {
            blockAndRelease(NavigationTaskBlockReason.WRONG_DIMENSION,
                    "target_dimension_mismatch");
            return null;
        }
        NavigationComputer computer = linkedComputer();
        if (computer == null) {
            blockAndRelease(NavigationTaskBlockReason.COMPUTER_UNAVAILABLE,
                    "linked_computer_unavailable");
            return null;
        }
        NavigationVehicleStateSnapshot vehicle = computer.getNavigationVehicleStateSnapshot();
        if (!vehicle.available()) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    vehicle.reason());
            return null;
        }
        if (!vehicle.isFreshAt(System.nanoTime(), VEHICLE_STATE_MAX_AGE_NANOS)) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_STALE,
                    "vehicle_state_stale");
            return null;
        }
        // The vehicle's dimension must equal the network's. The profile's dimension was compared
        // with the network's above.
        if (!Objects.equals(network.dimensionId(), vehicle.dimensionId())) {
            blockAndRelease(NavigationTaskBlockReason.WRONG_DIMENSION,
                    "vehicle_dimension_mismatch");
            return null;
        }
        return new ExecutionContext(definition, network, computer, vehicle);
    }

    /**
     * Builds a command for every domain the binding leases. Velocity X and Z and altitude track
     * the planner output. Vertical body velocity is suppressed when it is leased, and any leased
     * participation domain not otherwise used is switched off.
     */
    private Map<NavigationControlDomain, NavigationControlCommand> createCommands(
            NavigationPlanBinding binding, NavigationDirectFlyToPlanner.Output output) {
        Map<NavigationControlDomain, NavigationControlCommand> commands = new HashMap<>();
        NavigationControlDomain velocityY = NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
        if (binding.domains().contains(velocityY)) {
            commands.put(velocityY, NavigationControlCommand.Axis.SUPPRESS);
        }
        commands.put(NavigationControlDomain.participation(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation()),
                NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityX()));
        commands.put(NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityZ()));

        commands.put(NavigationControlDomain.participation(
                binding.altitudeControllerIndex(), binding.altitudeNodeIncarnation()),
                NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(NavigationControlDomain.axis(
                binding.altitudeControllerIndex(), binding.altitudeNodeIncarnation(),
                NavigationControlDomain.SemanticAxis.ALTITUDE),
                NavigationControlCommand.Axis.track(output.altitudeTarget()));

        if (binding.usesAttitudeHold()) {
            commands.put(NavigationControlDomain.participation(
                    binding.attitudeControllerIndex(), binding.attitudeNodeIncarnation()),
                    NavigationControlCommand.Participation.REQUEST_ON);
        }
        for (NavigationControlDomain domain : binding.domains()) {
            if (domain instanceof NavigationControlDomain.Participation
                    && !commands.containsKey(domain)) {
                commands.put(domain, NavigationControlCommand.Participation.REQUEST_OFF);
            }
        }
        // The bundle must cover exactly the leased domains. A missing or extra domain throws
        // before anything is published, and the caller reports that as failed guidance.
        if (!commands.keySet().equals(binding.domains())) {
            throw new IllegalStateException("navigation command bundle is incomplete");
        }
        return Map.copyOf(commands);
    }

    private Map<NavigationControlDomain, NavigationControlCommand> createRouteCommands(
            NavigationRouteBinding binding, NavigationRouteFollower.Output output) {
        return NavigationRouteCommandFactory.create(binding, output);
    }

private void debugLegacyControlSample(ExecutionContext context,
                                      NavigationPlanBinding binding,
                                      NavigationDirectFlyToPlanner.Output output,
                                      long commandRevision,
                                      String publishStatus,
                                      boolean force) {
    UUID taskId = taskSnapshot.taskId();
    // Passes -1 as the waypoint index, so for direct fly-to only a new task, an arrival change,
    // force or the interval triggers a sample.
    if (!shouldLogControlSample(taskId, -1, output.arrived(), false, force)) return;
    try {
        NavigationVehicleStateSnapshot vehicle = context.vehicle();
        NavigationProfileDefinition definition = context.definition();
        NavigationProfileDefinition.Target target = definition.target();
        double errorBodyX = output.desiredBodyVelocityX() - vehicle.bodyVelocityX();
        double errorBodyZ = output.desiredBodyVelocityZ() - vehicle.bodyVelocityZ();
        LOGGER.info("[NavigationTerminal] event=control_sample plan=direct_fly_to "
        + "gameTime={} dimension={} terminal={} computer={} structureUuid={} taskId={} phase={} "
        + "profileSchema={} profileDocumentId={} profileDefinitionRevision={} profileHash={} "
        + "slotGeneration={} topologyEpoch={} networkRevision={} commandRevision={} publishStatus={} "
        + "vehicleSampleAgeMs={} targetWorld=({},{},{}) horizontalDistance={} verticalError={} "
        + "positionReached={} speedReached={} arrived={} dwell={}/{} "
        + "inputPositionWorld=({},{},{}) inputOrientationQuaternion=({},{},{},{}) "
        + "inputVelocityWorld=({},{},{}) inputVelocityBody=({},{},{}) "
        + "publishedTargetVelocityBodyXZ=({},{}) velocityErrorBodyXZ=({},{}) "
        + "publishedAltitudeTarget={} controllers=(velocity={},altitude={},attitude={})",
        level.getGameTime(), context.network().dimensionId(), worldPosition,
        context.network().computerPosition(), vehicle.structureId(), taskId, taskSnapshot.phase(),
        definition.schemaVersion(), definition.documentId(), definition.definitionRevision(),
        shortProfileHash(definition.canonicalHash()), boundSlotGeneration,
        context.network().topologyEpoch(), context.network().revision(), commandRevision, publishStatus,
        vehicleSampleAgeMillis(vehicle), target.x(), target.y(), target.z(),
        output.horizontalDistance(), output.verticalError(), output.positionReached(),
        output.speedReached(), output.arrived(), arrivalDwellTicks,
        definition.directFlyTo().dwellTicks(), vehicle.positionX(), vehicle.positionY(), vehicle.positionZ(),
        vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW(),
        vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ(),
        vehicle.bodyVelocityX(), vehicle.bodyVelocityY(), vehicle.bodyVelocityZ(),
        output.desiredBodyVelocityX(), output.desiredBodyVelocityZ(),
        errorBodyX, errorBodyZ, output.altitudeTarget(),
        binding.velocityControllerIndex(), binding.altitudeControllerIndex(), binding.attitudeControllerIndex());
    } catch (Throwable diagnosticFailure) {
        // 系统诊断不得改变导航租约和命令的所有权状态。
    }
}

/**
 * Logs fixed-wing plan, safety, orbit budget and candidate changes, then the throttled control
 * sample for one route tick. Diagnostic failures are swallowed so logging cannot change lease or
 * command state.
 */
private void debugRouteControlSample(ExecutionContext context,
                                     NavigationRouteBinding binding,
                                     NavigationProfileDefinition.WaypointRoute resolvedRoute,
                                     NavigationRouteFollower.Output output,
                                     int waypointFrom,
                                     long commandRevision,
                                     String publishStatus,
                                     boolean force) {
    UUID taskId = taskSnapshot.taskId();
    // While diagnostics are disabled, the remembered keys are cleared so that re-enabling logs the
    // current state again.
    if (!NavigationTerminalDiagnostics.isEnabled()) {
        lastLandingCandidateKey = null;
        lastLandingEventKey = null;
        lastLandingCandidateTick = Long.MIN_VALUE;
        lastLandingSafetyKey = null;
    } else if (routeFollower != null) {
        String key = taskId + ":" + routeFollower.fixedWingEventKey();
        if (!key.equals(lastLandingEventKey)) {
            lastLandingEventKey = key;
            try {
                LOGGER.info("[NavigationTerminal] event=landing_plan_change taskId={} "
                        + "commandRevision={} vehicle={} state={} detail={} output={}",
                        taskId, commandRevision, context.vehicle(), key,
                        routeFollower.fixedWingLandingTelemetry(), output);
            } catch (RuntimeException ignored) {
                // 日志不得阻止已规划的降落继续执行。
            }
        }
    }
    if (NavigationTerminalDiagnostics.isEnabled() && routeFollower != null) {
        String safetyKey = taskId + ":" + routeFollower.fixedWingLandingSafetyKey();
        if (!"none".equals(routeFollower.fixedWingLandingSafetyKey())
                && !safetyKey.equals(lastLandingSafetyKey)) {
            lastLandingSafetyKey = safetyKey;
            try {
                LOGGER.info("[NavigationTerminal] event=landing_safety_transition "
                        + "taskId={} commandRevision={} publishStatus={} vehicle={} detail={}",
                        taskId, commandRevision, publishStatus, context.vehicle(),
                        routeFollower.fixedWingLandingSafetyTelemetry());
            } catch (RuntimeException ignored) {
                // 诊断失败不得妨碍飞行器保持自身稳定状态。
            }
        }
        try {
            String orbitKey = routeFollower.fixedWingOrbitBudgetKey();
            if (!"none".equals(orbitKey) && orbitBudgetSampler.sample(
                    context.vehicle().physicsTimeSeconds(),
                    taskId + ":" + orbitKey)) {
                LOGGER.info("[NavigationTerminal] event=orbit_budget structureUuid={} "
                        + "terminal={} taskId={} physicsTime={} sampledNanos={} commandRevision={} "
                        + "publishStatus={} orbit={} detail={} meaning=planning_budget_not_maximum_speed",
                        context.vehicle().structureId(), worldPosition, taskId,
                        context.vehicle().physicsTimeSeconds(), context.vehicle().sampledNanos(),
                        commandRevision, publishStatus, routeFollower.orbitTelemetry(),
                        routeFollower.fixedWingOrbitBudgetTelemetry());
            }
        } catch (RuntimeException ignored) {
            // 飞行规划遥测不得改变传递给飞控的命令集合。
        }
    } else {
        // With diagnostics off or no follower, the orbit sampler is reset so that its throttling
        // starts fresh.
        orbitBudgetSampler.reset();
    }
    if (NavigationTerminalDiagnostics.isEnabled()
            && routeFollower != null && level != null && !level.isClientSide) {
        String candidateKey = taskId + ":" + routeFollower.fixedWingLandingCandidateKey();
        long now = level.getGameTime();
        if (!"none".equals(routeFollower.fixedWingLandingCandidateKey())
                && NavigationTerminalDiagnostics.shouldSampleRouteSignal(
                        now, lastLandingCandidateTick,
                        !candidateKey.equals(lastLandingCandidateKey))) {
            lastLandingCandidateTick = now;
            lastLandingCandidateKey = candidateKey;
            try {
                LOGGER.info("[NavigationTerminal] event=landing_candidate_sample "
                        + "taskId={} commandRevision={} vehicle={} detail={}",
                        taskId, commandRevision, context.vehicle(),
                        routeFollower.fixedWingLandingCandidateTelemetry());
            } catch (RuntimeException ignored) {
                // 诊断失败不得改变降落规划。
            }
        }
    }
    if (!shouldLogControlSample(taskId, output.waypointIndex(), output.arrived(),
            output.captureActive(), force)) return;
    try {
        NavigationVehicleStateSnapshot vehicle = context.vehicle();
        NavigationProfileDefinition definition = context.definition();
        NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
        NavigationProfileDefinition.PathEntry profilePath =
                route.paths().get(output.waypointIndex());
        NavigationProfileDefinition.PathEntry path =
                resolvedRoute.paths().get(output.waypointIndex());
        NavigationProfileDefinition.Waypoint profileTarget = profilePath.waypoint();
        NavigationProfileDefinition.Waypoint target = path.waypoint();
        NavigationProfileDefinition.AxisSetting effectivePitch = path.pitch();
        NavigationProfileDefinition.AxisSetting effectiveRoll = path.roll();
        NavigationProfileDefinition.AxisSetting effectiveYaw = path.yaw();
        // A hovering output uses the route's hover attitude as fixed angles, so the logged axes
        // show what is being flown rather than the path's settings.
        if (output.hovering()) {
            NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
            effectivePitch = new NavigationProfileDefinition.FixedAngle(hover.pitchDegrees());
            effectiveRoll = new NavigationProfileDefinition.FixedAngle(hover.rollDegrees());
            effectiveYaw = new NavigationProfileDefinition.FixedAngle(hover.yawDegrees());
        }
        NavigationControllerSettings.BodyVelocity linear = binding.velocitySettings();
        NavigationControllerSettings.BodyAngularVelocity angular =
                binding.angularVelocitySettings();
        NavigationForwardReferenceSnapshot forward = binding.forwardReference();
        double errorVelocityX = output.desiredBodyVelocityX() - vehicle.bodyVelocityX();
        double errorVelocityY = output.desiredBodyVelocityY() - vehicle.bodyVelocityY();
        double errorVelocityZ = output.desiredBodyVelocityZ() - vehicle.bodyVelocityZ();
        double errorAngularVelocityX = output.desiredBodyAngularVelocityX()
                - vehicle.bodyAngularVelocityX();
        double errorAngularVelocityY = output.desiredBodyAngularVelocityY()
                - vehicle.bodyAngularVelocityY();
        double errorAngularVelocityZ = output.desiredBodyAngularVelocityZ()
                - vehicle.bodyAngularVelocityZ();
        LOGGER.info("[NavigationTerminal] event=attitude_sample mode={} controller={} suppressed={} direction={}",
                path.attitudeControl().serializedName(),
                output.flightDirection().tracking()
                        ? binding.flightController().index()
                        : binding.angularVelocityController().index(),
                controllerIndexes(binding.suppressors()), output.flightDirection());
        LOGGER.info("[NavigationTerminal] event=control_sample plan=waypoint_route "
        + "gameTime={} dimension={} terminal={} computer={} structureUuid={} taskId={} phase={} "
        + "profileSchema={} profileName={} profileDocumentId={} profileDefinitionRevision={} "
        + "profileHash={} slotGeneration={} topologyEpoch={} networkRevision={} commandRevision={} "
        + "publishStatus={} vehicleSampleAgeMs={} waypointFrom={} waypointTo={} waypointCount={} profileTarget=({},{},{}) "
        + "targetWorld=({},{},{}) distance={} flightPreset={} orbit={} "
        + "follow={} smooth={} fixedWingStage={} landing={} "
        + "braking=(active={},approachSpeed={},availableDeceleration={},responseDistance={},estimatedStoppingDistance={},targetSpeed={}) "
        + "endBehavior={} final={} advanced={} "
        + "arrival=(positionReached={},speedReached={},attitudeSettled={},"
        + "captureActive={}) "
        + "arrived={} routeComplete={} holding={} hovering={} dwell={} profileThrottle=(linear={},angular={}) "
        + "profileAxes=(pitch={},roll={},yaw={}) "
        + "inputPositionWorld=({},{},{}) inputOrientationQuaternion=({},{},{},{}) "
        + "inputVelocityWorld=({},{},{}) inputVelocityBody=({},{},{}) "
        + "inputAngularVelocityBody=({},{},{}) "
        + "publishedTargetVelocityBody=({},{},{}) velocityErrorBody=({},{},{}) "
        + "publishedTargetAngularVelocityBody=({},{},{}) "
        + "angularVelocityErrorBody=({},{},{}) "
        + "controllers=(velocity={}:{},angular={}:{}) "
        + "suppressors=(altitude={},attitude={}) "
        + "forward=(status={},facing={},source={},revision={}) "
        + "linearAxisConfig=(x={},y={},z={}) "
        + "angularAxisConfig=(x={},y={},z={})",
        level.getGameTime(), context.network().dimensionId(), worldPosition,
        context.network().computerPosition(), vehicle.structureId(), taskId, taskSnapshot.phase(),
        definition.schemaVersion(), route.profileName(), definition.documentId(),
        definition.definitionRevision(), shortProfileHash(definition.canonicalHash()),
        boundSlotGeneration, context.network().topologyEpoch(), context.network().revision(),
        commandRevision, publishStatus, vehicleSampleAgeMillis(vehicle),
        waypointFrom, output.waypointIndex(), route.paths().size(),
        profileTarget.x(), profileTarget.y(), profileTarget.z(),
        target.x(), target.y(), target.z(), output.distanceToWaypoint(), path.flightPreset(),
        routeFollower == null ? null : routeFollower.orbitTelemetry(),
        routeFollower == null ? null : routeFollower.followTelemetry(),
        routeFollower == null ? null : routeFollower.smoothTelemetry(),
        routeFollower == null ? "none" : routeFollower.fixedWingStage(),
        routeFollower == null ? "none" : routeFollower.fixedWingLandingTelemetry(),
        output.brakingActive(), output.approachSpeed(),
        output.availableBrakingDeceleration(), output.brakingResponseDistance(),
        output.estimatedStoppingDistance(), output.brakingTargetSpeed(),
        route.endBehavior(), output.finalWaypoint(),
        output.advancedWaypoint(), output.positionReached(), output.speedReached(),
        output.attitudeSettled(), output.captureActive(),
        output.arrived(), output.routeComplete(), output.holding(), output.hovering(),
        output.arrivalDwellTicks(),
        path.linearVelocityThrottle(), path.angularVelocityThrottle(),
        effectivePitch,
        effectiveRoll, effectiveYaw, vehicle.positionX(),
        vehicle.positionY(), vehicle.positionZ(), vehicle.quaternionX(),
        vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW(),
        vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ(),
        vehicle.bodyVelocityX(), vehicle.bodyVelocityY(), vehicle.bodyVelocityZ(),
        vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
        vehicle.bodyAngularVelocityZ(),
        output.desiredBodyVelocityX(), output.desiredBodyVelocityY(),
        output.desiredBodyVelocityZ(), errorVelocityX, errorVelocityY, errorVelocityZ,
        output.desiredBodyAngularVelocityX(), output.desiredBodyAngularVelocityY(),
        output.desiredBodyAngularVelocityZ(),
        errorAngularVelocityX, errorAngularVelocityY, errorAngularVelocityZ,
        binding.velocityController().index(),
        binding.velocityController().nodeIncarnation(),
        binding.angularVelocityController() == null
                ? 0
                : binding.angularVelocityController().index(),
        binding.angularVelocityController() == null
                ? null
                : binding.angularVelocityController().nodeIncarnation(),
        controllerIndexes(binding.altitudeSuppressors()),
        controllerIndexes(binding.attitudeSuppressors()),
        forward.status(), forward.facing(), forward.sourcePos(),
        forward.revision(), linear.x(), linear.y(), linear.z(),
        angular == null ? null : angular.x(),
        angular == null ? null : angular.y(),
        angular == null ? null : angular.z());
    } catch (Throwable diagnosticFailure) {
        // 系统诊断不得改变导航租约和命令的所有权状态。
    }
}

/**
 * Decides whether a control sample is logged. It records the current task, waypoint, arrival and
 * capture state every time. A sample is logged on a new task, a waypoint change, an arrival or
 * capture change, force, or once 20 ticks have passed since the last logged sample.
 */
private boolean shouldLogControlSample(@Nullable UUID taskId,
                                       int waypointIndex,
                                       boolean arrived,
                                       boolean captureActive,
                                       boolean force) {
    // Turning diagnostics off resets the tracking, so the first sample after turning it on again
    // counts as a first sample.
    if (!NavigationTerminalDiagnostics.isEnabled()) {
        resetDebugControlState();
        return false;
    }
    if (level == null || level.isClientSide) return false;
    long gameTime = level.getGameTime();
    boolean firstSample = !debugControlLoggingActive
            || !java.util.Objects.equals(lastDebugTaskId, taskId);
    boolean waypointChanged = waypointIndex >= 0
            && waypointIndex != lastDebugWaypointIndex;
    boolean arrivalChanged = arrived != lastDebugArrived;
    boolean captureChanged = captureActive != lastDebugCaptureActive;
    debugControlLoggingActive = true;
    lastDebugTaskId = taskId;
    lastDebugWaypointIndex = waypointIndex;
    lastDebugArrived = arrived;
    lastDebugCaptureActive = captureActive;
    if (!firstSample && !waypointChanged && !arrivalChanged && !captureChanged
            && !force && lastDebugControlLogGameTime != Long.MIN_VALUE
            && gameTime - lastDebugControlLogGameTime < DEBUG_LOG_INTERVAL_TICKS) {
        return false;
    }
    lastDebugControlLogGameTime = gameTime;
    return true;
}

private void resetDebugControlState() {
    lastDebugControlLogGameTime = Long.MIN_VALUE;
    debugControlLoggingActive = false;
    lastDebugArrived = false;
    lastDebugCaptureActive = false;
    lastDebugWaypointIndex = -1;
    lastDebugTaskId = null;
}

    private void debugTaskStateTransition(NavigationTaskSnapshot previous, NavigationTaskSnapshot current) {
        if (!NavigationTerminalDiagnostics.isEnabled() || level == null || level.isClientSide) return;
        try {
            NavigationControlNetworkSnapshot network = controlNetworkSnapshot;
            NavigationProfileFingerprint fingerprint = current.profileFingerprint() != null
                    ? current.profileFingerprint() : previous.profileFingerprint();
            NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
            UUID structureId = activeIdentity == null ? debugStructureId() : activeIdentity.structureId();
            LOGGER.info("[NavigationTerminal] event=task_state gameTime={} dimension={} terminal={} computer={} "
                            + "structureUuid={} taskId={} previousTaskId={} phase={}=>{} blockReason={} detail={} taskRevision={} "
                            + "slotGeneration={} commandRevision={} profileSchema={} profileDocumentId={} "
                            + "profileDefinitionRevision={} profileHash={} networkStatus={} topologyEpoch={} "
                            + "networkRevision={} leaseActive={}",
                    level.getGameTime(), network.dimensionId(), worldPosition, network.computerPosition(),
                    structureId, current.taskId(), previous.taskId(), previous.phase(), current.phase(),
                    current.blockReason(), current.detail(), current.revision(), current.slotGeneration(),
                    current.commandRevision(), definition == null ? null : definition.schemaVersion(),
                    fingerprint == null ? null : fingerprint.documentId(),
                    fingerprint == null ? null : fingerprint.definitionRevision(),
                    fingerprint == null ? null : shortProfileHash(fingerprint.canonicalHash()),
                    network.status(), network.topologyEpoch(), network.revision(),
                    activeIdentity != null && activeLeaseToken != null);
        } catch (Throwable diagnosticFailure) {
            // 系统诊断不得改变导航租约和命令的所有权状态。
        }
    }

    @Nullable
    private UUID debugStructureId() {
        NavigationComputer computer = linkedComputer();
        if (computer == null) return null;
        return computer.getNavigationVehicleStateSnapshot().structureId();
    }

    /**
     * Clamps a negative age to 0. For example, 2,500,000 ns gives 2.5 ms.
     */
    private static double vehicleSampleAgeMillis(NavigationVehicleStateSnapshot vehicle) {
        long ageNanos = System.nanoTime() - vehicle.sampledNanos();
        return Math.max(0L, ageNanos) / 1_000_000.0D;
    }

    /**
     * Keeps at most the first 12 characters for log lines. Shorter hashes are returned whole.
     */
    private static String shortProfileHash(String canonicalHash) {
        return canonicalHash.substring(0, Math.min(12, canonicalHash.length()));
    }

    private static List<Integer> controllerIndexes(List<NavigationRouteBinding.Controller> controllers) {
        return controllers.stream().map(NavigationRouteBinding.Controller::index).toList();
    }

    /**
     * The computer counts only if it also lists this terminal as a controller, so a link made from
     * one side only is ignored.
     */
    @Nullable
    private NavigationComputer linkedComputer() {
        if (level == null) return null;
        BlockPos computerPos = getLinkedComputerPos();
        if (computerPos != null
                && level.getBlockEntity(computerPos) instanceof NavigationComputer computer
                && computer.hasReciprocalControllerAt(worldPosition)) {
            return computer;
        }
        return null;
    }

    /**
     * A task stays bound only while the slot is valid and still has the same generation and
     * fingerprint it was started with.
     */
    private boolean profileBindingMatches(NavigationProfileSlotSnapshot slot) {
        return slot.hasValidDefinition()
                && slot.slotGeneration() == boundSlotGeneration
                && Objects.equals(slot.fingerprint().orElse(null), boundFingerprint);
    }

    /**
     * Repeated calls while already waiting do nothing. The first call records the wait, releases
     * the lease while keeping the resolver open, and publishes WAITING_REFERENCE. startTask then
     * retries each tick.
     */
    private void waitForReference(ExecutionContext context,
                                  NavigationRouteBinding binding) {
        if (referenceWait != null
                && taskSnapshot.phase() == NavigationTaskPhase.WAITING_REFERENCE) return;
        UUID taskId = taskSnapshot.taskId();
        if (referenceWait == null) {
ReferenceWait waiting = new ReferenceWait(binding,
context.computer().getBlockPos(),
context.vehicle().structureId(),
context.vehicle().dimensionId());
            releaseActiveLease(true);
            // Assigned after the release because releaseActiveLease nulls referenceWait.
            referenceWait = waiting;
        }
        publishTaskState(NavigationTaskPhase.WAITING_REFERENCE,
                NavigationTaskBlockReason.NONE,
                "waiting_for_fixed_wing_reference", boundFingerprint,
                taskId, -1L);
    }

    /**
     * A reference wait may continue only against the same computer, vehicle structure, dimension,
     * topology epoch and lease contract. Any difference blocks with its own detail.
     */
    private boolean validateReferenceWait(ExecutionContext context,
                                          NavigationRouteBinding binding,
                                          ReferenceWait waiting) {
        if (!waiting.computerPosition().equals(context.computer().getBlockPos())
                || !Objects.equals(waiting.structureId(), context.vehicle().structureId())
                || !Objects.equals(waiting.dimensionId(), context.vehicle().dimensionId())) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "reference_wait_vehicle_changed");
            return false;
        }
        if (waiting.binding().topologyEpoch() != context.network().topologyEpoch()) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED,
                    "reference_wait_topology_changed");
            return false;
        }
        if (!waiting.binding().sameLeaseContractAs(binding)) {
            blockAndRelease(NavigationTaskBlockReason.CONTROL_CONFIGURATION_CHANGED,
                    "reference_wait_binding_changed");
            return false;
        }
        return true;
    }

    private record ReferenceWait(NavigationRouteBinding binding,
                                 BlockPos computerPosition,
                                 UUID structureId, String dimensionId) {}

    /**
     * Logs only when the diagnostics helper finds detail in the exception. Logging failures do not
     * affect the block that follows.
     */
    private void debugDirectionFailure(RuntimeException failure, NavigationVehicleStateSnapshot vehicle) {
        String detail = NavigationTerminalDiagnostics.directionFailureDetails(failure);
        if (detail == null) return;
        try {
            LOGGER.info("[NavigationTerminal] event=invalid_direction terminal={} task={} commandRevision={} "
                            + "physicsTime={} vehicle={} previousStage={} previousLanding={} {}",
                    worldPosition, taskSnapshot.taskId(), nextCommandRevision,
                    vehicle.physicsTimeSeconds(), vehicle,
                    routeFollower == null ? "none" : routeFollower.fixedWingStage(),
                    routeFollower == null ? "none" : routeFollower.fixedWingLandingTelemetry(),
                    detail);
        } catch (RuntimeException ignored) {
            // 诊断失败不得改变阻塞处理。
        }
    }

    /**
     * An orbit checkpoint is built only while the follower holds orbit resume state, and it wraps
     * the latest route publication together with the computer's body identity.
     */
    private void rememberOrbitPublication(NavigationComputer computer) {
        var body = routeFollower != null && routeFollower.hasOrbitResumeState()
                ? computer.navigationBodyIdentity() : null;
        lastOrbitPublication = body == null ? null
                : new NavigationOrbitResume(lastRoutePublication, body);
    }

    private void blockAndRelease(NavigationTaskBlockReason reason, String detail) {
        // 短暂的状态采样缺失时保留盘旋检查点，以便自动重试时恢复。
        boolean transientSample = reason == NavigationTaskBlockReason.VEHICLE_STATE_STALE
                || reason == NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE;
        // A transient vehicle sample failure during an orbit keeps the last orbit publication, so
        // an automatic retry can resume the orbit. A transient failure outside an orbit leaves the
        // existing orbitResume as it is.
        if (transientSample && lastOrbitPublication != null && routeFollower != null
                && routeFollower.hasOrbitResumeState()) {
            orbitResume = lastOrbitPublication;
            landingLeaseLostNanos = System.nanoTime();
        } else if (!transientSample) {
            orbitResume = null;
        }
        lastOrbitPublication = null;
        lastRoutePublication = null;
        landingResume = null;
        UUID taskId = taskSnapshot.taskId();
        releaseActiveLease();
        publishTaskState(NavigationTaskPhase.BLOCKED, reason, detail, boundFingerprint, taskId, -1L);
    }

    /**
     * Marks the task preempted after losing the lease. Only a stale-token renew or publish keeps
     * the last publication as a landing checkpoint, and an orbit checkpoint is kept only together
     * with it.
     */
    private void markPreempted(String detail) {
        UUID taskId = taskSnapshot.taskId();
        landingLeaseLostNanos = System.nanoTime();
        boolean staleToken = detail.equals("route_lease_renew:STALE_TOKEN")
                || detail.equals("route_command_publish:STALE_TOKEN");
        landingResume = staleToken ? lastRoutePublication : null;
        orbitResume = landingResume == null ? null : lastOrbitPublication;
        lastOrbitPublication = null;
        lastRoutePublication = null;
        releaseActiveLease();
        publishTaskState(NavigationTaskPhase.PREEMPTED, NavigationTaskBlockReason.LEASE_LOST,
                detail, boundFingerprint, taskId, -1L);
    }

    private void releaseActiveLease() {
        releaseActiveLease(false);
    }

    private void releaseActiveLease(boolean keepProgressObservation) {
        releaseActiveLease(keepProgressObservation, null);
    }

    /**
     * Releases the lease inside a commit fence, then clears all lease runtime fields whatever the
     * release returned. The resolver stays open only when keepProgressObservation is set.
     */
    private void releaseActiveLease(boolean keepProgressObservation,
                                    @Nullable ExecutionContext completionContext) {
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.writeScope()) {
            if (activeIdentity != null && activeLeaseToken != null && activeComputerPos != null
                    && level != null
                    && level.getBlockEntity(activeComputerPos) instanceof NavigationComputer computer) {
                NavigationLeaseBroker.Status released = computer.releaseNavigationLease(
                        activeIdentity, activeLeaseToken);
                // On completion with a tracking flight direction, the final direction goes to the
                // flight terminal bound as flight controller. That terminal must match the node
                // index, incarnation and local authority revision and still be linked to the same
                // computer.
                if (released == NavigationLeaseBroker.Status.RELEASED && completionContext != null
                        && activeRouteBinding != null && activeRouteBinding.flightController() != null) {
                    // 完成时把最终飞行方向交给仍链接的飞行终端保持。
                    NavigationRouteBinding.Controller flightController = activeRouteBinding.flightController();
                    for (NavigationControllerSnapshot node : completionContext.network().controllers()) {
                        if (node.index() != flightController.index()
                                || !flightController.nodeIncarnation().equals(node.nodeIncarnation())) {
                            continue;
                        }
                        MouseFlightControllerBlockEntity terminal = MouseFlightControllerBlockEntity.resolve(
                                level.getBlockEntity(node.position()));
                        if (terminal != null
                                && flightController.nodeIncarnation().equals(terminal.navigationNodeIncarnation())
                                && flightController.localAuthorityRevision()
                                        == terminal.navigationLocalAuthorityRevision()
                                && terminal.isLinkedTo(activeComputerPos)) {
                            terminal.captureNavigationCompletionDirection(completionContext.vehicle());
                        }
                        // Stops after the first node with a matching index and incarnation,
                        // whether or not the terminal checks passed.
                        break;
                    }
                }
            }
            activeIdentity = null;
            referenceWait = null;
            activeLeaseToken = null;
            activeBinding = null;
            activeRouteBinding = null;
            activeComputerPos = null;
            boundTopologyEpoch = -1L;
            nextCommandRevision = -1L;
            arrivalDwellTicks = 0;
            afnStartupWaitStartGameTime = Long.MIN_VALUE;
            if (!keepProgressObservation) {
                afnRouteResolver.close();
            }
        }
    }

    /**
     * Drops the task's binding, follower, route selection, progress and resume checkpoints. The
     * saved completion checkpoint survives while a post-load restore is still pending.
     */
    private void clearProfileBinding() {
        lastRoutePublication = null;
        landingResume = null;
        lastOrbitPublication = null;
        orbitResume = null;
        redstoneOutput.reset();
        redstoneProgressAvailable = false;
        redstoneRouteComplete = false;
        if (!restoreCompletionPending && completionCheckpoint != null) {
            completionCheckpoint = null;
            setChanged();
        }
        resumeHoldingAfterLoad = false;
        goggleProgress.reset();
        boundSlotGeneration = -1L;
        boundFingerprint = null;
        routeFollower = null;
        routeSelection.reset();
    }

    /**
     * Publishes the idle phase for the slot's status. A valid profile gives READY, or BLOCKED if
     * its schema is unsupported, and the other statuses give BLOCKED with a matching reason and no
     * task id.
     */
    private void publishIdleState(NavigationProfileSlotSnapshot slot, String detail) {
        switch (slot.status()) {
            case VALID -> {
                NavigationProfileDefinition definition = slot.definition().orElseThrow();
                NavigationTaskBlockReason schemaReason =
                        NavigationTerminalProfileCompatibility.blockReason(definition);
                if (schemaReason == NavigationTaskBlockReason.NONE) {
                    publishTaskState(NavigationTaskPhase.READY, NavigationTaskBlockReason.NONE,
                            detail, slot.fingerprint().orElseThrow(), null, -1L);
                } else {
                    publishTaskState(NavigationTaskPhase.BLOCKED, schemaReason,
                            "unsupported_profile_schema:" + definition.schemaVersion(),
                            slot.fingerprint().orElseThrow(), null, -1L);
                }
            }
            case EMPTY -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.NO_PROFILE, "no_profile", null, null, -1L);
            case UNCONFIGURED -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.UNCONFIGURED_PROFILE, slot.reason(), null, null, -1L);
            case INVALID -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.INVALID_PROFILE, slot.reason(), null, null, -1L);
            case TRANSITIONING -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.PROFILE_CHANGED, slot.reason(), null, null, -1L);
            default -> {}
        }
    }

    /**
     * Publishes a new task snapshot with the next revision and the slot's current generation.
     * COMPLETED or HOLDING with a fingerprint also updates the saved completion checkpoint. Goggle
     * telemetry is then sent at once.
     */
    private void publishTaskState(NavigationTaskPhase phase,
                                  NavigationTaskBlockReason reason,
                                  String detail,
                                  @Nullable NavigationProfileFingerprint fingerprint,
                                  @Nullable UUID taskId,
                                  long commandRevision) {
        NavigationTaskSnapshot previous = taskSnapshot;
        if (nextTaskRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("navigation task revision exhausted");
        }
        nextTaskRevision++;
        taskSnapshot = new NavigationTaskSnapshot(phase, reason, detail == null ? "" : detail,
                nextTaskRevision, getSlotGeneration(), fingerprint, taskId, commandRevision,
                level == null ? Long.MIN_VALUE : level.getGameTime());
        debugTaskStateTransition(previous, taskSnapshot);
        if (fingerprint != null
                && (phase == NavigationTaskPhase.COMPLETED || phase == NavigationTaskPhase.HOLDING)) {
            NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
            if (definition != null) {
                // Direct fly-to profiles have no end behaviour, so their checkpoint records
                // RELEASE_CONTROL.
                NavigationCompletionCheckpoint checkpoint = new NavigationCompletionCheckpoint(fingerprint,
                        definition.isWaypointRoute()
                                ? definition.waypointRoute().endBehavior()
                                : NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL);
                if (!checkpoint.equals(completionCheckpoint)) {
                    completionCheckpoint = checkpoint;
                    setChanged();
                }
            }
        }
        refreshGoggleTelemetry(true);
    }

    private void refreshRunningSnapshot(long commandRevision) {
        NavigationTaskSnapshot previous = taskSnapshot;
        taskSnapshot = new NavigationTaskSnapshot(previous.phase(), previous.blockReason(),
                previous.detail(), previous.revision(), getSlotGeneration(),
                previous.profileFingerprint(), previous.taskId(), commandRevision,
                level == null ? Long.MIN_VALUE : level.getGameTime());
    }

    /**
     * Any change of slot snapshot releases the lease and drops the task binding. It then
     * reconciles long-signal channels, publishes the idle state and completes any pending
     * post-load restore.
     */
    @Override
    protected void onProfileSlotSnapshotChanged(NavigationProfileSlotSnapshot previous,
                                                NavigationProfileSlotSnapshot current) {
        if (level == null || level.isClientSide) return;
        nextAutomaticAfnAttempt = Long.MIN_VALUE;
        afnAutoAuthorizerOffline = false;
        releaseActiveLease();
        clearProfileBinding();
        boolean configChanged = false;
        if (autoAfnInfiniteRange) {
            configChanged = reconcileAutomaticAfnInfiniteRange();
        } else if (current.hasValidDefinition()
                && current.definition().orElseThrow().isWaypointRoute()) {
            Set<UUID> currentIds = new HashSet<>();
            for (NavigationProfileDefinition.AfnChannel channel
                    : current.definition().orElseThrow().waypointRoute().afnChannels()) {
                currentIds.add(NavigationAfnRouteResolver.channelConfigurationId(channel));
            }
            if (infiniteRangeChannels.retainAll(currentIds)) {
                if (infiniteRangeChannels.isEmpty()) {
                    afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
                }
                configChanged = true;
            }
        } else if (!infiniteRangeChannels.isEmpty()) {
            infiniteRangeChannels.clear();
            afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
            configChanged = true;
        }
        if (configChanged) {
            advanceConfigRevision();
        }
        publishIdleState(current, "profile_slot_changed");
        restoreCompletionAfterLoad(current);
    }

    /**
     * Runs once after a load. A checkpoint that does not match the current slot is discarded. A
     * matching one selects the last path, for example index 3 of a 4-path route. Completion is
     * republished only for end behaviours that release control, while holding routes are resumed
     * by the next automatic start.
     */
    private void restoreCompletionAfterLoad(NavigationProfileSlotSnapshot current) {
        if (!restoreCompletionPending) return;
        restoreCompletionPending = false;
        if (completionCheckpoint == null || !completionCheckpoint.matches(current)) {
            completionCheckpoint = null;
            setChanged();
            return;
        }
        NavigationProfileDefinition definition = current.definition().orElseThrow();
        int last = definition.isWaypointRoute() ? definition.waypointRoute().paths().size() - 1 : 0;
        routeSelection.acknowledge(last);
        if (completionCheckpoint.endBehavior().releasesControl()) {
            goggleProgress.sample(last, 0.0, true);
            // 恢复的完成状态不把当前启用状态视为上升沿。
            lastEffectiveEnabled = isEffectivelyEnabled();
            // The restored snapshot has no task id, so an editor cannot act on a task from before
            // the reload.
            publishTaskState(NavigationTaskPhase.COMPLETED, NavigationTaskBlockReason.NONE,
                    "restored_completion", completionCheckpoint.fingerprint(), null, -1L);
        }
    }

    private record ExecutionContext(NavigationProfileDefinition definition,
                                    NavigationControlNetworkSnapshot network,
                                    NavigationComputer computer,
                                    NavigationVehicleStateSnapshot vehicle) {}

    /**
     * Rebuilds the network snapshot each tick. An absent link gives UNLINKED, a missing computer
     * gives COMPUTER_UNAVAILABLE, a link the computer does not return gives LINK_MISMATCH, and
     * otherwise the computer's own snapshot is used.
     */
    private void refreshControlNetworkSnapshot() {
        if (level == null || level.isClientSide) return;

        long gameTime = level.getGameTime();
        BlockPos computerPos = getLinkedComputerPos();
        if (computerPos == null) {
            publishControlNetwork(unavailableSnapshot(
                    NavigationControlNetworkSnapshot.Status.UNLINKED, null, gameTime));
            return;
        }
        if (!(level.getBlockEntity(computerPos) instanceof NavigationComputer computer)) {
            publishControlNetwork(unavailableSnapshot(
                    NavigationControlNetworkSnapshot.Status.COMPUTER_UNAVAILABLE,
                    computerPos, gameTime));
            return;
        }
        if (!computer.hasReciprocalControllerAt(worldPosition)) {
            publishControlNetwork(unavailableSnapshot(
                    NavigationControlNetworkSnapshot.Status.LINK_MISMATCH,
                    computerPos, gameTime));
            return;
        }
        publishControlNetwork(computer.snapshotControlNetwork(worldPosition, gameTime));
    }

    /**
     * Unavailable snapshots report the computer as not working, with mode -1, topology epoch 0 and
     * no controllers. The revision passed here is replaced by publishControlNetwork.
     */
    private NavigationControlNetworkSnapshot unavailableSnapshot(
            NavigationControlNetworkSnapshot.Status status,
            @Nullable BlockPos computerPos,
            long gameTime) {
        String dimensionId = level == null ? null : level.dimension().location().toString();
        return new NavigationControlNetworkSnapshot(
                status, dimensionId, computerPos, false,
                -1, 0L, gameTime, List.of());
    }

    /**
     * Stores the candidate with this terminal's own revision counter. The counter advances only
     * when status, dimension, computer position, working flag, mode, topology epoch or controllers
     * change, not when only the sample time does.
     */
    private void publishControlNetwork(NavigationControlNetworkSnapshot candidate) {
        NavigationControlNetworkSnapshot previous = controlNetworkSnapshot;
        boolean changed = previous.status() != candidate.status()
                || !Objects.equals(previous.dimensionId(), candidate.dimensionId())
                || !Objects.equals(previous.computerPosition(), candidate.computerPosition())
                || previous.computerWorking() != candidate.computerWorking()
                || previous.computerMode() != candidate.computerMode()
                || previous.topologyEpoch() != candidate.topologyEpoch()
                || !previous.controllers().equals(candidate.controllers());
        if (changed) {
            nextControlNetworkRevision++;
        }
        controlNetworkSnapshot = new NavigationControlNetworkSnapshot(
                candidate.status(), candidate.dimensionId(), candidate.computerPosition(),
                candidate.computerWorking(), candidate.computerMode(), candidate.topologyEpoch(),
                nextControlNetworkRevision, candidate.sampledGameTime(), candidate.controllers());
    }

    @Override
    public void invalidate() {
        redstoneOutput.reset();
        super.invalidate();
    }

    @Override
    public void destroy() {
        redstoneOutput.reset();
        super.destroy();
    }

    /**
     * Unloading closes the resolver but keeps the long-signal registration, so it is still in
     * place when the chunk loads again.
     */
    @Override
    public void onChunkUnloaded() {
        redstoneOutput.reset();
        afnRouteResolver.close();
        super.onChunkUnloaded();
    }

    /**
     * Registration is cleared and the computer's back-link removed only when the block itself is
     * being removed. Other removals just release the lease and close the resolver.
     */
    @Override
    public void remove() {
        redstoneOutput.reset();
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            clearAfnSdkRegistration();
        }
        releaseActiveLease();
        afnRouteResolver.close();
        if (level != null && offsetToComputer != null
                && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            BlockPos computerPos = worldPosition.offset(offsetToComputer);
            if (level.getBlockEntity(computerPos) instanceof NavigationComputer computer) {
                computer.removeControllerAt(worldPosition);
            }
        }
        super.remove();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.navigation_terminal");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new NavigationTerminalMenu(containerId, playerInventory, this);
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                    @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                    @Nullable UUID proxyId,
                                    @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Path pulses change the selected waypoint only for a valid, executable route. Ignored
        // pulses are still logged when diagnostics are on.
        if (ACTION_NEXT_PATH.equals(actionId) || ACTION_PREVIOUS_PATH.equals(actionId)) {
            if (level == null || level.isClientSide) return;
            int previous = routeSelection.waypointIndex();
            NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
            if (!slot.hasValidDefinition()) {
                debugRoutePulse(actionId, isHigh, isRisingEdge, strength, proxyId,
                        proxyWorldPos, proxyFace, slot, previous, false,
                        "ignored_invalid_profile_slot");
                return;
            }
            NavigationProfileDefinition definition = slot.definition().orElseThrow();
            if (!isExecutableWaypointRoute(definition)) {
                debugRoutePulse(actionId, isHigh, isRisingEdge, strength, proxyId,
                        proxyWorldPos, proxyFace, slot, previous, false,
                        "ignored_unexecutable_route");
                return;
            }
            // Steps by +1 for next and -1 for previous, within the route's path count. The
            // selection decides whether this edge counts, and a real change marks the selection
            // pending.
            boolean changed = routeSelection.pulse(
                    ACTION_NEXT_PATH.equals(actionId) ? 1 : -1,
                    definition.waypointRoute().paths().size(), isHigh, isRisingEdge);
// A new selection invalidates the saved completion and any holding resume, because the route is no
// longer finished at its last path.
if (changed) {
   completionCheckpoint = null;
   resumeHoldingAfterLoad = false;
   setChanged();
}
debugRoutePulse(actionId, isHigh, isRisingEdge, strength, proxyId,
        proxyWorldPos, proxyFace, slot, previous, changed, null);
// A completed task restarts on a selection change while enabled, flying to the newly selected
// waypoint.
if (changed && isEffectivelyEnabled()
        && taskSnapshot.phase() == NavigationTaskPhase.COMPLETED) {
   requestStart();
}
return;
        }
        if (!ACTION_MASTER_SWITCH.equals(actionId)) {
            return;
        }
        boolean previous = masterSwitchSignalHigh;
        // A signal without proxy identity, or without a face, replaces every proxy source with
        // this single level. The check reads as (no id and no position) or no face.
        if (proxyId == null && proxyWorldPos == null || proxyFace == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        } else {
            // Each proxy face is a separate source, so the switch stays high until every source
            // has gone low.
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(
                    proxyId, proxyWorldPos, proxyFace);
            if (isHigh) {
                masterSwitchHighSources.add(source);
            } else {
                masterSwitchHighSources.remove(source);
            }
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        if (previous != masterSwitchSignalHigh) {
            setChanged();
            sendData();
        }
    }

    private void debugRoutePulse(String action,
                                 boolean high,
                                 boolean rising,
                                 int strength,
                                 @Nullable UUID proxyId,
                                 @Nullable BlockPos proxyPos,
                                 @Nullable ProxyFace face,
                                 NavigationProfileSlotSnapshot slot,
                                 int from,
                                 boolean changed,
                                 @Nullable String rejection) {
        if (!NavigationTerminalDiagnostics.isEnabled()
                || level == null || level.isClientSide) return;
        try {
            NavigationProfileDefinition definition =
                    slot.definition().orElse(null);
            int waypointCount = definition != null
                    && definition.isWaypointRoute()
                    ? definition.waypointRoute().paths().size()
                    : -1;
            String outcome = rejection != null
                    ? rejection
                    : NavigationTerminalDiagnostics.routePulseOutcome(
                    high,
                    rising,
                    changed,
                    ACTION_NEXT_PATH.equals(action) ? 1 : -1,
                    from,
                    waypointCount);
            LOGGER.info("[NavigationTerminal] event=route_pulse "
                            + "gameTime={} dimension={} terminal={} "
                            + "proxy={} proxyId={} face={} action={} high={} rising={} "
                            + "strength={} outcome={} from={} to={} waypointCount={} "
                            + "followerIndex={} pending={} enabled={} phase={} taskId={} "
                            + "slotStatus={} slotReason={} slotGeneration={} "
                            + "profileSchema={} profileHash={}",
                    level.getGameTime(), level.dimension().location(), worldPosition,
                    proxyPos, proxyId, face, action, high, rising, strength,
                    outcome, from, routeSelection.waypointIndex(),
                    waypointCount, routeFollower == null ? -1
                            : routeFollower.waypointIndex(),
                    routeSelection.pending(), isEffectivelyEnabled(),
                    taskSnapshot.phase(), taskSnapshot.taskId(),
                    slot.status(), slot.reason(), slot.slotGeneration(),
                    definition == null ? null : definition.schemaVersion(),
                    slot.fingerprint()
                            .map(fingerprint -> shortProfileHash(
                                    fingerprint.canonicalHash()))
                            .orElse(null));
        } catch (Throwable diagnosticFailure) {
            // 系统诊断不得改变导航租约和命令的所有权状态。
        }
    }

    /**
     * Drops master switch sources belonging to one proxy, or all of them when neither id nor
     * position is given. Returns whether the combined signal flipped.
     */
    private boolean removeMasterSwitchSourcesForProxy(
            @Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        boolean previous = masterSwitchSignalHigh;
        if (proxyId == null && proxyPos == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = false;
        } else {
            masterSwitchHighSources.removeIf(
                    source -> source.belongsTo(proxyId, proxyPos));
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    /**
     * On an unlink, this drops the departing proxy's master switch sources, and when no proxy
     * links remain it clears every source. The entity is marked dirty and synced either way.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex,
                                @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        Set<String> departing = proxyLinks.notifyProxyLink(
                linked, linkIndex, proxyId, proxyWorldPos);
        boolean changed = !linked && departing.contains(ACTION_MASTER_SWITCH)
                && removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        if (!linked && proxyLinks.isEmpty()) {
            changed |= removeMasterSwitchSourcesForProxy(null, null);
        }
        setChanged();
        sendData();
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        return proxyLinks.acceptsProxy(proxyId, proxyWorldPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        return proxyLinks.getProxySlot(proxyId, proxyWorldPos);
    }

    @Nullable
    @Override
    public BlockPos getLinkedProxy1Pos() {
        return proxyLinks.getLinkedProxyPos(1);
    }

    @Nullable
    @Override
    public BlockPos getLinkedProxy2Pos() {
        return proxyLinks.getLinkedProxyPos(2);
    }

    @Nullable
    @Override
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Nullable
    @Override
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    /**
     * A proxy that stops claiming the master switch loses its high sources, so it cannot keep the
     * switch held. Clients are synced only if sources or claims changed.
     */
    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId,
                                        @Nullable BlockPos proxyWorldPos,
                                        Set<String> claimedActions) {
        boolean masterChanged = !claimedActions.contains(ACTION_MASTER_SWITCH)
                && removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        boolean claimsChanged = proxyLinks.updateClaims(
                proxyId, proxyWorldPos, claimedActions);
        if (masterChanged || claimsChanged) {
            setChanged();
            sendData();
        }
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyWorldPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyWorldPos, claimedActions);
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        return proxyLinks.getClaimedActions();
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyWorldPos);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyWorldPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyWorldPos);
    }

    /**
     * The terminal takes part in the computer's wrench pass but adds no force or torque.
     */
    @Override public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt,
                                           double[] forceOut, double[] torqueOut) {}
    @Override public boolean isContributing() { return false; }

    /**
     * Detaches from a different, loaded previous computer, releases the lease and stores the new
     * offset. It publishes COMPUTER_UNAVAILABLE until the next tick's refresh confirms the new
     * link.
     */
    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        BlockPos previousPosition = getLinkedComputerPos();
        if (level != null && previousPosition != null
                && !previousPosition.equals(computerPos) && level.isLoaded(previousPosition)
                && level.getBlockEntity(previousPosition)
                        instanceof NavigationComputer previous) {
            previous.removeControllerAt(worldPosition);
        }
        releaseActiveLease();
        offsetToComputer = computerPos.subtract(contributorPos);
        publishControlNetwork(unavailableSnapshot(
                NavigationControlNetworkSnapshot.Status.COMPUTER_UNAVAILABLE,
                computerPos, level == null ? Long.MIN_VALUE : level.getGameTime()));
        setChanged();
        sendData();
    }

    /**
     * Releases the lease before forgetting the link, so the release still goes to the computer
     * that issued it.
     */
    @Override
    public void clearLinkedComputer() {
        releaseActiveLease();
        offsetToComputer = null;
        publishControlNetwork(unavailableSnapshot(
                NavigationControlNetworkSnapshot.Status.UNLINKED, null,
                level == null ? Long.MIN_VALUE : level.getGameTime()));
        setChanged();
        sendData();
    }

    /**
     * Both checks derive the computer position from the stored offset, so they follow the terminal
     * if it moves.
     */
    @Override
    public boolean isLinkedTo(BlockPos computerPos) {
        return offsetToComputer != null && worldPosition.offset(offsetToComputer).equals(computerPos);
    }

    @Nullable
    @Override
    public BlockPos getLinkedComputerPos() {
        return offsetToComputer == null ? null : worldPosition.offset(offsetToComputer);
    }
}
