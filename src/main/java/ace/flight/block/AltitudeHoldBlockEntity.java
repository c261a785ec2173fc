/*
 * Keeps a physics sub-level near a target altitude and exposes that control to redstone proxies, a
 * linked flight control computer and a navigation layer. On the server, tick applies any altitude
 * recovered by navigation and then runs updateRedstoneControl. That update works out the active
 * and working flags from defaultEnabled and the master switch, refreshes mass and stress, captures
 * or picks the target for the current mode, and writes it into the FlightControllerState shared
 * through FlightControllerStore. An unlinked controller in direct mode applies the force itself in
 * sable$physicsTick; otherwise contributeWrench adds it to an accumulator the caller supplies. A
 * revisioned NavigationControlSnapshot, republished under NavigationControlCommitFence, gates
 * contributeNavigationWrench, which stages its history and returns it as a commit callback.
 */
package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import ace.flight.navigation.NavigationCommandPort;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerNode;
import ace.flight.physics.AltitudeHoldDiagnostics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * One FlightControllerState, from FlightControllerStore.get(this), is written by the tick path,
 * setConfig and the redstone handlers, and read by sable$physicsTick and contributeWrench. Any new
 * control field must be written on all of these paths.
 */
public class AltitudeHoldBlockEntity extends PoweredFlightControllerBlockEntity implements BlockEntitySubLevelActor, MenuProvider, WrenchContributor, RedstoneControllable, ShaftRenderControl, NavigationControllerNode, NavigationCommandPort {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Modes are stored as plain ints. sanitizeAltitudeMode maps any other value to
     * MODE_HOLD_CURRENT, and nextAltitudeMode cycles 0 → 1 → 2 → 0.
     */
    public static final int MODE_HOLD_CURRENT = 0;
    public static final int MODE_HOLD_PRESET = 1;
    public static final int MODE_MINIMUM_ALTITUDE = 2;
    /**
     * Wait in seconds between a hold-current request and sampling Y.
     * requestHoldCurrentAltitudeCapture turns it into ticks at 20 per second, so 0.5 becomes
     * ceil(10.0) = 10 ticks.
     */
    public static final double DEFAULT_HOLD_CURRENT_CAPTURE_DELAY_SECONDS = 0.5;
    public static final double DEFAULT_PRESET_ALTITUDE_STEP = 5.0;
    /**
     * Upper clamp for the capture delay: 3600 seconds, which is 72000 ticks.
     */
    private static final double MAX_HOLD_CURRENT_CAPTURE_DELAY_SECONDS = 60.0 * 60.0;
    /**
     * Required stress is |mass| × |kp| × 0.5, capped at MAX_REQUIRED_STRESS. For example, mass 200
     * with kp 10 needs 1000, while mass 20000 with kp 10 would need 100000 and is capped to 65536.
     */
    private static final double STRESS_PER_MASS_KP = 0.5;
    private static final double MAX_REQUIRED_STRESS = 65536.0;
    /**
     * Stress used when force is not applied directly. calculateStressApplied divides it by speed,
     * so at speed 32 the impact is 64 / 32 = 2.0.
     */
    private static final float FLAT_STRESS = 64.0f;
    /**
     * In direct mode, a speed at or below this counts as unpowered and draws no stress. Non-direct
     * mode only needs a nonzero speed.
     */
    private static final double MIN_WORKING_SPEED = 0.001;
    /**
     * Mass has to move by more than this before refreshMass recomputes stress and queues a client
     * sync, so small changes in the physics mass do not trigger resends.
     */
    private static final double MASS_SYNC_EPSILON = 0.5;
    /**
     * Tolerance in blocks for both the displayed altitude and the displayed target. Smaller moves
     * update the fields without queuing a sync.
     */
    private static final double ALTITUDE_SYNC_EPSILON = 0.025;
    /**
     * Minimum gap in game ticks between throttled client syncs in syncClientIfNeeded. At 20 ticks
     * per second this allows at most four throttled syncs a second.
     */
    private static final long SYNC_INTERVAL_TICKS = 5L;
    /**
     * debugAltitudeContribution logs at most once per this many game ticks for each block entity.
     */
    private static final long DEBUG_LOG_INTERVAL_TICKS = 20L;
    /**
     * Shared by every instance; it names ALTITUDE as the semantic axis this node takes navigation
     * commands for.
     */
    private static final NavigationControllerCapabilities NAVIGATION_CAPABILITIES =
            NavigationControllerCapabilities.of(true, NavigationControlDomain.SemanticAxis.ALTITUDE);

    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_SWITCH_TO_HOLD_CURRENT = "switch_to_hold_current";
    public static final String ACTION_SWITCH_TO_HOLD_PRESET = "switch_to_hold_preset";
    public static final String ACTION_SWITCH_TO_MINIMUM_ALTITUDE = "switch_to_minimum_altitude";
    public static final String ACTION_INCREASE_PRESET_ALTITUDE = "increase_preset_altitude";
    public static final String ACTION_DECREASE_PRESET_ALTITUDE = "decrease_preset_altitude";
    /**
     * The master switch is the only ON_OFF action. The other five are PULSE actions, and
     * applyRedstoneSignal acts on them only on a rising edge.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = Collections.unmodifiableList(List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH, "action.create_flight_control.altitude_hold.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_SWITCH_TO_HOLD_CURRENT, "action.create_flight_control.altitude_hold.switch_to_hold_current", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_SWITCH_TO_HOLD_PRESET, "action.create_flight_control.altitude_hold.switch_to_hold_preset", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_SWITCH_TO_MINIMUM_ALTITUDE, "action.create_flight_control.altitude_hold.switch_to_minimum_altitude", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_INCREASE_PRESET_ALTITUDE, "action.create_flight_control.altitude_hold.increase_preset_altitude", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_DECREASE_PRESET_ALTITUDE, "action.create_flight_control.altitude_hold.decrease_preset_altitude", RedstoneSignalType.PULSE)
    ));

    /**
     * Offset from this block to a linked flight control computer, or null when unlinked. It
     * decides between direct force application and the wrench path. It also sets the linked flag
     * of the navigation snapshot, and the link methods change it under the commit fence.
     */
    @Nullable
    private volatile BlockPos offsetToComputer = null;
    /**
     * Base on/off setting. The master switch inverts it rather than overriding it: active =
     * defaultEnabled != masterSwitchSignalHigh.
     */
    public boolean defaultEnabled = false;
    /**
     * Direct mode. When there is no linked computer, sable$physicsTick applies the force itself
     * and stress scales with mass. isStressExempt follows this flag alone.
     */
    public boolean applyForceDirectly = false;
    public int altitudeMode = MODE_HOLD_CURRENT;
    /**
     * Target for HOLD_PRESET and MINIMUM_ALTITUDE, used only once hasSetAltitude is true. Until
     * then getModeTargetAltitude falls back to capturedAltitude.
     */
    public double presetAltitude = 64.0;
    public boolean hasSetAltitude = false;
    /**
     * Target for HOLD_CURRENT. It is sampled from the sub-level's logical Y once the capture delay
     * has passed.
     */
    public double capturedAltitude = 0.0;
    public double holdCurrentCaptureDelaySeconds = DEFAULT_HOLD_CURRENT_CAPTURE_DELAY_SECONDS;
    public double presetAltitudeStep = DEFAULT_PRESET_ALTITUDE_STEP;
    /**
     * Proportional and derivative gains. normalizeGain stores their absolute value and keeps the
     * previous value for NaN or infinite input. Only kp feeds into the required stress.
     */
    public double kp = 10.0;
    public double kd = 5.0;

    /**
     * Combined master switch level. With sourced proxy signals it stays true while any entry in
     * masterSwitchHighSources is high; with an unsourced signal it mirrors that signal.
     */
    public boolean masterSwitchSignalHigh = false;
    /**
     * Not persisted: only the combined flag is saved. After a load, the set starts empty even if
     * the saved flag is high.
     */
    private final java.util.Set<ace.flight.redstone.RedstoneProxySignalSource> masterSwitchHighSources =
            new java.util.HashSet<>();
    /**
     * Slot 1 and slot 2 mirrors are always rebuilt from proxyLinks by
     * syncLegacyProxyFieldsFromLinks, and are saved next to it under separate keys.
     */
    public boolean hasLinkedProxy1 = false;
    public int proxy1LinkIndex = 0;
    @Nullable public BlockPos linkedProxy1Pos = null;
    public boolean hasLinkedProxy2 = false;
    public int proxy2LinkIndex = 0;
    @Nullable public BlockPos linkedProxy2Pos = null;
    /**
     * Union of the actions claimed by every linked proxy, copied from proxyLinks. Claiming any
     * mode or preset action marks the altitude axis as locally claimed in the navigation snapshot.
     */
    public final java.util.Set<String> proxyClaimedActions = new java.util.HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();

    /**
     * While this is true in HOLD_CURRENT, the controller can be powered but still not working.
     * That keeps force from acting on a capturedAltitude that has not been re-sampled yet.
     */
    public boolean pendingHoldCurrentCapture = false;
    /**
     * Set when sampling a preset failed. updateRedstoneControl retries the sample on every update
     * until it succeeds.
     */
    public boolean pendingSetAltitudeCapture = false;
    /**
     * Game time at which the hold-current sample may be taken. Long.MIN_VALUE means there is no
     * wait, so the delay check passes as soon as a level exists.
     */
    private long holdCurrentCaptureReadyGameTime = Long.MIN_VALUE;
    /**
     * Active and working flags from the last control update. Changes to either queue a client
     * sync, and the goggle tooltip shows lastWorking.
     */
    public boolean lastActive = false;
    public boolean lastWorking = false;
    public boolean hasMass = false;
    /**
     * A client update waiting to go out. syncClientIfNeeded flushes it, but no more often than
     * SYNC_INTERVAL_TICKS.
     */
    public boolean clientSyncPending = false;
    public boolean renderShaft = false;
    public double lastKnownMass = 0.0;
    public double displayedAltitude = 0.0;
    public boolean hasDisplayedAltitude = false;
    public double displayedTargetAltitude = 0.0;
    /**
     * -1 until the server picks 0 or 1. read turns any stored value other than 1 into 0.
     */
    public int crystalModelVariant = -1;
    /**
     * Render interpolation state kept on the block entity. write does not save it and does not put
     * it in client packets; NaN times mean no frame has been rendered yet.
     */
    public float renderedCrystalOffset = 0.0f;
    public double lastCrystalRenderTime = Double.NaN;
    public float renderedGimbalY = 0.0f;
    public boolean hasRenderedGimbalY = false;
    public boolean renderedGimbalYLocked = false;
    public double lastGimbalRenderTime = Double.NaN;

    /**
     * Last displayed altitude actually sent to clients. refreshDisplayedAltitude compares against
     * it so that only moves beyond ALTITUDE_SYNC_EPSILON queue a sync.
     */
    private boolean hasSyncedDisplayedAltitude = false;
    private double lastSyncedDisplayedAltitude = 0.0;
    /**
     * Long.MIN_VALUE means never synced or logged, so the first request goes through at once.
     */
    private long lastClientSyncGameTime = Long.MIN_VALUE;
    private long lastDebugLogGameTime = Long.MIN_VALUE;

    /**
     * Random identity per object. commandView.matches checks it together with the snapshot
     * revision, so commands built for another instance are blocked.
     */
    private final UUID navigationNodeIncarnation = UUID.randomUUID();
    /**
     * Source of snapshot revisions. It only increases and saturates at Long.MAX_VALUE instead of
     * wrapping.
     */
    private final AtomicLong navigationAuthorityCounter = new AtomicLong();
    /**
     * The latest gate. It is replaced as a whole record under the commit fence, so a single read
     * gives one consistent set of values.
     */
    private volatile NavigationControlSnapshot navigationControlSnapshot = NavigationControlSnapshot.initial();
    /**
     * Physics-side navigation history. Only commitNavigationAltitudeState writes it, and
     * invalidateNavigationTransientState resets most of it. A revision of -1 differs from every
     * published revision.
     */
    private long navigationPhysicsAuthorityRevision = -1L;
    private UUID navigationPhysicsSourceBootNonce = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGeneration = 0L;
    private boolean navigationPhysicsParticipationActive = false;
    private boolean navigationPhysicsSuppressedBaseParticipation = false;
    /**
     * Hold-current altitude sampled when navigation hands control back. The tick copies it into
     * capturedAltitude through applyNavigationRecoveredAltitudeTarget.
     */
    @Nullable private volatile Double navigationRecoveredAltitudeTarget;
    private double navigationLastAltitudeError = 0.0;
    private double navigationLastAltitudeCommandAccel = 0.0;

    /**
     * Everything contributeNavigationWrench stages. Committing copies each component into the
     * matching field, so the physics history changes only when the commit callback runs.
     */
    private record NavigationAltitudePhysicsState(long authorityRevision,
                                                  UUID sourceBootNonce,
                                                  long sourceGeneration,
                                                  boolean participating,
                                                  boolean suppressedBaseParticipation,
                                                  @Nullable Double recoveredAltitudeTarget,
                                                  double lastAltitudeError,
                                                  double lastAltitudeCommandAccel) {
    }

    /**
     * The public constructor uses the registered block entity type. The protected one lets
     * subclasses pass their own type.
     */
    public AltitudeHoldBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends AltitudeHoldBlockEntity>) PlatformHooks.ALTITUDE_HOLD_BE_TYPE, pos, state);
    }

    protected AltitudeHoldBlockEntity(BlockEntityType<? extends AltitudeHoldBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean shouldRenderShaft() {
        return this.renderShaft;
    }

    /**
     * One-time server-side pick of the crystal variant: 0 or 1 at random, then a dirty mark and a
     * queued sync so clients receive it. Once set it is kept, because write saves it and read
     * restores it.
     */
    public void ensureCrystalModelVariant(Level level) {
        if (this.crystalModelVariant < 0 && !level.isClientSide) {
            this.crystalModelVariant = level.random.nextBoolean() ? 1 : 0;
            this.clientSyncPending = true;
            this.setChanged();
        }
    }

    /**
     * Saves the settings, the master switch level, both slot mirrors, proxyLinks and the computer
     * offset. Claimed actions and the live status fields go only into client packets, so on disk
     * the claims live in proxyLinks alone.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", this.defaultEnabled);
        tag.putBoolean("applyForceDirectly", this.applyForceDirectly);
        tag.putInt("altitudeMode", this.altitudeMode);
        tag.putDouble("presetAltitude", this.presetAltitude);
        tag.putBoolean("hasSetAltitude", this.hasSetAltitude);
        tag.putDouble("capturedAltitude", this.capturedAltitude);
        tag.putDouble("holdCurrentCaptureDelaySeconds", this.holdCurrentCaptureDelaySeconds);
        tag.putDouble("presetAltitudeStep", this.presetAltitudeStep);
        tag.putDouble("kp", this.kp);
        tag.putDouble("kd", this.kd);
        // A variant of -1 is not written. Loading such data leaves the field at -1, and
        // ensureCrystalModelVariant picks a variant on the server.
        if (this.crystalModelVariant >= 0) {
            tag.putInt("crystalModelVariant", this.crystalModelVariant);
        }
        tag.putBoolean("masterSwitchHigh", this.masterSwitchSignalHigh);
        tag.putBoolean("hasLP1", this.hasLinkedProxy1);
        tag.putInt("lp1Idx", this.proxy1LinkIndex);
        if (this.linkedProxy1Pos != null) {
            tag.putInt("lp1x", this.linkedProxy1Pos.getX());
            tag.putInt("lp1y", this.linkedProxy1Pos.getY());
            tag.putInt("lp1z", this.linkedProxy1Pos.getZ());
        }
        tag.putBoolean("hasLP2", this.hasLinkedProxy2);
        tag.putInt("lp2Idx", this.proxy2LinkIndex);
        if (this.linkedProxy2Pos != null) {
            tag.putInt("lp2x", this.linkedProxy2Pos.getX());
            tag.putInt("lp2y", this.linkedProxy2Pos.getY());
            tag.putInt("lp2z", this.linkedProxy2Pos.getZ());
        }
        // Claims are sent to clients so client-side UI can see which actions a proxy holds.
        if (clientPacket) {
            var claimedList = new net.minecraft.nbt.ListTag();
            for (var claimedAction : this.proxyClaimedActions) {
                claimedList.add(net.minecraft.nbt.StringTag.valueOf(claimedAction));
            }
            tag.put("proxyClaimed", claimedList);
        }
        this.proxyLinks.save(tag);
        if (this.offsetToComputer != null) {
            tag.putInt("ocx", this.offsetToComputer.getX());
            tag.putInt("ocy", this.offsetToComputer.getY());
            tag.putInt("ocz", this.offsetToComputer.getZ());
        }
        // Live status goes only to clients. On load from disk, read derives lastActive and
        // lastWorking instead.
        if (clientPacket) {
            tag.putBoolean("lastActive", this.lastActive);
            tag.putBoolean("lastWorking", this.lastWorking);
            tag.putBoolean("hasMass", this.hasMass);
            tag.putDouble("lastKnownMass", this.lastKnownMass);
            tag.putBoolean("hasDisplayedAltitude", this.hasDisplayedAltitude);
            tag.putDouble("displayedAltitude", this.displayedAltitude);
            tag.putDouble("displayedTargetAltitude", this.displayedTargetAltitude);
        }
    }

    /**
     * Every key is optional: a missing key keeps the current value unless a default is derived
     * below. Values pass through the same normalizers setConfig uses.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("defaultEnabled")) {
            this.defaultEnabled = tag.getBoolean("defaultEnabled");
        }
        if (tag.contains("applyForceDirectly")) {
            this.applyForceDirectly = tag.getBoolean("applyForceDirectly");
        }
        if (tag.contains("altitudeMode")) {
            this.altitudeMode = sanitizeAltitudeMode(tag.getInt("altitudeMode"));
        }
        if (tag.contains("presetAltitude")) {
            this.presetAltitude = tag.getDouble("presetAltitude");
        }
        // Without a saved flag, preset and minimum modes are assumed to already have their preset
        // set, so data lacking the key keeps using presetAltitude as it stands.
        if (tag.contains("hasSetAltitude")) {
            this.hasSetAltitude = tag.getBoolean("hasSetAltitude");
        } else {
            this.hasSetAltitude = modeUsesSetAltitude(this.altitudeMode);
        }
        if (tag.contains("capturedAltitude")) {
            this.capturedAltitude = tag.getDouble("capturedAltitude");
        }
        if (tag.contains("holdCurrentCaptureDelaySeconds")) {
            this.holdCurrentCaptureDelaySeconds = normalizeCaptureDelaySeconds(
                    tag.getDouble("holdCurrentCaptureDelaySeconds"),
                    DEFAULT_HOLD_CURRENT_CAPTURE_DELAY_SECONDS
            );
        }
        if (tag.contains("presetAltitudeStep")) {
            this.presetAltitudeStep = normalizePresetAltitudeStep(
                    tag.getDouble("presetAltitudeStep"),
                    DEFAULT_PRESET_ALTITUDE_STEP
            );
        }
        if (tag.contains("kp")) {
            // A non-finite stored gain keeps the current value; a stored -3.0 loads as 3.0.
            this.kp = normalizeGain(tag.getDouble("kp"), this.kp);
        }
        if (tag.contains("kd")) {
            this.kd = normalizeGain(tag.getDouble("kd"), this.kd);
        }
        if (tag.contains("crystalModelVariant")) {
            this.crystalModelVariant = tag.getInt("crystalModelVariant") == 1 ? 1 : 0;
        }
        if (tag.contains("masterSwitchHigh")) {
            this.masterSwitchSignalHigh = tag.getBoolean("masterSwitchHigh");
        }
        if (tag.contains("hasLP1")) {
            this.hasLinkedProxy1 = tag.getBoolean("hasLP1");
            this.proxy1LinkIndex = tag.getInt("lp1Idx");
            this.linkedProxy1Pos = tag.contains("lp1x")
                    ? new BlockPos(tag.getInt("lp1x"), tag.getInt("lp1y"), tag.getInt("lp1z"))
                    : null;
        }
        if (tag.contains("hasLP2")) {
            this.hasLinkedProxy2 = tag.getBoolean("hasLP2");
            this.proxy2LinkIndex = tag.getInt("lp2Idx");
            this.linkedProxy2Pos = tag.contains("lp2x")
                    ? new BlockPos(tag.getInt("lp2x"), tag.getInt("lp2y"), tag.getInt("lp2z"))
                    : null;
        }
        if (tag.contains("proxyClaimed")) {
            this.proxyClaimedActions.clear();
            var list = tag.getList("proxyClaimed", 8);
            for (int i = 0; i < list.size(); i++) {
                this.proxyClaimedActions.add(list.getString(i));
            }
        }
        // proxyLinks is loaded after the slot keys. It then drives both the slot mirrors and
        // proxyClaimedActions, replacing whatever was read into them above.
        this.proxyLinks.load(tag);
        this.syncLegacyProxyFieldsFromLinks();
        this.proxyClaimedActions.clear();
        this.proxyClaimedActions.addAll(this.proxyLinks.getClaimedActions());
        // A missing offset means unlinked, so a packet without the keys clears a link that existed
        // before.
        if (tag.contains("ocx")) {
            this.offsetToComputer = new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz"));
        } else {
            this.offsetToComputer = null;
        }
        // Without saved status, active defaults to defaultEnabled and working defaults to active.
        // That matches the state with the master switch low.
        if (tag.contains("lastActive")) {
            this.lastActive = tag.getBoolean("lastActive");
        } else {
            this.lastActive = this.defaultEnabled;
        }
        if (tag.contains("lastWorking")) {
            this.lastWorking = tag.getBoolean("lastWorking");
        } else {
            this.lastWorking = this.lastActive;
        }
        if (tag.contains("hasMass")) {
            this.hasMass = tag.getBoolean("hasMass");
        }
        if (tag.contains("lastKnownMass")) {
            this.lastKnownMass = tag.getDouble("lastKnownMass");
        }
        if (tag.contains("hasDisplayedAltitude")) {
            this.hasDisplayedAltitude = tag.getBoolean("hasDisplayedAltitude");
        }
        if (tag.contains("displayedAltitude")) {
            this.displayedAltitude = tag.getDouble("displayedAltitude");
        }
        if (tag.contains("displayedTargetAltitude")) {
            this.displayedTargetAltitude = tag.getDouble("displayedTargetAltitude");
        }
        // Loaded values may change any gated input, so a forced revision is published and
        // navigation commands built against the old revision stop matching.
        this.publishNavigationAuthorityChange();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.altitude_hold");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new AltitudeHoldMenu(containerId, playerInventory, this);
    }

    /**
     * The linked computer is told to drop this controller only when BlockEntityRemovalUtil reports
     * the block itself is being removed. If the block entity at the computer position is missing
     * or of another type, nothing is done.
     */
    @Override
    public void remove() {
        if (offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            BlockPos computerPos = worldPosition.offset(offsetToComputer);
            BlockEntity be = level.getBlockEntity(computerPos);
            if (be instanceof FlightControlComputerBlockEntity fcc) {
                fcc.removeControllerAt(worldPosition);
            }
        }
        super.remove();
    }

    /**
     * Applies a complete settings update. Each value is normalized against the current one, mode
     * targets are captured or scheduled, and the shared FlightControllerState is updated at once
     * instead of waiting for the next tick. A forced navigation revision and a data sync follow.
     */
    public void setConfig(boolean defaultEnabled, double kp, double kd, int altitudeMode, boolean hasSetAltitude, double presetAltitude, double holdCurrentCaptureDelaySeconds, double presetAltitudeStep) {
        double normalizedKp = normalizeGain(kp, this.kp);
        double normalizedKd = normalizeGain(kd, this.kd);
        double normalizedCaptureDelaySeconds = normalizeCaptureDelaySeconds(holdCurrentCaptureDelaySeconds, this.holdCurrentCaptureDelaySeconds);
        double normalizedPresetAltitudeStep = normalizePresetAltitudeStep(presetAltitudeStep, this.presetAltitudeStep);
        // Only kp and defaultEnabled count toward the stress refresh here, so a change to kd alone
        // skips refreshStressRequirement.
        boolean stressChanged = Double.compare(this.kp, normalizedKp) != 0
                || this.defaultEnabled != defaultEnabled;
        boolean captureDelayChanged = Double.compare(this.holdCurrentCaptureDelaySeconds, normalizedCaptureDelaySeconds) != 0;
        int previousAltitudeMode = this.altitudeMode;
        this.defaultEnabled = defaultEnabled;
        this.kp = normalizedKp;
        this.kd = normalizedKd;
        this.altitudeMode = sanitizeAltitudeMode(altitudeMode);
        this.holdCurrentCaptureDelaySeconds = normalizedCaptureDelaySeconds;
        this.presetAltitudeStep = normalizedPresetAltitudeStep;
        // An explicit finite preset wins. Otherwise, a preset or minimum mode without a preset
        // tries to sample the current Y, and leaves pendingSetAltitudeCapture set if that fails so
        // the control update retries.
        if (hasSetAltitude && Double.isFinite(presetAltitude)) {
            this.presetAltitude = presetAltitude;
            this.hasSetAltitude = true;
            this.pendingSetAltitudeCapture = false;
        } else if (modeUsesSetAltitude(this.altitudeMode) && !this.hasSetAltitude) {
            this.pendingSetAltitudeCapture = !captureSetAltitudeFromCurrentY(level, worldPosition, this, null);
        }
        // Entering HOLD_CURRENT from another mode, or changing the delay while a capture is
        // pending, restarts the capture timer. Staying in HOLD_CURRENT with the same delay keeps
        // the current captured altitude, and any other mode cancels a pending hold-current
        // capture.
        if (this.altitudeMode == MODE_HOLD_CURRENT) {
            pendingSetAltitudeCapture = false;
            if (previousAltitudeMode != MODE_HOLD_CURRENT || (pendingHoldCurrentCapture && captureDelayChanged)) {
                requestHoldCurrentAltitudeCapture(null);
            }
        } else {
            cancelHoldCurrentAltitudeCapture();
        }
        FlightControllerState fccState = FlightControllerStore.get(this);
        fccState.altitudeKp = normalizedKp;
        fccState.altitudeKd = normalizedKd;
        fccState.altitudeMinimumMode = this.altitudeMode == MODE_MINIMUM_ALTITUDE;
        // The preset when the mode uses it and it is set, otherwise capturedAltitude.
        fccState.targetAltitude = getModeTargetAltitude(this);
        if (stressChanged) {
            refreshStressRequirement();
        }
        this.publishNavigationAuthorityChange();
        this.setChanged();
        this.sendData();
    }

    /**
     * Does nothing if the flag is unchanged. A real change alters both stress and powered state,
     * so stress and the navigation revision are refreshed.
     */
    public void setDirectForce(boolean value) {
        if (this.applyForceDirectly == value) {
            return;
        }
        this.applyForceDirectly = value;
        refreshStressRequirement();
        this.publishNavigationAuthorityChange();
        this.setChanged();
        this.sendData();
    }

    /**
     * Absolute value for finite input, fallback otherwise: -4 becomes 4, and NaN becomes the
     * fallback.
     */
    private static double normalizeGain(double value, double fallback) {
        return Double.isFinite(value) ? Math.abs(value) : fallback;
    }

    /**
     * Clamps to [0, 3600]: -2 becomes 0, 5000 becomes 3600, and NaN becomes the fallback.
     */
    private static double normalizeCaptureDelaySeconds(double value, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        return Math.max(0.0, Math.min(MAX_HOLD_CURRENT_CAPTURE_DELAY_SECONDS, value));
    }

    /**
     * Negative or non-finite steps are rejected, not clamped. A step of 0 is accepted, and it
     * makes every preset adjustment return false because the altitude would not change.
     */
    private static double normalizePresetAltitudeStep(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    public static int sanitizeAltitudeMode(int mode) {
        return switch (mode) {
            case MODE_HOLD_CURRENT, MODE_HOLD_PRESET, MODE_MINIMUM_ALTITUDE -> mode;
            default -> MODE_HOLD_CURRENT;
        };
    }

    /**
     * Invalid input is first treated as HOLD_CURRENT, so 7 becomes 0 and then advances to 1.
     */
    public static int nextAltitudeMode(int mode) {
        return switch (sanitizeAltitudeMode(mode)) {
            case MODE_HOLD_CURRENT -> MODE_HOLD_PRESET;
            case MODE_HOLD_PRESET -> MODE_MINIMUM_ALTITUDE;
            default -> MODE_HOLD_CURRENT;
        };
    }

    public static boolean modeUsesSetAltitude(int mode) {
        int sanitized = sanitizeAltitudeMode(mode);
        return sanitized == MODE_HOLD_PRESET || sanitized == MODE_MINIMUM_ALTITUDE;
    }

    /**
     * In HOLD_CURRENT, or before a preset is set, this returns capturedAltitude. That may still be
     * its initial 0.0 or an older sample while a capture is pending.
     */
    private static double getModeTargetAltitude(AltitudeHoldBlockEntity be) {
        return modeUsesSetAltitude(be.altitudeMode) && be.hasSetAltitude
                ? be.presetAltitude
                : be.capturedAltitude;
    }

    /**
     * Zero when requiresStressInput() is false. Otherwise it uses lastKnownMass, which refreshMass
     * keeps current.
     */
    public double getRequiredStress() {
        if (!requiresStressInput()) {
            return 0.0;
        }

        return requiredStressForMassAndKp(lastKnownMass, kp);
    }

    /**
     * Non-finite inputs give 0, and a product that overflows to infinity gives the cap.
     */
    public static double requiredStressForMassAndKp(double mass, double kp) {
        if (!Double.isFinite(mass) || !Double.isFinite(kp)) {
            return 0.0;
        }
        double required = Math.abs(mass) * Math.abs(kp) * STRESS_PER_MASS_KP;
        return Double.isFinite(required) ? Math.min(required, MAX_REQUIRED_STRESS) : MAX_REQUIRED_STRESS;
    }

    /**
     * Returns the stress impact per unit of speed and caches it in lastStressApplied. Linked or
     * non-direct controllers draw a flat 64 / speed. Direct ones draw requiredStress / speed: mass
     * 200 with kp 10 needs 1000, which at speed 64 gives 15.625. Stopped shafts draw nothing,
     * which also avoids dividing by zero.
     */
    @Override
    public float calculateStressApplied() {
        if (!requiresStressInput()) {
            this.lastStressApplied = 0.0f;
            return 0.0f;
        }

        double speed = Math.abs(getTheoreticalSpeed());

        if (!appliesDirectly()) {
            if (speed <= 0.0) {
                this.lastStressApplied = 0.0f;
                return 0.0f;
            }
            float flat = (float)(FLAT_STRESS / speed);
            this.lastStressApplied = flat;
            return flat;
        }

        double requiredStress = getRequiredStress();
        if (requiredStress <= 0.0 || speed <= MIN_WORKING_SPEED) {
            this.lastStressApplied = 0.0f;
            return 0.0f;
        }
        float impact = (float)(requiredStress / speed);
        this.lastStressApplied = impact;
        return impact;
    }

    /**
     * Stress impact is divided by speed, so it is recomputed after every speed change.
     */
    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        refreshStressRequirement();
    }

    /**
     * Direct application needs both the flag and no linked computer. A linked controller always
     * uses the wrench path, even with applyForceDirectly set.
     */
    private boolean appliesDirectly() {
        return offsetToComputer == null && applyForceDirectly;
    }

    @Override
    protected boolean isStressExempt() {
        return applyForceDirectly;
    }

    /**
     * Non-direct mode needs any nonzero speed, while direct mode needs more than
     * MIN_WORKING_SPEED, matching calculateStressApplied. Both need the network not to be
     * overstressed.
     */
    protected boolean hasWorkPower() {
        if (!requiresStressInput()) {
            return true;
        }

        if (!appliesDirectly()) {
            return Math.abs(getSpeed()) > 0.0 && !isOverStressed();
        }

        return Math.abs(getSpeed()) > MIN_WORKING_SPEED && !isOverStressed();
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * Runs the same control update as the server tick, using the sub-level it was handed. Only an
     * unlinked direct-mode controller whose shared state is enabled and coupled then goes on;
     * linked or non-direct controllers return here and their force goes through contributeWrench
     * instead.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        updateRedstoneControl(level, worldPosition, this, subLevel);

        if (offsetToComputer != null || !applyForceDirectly) {
            return;
        }

        FlightControllerState state = FlightControllerStore.get(this);
        if (!state.enabled || !state.altitudeHoldCoupling) {
            return;
        }

        try {
            Vector3d forceWorld = ace.flight.physics.FlightPhysicsController.computeAltitudeHoldForce(
                    subLevel,
                    handle,
                    state,
                    timeStep
            );
            // Converts force into an impulse over the step: a force of (0, 2000, 0) with timeStep
            // 0.05 gives (0, 100, 0).
            Vector3d impulse = forceWorld.mul(timeStep, new Vector3d());
            // No angular impulse is passed, and the last argument is true only when the impulse's
            // squared length is above 1e-18. Any exception is swallowed so it cannot escape the
            // physics step.
            handle.applyLinearAndAngularImpulse(impulse, new Vector3d(), impulse.lengthSquared() > 1.0e-18);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Core control update, shared by tick and sable$physicsTick. A change in active state resets
     * or requests captures first, then mass and preset captures are refreshed, then a due
     * hold-current capture runs before working is decided. The shared FlightControllerState is
     * written at the end from the outcome.
     */
    private static void updateRedstoneControl(Level level, BlockPos pos, AltitudeHoldBlockEntity be, Object knownSubLevel) {
        if (level == null) {
            return;
        }

        FlightControllerState state = FlightControllerStore.get(be);
        // XOR: with defaultEnabled true a high master switch turns the controller off; with
        // defaultEnabled false a high switch turns it on.
        boolean active = be.defaultEnabled != be.masterSwitchSignalHigh;
        boolean activeChanged = be.lastActive != active;
        if (activeChanged) {
            be.lastActive = active;
            be.clientSyncPending = true;
            be.refreshStressRequirement();
            // Switching on in HOLD_CURRENT always re-samples the altitude after the delay, so the
            // hold target is taken after activation rather than from an older capture.
            if (active && be.altitudeMode == MODE_HOLD_CURRENT) {
                be.requestHoldCurrentAltitudeCapture(knownSubLevel);
            }
            // Deactivating clears the shared state at once, so the physics paths stop before the
            // rest of this update runs.
            if (!active) {
                state.altitudeHoldCoupling = false;
                state.enabled = false;
            }
        }

        be.refreshMass(level, pos, knownSubLevel);
        // Keeps retrying a missing or failed preset capture on every update.
        if (modeUsesSetAltitude(be.altitudeMode) && (!be.hasSetAltitude || be.pendingSetAltitudeCapture)) {
            captureSetAltitudeFromCurrentY(level, pos, be, knownSubLevel);
        }

        boolean powered = active && be.hasWorkPower();
        // A hold-current capture happens only while powered, only after the delay, and only if
        // sampling succeeds. The new target is written to the shared state straight away.
        if (powered && be.altitudeMode == MODE_HOLD_CURRENT
                && be.pendingHoldCurrentCapture
                && be.isHoldCurrentCaptureDelayElapsed()
                && be.captureHoldCurrentAltitudeFromCurrentY(knownSubLevel)) {
            state.targetAltitude = be.capturedAltitude;
        }
        boolean waitingForHoldCurrentCapture = powered
                && be.altitudeMode == MODE_HOLD_CURRENT
                && be.pendingHoldCurrentCapture;
        // Powered but still waiting for a capture counts as not working.
        boolean working = powered && !waitingForHoldCurrentCapture;
        if (be.lastWorking != working) {
            be.lastWorking = working;
            be.clientSyncPending = true;
        }

        state.enabled = working;
        state.altitudeHoldCoupling = working;
        state.altitudeKp = be.kp;
        state.altitudeKd = be.kd;
        state.altitudeMinimumMode = be.altitudeMode == MODE_MINIMUM_ALTITUDE;
        state.targetAltitude = getModeTargetAltitude(be);
        // displayedTargetAltitude always follows the state target, but only a change above
        // ALTITUDE_SYNC_EPSILON queues a sync. For example, 64.00 to 64.02 updates silently.
        if (Math.abs(be.displayedTargetAltitude - state.targetAltitude) > ALTITUDE_SYNC_EPSILON) {
            be.displayedTargetAltitude = state.targetAltitude;
            be.clientSyncPending = true;
        } else {
            be.displayedTargetAltitude = state.targetAltitude;
        }

        be.refreshDisplayedAltitude(level, pos, knownSubLevel);
        if (!working) {
            state.altitudeHoldCoupling = false;
        }

        be.syncClientIfNeeded(level);
    }

    /**
     * The client only refreshes the stress rule. On the server, the recovered navigation target is
     * applied before the control update so it becomes this tick's target. The snapshot refresh
     * afterwards bumps the revision only if a gated value changed.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, AltitudeHoldBlockEntity be) {
        be.refreshControllerStressRule();
        if (level.isClientSide) {
            return;
        }

        be.ensureCrystalModelVariant(level);
        be.applyNavigationRecoveredAltitudeTarget();
        updateRedstoneControl(level, pos, be, null);
        be.refreshNavigationControlSnapshot();
    }

    /**
     * Adopts a hold-current altitude that navigation sampled as the new capturedAltitude, and
     * cancels any pending capture. Outside HOLD_CURRENT or while inactive, the value is dropped
     * with no effect. After a successful apply the field is left set, so it is applied again each
     * tick until a navigation commit replaces it.
     */
    private void applyNavigationRecoveredAltitudeTarget() {
        Double recovered = this.navigationRecoveredAltitudeTarget;
        if (recovered == null) {
            return;
        }
        boolean active = this.defaultEnabled != this.masterSwitchSignalHigh;
        if (this.altitudeMode != AltitudeHoldBlockEntity.MODE_HOLD_CURRENT || !active) {
            this.navigationRecoveredAltitudeTarget = null;
            return;
        }
        this.capturedAltitude = recovered;
        this.displayedTargetAltitude = recovered;
        this.pendingHoldCurrentCapture = false;
        this.holdCurrentCaptureReadyGameTime = Long.MIN_VALUE;
        ace.flight.control.FlightControllerState controller = ace.flight.control.FlightControllerStore.get(this);
        controller.targetAltitude = recovered;
        this.clientSyncPending = true;
        this.setChanged();
    }

    /**
     * Uses the sub-level it is given, or looks up the one containing this block. The first
     * successful read always counts as a change. Any exception leaves lastKnownMass and hasMass
     * unchanged.
     */
    private void refreshMass(Level level, BlockPos pos, Object knownSubLevel) {
        try {
            Object subLevel = knownSubLevel != null
                    ? knownSubLevel
                    : ace.flight.physics.AttitudeTargetUtil.getContainingSubLevel(level, pos, this);
            double mass = ace.flight.physics.FlightPhysicsController.getMass(subLevel);
            boolean massChanged = !hasMass || Math.abs(lastKnownMass - mass) > MASS_SYNC_EPSILON;
            lastKnownMass = mass;
            hasMass = true;
            if (massChanged) {
                refreshStressRequirement();
                clientSyncPending = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Throttles pending syncs. With the last sync at tick 100, a pending sync at tick 103 waits,
     * and at tick 105 it is sent. The flag stays set until the data actually goes out.
     */
    private void syncClientIfNeeded(Level level) {
        if (!clientSyncPending) {
            return;
        }

        long gameTime = level.getGameTime();
        if (lastClientSyncGameTime != Long.MIN_VALUE && gameTime - lastClientSyncGameTime < SYNC_INTERVAL_TICKS) {
            return;
        }

        sendData();
        lastClientSyncGameTime = gameTime;
        clientSyncPending = false;
    }

    /**
     * On the server, records the displayed altitude that was sent. Every sendData call updates
     * this baseline, not just the throttled one, so direct sends also reset the comparison in
     * refreshDisplayedAltitude.
     */
    @Override
    public void sendData() {
        super.sendData();
        if (level instanceof ServerLevel && hasDisplayedAltitude) {
            lastSyncedDisplayedAltitude = displayedAltitude;
            hasSyncedDisplayedAltitude = true;
        }
    }

    /**
     * Updates displayedAltitude on every call, but queues a sync only for the first value or a
     * move beyond 0.025. With 70.00 last sent, 70.02 queues nothing and 70.03 queues a sync.
     */
    private void refreshDisplayedAltitude(Level level, BlockPos pos, Object knownSubLevel) {
        try {
            Object subLevel = knownSubLevel != null
                    ? knownSubLevel
                    : ace.flight.physics.AttitudeTargetUtil.getContainingSubLevel(level, pos, this);
            double altitude = ace.flight.physics.AttitudeTargetUtil.getLogicalPosition(subLevel).y;
            displayedAltitude = altitude;
            hasDisplayedAltitude = true;

            if (!hasSyncedDisplayedAltitude || Math.abs(lastSyncedDisplayedAltitude - altitude) > ALTITUDE_SYNC_EPSILON) {
                clientSyncPending = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Static so setConfig and the redstone handlers can pass the entity explicitly. Sets the
     * preset to the sub-level's logical Y and updates the displayed target. Returns false without
     * changes when the level is null or any lookup throws, so callers can leave
     * pendingSetAltitudeCapture set for a retry.
     */
    private static boolean captureSetAltitudeFromCurrentY(
            Level level,
            BlockPos pos,
            AltitudeHoldBlockEntity be,
            Object knownSubLevel
    ) {
        if (level == null) {
            return false;
        }
        try {
            Object subLevel = knownSubLevel != null
                    ? knownSubLevel
                    : ace.flight.physics.AttitudeTargetUtil.getContainingSubLevel(level, pos, be);
            var position = ace.flight.physics.AttitudeTargetUtil.getLogicalPosition(subLevel);
            be.presetAltitude = position.y;
            be.hasSetAltitude = true;
            be.pendingSetAltitudeCapture = false;
            be.displayedTargetAltitude = be.presetAltitude;
            be.clientSyncPending = true;
            be.setChanged();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Marks a capture pending and schedules it delayTicks ahead: 0.5 s gives 10 ticks, and 0.01 s
     * gives ceil(0.2) = 1 tick. A zero delay samples at once, but the pending flag stays set if
     * that sample fails. Without a level the ready time is cleared, so the capture can run on the
     * first update that has one.
     */
    private void requestHoldCurrentAltitudeCapture(@Nullable Object knownSubLevel) {
        pendingHoldCurrentCapture = true;
        if (level == null) {
            holdCurrentCaptureReadyGameTime = Long.MIN_VALUE;
            return;
        }
        long delayTicks = (long) Math.ceil(holdCurrentCaptureDelaySeconds * 20.0);
        holdCurrentCaptureReadyGameTime = level.getGameTime() + delayTicks;
        if (delayTicks == 0L) {
            captureHoldCurrentAltitudeFromCurrentY(knownSubLevel);
        }
    }

    /**
     * False when there is no level. Otherwise true once game time reaches the ready time, or
     * straight away when no ready time is set.
     */
    private boolean isHoldCurrentCaptureDelayElapsed() {
        return level != null && (holdCurrentCaptureReadyGameTime == Long.MIN_VALUE
                || level.getGameTime() >= holdCurrentCaptureReadyGameTime);
    }

    private void cancelHoldCurrentAltitudeCapture() {
        pendingHoldCurrentCapture = false;
        holdCurrentCaptureReadyGameTime = Long.MIN_VALUE;
    }

    /**
     * Samples the logical Y into capturedAltitude and clears all pending capture state. It does
     * not touch FlightControllerState, so callers copy the target there themselves.
     */
    private boolean captureHoldCurrentAltitudeFromCurrentY(@Nullable Object knownSubLevel) {
        if (level == null) {
            return false;
        }
        try {
            Object subLevel = knownSubLevel != null
                    ? knownSubLevel
                    : ace.flight.physics.AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this);
            capturedAltitude = ace.flight.physics.AttitudeTargetUtil
                    .getLogicalPosition(subLevel).y;
            displayedTargetAltitude = capturedAltitude;
            pendingHoldCurrentCapture = false;
            holdCurrentCaptureReadyGameTime = Long.MIN_VALUE;
            clientSyncPending = true;
            setChanged();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Wrench path for linked controllers. Adds this controller's force into forceOut and leaves
     * torqueOut untouched. It reads the shared state written by updateRedstoneControl, so it
     * contributes only while that update reported working. An exception drops only this
     * contribution.
     */
    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        FlightControllerState state = FlightControllerStore.get(this);
        if (!state.enabled || !state.altitudeHoldCoupling) {
            return;
        }

        try {
            Vector3d forceWorld = ace.flight.physics.FlightPhysicsController.computeFccAltitudeHoldForce(
                    subLevel,
                    handle,
                    state,
                    dt
            );
            forceOut[0] += forceWorld.x;
            forceOut[1] += forceWorld.y;
            forceOut[2] += forceWorld.z;
            debugAltitudeContribution(subLevel, handle, state, forceWorld, dt);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Computes the altitude force under navigation commands without changing any field. Bad inputs
     * fail, and a command built for another incarnation or revision is blocked. Participation and
     * the altitude axis are then resolved between the base redstone setup and navigation. History,
     * the recovered target and participation flags are staged, and each accepted result carries a
     * callback that commits them.
     */
    @Override
    public ace.flight.navigation.NavigationPortResult contributeNavigationWrench(
            ace.flight.navigation.NavigationControllerCommandView commandView,
            Object subLevel,
            RigidBodyHandle handle,
            double dt,
            double[] forceOut,
            double[] torqueOut) {
        // dt must be finite and above 1e-9, and forceOut needs room for x, y and z.
        if (commandView == null || handle == null || forceOut == null || forceOut.length < 3
                || !Double.isFinite(dt) || dt <= 1.0e-9) {
            return ace.flight.navigation.NavigationPortResult.failed();
        }

        // The volatile snapshot is read once, so every gate check below uses the same revision.
        NavigationControlSnapshot gate = this.navigationControlSnapshot;
        if (!commandView.matches(this.navigationNodeIncarnation, gate.revision())) {
            return ace.flight.navigation.NavigationPortResult.blocked();
        }
        ace.flight.navigation.NavigationControlCommand.Participation participationCommand =
                commandView.participation();
        ace.flight.navigation.NavigationControlCommand.Axis altitudeCommand =
                commandView.target(ace.flight.navigation.NavigationControlDomain.SemanticAxis.ALTITUDE);
        ace.flight.navigation.NavigationControllerCommandResolver.ParticipationResult participation =
                ace.flight.navigation.NavigationControllerCommandResolver.resolveRedstoneParticipation(
                        gate.baseEnabled(), gate.participationClaimed(), participationCommand);
        ace.flight.navigation.NavigationControllerCommandResolver.AxisResult altitude =
                ace.flight.navigation.NavigationControllerCommandResolver.resolveRedstoneAxis(
                        gate.baseTargetReady(),
                        gate.baseTarget(),
                        ace.flight.navigation.NavigationInputSource.CONFIGURATION,
                        gate.altitudeClaimed(),
                        altitudeCommand,
                        Double.MAX_VALUE,
                        Double.MAX_VALUE);
        // The source generation is kept only when navigation drives participation or the altitude
        // target. Purely local control records generation 0 with no boot nonce, so a switch
        // between the two changes the source identity and resets history.
        long viewGeneration = commandView.sourceGeneration();
        long sourceGeneration = participation.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                || altitude.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                ? viewGeneration
                : 0L;
        UUID sourceBootNonce = sourceGeneration == 0L
                ? ace.flight.navigation.NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE
                : commandView.sourceBootNonce();
        // History restarts in three cases: the local revision changed while altitude is not driven
        // by navigation; the navigation boot nonce or generation changed; or participation has
        // just turned on. On a restart, the staged last error and last command start at 0.
        boolean resetHistory = (this.navigationPhysicsAuthorityRevision != gate.revision()
                    && altitude.source() != ace.flight.navigation.NavigationInputSource.NAVIGATION)
                || !this.navigationPhysicsSourceBootNonce.equals(sourceBootNonce)
                || this.navigationPhysicsSourceGeneration != sourceGeneration
                || (!this.navigationPhysicsParticipationActive && participation.active());
        double stagedLastError = resetHistory ? 0.0 : this.navigationLastAltitudeError;
        double stagedLastCommand = resetHistory ? 0.0 : this.navigationLastAltitudeCommandAccel;
        Double existingRecovered = resetHistory ? null : this.navigationRecoveredAltitudeTarget;
        // NavigationHoldCurrentRecovery decides, from the previous suppression flag and the
        // current gate, whether the base hold-current target must be sampled again. On recapture,
        // any older recovered target is discarded and replaced by the current logical Y. A failed
        // sample fails the whole contribution.
        ace.flight.navigation.NavigationHoldCurrentRecovery.Transition recovery =
                ace.flight.navigation.NavigationHoldCurrentRecovery.evaluate(
                        this.navigationPhysicsSuppressedBaseParticipation,
                        gate.baseEnabled(),
                        participation.active(),
                        participation.source(),
                        gate.baseHoldCurrentMode(),
                        altitude.source() != ace.flight.navigation.NavigationInputSource.NAVIGATION);
        boolean recaptureBaseTarget = recovery.recapture();
        Double stagedRecoveredTarget = recaptureBaseTarget ? null : existingRecovered;
        if (recaptureBaseTarget) {
            try {
                stagedRecoveredTarget = ace.flight.physics.AttitudeTargetUtil
                        .getLogicalPosition(subLevel).y;
            } catch (Throwable ignored) {
                return ace.flight.navigation.NavigationPortResult.failed();
            }
        }
        // Not participating is still accepted. It commits cleared history and the suppression
        // flag, which the next evaluate call gets as its previous flag.
        if (!participation.active()) {
            NavigationAltitudePhysicsState staged = new NavigationAltitudePhysicsState(
                    gate.revision(), sourceBootNonce, sourceGeneration, false, recovery.suppressingBase(),
                    null, 0.0, 0.0);
            return ace.flight.navigation.NavigationPortResult.accepted(false, () ->
                    commitNavigationAltitudeState(staged));
        }
        // Participating but unlinked or unpowered is blocked, and nothing is staged.
        if (!gate.linked() || !gate.powered()) {
            return ace.flight.navigation.NavigationPortResult.blocked();
        }
        // Participating with the altitude axis off is accepted without force. History is zeroed,
        // but the recovered target is kept.
        if (!altitude.enabled()) {
            NavigationAltitudePhysicsState staged = new NavigationAltitudePhysicsState(
                    gate.revision(), sourceBootNonce, sourceGeneration, true, false,
                    stagedRecoveredTarget, 0.0, 0.0);
            return ace.flight.navigation.NavigationPortResult.accepted(true, () ->
                    commitNavigationAltitudeState(staged));
        }

        // A new FlightControllerState keeps navigation separate from the shared one that
        // contributeWrench reads. Its error and command fields after the force call are what get
        // staged.
        FlightControllerState stagedController = new FlightControllerState();
        stagedController.enabled = true;
        stagedController.altitudeHoldCoupling = true;
        // A target supplied by navigation is always held exactly, never treated as a minimum.
        stagedController.altitudeMinimumMode = altitude.source()
                == ace.flight.navigation.NavigationInputSource.NAVIGATION
                ? false : gate.baseMinimumMode();
        // The recovered hold-current target replaces the resolved target only when neither
        // participation nor altitude comes from navigation and the base mode is HOLD_CURRENT. With
        // a recovered 80.0, the force then aims at 80.0 whatever altitude.target() returns.
        stagedController.targetAltitude = stagedRecoveredTarget != null
                && participation.source() != ace.flight.navigation.NavigationInputSource.NAVIGATION
                && altitude.source() != ace.flight.navigation.NavigationInputSource.NAVIGATION
                && gate.baseHoldCurrentMode()
                ? stagedRecoveredTarget
                : altitude.target();
        // Gains come from the snapshot rather than the live fields, so they belong to the revision
        // the command was checked against.
        stagedController.altitudeKp = gate.kp();
        stagedController.altitudeKd = gate.kd();
        stagedController.lastAltitudeError = stagedLastError;
        stagedController.lastAltitudeCommandAccel = stagedLastCommand;
        try {
            Vector3d forceWorld = ace.flight.physics.FlightPhysicsController.computeFccAltitudeHoldForce(
                    subLevel, handle, stagedController, dt);
            debugAltitudeContribution(subLevel, handle, stagedController, forceWorld, dt);
            NavigationAltitudePhysicsState staged = new NavigationAltitudePhysicsState(
                    gate.revision(), sourceBootNonce, sourceGeneration, true, false,
                    stagedRecoveredTarget, stagedController.lastAltitudeError,
                    stagedController.lastAltitudeCommandAccel);
            // Force is added only after the staged record is built. An exception earlier in the
            // try returns failed and leaves forceOut unchanged.
            forceOut[0] += forceWorld.x;
            forceOut[1] += forceWorld.y;
            forceOut[2] += forceWorld.z;
            return ace.flight.navigation.NavigationPortResult.accepted(true, () ->
                    commitNavigationAltitudeState(staged));
        } catch (Throwable ignored) {
            return ace.flight.navigation.NavigationPortResult.failed();
        }
    }

    /**
     * Copies the staged record into the physics-side fields. From then on,
     * applyNavigationRecoveredAltitudeTarget sees the committed recovered target on the next
     * server tick.
     */
    private void commitNavigationAltitudeState(NavigationAltitudePhysicsState staged) {
        this.navigationPhysicsAuthorityRevision = staged.authorityRevision();
        this.navigationPhysicsSourceBootNonce = staged.sourceBootNonce();
        this.navigationPhysicsSourceGeneration = staged.sourceGeneration();
        this.navigationPhysicsParticipationActive = staged.participating();
        this.navigationPhysicsSuppressedBaseParticipation = staged.suppressedBaseParticipation();
        this.navigationRecoveredAltitudeTarget = staged.recoveredAltitudeTarget();
        this.navigationLastAltitudeError = staged.lastAltitudeError();
        this.navigationLastAltitudeCommandAccel = staged.lastAltitudeCommandAccel();
    }

    /**
     * Clears the physics-side history so the next contribution starts fresh; the -1 revision
     * differs from every published one. navigationPhysicsSuppressedBaseParticipation is left as it
     * is.
     */
    @Override
    public void invalidateNavigationTransientState() {
        this.navigationPhysicsAuthorityRevision = -1L;
        this.navigationPhysicsSourceBootNonce =
                ace.flight.navigation.NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        this.navigationPhysicsSourceGeneration = 0L;
        this.navigationPhysicsParticipationActive = false;
        this.navigationRecoveredAltitudeTarget = null;
        this.navigationLastAltitudeError = 0.0;
        this.navigationLastAltitudeCommandAccel = 0.0;
    }

    /**
     * Server-only diagnostic log, throttled per block entity. The logged command acceleration is
     * recomputed here as kp × error − kd × control vertical velocity, independently of forceWorld,
     * which is logged alongside. For example, kp 10, target 70, Y 68, kd 5 and velocity 0.5 give
     * 20 − 2.5 = 17.5, which is multiplied by mass to get forceWorldY.
     */
    private void debugAltitudeContribution(Object subLevel,
                                           RigidBodyHandle handle,
                                           FlightControllerState state,
                                           Vector3d forceWorld,
                                           double dt) {
        if (!AltitudeHoldDiagnostics.isEnabled()) {
            return;
        }

        if (level == null || level.isClientSide) {
            return;
        }

        long gameTime = level.getGameTime();
        if (lastDebugLogGameTime != Long.MIN_VALUE && gameTime - lastDebugLogGameTime < DEBUG_LOG_INTERVAL_TICKS) {
            return;
        }
        // The timestamp is taken before the try, so a failing log attempt still uses up the
        // interval.
        lastDebugLogGameTime = gameTime;

        try {
            Vector3d logicalPos = ace.flight.physics.AttitudeTargetUtil.getLogicalPosition(subLevel);
            Vector3d rawVel = handle.getLinearVelocity(new Vector3d());
            Vector3d controlVel = ace.flight.physics.SableVelocitySemantics
                    .controlLinearVelocityWorld(subLevel, handle, dt);
            Vector3d phaseCorrection = new Vector3d(controlVel).sub(rawVel);

            double mass = ace.flight.physics.FlightPhysicsController.getMass(subLevel);
            double altitudeError = state.targetAltitude - logicalPos.y;
            double commandAccel = state.altitudeKp * altitudeError - state.altitudeKd * controlVel.y;
            double forceY = mass * commandAccel;
            LOGGER.info(
                    "[AltitudeHold] structureUuid={} controller={} mode={} positionY={} targetAltitude={} altitudeError={} controlVerticalVelocity={} rawVerticalVelocity={} phaseCorrectionVerticalVelocity={} kp={} kd={} commandAcceleration={} mass={} forceWorldY={} forceBody=({},{},{})",
                    ace.flight.physics.PhysicsStructureIdentity.display(subLevel),
                    worldPosition,
                    altitudeMode,
                    logicalPos.y,
                    state.targetAltitude,
                    altitudeError,
                    controlVel.y,
                    rawVel.y,
                    phaseCorrection.y,
                    state.altitudeKp,
                    state.altitudeKd,
                    commandAccel,
                    mass,
                    forceY,
                    forceWorld.x,
                    forceWorld.y,
                    forceWorld.z
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses lastActive, not lastWorking, so this can report true while a hold-current capture is
     * still pending.
     */
    @Override
    public boolean isContributing() {
        return lastActive && hasWorkPower();
    }

    @Override
    public ace.flight.navigation.NavigationControllerKind navigationControllerKind() {
        return ace.flight.navigation.NavigationControllerKind.ALTITUDE_HOLD;
    }

    /**
     * Maps the int mode onto the navigation enum, treating unknown values as HOLD_CURRENT. The
     * gameTime argument is not used.
     */
    @Override
    public ace.flight.navigation.NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        ace.flight.navigation.NavigationControllerSettings.AltitudeMode mode = switch (altitudeMode) {
            case AltitudeHoldBlockEntity.MODE_HOLD_PRESET ->
                    ace.flight.navigation.NavigationControllerSettings.AltitudeMode.HOLD_PRESET;
            case AltitudeHoldBlockEntity.MODE_MINIMUM_ALTITUDE ->
                    ace.flight.navigation.NavigationControllerSettings.AltitudeMode.MINIMUM_ALTITUDE;
            default -> ace.flight.navigation.NavigationControllerSettings.AltitudeMode.HOLD_CURRENT;
        };
        return new ace.flight.navigation.NavigationControllerSettings.AltitudeHold(
                defaultEnabled, mode, presetAltitude, capturedAltitude, hasSetAltitude,
                kp, kd, holdCurrentCaptureDelaySeconds, presetAltitudeStep, applyForceDirectly);
    }

    @Override public java.util.UUID navigationNodeIncarnation() {
        return navigationNodeIncarnation;
    }

    @Override public ace.flight.navigation.NavigationControllerCapabilities navigationCapabilities() {
        return NAVIGATION_CAPABILITIES;
    }

    @Override public long navigationLocalAuthorityRevision() {
        return navigationControlSnapshot.revision();
    }

    /**
     * Reports which controls redstone proxies hold locally. A claim on the master switch claims
     * participation, and a claim on any mode or preset action claims ALTITUDE.
     */
    @Override public ace.flight.navigation.NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        NavigationControlSnapshot gate = navigationControlSnapshot;
        java.util.Set<ace.flight.navigation.NavigationControlDomain.SemanticAxis> claimedAxes =
                gate.altitudeClaimed()
                        ? java.util.Set.of(ace.flight.navigation.NavigationControlDomain.SemanticAxis.ALTITUDE)
                        : java.util.Set.of();
        return ace.flight.navigation.NavigationLocalAuthoritySnapshot.redstone(
                gate.revision(),
                gate.participationClaimed(),
                claimedAxes);
    }

    /**
     * The forced variant always bumps the revision until the counter saturates. The refresh
     * variant bumps it only when a gated value has changed.
     */
    private void publishNavigationAuthorityChange() {
        publishNavigationControlSnapshot(true);
    }

    private void refreshNavigationControlSnapshot() {
        publishNavigationControlSnapshot(false);
    }
    /**
     * Builds a candidate from live fields inside the commit fence write lock. It keeps the
     * previous revision when nothing but the revision would differ, and otherwise takes the next
     * counter value.
     */
    private void publishNavigationControlSnapshot(boolean forceRevision) {
        ace.flight.navigation.NavigationControlCommitFence.withWriteLock(() -> {
            NavigationControlSnapshot previous = this.navigationControlSnapshot;
            boolean powered = hasWorkPower();
            // Local base control is on when the controller is active and powered and not waiting
            // for a hold-current capture, the same rule updateRedstoneControl uses for working.
            boolean baseEnabled = defaultEnabled != masterSwitchSignalHigh && powered
                    && (altitudeMode != MODE_HOLD_CURRENT || !pendingHoldCurrentCapture);
            boolean altitudeClaimed = proxyClaimedActions.contains(ACTION_SWITCH_TO_HOLD_CURRENT)
                    || proxyClaimedActions.contains(ACTION_SWITCH_TO_HOLD_PRESET)
                    || proxyClaimedActions.contains(ACTION_SWITCH_TO_MINIMUM_ALTITUDE)
                    || proxyClaimedActions.contains(ACTION_INCREASE_PRESET_ALTITUDE)
                    || proxyClaimedActions.contains(ACTION_DECREASE_PRESET_ALTITUDE);
            // && binds tighter than ||, so the base target is ready when base control is on, or in
            // a preset or minimum mode with a preset set even while off.
            NavigationControlSnapshot candidate = new NavigationControlSnapshot(
                    previous.revision(),
                    offsetToComputer != null,
                    powered,
                    baseEnabled,
                    proxyClaimedActions.contains(ACTION_MASTER_SWITCH),
                    altitudeClaimed,
                    baseEnabled || altitudeMode != MODE_HOLD_CURRENT && hasSetAltitude,
                    getModeTargetAltitude(this),
                    altitudeMode == MODE_MINIMUM_ALTITUDE,
                    altitudeMode == MODE_HOLD_CURRENT,
                    kp,
                    kd);
            if (forceRevision || !candidate.sameControlAs(previous)) {
                // Saturating increment: once the counter reaches Long.MAX_VALUE the revision stays
                // there.
                long revision = this.navigationAuthorityCounter.updateAndGet(current ->
                        current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L);
                candidate = candidate.withRevision(revision);
            }
            this.navigationControlSnapshot = candidate;
        });
    }

    /**
     * Immutable gate shared between the tick side and navigation contributions. The revision
     * identifies which values a command was built against.
     */
    private record NavigationControlSnapshot(
            long revision,
            boolean linked,
            boolean powered,
            boolean baseEnabled,
            boolean participationClaimed,
            boolean altitudeClaimed,
            boolean baseTargetReady,
            double baseTarget,
            boolean baseMinimumMode,
            boolean baseHoldCurrentMode,
            double kp,
            double kd) {
        private static NavigationControlSnapshot initial() {
            return new NavigationControlSnapshot(0L, false, false, false, false, false,
                    false, 0.0, false, false, 0.0, 0.0);
        }

        private NavigationControlSnapshot withRevision(long value) {
            return new NavigationControlSnapshot(value, linked, powered, baseEnabled,
                    participationClaimed, altitudeClaimed, baseTargetReady, baseTarget,
                    baseMinimumMode, baseHoldCurrentMode, kp, kd);
        }

        /**
         * Compares every field except the revision, by copying the other snapshot's revision into
         * this one before the equals check.
         */
        private boolean sameControlAs(NavigationControlSnapshot other) {
            return withRevision(other.revision).equals(other);
        }
    }

    /**
     * Stores the computer as computerPos − contributorPos, which is later added to worldPosition;
     * contributor (10,64,10) and computer (12,64,9) store (2,0,-1). The new offset and the forced
     * revision are set inside one fenced section.
     */
    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        ace.flight.navigation.NavigationControlCommitFence.withWriteLock(() -> {
            offsetToComputer = computerPos.subtract(contributorPos);
            this.publishNavigationAuthorityChange();
        });
        setChanged();
        sendData();
        // Whether force is applied directly depends on the link, so stress is recomputed after
        // each link change.
        refreshStressRequirement();
    }

    @Override
    public void clearLinkedComputer() {
        ace.flight.navigation.NavigationControlCommitFence.withWriteLock(() -> {
            offsetToComputer = null;
            this.publishNavigationAuthorityChange();
        });
        setChanged();
        sendData();
        refreshStressRequirement();
    }

    @Override
    public boolean isLinkedTo(BlockPos computerPos) {
        return offsetToComputer != null && worldPosition.offset(offsetToComputer).equals(computerPos);
    }

    @Override
    @Nullable
    public BlockPos getLinkedComputerPos() {
        return offsetToComputer == null ? null : worldPosition.offset(offsetToComputer);
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    /**
     * Unsourced signal: the master switch then overrides and clears all per-proxy sources.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    /**
     * Pulse actions act only on a rising edge. A mode switch pulse always re-runs its capture
     * logic, even when the mode is unchanged, so a repeated hold-current pulse samples the
     * altitude again. Afterwards, a changed value or any rising-edge mode switch forces a
     * navigation revision and a sync; preset steps that change nothing do neither.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        boolean changed = false;
        switch (actionId) {
            case ACTION_MASTER_SWITCH -> {
                changed = applyMasterSwitchSignal(isHigh, proxyId, proxyWorldPos, proxyFace);
            }
            case ACTION_SWITCH_TO_HOLD_CURRENT -> {
                if (isRisingEdge) {
                    if (altitudeMode != MODE_HOLD_CURRENT) {
                        altitudeMode = MODE_HOLD_CURRENT;
                        changed = true;
                    }
                    // The shared target is set to the old capturedAltitude. It is replaced once
                    // the delayed capture succeeds, and the controller does not work meanwhile.
                    pendingSetAltitudeCapture = false;
                    requestHoldCurrentAltitudeCapture(null);
                    FlightControllerState fccState = FlightControllerStore.get(this);
                    fccState.altitudeMinimumMode = false;
                    fccState.targetAltitude = capturedAltitude;
                }
            }
            case ACTION_SWITCH_TO_HOLD_PRESET -> {
                if (isRisingEdge) {
                    if (altitudeMode != MODE_HOLD_PRESET) {
                        altitudeMode = MODE_HOLD_PRESET;
                        changed = true;
                    }
                    cancelHoldCurrentAltitudeCapture();
                    // A preset set earlier is reused; only a missing one is sampled from the
                    // current Y.
                    if (!hasSetAltitude) {
                        pendingSetAltitudeCapture = !captureSetAltitudeFromCurrentY(level, worldPosition, this, null);
                    }
                    displayedTargetAltitude = getModeTargetAltitude(this);
                    FlightControllerState fccState = FlightControllerStore.get(this);
                    fccState.altitudeMinimumMode = false;
                    fccState.targetAltitude = getModeTargetAltitude(this);
                }
            }
            case ACTION_SWITCH_TO_MINIMUM_ALTITUDE -> {
                if (isRisingEdge) {
                    if (altitudeMode != MODE_MINIMUM_ALTITUDE) {
                        altitudeMode = MODE_MINIMUM_ALTITUDE;
                        changed = true;
                    }
                    cancelHoldCurrentAltitudeCapture();
                    if (!hasSetAltitude) {
                        pendingSetAltitudeCapture = !captureSetAltitudeFromCurrentY(level, worldPosition, this, null);
                    }
                    displayedTargetAltitude = getModeTargetAltitude(this);
                    FlightControllerState fccState = FlightControllerStore.get(this);
                    fccState.altitudeMinimumMode = true;
                    fccState.targetAltitude = getModeTargetAltitude(this);
                }
            }
            case ACTION_INCREASE_PRESET_ALTITUDE -> {
                if (isRisingEdge) {
                    // Direction +1 or −1 multiplies presetAltitudeStep.
                    changed = adjustPresetAltitude(1.0);
                }
            }
            case ACTION_DECREASE_PRESET_ALTITUDE -> {
                if (isRisingEdge) {
                    changed = adjustPresetAltitude(-1.0);
                }
            }
            default -> {
            }
        }
        if (changed || (isRisingEdge && (ACTION_SWITCH_TO_HOLD_CURRENT.equals(actionId)
                || ACTION_SWITCH_TO_HOLD_PRESET.equals(actionId)
                || ACTION_SWITCH_TO_MINIMUM_ALTITUDE.equals(actionId)))) {
            this.publishNavigationAuthorityChange();
            clientSyncPending = true;
            setChanged();
            sendData();
        }
    }

    /**
     * Works only in HOLD_PRESET; in MINIMUM_ALTITUDE these pulses are ignored. With preset 64 and
     * step 5, an increase gives 69 and a decrease gives 59. Returns false with nothing changed
     * when the step is 0 or the result is not finite.
     */
    private boolean adjustPresetAltitude(double direction) {
        if (altitudeMode != MODE_HOLD_PRESET) {
            return false;
        }
        // Capture the base preset before applying a step.
        if (!hasSetAltitude && !captureSetAltitudeFromCurrentY(level, worldPosition, this, null)) {
            // A failed base capture leaves the retry to updateRedstoneControl and drops this step.
            pendingSetAltitudeCapture = true;
            return false;
        }
        double newPresetAltitude = presetAltitude + direction * presetAltitudeStep;
        if (!Double.isFinite(newPresetAltitude) || Double.compare(newPresetAltitude, presetAltitude) == 0) {
            return false;
        }
        presetAltitude = newPresetAltitude;
        hasSetAltitude = true;
        pendingSetAltitudeCapture = false;
        displayedTargetAltitude = newPresetAltitude;
        FlightControllerState fccState = FlightControllerStore.get(this);
        fccState.altitudeMinimumMode = false;
        fccState.targetAltitude = newPresetAltitude;
        return true;
    }

    /**
     * Proxy signals that carry a face plus an id or position are tracked per source, so the switch
     * stays high while any source is high; with two proxies high, one going low keeps it high. A
     * signal without a full source identity overrides everything and forgets all sources. Returns
     * whether the combined level flipped.
     */
    private boolean applyMasterSwitchSignal(boolean isHigh, @Nullable UUID proxyId,
                                            @Nullable BlockPos proxyWorldPos,
                                            @Nullable ProxyFace proxyFace) {
        boolean previous = masterSwitchSignalHigh;
        if ((proxyId != null || proxyWorldPos != null) && proxyFace != null) {
            ace.flight.redstone.RedstoneProxySignalSource source =
                    new ace.flight.redstone.RedstoneProxySignalSource(
                            proxyId, proxyWorldPos, proxyFace);
            if (isHigh) {
                masterSwitchHighSources.add(source);
            } else {
                masterSwitchHighSources.remove(source);
            }
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        } else {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        }
        return previous != masterSwitchSignalHigh;
    }

    /**
     * With neither id nor position, clears every source; otherwise removes only the sources
     * belonging to that proxy.
     */
    private boolean removeMasterSwitchSourcesForProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        boolean previous = masterSwitchSignalHigh;
        if (proxyId == null && proxyWorldPos == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = false;
        } else {
            masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos));
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    /**
     * Returns the previous level, which equals whether anything changed because the level is
     * forced to false.
     */
    private boolean clearMasterSwitchSources() {
        boolean previous = masterSwitchSignalHigh;
        masterSwitchHighSources.clear();
        masterSwitchSignalHigh = false;
        return previous;
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    /**
     * proxyLinks returns the claims of a departing proxy. If it held the master switch, its
     * sources are removed, and if no links remain every source is cleared. Rebuilding the claims
     * also forces a revision and a sync; the extra sync here runs only when the master level
     * flipped.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        java.util.Set<String> departingClaims =
                proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);

        boolean masterChanged = false;
        if (!linked && departingClaims.contains(ACTION_MASTER_SWITCH)) {
            masterChanged |= removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        }

        if (!linked && proxyLinks.isEmpty()) {
            masterChanged |= clearMasterSwitchSources();
        }
        syncLegacyProxyFieldsFromLinks();
        recomputeProxyClaimedActions();
        if (masterChanged) {
            setChanged();
            sendData();
        }
    }

    @Override
    public boolean acceptsProxy(@Nullable BlockPos proxyPos) {
        return acceptsProxy(null, proxyPos);
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.acceptsProxy(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(BlockPos proxyPos) {
        return getProxySlot(null, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getProxySlot(proxyId, proxyPos);
    }

    @Override @Nullable public BlockPos getLinkedProxy1Pos() { return proxyLinks.getLinkedProxyPos(1); }
    @Override @Nullable public BlockPos getLinkedProxy2Pos() { return proxyLinks.getLinkedProxyPos(2); }

    @Override
    @Nullable
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Override
    @Nullable
    public java.util.UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, java.util.Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    /**
     * A proxy that no longer claims the master switch loses its high sources first. Its exclusive
     * claims are used to adopt a matching legacy entry before the claims are stored, and with a
     * proxy id, conflicting legacy claims are then removed. A revision is forced once: by
     * recomputeProxyClaimedActions when claims changed, or directly when only the master level
     * flipped.
     */
    @Override
    public void updateProxyActionClaims(@Nullable java.util.UUID proxyId, @Nullable BlockPos proxyPos,
                                        java.util.Set<String> claimedActions) {
        boolean masterChanged = !claimedActions.contains(ACTION_MASTER_SWITCH)
                && removeMasterSwitchSourcesForProxy(proxyId, proxyPos);

        java.util.Set<String> exclusiveClaims = exclusiveClaimedActionIds(claimedActions);
        proxyLinks.adoptUniqueLegacyEntryByExclusiveClaims(proxyId, proxyPos, exclusiveClaims);
        boolean claimsChanged = proxyLinks.updateClaims(proxyId, proxyPos, claimedActions);
        if (claimsChanged) {
            if (proxyId != null) {
                proxyLinks.removeConflictingLegacyClaims(proxyPos, exclusiveClaims);
                syncLegacyProxyFieldsFromLinks();
            }
            recomputeProxyClaimedActions();
        }
        if (masterChanged && !claimsChanged) {
            this.publishNavigationAuthorityChange();
        }
        if (masterChanged) {
            setChanged();
            sendData();
        }
    }

    @Override
    public java.util.Set<String> getProxyClaimedActions() {
        return Collections.unmodifiableSet(proxyClaimedActions);
    }

    @Override
    public java.util.Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyPos) {
        return getProxyClaimedActionsExcluding(null, proxyPos);
    }

    @Override
    public java.util.Set<String> getProxyClaimedActionsExcluding(
            @Nullable java.util.UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos);
    }

    /**
     * Keeps only claimed ids whose action is not repeatable. Ids this block does not offer are
     * dropped, because only its own actions are iterated.
     */
    private java.util.Set<String> exclusiveClaimedActionIds(java.util.Set<String> claimedActions) {
        java.util.Set<String> exclusiveClaims = new java.util.HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id())) {
                exclusiveClaims.add(action.id());
            }
        }
        return exclusiveClaims;
    }

    /**
     * Rebuilds the union of claims, then publishes a forced revision, because claims decide the
     * snapshot's participation and altitude flags.
     */
    private void recomputeProxyClaimedActions() {
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        this.publishNavigationAuthorityChange();
        setChanged();
        sendData();
    }

    /**
     * A slot without a link gets a null position, a false has-flag and index 0.
     */
    private void syncLegacyProxyFieldsFromLinks() {
        linkedProxy1Pos = proxyLinks.getLinkedProxyPos(1);
        linkedProxy2Pos = proxyLinks.getLinkedProxyPos(2);
        hasLinkedProxy1 = linkedProxy1Pos != null;
        hasLinkedProxy2 = linkedProxy2Pos != null;
        proxy1LinkIndex = 0;
        proxy2LinkIndex = 0;
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            if (link.slot() == 1) proxy1LinkIndex = link.linkIndex();
            if (link.slot() == 2) proxy2LinkIndex = link.linkIndex();
        }
    }

    /**
     * Adds the linked computer (with its controller index when the computer reports one above
     * zero), each proxy link colored by slot, the default and working states, the mode, and the
     * current and target altitude. Altitudes are formatted with Locale.ROOT to two decimals, so
     * the decimal separator is always a dot.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.header")
                .withStyle(ChatFormatting.GRAY));

        if (offsetToComputer != null) {
            int fccIndex = 0;
            if (level != null) {
                BlockPos ccPos = worldPosition.offset(offsetToComputer);
                if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity fcc) {
                    fccIndex = fcc.getControllerIndex(worldPosition);
                }
            }
            if (fccIndex > 0) {
                tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.linked_to_computer_indexed", fccIndex)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.linked_to_computer")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }

        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.altitude_hold.linked_to_proxy",
                            link.linkIndex())
                    .withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }

        tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.default")
                .append(": ")
                .append(Component.translatable(defaultEnabled
                        ? "goggle.create_flight_control.altitude_hold.on"
                        : "goggle.create_flight_control.altitude_hold.off"))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        // Shows lastWorking, so a controller waiting on a hold-current capture shows as inactive
        // even though it is switched on.
        tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.state")
                .append(": ")
                .append(Component.translatable(lastWorking
                        ? "goggle.create_flight_control.altitude_hold.active"
                        : "goggle.create_flight_control.altitude_hold.inactive"))
                .withStyle(lastWorking ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        String modeKey = switch (sanitizeAltitudeMode(altitudeMode)) {
            case MODE_HOLD_PRESET -> "goggle.create_flight_control.altitude_hold.mode_hold_preset";
            case MODE_MINIMUM_ALTITUDE -> "goggle.create_flight_control.altitude_hold.mode_minimum_altitude";
            default -> "goggle.create_flight_control.altitude_hold.mode_hold_current";
        };
        tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.mode")
                .append(": ")
                .append(Component.translatable(modeKey))
                .withStyle(ChatFormatting.AQUA));

        // Until a first altitude sample reaches this side, a placeholder line is shown instead of
        // 0.00.
        if (hasDisplayedAltitude) {
            tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.current_altitude")
                    .append(": ")
                    .append(String.format(Locale.ROOT, "%.2f", displayedAltitude))
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.no_altitude")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        tooltip.add(Component.translatable("goggle.create_flight_control.altitude_hold.target_altitude")
                .append(": ")
                .append(String.format(Locale.ROOT, "%.2f", displayedTargetAltitude))
                .withStyle(ChatFormatting.YELLOW));

        return true;
    }
}
