/*
 * Drives a physics body's linear velocity toward per-axis body-frame targets, using PD gains and
 * separate positive and negative speed limits, with the targets set by redstone signal strengths.
 * Force reaches the body by one of three routes. When unlinked with applyForceDirectly set, the
 * physics tick applies an impulse itself. When linked to a flight control computer,
 * contributeWrench adds force into shared arrays. contributeNavigationWrench resolves navigation
 * commands against an immutable, revisioned control snapshot, and only its returned commit
 * callback changes stored state. Server ticks copy redstone-derived targets and gains into the
 * FlightControllerState kept in FlightControllerStore. Proxy link bookkeeping decides which
 * redstone actions are claimed, and departing proxies reset the signals they held.
 */
package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.control.FlightControllerState;
import ace.flight.control.FlightControllerStore;
import ace.flight.navigation.NavigationCommandPort;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandResolver;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerNode;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationInputSource;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.VelocityCouplerNavigationContract;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FixedWingVelocityResponse;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.physics.SableVelocitySemantics;
import ace.flight.physics.VelocityCouplerDiagnostics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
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
import java.util.concurrent.atomic.AtomicLong;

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
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Stress-input velocity body controller with separate X/Y/Z coupling gains.
 */
public class VelocityCouplerBlockEntity extends PoweredFlightControllerBlockEntity
        implements BlockEntitySubLevelActor, MenuProvider, WrenchContributor, RedstoneControllable,
        ForwardIndicatorLinkTarget, ShaftRenderControl, NavigationControllerNode, NavigationCommandPort {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Multiplier in requiredStressForMassAndKp: required stress = |mass| * |largest kp| * 0.5, so
     * a 1000-mass body with kp 2 needs 1000 stress.
     */
    private static final double STRESS_PER_MASS_KP = 0.5;
    /**
     * Ceiling on the mass-scaled stress requirement; it also stands in when the product overflows
     * to infinity.
     */
    private static final double MAX_REQUIRED_STRESS = 65536.0;
    /**
     * Stress charged whenever the coupler is not applying force itself; calculateStressApplied
     * divides it by shaft speed, so 64 at speed 32 gives an impact of 2.
     */
    private static final float FLAT_STRESS = 64.0F;
    /**
     * A mass reading must differ from the previous one by more than this before the stress
     * requirement is refreshed and a client sync is flagged.
     */
    private static final double MASS_SYNC_EPSILON = 0.5;
    /**
     * Minimum gap, in game ticks, between pending-change client syncs sent by syncClientIfNeeded.
     */
    private static final long SYNC_INTERVAL_TICKS = 5L;
    /**
     * Minimum gap, in game ticks, between diagnostic log lines from debugVelocityContribution.
     */
    private static final long DEBUG_LOG_INTERVAL_TICKS = 20L;
    private static final NavigationControllerCapabilities NAVIGATION_CAPABILITIES =
            VelocityCouplerNavigationContract.CAPABILITIES;

    /**
     * Action ids are matched by string in applyRedstoneSignal, resetSignalsForDepartingClaims,
     * getRedstoneActionDisplayName and the navigation claim mapping, so each id must stay
     * identical everywhere it is used.
     */
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_BODY_VX_POS = "body_vx_pos";
    public static final String ACTION_BODY_VX_NEG = "body_vx_neg";
    public static final String ACTION_BODY_VY_POS = "body_vy_pos";
    public static final String ACTION_BODY_VY_NEG = "body_vy_neg";
    public static final String ACTION_BODY_VZ_POS = "body_vz_pos";
    public static final String ACTION_BODY_VZ_NEG = "body_vz_neg";
    public static final String ACTION_DISABLE_VX = "disable_vx";
    public static final String ACTION_DISABLE_VY = "disable_vy";
    public static final String ACTION_DISABLE_VZ = "disable_vz";

    /**
     * Order here is the order getRedstoneActions exposes. exclusiveClaimedActionIds walks this
     * list to pick out the non-repeatable ids. The LEVEL actions carry a 0 to 15 strength that
     * targetFromSignals scales against each axis limit.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = Collections.unmodifiableList(List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH, "action.create_flight_control.velocity_coupler.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_BODY_VX_POS, "action.create_flight_control.velocity_coupler.body_vx_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_VX_NEG, "action.create_flight_control.velocity_coupler.body_vx_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_VY_POS, "action.create_flight_control.velocity_coupler.body_vy_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_VY_NEG, "action.create_flight_control.velocity_coupler.body_vy_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_VZ_POS, "action.create_flight_control.velocity_coupler.body_vz_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_BODY_VZ_NEG, "action.create_flight_control.velocity_coupler.body_vz_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_DISABLE_VX, "action.create_flight_control.velocity_coupler.disable_vx", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_DISABLE_VY, "action.create_flight_control.velocity_coupler.disable_vy", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_DISABLE_VZ, "action.create_flight_control.velocity_coupler.disable_vz", RedstoneSignalType.ON_OFF)
    ));

    /**
     * Offset from this block to the linked flight control computer, resolved with
     * worldPosition.offset. Null means unlinked, which is the only state in which the direct
     * impulse path may run.
     */
    @Nullable private volatile BlockPos offsetToComputer = null;
    /**
     * Offset to a linked forward indicator, read and written through the
     * ForwardIndicatorLinkTarget accessors.
     */
    @Nullable private BlockPos forwardIndicatorOffset = null;
    /**
     * Facing supplied by a forward indicator. It is null whenever no indicator link exists, and
     * then action labels fall back to the generic names and navigation settings report NORTH.
     */
    @Nullable private BodyForwardFacing bodyForwardFacing = null;

    /**
     * Resting state of the coupler. The effective state is defaultEnabled !=
     * masterSwitchSignalHigh, so a high master switch inverts whichever default is configured.
     */
    public boolean defaultEnabled = true;
    /**
     * Proportional gains per body axis. Setters and NBT loading store absolute values and keep the
     * previous value when the input is not finite.
     */
    public double kpX = 1.0;
    public double kpY = 1.0;
    public double kpZ = 1.0;
    /**
     * Derivative gains per body axis, normalized the same way as the proportional gains.
     */
    public double kdX = 0.0;
    public double kdY = 0.0;
    public double kdZ = 0.0;
    /**
     * Per-axis limits in each direction, always stored as non-negative values. A full-strength
     * positive signal requests +max of that axis, and a full negative signal requests -max.
     */
    public double maxVxPos = 5.0;
    public double maxVxNeg = 5.0;
    public double maxVyPos = 5.0;
    public double maxVyNeg = 5.0;
    public double maxVzPos = 5.0;
    public double maxVzNeg = 5.0;
    /**
     * When set and no computer is linked, the physics tick applies the coupler force itself and
     * the stress charge scales with body mass instead of the flat amount.
     */
    public boolean applyForceDirectly = false;

    /**
     * True while any proxy source, or the latest non-proxy signal, holds the master switch high.
     */
    public boolean masterSwitchSignalHigh = false;
    /**
     * Proxy sources currently holding the master switch high. Several proxies combine as a logical
     * OR, so the switch drops only when the last one releases.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    /**
     * Legacy single-slot proxy fields. syncLegacyProxyFieldsFromLinks rewrites them from
     * proxyLinks, so assigning them directly does not change link state.
     */
    public boolean hasLinkedProxy1 = false;
    public int proxy1LinkIndex = 0;
    @Nullable
    public BlockPos linkedProxy1Pos = null;
    public boolean hasLinkedProxy2 = false;
    public int proxy2LinkIndex = 0;
    @Nullable
    public BlockPos linkedProxy2Pos = null;
    /**
     * Mirror of proxyLinks.getClaimedActions(). It is sent to clients and copied into every
     * navigation control snapshot to decide which axes redstone claims.
     */
    public final java.util.Set<String> proxyClaimedActions = new java.util.HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();

    /**
     * Latest redstone strengths per axis and direction. An axis target is the positive
     * contribution minus the negative one, so opposing signals partly cancel.
     */
    public int vxSignalPos = 0;
    public int vxSignalNeg = 0;
    public int vySignalPos = 0;
    public int vySignalNeg = 0;
    public int vzSignalPos = 0;
    public int vzSignalNeg = 0;
    /**
     * When high, the matching axis is excluded from coupling through the enableVx, enableVy and
     * enableVz flags.
     */
    public boolean vxDisableSignalHigh = false;
    public boolean vyDisableSignalHigh = false;
    public boolean vzDisableSignalHigh = false;
    /**
     * Last computed active state (default XOR master switch). An edge here resets the coupling and
     * refreshes the stress requirement.
     */
    public boolean lastActive = true;
    /**
     * Active and powered. This is what the goggle tooltip reports as the working state.
     */
    public boolean lastWorking = false;
    /**
     * False until the first mass reading succeeds, so that first reading always counts as a
     * change.
     */
    public boolean hasMass = false;
    /**
     * Set by any state or telemetry change that clients should see; syncClientIfNeeded clears it
     * once a sync goes out.
     */
    public boolean clientSyncPending = false;
    public boolean renderShaft = false;
    /**
     * Most recent body mass. Only getRequiredStress uses it, and only on the direct path.
     */
    public double lastKnownMass = 0.0;
    /**
     * Body-frame velocity telemetry shown on goggles. The physics paths and navigation commits
     * write it.
     */
    public double lastBodyVx = 0.0;
    public double lastBodyVy = 0.0;
    public double lastBodyVz = 0.0;
    /**
     * True only when navigation supplied at least one axis target in the last committed navigation
     * step. The tooltip then shows lastEffectiveTarget values instead of the redstone-derived
     * targets.
     */
    public boolean lastNavigationTargetActive = false;
    public double lastEffectiveTargetVx = 0.0;
    public double lastEffectiveTargetVy = 0.0;
    public double lastEffectiveTargetVz = 0.0;

    // Throttle markers for client syncs and diagnostic logging.
    private long lastClientSyncGameTime = Long.MIN_VALUE;
    private long lastDebugLogGameTime = Long.MIN_VALUE;
    /**
     * Random per-instance id. Commands carry it back through commandView.matches, so a command
     * built for another instance of this block entity is blocked.
     */
    private final UUID navigationNodeIncarnation = UUID.randomUUID();
    /**
     * Source of authority revisions. Increments saturate at Long.MAX_VALUE instead of wrapping to
     * negative.
     */
    private final AtomicLong navigationAuthorityCounter = new AtomicLong();
    /**
     * Immutable control view read by the navigation wrench path. It is replaced as a whole under
     * the commit fence, so a reader always sees one consistent set of fields.
     */
    private volatile NavigationControlSnapshot navigationControlSnapshot = NavigationControlSnapshot.initial();
    /**
     * Revisions of the last committed navigation step. -1 never matches a published revision,
     * which starts at 0, so the first step after invalidation registers a change.
     */
    private long navigationPhysicsAuthorityRevision = -1L;
    private long navigationPhysicsControlRevision = -1L;
    /**
     * Per-axis identity of whoever supplied the last committed target. A change in nonce or
     * generation can reset that axis's derivative history.
     */
    private UUID navigationPhysicsSourceBootNonceX = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGenerationX;
    private UUID navigationPhysicsSourceBootNonceY = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGenerationY;
    private UUID navigationPhysicsSourceBootNonceZ = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
    private long navigationPhysicsSourceGenerationZ;
    /**
     * Per-axis error history carried from one navigation step to the next so the derivative term
     * has a previous error to difference against.
     */
    private double navigationLastErrorX;
    private double navigationLastErrorY;
    private double navigationLastErrorZ;
    private boolean navigationHasLastErrorX;
    private boolean navigationHasLastErrorY;
    private boolean navigationHasLastErrorZ;
    /**
     * Whether the last committed navigation step was participating. Used to detect the rising edge
     * that resets history.
     */
    private boolean navigationPhysicsParticipationActive;
    /**
     * Immutable velocity response budget captured from the most recently accepted navigation wrench.
     * Reset to EMPTY when participation ends or transient navigation state is invalidated.
     */
    private volatile FixedWingVelocityResponse.Budget acceptedVelocityResponse =
            FixedWingVelocityResponse.Budget.EMPTY;
    /**
     * Whether each axis was enabled in the last committed navigation step. The value feeds the
     * history-reset decision.
     */
    private boolean navigationPhysicsAxisActiveX;
    private boolean navigationPhysicsAxisActiveY;
    private boolean navigationPhysicsAxisActiveZ;

    /**
     * Returns the budget published by the last accepted participating navigation commit, or EMPTY
     * after a non-participating commit or an invalidation.
     */
    public FixedWingVelocityResponse.Budget getAcceptedVelocityResponse() {
        return acceptedVelocityResponse;
    }

    /**
     * Public constructor used for the platform-registered type; the cast narrows the shared type
     * handle to this entity type.
     */
    public VelocityCouplerBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends VelocityCouplerBlockEntity>) PlatformHooks.VELOCITY_COUPLER_BE_TYPE, pos, state);
    }

    protected VelocityCouplerBlockEntity(BlockEntityType<? extends VelocityCouplerBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean shouldRenderShaft() {
        // Shaft rendering is a plain flag here; this class never changes it.
        return renderShaft;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("applyForceDirectly", applyForceDirectly);
        tag.putDouble("kpX", kpX);
        tag.putDouble("kpY", kpY);
        tag.putDouble("kpZ", kpZ);
        tag.putDouble("kdX", kdX);
        tag.putDouble("kdY", kdY);
        tag.putDouble("kdZ", kdZ);
        tag.putDouble("maxVxPos", maxVxPos);
        tag.putDouble("maxVxNeg", maxVxNeg);
        tag.putDouble("maxVyPos", maxVyPos);
        tag.putDouble("maxVyNeg", maxVyNeg);
        tag.putDouble("maxVzPos", maxVzPos);
        tag.putDouble("maxVzNeg", maxVzNeg);
        tag.putBoolean("masterSwitchHigh", masterSwitchSignalHigh);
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
        if (clientPacket) {
            ListTag claimedList = new ListTag();
            for (String s : proxyClaimedActions) claimedList.add(StringTag.valueOf(s));
            tag.put("proxyClaimed", claimedList);
        }
        // Link state is saved after the legacy slot fields, and read restores the legacy fields
        // from this state, not from the keys above.
        proxyLinks.save(tag);
        tag.putInt("vxSignalPos", vxSignalPos);
        tag.putInt("vxSignalNeg", vxSignalNeg);
        tag.putInt("vySignalPos", vySignalPos);
        tag.putInt("vySignalNeg", vySignalNeg);
        tag.putInt("vzSignalPos", vzSignalPos);
        tag.putInt("vzSignalNeg", vzSignalNeg);
        tag.putBoolean("vxDisable", vxDisableSignalHigh);
        tag.putBoolean("vyDisable", vyDisableSignalHigh);
        tag.putBoolean("vzDisable", vzDisableSignalHigh);
        saveForwardIndicatorLink(tag);
        // An empty string stands for no facing; read turns it back into null.
        tag.putString("forwardIndicatorFacing", bodyForwardFacing != null ? bodyForwardFacing.serializedName() : "");
        if (offsetToComputer != null) {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        if (clientPacket) {
            tag.putBoolean("lastActive", lastActive);
            tag.putBoolean("lastWorking", lastWorking);
            tag.putBoolean("hasMass", hasMass);
            tag.putDouble("lastKnownMass", lastKnownMass);
            tag.putDouble("lastBodyVx", lastBodyVx);
            tag.putDouble("lastBodyVy", lastBodyVy);
            tag.putDouble("lastBodyVz", lastBodyVz);
            tag.putBoolean("lastNavigationTargetActive", lastNavigationTargetActive);
            tag.putDouble("lastEffectiveTargetVx", lastEffectiveTargetVx);
            tag.putDouble("lastEffectiveTargetVy", lastEffectiveTargetVy);
            tag.putDouble("lastEffectiveTargetVz", lastEffectiveTargetVz);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("defaultEnabled")) defaultEnabled = tag.getBoolean("defaultEnabled");
        if (tag.contains("applyForceDirectly")) applyForceDirectly = tag.getBoolean("applyForceDirectly");
        // The presence of kpX is taken to mean all three per-axis gains were saved together.
        if (tag.contains("kpX")) {
            kpX = normalizeGain(tag.getDouble("kpX"), kpX);
            kpY = normalizeGain(tag.getDouble("kpY"), kpY);
            kpZ = normalizeGain(tag.getDouble("kpZ"), kpZ);
        } else if (tag.contains("kp")) {
            double normalizeGain = normalizeGain(tag.getDouble("kp"), 5.0D);
            kpX = normalizeGain;
            kpY = normalizeGain;
            kpZ = normalizeGain;
        }
        if (tag.contains("kdX")) {
            kdX = normalizeGain(tag.getDouble("kdX"), kdX);
            kdY = normalizeGain(tag.getDouble("kdY"), kdY);
            kdZ = normalizeGain(tag.getDouble("kdZ"), kdZ);
        } else if (tag.contains("kd")) {
            // Older shared derivative gain, falling back to 0 when not finite.
            double normalizeGain = normalizeGain(tag.getDouble("kd"), 0D);
            kdX = normalizeGain;
            kdY = normalizeGain;
            kdZ = normalizeGain;
        }
        if (tag.contains("maxVxPos")) {
            maxVxPos = normalizeMax(tag.getDouble("maxVxPos"), maxVxPos);
            maxVxNeg = normalizeMax(tag.getDouble("maxVxNeg"), maxVxNeg);
            maxVyPos = normalizeMax(tag.getDouble("maxVyPos"), maxVyPos);
            maxVyNeg = normalizeMax(tag.getDouble("maxVyNeg"), maxVyNeg);
            maxVzPos = normalizeMax(tag.getDouble("maxVzPos"), maxVzPos);
            maxVzNeg = normalizeMax(tag.getDouble("maxVzNeg"), maxVzNeg);
        } else if (tag.contains("maxVx")) {
            double oldMaxVx = normalizeMax(tag.getDouble("maxVx"), 0D);
            double oldMaxVy = normalizeMax(tag.getDouble("maxVy"), 0D);
            double oldMaxVz = normalizeMax(tag.getDouble("maxVz"), 0D);
            maxVxPos = maxVxNeg = oldMaxVx;
            maxVyPos = maxVyNeg = oldMaxVy;
            maxVzPos = maxVzNeg = oldMaxVz;
        } else if (tag.contains("maxVelocity")) {
            double oldMax = normalizeMax(tag.getDouble("maxVelocity"), 0D);
            maxVxPos = maxVxNeg = oldMax;
            maxVyPos = maxVyNeg = oldMax;
            maxVzPos = maxVzNeg = oldMax;
        }
        if (tag.contains("masterSwitchHigh")) masterSwitchSignalHigh = tag.getBoolean("masterSwitchHigh");
        if (tag.contains("hasLP1")) {
            hasLinkedProxy1 = tag.getBoolean("hasLP1");
            proxy1LinkIndex = tag.getInt("lp1Idx");
            linkedProxy1Pos = tag.contains("lp1x") ? new BlockPos(tag.getInt("lp1x"), tag.getInt("lp1y"), tag.getInt("lp1z")) : null;
        }
        if (tag.contains("hasLP2")) {
            hasLinkedProxy2 = tag.getBoolean("hasLP2");
            proxy2LinkIndex = tag.getInt("lp2Idx");
            linkedProxy2Pos = tag.contains("lp2x") ? new BlockPos(tag.getInt("lp2x"), tag.getInt("lp2y"), tag.getInt("lp2z")) : null;
        }
        if (tag.contains("proxyClaimed")) {
            proxyClaimedActions.clear();
            // Tag type 8 is the NBT string type, matching the StringTag entries written in write.
            ListTag list = tag.getList("proxyClaimed", 8);
            for (int i = 0; i < list.size(); i++) proxyClaimedActions.add(list.getString(i));
        }
        // The claim set is rebuilt from the loaded link state immediately after, so that state
        // decides the final contents of proxyClaimedActions.
        proxyLinks.load(tag);
        syncLegacyProxyFieldsFromLinks();
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        if (tag.contains("vxSignalPos")) vxSignalPos = tag.getInt("vxSignalPos");
        if (tag.contains("vxSignalNeg")) vxSignalNeg = tag.getInt("vxSignalNeg");
        if (tag.contains("vySignalPos")) vySignalPos = tag.getInt("vySignalPos");
        if (tag.contains("vySignalNeg")) vySignalNeg = tag.getInt("vySignalNeg");
        if (tag.contains("vzSignalPos")) vzSignalPos = tag.getInt("vzSignalPos");
        if (tag.contains("vzSignalNeg")) vzSignalNeg = tag.getInt("vzSignalNeg");
        if (tag.contains("vxDisable")) vxDisableSignalHigh = tag.getBoolean("vxDisable");
        if (tag.contains("vyDisable")) vyDisableSignalHigh = tag.getBoolean("vyDisable");
        if (tag.contains("vzDisable")) vzDisableSignalHigh = tag.getBoolean("vzDisable");
        // Without the offset keys the coupler is treated as unlinked, which also re-enables the
        // direct impulse path.
        if (tag.contains("ocx")) offsetToComputer = new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz"));
        else offsetToComputer = null;
        loadForwardIndicatorLink(tag);
        String forwardFacingName = tag.getString("forwardIndicatorFacing");
        // A saved facing is kept only while a forward indicator link is loaded, which keeps the
        // facing null whenever the link is absent.
        bodyForwardFacing = hasForwardIndicatorLink() && !forwardFacingName.isEmpty()
                ? BodyForwardFacing.fromSerializedName(forwardFacingName)
                : null;
        // Server saves carry no lastActive, so it restarts at the configured default, and
        // lastWorking mirrors it until the next tick recomputes both.
        if (tag.contains("lastActive")) lastActive = tag.getBoolean("lastActive");
        else lastActive = defaultEnabled;
        if (tag.contains("lastWorking")) lastWorking = tag.getBoolean("lastWorking");
        else lastWorking = lastActive;
        if (tag.contains("hasMass")) hasMass = tag.getBoolean("hasMass");
        if (tag.contains("lastKnownMass")) lastKnownMass = tag.getDouble("lastKnownMass");
        if (tag.contains("lastBodyVx")) lastBodyVx = tag.getDouble("lastBodyVx");
        if (tag.contains("lastBodyVy")) lastBodyVy = tag.getDouble("lastBodyVy");
        if (tag.contains("lastBodyVz")) lastBodyVz = tag.getDouble("lastBodyVz");
        if (tag.contains("lastNavigationTargetActive")) {
            lastNavigationTargetActive = tag.getBoolean("lastNavigationTargetActive");
        } else {
            lastNavigationTargetActive = false;
        }
        if (tag.contains("lastEffectiveTargetVx")) {
            lastEffectiveTargetVx = tag.getDouble("lastEffectiveTargetVx");
            lastEffectiveTargetVy = tag.getDouble("lastEffectiveTargetVy");
            lastEffectiveTargetVz = tag.getDouble("lastEffectiveTargetVz");
        }
        // Forces a new authority revision after loading, so navigation commands resolved against
        // the state before the load are blocked.
        publishNavigationAuthorityChange();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.velocity_coupler");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new VelocityCouplerMenu(containerId, playerInventory, this);
    }

    @Override
    public void remove() {
        // Unregister from the linked flight control computer when the block itself is being removed.
        if (offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            BlockPos computerPos = worldPosition.offset(offsetToComputer);
            BlockEntity cbe = level.getBlockEntity(computerPos);
            if (cbe instanceof FlightControlComputerBlockEntity cc) {
                cc.removeControllerAt(worldPosition);
            }
        }
        super.remove();
    }

    /**
     * Applies a full configuration. Each value is normalized, and non-finite input keeps the
     * current value. The result is mirrored into the shared FlightControllerState, the coupling
     * state is reset, and the snapshot is refreshed so navigation sees the new gains through a
     * control revision bump.
     */
    public void setConfig(boolean defaultEnabled,
                          double kpX, double kpY, double kpZ,
                          double kdX, double kdY, double kdZ,
                          double maxVxPos, double maxVxNeg,
                          double maxVyPos, double maxVyNeg,
                          double maxVzPos, double maxVzNeg) {
        double nKpX = normalizeGain(kpX, this.kpX);
        double nKpY = normalizeGain(kpY, this.kpY);
        double nKpZ = normalizeGain(kpZ, this.kpZ);
        double nKdX = normalizeGain(kdX, this.kdX);
        double nKdY = normalizeGain(kdY, this.kdY);
        double nKdZ = normalizeGain(kdZ, this.kdZ);
        double nMVxPos = normalizeMax(maxVxPos, this.maxVxPos);
        double nMVxNeg = normalizeMax(maxVxNeg, this.maxVxNeg);
        double nMVyPos = normalizeMax(maxVyPos, this.maxVyPos);
        double nMVyNeg = normalizeMax(maxVyNeg, this.maxVyNeg);
        double nMVzPos = normalizeMax(maxVzPos, this.maxVzPos);
        double nMVzNeg = normalizeMax(maxVzNeg, this.maxVzNeg);

        // Required stress depends only on the largest kp and the enabled state. Going from kp
        // (1,2,3) to (2,2,3) keeps the maximum at 3 and skips the stress refresh.
        double oldMaxKp = Math.max(this.kpX, Math.max(this.kpY, this.kpZ));
        double newMaxKp = Math.max(nKpX, Math.max(nKpY, nKpZ));
        boolean stressChanged = Double.compare(oldMaxKp, newMaxKp) != 0 || this.defaultEnabled != defaultEnabled;

        this.defaultEnabled = defaultEnabled;
        this.kpX = nKpX;
        this.kpY = nKpY;
        this.kpZ = nKpZ;
        this.kdX = nKdX;
        this.kdY = nKdY;
        this.kdZ = nKdZ;
        this.maxVxPos = nMVxPos;
        this.maxVxNeg = nMVxNeg;
        this.maxVyPos = nMVyPos;
        this.maxVyNeg = nMVyNeg;
        this.maxVzPos = nMVzPos;
        this.maxVzNeg = nMVzNeg;

        FlightControllerState c = FlightControllerStore.get(this);
        c.velocityKpX = nKpX;
        c.velocityKpY = nKpY;
        c.velocityKpZ = nKpZ;
        c.velocityKdX = nKdX;
        c.velocityKdY = nKdY;
        c.velocityKdZ = nKdZ;
        // Per-axis signed limits are used instead; the packed velocityMax stays disabled.
        c.velocityMax = 0D;
        // Resets the coupling state held in the shared controller so history from the old gains is
        // not carried into the next step.
        FlightPhysicsController.resetVelocityCoupling(c);
        if (stressChanged) refreshStressRequirement();
        refreshNavigationControlSnapshot();
        setChanged();
        sendData();
    }

    /**
     * Toggling direct force changes both stress accounting and which path applies force, hence the
     * forced authority revision. Setting the current value again does nothing.
     */
    public void setDirectForce(boolean value) {
        if (applyForceDirectly == value) {
            return;
        }
        applyForceDirectly = value;
        refreshStressRequirement();
        publishNavigationAuthorityChange();
        setChanged();
        sendData();
    }

    /**
     * Gains are stored as magnitudes, so -2 becomes 2; NaN or infinity keeps the fallback.
     */
    private static double normalizeGain(double value, double fallback) {
        return Double.isFinite(value) ? Math.abs(value) : fallback;
    }

    /**
     * Limits are magnitudes and are never negative; a non-finite input keeps the fallback.
     */
    private static double normalizeMax(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.abs(value)) : fallback;
    }

    /**
     * Scales with the heaviest-weighted axis: with kp (1, 4, 2) and mass 500 this gives 500 * 4 *
     * 0.5 = 1000.
     */
    public double getRequiredStress() {
        if (!requiresStressInput()) return 0D;
        double maxKp = Math.max(kpX, Math.max(kpY, kpZ));
        return requiredStressForMassAndKp(lastKnownMass, maxKp);
    }

    /**
     * Non-finite inputs give 0. Large products clamp to the ceiling: mass 100000 with kp 2 gives
     * 100000, which returns 65536.
     */
    public static double requiredStressForMassAndKp(double mass, double kp) {
        if (!Double.isFinite(mass) || !Double.isFinite(kp)) return 0D;
        double stress = Math.abs(mass) * Math.abs(kp) * STRESS_PER_MASS_KP;
        return Double.isFinite(stress) ? Math.min(stress, MAX_REQUIRED_STRESS) : MAX_REQUIRED_STRESS;
    }

    /**
     * Direct application needs both the flag and no computer link; a linked coupler never applies
     * force itself.
     */
    private boolean appliesDirectly() { return offsetToComputer == null && applyForceDirectly; }
    @Override
    protected boolean isStressExempt() { return applyForceDirectly; }
    /**
     * Without a stress requirement the coupler always counts as powered. Otherwise it needs a
     * turning shaft and no overstress.
     */
    protected boolean hasWorkPower() { if (!requiresStressInput()) return true; return Math.abs(getSpeed()) > 0.0D && !isOverStressed(); }
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    @Override
    public float calculateStressApplied() {
        if (!requiresStressInput()) { lastStressApplied = 0.0F; return 0.0F; }
        double speed = Math.abs(getTheoreticalSpeed());
        if (!appliesDirectly()) {
            if (speed <= 0.0D) { lastStressApplied = 0.0F; return 0.0F; }
            float impact = (float) (FLAT_STRESS / speed);
            lastStressApplied = impact;
            return impact;
        }
        double requiredStress = getRequiredStress();
        if (requiredStress <= 0.0D || speed <= 0.0D) { lastStressApplied = 0.0F; return 0.0F; }
        float impact = (float) (requiredStress / speed);
        lastStressApplied = impact;
        return impact;
    }

    @Override
    public void onSpeedChanged(float previousSpeed) { super.onSpeedChanged(previousSpeed); refreshStressRequirement(); }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        updateRedstoneControl(level, worldPosition, getBlockState(), this, subLevel);

        if (offsetToComputer != null || !applyForceDirectly) return;
        FlightControllerState c = FlightControllerStore.get(this);
        if (!c.enabled || !c.velocityCoupling) return;

        try {
            captureBodyVelocityTelemetry(subLevel, handle, timeStep, false);
            Vector3d force = FlightPhysicsController.computeVelocityCouplerForce(subLevel, handle, c, timeStep);
            debugVelocityContribution(subLevel, handle, c, force, "direct", timeStep, false);
            Vector3d impulse = force.mul(timeStep, new Vector3d());
            handle.applyLinearAndAngularImpulse(impulse, new Vector3d(), impulse.lengthSquared() > 1.0e-18);
        } catch (Throwable ignored) {}
    }

    /**
     * Shared by the server tick, which passes no sub-level, and the physics tick. It derives
     * active and working state, refreshes the mass, and rewrites the whole velocity part of the
     * shared controller from the current configuration and signals, so edits made by other code
     * are overwritten on the next call.
     */
    private static void updateRedstoneControl(Level level, BlockPos pos, BlockState state, VelocityCouplerBlockEntity be, Object knownSubLevel) {
        if (level == null) return;
        FlightControllerState c = FlightControllerStore.get(be);
        boolean active = be.defaultEnabled != be.masterSwitchSignalHigh;
        boolean activeChanged = be.lastActive != active;
        // On an active edge the stress requirement and coupling state are refreshed before targets
        // change, so derivative history from the previous mode is not reused.
        if (activeChanged) {
            be.lastActive = active;
            be.clientSyncPending = true;
            be.refreshStressRequirement();
            FlightPhysicsController.resetVelocityCoupling(c);
        }

        be.refreshMass(level, pos, knownSubLevel);
        boolean working = active && be.hasWorkPower();
        if (be.lastWorking != working) {
            be.lastWorking = working;
            be.clientSyncPending = true;
        }

        c.enabled = working;
        c.velocityCoupling = working;
        c.velocityKpX = be.kpX;
        c.velocityKpY = be.kpY;
        c.velocityKpZ = be.kpZ;
        c.velocityKdX = be.kdX;
        c.velocityKdY = be.kdY;
        c.velocityKdZ = be.kdZ;
        c.velocityMax = 0D;
        c.enableVx = !be.vxDisableSignalHigh;
        c.enableVy = !be.vyDisableSignalHigh;
        c.enableVz = !be.vzDisableSignalHigh;
        // Targets are zeroed and the coupling is reset while not working, so coming back starts
        // from a clean error history.
        if (working) {
            c.targetVx = targetFromSignals(be.maxVxPos, be.vxSignalPos, be.maxVxNeg, be.vxSignalNeg);
            c.targetVy = targetFromSignals(be.maxVyPos, be.vySignalPos, be.maxVyNeg, be.vySignalNeg);
            c.targetVz = targetFromSignals(be.maxVzPos, be.vzSignalPos, be.maxVzNeg, be.vzSignalNeg);
        } else {
            c.targetVx = 0D;
            c.targetVy = 0D;
            c.targetVz = 0D;
        }
        if (!working) FlightPhysicsController.resetVelocityCoupling(c);
        be.syncClientIfNeeded(level);
    }

    /**
     * Signals range 0 to 15. With max +5 and -5, positive 15 and negative 6 give (75 - 30) / 15 =
     * 3 m/s, and equal signals cancel to 0.
     */
    private static double targetFromSignals(double positiveMax, int positiveSignal, double negativeMax, int negativeSignal) {
        return (positiveMax * positiveSignal - negativeMax * negativeSignal) / 15.0D;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VelocityCouplerBlockEntity be) {
        // The stress rule is refreshed on both logical sides. Everything after this runs only on
        // the server: forward link validation every 20 game ticks, the redstone update, then a
        // snapshot refresh that picks up this tick's power state.
        be.refreshControllerStressRule();
        if (level.isClientSide) return;
        if ((level.getGameTime() % 20L) == 0L) be.validateForwardIndicatorLink();
        updateRedstoneControl(level, pos, state, be, null);
        be.refreshNavigationControlSnapshot();
    }

    /**
     * Uses the sub-level handed in from the physics tick, otherwise looks up the containing one.
     * Each call compares against the value stored by the previous call: 1000 then 1000.4 is no
     * change, while 1000 then 1000.6 refreshes stress and flags a sync. A failing lookup leaves
     * the previous mass in place.
     */
    private void refreshMass(Level level, BlockPos pos, Object knownSubLevel) {
        try {
            Object subLevel = knownSubLevel != null ? knownSubLevel : AttitudeTargetUtil.getContainingSubLevel(level, pos, this);
            double mass = FlightPhysicsController.getMass(subLevel);
            boolean massChanged = !hasMass || Math.abs(lastKnownMass - mass) > MASS_SYNC_EPSILON;
            lastKnownMass = mass;
            hasMass = true;
            if (massChanged) {
                refreshStressRequirement();
                clientSyncPending = true;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The first sync goes out at once because of the Long.MIN_VALUE marker. Later ones wait at
     * least 5 ticks, and the pending flag stays set so a later tick sends the deferred update.
     */
    private void syncClientIfNeeded(Level level) {
        if (!clientSyncPending) return;
        long gameTime = level.getGameTime();
        if (lastClientSyncGameTime != Long.MIN_VALUE && gameTime - lastClientSyncGameTime < SYNC_INTERVAL_TICKS) return;
        sendData();
        lastClientSyncGameTime = gameTime;
        clientSyncPending = false;
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        FlightControllerState c = FlightControllerStore.get(this);
        if (!c.enabled || !c.velocityCoupling) return;
        try {
            captureBodyVelocityTelemetry(subLevel, handle, dt, true);
            Vector3d force = FlightPhysicsController.computeFccVelocityCouplerForce(subLevel, handle, c, dt);
            debugVelocityContribution(subLevel, handle, c, force, "fcc", dt, true);
            forceOut[0] += force.x;
            forceOut[1] += force.y;
            forceOut[2] += force.z;
        } catch (Throwable ignored) {}
    }

    @Override
    public NavigationPortResult contributeNavigationWrench(
            NavigationControllerCommandView commandView,
            Object subLevel,
            RigidBodyHandle handle,
            double dt,
            double[] forceOut,
            double[] torqueOut
    ) {
        if (commandView == null || handle == null || forceOut == null || forceOut.length < 3
                || !Double.isFinite(dt) || dt <= 1.0e-9D) {
            return NavigationPortResult.failed();
        }
        // The snapshot is read once, so every check and resolution below works on one consistent
        // version even if another publish happens meanwhile.
        NavigationControlSnapshot snapshot = this.navigationControlSnapshot;
        if (!commandView.matches(navigationNodeIncarnation, snapshot.revision())) {
            return NavigationPortResult.blocked();
        }
        NavigationControlCommand.Participation participationCommand = commandView.participation();
        NavigationControlCommand.Axis xCommand = commandView.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X);
        NavigationControlCommand.Axis yCommand = commandView.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
        NavigationControlCommand.Axis zCommand = commandView.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
        // An axis is marked REDSTONE when a proxy claims it; the resolver then decides whether the
        // command, the redstone value or the configuration wins, clamping navigation targets to
        // the axis limits.
        NavigationControllerCommandResolver.ParticipationResult participation =
                NavigationControllerCommandResolver.resolveRedstoneParticipation(
                        snapshot.baseEnabled(), snapshot.participationClaimed(), participationCommand);
        NavigationControllerCommandResolver.AxisResult x =
                NavigationControllerCommandResolver.resolveRedstoneAxis(
                        snapshot.baseEnableX(), snapshot.baseTargetX(),
                        snapshot.xClaimed() ? NavigationInputSource.REDSTONE : NavigationInputSource.CONFIGURATION,
                        snapshot.xClaimed(), xCommand, snapshot.maxXNeg(), snapshot.maxXPos());
        NavigationControllerCommandResolver.AxisResult y =
                NavigationControllerCommandResolver.resolveRedstoneAxis(
                        snapshot.baseEnableY(), snapshot.baseTargetY(),
                        snapshot.yClaimed() ? NavigationInputSource.REDSTONE : NavigationInputSource.CONFIGURATION,
                        snapshot.yClaimed(), yCommand, snapshot.maxYNeg(), snapshot.maxYPos());
        NavigationControllerCommandResolver.AxisResult z =
                NavigationControllerCommandResolver.resolveRedstoneAxis(
                        snapshot.baseEnableZ(), snapshot.baseTargetZ(),
                        snapshot.zClaimed() ? NavigationInputSource.REDSTONE : NavigationInputSource.CONFIGURATION,
                        snapshot.zClaimed(), zCommand, snapshot.maxZNeg(), snapshot.maxZPos());

        // Source identity and error history are tracked per axis.
        long viewGeneration = commandView.sourceGeneration();
        // An axis supplied by navigation takes the command's generation, and other axes inherit
        // the participation generation, which is 0 unless navigation drove participation. With
        // participation from redstone and only X from navigation at generation 7, X gets 7 with
        // the view's boot nonce, while Y and Z get 0 with NO_SOURCE_BOOT_NONCE.
        long participationGeneration = participation.source() == NavigationInputSource.NAVIGATION ? viewGeneration : 0L;
        long sourceGenerationX = x.source() == NavigationInputSource.NAVIGATION ? viewGeneration : participationGeneration;
        long sourceGenerationY = y.source() == NavigationInputSource.NAVIGATION ? viewGeneration : participationGeneration;
        long sourceGenerationZ = z.source() == NavigationInputSource.NAVIGATION ? viewGeneration : participationGeneration;
        UUID sourceBootNonceX = sourceGenerationX == 0L
                ? NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE : commandView.sourceBootNonce();
        UUID sourceBootNonceY = sourceGenerationY == 0L
                ? NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE : commandView.sourceBootNonce();
        UUID sourceBootNonceZ = sourceGenerationZ == 0L
                ? NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE : commandView.sourceBootNonce();

        // Authority revisions track any change to claims, signals or enable state. Control
        // revisions track only link, power, gains and limits.
        boolean authorityChanged = this.navigationPhysicsAuthorityRevision != snapshot.revision();
        boolean controllerChanged = this.navigationPhysicsControlRevision != snapshot.controlRevision();
        boolean sourceChangedX = !this.navigationPhysicsSourceBootNonceX.equals(sourceBootNonceX)
                || this.navigationPhysicsSourceGenerationX != sourceGenerationX;
        boolean sourceChangedY = !this.navigationPhysicsSourceBootNonceY.equals(sourceBootNonceY)
                || this.navigationPhysicsSourceGenerationY != sourceGenerationY;
        boolean sourceChangedZ = !this.navigationPhysicsSourceBootNonceZ.equals(sourceBootNonceZ)
                || this.navigationPhysicsSourceGenerationZ != sourceGenerationZ;
        boolean participationRising = !navigationPhysicsParticipationActive && participation.active();
        // Navigation can drive its own axis while the coupler's own redstone state is off. An axis
        // left to redstone or configuration still needs baseEnabled.
        boolean enableX = participation.active() && x.enabled()
                && (snapshot.baseEnabled() || x.source() == NavigationInputSource.NAVIGATION);
        boolean enableY = participation.active() && y.enabled()
                && (snapshot.baseEnabled() || y.source() == NavigationInputSource.NAVIGATION);
        boolean enableZ = participation.active() && z.enabled()
                && (snapshot.baseEnabled() || z.source() == NavigationInputSource.NAVIGATION);
        // History is copied into locals so resets apply only to the staged step; the fields change
        // only on commit.
        boolean hasLastX = navigationHasLastErrorX;
        boolean hasLastY = navigationHasLastErrorY;
        boolean hasLastZ = navigationHasLastErrorZ;
        double lastX = navigationLastErrorX;
        double lastY = navigationLastErrorY;
        double lastZ = navigationLastErrorZ;
        // && binds tighter than ||, so history resets on any control revision change, and on an
        // authority change only for axes navigation does not supply, alongside the rising edge,
        // source and axis-activity checks inside the contract.
        if (VelocityCouplerNavigationContract.shouldResetAxisHistory(
                controllerChanged || authorityChanged && x.source() != NavigationInputSource.NAVIGATION,
                participationRising, sourceChangedX, navigationPhysicsAxisActiveX, enableX)) {
            hasLastX = false;
            lastX = 0.0D;
        }
        if (VelocityCouplerNavigationContract.shouldResetAxisHistory(
                controllerChanged || authorityChanged && y.source() != NavigationInputSource.NAVIGATION,
                participationRising, sourceChangedY, navigationPhysicsAxisActiveY, enableY)) {
            hasLastY = false;
            lastY = 0.0D;
        }
        if (VelocityCouplerNavigationContract.shouldResetAxisHistory(
                controllerChanged || authorityChanged && z.source() != NavigationInputSource.NAVIGATION,
                participationRising, sourceChangedZ, navigationPhysicsAxisActiveZ, enableZ)) {
            hasLastZ = false;
            lastZ = 0.0D;
        }

        // A fresh controller keeps the navigation computation away from the shared state the
        // redstone paths use. The force call reads its history fields and may update them, and
        // those fields are read back into the staged record.
        FlightControllerState stagedController = new FlightControllerState();
        stagedController.enabled = participation.active();
        stagedController.velocityCoupling = participation.active();
        stagedController.enableVx = enableX;
        stagedController.enableVy = enableY;
        stagedController.enableVz = enableZ;
        stagedController.targetVx = x.target();
        stagedController.targetVy = y.target();
        stagedController.targetVz = z.target();
        stagedController.velocityKpX = snapshot.kpX();
        stagedController.velocityKdX = snapshot.kdX();
        stagedController.velocityKpY = snapshot.kpY();
        stagedController.velocityKdY = snapshot.kdY();
        stagedController.velocityKpZ = snapshot.kpZ();
        stagedController.velocityKdZ = snapshot.kdZ();
        stagedController.velocityMax = 0.0D;
        stagedController.velocityHasLastEX = hasLastX;
        stagedController.velocityLastEX = lastX;
        stagedController.velocityHasLastEY = hasLastY;
        stagedController.velocityLastEY = lastY;
        stagedController.velocityHasLastEZ = hasLastZ;
        stagedController.velocityLastEZ = lastZ;

        // Only counts when navigation actually won an axis, which is what switches the tooltip to
        // the navigation target.
        boolean navigationTargetActive = participation.active() && (
                x.source() == NavigationInputSource.NAVIGATION
                        || y.source() == NavigationInputSource.NAVIGATION
                        || z.source() == NavigationInputSource.NAVIGATION);
        // Not participating: the staged record zeroes the axes, targets and history but keeps the
        // last body velocity. Committing it also empties the accepted response budget.
        if (!participation.active()) {
            NavigationVelocityPhysicsState staged = new NavigationVelocityPhysicsState(
                    snapshot.revision(), snapshot.controlRevision(), sourceBootNonceX, sourceGenerationX,
                    sourceBootNonceY, sourceGenerationY, sourceBootNonceZ, sourceGenerationZ, false,
                    false, false, false, false, 0.0D, 0.0D, 0.0D,
                    false, 0.0D, false, 0.0D, false, 0.0D,
                    lastBodyVx, lastBodyVy, lastBodyVz);
            return NavigationPortResult.accepted(false, () -> commitNavigationVelocityState(staged));
        }
        // Participation alone is not enough to push: the coupler must be linked to a computer and
        // powered, otherwise the call is blocked without staging anything.
        if (!snapshot.linked() || !snapshot.powered()) return NavigationPortResult.blocked();
        try {
            // Body-frame control velocity is recorded for telemetry in the staged record; the
            // force computation below takes its own reading.
            Vector3d velocityBody = SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, dt);
            AttitudeTargetUtil.worldToBody(subLevel, velocityBody);
            Vector3d force = FlightPhysicsController.computeFccVelocityCouplerForce(subLevel, handle, stagedController, dt);
            debugVelocityContribution(subLevel, handle, stagedController, force, "navigation-port", dt, true);
            NavigationVelocityPhysicsState staged = new NavigationVelocityPhysicsState(
                    snapshot.revision(), snapshot.controlRevision(), sourceBootNonceX, sourceGenerationX,
                    sourceBootNonceY, sourceGenerationY, sourceBootNonceZ, sourceGenerationZ, true,
                    enableX, enableY, enableZ, navigationTargetActive,
                    x.target(), y.target(), z.target(),
                    stagedController.velocityHasLastEX, stagedController.velocityLastEX,
                    stagedController.velocityHasLastEY, stagedController.velocityLastEY,
                    stagedController.velocityHasLastEZ, stagedController.velocityLastEZ,
                    velocityBody.x, velocityBody.y, velocityBody.z);
            forceOut[0] += force.x;
            forceOut[1] += force.y;
            forceOut[2] += force.z;
            // Captured now so that the value published on commit cannot be changed by a later wrench.
            FixedWingVelocityResponse.Budget response = FixedWingVelocityResponse.capture(stagedController);
            // Both the history commit and the response budget are published by the same callback,
            // so they change together or not at all.
            return NavigationPortResult.accepted(true, () -> {
                commitNavigationVelocityState(staged);
                this.acceptedVelocityResponse = response;
            });
        } catch (Throwable ignored) {
        }
        // Reached only when the force computation or staging throws.
        return NavigationPortResult.failed();
    }

    /**
     * Copies every staged value into the live fields. A non-participating commit also empties the
     * response budget. The client sync is only flagged, so syncClientIfNeeded still throttles it.
     */
    private void commitNavigationVelocityState(NavigationVelocityPhysicsState staged) {
        this.navigationPhysicsAuthorityRevision = staged.authorityRevision();
        this.navigationPhysicsControlRevision = staged.controlRevision();
        this.navigationPhysicsSourceBootNonceX = staged.sourceBootNonceX();
        this.navigationPhysicsSourceGenerationX = staged.sourceGenerationX();
        this.navigationPhysicsSourceBootNonceY = staged.sourceBootNonceY();
        this.navigationPhysicsSourceGenerationY = staged.sourceGenerationY();
        this.navigationPhysicsSourceBootNonceZ = staged.sourceBootNonceZ();
        this.navigationPhysicsSourceGenerationZ = staged.sourceGenerationZ();
        this.navigationPhysicsParticipationActive = staged.participating();
        if (!staged.participating()) this.acceptedVelocityResponse = FixedWingVelocityResponse.Budget.EMPTY;
        this.navigationPhysicsAxisActiveX = staged.axisActiveX();
        this.navigationPhysicsAxisActiveY = staged.axisActiveY();
        this.navigationPhysicsAxisActiveZ = staged.axisActiveZ();
        this.navigationHasLastErrorX = staged.hasLastX();
        this.navigationLastErrorX = staged.lastX();
        this.navigationHasLastErrorY = staged.hasLastY();
        this.navigationLastErrorY = staged.lastY();
        this.navigationHasLastErrorZ = staged.hasLastZ();
        this.navigationLastErrorZ = staged.lastZ();
        // Goggle telemetry shows the effective target; it counts as a navigation target only when
        // navigation won at least one axis.
        this.lastNavigationTargetActive = staged.navigationTargetActive();
        this.lastEffectiveTargetVx = staged.targetVx();
        this.lastEffectiveTargetVy = staged.targetVy();
        this.lastEffectiveTargetVz = staged.targetVz();
        this.lastBodyVx = staged.bodyVx();
        this.lastBodyVy = staged.bodyVy();
        this.lastBodyVz = staged.bodyVz();
        this.clientSyncPending = true;
    }

    @Override
    public void invalidateNavigationTransientState() {
        this.navigationPhysicsAuthorityRevision = -1L;
        this.navigationPhysicsControlRevision = -1L;
        this.navigationPhysicsSourceBootNonceX = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        this.navigationPhysicsSourceGenerationX = 0L;
        this.navigationPhysicsSourceBootNonceY = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        this.navigationPhysicsSourceGenerationY = 0L;
        this.navigationPhysicsSourceBootNonceZ = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        this.navigationPhysicsSourceGenerationZ = 0L;
        this.navigationPhysicsParticipationActive = false;
        this.acceptedVelocityResponse = FixedWingVelocityResponse.Budget.EMPTY;
        this.navigationPhysicsAxisActiveX = false;
        this.navigationPhysicsAxisActiveY = false;
        this.navigationPhysicsAxisActiveZ = false;
        this.navigationHasLastErrorX = false;
        this.navigationLastErrorX = 0.0D;
        this.navigationHasLastErrorY = false;
        this.navigationLastErrorY = 0.0D;
        this.navigationHasLastErrorZ = false;
        this.navigationLastErrorZ = 0.0D;
        this.lastNavigationTargetActive = false;
        this.lastEffectiveTargetVx = 0.0D;
        this.lastEffectiveTargetVy = 0.0D;
        this.lastEffectiveTargetVz = 0.0D;
        this.clientSyncPending = true;
    }

    /**
     * Immutable carrier for everything a navigation step wants to commit, built during the wrench
     * call and applied only by commitNavigationVelocityState.
     */
    private record NavigationVelocityPhysicsState(
            long authorityRevision,
            long controlRevision,
            UUID sourceBootNonceX,
            long sourceGenerationX,
            UUID sourceBootNonceY,
            long sourceGenerationY,
            UUID sourceBootNonceZ,
            long sourceGenerationZ,
            boolean participating,
            boolean axisActiveX,
            boolean axisActiveY,
            boolean axisActiveZ,
            boolean navigationTargetActive,
            double targetVx,
            double targetVy,
            double targetVz,
            boolean hasLastX,
            double lastX,
            boolean hasLastY,
            double lastY,
            boolean hasLastZ,
            double lastZ,
            double bodyVx,
            double bodyVy,
            double bodyVz
    ) {}

    /**
     * Records body-frame velocity telemetry and flags a client sync. Exceptions propagate to the
     * callers, which swallow them and skip that step's force.
     */
    private void captureBodyVelocityTelemetry(Object subLevel, RigidBodyHandle handle, double dt, boolean phaseCentre) throws Exception {
        Vector3d vBody = phaseCentre
                // Phase-centred control velocity for computer-linked paths, raw velocity for the direct path.
                ? SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, dt)
                : handle.getLinearVelocity(new Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, vBody);
        lastBodyVx = vBody.x;
        lastBodyVy = vBody.y;
        lastBodyVz = vBody.z;
        clientSyncPending = true;
    }

    private void debugVelocityContribution(Object subLevel, RigidBodyHandle handle, FlightControllerState c, Vector3d requestedForceBody, String path, double dt, boolean phaseCentre) {
        // Logging is server-only and limited to once per 20 ticks. The marker is updated before
        // the try block, so a failed attempt still uses up the window.
        if (!VelocityCouplerDiagnostics.isEnabled()) return;
        if (level == null || level.isClientSide) return;

        long gameTime = level.getGameTime();
        if (lastDebugLogGameTime != Long.MIN_VALUE && gameTime - lastDebugLogGameTime < DEBUG_LOG_INTERVAL_TICKS) return;
        lastDebugLogGameTime = gameTime;

        try {
            Vector3d rawBody = handle.getLinearVelocity(new Vector3d());
            Vector3d controlBody = phaseCentre
                    ? SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, dt)
                    : new Vector3d(rawBody);
            AttitudeTargetUtil.worldToBody(subLevel, rawBody);
            AttitudeTargetUtil.worldToBody(subLevel, controlBody);
            // Phase correction is control minus raw velocity; on the direct path control is a copy
            // of raw, so this is zero.
            Vector3d correctionBody = new Vector3d(controlBody).sub(rawBody);
            double errorX = c.targetVx - controlBody.x;
            double errorY = c.targetVy - controlBody.y;
            double errorZ = c.targetVz - controlBody.z;
            // Error magnitude in m/s: an error of (3, 0, -4) logs 5.
            double errorMagnitude = Math.sqrt(errorX * errorX + errorY * errorY + errorZ * errorZ);
            double mass = FlightPhysicsController.getMass(subLevel);

            LOGGER.info(
                    "[VelocityCoupler] structureUuid={} controller={} path={} targetBodyMps=({},{},{}) controlBodyMps=({},{},{}) rawBodyMps=({},{},{}) phaseCorrectionBodyMps=({},{},{}) errorBodyMps=({},{},{}) errorMagnitudeMps={} axesEnabled=({},{},{}) kp=({},{},{}) kd=({},{},{}) mass={} requestedForceBodyN=({},{},{})",
                    PhysicsStructureIdentity.display(subLevel), worldPosition, path,
                    c.targetVx, c.targetVy, c.targetVz,
                    controlBody.x, controlBody.y, controlBody.z,
                    rawBody.x, rawBody.y, rawBody.z,
                    correctionBody.x, correctionBody.y, correctionBody.z,
                    errorX, errorY, errorZ, errorMagnitude,
                    c.enableVx, c.enableVy, c.enableVz,
                    c.velocityKpX, c.velocityKpY, c.velocityKpZ,
                    c.velocityKdX, c.velocityKdY, c.velocityKdZ,
                    mass,
                    requestedForceBody.x, requestedForceBody.y, requestedForceBody.z
            );
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean isContributing() { return lastActive && hasWorkPower(); }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.BODY_VELOCITY;
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        BodyForwardFacing forward = bodyForwardFacing != null
                ? bodyForwardFacing : BodyForwardFacing.NORTH;
        return new NavigationControllerSettings.BodyVelocity(
                defaultEnabled, forward,
                new NavigationControllerSettings.AxisPd(kpX, kdX, maxVxPos, maxVxNeg),
                new NavigationControllerSettings.AxisPd(kpY, kdY, maxVyPos, maxVyNeg),
                new NavigationControllerSettings.AxisPd(kpZ, kdZ, maxVzPos, maxVzNeg),
                applyForceDirectly);
    }

    @Override
    public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        return new NavigationControllerInputs.ControllerPower(navigationControlSnapshot.powered());
    }

    @Override
    public java.util.UUID navigationNodeIncarnation() {
        return navigationNodeIncarnation;
    }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        return NAVIGATION_CAPABILITIES;
    }

    @Override
    public long navigationLocalAuthorityRevision() {
        return navigationControlSnapshot.revision();
    }

    @Override
    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        NavigationControlSnapshot gate = navigationControlSnapshot;
        java.util.Set<NavigationControlDomain.SemanticAxis> claimedAxes = new java.util.HashSet<>();
        if (gate.xClaimed()) claimedAxes.add(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X);
        if (gate.yClaimed()) claimedAxes.add(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
        if (gate.zClaimed()) claimedAxes.add(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
        return NavigationLocalAuthoritySnapshot.redstone(
                gate.revision(), gate.participationClaimed(), claimedAxes);
    }

    /**
     * Used for changes that must invalidate in-flight commands, such as signals, claims, links,
     * direct-force mode and loads: the authority revision always advances.
     */
    private void publishNavigationAuthorityChange() {
        publishNavigationControlSnapshot(true);
    }

    /**
     * Per-tick and configuration refresh: revisions advance only when the snapshot content
     * differs.
     */
    private void refreshNavigationControlSnapshot() {
        publishNavigationControlSnapshot(false);
    }

    /**
     * Rebuilds the snapshot from live fields under the commit fence's write lock. The authority
     * revision advances when forced or when any non-revision field differs. The control revision
     * advances when link, power, gains or limits differ. Changing only vxSignalPos bumps authority
     * alone; changing kpX bumps both.
     */
    private void publishNavigationControlSnapshot(boolean forceAuthorityRevision) {
        NavigationControlCommitFence.withWriteLock(() -> {
            NavigationControlSnapshot previous = navigationControlSnapshot;
            java.util.Set<String> claims = java.util.Set.copyOf(proxyClaimedActions);
            java.util.Set<NavigationControlDomain.SemanticAxis> claimedAxes =
                    VelocityCouplerNavigationContract.claimedAxes(claims);
            boolean powered = hasWorkPower();
            // Same active rule as updateRedstoneControl, additionally gated by power.
            boolean baseEnabled = defaultEnabled != masterSwitchSignalHigh && powered;
            NavigationControlSnapshot candidate = new NavigationControlSnapshot(
                    previous.revision(), previous.controlRevision(), offsetToComputer != null, powered, baseEnabled,
                    claims.contains(ACTION_MASTER_SWITCH), !vxDisableSignalHigh,
                    targetFromSignals(maxVxPos, vxSignalPos, maxVxNeg, vxSignalNeg),
                    claimedAxes.contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X), !vyDisableSignalHigh,
                    targetFromSignals(maxVyPos, vySignalPos, maxVyNeg, vySignalNeg),
                    claimedAxes.contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y), !vzDisableSignalHigh,
                    targetFromSignals(maxVzPos, vzSignalPos, maxVzNeg, vzSignalNeg),
                    claimedAxes.contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z),
                    kpX, kdX, maxVxPos, maxVxNeg, kpY, kdY, maxVyPos, maxVyNeg, kpZ, kdZ, maxVzPos, maxVzNeg);
            long authorityRevision = previous.revision();
            long controlRevision = previous.controlRevision();
            if (forceAuthorityRevision || !candidate.sameControlAs(previous)) {
                authorityRevision = navigationAuthorityCounter.updateAndGet(
                        current -> current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L);
            }
            if (!candidate.samePdAs(previous)) {
                controlRevision = controlRevision == Long.MAX_VALUE ? Long.MAX_VALUE : controlRevision + 1L;
            }
            candidate = candidate.withRevisions(authorityRevision, controlRevision);
            this.navigationControlSnapshot = candidate;
        });
    }

    /**
     * Immutable view of everything the navigation path needs: revisions, link and power, per-axis
     * enable flags, redstone-derived targets, claim flags, gains and limits.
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
            double maxZNeg
    ) {
        /**
         * Revision 0 and everything disabled; the first publish replaces it.
         */
        private static NavigationControlSnapshot initial() {
            return new NavigationControlSnapshot(
                    0L, 0L, false, false, false, false,
                    false, 0.0D, false,
                    false, 0.0D, false,
                    false, 0.0D, false,
                    0.0D, 0.0D, 0.0D, 0.0D,
                    0.0D, 0.0D, 0.0D, 0.0D,
                    0.0D, 0.0D, 0.0D, 0.0D);
        }

        /**
         * Copies all fields and swaps in only the two revisions.
         */
        private NavigationControlSnapshot withRevisions(long authorityValue, long controlValue) {
            return new NavigationControlSnapshot(
                    authorityValue, controlValue, this.linked, this.powered, this.baseEnabled,
                    this.participationClaimed, this.baseEnableX, this.baseTargetX, this.xClaimed,
                    this.baseEnableY, this.baseTargetY, this.yClaimed,
                    this.baseEnableZ, this.baseTargetZ, this.zClaimed,
                    this.kpX, this.kdX, this.maxXPos, this.maxXNeg,
                    this.kpY, this.kdY, this.maxYPos, this.maxYNeg,
                    this.kpZ, this.kdZ, this.maxZPos, this.maxZNeg
            );
        }

        /**
         * Compares everything except the revisions by copying this snapshot with the other's
         * revisions and using record equality. For double components that equality behaves like
         * Double.compare.
         */
        private boolean sameControlAs(NavigationControlSnapshot other) {
            return new NavigationControlSnapshot(
                    other.revision, other.controlRevision, this.linked, this.powered, this.baseEnabled,
                    this.participationClaimed, this.baseEnableX, this.baseTargetX, this.xClaimed,
                    this.baseEnableY, this.baseTargetY, this.yClaimed,
                    this.baseEnableZ, this.baseTargetZ, this.zClaimed,
                    this.kpX, this.kdX, this.maxXPos, this.maxXNeg,
                    this.kpY, this.kdY, this.maxYPos, this.maxYNeg,
                    this.kpZ, this.kdZ, this.maxZPos, this.maxZNeg
            ).equals(other);
        }

        /**
         * Covers only link, power, gains and limits, so claims, enable flags and targets never
         * advance the control revision.
         */
        private boolean samePdAs(NavigationControlSnapshot other) {
            return this.linked == other.linked && this.powered == other.powered
                    && this.kpX == other.kpX && this.kdX == other.kdX
                    && this.maxXPos == other.maxXPos && this.maxXNeg == other.maxXNeg
                    && this.kpY == other.kpY && this.kdY == other.kdY
                    && this.maxYPos == other.maxYPos && this.maxYNeg == other.maxYNeg
                    && this.kpZ == other.kpZ && this.kdZ == other.kdZ
                    && this.maxZPos == other.maxZPos && this.maxZNeg == other.maxZNeg;
        }
    }

    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        NavigationControlCommitFence.withWriteLock(() -> {
            offsetToComputer = computerPos.subtract(contributorPos);
            publishNavigationAuthorityChange();
        });
        setChanged();
        sendData();
        refreshStressRequirement();
    }

    @Override
    public void clearLinkedComputer() {
        NavigationControlCommitFence.withWriteLock(() -> {
            offsetToComputer = null;
            publishNavigationAuthorityChange();
        });
        setChanged();
        sendData();
        refreshStressRequirement();
    }

    @Override
    public boolean isLinkedTo(BlockPos computerPos) { return offsetToComputer != null && worldPosition.offset(offsetToComputer).equals(computerPos); }
    @Nullable
    @Override
    public BlockPos getLinkedComputerPos() { if (offsetToComputer == null) return null; return worldPosition.offset(offsetToComputer); }

    @Nullable
    @Override
    public BlockPos getForwardIndicatorOffset() {
        return forwardIndicatorOffset;
    }

    @Override
    public void setForwardIndicatorOffset(@Nullable BlockPos offset) {
        forwardIndicatorOffset = offset;
    }

    @Nullable
    @Override
    public BodyForwardFacing getBodyForwardFacing() {
        return bodyForwardFacing;
    }

    @Override
    public boolean applyForwardIndicatorFacing(BodyForwardFacing facing) {
        BodyForwardFacing normalized = facing != null ? facing : BodyForwardFacing.NORTH;
        if (bodyForwardFacing == normalized) return false;
        bodyForwardFacing = normalized;
        return true;
    }

    @Override
    public void onForwardIndicatorLinkChanged() {
        if (!hasForwardIndicatorLink()) {
            bodyForwardFacing = null;
        }
        setChanged();
        sendData();
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        Direction.Axis axis = switch (actionId) {
            case ACTION_BODY_VX_POS, ACTION_BODY_VX_NEG, ACTION_DISABLE_VX -> Direction.Axis.X;
            case ACTION_BODY_VY_POS, ACTION_BODY_VY_NEG, ACTION_DISABLE_VY -> Direction.Axis.Y;
            case ACTION_BODY_VZ_POS, ACTION_BODY_VZ_NEG, ACTION_DISABLE_VZ -> Direction.Axis.Z;
            default -> null;
        };
        if (axis == null || bodyForwardFacing == null) {
            return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
        }
        CouplerDirectionLabels.DirectionPair pair =
                CouplerDirectionLabels.linear(bodyForwardFacing, axis);
        return switch (actionId) {
            case ACTION_BODY_VX_POS, ACTION_BODY_VY_POS, ACTION_BODY_VZ_POS ->
                    Component.translatable("action.create_flight_control.velocity_coupler.directional_velocity",
                            pair.positiveComponent());
            case ACTION_BODY_VX_NEG, ACTION_BODY_VY_NEG, ACTION_BODY_VZ_NEG ->
                    Component.translatable("action.create_flight_control.velocity_coupler.directional_velocity",
                            pair.negativeComponent());
            case ACTION_DISABLE_VX, ACTION_DISABLE_VY, ACTION_DISABLE_VZ ->
                    Component.translatable("action.create_flight_control.velocity_coupler.directional_disable",
                            pair.positiveComponent(), pair.negativeComponent());
            default -> RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
        };
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        boolean changed = false;
        boolean syncImmediately = false;
        switch (actionId) {
            case ACTION_MASTER_SWITCH -> {
                changed = applyMasterSwitchSignal(isHigh, proxyId, proxyWorldPos, proxyFace);
                syncImmediately = changed;
            }
            case ACTION_BODY_VX_POS -> { changed = vxSignalPos != strength; vxSignalPos = strength; }
            case ACTION_BODY_VX_NEG -> { changed = vxSignalNeg != strength; vxSignalNeg = strength; }
            case ACTION_BODY_VY_POS -> { changed = vySignalPos != strength; vySignalPos = strength; }
            case ACTION_BODY_VY_NEG -> { changed = vySignalNeg != strength; vySignalNeg = strength; }
            case ACTION_BODY_VZ_POS -> { changed = vzSignalPos != strength; vzSignalPos = strength; }
            case ACTION_BODY_VZ_NEG -> { changed = vzSignalNeg != strength; vzSignalNeg = strength; }
            case ACTION_DISABLE_VX -> { changed = vxDisableSignalHigh != isHigh; vxDisableSignalHigh = isHigh; }
            case ACTION_DISABLE_VY -> { changed = vyDisableSignalHigh != isHigh; vyDisableSignalHigh = isHigh; }
            case ACTION_DISABLE_VZ -> { changed = vzDisableSignalHigh != isHigh; vzDisableSignalHigh = isHigh; }
            default -> {}
        }
        if (changed) {
            publishNavigationAuthorityChange();
            setChanged();
            if (syncImmediately) sendData();
            else clientSyncPending = true;
        }
    }

    /**
     * A signal that carries a proxy identity and face updates the set of high sources, so with two
     * proxies high, one going low keeps the switch high. A signal with no identity clears the set
     * and takes isHigh directly. Returns whether the switch state flipped.
     */
    private boolean applyMasterSwitchSignal(boolean isHigh, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        boolean previous = masterSwitchSignalHigh;
        if ((proxyId != null || proxyWorldPos != null) && proxyFace != null) {
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) masterSwitchHighSources.add(source);
            else masterSwitchHighSources.remove(source);
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        } else {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        }
        return previous != masterSwitchSignalHigh;
    }

    /**
     * With no identity every source is dropped; otherwise only the sources belonging to that proxy
     * id or position. Returns whether the switch state flipped.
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
     * Returns the previous state, which equals whether anything changed since the new state is
     * always low.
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

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        Set<String> departingClaims = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        if (!linked) resetSignalsForDepartingClaims(departingClaims, proxyId, proxyWorldPos);
        if (!linked && proxyLinks.isEmpty()) {
            clearMasterSwitchSources();
            vxSignalNeg = 0;
            vxSignalPos = 0;
            vySignalNeg = 0;
            vySignalPos = 0;
            vzSignalNeg = 0;
            vzSignalPos = 0;
            vxDisableSignalHigh = false;
            vyDisableSignalHigh = false;
            vzDisableSignalHigh = false;
        }
        syncLegacyProxyFieldsFromLinks();
        recomputeProxyClaimedActions();
        setChanged();
        sendData();
    }

    /**
     * Zeroes exactly the inputs the departing proxy claimed, leaving signals from other proxies
     * intact.
     */
    private void resetSignalsForDepartingClaims(Set<String> claims, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        if (claims.contains(ACTION_MASTER_SWITCH)) removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        if (claims.contains(ACTION_BODY_VX_POS)) vxSignalPos = 0;
        if (claims.contains(ACTION_BODY_VX_NEG)) vxSignalNeg = 0;
        if (claims.contains(ACTION_BODY_VY_POS)) vySignalPos = 0;
        if (claims.contains(ACTION_BODY_VY_NEG)) vySignalNeg = 0;
        if (claims.contains(ACTION_BODY_VZ_POS)) vzSignalPos = 0;
        if (claims.contains(ACTION_BODY_VZ_NEG)) vzSignalNeg = 0;
        if (claims.contains(ACTION_DISABLE_VX)) vxDisableSignalHigh = false;
        if (claims.contains(ACTION_DISABLE_VY)) vyDisableSignalHigh = false;
        if (claims.contains(ACTION_DISABLE_VZ)) vzDisableSignalHigh = false;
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

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, java.util.Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, java.util.Set<String> claimedActions) {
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
        if (masterChanged && !claimsChanged) {
            publishNavigationAuthorityChange();
        }
        if (masterChanged) {
            setChanged();
            sendData();
        }
    }

    @Override
    public java.util.Set<String> getProxyClaimedActions() {
        return java.util.Collections.unmodifiableSet(proxyClaimedActions);
    }

    @Override
    public java.util.Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyPos) {
        return getProxyClaimedActionsExcluding(null, proxyPos);
    }

    @Override
    public java.util.Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos);
    }

    private Set<String> exclusiveClaimedActionIds(Set<String> claimedActions) {
        // Picks the claimed ids of non-repeatable actions, which are the claims used to match and
        // prune legacy link entries.
        Set<String> exclusiveClaims = new HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id())) exclusiveClaims.add(action.id());
        }
        return exclusiveClaims;
    }

    /**
     * Every claim change republishes the snapshot with a forced revision, because claims decide
     * which axes redstone owns.
     */
    private void recomputeProxyClaimedActions() {
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        publishNavigationAuthorityChange();
        setChanged();
        sendData();
    }

    /**
     * Empty slots get a null position, false flag and link index 0.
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

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("goggle.create_flight_control.velocity_coupler.header").withStyle(ChatFormatting.GRAY));
        if (hasForwardIndicatorLink() && bodyForwardFacing != null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.supplied_by")
                    .append(": ")
                    .append(Component.translatable(bodyForwardFacing.translationKey()))
                    .withStyle(ChatFormatting.AQUA));
        }
        if (offsetToComputer != null) {
            int fccIndex = 0;
            if (level != null) {
                BlockPos ccPos = worldPosition.offset(offsetToComputer);
                if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity fcc) {
                    fccIndex = fcc.getControllerIndex(worldPosition);
                }
            }
            if (fccIndex > 0) {
                tooltip.add(Component.translatable("goggle.create_flight_control.velocity_coupler.linked_to_computer_indexed", fccIndex).withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                tooltip.add(Component.translatable("goggle.create_flight_control.velocity_coupler.linked_to_computer").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.velocity_coupler.linked_to_proxy", link.linkIndex()).withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }
        tooltip.add(Component.translatable("goggle.create_flight_control.velocity_coupler.default").append(": ")
                .append(Component.translatable(defaultEnabled ? "goggle.create_flight_control.velocity_coupler.on" : "goggle.create_flight_control.velocity_coupler.off"))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.velocity_coupler.state").append(": ")
                .append(Component.translatable(lastWorking ? "goggle.create_flight_control.velocity_coupler.active" : "goggle.create_flight_control.velocity_coupler.inactive"))
                .withStyle(lastWorking ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal(String.format(Locale.ROOT, "X  P=%.2f D=%.2f max=+%.1f/-%.1f m/s", kpX, kdX, maxVxPos, maxVxNeg)).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal(String.format(Locale.ROOT, "Y  P=%.2f D=%.2f max=+%.1f/-%.1f m/s", kpY, kdY, maxVyPos, maxVyNeg)).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal(String.format(Locale.ROOT, "Z  P=%.2f D=%.2f max=+%.1f/-%.1f m/s", kpZ, kdZ, maxVzPos, maxVzNeg)).withStyle(ChatFormatting.AQUA));
        double tVx = lastNavigationTargetActive
                ? lastEffectiveTargetVx : targetFromSignals(maxVxPos, vxSignalPos, maxVxNeg, vxSignalNeg);
        double tVy = lastNavigationTargetActive
                ? lastEffectiveTargetVy : targetFromSignals(maxVyPos, vySignalPos, maxVyNeg, vySignalNeg);
        double tVz = lastNavigationTargetActive
                ? lastEffectiveTargetVz : targetFromSignals(maxVzPos, vzSignalPos, maxVzNeg, vzSignalNeg);
        tooltip.add(Component.translatable(lastNavigationTargetActive
                                ? "goggle.create_flight_control.velocity_coupler.navigation_target_velocity"
                                : "goggle.create_flight_control.velocity_coupler.target_velocity")
                .append(String.format(Locale.ROOT, ": (%.2f, %.2f, %.2f)", tVx, tVy, tVz))
                .withStyle(lastNavigationTargetActive ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GREEN));
        tooltip.add(Component.translatable("goggle.create_flight_control.velocity_coupler.current_velocity")
                .append(String.format(Locale.ROOT, ": (%.2f, %.2f, %.2f)", lastBodyVx, lastBodyVy, lastBodyVz))
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }
}
