/*
 * Drives a rigid body's angular velocity in its own body frame, in response to redstone and
 * navigation commands, and turns the gains and limits into a rotational stress demand. Each server
 * tick and physics step, updateRedstoneControl copies fields and redstone-derived targets into the
 * controller state that FlightControllerStore returns. That state is used directly by
 * FlightPhysicsController when unlinked with direct torque on, and through contributeWrench
 * otherwise. Navigation reads a volatile NavigationControlSnapshot that is republished under
 * NavigationControlCommitFence; contributeNavigationWrench stages a result and only commits it
 * when the caller runs the returned callback. Proxy links, claims and master-switch sources are
 * kept consistent by the notify and claim handlers.
 */
package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import ace.flight.navigation.BodyAngularVelocityNavigationPolicy;
import ace.flight.navigation.NavigationCommandPort;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandResolver;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerNode;
import ace.flight.navigation.NavigationControllerSettings;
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

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AngularVelocityCouplerBlockEntity extends PoweredFlightControllerBlockEntity
        implements BlockEntitySubLevelActor, MenuProvider, WrenchContributor, RedstoneControllable,
        ForwardIndicatorLinkTarget, ShaftRenderControl, NavigationControllerNode, NavigationCommandPort {
    /**
     * Required stress is |mass| × |max kp| × 0.5, so a body of mass 200 with kp 3 needs 300.
     */
    private static final double STRESS_PER_MASS_KP = 0.5;
    /**
     * Upper bound on the required stress; a mass of 200000 with kp 1 would give 100000 and is cut
     * to 65536.
     */
    private static final double MAX_REQUIRED_STRESS = 65536.0;
    /**
     * Stress used while the block is not applying torque directly; calculateStressApplied divides
     * it by speed, so at speed 32 the impact is 2.
     */
    private static final float FLAT_STRESS = 64.0f;
    /**
     * On the direct-torque path, speeds at or below this count as no power, and the stress impact
     * is zero.
     */
    private static final double MIN_WORKING_SPEED = 0.001;
    /**
     * Mass changes no larger than this between samples do not refresh stress or schedule a client
     * sync.
     */
    private static final double MASS_SYNC_EPSILON = 0.5;
    /**
     * Minimum game-tick gap between throttled client syncs in syncClientIfNeeded.
     */
    private static final long SYNC_INTERVAL_TICKS = 5L;

    /**
     * Action ids are the keys used in the signal switch, in the claim sets stored by proxy links
     * and in the navigation snapshot's claim checks, so renaming one breaks saved claims.
     */
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_BODY_WX_POS = "body_wx_pos";
    public static final String ACTION_BODY_WX_NEG = "body_wx_neg";
    public static final String ACTION_BODY_WY_POS = "body_wy_pos";
    public static final String ACTION_BODY_WY_NEG = "body_wy_neg";
    public static final String ACTION_BODY_WZ_POS = "body_wz_pos";
    public static final String ACTION_BODY_WZ_NEG = "body_wz_neg";
    public static final String ACTION_DISABLE_WX = "disable_wx";
    public static final String ACTION_DISABLE_WY = "disable_wy";
    public static final String ACTION_DISABLE_WZ = "disable_wz";

    /**
     * Only the master switch passes the extra true argument; exclusiveClaimedActionIds treats
     * every action whose repeatable() is false as exclusive when proxy claims are updated.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = Collections.unmodifiableList(List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH,
                    "action.create_flight_control.angular_velocity_coupler.master_switch", RedstoneSignalType.ON_OFF,
                    true),
            new RedstoneAction(ACTION_BODY_WX_POS,
                    "action.create_flight_control.angular_velocity_coupler.body_wx_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_WX_NEG,
                    "action.create_flight_control.angular_velocity_coupler.body_wx_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_WY_POS,
                    "action.create_flight_control.angular_velocity_coupler.body_wy_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_WY_NEG,
                    "action.create_flight_control.angular_velocity_coupler.body_wy_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_WZ_POS,
                    "action.create_flight_control.angular_velocity_coupler.body_wz_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_WZ_NEG,
                    "action.create_flight_control.angular_velocity_coupler.body_wz_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_DISABLE_WX,
                    "action.create_flight_control.angular_velocity_coupler.disable_wx", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_DISABLE_WY,
                    "action.create_flight_control.angular_velocity_coupler.disable_wy", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_DISABLE_WZ,
                    "action.create_flight_control.angular_velocity_coupler.disable_wz", RedstoneSignalType.ON_OFF)));

    /**
     * Offset from this block to the linked flight computer, or null when unlinked; volatile so
     * readers outside the commit fence see the latest link change.
     */
    @Nullable private volatile BlockPos offsetToComputer = null;
    @Nullable private BlockPos forwardIndicatorOffset = null;
    /**
     * Null whenever there is no forward indicator link; when set, it turns axis action names into
     * directional labels and is passed to navigation settings.
     */
    @Nullable private BodyForwardFacing bodyForwardFacing = null;

    /**
     * The effective on state is defaultEnabled XOR masterSwitchSignalHigh, so a high master switch
     * inverts the default.
     */
    public boolean defaultEnabled = true;
    /**
     * Gains are kept finite and non-negative by normalizeGain in both setConfig and read.
     */
    public double kpX = 1.0;
    public double kpY = 1.0;
    public double kpZ = 1.0;
    public double kdX = 0.0;
    public double kdY = 0.0;
    public double kdZ = 0.0;
    /**
     * Per-direction limits on the target angular velocity; the tooltip shows them in r/s.
     */
    public double maxWxPos = 0.2;
    public double maxWxNeg = 0.2;
    public double maxWyPos = 0.2;
    public double maxWyNeg = 0.2;
    public double maxWzPos = 0.2;
    public double maxWzNeg = 0.2;
    /**
     * Only takes effect while unlinked (see appliesDirectly), but it makes the block stress exempt
     * whether linked or not.
     */
    public boolean applyTorqueDirectly = false;

    /**
     * When proxies drive the master switch, this is true exactly when masterSwitchHighSources is
     * non-empty.
     */
    public boolean masterSwitchSignalHigh = false;
    /**
     * Each proxy face currently holding the master switch high; the switch reads as high while any
     * one of them does.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    /**
     * Slot 1 and slot 2 mirror fields, rewritten from proxyLinks by syncLegacyProxyFieldsFromLinks
     * after every link change and load.
     */
    public boolean hasLinkedProxy1 = false;
    public int proxy1LinkIndex = 0;
    @Nullable public BlockPos linkedProxy1Pos = null;
    public boolean hasLinkedProxy2 = false;
    public int proxy2LinkIndex = 0;
    @Nullable public BlockPos linkedProxy2Pos = null;
    /**
     * Rebuilt from proxyLinks in recomputeProxyClaimedActions and read; the navigation snapshot
     * copies it to decide which axes redstone owns.
     */
    public final Set<String> proxyClaimedActions = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    /**
     * Latest redstone strengths per direction; targetFromSignals combines each pos/neg pair with
     * the matching limits.
     */
    public int wxSignalPos = 0;
    public int wxSignalNeg = 0;
    public int wySignalPos = 0;
    public int wySignalNeg = 0;
    public int wzSignalPos = 0;
    public int wzSignalNeg = 0;
    public boolean wxDisableSignalHigh = false;
    public boolean wyDisableSignalHigh = false;
    public boolean wzDisableSignalHigh = false;

    /**
     * Cached outcomes of the last update, mostly for the tooltip and client packets; a change to
     * lastActive or lastWorking schedules a sync.
     */
    public boolean lastActive = true;
    public boolean lastWorking = false;
    public boolean hasMass = false;
    /**
     * Set by any change the client should see; syncClientIfNeeded clears it once the throttled
     * sendData goes out.
     */
    public boolean clientSyncPending = false;
    public boolean renderShaft = false;
    public double lastKnownMass = 0.0;
    public double lastBodyWx = 0.0;
    public double lastBodyWy = 0.0;
    public double lastBodyWz = 0.0;
    public boolean lastNavigationTargetActive = false;
    public double lastEffectiveTargetWx = 0.0;
    public double lastEffectiveTargetWy = 0.0;
    public double lastEffectiveTargetWz = 0.0;
    /**
     * Long.MIN_VALUE marks "never synced", so the first pending sync is sent without waiting for
     * the interval.
     */
    private long lastClientSyncGameTime = Long.MIN_VALUE;
    /**
     * Random per instance, so a command view built against a previous instance of this block fails
     * commandView.matches and is blocked.
     */
    private final java.util.UUID navigationNodeIncarnation = java.util.UUID.randomUUID();
    /**
     * Source of authority revisions; it saturates at Long.MAX_VALUE instead of wrapping.
     */
    private final java.util.concurrent.atomic.AtomicLong navigationAuthorityCounter =
            new java.util.concurrent.atomic.AtomicLong();
    /**
     * Replaced as a whole under the commit fence's write lock; readers take one reference so they
     * see one consistent set of values.
     */
    private volatile NavigationControlSnapshot navigationControlSnapshot = NavigationControlSnapshot.initial();
    /**
     * Values committed by the last navigation physics step; -1 never equals a published revision,
     * so the first step after invalidation always counts as a change.
     */
    private long navigationPhysicsAuthorityRevision = -1L;
    private long navigationPhysicsControlRevision = -1L;
    /**
     * Per-axis command source (boot nonce and generation) recorded at the last commit; a
     * difference on the next step resets that axis's error memory.
     */
    private java.util.UUID navigationPhysicsSourceBootNonceX =
            NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGenerationX;
    private java.util.UUID navigationPhysicsSourceBootNonceY =
            NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGenerationY;
    private java.util.UUID navigationPhysicsSourceBootNonceZ =
            NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGenerationZ;
    /**
     * Previous error per axis, carried between navigation steps for the derivative term and
     * cleared whenever continuity is broken.
     */
    private double navigationLastErrorX;
    private double navigationLastErrorY;
    private double navigationLastErrorZ;
    private boolean navigationHasLastErrorX;
    private boolean navigationHasLastErrorY;
    private boolean navigationHasLastErrorZ;
    /**
     * Participation and per-axis activity at the last commit, compared on the next step to detect
     * rising edges.
     */
    private boolean navigationPhysicsParticipationActive;
    private boolean navigationPhysicsAxisActiveX;
    private boolean navigationPhysicsAxisActiveY;
    private boolean navigationPhysicsAxisActiveZ;

    public AngularVelocityCouplerBlockEntity(BlockPos pos, BlockState state) {
        // Uses the block entity type registered through PlatformHooks; subclasses pass their own
        // type to the protected constructor.
        this((BlockEntityType<? extends AngularVelocityCouplerBlockEntity>) PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE,
                pos, state);
    }

    protected AngularVelocityCouplerBlockEntity(BlockEntityType<? extends AngularVelocityCouplerBlockEntity> type,
            BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean shouldRenderShaft() {
        return renderShaft;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("applyTorqueDirectly", applyTorqueDirectly);
        tag.putDouble("kpX", kpX);
        tag.putDouble("kpY", kpY);
        tag.putDouble("kpZ", kpZ);
        tag.putDouble("kdX", kdX);
        tag.putDouble("kdY", kdY);
        tag.putDouble("kdZ", kdZ);
        tag.putDouble("maxWxPos", maxWxPos);
        tag.putDouble("maxWxNeg", maxWxNeg);
        tag.putDouble("maxWyPos", maxWyPos);
        tag.putDouble("maxWyNeg", maxWyNeg);
        tag.putDouble("maxWzPos", maxWzPos);
        tag.putDouble("maxWzNeg", maxWzNeg);
        tag.putBoolean("masterSwitchHigh", masterSwitchSignalHigh);
        tag.putBoolean("hasLP1", hasLinkedProxy1);
        tag.putInt("lp1Idx", proxy1LinkIndex);
        // Coordinates are written only when the position exists; read restores null when "lp1x" is
        // absent.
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
        // Claims are sent only to the client; on load they are rebuilt from proxyLinks instead.
        if (clientPacket) {
            ListTag claimedList = new ListTag();
            for (String s : proxyClaimedActions)
                claimedList.add(StringTag.valueOf(s));
            tag.put("proxyClaimed", claimedList);
        }
        proxyLinks.save(tag);
        tag.putInt("wxSignalPos", wxSignalPos);
        tag.putInt("wxSignalNeg", wxSignalNeg);
        tag.putInt("wySignalPos", wySignalPos);
        tag.putInt("wySignalNeg", wySignalNeg);
        tag.putInt("wzSignalPos", wzSignalPos);
        tag.putInt("wzSignalNeg", wzSignalNeg);
        tag.putBoolean("wxDisable", wxDisableSignalHigh);
        tag.putBoolean("wyDisable", wyDisableSignalHigh);
        tag.putBoolean("wzDisable", wzDisableSignalHigh);
        saveForwardIndicatorLink(tag);
        // An empty string stands for no facing; read turns an empty name back into null.
        tag.putString("forwardIndicatorFacing",
                bodyForwardFacing != null ? bodyForwardFacing.serializedName() : "");
        // The offset is stored relative to this block as three ints; a missing "ocx" means
        // unlinked.
        if (offsetToComputer != null) {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        // Runtime telemetry travels only to the client; a saved world omits it, so read falls back
        // to defaults.
        if (clientPacket) {
            tag.putBoolean("lastActive", lastActive);
            tag.putBoolean("lastWorking", lastWorking);
            tag.putBoolean("hasMass", hasMass);
            tag.putDouble("lastKnownMass", lastKnownMass);
            tag.putDouble("lastBodyWx", lastBodyWx);
            tag.putDouble("lastBodyWy", lastBodyWy);
            tag.putDouble("lastBodyWz", lastBodyWz);
            tag.putBoolean("lastNavigationTargetActive", lastNavigationTargetActive);
            tag.putDouble("lastEffectiveTargetWx", lastEffectiveTargetWx);
            tag.putDouble("lastEffectiveTargetWy", lastEffectiveTargetWy);
            tag.putDouble("lastEffectiveTargetWz", lastEffectiveTargetWz);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("defaultEnabled"))
            defaultEnabled = tag.getBoolean("defaultEnabled");
        if (tag.contains("applyTorqueDirectly"))
            applyTorqueDirectly = tag.getBoolean("applyTorqueDirectly");
        // Per-axis gains win; if only a single "kp" exists it is applied to all three axes, with
        // 5.0 used when that value is not finite.
        if (tag.contains("kpX")) {
            kpX = normalizeGain(tag.getDouble("kpX"), kpX);
            kpY = normalizeGain(tag.getDouble("kpY"), kpY);
            kpZ = normalizeGain(tag.getDouble("kpZ"), kpZ);
        } else if (tag.contains("kp")) {
            double normalizeGain = normalizeGain(tag.getDouble("kp"), 5.0);
            kpZ = normalizeGain;
            kpY = normalizeGain;
            kpX = normalizeGain;
        }
        if (tag.contains("kdX")) {
            kdX = normalizeGain(tag.getDouble("kdX"), kdX);
            kdY = normalizeGain(tag.getDouble("kdY"), kdY);
            kdZ = normalizeGain(tag.getDouble("kdZ"), kdZ);
        } else if (tag.contains("kd")) {
            double normalizeGain = normalizeGain(tag.getDouble("kd"), 0.0);
            kdZ = normalizeGain;
            kdY = normalizeGain;
            kdX = normalizeGain;
        }
        // Three key layouts are accepted: per-direction limits, one limit per axis shared by both
        // directions, or one limit for every axis and direction.
        if (tag.contains("maxWxPos")) {
            maxWxPos = normalizeMaxAngularVelocity(tag.getDouble("maxWxPos"), maxWxPos);
            maxWxNeg = normalizeMaxAngularVelocity(tag.getDouble("maxWxNeg"), maxWxNeg);
            maxWyPos = normalizeMaxAngularVelocity(tag.getDouble("maxWyPos"), maxWyPos);
            maxWyNeg = normalizeMaxAngularVelocity(tag.getDouble("maxWyNeg"), maxWyNeg);
            maxWzPos = normalizeMaxAngularVelocity(tag.getDouble("maxWzPos"), maxWzPos);
            maxWzNeg = normalizeMaxAngularVelocity(tag.getDouble("maxWzNeg"), maxWzNeg);
        } else if (tag.contains("maxWx")) {
            double oldMaxWx = normalizeMaxAngularVelocity(tag.getDouble("maxWx"), 0.0);
            double oldMaxWy = normalizeMaxAngularVelocity(tag.getDouble("maxWy"), 0.0);
            double oldMaxWz = normalizeMaxAngularVelocity(tag.getDouble("maxWz"), 0.0);
            maxWxNeg = oldMaxWx;
            maxWxPos = oldMaxWx;
            maxWyNeg = oldMaxWy;
            maxWyPos = oldMaxWy;
            maxWzNeg = oldMaxWz;
            maxWzPos = oldMaxWz;
        } else if (tag.contains("maxAngularVelocity")) {
            double oldMax = normalizeMaxAngularVelocity(tag.getDouble("maxAngularVelocity"), 0.0);
            maxWxNeg = oldMax;
            maxWxPos = oldMax;
            maxWyNeg = oldMax;
            maxWyPos = oldMax;
            maxWzNeg = oldMax;
            maxWzPos = oldMax;
        }
        if (tag.contains("masterSwitchHigh"))
            masterSwitchSignalHigh = tag.getBoolean("masterSwitchHigh");
        // Slot 1 can come from either "hasLP1" keys or "hasLinkedProxy" keys; a missing position
        // key leaves the slot with no position.
        if (tag.contains("hasLP1")) {
            hasLinkedProxy1 = tag.getBoolean("hasLP1");
            proxy1LinkIndex = tag.getInt("lp1Idx");
            linkedProxy1Pos = tag.contains("lp1x")
                    ? new BlockPos(tag.getInt("lp1x"), tag.getInt("lp1y"), tag.getInt("lp1z"))
                    : null;
        } else if (tag.contains("hasLinkedProxy")) {
            hasLinkedProxy1 = tag.getBoolean("hasLinkedProxy");
            proxy1LinkIndex = tag.contains("proxyLinkIndex") ? tag.getInt("proxyLinkIndex") : 0;
            linkedProxy1Pos = tag.contains("lpx")
                    ? new BlockPos(tag.getInt("lpx"), tag.getInt("lpy"), tag.getInt("lpz"))
                    : null;
        }
        if (tag.contains("hasLP2")) {
            hasLinkedProxy2 = tag.getBoolean("hasLP2");
            proxy2LinkIndex = tag.getInt("lp2Idx");
            linkedProxy2Pos = tag.contains("lp2x")
                    ? new BlockPos(tag.getInt("lp2x"), tag.getInt("lp2y"), tag.getInt("lp2z"))
                    : null;
        }
        if (tag.contains("proxyClaimed")) {
            proxyClaimedActions.clear();
            ListTag list = tag.getList("proxyClaimed", 8);
            for (int i = 0; i < list.size(); i++)
                proxyClaimedActions.add(list.getString(i));
        }
        // proxyLinks is loaded last and then wins: mirror fields and claimed actions are both
        // rebuilt from it, replacing whatever the keys above set.
        proxyLinks.load(tag);
        syncLegacyProxyFieldsFromLinks();
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        if (tag.contains("wxSignalPos"))
            wxSignalPos = tag.getInt("wxSignalPos");
        if (tag.contains("wxSignalNeg"))
            wxSignalNeg = tag.getInt("wxSignalNeg");
        if (tag.contains("wySignalPos"))
            wySignalPos = tag.getInt("wySignalPos");
        if (tag.contains("wySignalNeg"))
            wySignalNeg = tag.getInt("wySignalNeg");
        if (tag.contains("wzSignalPos"))
            wzSignalPos = tag.getInt("wzSignalPos");
        if (tag.contains("wzSignalNeg"))
            wzSignalNeg = tag.getInt("wzSignalNeg");
        if (tag.contains("wxDisable"))
            wxDisableSignalHigh = tag.getBoolean("wxDisable");
        if (tag.contains("wyDisable"))
            wyDisableSignalHigh = tag.getBoolean("wyDisable");
        if (tag.contains("wzDisable"))
            wzDisableSignalHigh = tag.getBoolean("wzDisable");
        // A tag without the offset clears any existing link rather than keeping it.
        if (tag.contains("ocx"))
            offsetToComputer = new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz"));
        else
            offsetToComputer = null;
        loadForwardIndicatorLink(tag);
        var forwardFacingName = tag.getString("forwardIndicatorFacing");
        // A facing is kept only while the forward indicator link itself loaded; otherwise it is
        // forced to null.
        bodyForwardFacing = hasForwardIndicatorLink() && !forwardFacingName.isEmpty()
                ? BodyForwardFacing.fromSerializedName(forwardFacingName) : null;
        // Saved worlds carry no "lastActive", so after a load lastActive equals defaultEnabled; if
        // the master switch was saved high, the next update sees a change and resets the coupling.
        if (tag.contains("lastActive"))
            lastActive = tag.getBoolean("lastActive");
        else
            lastActive = defaultEnabled;
        // Without a saved value, working is assumed to match active until the next update
        // recomputes it.
        if (tag.contains("lastWorking"))
            lastWorking = tag.getBoolean("lastWorking");
        else
            lastWorking = lastActive;
        if (tag.contains("hasMass"))
            hasMass = tag.getBoolean("hasMass");
        if (tag.contains("lastKnownMass"))
            lastKnownMass = tag.getDouble("lastKnownMass");
        if (tag.contains("lastBodyWx"))
            lastBodyWx = tag.getDouble("lastBodyWx");
        if (tag.contains("lastBodyWy"))
            lastBodyWy = tag.getDouble("lastBodyWy");
        if (tag.contains("lastBodyWz"))
            lastBodyWz = tag.getDouble("lastBodyWz");
        if (tag.contains("lastNavigationTargetActive"))
            lastNavigationTargetActive = tag.getBoolean("lastNavigationTargetActive");
        else
            lastNavigationTargetActive = false;
        if (tag.contains("lastEffectiveTargetWx")) {
            lastEffectiveTargetWx = tag.getDouble("lastEffectiveTargetWx");
            lastEffectiveTargetWy = tag.getDouble("lastEffectiveTargetWy");
            lastEffectiveTargetWz = tag.getDouble("lastEffectiveTargetWz");
        }
        // Every load forces a new authority revision, so command views built before the load no
        // longer match.
        publishNavigationAuthorityChange();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.angular_velocity_coupler");
    }

    @Nullable @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new AngularVelocityCouplerMenu(containerId, playerInventory, this);
    }

    @Override
    public void remove() {
        if (offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            BlockPos computerPos = worldPosition.offset(offsetToComputer);
            BlockEntity cbe = level.getBlockEntity(computerPos);
            if (cbe instanceof FlightControlComputerBlockEntity cc)
                cc.removeControllerAt(worldPosition);
        }
        super.remove();
    }

    public void setConfig(boolean defaultEnabled, double kpX, double kpY, double kpZ, double kdX, double kdY,
            double kdZ, double maxWxPos, double maxWxNeg, double maxWyPos, double maxWyNeg, double maxWzPos,
            double maxWzNeg) {
        double nKpX = normalizeGain(kpX, this.kpX);
        double nKpY = normalizeGain(kpY, this.kpY);
        double nKpZ = normalizeGain(kpZ, this.kpZ);
        double nKdX = normalizeGain(kdX, this.kdX);
        double nKdY = normalizeGain(kdY, this.kdY);
        double nKdZ = normalizeGain(kdZ, this.kdZ);
        double nMWxPos = normalizeMaxAngularVelocity(maxWxPos, this.maxWxPos);
        double nMWxNeg = normalizeMaxAngularVelocity(maxWxNeg, this.maxWxNeg);
        double nMWyPos = normalizeMaxAngularVelocity(maxWyPos, this.maxWyPos);
        double nMWyNeg = normalizeMaxAngularVelocity(maxWyNeg, this.maxWyNeg);
        double nMWzPos = normalizeMaxAngularVelocity(maxWzPos, this.maxWzPos);
        double nMWzNeg = normalizeMaxAngularVelocity(maxWzNeg, this.maxWzNeg);
        double oldMaxKp = Math.max(this.kpX, Math.max(this.kpY, this.kpZ));
        double newMaxKp = Math.max(nKpX, Math.max(nKpY, nKpZ));
        boolean stressChanged = Double.compare(oldMaxKp, newMaxKp) != 0
                || this.defaultEnabled != defaultEnabled;
        this.defaultEnabled = defaultEnabled;
        this.kpX = nKpX;
        this.kpY = nKpY;
        this.kpZ = nKpZ;
        this.kdX = nKdX;
        this.kdY = nKdY;
        this.kdZ = nKdZ;
        this.maxWxPos = nMWxPos;
        this.maxWxNeg = nMWxNeg;
        this.maxWyPos = nMWyPos;
        this.maxWyNeg = nMWyNeg;
        this.maxWzPos = nMWzPos;
        this.maxWzNeg = nMWzNeg;
        // Pushes the new gains into the shared controller state straight away and resets its
        // coupling state, so the next step does not mix old error memory with new gains.
        FlightControllerState c = FlightControllerStore.get(this);
        c.angularVelocityKpX = nKpX;
        c.angularVelocityKpY = nKpY;
        c.angularVelocityKpZ = nKpZ;
        c.angularVelocityKdX = nKdX;
        c.angularVelocityKdY = nKdY;
        c.angularVelocityKdZ = nKdZ;
        c.angularVelocityMax = 0.0;
        FlightPhysicsController.resetAngularVelocityCoupling(c);
        if (stressChanged)
            refreshStressRequirement();
        // Not forced: the authority revision moves only if the published values actually differ.
        refreshNavigationControlSnapshot();
        setChanged();
        sendData();
    }

    public void setDirectTorque(boolean value) {
        // Switching direct torque changes appliesDirectly, and so stress, power and the snapshot's
        // powered flag; the forced publish bumps the revision even if nothing else differs.
        if (applyTorqueDirectly == value)
            return;
        applyTorqueDirectly = value;
        refreshStressRequirement();
        publishNavigationAuthorityChange();
        setChanged();
        sendData();
    }

    /**
     * Finite values become their magnitude (-3 gives 3); NaN or infinity keeps the fallback.
     */
    private static double normalizeGain(double value, double fallback) {
        return Double.isFinite(value) ? Math.abs(value) : fallback;
    }

    /**
     * Finite values become a non-negative magnitude; non-finite ones keep the fallback.
     */
    private static double normalizeMaxAngularVelocity(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0, Math.abs(value)) : fallback;
    }

    /**
     * Zero whenever the superclass says no stress input is needed; otherwise it uses the last
     * sampled mass with the largest of the three kp gains.
     */
    public double getRequiredStress() {
        if (!requiresStressInput())
            return 0.0;
        double maxKp = Math.max(kpX, Math.max(kpY, kpZ));
        return requiredStressForMassAndKp(lastKnownMass, maxKp);
    }

    /**
     * Non-finite inputs give 0. A product that overflows to infinity returns the cap, as does any
     * finite product above it.
     */
    public static double requiredStressForMassAndKp(double mass, double kp) {
        if (!Double.isFinite(mass) || !Double.isFinite(kp))
            return 0.0;
        double stress = Math.abs(mass) * Math.abs(kp) * STRESS_PER_MASS_KP;
        return Double.isFinite(stress) ? Math.min(stress, MAX_REQUIRED_STRESS) : MAX_REQUIRED_STRESS;
    }

    @Override
    public float calculateStressApplied() {
        if (!requiresStressInput()) {
            lastStressApplied = 0.0f;
            return 0.0f;
        }
        double speed = Math.abs(getTheoreticalSpeed());
        if (!appliesDirectly()) {
            if (speed <= 0.0) {
                lastStressApplied = 0.0f;
                return 0.0f;
            }
            float impact = (float) (FLAT_STRESS / speed);
            lastStressApplied = impact;
            return impact;
        }
        double requiredStress = getRequiredStress();
        if (requiredStress <= 0.0 || speed <= MIN_WORKING_SPEED) {
            lastStressApplied = 0.0f;
            return 0.0f;
        }
        float impact = (float) (requiredStress / speed);
        lastStressApplied = impact;
        return impact;
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        refreshStressRequirement();
    }

    /**
     * Direct torque counts only while unlinked; a linked coupler always takes the flat-stress
     * path.
     */
    private boolean appliesDirectly() {
        return offsetToComputer == null && applyTorqueDirectly;
    }

    @Override
    protected boolean isStressExempt() {
        return applyTorqueDirectly;
    }

    /**
     * Power means positive speed and no overstress; on the direct path the speed must also exceed
     * MIN_WORKING_SPEED. Blocks needing no stress input are always powered.
     */
    protected boolean hasWorkPower() {
        if (!requiresStressInput())
            return true;
        if (!appliesDirectly())
            return Math.abs(getSpeed()) > 0.0 && !isOverStressed();
        return Math.abs(getSpeed()) > MIN_WORKING_SPEED && !isOverStressed();
    }

    /**
     * Registers no Create behaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        updateRedstoneControl(level, worldPosition, getBlockState(), this, subLevel);
        if (offsetToComputer == null && applyTorqueDirectly) {
            try {
                captureBodyAngularVelocityTelemetry(subLevel, handle);
            } catch (Throwable ignored) {
            }
            FlightPhysicsController.physicsTick(this, subLevel, handle, timeStep);
        }
    }

    /**
     * Shared by the game tick (knownSubLevel null) and the physics tick. Mass is refreshed before
     * power is checked, because the stress and overstress state depend on it.
     */
    private static void updateRedstoneControl(Level level, BlockPos pos, BlockState state,
            AngularVelocityCouplerBlockEntity be, Object knownSubLevel) {
        if (level == null)
            return;
        FlightControllerState c = FlightControllerStore.get(be);
        // XOR: default on and master switch high means inactive; default off and master switch
        // high means active.
        boolean active = be.defaultEnabled != be.masterSwitchSignalHigh;
        boolean activeChanged = be.lastActive != active;
        // A toggle resets the coupling so error memory from the previous active period is not
        // reused.
        if (activeChanged) {
            be.lastActive = active;
            be.clientSyncPending = true;
            be.refreshStressRequirement();
            FlightPhysicsController.resetAngularVelocityCoupling(c);
        }
        be.refreshMass(level, pos, knownSubLevel);
        boolean working = active && be.hasWorkPower();
        if (be.lastWorking != working) {
            be.lastWorking = working;
            be.clientSyncPending = true;
        }
        // Gains and disable flags are rewritten on every call, so the shared state always reflects
        // the fields, even after setConfig or a load.
        c.enabled = working;
        c.angularVelocityCoupling = working;
        c.angularVelocityKpX = be.kpX;
        c.angularVelocityKpY = be.kpY;
        c.angularVelocityKpZ = be.kpZ;
        c.angularVelocityKdX = be.kdX;
        c.angularVelocityKdY = be.kdY;
        c.angularVelocityKdZ = be.kdZ;
        c.angularVelocityMax = 0.0;
        c.enableWx = !be.wxDisableSignalHigh;
        c.enableWy = !be.wyDisableSignalHigh;
        c.enableWz = !be.wzDisableSignalHigh;
        // Targets come from redstone only while working; otherwise they are zeroed and the
        // coupling is reset, so restarting begins from clean error memory.
        if (working) {
            c.targetWx = targetFromSignals(be.maxWxPos, be.wxSignalPos, be.maxWxNeg, be.wxSignalNeg);
            c.targetWy = targetFromSignals(be.maxWyPos, be.wySignalPos, be.maxWyNeg, be.wySignalNeg);
            c.targetWz = targetFromSignals(be.maxWzPos, be.wzSignalPos, be.maxWzNeg, be.wzSignalNeg);
        } else {
            c.targetWx = 0.0;
            c.targetWy = 0.0;
            c.targetWz = 0.0;
        }
        if (!working)
            FlightPhysicsController.resetAngularVelocityCoupling(c);
        be.syncClientIfNeeded(level);
    }

    /**
     * Delegates to the navigation policy, so the controller, the navigation snapshot and the
     * tooltip all map signals to targets the same way.
     */
    private static double targetFromSignals(double positiveMax, int positiveSignal, double negativeMax,
            int negativeSignal) {
        return BodyAngularVelocityNavigationPolicy.targetFromSignals(positiveMax, positiveSignal,
                negativeMax, negativeSignal);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AngularVelocityCouplerBlockEntity be) {
        // The stress rule is refreshed on both sides; the rest runs on the server only, with
        // forward-indicator validation on game ticks that are multiples of 20.
        be.refreshControllerStressRule();
        if (level.isClientSide)
            return;
        if (level.getGameTime() % 20L == 0L)
            be.validateForwardIndicatorLink();
        updateRedstoneControl(level, pos, state, be, null);
        be.refreshNavigationControlSnapshot();
    }

    private void refreshMass(Level level, BlockPos pos, Object knownSubLevel) {
        // The first sample always counts as a change because hasMass starts false. After that, 100
        // followed by 100.4 is ignored and 100 followed by 100.6 triggers a refresh. If the lookup
        // throws, the previous mass is kept.
        try {
            Object subLevel = knownSubLevel != null
                    ? knownSubLevel
                    : AttitudeTargetUtil.getContainingSubLevel(level, pos, this);
            double mass = FlightPhysicsController.getMass(subLevel);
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

    private void syncClientIfNeeded(Level level) {
        // Throttled: with the last sync at tick 100, a change at tick 103 waits until tick 105 and
        // is sent by whichever call comes first at or after it.
        if (!clientSyncPending)
            return;
        long gameTime = level.getGameTime();
        if (lastClientSyncGameTime != Long.MIN_VALUE && gameTime - lastClientSyncGameTime < SYNC_INTERVAL_TICKS)
            return;
        sendData();
        lastClientSyncGameTime = gameTime;
        clientSyncPending = false;
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut,
            double[] torqueOut) {
        FlightControllerState c = FlightControllerStore.get(this);
        if (!c.enabled || !c.angularVelocityCoupling)
            return;
        try {
            captureBodyAngularVelocityTelemetry(subLevel, handle);
            org.joml.Vector3d torque = FlightPhysicsController.computeAngularVelocityCouplerTorque(subLevel, handle, c,
                    dt);
            torqueOut[0] += torque.x;
            torqueOut[1] += torque.y;
            torqueOut[2] += torque.z;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public NavigationPortResult contributeNavigationWrench(NavigationControllerCommandView commandView,
            Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Rejects missing arguments, a torque array shorter than 3, and non-finite or near-zero
        // time steps before any state is touched.
        if (commandView == null || handle == null || torqueOut == null || torqueOut.length < 3
                || !Double.isFinite(dt) || dt <= 1.0e-9)
            return NavigationPortResult.failed();
        // The snapshot is read once so every value below comes from the same publication, even if
        // a republish happens meanwhile.
        NavigationControlSnapshot snapshot = navigationControlSnapshot;
        if (!commandView.matches(navigationNodeIncarnation, snapshot.revision()))
            return NavigationPortResult.blocked();
        NavigationControlCommand.Participation participationCommand = commandView.participation();
        NavigationControlCommand.Axis xCommand =
                commandView.target(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X);
        NavigationControlCommand.Axis yCommand =
                commandView.target(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y);
        NavigationControlCommand.Axis zCommand =
                commandView.target(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z);

        // Each axis resolves between local redstone, when that axis is claimed, and configuration,
        // unless the navigation command overrides it; limits clamp the resolved target.
        var participation = NavigationControllerCommandResolver.resolveRedstoneParticipation(
                snapshot.baseEnabled(), snapshot.participationClaimed(), participationCommand);
        var x = NavigationControllerCommandResolver.resolveRedstoneAxis(snapshot.baseEnableX(),
                snapshot.baseTargetX(), snapshot.xClaimed()
                        ? ace.flight.navigation.NavigationInputSource.REDSTONE
                        : ace.flight.navigation.NavigationInputSource.CONFIGURATION,
                snapshot.xClaimed(), xCommand, snapshot.maxXNeg(), snapshot.maxXPos());
        var y = NavigationControllerCommandResolver.resolveRedstoneAxis(snapshot.baseEnableY(),
                snapshot.baseTargetY(), snapshot.yClaimed()
                        ? ace.flight.navigation.NavigationInputSource.REDSTONE
                        : ace.flight.navigation.NavigationInputSource.CONFIGURATION,
                snapshot.yClaimed(), yCommand, snapshot.maxYNeg(), snapshot.maxYPos());
        var z = NavigationControllerCommandResolver.resolveRedstoneAxis(snapshot.baseEnableZ(),
                snapshot.baseTargetZ(), snapshot.zClaimed()
                        ? ace.flight.navigation.NavigationInputSource.REDSTONE
                        : ace.flight.navigation.NavigationInputSource.CONFIGURATION,
                snapshot.zClaimed(), zCommand, snapshot.maxZNeg(), snapshot.maxZPos());

        // An axis driven by navigation takes the view's generation; otherwise it inherits the
        // participation's generation, which is the view's generation only when participation
        // itself came from navigation and 0 otherwise. A generation of 0 pairs with the no-source
        // nonce.
        long viewGeneration = commandView.sourceGeneration();
        long participationGeneration =
                participation.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                        ? viewGeneration : 0L;
        long sourceGenerationX =
                x.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                        ? viewGeneration : participationGeneration;
        long sourceGenerationY =
                y.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                        ? viewGeneration : participationGeneration;
        long sourceGenerationZ =
                z.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                        ? viewGeneration : participationGeneration;
        java.util.UUID sourceBootNonceX = sourceGenerationX == 0L
                ? NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE
                : commandView.sourceBootNonce();
        java.util.UUID sourceBootNonceY = sourceGenerationY == 0L
                ? NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE
                : commandView.sourceBootNonce();
        java.util.UUID sourceBootNonceZ = sourceGenerationZ == 0L
                ? NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE
                : commandView.sourceBootNonce();

        // Differences from the last committed step decide below whether each axis's derivative
        // memory is still valid.
        boolean authorityChanged =
                navigationPhysicsAuthorityRevision != snapshot.revision();
        boolean controllerChanged =
                navigationPhysicsControlRevision != snapshot.controlRevision();
        boolean sourceChangedX = !navigationPhysicsSourceBootNonceX.equals(sourceBootNonceX)
                || navigationPhysicsSourceGenerationX != sourceGenerationX;
        boolean sourceChangedY = !navigationPhysicsSourceBootNonceY.equals(sourceBootNonceY)
                || navigationPhysicsSourceGenerationY != sourceGenerationY;
        boolean sourceChangedZ = !navigationPhysicsSourceBootNonceZ.equals(sourceBootNonceZ)
                || navigationPhysicsSourceGenerationZ != sourceGenerationZ;
        boolean participationRising =
                !navigationPhysicsParticipationActive && participation.active();
        // An axis runs only while participating and resolved enabled, and either the local base
        // state is on and powered or navigation drives that axis.
        boolean enableX = participation.active() && x.enabled() && (snapshot.baseEnabled()
                || x.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION);
        boolean enableY = participation.active() && y.enabled() && (snapshot.baseEnabled()
                || y.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION);
        boolean enableZ = participation.active() && z.enabled() && (snapshot.baseEnabled()
                || z.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION);

        // Error memory is copied so a rejected step leaves the committed values untouched. It is
        // cleared when the PD settings changed, when authority changed on an axis not driven by
        // navigation, when participation just started, when the axis source changed, or when the
        // axis just turned on.
        boolean hasLastX = navigationHasLastErrorX;
        boolean hasLastY = navigationHasLastErrorY;
        boolean hasLastZ = navigationHasLastErrorZ;
        double lastX = navigationLastErrorX;
        double lastY = navigationLastErrorY;
        double lastZ = navigationLastErrorZ;
        if (controllerChanged
                || authorityChanged && x.source() != ace.flight.navigation.NavigationInputSource.NAVIGATION
                || participationRising || sourceChangedX || !navigationPhysicsAxisActiveX && enableX) {
            hasLastX = false;
            lastX = 0.0;
        }
        if (controllerChanged
                || authorityChanged && y.source() != ace.flight.navigation.NavigationInputSource.NAVIGATION
                || participationRising || sourceChangedY || !navigationPhysicsAxisActiveY && enableY) {
            hasLastY = false;
            lastY = 0.0;
        }
        if (controllerChanged
                || authorityChanged && z.source() != ace.flight.navigation.NavigationInputSource.NAVIGATION
                || participationRising || sourceChangedZ || !navigationPhysicsAxisActiveZ && enableZ) {
            hasLastZ = false;
            lastZ = 0.0;
        }

        // A fresh controller state keeps navigation steps from disturbing the redstone path's
        // shared state. The staged record reads the error memory back from it after the torque
        // call, so whatever that call leaves there is what gets committed.
        FlightControllerState stagedController = new FlightControllerState();
        stagedController.enabled = participation.active();
        stagedController.angularVelocityCoupling = participation.active();
        stagedController.enableWx = enableX;
        stagedController.enableWy = enableY;
        stagedController.enableWz = enableZ;
        stagedController.targetWx = x.target();
        stagedController.targetWy = y.target();
        stagedController.targetWz = z.target();
        stagedController.angularVelocityKpX = snapshot.kpX();
        stagedController.angularVelocityKdX = snapshot.kdX();
        stagedController.angularVelocityKpY = snapshot.kpY();
        stagedController.angularVelocityKdY = snapshot.kdY();
        stagedController.angularVelocityKpZ = snapshot.kpZ();
        stagedController.angularVelocityKdZ = snapshot.kdZ();
        stagedController.angularVelocityMax = 0.0;
        stagedController.angularVelocityHasLastEX = hasLastX;
        stagedController.angularVelocityLastEX = lastX;
        stagedController.angularVelocityHasLastEY = hasLastY;
        stagedController.angularVelocityLastEY = lastY;
        stagedController.angularVelocityHasLastEZ = hasLastZ;
        stagedController.angularVelocityLastEZ = lastZ;

        // True only when participating and at least one axis is driven by navigation; after commit
        // it selects the navigation target display in the tooltip.
        boolean navigationTargetActive = participation.active() && (
                x.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                || y.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION
                || z.source() == ace.flight.navigation.NavigationInputSource.NAVIGATION);
        // A non-participating step adds no torque and is accepted; its commit clears axis
        // activity, targets and error memory but keeps the last body angular velocity.
        if (!participation.active()) {
            NavigationAngularVelocityPhysicsState staged = new NavigationAngularVelocityPhysicsState(
                    snapshot.revision(), snapshot.controlRevision(), sourceBootNonceX, sourceGenerationX,
                    sourceBootNonceY, sourceGenerationY, sourceBootNonceZ, sourceGenerationZ,
                    false, false, false, false, false, 0.0, 0.0, 0.0, false,
                    0.0, false, 0.0, false, 0.0, lastBodyWx, lastBodyWy, lastBodyWz);
            return NavigationPortResult.accepted(false, () -> commitNavigationAngularVelocityState(staged));
        }
        if (!snapshot.linked() || !snapshot.powered())
            return NavigationPortResult.blocked();
        try {
            // Angular velocity is converted to the body frame for telemetry; it is taken before
            // the torque call so it matches what the step saw.
            org.joml.Vector3d angularVelocityBody = handle.getAngularVelocity(new org.joml.Vector3d());
            AttitudeTargetUtil.worldToBody(subLevel, angularVelocityBody);
            org.joml.Vector3d torque = FlightPhysicsController.computeAngularVelocityCouplerTorque(subLevel, handle,
                    stagedController, dt);
            NavigationAngularVelocityPhysicsState staged = new NavigationAngularVelocityPhysicsState(
                    snapshot.revision(), snapshot.controlRevision(), sourceBootNonceX, sourceGenerationX,
                    sourceBootNonceY, sourceGenerationY, sourceBootNonceZ, sourceGenerationZ,
                    true, enableX, enableY, enableZ, navigationTargetActive,
                    x.target(), y.target(), z.target(), stagedController.angularVelocityHasLastEX,
                    stagedController.angularVelocityLastEX, stagedController.angularVelocityHasLastEY,
                    stagedController.angularVelocityLastEY, stagedController.angularVelocityHasLastEZ,
                    stagedController.angularVelocityLastEZ, angularVelocityBody.x, angularVelocityBody.y,
                    angularVelocityBody.z);
            // Torque is added only after the staged record is built, so a throw above returns
            // failed without touching torqueOut.
            torqueOut[0] += torque.x;
            torqueOut[1] += torque.y;
            torqueOut[2] += torque.z;
            return NavigationPortResult.accepted(true, () -> commitNavigationAngularVelocityState(staged));
        } catch (Throwable ignored) {
            return NavigationPortResult.failed();
        }
    }

    /**
     * Everything one navigation step would write, held until its commit callback runs.
     */
    private record NavigationAngularVelocityPhysicsState(
            long authorityRevision,
            long controlRevision,
            java.util.UUID sourceBootNonceX,
            long sourceGenerationX,
            java.util.UUID sourceBootNonceY,
            long sourceGenerationY,
            java.util.UUID sourceBootNonceZ,
            long sourceGenerationZ,
            boolean participating,
            boolean axisActiveX,
            boolean axisActiveY,
            boolean axisActiveZ,
            boolean navigationTargetActive,
            double targetWx,
            double targetWy,
            double targetWz,
            boolean hasLastX,
            double lastX,
            boolean hasLastY,
            double lastY,
            boolean hasLastZ,
            double lastZ,
            double bodyWx,
            double bodyWy,
            double bodyWz) {
    }

    /**
     * Runs only through the callback returned by contributeNavigationWrench; it also schedules a
     * client sync so the tooltip shows the new targets and telemetry.
     */
    private void commitNavigationAngularVelocityState(NavigationAngularVelocityPhysicsState staged) {
        navigationPhysicsAuthorityRevision = staged.authorityRevision();
        navigationPhysicsControlRevision = staged.controlRevision();
        navigationPhysicsSourceBootNonceX = staged.sourceBootNonceX();
        navigationPhysicsSourceGenerationX = staged.sourceGenerationX();
        navigationPhysicsSourceBootNonceY = staged.sourceBootNonceY();
        navigationPhysicsSourceGenerationY = staged.sourceGenerationY();
        navigationPhysicsSourceBootNonceZ = staged.sourceBootNonceZ();
        navigationPhysicsSourceGenerationZ = staged.sourceGenerationZ();
        navigationPhysicsParticipationActive = staged.participating();
        navigationPhysicsAxisActiveX = staged.axisActiveX();
        navigationPhysicsAxisActiveY = staged.axisActiveY();
        navigationPhysicsAxisActiveZ = staged.axisActiveZ();
        navigationHasLastErrorX = staged.hasLastX();
        navigationLastErrorX = staged.lastX();
        navigationHasLastErrorY = staged.hasLastY();
        navigationLastErrorY = staged.lastY();
        navigationHasLastErrorZ = staged.hasLastZ();
        navigationLastErrorZ = staged.lastZ();
        lastNavigationTargetActive = staged.navigationTargetActive();
        lastEffectiveTargetWx = staged.targetWx();
        lastEffectiveTargetWy = staged.targetWy();
        lastEffectiveTargetWz = staged.targetWz();
        lastBodyWx = staged.bodyWx();
        lastBodyWy = staged.bodyWy();
        lastBodyWz = staged.bodyWz();
        clientSyncPending = true;
    }

    @Override
    public void invalidateNavigationTransientState() {
        navigationPhysicsAuthorityRevision = -1L;
        navigationPhysicsControlRevision = -1L;
        navigationPhysicsSourceBootNonceX = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        navigationPhysicsSourceGenerationX = 0L;
        navigationPhysicsSourceBootNonceY = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        navigationPhysicsSourceGenerationY = 0L;
        navigationPhysicsSourceBootNonceZ = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        navigationPhysicsSourceGenerationZ = 0L;
        navigationPhysicsParticipationActive = false;
        navigationPhysicsAxisActiveX = false;
        navigationPhysicsAxisActiveY = false;
        navigationPhysicsAxisActiveZ = false;
        navigationHasLastErrorX = false;
        navigationLastErrorX = 0.0;
        navigationHasLastErrorY = false;
        navigationLastErrorY = 0.0;
        navigationHasLastErrorZ = false;
        navigationLastErrorZ = 0.0;
        lastNavigationTargetActive = false;
        lastEffectiveTargetWx = 0.0;
        lastEffectiveTargetWy = 0.0;
        lastEffectiveTargetWz = 0.0;
        clientSyncPending = true;
    }

    /**
     * Exceptions propagate; every caller wraps this in its own catch.
     */
    private void captureBodyAngularVelocityTelemetry(Object subLevel, RigidBodyHandle handle) throws Exception {
        org.joml.Vector3d wBody = handle.getAngularVelocity(new org.joml.Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, wBody);
        lastBodyWx = wBody.x;
        lastBodyWy = wBody.y;
        lastBodyWz = wBody.z;
        clientSyncPending = true;
    }

    @Override
    public boolean isContributing() {
        return lastActive && hasWorkPower();
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.BODY_ANGULAR_VELOCITY;
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        var forward = bodyForwardFacing != null ? bodyForwardFacing : BodyForwardFacing.NORTH;
        return new NavigationControllerSettings.BodyAngularVelocity(
                defaultEnabled,
                forward,
                new NavigationControllerSettings.AxisPd(kpX, kdX, maxWxPos, maxWxNeg),
                new NavigationControllerSettings.AxisPd(kpY, kdY, maxWyPos, maxWyNeg),
                new NavigationControllerSettings.AxisPd(kpZ, kdZ, maxWzPos, maxWzNeg),
                applyTorqueDirectly);
    }

    @Override
    public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        // Reports the powered flag from the published snapshot rather than re-evaluating power.
        return new NavigationControllerInputs.ControllerPower(navigationControlSnapshot.powered());
    }

    @Override
    public java.util.UUID navigationNodeIncarnation() {
        return navigationNodeIncarnation;
    }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        return BodyAngularVelocityNavigationPolicy.CAPABILITIES;
    }

    @Override
    public long navigationLocalAuthorityRevision() {
        return navigationControlSnapshot.revision();
    }

    @Override
    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        NavigationControlSnapshot gate = navigationControlSnapshot;
        java.util.Set<NavigationControlDomain.SemanticAxis> claimedAxes =
                new java.util.HashSet<>();
        if (gate.xClaimed())
            claimedAxes.add(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X);
        if (gate.yClaimed())
            claimedAxes.add(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y);
        if (gate.zClaimed())
            claimedAxes.add(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z);
        return NavigationLocalAuthoritySnapshot.redstone(gate.revision(),
                gate.participationClaimed(), claimedAxes);
    }

    /**
     * Always bumps the authority revision; used where links, claims or signals change.
     */
    private void publishNavigationAuthorityChange() {
        publishNavigationControlSnapshot(true);
    }

    /**
     * Bumps revisions only when the published values differ.
     */
    private void refreshNavigationControlSnapshot() {
        publishNavigationControlSnapshot(false);
    }

    private void publishNavigationControlSnapshot(boolean forceAuthorityRevision) {
        // Builds a candidate from the current fields with the old revisions, then bumps the
        // authority revision when forced or when any non-revision value changed. The control
        // revision rises only when link, power, gains or limits differ. Changing only wxSignalPos
        // bumps authority but not control; changing kpX bumps both.
        ace.flight.navigation.NavigationControlCommitFence.withWriteLock(() -> {
            NavigationControlSnapshot previous = navigationControlSnapshot;
            // The claims are copied so later edits to proxyClaimedActions cannot change a
            // published snapshot.
            java.util.Set<String> claims = java.util.Set.copyOf(proxyClaimedActions);
            boolean powered = hasWorkPower();
            // Base enable requires the XOR on-state and work power together.
            boolean baseEnabled = defaultEnabled != masterSwitchSignalHigh && powered;
            NavigationControlSnapshot candidate = new NavigationControlSnapshot(previous.revision(),
                    previous.controlRevision(), offsetToComputer != null,
                    powered, baseEnabled, claims.contains(ACTION_MASTER_SWITCH),
                    !wxDisableSignalHigh, targetFromSignals(maxWxPos, wxSignalPos, maxWxNeg, wxSignalNeg),
                    BodyAngularVelocityNavigationPolicy.locallyClaimsAxis(claims,
                            ACTION_BODY_WX_POS, ACTION_BODY_WX_NEG, ACTION_DISABLE_WX),
                    !wyDisableSignalHigh, targetFromSignals(maxWyPos, wySignalPos, maxWyNeg, wySignalNeg),
                    BodyAngularVelocityNavigationPolicy.locallyClaimsAxis(claims,
                            ACTION_BODY_WY_POS, ACTION_BODY_WY_NEG, ACTION_DISABLE_WY),
                    !wzDisableSignalHigh, targetFromSignals(maxWzPos, wzSignalPos, maxWzNeg, wzSignalNeg),
                    BodyAngularVelocityNavigationPolicy.locallyClaimsAxis(claims,
                            ACTION_BODY_WZ_POS, ACTION_BODY_WZ_NEG, ACTION_DISABLE_WZ),
                    kpX, kdX, maxWxPos, maxWxNeg, kpY, kdY, maxWyPos, maxWyNeg,
                    kpZ, kdZ, maxWzPos, maxWzNeg);
            long authorityRevision = previous.revision();
            long controlRevision = previous.controlRevision();
            if (forceAuthorityRevision || !candidate.sameControlAs(previous)) {
                // Saturating increment; a counter already at Long.MAX_VALUE stays there.
                authorityRevision = navigationAuthorityCounter.updateAndGet(current ->
                        current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L);
            }
            if (!candidate.samePdAs(previous)) {
                controlRevision = controlRevision == Long.MAX_VALUE ? Long.MAX_VALUE
                        : controlRevision + 1L;
            }
            candidate = candidate.withRevisions(authorityRevision, controlRevision);
            navigationControlSnapshot = candidate;
        });
    }

    /**
     * Immutable view of everything navigation needs from this block, with an authority revision
     * and a separate PD control revision.
     */
    private record NavigationControlSnapshot(
            long revision,
            long controlRevision,
            boolean linked,
            boolean powered,
            boolean baseEnabled,
            boolean participationClaimed,
            boolean baseEnableX,
            double baseTargetX,
            boolean xClaimed,
            boolean baseEnableY,
            double baseTargetY,
            boolean yClaimed,
            boolean baseEnableZ,
            double baseTargetZ,
            boolean zClaimed,
            double kpX,
            double kdX,
            double maxXPos,
            double maxXNeg,
            double kpY,
            double kdY,
            double maxYPos,
            double maxYNeg,
            double kpZ,
            double kdZ,
            double maxZPos,
            double maxZNeg) {

        private static NavigationControlSnapshot initial() {
            // Revision 0 is below any counter-issued value, since the counter starts at 0 and the
            // first update yields 1.
            return new NavigationControlSnapshot(0L, 0L, false, false, false,
                    false, false, 0.0, false, false, 0.0, false, false,
                    0.0, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                    0.0, 0.0, 0.0, 0.0);
        }

        private NavigationControlSnapshot withRevisions(long authorityValue,
                long controlValue) {
            return new NavigationControlSnapshot(authorityValue, controlValue, linked, powered,
                    baseEnabled, participationClaimed, baseEnableX, baseTargetX, xClaimed,
                    baseEnableY, baseTargetY, yClaimed, baseEnableZ, baseTargetZ, zClaimed,
                    kpX, kdX, maxXPos, maxXNeg, kpY, kdY, maxYPos, maxYNeg,
                    kpZ, kdZ, maxZPos, maxZNeg);
        }

        /**
         * Compares every field except the two revisions by copying the other's revisions onto this
         * snapshot before using record equality.
         */
        private boolean sameControlAs(NavigationControlSnapshot other) {
            return withRevisions(other.revision, other.controlRevision).equals(other);
        }

        /**
         * Only the fields that affect PD behaviour: link, power, gains and limits. Targets, claims
         * and enables do not count.
         */
        private boolean samePdAs(NavigationControlSnapshot other) {
            return linked == other.linked
                    && powered == other.powered
                    && kpX == other.kpX && kdX == other.kdX
                    && maxXPos == other.maxXPos && maxXNeg == other.maxXNeg
                    && kpY == other.kpY && kdY == other.kdY
                    && maxYPos == other.maxYPos && maxYNeg == other.maxYNeg
                    && kpZ == other.kpZ && kdZ == other.kdZ
                    && maxZPos == other.maxZPos && maxZNeg == other.maxZNeg;
        }
    }

    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        ace.flight.navigation.NavigationControlCommitFence.withWriteLock(() -> {
            this.offsetToComputer = computerPos.subtract(contributorPos);
            publishNavigationAuthorityChange();
        });
        setChanged();
        sendData();
        refreshStressRequirement();
    }

    @Override
    public void clearLinkedComputer() {
        ace.flight.navigation.NavigationControlCommitFence.withWriteLock(() -> {
            this.offsetToComputer = null;
            publishNavigationAuthorityChange();
        });
        setChanged();
        sendData();
        refreshStressRequirement();
    }

    @Override
    public boolean isLinkedTo(BlockPos computerPos) {
        // Compares the absolute position derived from the stored offset.
        return this.offsetToComputer != null && worldPosition.offset(this.offsetToComputer).equals(computerPos);
    }

    @Nullable @Override
    public BlockPos getLinkedComputerPos() {
        if (this.offsetToComputer == null)
            return null;
        return this.worldPosition.offset(this.offsetToComputer);
    }

    @Nullable @Override
    public BlockPos getForwardIndicatorOffset() {
        return forwardIndicatorOffset;
    }

    @Override
    public void setForwardIndicatorOffset(@Nullable BlockPos offset) {
        forwardIndicatorOffset = offset;
    }

    @Nullable @Override
    public BodyForwardFacing getBodyForwardFacing() {
        return bodyForwardFacing;
    }

    @Override
    public boolean applyForwardIndicatorFacing(BodyForwardFacing facing) {
        var normalized = facing != null ? facing : BodyForwardFacing.NORTH;
        if (bodyForwardFacing == normalized)
            return false;
        bodyForwardFacing = normalized;
        return true;
    }

    @Override
    public void onForwardIndicatorLinkChanged() {
        if (!hasForwardIndicatorLink())
            bodyForwardFacing = null;
        setChanged();
        sendData();
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        var axis = switch (actionId) {
            case ACTION_BODY_WX_POS, ACTION_BODY_WX_NEG, ACTION_DISABLE_WX -> Direction.Axis.X;
            case ACTION_BODY_WY_POS, ACTION_BODY_WY_NEG, ACTION_DISABLE_WY -> Direction.Axis.Y;
            case ACTION_BODY_WZ_POS, ACTION_BODY_WZ_NEG, ACTION_DISABLE_WZ -> Direction.Axis.Z;
            default -> null;
        };
        if (axis == null || bodyForwardFacing == null)
            return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
        var pair = CouplerDirectionLabels.angular(bodyForwardFacing, axis);
        return switch (actionId) {
            case ACTION_BODY_WX_POS, ACTION_BODY_WY_POS, ACTION_BODY_WZ_POS -> Component.translatable(
                    "action.create_flight_control.angular_velocity_coupler.directional_velocity",
                    pair.positiveComponent());
            case ACTION_BODY_WX_NEG, ACTION_BODY_WY_NEG, ACTION_BODY_WZ_NEG -> Component.translatable(
                    "action.create_flight_control.angular_velocity_coupler.directional_velocity",
                    pair.negativeComponent());
            case ACTION_DISABLE_WX, ACTION_DISABLE_WY, ACTION_DISABLE_WZ -> Component.translatable(
                    "action.create_flight_control.angular_velocity_coupler.directional_disable",
                    pair.positiveComponent(), pair.negativeComponent());
            default -> RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
        };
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
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        boolean changed = false;
        boolean syncImmediately = false;
        switch (actionId) {
            case ACTION_MASTER_SWITCH -> {
                changed = applyMasterSwitchSignal(isHigh, proxyId, proxyWorldPos, proxyFace);
                syncImmediately = changed;
            }
            case ACTION_BODY_WX_POS -> {
                changed = wxSignalPos != strength;
                wxSignalPos = strength;
            }
            case ACTION_BODY_WX_NEG -> {
                changed = wxSignalNeg != strength;
                wxSignalNeg = strength;
            }
            case ACTION_BODY_WY_POS -> {
                changed = wySignalPos != strength;
                wySignalPos = strength;
            }
            case ACTION_BODY_WY_NEG -> {
                changed = wySignalNeg != strength;
                wySignalNeg = strength;
            }
            case ACTION_BODY_WZ_POS -> {
                changed = wzSignalPos != strength;
                wzSignalPos = strength;
            }
            case ACTION_BODY_WZ_NEG -> {
                changed = wzSignalNeg != strength;
                wzSignalNeg = strength;
            }
            case ACTION_DISABLE_WX -> {
                changed = wxDisableSignalHigh != isHigh;
                wxDisableSignalHigh = isHigh;
            }
            case ACTION_DISABLE_WY -> {
                changed = wyDisableSignalHigh != isHigh;
                wyDisableSignalHigh = isHigh;
            }
            case ACTION_DISABLE_WZ -> {
                changed = wzDisableSignalHigh != isHigh;
                wzDisableSignalHigh = isHigh;
            }
        }
        // Every change forces a new authority revision, so in-flight navigation views built from
        // the old signals are blocked.
        if (changed) {
            publishNavigationAuthorityChange();
            setChanged();
            if (syncImmediately)
                sendData();
            else
                clientSyncPending = true;
        }
    }

    private boolean applyMasterSwitchSignal(boolean isHigh, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace) {
        boolean previous = masterSwitchSignalHigh;
        if ((proxyId == null && proxyWorldPos == null) || proxyFace == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        } else {
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh)
                masterSwitchHighSources.add(source);
            else
                masterSwitchHighSources.remove(source);
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    private boolean removeMasterSwitchSourcesForProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // Without an id or position every source is dropped; otherwise only this proxy's sources
        // go. Returns whether the switch flipped.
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

    private boolean clearMasterSwitchSources() {
        // Returns the previous value, which is true exactly when the switch was high and has now
        // dropped.
        boolean previous = masterSwitchSignalHigh;
        masterSwitchHighSources.clear();
        masterSwitchSignalHigh = false;
        return previous;
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos) {
        Set<String> departingClaims = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        if (!linked)
            resetSignalsForDepartingClaims(departingClaims, proxyId, proxyWorldPos);
        if (!linked && proxyLinks.isEmpty()) {
            clearMasterSwitchSources();
            wxSignalNeg = 0;
            wxSignalPos = 0;
            wySignalNeg = 0;
            wySignalPos = 0;
            wzSignalNeg = 0;
            wzSignalPos = 0;
            wxDisableSignalHigh = false;
            wyDisableSignalHigh = false;
            wzDisableSignalHigh = false;
        }
        syncLegacyProxyFieldsFromLinks();
        recomputeProxyClaimedActions();
        setChanged();
        sendData();
    }

    /**
     * Returns each claimed action to its idle value: zero strength, disable off, master-switch
     * sources removed for this proxy.
     */
    private void resetSignalsForDepartingClaims(Set<String> claims, @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos) {
        if (claims.contains(ACTION_MASTER_SWITCH))
            removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        if (claims.contains(ACTION_BODY_WX_POS))
            wxSignalPos = 0;
        if (claims.contains(ACTION_BODY_WX_NEG))
            wxSignalNeg = 0;
        if (claims.contains(ACTION_BODY_WY_POS))
            wySignalPos = 0;
        if (claims.contains(ACTION_BODY_WY_NEG))
            wySignalNeg = 0;
        if (claims.contains(ACTION_BODY_WZ_POS))
            wzSignalPos = 0;
        if (claims.contains(ACTION_BODY_WZ_NEG))
            wzSignalNeg = 0;
        if (claims.contains(ACTION_DISABLE_WX))
            wxDisableSignalHigh = false;
        if (claims.contains(ACTION_DISABLE_WY))
            wyDisableSignalHigh = false;
        if (claims.contains(ACTION_DISABLE_WZ))
            wzDisableSignalHigh = false;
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

    @Nullable @Override
    public BlockPos getLinkedProxy1Pos() {
        return proxyLinks.getLinkedProxyPos(1);
    }

    @Nullable @Override
    public BlockPos getLinkedProxy2Pos() {
        return proxyLinks.getLinkedProxyPos(2);
    }

    @Nullable @Override
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Nullable @Override
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos,
            Set<String> claimedActions) {
        boolean masterChanged = !claimedActions.contains(ACTION_MASTER_SWITCH)
                && removeMasterSwitchSourcesForProxy(proxyId, proxyPos);
        Set<String> exclusiveClaims = exclusiveClaimedActionIds(claimedActions);
        proxyLinks.adoptUniqueLegacyEntryByExclusiveClaims(proxyId, proxyPos, exclusiveClaims);
        boolean claimsChanged = proxyLinks.updateClaims(proxyId, proxyPos, claimedActions);
        if (claimsChanged) {
            if (proxyId != null) {
                proxyLinks.removeConflictingLegacyClaims(proxyPos, exclusiveClaims);
                syncLegacyProxyFieldsFromLinks();
            }
            recomputeProxyClaimedActions();
        }
        if (masterChanged && !claimsChanged)
            publishNavigationAuthorityChange();
        if (masterChanged) {
            setChanged();
            sendData();
        }
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        return Collections.unmodifiableSet(proxyClaimedActions);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyPos) {
        return getProxyClaimedActionsExcluding(null, proxyPos);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos);
    }

    private Set<String> exclusiveClaimedActionIds(Set<String> claimedActions) {
        // Collects the claimed actions that are not repeatable, so only those take part in
        // conflict handling.
        Set<String> exclusiveClaims = new HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id()))
                exclusiveClaims.add(action.id());
        }
        return exclusiveClaims;
    }

    private void recomputeProxyClaimedActions() {
        // Rebuilds the flat claim set, then republishes, saves and sends, because claims decide
        // axis ownership in the navigation snapshot.
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        publishNavigationAuthorityChange();
        setChanged();
        sendData();
    }

    private void syncLegacyProxyFieldsFromLinks() {
        // Mirrors slots 1 and 2 from proxyLinks; a slot with no link gets a null position and link
        // index 0.
        linkedProxy1Pos = proxyLinks.getLinkedProxyPos(1);
        linkedProxy2Pos = proxyLinks.getLinkedProxyPos(2);
        hasLinkedProxy1 = linkedProxy1Pos != null;
        hasLinkedProxy2 = linkedProxy2Pos != null;
        proxy1LinkIndex = 0;
        proxy2LinkIndex = 0;
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            if (link.slot() == 1)
                proxy1LinkIndex = link.linkIndex();
            if (link.slot() == 2)
                proxy2LinkIndex = link.linkIndex();
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_coupler.header")
                .withStyle(ChatFormatting.GRAY));

        if (hasForwardIndicatorLink() && bodyForwardFacing != null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.supplied_by")
                    .append(": ").append(Component.translatable(bodyForwardFacing.translationKey()))
                    .withStyle(ChatFormatting.AQUA));
        }

        if (offsetToComputer != null) {
            // Asks the computer for this controller's index; an index of 0 or less, or an unloaded
            // computer, shows the unindexed label.
            int fccIndex = 0;
            if (level != null) {
                BlockPos ccPos = worldPosition.offset(offsetToComputer);
                if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity fcc)
                    fccIndex = fcc.getControllerIndex(worldPosition);
            }
            if (fccIndex > 0)
                tooltip.add(Component.translatable(
                        "goggle.create_flight_control.angular_velocity_coupler.linked_to_computer_indexed", fccIndex)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            else
                tooltip.add(Component
                        .translatable("goggle.create_flight_control.angular_velocity_coupler.linked_to_computer")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            tooltip.add(Component
                    .translatable("goggle.create_flight_control.angular_velocity_coupler.linked_to_proxy",
                            link.linkIndex())
                    .withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }

        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_coupler.default").append(": ")
                .append(Component.translatable(
                        defaultEnabled ? "goggle.create_flight_control.angular_velocity_coupler.on"
                                : "goggle.create_flight_control.angular_velocity_coupler.off"))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        tooltip.add(Component.translatable("goggle.create_flight_control.angular_velocity_coupler.state").append(": ")
                .append(Component.translatable(lastWorking
                        ? "goggle.create_flight_control.angular_velocity_coupler.active"
                        : "goggle.create_flight_control.angular_velocity_coupler.inactive"))
                .withStyle(lastWorking ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        tooltip.add(Component.literal(
                String.format(Locale.ROOT, "X  P=%.2f D=%.2f max=+%.1f/-%.1f r/s", kpX, kdX, maxWxPos, maxWxNeg))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal(
                String.format(Locale.ROOT, "Y  P=%.2f D=%.2f max=+%.1f/-%.1f r/s", kpY, kdY, maxWyPos, maxWyNeg))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal(
                String.format(Locale.ROOT, "Z  P=%.2f D=%.2f max=+%.1f/-%.1f r/s", kpZ, kdZ, maxWzPos, maxWzNeg))
                .withStyle(ChatFormatting.AQUA));

        // Shows the committed navigation target while navigation drove an axis; otherwise the
        // redstone-derived target from the current signals.
        double tWx = lastNavigationTargetActive
                ? lastEffectiveTargetWx
                : targetFromSignals(maxWxPos, wxSignalPos, maxWxNeg, wxSignalNeg);
        double tWy = lastNavigationTargetActive
                ? lastEffectiveTargetWy
                : targetFromSignals(maxWyPos, wySignalPos, maxWyNeg, wySignalNeg);
        double tWz = lastNavigationTargetActive
                ? lastEffectiveTargetWz
                : targetFromSignals(maxWzPos, wzSignalPos, maxWzNeg, wzSignalNeg);
        tooltip.add(Component.translatable(lastNavigationTargetActive
                ? "goggle.create_flight_control.angular_velocity_coupler.navigation_target_angular_velocity"
                : "goggle.create_flight_control.angular_velocity_coupler.target_angular_velocity"
        )
                .append(String.format(Locale.ROOT, ": (%.2f, %.2f, %.2f)", tWx, tWy, tWz))
                .withStyle(lastNavigationTargetActive ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GREEN));
        tooltip.add(
                Component.translatable("goggle.create_flight_control.angular_velocity_coupler.current_angular_velocity")
                        .append(String.format(Locale.ROOT, ": (%.2f, %.2f, %.2f)", lastBodyWx, lastBodyWy, lastBodyWz))
                        .withStyle(ChatFormatting.YELLOW));
        return true;
    }
}
