/*
 * Holds a physics sub-level at a chosen attitude with a PD torque controller. It either applies
 * that torque itself in the physics tick or feeds a linked flight control computer. Each server
 * tick and each physics step runs updateRedstoneControl, which combines the default-enabled flag,
 * the master-switch signal and kinetic power. It captures a target orientation on the rising edge
 * of that combined state and clears it on the falling edge. Every setting is written into the
 * shared FlightControllerState from FlightControllerStore. A volatile NavigationControlSnapshot,
 * republished under NavigationControlCommitFence, lets navigation commands compute torque and
 * stage their own state, which changes only when the returned commit callback runs.
 */
package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import ace.flight.navigation.NavigationCommandPort;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandResolver;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerNode;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationHoldCurrentRecovery;
import ace.flight.navigation.NavigationInputSource;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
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
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * 姿态维持控制方块实体。
 *
 * 默认关闭。它可以作为独立控制器直接施加扭矩，也可以关联飞控电脑。
 */
public class AttitudeHoldBlockEntity extends PoweredFlightControllerBlockEntity
        implements BlockEntitySubLevelActor, MenuProvider, WrenchContributor, RedstoneControllable,
        ForwardIndicatorLinkTarget, ShaftRenderControl, NavigationControllerNode, NavigationCommandPort {

    /**
     * Required stress is |mass| * |kp| * 0.5, so a 1000-mass body with kp 5 needs 2500 before the
     * cap below.
     */
    private static final double STRESS_PER_MASS_KP = 0.5;
    /**
     * Upper bound on required stress, also returned when the product overflows to a non-finite
     * value.
     */
    private static final double MAX_REQUIRED_STRESS = 65536.0;
    /**
     * Fixed stress used whenever this block does not apply torque itself; calculateStressApplied
     * divides it by shaft speed.
     */
    private static final float FLAT_STRESS = 64.0F;
    /**
     * In direct mode, shaft speeds at or below this count as unpowered and add no stress.
     */
    private static final double MIN_WORKING_SPEED = 0.001;
    /**
     * A displayed pitch, yaw or roll must drift more than this many degrees from the last synced
     * value before a client update is queued.
     */
    private static final double ATTITUDE_SYNC_EPSILON_DEGREES = 0.05;
    /**
     * Per-component threshold below which a new render target quaternion is copied locally but not
     * sent to clients.
     */
    private static final double RENDER_TARGET_SYNC_EPSILON = 0.0001;
    /**
     * A mass change larger than this refreshes the stress requirement and queues a client update.
     */
    private static final double MASS_SYNC_EPSILON = 0.5;
    /**
     * Minimum number of game ticks between throttled attitude packets sent by
     * refreshDisplayedAttitude.
     */
    private static final long ATTITUDE_SYNC_INTERVAL_TICKS = 10L;
    /**
     * Shared by every instance and returned unchanged from navigationCapabilities.
     */
    private static final NavigationControllerCapabilities NAVIGATION_CAPABILITIES = NavigationControllerCapabilities.of(true);

    /**
     * Offset from this block to the linked computer, or null when unlinked. A non-null value stops
     * direct torque in the physics tick, switches stress to the flat rule and marks the navigation
     * snapshot as linked. It is written under the navigation write lock.
     */
    @Nullable private volatile BlockPos offsetToComputer = null;
    /** true = 模块自己直接施加扭矩；false = 只写入关联飞控电脑。 */
    public boolean applyTorqueDirectly = false;

    /**
     * These ids name the redstone actions below and are the strings stored in proxy claim sets.
     */
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_LEVEL_NO_YAW = "level_no_yaw_mode";
    public static final String ACTION_LEVEL = "level_mode";
    public static final String ACTION_HOLD_CURRENT = "hold_current_mode";

    /**
     * getRedstoneActions returns the list in this order. exclusiveClaimedActionIds walks it and
     * treats every action whose repeatable() is false as exclusive.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = Collections.unmodifiableList(List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH, "action.create_flight_control.attitude_hold.master_switch",
                    RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_LEVEL_NO_YAW, "action.create_flight_control.attitude_hold.level_no_yaw",
                    RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_LEVEL, "action.create_flight_control.attitude_hold.level",
                    RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_HOLD_CURRENT, "action.create_flight_control.attitude_hold.hold_current",
                    RedstoneSignalType.PULSE)
    ));

    /**
     * Only block control modes are kept here; sanitizeControlMode turns anything else into
     * LEVEL_NO_YAW.
     */
    public AttitudeHoldMode mode = AttitudeHoldMode.LEVEL_NO_YAW;
    public BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    @Nullable private BlockPos forwardIndicatorOffset = null;
    /**
     * The hold is active when defaultEnabled and masterSwitchSignalHigh differ. With default off,
     * a high signal turns it on; with default on, a high signal turns it off.
     */
    public boolean defaultEnabled = false;
    public boolean masterSwitchSignalHigh = false;
    /**
     * Proxy sources currently driving the master switch high. For proxy-sourced signals,
     * masterSwitchSignalHigh is true exactly while this set is non-empty.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    /**
     * These slot fields mirror proxyLinks and are rebuilt from it by
     * syncLegacyProxyFieldsFromLinks after each load or link change.
     */
    public boolean hasLinkedProxy1 = false;
    public int proxy1LinkIndex = 0;
    @Nullable public BlockPos linkedProxy1Pos = null;
    public boolean hasLinkedProxy2 = false;
    public int proxy2LinkIndex = 0;
    @Nullable public BlockPos linkedProxy2Pos = null;
    /**
     * Mirror of the claims held in proxyLinks. A non-empty set marks participation as claimed in
     * the navigation snapshot.
     */
    public final Set<String> proxyClaimedActions = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    /**
     * Both values are from the previous updateRedstoneControl run; comparing them with the new
     * values yields the rising and falling edges.
     */
    public boolean lastTotalPowered = false;
    public boolean lastActive = false;
    /**
     * Set whenever mode or forward facing changes so the next powered update recaptures the
     * target. While it is set, the navigation snapshot treats the base target as unusable.
     */
    public boolean targetRefreshPending = false;
    public boolean renderShaft = false;
    public boolean hasDisplayedAttitude = false;
    /**
     * Marks attitude data clients have not yet received; refreshDisplayedAttitude sends it when
     * the throttle interval allows.
     */
    public boolean attitudeClientSyncPending = false;

    /**
     * Proportional and derivative gains, kept finite and non-negative by normalizeGain. kp also
     * scales the stress requirement.
     */
    public double kp = 5.0;
    public double kd = 1.0;

    /**
     * Angles in degrees as last sampled from the sub-level, shown in the goggle tooltip.
     */
    public double displayedPitch = 0.0;
    public double displayedYaw = 0.0;
    public double displayedRoll = 0.0;

    /**
     * Sub-level mass from the last attitude sample; it feeds getRequiredStress.
     */
    public double lastKnownMass = 0.0;

    /**
     * Sub-level orientation from the last sample, identity until one exists.
     */
    public double currentOrientationQx = 0.0;
    public double currentOrientationQy = 0.0;
    public double currentOrientationQz = 0.0;
    public double currentOrientationQw = 1.0;

    /**
     * Client-visible copy of the controller's target orientation; identity when there is no
     * target.
     */
    public boolean hasRenderTargetOrientation = false;
    public double renderTargetQx = 0.0;
    public double renderTargetQy = 0.0;
    public double renderTargetQz = 0.0;
    public double renderTargetQw = 1.0;

    public float renderedWheelUpX = 0f;
    public float renderedWheelUpY = 1f;
    public float renderedWheelUpZ = 0f;
    public boolean hasRenderedWheelUp = false;
    public double lastWheelUpRenderTime = Double.NaN;

    /**
     * Values from the last server-side sendData. New samples are compared against these, not
     * against the previous sample, so slow drift still triggers a sync once it adds up past the
     * epsilon.
     */
    private boolean hasSyncedDisplayedAttitude = false;
    private double lastSyncedDisplayedPitch = 0.0;
    private double lastSyncedDisplayedYaw = 0.0;
    private double lastSyncedDisplayedRoll = 0.0;
    /**
     * Long.MIN_VALUE means no throttled attitude packet has been sent yet, so the first pending
     * one goes out at once.
     */
    private long lastAttitudeClientSyncGameTime = Long.MIN_VALUE;
    /**
     * Fresh for each instance. A navigation command view must name this id and the current
     * snapshot revision, or it is blocked.
     */
    private final UUID navigationNodeIncarnation = UUID.randomUUID();
    /**
     * Source of snapshot revisions. It only grows and saturates at Long.MAX_VALUE instead of
     * wrapping.
     */
    private final AtomicLong navigationAuthorityCounter = new AtomicLong();
    /**
     * Replaced as a whole under the write lock. Readers copy the reference once so that every
     * field they use comes from the same snapshot.
     */
    private volatile NavigationControlSnapshot navigationControlSnapshot = NavigationControlSnapshot.initial();
    /**
     * The physics-side fields below record what the last committed navigation wrench saw. They
     * change only through commitNavigationAttitudeState or invalidateNavigationTransientState, and
     * -1 means nothing has been committed.
     */
    private long navigationPhysicsAuthorityRevision = -1L;
    private UUID navigationPhysicsSourceBootNonce = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGeneration;
    private boolean navigationPhysicsParticipationActive;
    private boolean navigationPhysicsSuppressedBaseParticipation;
    /**
     * Target captured while the navigation source drives the hold; it is reused across steps until
     * a reset condition drops it.
     */
    @Nullable private NavigationAttitudeTarget navigationAttitudeTarget;
    /**
     * Target recaptured for HOLD_CURRENT recovery. It is volatile because the server tick reads it
     * in applyNavigationRecoveredAttitudeTarget.
     */
    @Nullable private volatile NavigationAttitudeTarget navigationRecoveredAttitudeTarget;

    /**
     * Uses the block entity type registered through PlatformHooks, cast to this class's type.
     */
    public AttitudeHoldBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends AttitudeHoldBlockEntity>) PlatformHooks.ATTITUDE_HOLD_BE_TYPE, pos, state);
    }

    protected AttitudeHoldBlockEntity(BlockEntityType<? extends AttitudeHoldBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean shouldRenderShaft() {
        return renderShaft;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Persistent settings are written on every save. The display, orientation and claim fields
        // are added only for client packets, and proxy links are saved last by proxyLinks.
        super.write(tag, registries, clientPacket);
        tag.putString("mode", mode.name());
        tag.putString("bodyForwardFacing", bodyForwardFacing.serializedName());
        saveForwardIndicatorLink(tag);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("masterSwitchHigh", masterSwitchSignalHigh);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        tag.putBoolean("applyTorqueDirectly", applyTorqueDirectly);
        tag.putBoolean("hasLP1", hasLinkedProxy1);
        tag.putInt("lp1Idx", proxy1LinkIndex);
        if (linkedProxy1Pos != null) {
            tag.putInt("lp1x", linkedProxy1Pos.getX());
            tag.putInt("lp1y", linkedProxy1Pos.getY());
            tag.putInt("lp1z", linkedProxy1Pos.getZ());
        }
        tag.putBoolean("hasLP2", hasLinkedProxy2);
        tag.putInt("lp2Idx", proxy2LinkIndex);
        if (linkedProxy2Pos != null) {
            tag.putInt("lp2x", linkedProxy2Pos.getX());
            tag.putInt("lp2y", linkedProxy2Pos.getY());
            tag.putInt("lp2z", linkedProxy2Pos.getZ());
        }
        if (offsetToComputer != null) {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        // Client-only fields: claims, power state and the sampled attitude, mass and target
        // quaternions that the client renders.
        if (clientPacket) {
            ListTag claimedList = new ListTag();
            for (String s : proxyClaimedActions) claimedList.add(StringTag.valueOf(s));
            tag.put("proxyClaimed", claimedList);
            tag.putBoolean("lastTotalPowered", lastTotalPowered);
            tag.putBoolean("lastActive", lastActive);
            tag.putBoolean("masterSwitchHigh", masterSwitchSignalHigh);
            tag.putBoolean("hasDisplayedAttitude", hasDisplayedAttitude);
            tag.putDouble("displayedPitch", displayedPitch);
            tag.putDouble("displayedYaw", displayedYaw);
            tag.putDouble("displayedRoll", displayedRoll);
            tag.putDouble("lastKnownMass", lastKnownMass);
            tag.putDouble("currentOrientationQx", currentOrientationQx);
            tag.putDouble("currentOrientationQy", currentOrientationQy);
            tag.putDouble("currentOrientationQz", currentOrientationQz);
            tag.putDouble("currentOrientationQw", currentOrientationQw);
            tag.putBoolean("hasRenderTargetOrientation", hasRenderTargetOrientation);
            tag.putDouble("renderTargetQx", renderTargetQx);
            tag.putDouble("renderTargetQy", renderTargetQy);
            tag.putDouble("renderTargetQz", renderTargetQz);
            tag.putDouble("renderTargetQw", renderTargetQw);
        }
        proxyLinks.save(tag);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Missing keys leave the current value in place, so partial client packets and older saves
        // both load.
        super.read(tag, registries, clientPacket);
        if (tag.contains("mode")) {
            // A name that valueOf rejects falls back to LEVEL_NO_YAW. A valid but non-block mode
            // is sanitized to the same value and also schedules a target refresh.
            try { mode = sanitizeControlMode(AttitudeHoldMode.valueOf(tag.getString("mode"))); targetRefreshPending = true; }
            catch (IllegalArgumentException ignored) { mode = AttitudeHoldMode.LEVEL_NO_YAW; }
        }
        if (tag.contains("bodyForwardFacing")) {
            bodyForwardFacing = BodyForwardFacing.fromSerializedName(tag.getString("bodyForwardFacing"));
            targetRefreshPending = true;
        }
        loadForwardIndicatorLink(tag);
        if (tag.contains("defaultEnabled")) defaultEnabled = tag.getBoolean("defaultEnabled");
        if (tag.contains("masterSwitchHigh")) masterSwitchSignalHigh = tag.getBoolean("masterSwitchHigh");
        // A non-finite stored gain keeps the current gain; a negative one is stored as its
        // absolute value.
        if (tag.contains("kp")) kp = normalizeGain(tag.getDouble("kp"), kp);
        if (tag.contains("kd")) kd = normalizeGain(tag.getDouble("kd"), kd);
        if (tag.contains("applyTorqueDirectly")) applyTorqueDirectly = tag.getBoolean("applyTorqueDirectly");
        // Prefers the slot-1 keys. Only when those are absent does it read the older single-proxy
        // keys into slot 1.
        if (tag.contains("hasLP1")) {
            hasLinkedProxy1 = tag.getBoolean("hasLP1");
            proxy1LinkIndex = tag.getInt("lp1Idx");
            linkedProxy1Pos = tag.contains("lp1x") ? new BlockPos(tag.getInt("lp1x"), tag.getInt("lp1y"), tag.getInt("lp1z")) : null;
        } else if (tag.contains("hasLinkedProxy")) {
            hasLinkedProxy1 = tag.getBoolean("hasLinkedProxy");
            proxy1LinkIndex = tag.contains("proxyLinkIndex") ? tag.getInt("proxyLinkIndex") : 0;
            linkedProxy1Pos = tag.contains("lpx") ? new BlockPos(tag.getInt("lpx"), tag.getInt("lpy"), tag.getInt("lpz")) : null;
        }
        if (tag.contains("hasLP2")) {
            hasLinkedProxy2 = tag.getBoolean("hasLP2");
            proxy2LinkIndex = tag.getInt("lp2Idx");
            linkedProxy2Pos = tag.contains("lp2x") ? new BlockPos(tag.getInt("lp2x"), tag.getInt("lp2y"), tag.getInt("lp2z")) : null;
        }
        // This list is replaced below by the claims loaded into proxyLinks, which remains the
        // authority.
        if (tag.contains("proxyClaimed")) {
            proxyClaimedActions.clear();
            ListTag list = tag.getList("proxyClaimed", 8);
            for (int i = 0; i < list.size(); i++) proxyClaimedActions.add(list.getString(i));
        }
        proxyLinks.load(tag);
        // Rebuilds the slot fields from proxyLinks so they agree with whatever it just loaded.
        syncLegacyProxyFieldsFromLinks();
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        // A save without the offset keys clears any existing computer link.
        if (tag.contains("ocx")) offsetToComputer = new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz"));
        else offsetToComputer = null;
        if (tag.contains("hasDisplayedAttitude")) hasDisplayedAttitude = tag.getBoolean("hasDisplayedAttitude");
        if (tag.contains("lastTotalPowered")) lastTotalPowered = tag.getBoolean("lastTotalPowered");
        // Disk saves never contain lastActive, so after a world load it starts from
        // defaultEnabled.
        if (tag.contains("lastActive")) lastActive = tag.getBoolean("lastActive");
        else lastActive = defaultEnabled;
        if (tag.contains("displayedPitch")) displayedPitch = tag.getDouble("displayedPitch");
        if (tag.contains("displayedYaw")) displayedYaw = tag.getDouble("displayedYaw");
        if (tag.contains("displayedRoll")) displayedRoll = tag.getDouble("displayedRoll");
        if (tag.contains("lastKnownMass")) lastKnownMass = tag.getDouble("lastKnownMass");
        if (tag.contains("currentOrientationQx")) {
            currentOrientationQx = tag.getDouble("currentOrientationQx");
            currentOrientationQy = tag.getDouble("currentOrientationQy");
            currentOrientationQz = tag.getDouble("currentOrientationQz");
            currentOrientationQw = tag.getDouble("currentOrientationQw");
        }
        if (tag.contains("hasRenderTargetOrientation")) hasRenderTargetOrientation = tag.getBoolean("hasRenderTargetOrientation");
        if (tag.contains("renderTargetQx")) renderTargetQx = tag.getDouble("renderTargetQx");
        if (tag.contains("renderTargetQy")) renderTargetQy = tag.getDouble("renderTargetQy");
        if (tag.contains("renderTargetQz")) renderTargetQz = tag.getDouble("renderTargetQz");
        if (tag.contains("renderTargetQw")) renderTargetQw = tag.getDouble("renderTargetQw");
        // Forces a new revision so that navigation commands built against the earlier snapshot no
        // longer match.
        publishNavigationAuthorityChange();
    }

    @Override public Component getDisplayName() { return Component.translatable("block.create_flight_control.attitude_hold"); }
    @Nullable @Override public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) { return new AttitudeHoldMenu(containerId, playerInventory, this); }

    @Override
    public void remove() {
        // Runs only when the block itself is going away, and tells the linked computer to forget
        // this controller.
        if (offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            BlockPos computerPos = worldPosition.offset(offsetToComputer);
            BlockEntity cbe = level.getBlockEntity(computerPos);
            if (cbe instanceof FlightControlComputerBlockEntity cc) cc.removeControllerAt(worldPosition);
        }
        super.remove();
    }

    public void setGains(double kp, double kd) {
        // Gains go through the same normalization as loading; non-finite inputs keep the current
        // gain.
        double normalizedKp = normalizeGain(kp, this.kp);
        double normalizedKd = normalizeGain(kd, this.kd);
        // Only kp enters the stress formula, so a kd-only change skips the stress refresh.
        boolean stressChanged = Double.compare(this.kp, normalizedKp) != 0;
        this.kp = normalizedKp; this.kd = normalizedKd;
        // Writes the gains into the shared controller state immediately, not only at the next
        // tick.
        FlightControllerState c = FlightControllerStore.get(this); c.levelKp = normalizedKp; c.levelKd = normalizedKd;
        if (stressChanged) refreshStressRequirement();
        publishNavigationAuthorityChange();
        setChanged(); sendData();
    }

    public void setConfig(double kp, double kd, AttitudeHoldMode mode) {
        setConfig(kp, kd, mode, bodyForwardFacing, defaultEnabled);
    }

    /**
     * Applies changes in order: default flag, gains, facing, mode. Several of these steps publish
     * their own revision, and the last publish covers the default-flag change.
     */
    public void setConfig(double kp, double kd, AttitudeHoldMode mode, BodyForwardFacing bodyForwardFacing, boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
        setGains(kp, kd);
        setBodyForwardFacing(bodyForwardFacing);
        selectMode(this, sanitizeControlMode(mode));
        publishNavigationAuthorityChange();
    }

    public void setBodyForwardFacing(BodyForwardFacing bodyForwardFacing) {
        // When forward direction is locked, the whole call is ignored, including reapplying the
        // facing to the controller.
        if (isForwardDirectionLocked()) return;
        BodyForwardFacing sanitized = bodyForwardFacing != null ? bodyForwardFacing : BodyForwardFacing.NORTH;
        if (this.bodyForwardFacing != sanitized) {
            this.bodyForwardFacing = sanitized;
            targetRefreshPending = true;
            publishNavigationAuthorityChange();
            setChanged(); sendData();
        }
        // Reapplies the facing to the controller even when it did not change.
        applyBodyForward(FlightControllerStore.get(this));
    }

    @Nullable
    @Override
    public BlockPos getForwardIndicatorOffset() {
        return forwardIndicatorOffset;
    }

    @Override
    public void setForwardIndicatorOffset(@Nullable BlockPos offset) {
        forwardIndicatorOffset = offset;
    }

    @Override
    public BodyForwardFacing getBodyForwardFacing() {
        return bodyForwardFacing;
    }

    @Override
    public boolean applyForwardIndicatorFacing(BodyForwardFacing facing) {
        // Null becomes NORTH. The return value reports whether the facing actually changed; this
        // method does not save or sync itself.
        BodyForwardFacing normalized = facing != null ? facing : BodyForwardFacing.NORTH;
        if (bodyForwardFacing == normalized) return false;
        bodyForwardFacing = normalized;
        targetRefreshPending = true;
        applyBodyForward(FlightControllerStore.get(this));
        publishNavigationAuthorityChange();
        return true;
    }

    @Override
    public void onForwardIndicatorLinkChanged() {
        // A changed link may change the effective forward direction, so the target is recaptured
        // and the facing is pushed into the controller.
        targetRefreshPending = true;
        applyBodyForward(FlightControllerStore.get(this));
        publishNavigationAuthorityChange();
        setChanged();
        sendData();
    }

    private void applyBodyForward(FlightControllerState state) {
        bodyForwardFacing.applyTo(state);
    }

    /**
     * Sets the hold flags only and leaves the controller's target quaternion as it was.
     */
    private static void enableTargetMode(FlightControllerState c, String mode, boolean ignoreYawError) {
        c.levelHold = true; c.attitudeTargetMode = mode; c.attitudeIgnoreYawError = ignoreYawError;
    }

    /**
     * Target is the level orientation that keeps the current yaw, computed from the sub-level and
     * controller state; the mode string and yaw flag go into the controller.
     */
    private static void setLevelTarget(Object subLevel, FlightControllerState c, String mode, boolean ignoreYawError) throws Exception {
        Quaterniond target = AttitudeTargetUtil.levelOrientationKeepingYaw(subLevel, c);
        AttitudeTargetUtil.setTargetOrientation(c, target, mode, ignoreYawError);
    }

    /**
     * Target is the sub-level's orientation at this moment, stored under mode "current" with yaw
     * error counted.
     */
    private static void setCurrentTarget(Object subLevel, FlightControllerState c) throws Exception {
        Quaterniond target = AttitudeTargetUtil.getOrientation(subLevel);
        AttitudeTargetUtil.setTargetOrientation(c, target, "current", false);
    }

    /**
     * Maps the block mode to a controller target; any other mode clears it. The render copy is
     * then refreshed so clients see the new target.
     */
    private static void applyRisingEdgeTarget(AttitudeHoldBlockEntity be, FlightControllerState c, Object subLevel) throws Exception {
        switch (be.mode) {
            case LEVEL_NO_YAW -> setLevelTarget(subLevel, c, "levelNoYaw", true);
            case LEVEL -> setLevelTarget(subLevel, c, "level", false);
            case HOLD_CURRENT -> setCurrentTarget(subLevel, c);
            case CUSTOM -> enableTargetMode(c, "custom", false);
            default -> AttitudeTargetUtil.clearTargetOrientation(c);
        }
        syncRenderTargetFromController(be, c);
    }

    private static void syncRenderTargetFromController(AttitudeHoldBlockEntity be, FlightControllerState c) {
        // With no target, the render fields fall back to identity so a stale quaternion is never
        // shown.
        boolean nextHasTarget = c.hasTargetOrientation;
        double nextX = nextHasTarget ? c.targetQx : 0.0;
        double nextY = nextHasTarget ? c.targetQy : 0.0;
        double nextZ = nextHasTarget ? c.targetQz : 0.0;
        double nextW = nextHasTarget ? c.targetQw : 1.0;
        // Changes at or below epsilon are copied without a packet. For example, Qw moving from 1.0
        // to 0.99995 differs by 0.00005, which is under 0.0001, so no sync is sent.
        boolean changed = be.hasRenderTargetOrientation != nextHasTarget
                || Math.abs(be.renderTargetQx - nextX) > RENDER_TARGET_SYNC_EPSILON
                || Math.abs(be.renderTargetQy - nextY) > RENDER_TARGET_SYNC_EPSILON
                || Math.abs(be.renderTargetQz - nextZ) > RENDER_TARGET_SYNC_EPSILON
                || Math.abs(be.renderTargetQw - nextW) > RENDER_TARGET_SYNC_EPSILON;
        be.hasRenderTargetOrientation = nextHasTarget;
        be.renderTargetQx = nextX;
        be.renderTargetQy = nextY;
        be.renderTargetQz = nextZ;
        be.renderTargetQw = nextW;
        if (changed) {
            be.attitudeClientSyncPending = true;
            be.setChanged();
            be.sendData();
        }
    }

    private static void selectMode(AttitudeHoldBlockEntity be, AttitudeHoldMode mode) {
        // Marks a target refresh so the next powered update captures a target for the new mode.
        be.mode = sanitizeControlMode(mode); be.targetRefreshPending = true;
        be.publishNavigationAuthorityChange();
        be.setChanged(); be.sendData();
    }

    private static AttitudeHoldMode sanitizeControlMode(AttitudeHoldMode mode) {
        // Null or non-block modes become LEVEL_NO_YAW.
        return mode != null && mode.isBlockControlMode() ? mode : AttitudeHoldMode.LEVEL_NO_YAW;
    }

    public void setDirectTorque(boolean value) {
        if (applyTorqueDirectly == value) return;
        // Direct and linked operation use different stress formulas, so the requirement is
        // refreshed.
        applyTorqueDirectly = value;
        refreshStressRequirement();
        publishNavigationAuthorityChange();
        setChanged(); sendData();
    }

    private static double normalizeGain(double value, double fallback) {
        // NaN and infinities return the fallback; finite values lose their sign, so -3 becomes 3.
        return Double.isFinite(value) ? Math.abs(value) : fallback;
    }

    public double getRequiredStress() {
        // Zero when this controller needs no stress input at all.
        if (!requiresStressInput()) return 0.0;
        return requiredStressForMassAndKp(lastKnownMass, kp);
    }

    public static double requiredStressForMassAndKp(double mass, double kp) {
        // Non-finite inputs give 0. Example: mass 200 with kp 5 gives 500; mass 40000 with kp 5
        // gives 100000, which is capped at 65536.
        if (!Double.isFinite(mass) || !Double.isFinite(kp)) return 0.0;
        double stress = Math.abs(mass) * Math.abs(kp) * STRESS_PER_MASS_KP;
        return Double.isFinite(stress) ? Math.min(stress, MAX_REQUIRED_STRESS) : MAX_REQUIRED_STRESS;
    }

    /**
     * Direct torque needs both the flag and the absence of a computer link; a link overrides the
     * flag.
     */
    private boolean appliesDirectly() { return offsetToComputer == null && applyTorqueDirectly; }

    @Override public float calculateStressApplied() {
        // Impact is stress divided by shaft speed, so faster shafts carry less impact at the same
        // stress.
        if (!requiresStressInput()) { lastStressApplied = 0f; return 0f; }
        double speed = Math.abs(getTheoreticalSpeed());
        if (!appliesDirectly()) {
            // Linked or indirect use: flat 64, so a speed of 32 gives an impact of 2. Zero speed
            // gives none.
            if (speed <= 0.0) { lastStressApplied = 0f; return 0f; }
            float impact = (float) (FLAT_STRESS / speed); lastStressApplied = impact; return impact;
        }
        double requiredStress = getRequiredStress();
        // Direct use: a required stress of 500 at speed 16 gives 31.25. Speeds at or below
        // MIN_WORKING_SPEED give 0.
        if (requiredStress <= 0.0 || speed <= MIN_WORKING_SPEED) { lastStressApplied = 0f; return 0f; }
        float impact = (float) (requiredStress / speed);
        lastStressApplied = impact;
        return impact;
    }

    /**
     * Impact depends on speed, so every speed change refreshes the requirement.
     */
    @Override public void onSpeedChanged(float previousSpeed) { super.onSpeedChanged(previousSpeed); refreshStressRequirement(); }
    @Override protected boolean isStressExempt() { return applyTorqueDirectly; }
    protected boolean hasWorkPower() {
        // Without stress input the block always counts as powered. Otherwise it needs a turning
        // shaft and no overstress, with the stricter speed floor in direct mode.
        if (!requiresStressInput()) return true;
        if (!appliesDirectly()) return Math.abs(getSpeed()) > 0f && !isOverStressed();
        return Math.abs(getSpeed()) > MIN_WORKING_SPEED && !isOverStressed();
    }

    @Override
    public void sendData() {
        super.sendData();
        // Records the angles just sent, so later drift is measured against what clients last
        // received. This applies to every sendData call, not only throttled ones.
        if (level instanceof ServerLevel && hasDisplayedAttitude) {
            lastSyncedDisplayedPitch = displayedPitch;
            lastSyncedDisplayedYaw = displayedYaw;
            lastSyncedDisplayedRoll = displayedRoll;
            hasSyncedDisplayedAttitude = true;
        }
    }

    /**
     * Samples angles, mass and orientation from the sub-level. It refreshes stress when mass moves
     * and sends at most one queued attitude packet per interval. Any failure, such as no
     * containing sub-level, is swallowed and leaves the previous values.
     */
    private static void refreshDisplayedAttitude(Level level, BlockPos pos, AttitudeHoldBlockEntity be, @Nullable Object knownSubLevel, FlightControllerState c) {
        try {
            // Reuses the sub-level passed from the physics tick; the server tick passes null and
            // it is looked up.
            Object subLevel = knownSubLevel != null ? knownSubLevel : AttitudeTargetUtil.getContainingSubLevel(level, pos, be);
            AttitudeTargetUtil.AttitudeAngles angles = AttitudeTargetUtil.pitchYawRoll(subLevel, c);
            double mass = FlightPhysicsController.getMass(subLevel);
            Quaterniond orientation = AttitudeTargetUtil.getOrientation(subLevel);
            boolean firstSample = !be.hasDisplayedAttitude;
            boolean attitudeChanged = !be.hasSyncedDisplayedAttitude
                    || Math.abs(be.lastSyncedDisplayedPitch - angles.pitch()) > ATTITUDE_SYNC_EPSILON_DEGREES
                    || Math.abs(be.lastSyncedDisplayedYaw - angles.yaw()) > ATTITUDE_SYNC_EPSILON_DEGREES
                    || Math.abs(be.lastSyncedDisplayedRoll - angles.roll()) > ATTITUDE_SYNC_EPSILON_DEGREES;
            // The first sample counts as a mass change, so stress gets computed once real mass is
            // known.
            boolean massChanged = firstSample || Math.abs(be.lastKnownMass - mass) > MASS_SYNC_EPSILON;
            be.displayedPitch = angles.pitch();
            be.displayedYaw = angles.yaw();
            be.displayedRoll = angles.roll();
            be.lastKnownMass = mass;
            be.hasDisplayedAttitude = true;
            be.currentOrientationQx = orientation.x;
            be.currentOrientationQy = orientation.y;
            be.currentOrientationQz = orientation.z;
            be.currentOrientationQw = orientation.w;
            if (massChanged) be.refreshStressRequirement();
            if (firstSample || attitudeChanged || massChanged) be.attitudeClientSyncPending = true;
            // Throttle example: a packet sent at tick 100 sets the time; a change at tick 104
            // stays pending and goes out at tick 110. The pending flag survives until it is sent.
            if (be.attitudeClientSyncPending && (be.lastAttitudeClientSyncGameTime == Long.MIN_VALUE
                    || level.getGameTime() - be.lastAttitudeClientSyncGameTime >= ATTITUDE_SYNC_INTERVAL_TICKS)) {
                be.sendData();
                be.lastAttitudeClientSyncGameTime = level.getGameTime();
                be.attitudeClientSyncPending = false;
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        addBaseKineticGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.header").withStyle(ChatFormatting.GRAY));
        // One line per linked proxy, colored by slot.
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_proxy", link.linkIndex()).withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }
        if (offsetToComputer != null) {
            int fccIndex = 0;
            if (level != null) {
                BlockPos ccPos = worldPosition.offset(offsetToComputer);
                // fccIndex stays 0 when the computer is missing or reports no positive index,
                // which falls back to the unindexed line.
                if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity fcc) fccIndex = fcc.getControllerIndex(worldPosition);
            }
            if (fccIndex > 0) tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer_indexed", fccIndex).withStyle(ChatFormatting.LIGHT_PURPLE));
            else tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.apply_torque_directly").append(": ")
                    .append(Component.translatable(applyTorqueDirectly ? "goggle.create_flight_control.attitude_hold.on" : "goggle.create_flight_control.attitude_hold.off"))
                    .withStyle(applyTorqueDirectly ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable("screen.create_flight_control.attitude_hold.mode").append(": ").append(Component.translatable(modeTranslationKey(mode))).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.default").append(": ")
                .append(Component.translatable(defaultEnabled ? "goggle.create_flight_control.attitude_hold.on" : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.state").append(": ")
                .append(Component.translatable(lastTotalPowered ? "goggle.create_flight_control.attitude_hold.active" : "goggle.create_flight_control.attitude_hold.inactive"))
                .withStyle(lastTotalPowered ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("screen.create_flight_control.attitude_hold.forward").append(": ").append(Component.translatable(bodyForwardTranslationKey(bodyForwardFacing))).withStyle(ChatFormatting.AQUA));
        if (hasForwardIndicatorLink()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.supplied_by").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (hasDisplayedAttitude) {
            tooltip.add(angleLine("screen.create_flight_control.attitude_hold.pitch", displayedPitch));
            tooltip.add(angleLine("screen.create_flight_control.attitude_hold.yaw", displayedYaw));
            tooltip.add(angleLine("screen.create_flight_control.attitude_hold.roll", displayedRoll));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.no_attitude").withStyle(ChatFormatting.DARK_GRAY));
        }
        // Returning true tells the caller the tooltip has content.
        return true;
    }

    /**
     * Lets subclasses reach the base kinetic tooltip lines separately from the attitude lines
     * added here.
     */
    protected boolean addBaseKineticGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) { return super.addToGoggleTooltip(tooltip, isPlayerSneaking); }
    private static Component angleLine(String key, double value) { return Component.translatable(key).append(": ").append(formatDegrees(value)).withStyle(ChatFormatting.AQUA); }
    /**
     * Null facing uses the NORTH key.
     */
    public static String bodyForwardTranslationKey(BodyForwardFacing facing) { return "screen.create_flight_control.attitude_hold.forward." + (facing != null ? facing.serializedName() : BodyForwardFacing.NORTH.serializedName()); }
    /**
     * Null uses LEVEL_NO_YAW, and every mode without its own case, CUSTOM included, shows the
     * level_no_yaw label.
     */
    public static String modeTranslationKey(AttitudeHoldMode mode) { return switch (mode != null ? mode : AttitudeHoldMode.LEVEL_NO_YAW) { case LEVEL -> "screen.create_flight_control.attitude_hold.mode.level"; case HOLD_CURRENT -> "screen.create_flight_control.attitude_hold.mode.hold_current"; default -> "screen.create_flight_control.attitude_hold.mode.level_no_yaw"; }; }
    /**
     * Locale.ROOT keeps the decimal point as '.', so 12.345 formats as "12.3°".
     */
    public static String formatDegrees(double value) { return String.format(Locale.ROOT, "%.1f°", value); }

    @Override public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Redstone and attitude bookkeeping run on every physics step with the sub-level already
        // known, whether or not this block applies torque itself.
        updateRedstoneControl(level, worldPosition, getBlockState(), this, subLevel);
        if (offsetToComputer != null || !applyTorqueDirectly) return;
        FlightPhysicsController.physicsTick(this, subLevel, handle, timeStep);
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        FlightControllerState c = FlightControllerStore.get(this);
        if (!c.enabled) return;
        try { Vector3d torque = FlightPhysicsController.computeLevelHoldTorque(subLevel, handle, c);
            torqueOut[0] += torque.x; torqueOut[1] += torque.y; torqueOut[2] += torque.z;
        } catch (Throwable ignored) {}
    }

    @Override
    public NavigationPortResult contributeNavigationWrench(NavigationControllerCommandView commandView, Object subLevel,
                                                           RigidBodyHandle handle, double dt, double[] forceOut,
                                                           double[] torqueOut) {
        // Rejects a missing view, handle or three-slot torque array, and a non-finite or near-zero
        // step, before any state is read.
        if (commandView == null || handle == null || torqueOut == null || torqueOut.length < 3
                || !Double.isFinite(dt) || dt <= 1e-9) {
            return NavigationPortResult.failed();
        }
        // Works from one snapshot reference for the whole call, so a concurrent publish cannot mix
        // two states.
        NavigationControlSnapshot snapshot = navigationControlSnapshot;
        // A view built for another incarnation or an older revision is blocked rather than
        // applied.
        if (!commandView.matches(navigationNodeIncarnation, snapshot.revision())) {
            return NavigationPortResult.blocked();
        }
        NavigationControlCommand.Participation participationCommand = commandView.participation();
        NavigationControllerCommandResolver.ParticipationResult participation =
                NavigationControllerCommandResolver.resolveRedstoneParticipation(
                        snapshot.baseEnabled(), snapshot.participationClaimed(), participationCommand);
        // Only the navigation source carries a generation and boot nonce; other sources use 0 and
        // the empty nonce.
        long sourceGeneration = participation.source() == NavigationInputSource.NAVIGATION
                ? commandView.sourceGeneration() : 0L;
        UUID sourceBootNonce = sourceGeneration == 0L
                ? NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE : commandView.sourceBootNonce();
        // Drops held targets when the authority revision moved under a non-navigation source, when
        // the navigation source's nonce or generation changed, or when participation has just
        // become active.
        boolean resetTarget = (navigationPhysicsAuthorityRevision != snapshot.revision()
                && participation.source() != NavigationInputSource.NAVIGATION)
                || !navigationPhysicsSourceBootNonce.equals(sourceBootNonce)
                || navigationPhysicsSourceGeneration != sourceGeneration
                || (!navigationPhysicsParticipationActive && participation.active());
        // Works on local copies; the fields change only when the returned commit callback runs.
        NavigationAttitudeTarget stagedNavigationTarget = resetTarget ? null : navigationAttitudeTarget;
        NavigationAttitudeTarget stagedRecoveredTarget = resetTarget ? null : navigationRecoveredAttitudeTarget;
        // Decides whether HOLD_CURRENT base participation should be suppressed, or its target
        // recaptured as navigation gives control back.
        NavigationHoldCurrentRecovery.Transition recovery = NavigationHoldCurrentRecovery.evaluate(
                navigationPhysicsSuppressedBaseParticipation,
                snapshot.baseEnabled(),
                participation.active(),
                participation.source(),
                snapshot.mode() == AttitudeHoldMode.HOLD_CURRENT,
                true);
        boolean recaptureBaseTarget = recovery.recapture();
        if (recaptureBaseTarget) {
            // Recapture uses the snapshot's saved mode and facing on a scratch controller; an
            // unusable result blocks this step.
            try { stagedRecoveredTarget = captureSavedModeTarget(subLevel, snapshot);
                if (!stagedRecoveredTarget.usable()) return NavigationPortResult.blocked();
            } catch (Throwable ignored) { return NavigationPortResult.failed(); }
        }
        // Not participating: no torque is added, but the suppression state and source identity are
        // still committed.
        if (!participation.active()) {
            NavigationAttitudePhysicsState staged = new NavigationAttitudePhysicsState(
                    snapshot.revision(), sourceBootNonce, sourceGeneration, false,
                    recovery.suppressingBase(), null, null);
            return NavigationPortResult.accepted(false, () -> commitNavigationAttitudeState(staged));
        }
        // Active participation needs a computer link and kinetic power as seen by the snapshot.
        if (!snapshot.linked() || !snapshot.powered()) return NavigationPortResult.blocked();
        // A recovered HOLD_CURRENT target takes precedence over the snapshot's base target for
        // non-navigation sources.
        NavigationAttitudeTarget effectiveTarget = stagedRecoveredTarget != null
                && participation.source() != NavigationInputSource.NAVIGATION
                && snapshot.mode() == AttitudeHoldMode.HOLD_CURRENT
                ? stagedRecoveredTarget : snapshot.baseTarget();
        // The navigation source keeps its own target across steps. It takes the base target when
        // usable, otherwise captures one from the saved mode, and blocks if neither works.
        if (participation.source() == NavigationInputSource.NAVIGATION) {
            effectiveTarget = stagedNavigationTarget;
            if (effectiveTarget == null) {
                try { effectiveTarget = snapshot.baseTarget().usable() ? snapshot.baseTarget()
                        : captureSavedModeTarget(subLevel, snapshot);
                    if (!effectiveTarget.usable()) return NavigationPortResult.blocked();
                    stagedNavigationTarget = effectiveTarget;
                } catch (Throwable ignored) { return NavigationPortResult.failed(); }
            }
        }
        // Only a navigation-owned target is kept after commit; other sources rebuild theirs from
        // the snapshot each step.
        NavigationAttitudeTarget committedTarget = participation.source() == NavigationInputSource.NAVIGATION
                ? stagedNavigationTarget : null;
        // Participating without a usable target is accepted with no torque, so the held state
        // still advances.
        if (!effectiveTarget.usable()) {
            NavigationAttitudePhysicsState staged = new NavigationAttitudePhysicsState(
                    snapshot.revision(), sourceBootNonce, sourceGeneration, true, false,
                    committedTarget, stagedRecoveredTarget);
            return NavigationPortResult.accepted(true, () -> commitNavigationAttitudeState(staged));
        }
        // Torque comes from a scratch controller built from the snapshot, leaving the shared
        // controller state untouched.
        FlightControllerState stagedController = new FlightControllerState();
        stagedController.enabled = true;
        stagedController.levelKp = snapshot.kp();
        stagedController.levelKd = snapshot.kd();
        snapshot.bodyForwardFacing().applyTo(stagedController);
        effectiveTarget.apply(stagedController);
        try {
            Vector3d torque = FlightPhysicsController.computeLevelHoldTorque(subLevel, handle, stagedController);
            NavigationAttitudePhysicsState staged = new NavigationAttitudePhysicsState(
                    snapshot.revision(), sourceBootNonce, sourceGeneration, true, false,
                    committedTarget, stagedRecoveredTarget);
            // Torque is added only after the computation succeeded, so a failure leaves the
            // caller's array unchanged.
            torqueOut[0] += torque.x; torqueOut[1] += torque.y; torqueOut[2] += torque.z;
            return NavigationPortResult.accepted(true, () -> commitNavigationAttitudeState(staged));
        } catch (Throwable ignored) { return NavigationPortResult.failed(); }
    }

    /**
     * Same mode-to-target mapping as applyRisingEdgeTarget, run on a scratch controller with the
     * snapshot's facing, then captured as a value.
     */
    private NavigationAttitudeTarget captureSavedModeTarget(Object subLevel, NavigationControlSnapshot snapshot)
            throws Exception {
        FlightControllerState stagedController = new FlightControllerState();
        snapshot.bodyForwardFacing().applyTo(stagedController);
        switch (snapshot.mode()) {
            case LEVEL_NO_YAW -> setLevelTarget(subLevel, stagedController, "levelNoYaw", true);
            case LEVEL -> setLevelTarget(subLevel, stagedController, "level", false);
            case HOLD_CURRENT -> setCurrentTarget(subLevel, stagedController);
            case CUSTOM -> enableTargetMode(stagedController, "custom", false);
            default -> AttitudeTargetUtil.clearTargetOrientation(stagedController);
        }
        return NavigationAttitudeTarget.capture(stagedController);
    }

    /**
     * The only place the navigation physics fields are written from a staged result; it runs when
     * the port result's callback is invoked.
     */
    private void commitNavigationAttitudeState(NavigationAttitudePhysicsState staged) {
        navigationPhysicsAuthorityRevision = staged.authorityRevision();
        navigationPhysicsSourceBootNonce = staged.sourceBootNonce();
        navigationPhysicsSourceGeneration = staged.sourceGeneration();
        navigationPhysicsParticipationActive = staged.participating();
        navigationPhysicsSuppressedBaseParticipation = staged.suppressedBaseParticipation();
        navigationAttitudeTarget = staged.navigationTarget();
        navigationRecoveredAttitudeTarget = staged.recoveredAttitudeTarget();
    }

    /**
     * Forgets the committed navigation state so the next wrench call counts as a fresh start and
     * resets its targets.
     */
    @Override public void invalidateNavigationTransientState() {
        navigationPhysicsAuthorityRevision = -1L;
        navigationPhysicsSourceBootNonce = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        navigationPhysicsSourceGeneration = 0L;
        navigationPhysicsParticipationActive = false;
        navigationAttitudeTarget = null;
        navigationRecoveredAttitudeTarget = null;
    }

    /**
     * Values staged by contributeNavigationWrench and applied by commitNavigationAttitudeState.
     */
    private record NavigationAttitudePhysicsState(long authorityRevision, UUID sourceBootNonce,
                                                  long sourceGeneration, boolean participating,
                                                  boolean suppressedBaseParticipation,
                                                  @Nullable NavigationAttitudeTarget navigationTarget,
                                                  @Nullable NavigationAttitudeTarget recoveredAttitudeTarget) {}

    /**
     * Counts as contributing when the last update found the hold active and the block has work
     * power now.
     */
    @Override public boolean isContributing() { return lastActive && hasWorkPower(); }

    @Override
    public NavigationControllerKind navigationControllerKind() { return NavigationControllerKind.ATTITUDE_HOLD; }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        // Null facing is reported as NORTH.
        return new NavigationControllerSettings.AttitudeHold(
                defaultEnabled,
                mode,
                bodyForwardFacing != null ? bodyForwardFacing : BodyForwardFacing.NORTH,
                kp,
                kd,
                applyTorqueDirectly);
    }

    @Override public UUID navigationNodeIncarnation() { return navigationNodeIncarnation; }
    @Override public NavigationControllerCapabilities navigationCapabilities() { return NAVIGATION_CAPABILITIES; }
    @Override public long navigationLocalAuthorityRevision() { return navigationControlSnapshot.revision(); }

    @Override
    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        // Reports the snapshot's revision and claim flag, with an empty set as the last argument.
        NavigationControlSnapshot gate = navigationControlSnapshot;
        return NavigationLocalAuthoritySnapshot.redstone(
                gate.revision(), gate.participationClaimed(), Set.of());
    }

    /**
     * Forced publishing always issues a new revision; refresh publishing only does when a control
     * field changed.
     */
    private void publishNavigationAuthorityChange() { publishNavigationControlSnapshot(true); }
    private void refreshNavigationControlSnapshot() { publishNavigationControlSnapshot(false); }

    private void publishNavigationControlSnapshot(boolean forceRevision) {
        // Runs under the write lock so readers see either the old or the new snapshot as a whole.
        NavigationControlCommitFence.withWriteLock(() -> {
            NavigationControlSnapshot previous = navigationControlSnapshot;
            boolean powered = hasWorkPower();
            FlightControllerState base = FlightControllerStore.get(this);
            // While a target refresh is pending, the current controller target may belong to the
            // old mode or facing, so it is published as unusable.
            NavigationAttitudeTarget baseTarget = targetRefreshPending
                    ? NavigationAttitudeTarget.unusable()
                    : NavigationAttitudeTarget.capture(base);
            // baseEnabled mirrors updateRedstoneControl: the default flag differs from the master
            // signal and the block has work power.
            NavigationControlSnapshot candidate = new NavigationControlSnapshot(
                    previous.revision(),
                    offsetToComputer != null,
                    powered,
                    defaultEnabled != masterSwitchSignalHigh && powered,
                    !proxyClaimedActions.isEmpty(),
                    sanitizeControlMode(mode),
                    bodyForwardFacing != null ? bodyForwardFacing : BodyForwardFacing.NORTH,
                    kp,
                    kd,
                    baseTarget);
            // Example: previous revision 7 with identical control fields and no force keeps 7, so
            // views issued at 7 still match; any field change moves it to the next counter value.
            if (forceRevision || !candidate.sameControlAs(previous)) {
                long revision = navigationAuthorityCounter.updateAndGet(current ->
                        current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L);
                candidate = candidate.withRevision(revision);
            }
            navigationControlSnapshot = candidate;
        });
    }

    private record NavigationControlSnapshot(long revision, boolean linked, boolean powered,
                                             boolean baseEnabled, boolean participationClaimed,
                                             AttitudeHoldMode mode,
                                             BodyForwardFacing bodyForwardFacing,
                                             double kp, double kd,
                                             NavigationAttitudeTarget baseTarget) {
        /**
         * Starting snapshot with revision 0, unlinked, unpowered and with an unusable target; it
         * stays until the first publish.
         */
        private static NavigationControlSnapshot initial() {
            return new NavigationControlSnapshot(0L, false, false, false, false,
                    AttitudeHoldMode.LEVEL_NO_YAW, BodyForwardFacing.NORTH, 0.0, 0.0,
                    NavigationAttitudeTarget.unusable());
        }

        private NavigationControlSnapshot withRevision(long value) {
            return new NavigationControlSnapshot(value, linked, powered, baseEnabled, participationClaimed,
                    mode, bodyForwardFacing, kp, kd, baseTarget);
        }

        /**
         * Compares every component except revision by copying the other's revision into this one
         * before calling equals.
         */
        private boolean sameControlAs(NavigationControlSnapshot other) {
            return withRevision(other.revision).equals(other);
        }
    }

    /**
     * Immutable copy of the controller fields that define a hold target, so it can be staged and
     * reapplied later.
     */
    private record NavigationAttitudeTarget(boolean levelHold, String mode, boolean ignoreYawError,
                                            double qx, double qy, double qz, double qw, boolean hasTarget) {
        private static NavigationAttitudeTarget unusable() {
            // No hold, no orientation, identity quaternion; usable() is false.
            return new NavigationAttitudeTarget(false, "none", false, 0.0, 0.0, 0.0, 1.0, false);
        }

        private static NavigationAttitudeTarget capture(FlightControllerState c) {
            return new NavigationAttitudeTarget(c.levelHold, c.attitudeTargetMode,
                    c.attitudeIgnoreYawError, c.targetQx, c.targetQy, c.targetQz,
                    c.targetQw, c.hasTargetOrientation);
        }

        /**
         * A target can only drive torque when hold is on and an orientation exists.
         */
        private boolean usable() { return levelHold && hasTarget; }

        /**
         * Writes back exactly the fields capture reads, so capture followed by apply restores the
         * target.
         */
        private void apply(FlightControllerState c) {
            c.levelHold = levelHold;
            c.attitudeTargetMode = mode;
            c.attitudeIgnoreYawError = ignoreYawError;
            c.targetQx = qx;
            c.targetQy = qy;
            c.targetQz = qz;
            c.targetQw = qw;
            c.hasTargetOrientation = hasTarget;
        }
    }

    @Override public List<RedstoneAction> getRedstoneActions() { return REDSTONE_ACTIONS; }
    /**
     * Calls without proxy identity reach applyMasterSwitchSignal with nulls, which makes the
     * signal direct.
     */
    @Override public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) { applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null); }
    @Override public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) { applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace); }
    @Override public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Mode pulses act only on a rising edge and publish through selectMode; only master switch
        // changes are handled below; unknown ids do nothing.
        boolean changed = false;
        switch (actionId) {
            case ACTION_MASTER_SWITCH -> changed = applyMasterSwitchSignal(isHigh, proxyId, proxyWorldPos, proxyFace);
            case ACTION_LEVEL_NO_YAW -> { if (isRisingEdge) selectMode(this, AttitudeHoldMode.LEVEL_NO_YAW); }
            case ACTION_LEVEL -> { if (isRisingEdge) selectMode(this, AttitudeHoldMode.LEVEL); }
            case ACTION_HOLD_CURRENT -> { if (isRisingEdge) selectMode(this, AttitudeHoldMode.HOLD_CURRENT); }
            default -> { }
        }
        if (changed) {
            publishNavigationAuthorityChange();
            setChanged(); sendData();
        }
    }

    /**
     * A signal without proxy identity replaces all proxy sources with its own level. Proxy signals
     * are tracked per source, so with proxies A and B high, A going low leaves the switch high.
     * Returns whether the level changed.
     */
    private boolean applyMasterSwitchSignal(boolean isHigh, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        boolean previous = masterSwitchSignalHigh;
        if ((proxyId == null && proxyWorldPos == null) || proxyFace == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        } else {
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) masterSwitchHighSources.add(source);
            else masterSwitchHighSources.remove(source);
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    /**
     * With no identity, clears every source; otherwise removes only the sources that belong to the
     * given proxy. Returns whether the level changed.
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
     * Returns true exactly when the switch was high before, which is when clearing it changed it.
     */
    private boolean clearMasterSwitchSources() {
        boolean previous = masterSwitchSignalHigh;
        masterSwitchHighSources.clear();
        masterSwitchSignalHigh = false;
        return previous;
    }

    @Override public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) { notifyProxyLink(linked, linkIndex, null, proxyWorldPos); }
    /**
     * proxyLinks returns the departing proxy's claims. Its master-switch sources are dropped when
     * it held that claim, and all sources are dropped once no links remain.
     */
    @Override public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        Set<String> departingClaims = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        boolean masterChanged = false;
        if (!linked && departingClaims.contains(ACTION_MASTER_SWITCH)) masterChanged |= removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        if (!linked && proxyLinks.isEmpty()) masterChanged |= clearMasterSwitchSources();
        // recomputeProxyClaimedActions already publishes, saves and syncs, so the extra save and
        // sync only follow a master change.
        syncLegacyProxyFieldsFromLinks(); recomputeProxyClaimedActions();
        if (masterChanged) { setChanged(); sendData(); }
    }

    @Override public boolean acceptsProxy(@Nullable BlockPos proxyPos) { return acceptsProxy(null, proxyPos); }
    @Override public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) { return proxyLinks.acceptsProxy(proxyId, proxyPos); }
    @Override public int getProxySlot(BlockPos proxyPos) { return getProxySlot(null, proxyPos); }
    @Override public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) { return proxyLinks.getProxySlot(proxyId, proxyPos); }
    @Nullable @Override public BlockPos getLinkedProxy1Pos() { return proxyLinks.getLinkedProxyPos(1); }
    @Nullable @Override public BlockPos getLinkedProxy2Pos() { return proxyLinks.getLinkedProxyPos(2); }
    @Nullable @Override public BlockPos getLinkedProxyPos(int slot) { return proxyLinks.getLinkedProxyPos(slot); }
    @Nullable @Override public UUID getLinkedProxyId(int slot) { return proxyLinks.getLinkedProxyId(slot); }
    @Override public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) { updateProxyActionClaims(null, proxyPos, claimedActions); }
    /**
     * A proxy that no longer claims the master switch loses its high sources first. Exclusive
     * claims are then used to match and tidy legacy entries without identity.
     */
    @Override public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        boolean masterChanged = !claimedActions.contains(ACTION_MASTER_SWITCH)
                && removeMasterSwitchSourcesForProxy(proxyId, proxyPos);
        Set<String> exclusiveClaims = exclusiveClaimedActionIds(claimedActions);
        proxyLinks.adoptUniqueLegacyEntryByExclusiveClaims(proxyId, proxyPos, exclusiveClaims);
        // When claims changed, recomputeProxyClaimedActions publishes and syncs. Otherwise only a
        // master change needs its own publish.
        if (proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) {
            if (proxyId != null) {
                proxyLinks.removeConflictingLegacyClaims(proxyPos, exclusiveClaims);
                syncLegacyProxyFieldsFromLinks();
            }
            recomputeProxyClaimedActions();
            if (masterChanged) {
                setChanged();
                sendData();
            }
            return;
        }
        if (masterChanged) {
            publishNavigationAuthorityChange();
            setChanged();
            sendData();
        }
    }
    @Override public Set<String> getProxyClaimedActions() { return Collections.unmodifiableSet(proxyClaimedActions); }
    @Override public Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyPos) { return getProxyClaimedActionsExcluding(null, proxyPos); }
    @Override public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) { return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos); }

    /**
     * Collects the claimed ids whose actions are not repeatable; repeatable actions are skipped.
     */
    private Set<String> exclusiveClaimedActionIds(Set<String> claimedActions) {
        Set<String> exclusiveClaims = new HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id())) exclusiveClaims.add(action.id());
        }
        return exclusiveClaims;
    }
    /**
     * Rebuilds the mirror from proxyLinks, then publishes, saves and syncs.
     */
    private void recomputeProxyClaimedActions() { proxyClaimedActions.clear(); proxyClaimedActions.addAll(proxyLinks.getClaimedActions()); publishNavigationAuthorityChange(); setChanged(); sendData(); }
    /**
     * Slots without a link get a null position and index 0.
     */
    private void syncLegacyProxyFieldsFromLinks() { linkedProxy1Pos = proxyLinks.getLinkedProxyPos(1); linkedProxy2Pos = proxyLinks.getLinkedProxyPos(2); hasLinkedProxy1 = linkedProxy1Pos != null; hasLinkedProxy2 = linkedProxy2Pos != null; proxy1LinkIndex = 0; proxy2LinkIndex = 0; for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) { if (link.slot() == 1) proxy1LinkIndex = link.linkIndex(); if (link.slot() == 2) proxy2LinkIndex = link.linkIndex(); } }

    /**
     * The offset is relative to the contributor position, so it still points at the computer if
     * both keep their relative placement. Stress is refreshed because linking switches to flat
     * stress.
     */
    @Override public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) { NavigationControlCommitFence.withWriteLock(() -> { offsetToComputer = computerPos.subtract(contributorPos); publishNavigationAuthorityChange(); }); setChanged(); sendData(); refreshStressRequirement(); }
    @Override public void clearLinkedComputer() { NavigationControlCommitFence.withWriteLock(() -> { offsetToComputer = null; publishNavigationAuthorityChange(); }); setChanged(); sendData(); refreshStressRequirement(); }
    /**
     * Resolves the stored offset from this block's position before comparing.
     */
    @Override public boolean isLinkedTo(BlockPos computerPos) { if (offsetToComputer == null) return false; return worldPosition.offset(offsetToComputer).equals(computerPos); }
    @Nullable @Override public BlockPos getLinkedComputerPos() { if (offsetToComputer == null) return null; return worldPosition.offset(offsetToComputer); }

    /**
     * Derives active (default flag differs from master signal) and total power (active plus work
     * power). On the falling edge it clears the target and disables the controller. While powered
     * it enables the controller and captures a target on the rising edge, on a pending refresh, or
     * when hold is on without an orientation outside CUSTOM.
     */
    private static void updateRedstoneControl(Level level, BlockPos pos, BlockState state, AttitudeHoldBlockEntity be, @Nullable Object knownSubLevel) {
        if (level == null) return;
        FlightControllerState c = FlightControllerStore.get(be);
        // Facing is pushed into the controller before sampling, so angles are measured with the
        // current forward direction.
        be.applyBodyForward(c);
        refreshDisplayedAttitude(level, pos, be, knownSubLevel, c);
        boolean active = be.defaultEnabled != be.masterSwitchSignalHigh;
        boolean activeChanged = be.lastActive != active;
        boolean kineticPowered = be.hasWorkPower();
        boolean totalPowered = active && kineticPowered;
        boolean totalPoweredChanged = be.lastTotalPowered != totalPowered;
        boolean totalRisingEdge = totalPowered && !be.lastTotalPowered;
        boolean totalFallingEdge = !totalPowered && be.lastTotalPowered;
        be.lastTotalPowered = totalPowered;
        if (totalPoweredChanged) be.attitudeClientSyncPending = true;
        if (activeChanged) {
            be.lastActive = active;
            be.attitudeClientSyncPending = true;
        }
        // Gains are copied into the controller on every run, whatever the power state.
        c.levelKp = be.kp;
        c.levelKd = be.kd;

        if (totalFallingEdge) {
            AttitudeTargetUtil.clearTargetOrientation(c);
            syncRenderTargetFromController(be, c);
            c.enabled = false;
            // Any pending refresh is dropped because the next rising edge captures a new target
            // anyway.
            be.targetRefreshPending = false;
            be.sendData();
        }
        if (!totalPowered) return;

        c.enabled = true;
        if (totalRisingEdge) be.sendData();
        // CUSTOM is left out of the missing-orientation check, so it does not recapture on every
        // run.
        boolean needsTarget = totalRisingEdge || be.targetRefreshPending
                || (c.levelHold && !c.hasTargetOrientation && be.mode != AttitudeHoldMode.CUSTOM);
        if (needsTarget) {
            try {
                Object subLevel = knownSubLevel != null ? knownSubLevel : AttitudeTargetUtil.getContainingSubLevel(level, pos, be);
                applyRisingEdgeTarget(be, c, subLevel);
                be.targetRefreshPending = false;
            } catch (Throwable ignored) { be.targetRefreshPending = true; }
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AttitudeHoldBlockEntity be) {
        // Stress rule refresh runs on both sides; everything after it is server-only.
        be.refreshControllerStressRule();
        if (level.isClientSide) return;
        // Forward indicator links are checked once every 20 game ticks.
        if (level.getGameTime() % 20L == 0L) {
            be.validateForwardIndicatorLink();
        }
        // Applies any navigation-recovered target before the redstone update, then refreshes the
        // snapshot without forcing a revision.
        be.applyNavigationRecoveredAttitudeTarget();
        updateRedstoneControl(level, pos, state, be, null);
        be.refreshNavigationControlSnapshot();
    }

    /**
     * In HOLD_CURRENT while active, writes the recovered target into the shared controller and
     * cancels any pending refresh so it is not overwritten. The field is kept, so this repeats
     * each tick until a commit replaces it. In any other state it is discarded.
     */
    private void applyNavigationRecoveredAttitudeTarget() {
        NavigationAttitudeTarget recovered = navigationRecoveredAttitudeTarget;
        if (recovered == null) return;
        boolean active = defaultEnabled != masterSwitchSignalHigh;
        if (mode == AttitudeHoldMode.HOLD_CURRENT && active) {
            FlightControllerState base = FlightControllerStore.get(this);
            applyBodyForward(base);
            recovered.apply(base);
            targetRefreshPending = false;
            syncRenderTargetFromController(this, base);
            setChanged();
            return;
        }
        navigationRecoveredAttitudeTarget = null;
    }
}
