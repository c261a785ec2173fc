/*
 * Two threads meet here: the server tick (tick) keeps the working state, the stress rule, the link
 * lists and the navigation configuration current and answers the fixed-wing page, while the
 * physics step (sable$physicsTick, or runWeldedPhysics when welded) takes the fence's read scope
 * and then the navigation monitor before physicsStep runs. A work step sums the controllers'
 * wrench, gathers the thrusters as allocation columns (gatherActuators, addActuator), lets
 * planFlaps take its share, allocates the rest (allocate) and sends it out (drive); a throwable on
 * that path stops every output. Links live as offsets in copy-on-write lists both threads read;
 * figures for the menu return as volatile fields, doubles as raw long bits. Settings and links
 * persist through write and read, and read resets the allocator.
 */
package ace.flight.block;

import ace.flight.api.FCCThrustCapacity;
import ace.flight.api.FCCThrustResponse;
import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.api.WrenchContributor;
import ace.flight.compat.PassiveCreateSails;
import ace.flight.compat.afn.FccAfnBroadcaster;
import ace.flight.compat.afn.FccAfnHost;
import ace.flight.compat.weld.WeldedEngineLinks;
import ace.flight.compat.weld.WeldedFlapLinks;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.CreativeNavigationBridge;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingFlightReferenceSpeed;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.navigation.NavigationBundleContinuityTracker;
import ace.flight.navigation.NavigationCommandPort;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerNode;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationControllerSnapshot;
import ace.flight.navigation.NavigationForwardReferenceProvider;
import ace.flight.navigation.NavigationForwardReferenceSnapshot;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.NavigationThrustSnapshot;
import ace.flight.navigation.NavigationUnleasedPortCapture;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.physics.AllocationBudget;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.AllocationResult;
import ace.flight.physics.AllocationResultComposer;
import ace.flight.physics.AngularSubstepDiagnostics;
import ace.flight.physics.AttitudeRecovery;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.CachedThrustGeometry;
import ace.flight.physics.DelayedSteeringGeometry;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.FixedWingDemandProbe;
import ace.flight.physics.FixedWingDemandResponse;
import ace.flight.physics.FixedWingDiagnostics;
import ace.flight.physics.FixedWingFlapPlanning;
import ace.flight.physics.FixedWingFlapSnapshot;
import ace.flight.physics.FixedWingLaunchAssist;
import ace.flight.physics.FixedWingManeuverModel;
import ace.flight.physics.FixedWingPagePerformance;
import ace.flight.physics.FixedWingPassiveSnapshot;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingRollAuthority;
import ace.flight.physics.FixedWingStoppingDistance;
import ace.flight.physics.FixedWingTrimReference;
import ace.flight.physics.FixedWingTurnReference;
import ace.flight.physics.FlapAllocationDiagnostics;
import ace.flight.physics.FlapAngleTrace;
import ace.flight.physics.FlapControlAuthority;
import ace.flight.physics.FlapDemandFilter;
import ace.flight.physics.FlapPlanningSchedule;
import ace.flight.physics.FlapReversalGuard;
import ace.flight.physics.FlapWrenchSafety;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.GroundLowSpeedNativeResponse;
import ace.flight.physics.IntegratedFlapEnvironment;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.LaunchTorqueAllowance;
import ace.flight.physics.MountedSailGeometry;
import ace.flight.physics.NativeBodyFlapModel;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.physics.ReachableFlapPlanning;
import ace.flight.physics.ReversibleThrusterAllocator;
import ace.flight.physics.SubstepImpulseDiagnostics;
import ace.flight.physics.SymmetricSailFlapAllocation;
import ace.flight.physics.TorquePriorityAllocation;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.structure.FlightBodySnapshot;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * The flight control computer. It keeps the thrusters, controllers, swivel mounts and flap bearings
 * linked to it, each as an offset from its own position. On every physics step it sums the
 * controllers' force and torque demands (or, in debug mode, a unit test target), lets the linked
 * flaps take what they can, and hands the rest to the thruster allocation of ace.flight.physics
 * under the chosen priority and solver iteration budget. The result drives the linked thrusters.
 * Nothing is driven without kinetic power or while the computer is switched off. As a navigation
 * computer it lends its linked controllers to the navigation terminals linked to it: a leased
 * controller gives its navigation wrench in place of its own contribution. In airframe mode
 * FIXED_WING, with a forward axis from a linked controller, the flaps are planned through the
 * fixed-wing pipeline and the engines push along the forward axis only (while slow, with the
 * launch assist's share of the torque the flaps cannot counter; rolling below walking pace, only
 * to brake).
 */
public class FlightControlComputerBlockEntity extends PoweredFlightControllerBlockEntity
        implements BlockEntitySubLevelActor,
        MenuProvider,
        FlapBearingLinkHost,
        SonicBoomSettingsHolder,
        RedstoneControllable,
        FccAfnHost,
        NavigationComputer {

    /**
     * Used by planFlaps for its rate-limited flap allocation log line.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Mode 0 runs the linked controllers' demand; mode 1 runs the debug unit targets. */
    public static final int MODE_WORK = 0;
    /**
     * setMode and read map any value other than MODE_DEBUG to MODE_WORK, so mode only ever holds
     * these two.
     */
    public static final int MODE_DEBUG = 1;

    /** One unit force/torque vector per debug target: Fx, Fy, Fz, Tx, Ty, Tz. */
    public static final double[][] DEBUG_UNIT_TARGETS = {
            {1, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0},
            {0, 1, 0, 0, 0, 0}, {0, -1, 0, 0, 0, 0},
            {0, 0, 1, 0, 0, 0}, {0, 0, -1, 0, 0, 0},
            {0, 0, 0, 1, 0, 0}, {0, 0, 0, -1, 0, 0},
            {0, 0, 0, 0, 1, 0}, {0, 0, 0, 0, -1, 0},
            {0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, -1},
    };

    /**
     * Shared prefix of the translation keys below.
     */
    private static final String DEBUG_KEY_PREFIX =
            "screen.create_flight_control.flight_control_computer.debug.target.";
    /**
     * Parallel to DEBUG_UNIT_TARGETS by index: index 6 is torque_x_pos, which matches the row {0,
     * 0, 0, 1, 0, 0}.
     */
    public static final String[] DEBUG_TARGET_KEYS = {
            DEBUG_KEY_PREFIX + "force_x_pos", DEBUG_KEY_PREFIX + "force_x_neg",
            DEBUG_KEY_PREFIX + "force_y_pos", DEBUG_KEY_PREFIX + "force_y_neg",
            DEBUG_KEY_PREFIX + "force_z_pos", DEBUG_KEY_PREFIX + "force_z_neg",
            DEBUG_KEY_PREFIX + "torque_x_pos", DEBUG_KEY_PREFIX + "torque_x_neg",
            DEBUG_KEY_PREFIX + "torque_y_pos", DEBUG_KEY_PREFIX + "torque_y_neg",
            DEBUG_KEY_PREFIX + "torque_z_pos", DEBUG_KEY_PREFIX + "torque_z_neg",
    };

    /** The menu has room for 16 controllers of seven snapshot entries each. */
    private static final int MAX_DISPLAYED_CONTROLLERS = 16;
    /**
     * A row is the contributing flag (1 or 0), then Fx, Fy, Fz, Tx, Ty, Tz as raw double bits;
     * controller 2's Ty sits at 2 * 7 + 5 = 19.
     */
    private static final int CTRL_SNAPSHOT_STRIDE = 7;
    /**
     * Divided by the absolute theoretical speed in calculateStressApplied: 64 at 1 rpm, 2 at 32
     * rpm, 1 at 64 rpm, so the impact times speed stays 64.
     */
    private static final float FLAT_STRESS = 64.0f;
    /**
     * The single redstone action id; applyRedstoneSignal ignores any other id.
     */
    private static final String ACTION_MASTER_SWITCH = "master_switch";
    /** Flap command changes smaller than this are noise: no move, no reversal. */
    private static final double FLAP_DEADZONE_DEG = 0.5;
    /**
     * One ON_OFF action, the master switch, which inverts the menu's working default while high.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH,
                    "action.create_flight_control.flight_control_computer.master_switch",
                    RedstoneSignalType.ON_OFF, true));
    /** Stands in for the node identity of a linked entry that is no loaded navigation node. */
    private static final UUID UNAVAILABLE_NODE = new UUID(0L, 0L);

    /**
     * A linked thruster as taken at link time and kept current by the thruster's updates: the offset
     * from the computer, the nozzle facing, the maximum thrust, the steering cone half angle and the
     * thrust centre offset in body axes. A smart vector thruster is allocated with the entry's half
     * angle and its own live limit and offset (an old save's entry may hold a limit it has since
     * migrated).
     */
    public record ThrusterEntry(BlockPos relativePos, Direction nozzleDir, float maxThrust,
                                float halfAngleDeg, float[] thrustCenterOffset,
                                String blockDescriptionId) {
        /**
         * A null offset or one shorter than three floats becomes the zero offset, and a given
         * array is cloned so the caller's later writes to it do not change the entry.
         */
        public ThrusterEntry {
            thrustCenterOffset = thrustCenterOffset == null || thrustCenterOffset.length < 3
                    ? new float[3] : thrustCenterOffset.clone();
            // A missing description becomes the empty string, so write always has a string to
            // store.
            blockDescriptionId = blockDescriptionId == null ? "" : blockDescriptionId;
        }
    }

    /**
     * A linked controller, by offset from the computer; its 1-based place in the list is the link
     * index navigation uses.
     */
    public record ControllerEntry(BlockPos relativePos, String blockDescriptionId) {
        /**
         * Null descriptions become empty, as in ThrusterEntry.
         */
        public ControllerEntry {
            blockDescriptionId = blockDescriptionId == null ? "" : blockDescriptionId;
        }
    }

    /**
     * A linked swivel mount, by offset; its 1-based place is the mount index the mounted smart
     * vector thrusters are told about.
     */
    public record MountEntry(BlockPos relativePos, String blockDescriptionId) {
        /**
         * Null descriptions become empty, as in ThrusterEntry.
         */
        public MountEntry {
            blockDescriptionId = blockDescriptionId == null ? "" : blockDescriptionId;
        }
    }

    /**
     * A linked flap bearing, by offset from the computer.
     */
    public record FlapBearingEntry(BlockPos relativePos, String blockDescriptionId) {
        /**
         * Null descriptions become empty, as in ThrusterEntry.
         */
        public FlapBearingEntry {
            blockDescriptionId = blockDescriptionId == null ? "" : blockDescriptionId;
        }
    }

    /** One allocation column: a linked thruster's forward side, or its reverse side. */
    private record Slot(int linkedIndex, boolean reverse, double[] forcePlaneNormal)
            implements ReversibleThrusterAllocator.Slot {
    }

    // Links are read by the physics thread while the server thread edits them, hence the
    // copy-on-write lists.
    public final List<ThrusterEntry> linkedThrusters = new CopyOnWriteArrayList<>();
    /**
     * Private, unlike the other link lists; getLinkedControllerEntriesSnapshot hands out a copy.
     */
    private final List<ControllerEntry> linkedControllers = new CopyOnWriteArrayList<>();
    public final List<MountEntry> linkedMountEntries = new CopyOnWriteArrayList<>();
    public final List<FlapBearingEntry> linkedFlapBearingEntries = new CopyOnWriteArrayList<>();

    // Menu-controlled state.
    public int mode = MODE_WORK;
    /**
     * Clamped to 0..11 wherever it is read (debugStep, read), so an out-of-range menu value picks
     * the nearest target.
     */
    public int debugTargetIndex;
    /**
     * In debug mode, whether the allocated target is driven; when false the thrusters are stopped
     * and only the figures update.
     */
    public boolean debugApplyForces;
    /**
     * In work mode, compute and publish everything but drive nothing: the thrusters are stopped
     * and the flap bearings get no new commands.
     */
    public boolean workDryRun;
    /**
     * On the server always workingDefaultEnabled XOR masterSwitchSignalHigh; on the client, the
     * value the last packet carried.
     */
    public boolean working = true;
    /**
     * The menu's switch; the master switch signal inverts it rather than replacing it.
     */
    private boolean workingDefaultEnabled = true;
    /**
     * Gravity compensation is added only when at least one controller contributes, so an idle
     * computer does not hover the body on its own.
     */
    public boolean considerGravity = true;
    /**
     * Set by the first full debug run; the menu can tell the error figures are meaningful.
     */
    public boolean allTestsRan;
    /**
     * Consumed (cleared) by the next debug step, which then runs all twelve targets once.
     */
    public boolean runAllTestsRequested;
    /**
     * The sonic boom settings are passed through SonicBoomSettingsHolder's sanitizers whenever
     * they are set or read.
     */
    public boolean sonicBoomEnabled = DEFAULT_SONIC_BOOM_ENABLED;
    public double sonicBoomSpeedThreshold = DEFAULT_SONIC_BOOM_SPEED_THRESHOLD;
    public double sonicBoomVolumeMultiplier = DEFAULT_SONIC_BOOM_VOLUME_MULTIPLIER;

    // Results published by the physics step; doubles are kept as raw bits so a reader never sees
    // a torn value.
    public volatile long debugActualFX, debugActualFY, debugActualFZ;
    /**
     * Set only by debugStep; doubles as raw bits, like the work targets.
     */
    public volatile long debugActualTX, debugActualTY, debugActualTZ;
    /**
     * Mean errors over the twelve targets of the last full run, as raw double bits.
     */
    public volatile long debugAvgForceError, debugAvgTorqueError;
    /**
     * Sum of the bounded, enabled thrust limits: the scale the unit targets are multiplied by.
     */
    public volatile long debugSumMaxThrust;
    /**
     * Incremented after each full run, so a reader can tell a new run's results from the previous
     * ones.
     */
    public volatile int debugRunVersion;
    /**
     * -1 until a full run; then the index into DEBUG_UNIT_TARGETS of the worst force error.
     */
    public volatile int debugMaxForceErrIdx = -1;
    /**
     * -1 until a full run; then the index of the worst torque error.
     */
    public volatile int debugMaxTorqueErrIdx = -1;
    /**
     * The summed controller demand plus any gravity compensation, in body axes, as raw bits;
     * tickFixedWingPage reads it back for the demand probe.
     */
    public volatile long workTargetFX, workTargetFY, workTargetFZ;
    public volatile long workTargetTX, workTargetTY, workTargetTZ;
    /**
     * The number of linked controllers, which can exceed the 16 rows ctrlData holds.
     */
    public volatile int ctrlCount;
    /**
     * How many controllers contributed a finite wrench in the last work step.
     */
    public volatile int ctrlDisplayActiveCount;
    /**
     * Replaced whole by each work step, never edited in place, so a reader that copied the
     * reference sees one consistent frame.
     */
    private volatile long[] ctrlData = new long[0];
    /**
     * Bit i is set when the linked thruster at list index i could thrust in the last gather; only
     * the first 32 links get a bit.
     */
    private volatile int thrusterActiveBits;
    /**
     * Recounted every 20 ticks by refreshMountedThrusterCount.
     */
    private volatile int mountedThrusterCount;
    private volatile int activeMountedThrusterCount;
    /**
     * Native sail providers on the body, counted by each physics step.
     */
    private volatile int passiveSailCount;
    @Nullable
    private volatile AllocationResult lastResult;
    /**
     * Set by drive, cleared by stopOutputs; CachedThrustGeometry also reads it when bounding the
     * next allocation.
     */
    private volatile boolean outputsActive;

    // Allocation and airframe settings.
    private int solverIterations = FccSolverIterations.DEFAULT;
    /**
     * Null is stored as BALANCED; a change resets the allocator so its remembered solution is not
     * reused under another priority.
     */
    private AllocationPriority allocationPriority = AllocationPriority.BALANCED;
    /**
     * Volatile because physics reads it; setAirframeMode writes it under the navigation monitor
     * together with a fixed-wing reset.
     */
    private volatile FccAirframeMode airframeMode = FccAirframeMode.GENERAL;
    /**
     * Acceleration and braking demand in hundredths; each setter replaces one half and keeps the
     * other.
     */
    private FixedWingAxialDemand fixedWingAxialDemand = FixedWingAxialDemand.DEFAULT;
    /**
     * Takeoff and approach heights, sanitized as a pair.
     */
    private FixedWingFlightHeights fixedWingFlightHeights = FixedWingFlightHeights.DEFAULT;
    /**
     * The height the cruise preview solves for; changed only to values FixedWingCruise.validHeight
     * accepts.
     */
    private int fixedWingCruiseHeight = FixedWingCruise.DEFAULT_HEIGHT;
    private FixedWingGlideAngle fixedWingGlide = FixedWingGlideAngle.DEFAULT;
    private FixedWingLandingPitch fixedWingLandingPitch = FixedWingLandingPitch.DEFAULT;
    private FixedWingApproachDistance fixedWingStabilization = FixedWingApproachDistance.DEFAULT;
    /**
     * Clamped to 0..60 degrees on set and read; 10 when a save has no value.
     */
    private int fixedWingClimbDegrees = 10;
    /**
     * Counter behind the cruise request ids; each request takes the next value.
     */
    private long cruisePreviewRequestId;
    /**
     * The id of the open cruise request, or -1 when none is open.
     */
    private long activeCruisePreviewRequest = -1L;
    // Fixed-wing page: the newest requested tick and the figures answered at or after it, the open
    // cruise request's solve and its published result, and the demand evidence while polled.
    private long fixedWingPageRequest = Long.MIN_VALUE;
    /**
     * The tick the published page figures were made at; a request is pending while it is older
     * than fixedWingPageRequest.
     */
    private long fixedWingPageTick = Long.MIN_VALUE;
    /**
     * Volatile because the physics thread reads it in planFixedWingFlaps while the server tick
     * replaces it.
     */
    private volatile FixedWingPagePerformance fixedWingPage = FixedWingPagePerformance.unavailable();
    // The page's trim, revalidated while its inputs hold; the revision moves when sails or welded links change.
    @Nullable
    private FixedWingTrimReference trimReference;
    /**
     * Part of the trim key, so bumping it (invalidateIntegratedSailEstimate) forces a fresh trim
     * solve.
     */
    private long fixedWingRevision;
    // The flight reference speed and failure recovery of the last fixed-wing step, for the trim's flight fallback.
    private volatile double flightReferenceSpeed = Double.NaN;
    private volatile boolean airborneRecovery;
    @Nullable
    private CompletableFuture<FixedWingCruise.Solution> cruiseSolve;
    /**
     * Tick, topology epoch and configuration revision at submission, which
     * FixedWingCruise.publication compares with the present to judge the solve.
     */
    private long cruiseSampleTick;
    private long cruiseSampleTopology;
    private long cruiseSampleRevision;
    @Nullable
    private FixedWingCruise.Estimate cruiseResult;
    /**
     * Queried only while the page polls the demand evidence, at most 20 ticks after the last poll.
     */
    private final FixedWingDemandProbe demandProbe = new FixedWingDemandProbe();
    private final FixedWingDemandResponse demandResponse = new FixedWingDemandResponse();
    /**
     * The last budgeted evidence, or UNAVAILABLE after a failed query.
     */
    private FixedWingDemandResponse.Snapshot demandEvidence = FixedWingDemandResponse.Snapshot.UNAVAILABLE;
    /**
     * Game tick of the last getFixedWingDemandEvidence call; Long.MIN_VALUE means never polled.
     */
    private long demandEvidencePolled = Long.MIN_VALUE;

    // Redstone master switch, as on the controllers: working = default XOR switch.
    public boolean masterSwitchSignalHigh;
    /**
     * The proxy faces currently holding the switch high; emptied when a plain signal arrives or
     * the last proxy unlinks.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    /**
     * Which proxies are linked and which actions each one claims.
     */
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    /**
     * Union of every linked proxy's claimed actions, rebuilt by recomputeProxyClaimedActions.
     */
    private final Set<String> proxyClaimedActions = new HashSet<>();

    /**
     * Reset whenever the column set or the priority changes, and told to remember only in work
     * steps, so debug and preview solves do not become its starting point.
     */
    private final ReversibleThrusterAllocator allocator = new ReversibleThrusterAllocator();
    /**
     * Welded engines and flaps on other bodies; while it manages the computer, physics arrives
     * through runWeldedPhysics instead of sable$physicsTick.
     */
    private final WeldedEngineLinks weldedEngines = new WeldedEngineLinks(this);
    /**
     * Replaced by every physics step, even an inactive one, so navigation always sees the current
     * body state.
     */
    private volatile NavigationVehicleStateSnapshot navigationVehicle =
            NavigationVehicleStateSnapshot.unavailable("computer_not_ticked", 0L);
    /**
     * Sum of the positive finite step lengths seen so far; passed to the vehicle sampler as
     * physics time.
     */
    private double physicsTimeSeconds;
    /** Ownership of the linked controllers' navigation domains, keyed by their link index. */
    private final CreativeNavigationBridge navigation = new CreativeNavigationBridge();
    /**
     * Made unavailable at the start of every physics frame and when the published configuration
     * changes; set again by a committed work frame.
     */
    private volatile NavigationThrustSnapshot navigationThrust =
            NavigationThrustSnapshot.unavailable("not_sampled");
    /**
     * Remembers which leased bundles were interrupted, so the next step hands that port one reset
     * view.
     */
    private final NavigationBundleContinuityTracker navigationContinuity = new NavigationBundleContinuityTracker();
    /** Command views of the last committed frame, by link index, to see which bundles dropped. */
    private Map<Integer, NavigationControllerCommandView> lastNavigationViews = Map.of();
    /**
     * The terminals the bridge was last told about, by packed position; a different map
     * invalidates the bridge's leases.
     */
    private Map<Long, NavigationTerminalBlockEntity> publishedTerminalEntities = Map.of();
    /**
     * Reads the latest vehicle snapshot through the supplier and syncs clients through sendData.
     */
    private final FccAfnBroadcaster afnBroadcaster = new FccAfnBroadcaster(this,
            () -> navigationVehicle, this::sendData);
    /**
     * Set by physics steps and stopOutputs; the server tick sends at most one sync per 10 ticks
     * and clears it.
     */
    private boolean clientSyncPending;

    // Fixed-wing flap pipeline, read and written on the physics thread only.
    private final FlapDemandFilter flapDemandFilter = new FlapDemandFilter(
            FlapPlanningSchedule.PERIOD_SECONDS, FlapPlanningSchedule.MIN_PERIOD_SECONDS);
    /**
     * Decides when a flap plan is due and whether the demand changed enough to plan early.
     */
    private final FlapPlanningSchedule flapSchedule = new FlapPlanningSchedule();
    private final FlapReversalGuard<IFCCFlapBearing> flapReversalGuard = new FlapReversalGuard<>();
    /**
     * Empty until the first plan; a length that no longer matches the effector count forces a
     * replan.
     */
    private double[] plannedFlapAngles = new double[0];
    /**
     * Passed to each plan and incremented, so successive plans do not all start from the same
     * flap.
     */
    private int flapPlanRotation;
    /**
     * Carried from step to step by FlapControlAuthority.observe; unavailable outside FIXED_WING
     * and after a reset.
     */
    private FlapControlAuthority.Snapshot flapAuthority = FlapControlAuthority.Snapshot.unavailable();
    @Nullable
    private AllocationResult fixedWingComposed;
    private final FixedWingDiagnostics.RateLimit fixedWingDiagnostics = new FixedWingDiagnostics.RateLimit();
    /**
     * Starts at -10 so the first flap log can fire at tick 0 (0 - (-10) >= 10).
     */
    private long flapLogTick = -10L;

    public FlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        // The type is registered elsewhere and reached through PlatformHooks, hence the cast.
        super((BlockEntityType<?>) PlatformHooks.CONTROL_COMPUTER_BE_TYPE, pos, state);
    }

    /**
     * No Create behaviours are attached to the computer.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public WeldedEngineLinks weldedEngines() {
        return weldedEngines;
    }

    @Override
    public FccAfnBroadcaster getAfnBroadcaster() {
        return afnBroadcaster;
    }

    // ---------------------------------------------------------------- server tick

    /**
     * Runs the kinetic tick, keeps the stress rule and working state current, drops links whose
     * block is gone, and pushes a client sync when the physics step asked for one.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FlightControlComputerBlockEntity be) {
        // The kinetic tick and the stress rule run on both sides; everything below runs only on
        // the server.
        be.tick();
        be.refreshControllerStressRule();
        if (level.isClientSide) return;
        // Brings working back in line with the default and the switch before anything reads
        // isActive.
        be.refreshWorking();
        // Once a second: links whose block is gone are dropped and the mounted thruster counts
        // refreshed.
        if (level.getGameTime() % 20L == 0L) {
            be.pruneMissingLinks();
            be.weldedEngines.pruneDestroyedLinks();
            be.refreshMountedThrusterCount();
        }
        // Stops outputs once power or the switch is lost; stopOutputs returns at once when nothing
        // is running.
        if (!be.isActive()) {
            be.stopOutputs();
        }
        // The configuration is published under the write scope, so a physics step (read scope)
        // never sees it half written.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            be.navigation.observeMain(System.nanoTime(), false);
            be.publishNavigationConfiguration();
        }
        // Physics steps only mark the sync; sending here, at most every 10 ticks, keeps packets
        // off the physics thread and limits their rate.
        if (be.clientSyncPending && level.getGameTime() % 10L == 0L) {
            be.clientSyncPending = false;
            be.sendData();
        }
        // The broadcaster only runs with a ServerLevel; the guard above already left on the
        // client.
        if (level instanceof ServerLevel serverLevel) {
            be.afnBroadcaster.tick(serverLevel, System.nanoTime());
        }
        // Last, so it sees the link lists and configuration as this tick left them.
        be.tickFixedWingPage(level.getGameTime());
    }

    protected boolean hasWorkPower() {
        // A computer that needs no stress input counts as always powered; otherwise it needs a
        // nonzero speed and an unstressed network.
        if (!requiresStressInput()) return true;
        return Math.abs(getSpeed()) > 0f && !isOverStressed();
    }

    /** Working and powered: only then are thrusters and flaps driven. */
    private boolean isActive() {
        return working && hasWorkPower();
    }

    @Override
    public float calculateStressApplied() {
        // Nothing is asked of the network when no stress input is required, or while the
        // theoretical speed is zero (which would divide by zero).
        if (!requiresStressInput()) return 0f;
        double speed = Math.abs(getTheoreticalSpeed());
        if (speed <= 0.0) return 0f;
        return (float) (FLAT_STRESS / speed);
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        // The stress impact depends on speed, so a speed change refreshes the requirement.
        refreshStressRequirement();
    }

    private void refreshWorking() {
        // XOR: default on with the switch high gives off; default off with the switch high gives
        // on.
        boolean next = workingDefaultEnabled != masterSwitchSignalHigh;
        if (next != working) {
            working = next;
            // Outputs stop before the change is saved and synced, so no thruster keeps its last
            // force.
            if (!working) stopOutputs();
            setChanged();
            sendData();
        }
    }

    private void pruneMissingLinks() {
        if (level == null) return;
        // Each list is walked over a copy and pruned from the live list, so a concurrent reader
        // never sees a half-edited list.
        boolean changed = false;
        for (ThrusterEntry entry : List.copyOf(linkedThrusters)) {
            BlockEntity be = level.getBlockEntity(worldPosition.offset(entry.relativePos()));
            // Either thruster kind keeps the link; any other block entity, or none, drops it.
            if (!(be instanceof SmartVectorThrusterBlockEntity) && !(be instanceof IFCCThruster)) {
                changed |= linkedThrusters.remove(entry);
            }
        }
        for (ControllerEntry entry : List.copyOf(linkedControllers)) {
            if (!(level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof WrenchContributor)) {
                changed |= linkedControllers.remove(entry);
            }
        }
        for (MountEntry entry : List.copyOf(linkedMountEntries)) {
            if (!(level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IFCCSwivelMount)) {
                changed |= linkedMountEntries.remove(entry);
            }
        }
        for (FlapBearingEntry entry : List.copyOf(linkedFlapBearingEntries)) {
            if (!(level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IFCCFlapBearing)) {
                changed |= linkedFlapBearingEntries.remove(entry);
            }
        }
        // One linksChanged for the whole pass, whatever was dropped.
        if (changed) linksChanged();
    }

    private void refreshMountedThrusterCount() {
        // Recounts the thrusters on linked mounts and tells each smart vector thruster linked to
        // its mount which mount index it has and whether the mount is assembled.
        if (level == null) return;
        int total = 0;
        int active = 0;
        for (MountEntry entry : linkedMountEntries) {
            if (!(level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IFCCSwivelMount mount)) continue;
            for (BlockPos thrusterPos : mount.getFCCMountedThrusters()) {
                total++;
                BlockEntity thruster = mount.getFCCMountedThrusterBlockEntity(thrusterPos);
                BlockPos mountPos = worldPosition.offset(entry.relativePos());
                // Only a smart vector thruster whose stored link offset points back at this mount
                // gets the runtime state.
                if (thruster instanceof SmartVectorThrusterBlockEntity svt
                        && svt.isLinkedToSwivelMountOffset(mountPos.subtract(thrusterPos))) {
                    svt.setLinkedSwivelMountRuntimeState(getMountIndex(mountPos), mount.isFCCMountAssembled());
                }
                // An IFCC thruster counts when it reports itself active; a smart vector thruster
                // when it is on and has propellant.
                if (thruster instanceof IFCCThruster t ? t.isFCCActive()
                        : thruster instanceof SmartVectorThrusterBlockEntity svt && svt.active && svt.hasPropellantForThrust()) {
                    active++;
                }
            }
        }
        // Both counts are written at the end, so the menu never reads a total from one pass with
        // an active count from another.
        mountedThrusterCount = total;
        activeMountedThrusterCount = active;
    }

    // ---------------------------------------------------------------- links

    private String descriptionAt(BlockPos pos) {
        // The block's translation key at pos, or empty without a level.
        return level == null ? "" : level.getBlockState(pos).getBlock().getDescriptionId();
    }

    private BlockPos relative(BlockPos pos) {
        // Links are stored relative to the computer, so they stay valid when the whole structure
        // moves.
        return pos.subtract(worldPosition);
    }

    private void linksChanged() {
        // Any link change resets the allocator (its remembered columns no longer match), saves,
        // and syncs the client.
        allocator.reset();
        setChanged();
        sendData();
    }

    public void addThruster(BlockPos pos, Direction nozzleDir, float maxThrust, float halfAngleDeg,
                            float[] thrustCenterOffset) {
        // A thruster linked again replaces its old entry rather than adding a second one; the new
        // entry goes to the end, so the indices after its old place move down by one.
        BlockPos rel = relative(pos);
        linkedThrusters.removeIf(entry -> entry.relativePos().equals(rel));
        linkedThrusters.add(new ThrusterEntry(rel, nozzleDir, maxThrust, halfAngleDeg,
                thrustCenterOffset, descriptionAt(pos)));
        linksChanged();
    }

    public boolean hasLinkedThrusterAt(BlockPos pos) {
        // getThrusterIndex is 1-based, with 0 for no link, hence the comparison with 0.
        return getThrusterIndex(pos) > 0;
    }

    public int getThrusterIndex(BlockPos pos) {
        // Returns 1 + the list position, or 0 when absent: the third entry gives 3.
        BlockPos rel = relative(pos);
        for (int i = 0; i < linkedThrusters.size(); i++) {
            if (linkedThrusters.get(i).relativePos().equals(rel)) return i + 1;
        }
        return 0;
    }

    public void removeThrusterAt(BlockPos pos) {
        BlockPos rel = relative(pos);
        // Under the physics step's monitor, so no step that still lists the thruster drives it again.
        synchronized (navigation) {
            if (linkedThrusters.removeIf(entry -> entry.relativePos().equals(rel))) {
                // Ending the link stops the thruster (no force, control off, throttle 0), unless it
                // is now linked to another computer.
                BlockEntity be = level == null || level.isClientSide ? null : level.getBlockEntity(pos);
                // The thruster is asked which computer it is linked to now, so a thruster already
                // taken by another computer is not stopped.
                BlockPos owner = be instanceof SmartVectorThrusterBlockEntity svt ? svt.getLinkedComputerPos()
                        : be instanceof IFCCThruster thruster ? thruster.getFCCLinkedComputerPos() : null;
                if (owner == null || owner.equals(worldPosition)) WeldedEngineLinks.stop(be);
                linksChanged();
            }
        }
    }

    public void clearThrusters() {
        // Under the same monitor as removeThrusterAt, so no physics step drives a thruster
        // mid-clear.
        synchronized (navigation) {
            // The thrusters are stopped and told to forget this computer only on the server; the
            // client just drops its list.
            if (level != null && !level.isClientSide) {
                for (ThrusterEntry entry : List.copyOf(linkedThrusters)) {
                    BlockPos pos = worldPosition.offset(entry.relativePos());
                    BlockEntity be = level.getBlockEntity(pos);
                    WeldedEngineLinks.stop(be);
                    if (be instanceof SmartVectorThrusterBlockEntity svt) {
                        svt.clearLinkedComputer();
                    } else if (be instanceof IFCCThruster thruster) {
                        thruster.clearFCCLinked();
                    }
                }
            }
            // Cleared after the loop, which walks a copy.
            linkedThrusters.clear();
            linksChanged();
        }
    }

    private void replaceThruster(BlockPos pos, java.util.function.UnaryOperator<ThrusterEntry> change) {
        // A position not linked here is ignored.
        int index = getThrusterIndex(pos) - 1;
        if (index < 0) return;
        linkedThrusters.set(index, change.apply(linkedThrusters.get(index)));
        // The allocator is reset, but no sync is sent; these updates come from the thrusters
        // themselves.
        allocator.reset();
        setChanged();
    }

    public void updateThrusterGeometry(BlockPos pos, Direction nozzleDir, float[] thrustCenterOffset) {
        // Keeps the limit and the half angle and swaps in the new facing and thrust centre offset.
        replaceThruster(pos, entry -> new ThrusterEntry(entry.relativePos(), nozzleDir, entry.maxThrust(),
                entry.halfAngleDeg(), thrustCenterOffset, entry.blockDescriptionId()));
    }

    public void updateThrusterMaxThrust(BlockPos pos, float maxThrust) {
        // Keeps everything but the maximum thrust.
        replaceThruster(pos, entry -> new ThrusterEntry(entry.relativePos(), entry.nozzleDir(), maxThrust,
                entry.halfAngleDeg(), entry.thrustCenterOffset(), entry.blockDescriptionId()));
    }

    public void updateThrusterHalfAngle(BlockPos pos, float halfAngleDeg) {
        // Keeps everything but the half angle.
        replaceThruster(pos, entry -> new ThrusterEntry(entry.relativePos(), entry.nozzleDir(), entry.maxThrust(),
                halfAngleDeg, entry.thrustCenterOffset(), entry.blockDescriptionId()));
    }

    public void addController(BlockPos pos) {
        // Unlike thrusters, an already linked controller is left as is, so its link index stays
        // the same.
        BlockPos rel = relative(pos);
        if (hasLinkedControllerAt(pos)) return;
        linkedControllers.add(new ControllerEntry(rel, descriptionAt(pos)));
        linksChanged();
    }

    public boolean hasLinkedControllerAt(BlockPos pos) {
        return getControllerIndex(pos) > 0;
    }

    /**
     * The 1-based index is also the controller's navigation link index, the key of frame.views().
     */
    public int getControllerIndex(BlockPos pos) {
        BlockPos rel = relative(pos);
        for (int i = 0; i < linkedControllers.size(); i++) {
            if (linkedControllers.get(i).relativePos().equals(rel)) return i + 1;
        }
        return 0;
    }

    public void removeControllerAt(BlockPos pos) {
        BlockPos rel = relative(pos);
        // Only an actual removal resets and syncs.
        if (linkedControllers.removeIf(entry -> entry.relativePos().equals(rel))) linksChanged();
    }

    public void clearControllers() {
        // A controller is told to forget the link only if it still points at this computer, so one
        // relinked elsewhere keeps its new link.
        if (level != null && !level.isClientSide) {
            for (ControllerEntry entry : List.copyOf(linkedControllers)) {
                if (level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof WrenchContributor contributor
                        && contributor.isLinkedTo(worldPosition)) {
                    contributor.clearLinkedComputer();
                }
            }
        }
        linkedControllers.clear();
        linksChanged();
    }

    public List<ControllerEntry> getLinkedControllerEntriesSnapshot() {
        // A copy, so callers cannot edit the live list.
        return List.copyOf(linkedControllers);
    }

    public void addMount(BlockPos pos) {
        // A mount already linked is left in place.
        if (hasLinkedMountAt(pos)) return;
        linkedMountEntries.add(new MountEntry(relative(pos), descriptionAt(pos)));
        linksChanged();
    }

    @Override
    public boolean hasLinkedMountAt(BlockPos pos) {
        return getMountIndex(pos) > 0;
    }

    @Override
    public int getMountIndex(BlockPos pos) {
        // 1-based, 0 when absent; the value is what mounted smart vector thrusters receive as
        // their mount index.
        BlockPos rel = relative(pos);
        for (int i = 0; i < linkedMountEntries.size(); i++) {
            if (linkedMountEntries.get(i).relativePos().equals(rel)) return i + 1;
        }
        return 0;
    }

    @Override
    public void removeMountAt(BlockPos pos) {
        BlockPos rel = relative(pos);
        // Only an actual removal resets and syncs.
        if (linkedMountEntries.removeIf(entry -> entry.relativePos().equals(rel))) linksChanged();
    }

    public void clearMounts() {
        if (level != null && !level.isClientSide) {
            for (MountEntry entry : List.copyOf(linkedMountEntries)) {
                // Each mount still present is told to drop its link; the list is then cleared on
                // both sides.
                if (level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IFCCSwivelMount mount) {
                    mount.clearFCCMountLinked();
                }
            }
        }
        linkedMountEntries.clear();
        linksChanged();
    }

    public void addFlapBearing(BlockPos pos) {
        // A bearing already linked is left in place.
        if (hasLinkedFlapBearingAt(pos)) return;
        linkedFlapBearingEntries.add(new FlapBearingEntry(relative(pos), descriptionAt(pos)));
        linksChanged();
    }

    @Override
    public boolean hasLinkedFlapBearingAt(BlockPos pos) {
        return getFlapBearingIndex(pos) > 0;
    }

    @Override
    public int getFlapBearingIndex(BlockPos pos) {
        // 1-based, 0 when absent.
        BlockPos rel = relative(pos);
        for (int i = 0; i < linkedFlapBearingEntries.size(); i++) {
            if (linkedFlapBearingEntries.get(i).relativePos().equals(rel)) return i + 1;
        }
        return 0;
    }

    @Override
    public void removeFlapBearingAt(BlockPos pos) {
        BlockPos rel = relative(pos);
        // Only an actual removal resets and syncs.
        if (linkedFlapBearingEntries.removeIf(entry -> entry.relativePos().equals(rel))) linksChanged();
    }

    /** The bearing is no longer commanded by this computer; it keeps its link. */
    @Override
    public void forgetFlapBearingCommand(BlockPos bearingPos) {
        // Only the control flag is cleared; the link entry stays in the list.
        if (level != null && level.getBlockEntity(bearingPos) instanceof IFCCFlapBearing bearing) {
            bearing.setFCCFlapControlActive(false);
        }
    }

    public void clearFlapBearings() {
        if (level != null && !level.isClientSide) {
            for (FlapBearingEntry entry : List.copyOf(linkedFlapBearingEntries)) {
                // Control is released before the link is cleared, so the bearing is not left
                // holding a target from a computer it no longer knows.
                if (level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IFCCFlapBearing bearing) {
                    bearing.setFCCFlapControlActive(false);
                    bearing.clearFCCFlapBearingLinked();
                }
            }
        }
        linkedFlapBearingEntries.clear();
        linksChanged();
    }

    public List<FlapBearingEntry> getFlapBearingEntriesForDisplay() {
        // A copy for the menu.
        return List.copyOf(linkedFlapBearingEntries);
    }

    @Nullable
    public IFCCFlapBearing getFlapBearingForDisplay(BlockPos bearingPos) {
        // Null without a level or when the block is no flap bearing.
        return level != null && level.getBlockEntity(bearingPos) instanceof IFCCFlapBearing bearing ? bearing : null;
    }

    public int getLinkedFlapBearingCountForDisplay() {
        return linkedFlapBearingEntries.size();
    }

    public int getLinkedFlapSurfaceCountForDisplay() {
        // Sums the surfaces of supported bearings only.
        int total = 0;
        for (FlapBearingEntry entry : linkedFlapBearingEntries) {
            IFCCFlapBearing bearing = getFlapBearingForDisplay(worldPosition.offset(entry.relativePos()));
            if (bearing != null && bearing.isFCCFlapBearingSupported()) total += bearing.getFCCFlapSurfaceCount();
        }
        return total;
    }

    public int getPassiveSailCountForDisplay() {
        // The count from the last physics step.
        return passiveSailCount;
    }

    /** Sail settings changed: cached estimates that used them are no longer valid. */
    public void invalidateIntegratedSailEstimate() {
        // The allocator holds sail samples and the revision keys the trim, so both are dropped.
        allocator.reset();
        fixedWingRevision++;
    }

    // ---------------------------------------------------------------- display figures

    public int getLinkedEngineCountForDisplay() {
        // Linked thrusters plus the welded engines the weld links hold.
        return linkedThrusters.size() + weldedEngines.size();
    }

    public int getThrusterActiveBitsForDisplay() {
        // Read as one volatile int, so the bits belong to one gather.
        return thrusterActiveBits;
    }

    public int getLinkedMountCountForDisplay() {
        return linkedMountEntries.size();
    }

    public int getMountedThrusterCountForDisplay() {
        return mountedThrusterCount;
    }

    public int getActiveMountedThrusterCountForDisplay() {
        return activeMountedThrusterCount;
    }

    public long getCtrlDataAt(int index) {
        // The array reference is read once, so the bounds check and the read use the same frame;
        // an index outside it reads 0.
        long[] data = ctrlData;
        return index >= 0 && index < data.length ? data[index] : 0L;
    }

    @Nullable
    public AllocationResult getLastResult() {
        // Null while outputs are stopped.
        return lastResult;
    }

    // ---------------------------------------------------------------- settings

    public void setMode(int mode) {
        // Any value but MODE_DEBUG means work mode; only a real change resets the allocator and
        // stops outputs.
        int next = mode == MODE_DEBUG ? MODE_DEBUG : MODE_WORK;
        if (next != this.mode) {
            this.mode = next;
            allocator.reset();
            stopOutputs();
        }
    }

    /** The menu's switch sets the default; a high master switch signal inverts it. */
    public void setWorking(boolean working) {
        // Sets the default, then derives working again from the switch, without saving or syncing;
        // stopping outputs is done here right away.
        workingDefaultEnabled = working;
        this.working = workingDefaultEnabled != masterSwitchSignalHigh;
        if (!this.working) stopOutputs();
    }

    public boolean isWorkingDefaultEnabled() {
        return workingDefaultEnabled;
    }

    @Override
    public boolean isSonicBoomEnabled() {
        return sonicBoomEnabled;
    }

    @Override
    public double getSonicBoomSpeedThreshold() {
        return sonicBoomSpeedThreshold;
    }

    @Override
    public double getSonicBoomVolumeMultiplier() {
        return sonicBoomVolumeMultiplier;
    }

    @Override
    public void setSonicBoomSettings(boolean enabled, double speedThreshold, double volumeMultiplier) {
        // Both figures pass the holder's sanitizers before they are stored.
        sonicBoomEnabled = enabled;
        sonicBoomSpeedThreshold = SonicBoomSettingsHolder.sanitizeSpeedThreshold(speedThreshold);
        sonicBoomVolumeMultiplier = SonicBoomSettingsHolder.sanitizeVolumeMultiplier(volumeMultiplier);
    }

    public int getSolverIterations() {
        return solverIterations;
    }

    public void setSolverIterations(int iterations) {
        // Normalized to the iteration counts FccSolverIterations accepts.
        solverIterations = FccSolverIterations.normalize(iterations);
    }

    public AllocationPriority getAllocationPriority() {
        return allocationPriority;
    }

    public void setAllocationPriority(AllocationPriority priority) {
        // Null falls back to BALANCED; the allocator is reset either way.
        allocationPriority = priority == null ? AllocationPriority.BALANCED : priority;
        allocator.reset();
    }

    public FccAirframeMode getAirframeMode() {
        return airframeMode;
    }

    public void setAirframeMode(FccAirframeMode mode) {
        // Under the physics monitor, so a step never runs with the new mode and the old flap
        // history.
        synchronized (navigation) {
            airframeMode = mode == null ? FccAirframeMode.GENERAL : mode;
            // Called even when the mode is unchanged.
            resetFixedWing();
        }
    }

    public FixedWingAxialDemand getFixedWingAxialDemand() {
        return fixedWingAxialDemand;
    }

    public void setFixedWingAxialDemand(boolean braking, int centi) {
        // An invalid value is ignored, leaving both halves as they were.
        if (!FixedWingAxialDemand.valid(centi)) return;
        // Braking replaces the braking half, anything else the acceleration half.
        fixedWingAxialDemand = braking
                ? new FixedWingAxialDemand(fixedWingAxialDemand.accelerationCenti(), centi)
                : new FixedWingAxialDemand(centi, fixedWingAxialDemand.brakingCenti());
    }

    /** The latest demand evidence; polling it keeps the probe running on the server tick. */
    public FixedWingDemandResponse.Snapshot getFixedWingDemandEvidence() {
        // The poll tick keeps tickFixedWingPage running the probe for the next 20 ticks.
        if (level != null) demandEvidencePolled = level.getGameTime();
        return demandEvidence;
    }

    public FixedWingFlightHeights getFixedWingFlightHeights() {
        return fixedWingFlightHeights;
    }

    public void setFixedWingFlightHeight(boolean takeoff, int meters) {
        // An invalid height is ignored; a valid one replaces its half and the pair is sanitized
        // together.
        if (!FixedWingFlightHeights.valid(meters)) return;
        fixedWingFlightHeights = takeoff
                ? FixedWingFlightHeights.sanitized(meters, fixedWingFlightHeights.approach())
                : FixedWingFlightHeights.sanitized(fixedWingFlightHeights.takeoff(), meters);
    }

    public int getFixedWingCruiseHeight() {
        return fixedWingCruiseHeight;
    }

    public void setFixedWingCruiseHeight(int height) {
        // Invalid heights are ignored.
        if (FixedWingCruise.validHeight(height)) fixedWingCruiseHeight = height;
    }

    public int getFixedWingGlideDegrees() {
        return fixedWingGlide.degrees();
    }

    public void setFixedWingGlideDegrees(int degrees) {
        // Invalid angles are ignored.
        if (FixedWingGlideAngle.valid(degrees)) fixedWingGlide = new FixedWingGlideAngle(degrees);
    }

    public int getFixedWingLandingPitchDegrees() {
        return fixedWingLandingPitch.degrees();
    }

    public void setFixedWingLandingPitchDegrees(int degrees) {
        // Invalid pitches are ignored.
        if (FixedWingLandingPitch.valid(degrees)) fixedWingLandingPitch = new FixedWingLandingPitch(degrees);
    }

    public int getFixedWingStabilizationDistance() {
        return fixedWingStabilization.meters();
    }

    public void setFixedWingStabilizationDistance(int meters) {
        // Invalid distances are ignored.
        if (FixedWingApproachDistance.valid(meters)) fixedWingStabilization = new FixedWingApproachDistance(meters);
    }

    public int getFixedWingClimbDegrees() {
        return fixedWingClimbDegrees;
    }

    public void setFixedWingClimbDegrees(int degrees) {
        // Clamped to 0..60: 75 becomes 60 and -5 becomes 0.
        fixedWingClimbDegrees = Math.max(0, Math.min(60, degrees));
    }

    /**
     * Null outside FIXED_WING. Otherwise the stored settings around the page's estimate, as the
     * creative computer builds its own from its config, with a linked mouse flight controller's
     * execution budget.
     */
    @Override
    @Nullable
    public FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        // Only FIXED_WING computers hand fixed-wing settings to navigation.
        if (airframeMode != FccAirframeMode.FIXED_WING) return null;
        // One read of the volatile page, so all figures below come from the same estimate.
        FixedWingPagePerformance page = fixedWingPage;
        // The bank the page's turn estimate holds without losing speed; 45 degrees (as the creative
        // computer flies) until it has one.
        FixedWingGuidance.Settings settings = new FixedWingGuidance.Settings(page.performance(), 9.81,
                page.turn().status() == FixedWingTurnReference.Status.READY ? page.turn().bankDegrees() : 45.0,
                fixedWingClimbDegrees, fixedWingFlightHeights.takeoff(), fixedWingFlightHeights.approach(),
                fixedWingGlide.degrees(), fixedWingStabilization.meters())
                .withLandingPitchDegrees(fixedWingLandingPitch.degrees())
                .withDemand(fixedWingAxialDemand)
                .withStopping(page.stopping());
        // The first linked mouse flight controller found sets the execution budget; later ones are
        // not consulted.
        for (ControllerEntry entry : linkedControllers) {
            if (level != null && level.getBlockEntity(worldPosition.offset(entry.relativePos()))
                    instanceof MouseFlightControllerBlockEntity mouse) {
                return settings.withExecution(mouse.getFixedWingExecutionBudget());
            }
        }
        return settings;
    }

    // ---------------------------------------------------------------- fixed-wing page

    public long getFixedWingPreviewTick() {
        // The page tags its requests with this tick; without a level it gets 0.
        return level == null ? 0L : level.getGameTime();
    }

    /** The next server tick estimates the page figures for this tick. */
    public void requestFixedWingMinimumEstimate(long tick) {
        // Max, so an older request never lowers a newer one still pending.
        fixedWingPageRequest = Math.max(fixedWingPageRequest, tick);
    }

    /** The page performance estimated at or after the requested tick; null while still pending. */
    @Nullable
    public FixedWingPagePerformance getFixedWingPagePerformance(long tick) {
        // Null until the page figures are at least as new as the tick asked for.
        return fixedWingPageTick >= tick ? fixedWingPage : null;
    }

    public long requestFixedWingCruisePreview() {
        // Drops any solve in flight and any published result, so the new request starts clean.
        cruiseSolve = null;
        cruiseResult = null;
        // Each call opens the next id (1, 2, 3, …); only the latest is open.
        activeCruisePreviewRequest = ++cruisePreviewRequestId;
        return activeCruisePreviewRequest;
    }

    public void cancelFixedWingCruisePreview(long requestId) {
        // Cancelling an older id leaves the current request open.
        if (requestId == activeCruisePreviewRequest) activeCruisePreviewRequest = -1L;
    }

    /** Null until the server tick has published the current request's estimate for this height. */
    @Nullable
    public FixedWingCruise.Estimate getFixedWingCruisePageResult(long requestId, int height) {
        // Null for a stale id, before a result, or when the result was solved for another height.
        return requestId == activeCruisePreviewRequest && cruiseResult != null && cruiseResult.height() == height
                ? cruiseResult : null;
    }

    /**
     * Answers what the page asked for: the performance figures for a requested tick, the open
     * cruise request, and the axial demand evidence while the page polls it. An estimate that
     * cannot be made answers with its estimator's own unavailable status.
     */
    private void tickFixedWingPage(long now) {
        // The flaps fly on the page's estimate, kept at most a second old in FIXED_WING.
        if (airframeMode == FccAirframeMode.FIXED_WING && fixedWingPageTick < now - 20L) {
            // Older than 20 ticks in FIXED_WING: the page asks itself for fresh figures.
            requestFixedWingMinimumEstimate(now);
        }
        // There is an unanswered request.
        if (fixedWingPageRequest > fixedWingPageTick) {
            FixedWingPagePerformance answer;
            try {
                ServerSubLevel body = fixedWingBody();
                // Lift 0: the air is taken where the body is now.
                FixedWingInputs in = fixedWingInputs(body, 0.0);
                // Null while the thrust snapshot is pending, so the request stays open and is
                // tried again next tick.
                answer = thrustPending(in) ? null : pagePerformance(body, in, now);
            } catch (Exception unavailable) {
                // Any failure, such as the computer not sitting on a body, publishes the
                // unavailable figures and closes the request.
                answer = FixedWingPagePerformance.unavailable();
            }
            // Only a real answer moves the tick forward; a pending null leaves the request open.
            if (answer != null) {
                fixedWingPage = answer;
                fixedWingPageTick = now;
            }
        }
        // The cruise preview runs while a request is open and nothing is published for it.
        if (activeCruisePreviewRequest >= 0 && cruiseResult == null) {
            try {
                tickCruise(fixedWingBody(), now);
            } catch (Exception unavailable) {
                // A failure publishes an unavailable estimate at the stored height, which closes
                // the request.
                cruiseResult = FixedWingCruise.Estimate.unavailable(fixedWingCruiseHeight);
            }
        }
        // The probe runs only while the page has polled within the last 20 ticks.
        if (now - demandEvidencePolled < 20L) {
            try {
                ServerSubLevel body = fixedWingBody();
                Actuators actuators = gatherActuators(body);
                Vector3d forward = fixedWingForward();
                // The torque target is the one the last work step published.
                double[] torque = doubles(workTargetTX, workTargetTY, workTargetTZ);
                // Time in seconds at 20 ticks a second: tick 200 is 10 s.
                FixedWingDemandProbe.Result model = demandProbe.query(FlightPhysicsController.getMass(body), forward,
                        doubles(workTargetFX, workTargetFY, workTargetFZ), torque, fixedWingAxialDemand, now * 0.05,
                        call -> {
                            // Between the probe's refreshes it keeps its retained candidate.
                            if (!call.optimize()) return new FixedWingDemandProbe.Trial(call.previous(),
                                    call.previous().allocation());
                            // Each probe trial solves along the forward axis for the probe's net
                            // force and the fixed torque.
                            AllocationResult result = TorquePriorityAllocation.solveAxial(actuators.samples,
                                    actuators.arms, actuators.directions, actuators.limits, actuators.halfAngles,
                                    call.netForce(), torque, call.previous() == null ? null : call.previous().allocation(),
                                    solverIterations, forward, null);
                            return new FixedWingDemandProbe.Trial(new TorquePriorityAllocation.ControlledResult(
                                    result, new double[0], new double[0][]), result);
                        });
                // The probe's model is budgeted against the stored axial demand.
                demandEvidence = demandResponse.budget(fixedWingAxialDemand, model, 0.0);
            } catch (Exception unavailable) {
                demandEvidence = FixedWingDemandResponse.Snapshot.UNAVAILABLE;
            }
        }
    }

    /** The working computer's thrust is between frames (or republished): wait for the next one. */
    private boolean thrustPending(FixedWingInputs in) {
        // The bridge is enabled but the thrust is between frames: the estimate waits for the next
        // commit rather than using no thrust.
        return !in.thrust().available() && navigation.configuration().enabled();
    }

    private ServerSubLevel fixedWingBody() throws Exception {
        // The fixed-wing estimators need the body the computer is on; without one they fail with
        // this reason.
        if (AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this) instanceof ServerSubLevel body) return body;
        throw new IllegalStateException("computer_not_on_a_body");
    }

    /**
     * The page's figures around its trim reference: revalidated (in flight, at the last step's
     * reference speed) while the inputs it was solved for hold, solved afresh otherwise; a fresh
     * solve logs its input under fccdebug.
     */
    private FixedWingPagePerformance pagePerformance(ServerSubLevel body, FixedWingInputs in, long now) {
        CreativeNavigationBridge.Configuration config = navigation.configuration();
        List<String> effectors = new ArrayList<>();
        // The linked thrusters and bearings are part of the key, so linking or unlinking one
        // forces a fresh trim.
        for (ThrusterEntry entry : List.copyOf(linkedThrusters)) effectors.add(entry.relativePos().toShortString());
        for (FlapBearingEntry entry : List.copyOf(linkedFlapBearingEntries)) {
            effectors.add(entry.relativePos().toShortString());
        }
        // The key also holds the sail configuration revision, the topology epoch, the bridge
        // revision, mass, gravity and forward axis; any change in them forces a fresh trim.
        FixedWingTrimReference.Key key = new FixedWingTrimReference.Key(fixedWingRevision,
                IntegratedSailBlockEntity.configurationRevision(), config.topology().topologyEpoch(), config.revision(),
                in.mass(), in.gravity(), in.forward(), effectors);
        // The trim's "mass" is the lift it must find, the weight, as FixedWingLevelTrim passes it.
        double weight = in.mass() * in.gravity();
        // Revalidation is tried only when there is a trim; it returns null when the key or the
        // flight state no longer allows reuse.
        FixedWingTrimReference trim = trimReference == null ? null : trimReference.revalidateForFlight(key, now,
                in.wings(), in.ranges(), in.flaps(), weight, in.passive(), flightReferenceSpeed, airborneRecovery);
        // A fresh solve first logs its inputs through FixedWingDiagnostics so the trim can be
        // replayed.
        if (trim == null) {
            FixedWingDiagnostics.trimInput(diagnosticContext(body), now, in.wings(), in.forward(), in.center(),
                    in.mass(), weight, in.flapInput(), in.passive());
            trim = new FixedWingTrimReference(FixedWingPerformance.solve(in.wings(), in.ranges(),
                    in.flaps(), in.forward(), weight, in.passive()), key, now);
        }
        // Kept for the next tick's revalidation, whether reused or fresh.
        trimReference = trim;
        FixedWingPerformance.Estimate performance = trim.solution().estimate();
        // The maneuver model works at the trim's rotation speed vr, with the sail slots and the
        // engines' roll acceleration added.
        FixedWingManeuverModel.Estimate maneuver = FixedWingManeuverModel.estimate(in.wings(), in.ranges(),
                in.flaps(), in.forward(), in.inertia(), in.mass(), in.gravity(), performance.vr(), in.passive())
                .withAerodynamicSlots(in.sailSlots())
                .withEngineRollAcceleration(FixedWingRollAuthority.solve(in.wings(), in.ranges(), in.flaps(),
                        in.passive(), in.forward(), in.inertia(), performance.vr(), weight, in.mass(), in.thrust(),
                        in.sailSlots(), in.drag(), List.of()).acceleration());
        // Stopping distance uses the stored braking demand; the turn reference is estimated at a
        // 45 degree bank.
        return new FixedWingPagePerformance(performance,
                FixedWingStoppingDistance.estimate(performance, in.thrust(), in.wings(), in.ranges(), in.flaps(),
                        in.forward(), in.mass(), in.passive(), fixedWingAxialDemand.braking()),
                FixedWingTurnReference.estimate(performance, maneuver, in.thrust(), in.forward(), 45.0));
    }

    /**
     * Solves the cruise bands off the server thread from inputs frozen at the stored height, then
     * publishes them once they reverify against the current inputs and live thrust; a stale or
     * failed solve starts again.
     */
    private void tickCruise(ServerSubLevel body, long now) throws Exception {
        // A solve still running is left alone; this tick has nothing to publish.
        if (cruiseSolve != null && !cruiseSolve.isDone()) return;
        // The height is read once, so the solve and the later reverify use the same one.
        int height = fixedWingCruiseHeight;
        Vector3d at = AttitudeTargetUtil.localToWorld(body, vector(worldPosition.getCenter()));
        // Lift is the climb from here to the cruise height: at y = 80 with height 200 the air is
        // taken 120 m higher.
        FixedWingInputs in = fixedWingInputs(body, height - at.y);
        double weight = in.mass() * in.gravity();
        double drag = in.drag();
        CreativeNavigationBridge.Configuration config = navigation.configuration();
        // With no solve yet there is nothing to judge, so it counts as DISCARD and a solve starts.
        FixedWingCruise.Publication publication = cruiseSolve == null ? FixedWingCruise.Publication.DISCARD
                : FixedWingCruise.publication(cruiseSampleTick, now, cruiseSampleTopology, cruiseSampleRevision,
                config.topology().topologyEpoch(), config.revision(), in.thrust(), System.nanoTime());
        // A discarded or missing solve is replaced by a new one, unless the thrust is still
        // pending.
        if (publication == FixedWingCruise.Publication.DISCARD) {
            if (thrustPending(in)) return;
            // Pressure at the cruise height above the computer's current x and z.
            double pressure = DimensionPhysicsData.getAirPressure(level, new Vector3d(at.x, height, at.z));
            // The solve runs on the common pool from values captured now; it reads no live block
            // state.
            cruiseSolve = CompletableFuture.supplyAsync(() -> FixedWingCruise.solve(height, pressure, in.wings(),
                    in.ranges(), in.flaps(), in.passive(), in.forward(), weight, in.mass(), in.thrust(),
                    in.sailSlots(), drag));
            // The sample values let the publication check see how stale the solve is when it
            // finishes.
            cruiseSampleTick = now;
            cruiseSampleTopology = config.topology().topologyEpoch();
            cruiseSampleRevision = config.revision();
            return;
        }
        // isDone was checked above, so join does not block the server tick.
        FixedWingCruise.Solution solution = cruiseSolve.join();
        // A non-READY estimate is published as it stands; a READY one only when the publication
        // asks to reverify and the check against the current inputs passes.
        if (solution.estimate().status() != FixedWingCruise.Status.READY
                || publication == FixedWingCruise.Publication.REVERIFY && FixedWingCruise.verify(solution, in.wings(),
                in.ranges(), in.flaps(), in.passive(), in.forward(), weight, in.mass(), in.thrust(), in.sailSlots(), drag)) {
            cruiseResult = solution.estimate();
        } else if (publication == FixedWingCruise.Publication.REVERIFY) {
            // A failed reverify drops the solve, so the next tick starts a fresh one through the
            // DISCARD path.
            cruiseSolve = null;
        }
    }

    private static double[] doubles(long x, long y, long z) {
        // Turns three raw-bit fields back into doubles.
        return new double[]{Double.longBitsToDouble(x), Double.longBitsToDouble(y), Double.longBitsToDouble(z)};
    }

    /**
     * What the fixed-wing estimators read, in body axes about the centre of mass: the forward
     * axis, the linked integrated sails as wings and their allocation slots, the linked flaps,
     * the body's native sails, mass, gravity, inertia, the linked thrust and the universal drag;
     * for the trim's debug line also the centre and the flaps' replayable input.
     */
    private record FixedWingInputs(Vector3d forward, List<FixedWingPerformance.Wing> wings,
                                   List<FixedWingPerformance.AngleRange> ranges,
                                   FixedWingPerformance.FlapModel flaps, FixedWingPerformance.PassiveModel passive,
                                   double mass, double gravity, Matrix3d inertia, NavigationThrustSnapshot thrust,
                                   Set<Integer> sailSlots, double drag, Vector3d center,
                                   FixedWingFlapSnapshot.Input flapInput) {
    }

    /** The inputs with the air (sail density, flap air) taken {@code lift} metres above where it is now. */
    private FixedWingInputs fixedWingInputs(ServerSubLevel subLevel, double lift) throws Exception {
        // The forward axis is zero without a forward reference; the estimators turn that into
        // unavailable.
        Vector3d forward = fixedWingForward();
        Actuators actuators = gatherActuators(subLevel);
        Vector3d center = FlightPhysicsController.getMassCenter(subLevel);
        double mass = FlightPhysicsController.getMass(subLevel);
        Vector3d gravity = FlightPhysicsController.getGravityWorld(subLevel, 9.81);
        List<FixedWingPerformance.Wing> wings = new ArrayList<>();
        Set<Integer> sailSlots = new HashSet<>();
        // Walks the columns; only integrated sail columns become wings, each with the column's
        // arm.
        for (int i = 0; i < actuators.slots.size(); i++) {
            int index = actuators.slots.get(i).linkedIndex();
            // Engine columns and a sail's repeated columns add no wing.
            if (!(actuators.entities.get(index) instanceof IntegratedSailBlockEntity sail)) continue;
            sailSlots.add(index);
            Object body = actuators.bodies.get(index);
            // The sail's lift axis is its FACING normal, mapped into the allocation frame below.
            net.minecraft.core.Vec3i up = sail.getBlockState().getValue(IntegratedSailBlock.FACING).getNormal();
            // Air density is taken at the sail's world height plus the lift, so a cruise estimate
            // sees the thinner air up there.
            wings.add(new FixedWingPerformance.Wing(new Vector3d(actuators.arms[i][0], actuators.arms[i][1],
                    actuators.arms[i][2]), actuators.direction(body, new double[]{up.getX(), up.getY(), up.getZ()}),
                    sail.tier(), IntegratedSailAerodynamics.density(
                    AttitudeTargetUtil.localToWorld(body, sail.center()).y + lift, level.getSeaLevel()), sail.getMode()));
        }
        // The bearings list is thrown away; only the effectors are needed.
        List<SymmetricSailFlapAllocation.Effector> effectors = flapEffectors(new ArrayList<>());
        List<FixedWingPerformance.AngleRange> ranges = new ArrayList<>();
        for (SymmetricSailFlapAllocation.Effector effector : effectors) {
            ranges.add(new FixedWingPerformance.AngleRange(effector.minAngleDeg(), effector.maxAngleDeg()));
        }
        // The flaps' air is taken at the computer, raised by the lift.
        Vector3d air = AttitudeTargetUtil.localToWorld(subLevel, vector(worldPosition.getCenter())).add(0.0, lift, 0.0);
        // A negative pressure reading is treated as 0.
        double pressure = Math.max(0.0, DimensionPhysicsData.getAirPressure(level, air));
        // One pressure for every flap, since the sampler ignores its coordinates.
        FixedWingFlapSnapshot.Capture flaps = FixedWingFlapSnapshot.captureDetailed(effectors, forward, center,
                IntegratedFlapEnvironment.capture((x, y, z) -> pressure, subLevel.logicalPose(), level.getSeaLevel(), lift));
        PassiveCreateSails.Capture natives = PassiveCreateSails.captureBody(subLevel, center, 0.05);
        // Without native sails the passive model is NONE; otherwise it is captured against the
        // body's weight.
        FixedWingPerformance.PassiveModel passive = natives.isEmpty() ? FixedWingPerformance.PassiveModel.NONE
                : FixedWingPassiveSnapshot.capture(natives.predictor(), forward, center, mass * gravity.length());
        // Gravity is passed as its magnitude; the thrust is the one navigation would read for the
        // current vehicle.
        return new FixedWingInputs(forward, wings, ranges, flaps.model(), passive, mass, gravity.length(),
                FlightPhysicsController.getInertiaTensor(subLevel), getNavigationThrustSnapshot(navigationVehicle),
                sailSlots, FlightPhysicsController.getUniversalDrag(subLevel, 0.0), center, flaps.input());
    }

    /**
     * The body's forward axis: that of its forward reference. Without one the axis is zero, which
     * every estimator answers as unavailable.
     */
    private Vector3d fixedWingForward() {
        NavigationForwardReferenceSnapshot reference = forwardReference();
        // No forward reference: the zero axis.
        if (reference == null) return new Vector3d();
        // A unit axis along the reference's facing, e.g. NORTH gives (0, 0, -1).
        net.minecraft.core.Vec3i step = reference.facing().direction().getNormal();
        return new Vector3d(step.getX(), step.getY(), step.getZ());
    }

    /**
     * The valid forward reference of the first linked controller that has one (a forward indicator
     * linked to it), or null.
     */
    private @Nullable NavigationForwardReferenceSnapshot forwardReference() {
        for (ControllerEntry entry : linkedControllers) {
            // Controllers are tried in link order; one whose reference is invalid is passed over.
            if (level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof NavigationForwardReferenceProvider provider) {
                NavigationForwardReferenceSnapshot reference = provider.navigationForwardReferenceSnapshot();
                if (reference.isValid()) return reference;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- navigation

    /**
     * A terminal counts only while the link holds both ways: the tool gun linked it here, its
     * chunk is loaded, it points back, and both blocks share a sublevel.
     */
    @Override
    public boolean hasReciprocalControllerAt(BlockPos position) {
        // Each check short-circuits: not linked here, not loaded, no terminal, not pointing back,
        // or on another sublevel all answer false.
        return level != null && hasLinkedControllerAt(position) && level.isLoaded(position)
                && level.getBlockEntity(position) instanceof NavigationTerminalBlockEntity terminal
                && terminal.isLinkedTo(worldPosition)
                && FlightControlToolGunItem.areSameSublevel(level, worldPosition, this, position, terminal);
    }

    /**
     * Publishes the linked controllers to the bridge, each at its link index. A terminal keeps its
     * index but is not listed; an entry that is no loaded navigation node is listed as unloaded,
     * of unknown kind, so no route runs past it. The bridge is enabled only while the computer
     * works in work mode; otherwise it revokes every lease. Server side, under the write scope.
     */
    private void publishNavigationConfiguration() {
        // Only the server publishes.
        if (level == null || level.isClientSide) return;
        long gameTime = level.getGameTime();
        // A copy, so the link indices below stay stable for the whole pass.
        List<ControllerEntry> controllers = List.copyOf(linkedControllers);
        List<NavigationControllerSnapshot> nodes = new ArrayList<>();
        Map<Long, NavigationTerminalBlockEntity> terminals = new HashMap<>();
        for (int i = 0; i < controllers.size(); i++) {
            BlockPos pos = worldPosition.offset(controllers.get(i).relativePos());
            // An unloaded position is treated as no block entity, so it is listed as an unknown
            // node.
            BlockEntity be = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
            // A terminal is not a node; it still uses up its link index, so the controllers after
            // it keep theirs.
            if (be instanceof NavigationTerminalBlockEntity terminal) {
                // Only a terminal that passes the reciprocal check is published as a terminal.
                if (hasReciprocalControllerAt(pos)) terminals.put(pos.asLong(), terminal);
                continue;
            }
            // The node's index is its 1-based link index, the same key workStep looks views up by.
            nodes.add(navigationNode(i + 1, pos, controllers.get(i).blockDescriptionId(), be, gameTime));
        }
        // A terminal replaced at the same position must not inherit the leases of the old one.
        if (!publishedTerminalEntities.equals(terminals)) {
            // Invalidation revokes the leases held through the old terminals before the new set is
            // stored.
            navigation.invalidate(System.nanoTime());
            publishedTerminalEntities = Map.copyOf(terminals);
        }
        // The forward reference's revision is published too; 0 when there is none.
        NavigationForwardReferenceSnapshot reference = forwardReference();
        long revision = navigation.configuration().revision();
        // The bridge is enabled only while the computer is active and in work mode.
        navigation.publish(isActive() && mode == MODE_WORK, nodes, terminals.keySet(),
                reference == null ? 0L : reference.revision(), System.nanoTime());
        // A new configuration revision means the last thrust snapshot describes another
        // configuration.
        if (revision != navigation.configuration().revision()) {
            navigationThrust = NavigationThrustSnapshot.unavailable("configuration_publication");
        }
    }

    private NavigationControllerSnapshot navigationNode(int index, BlockPos pos, String description,
                                                        @Nullable BlockEntity be, long gameTime) {
        // Any block that is no navigation node, no wrench contributor, or has no enabled port is
        // listed as unloaded and of unknown kind.
        if (!(be instanceof NavigationControllerNode node) || !(be instanceof WrenchContributor contributor)
                || !(NavigationCommandPort.enabledPort(be) instanceof NavigationCommandPort port)) {
            return new NavigationControllerSnapshot(index, pos, description, false, false, false,
                    NavigationControllerKind.UNKNOWN, new NavigationControllerSettings.Unknown("not_a_navigation_node"),
                    new NavigationControllerInputs.Unknown("not_a_navigation_node"), UNAVAILABLE_NODE,
                    NavigationControllerCapabilities.of(false), 0L);
        }
        // Settings and inputs are sampled at the given game time.
        NavigationControllerSettings settings = node.navigationSettingsSnapshot(gameTime);
        // A controller that is also a forward reference provider gets its reference refreshed and
        // folded into its settings.
        if (be instanceof NavigationForwardReferenceProvider provider) {
            settings = NavigationControllerSettings.withForwardReference(settings,
                    provider.refreshNavigationForwardReferenceSnapshot());
        }
        NavigationLocalAuthoritySnapshot authority = port.navigationLocalAuthoritySnapshot();
        // The node is marked loaded; linked and contributing are asked of the controller at this
        // moment.
        return new NavigationControllerSnapshot(index, pos, description, true,
                contributor.isLinkedTo(worldPosition), contributor.isContributing(),
                node.navigationControllerKind(), settings, node.navigationInputsSnapshot(gameTime),
                port.navigationNodeIncarnation(), port.navigationCapabilities(), authority.revision(), authority);
    }

    /** Whether it works is whether it is switched on and powered; its mode is reported as is. */
    @Override
    public NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos terminal, long gameTime) {
        // Republishes first, under the write scope, so the snapshot reflects the links as they are
        // now.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            publishNavigationConfiguration();
            CreativeNavigationBridge.Configuration config = navigation.configuration();
            // A terminal that fails the reciprocal check gets LINK_MISMATCH with the current
            // revision.
            if (!hasReciprocalControllerAt(terminal)) {
                return NavigationControlNetworkSnapshot.unavailable(
                        NavigationControlNetworkSnapshot.Status.LINK_MISMATCH, config.revision());
            }
            // Working is reported as isActive(), so an unpowered computer reports not working.
            return new NavigationControlNetworkSnapshot(NavigationControlNetworkSnapshot.Status.AVAILABLE,
                    level.dimension().location().toString(), worldPosition, isActive(), mode,
                    config.topology().topologyEpoch(), config.revision(), gameTime, config.controllers());
        }
    }

    @Override
    public NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot() {
        // The vehicle state from the last physics step.
        return navigationVehicle;
    }

    @Override
    public NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicle) {
        // The bridge decides whether the stored thrust still fits the given vehicle and
        // configuration; it reads as unavailable once the bridge is disabled or the computer
        // removed.
        CreativeNavigationBridge.Configuration config = navigation.configuration();
        return navigationThrust.forRead(vehicle, navigationVehicle, config.topology().topologyEpoch(),
                config.revision(), System.nanoTime(), config.enabled() && !isRemoved());
    }

    /**
     * Before a lease call: republish, then accept only a linked terminal of this dimension flying
     * the structure this computer is on, and let the bridge observe the main thread.
     */
    private boolean prepareLeaseCall(NavigationLeaseIdentity identity) {
        // Republishing first means the identity is checked against the links as they are now.
        publishNavigationConfiguration();
        // Refused when the identity is missing, the computer is gone or on the client, the
        // dimension differs, or the terminal is not reciprocally linked.
        if (identity == null || level == null || level.isClientSide || isRemoved()
                || !identity.dimensionId().equals(level.dimension().location().toString())
                || !hasReciprocalControllerAt(BlockPos.of(identity.terminalPosition()))) {
            return false;
        }
        try {
            // The terminal must fly the structure this computer is on; any failure to identify it
            // refuses the call.
            if (!identity.structureId().equals(PhysicsStructureIdentity.getUuid(
                    AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this)))) return false;
        } catch (Throwable unavailable) {
            return false;
        }
        // The call counts as main-thread activity for the bridge.
        navigation.observeMain(System.nanoTime(), false);
        return true;
    }

    @Override
    public NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(
            NavigationLeaseIdentity identity, long epoch, Set<NavigationControlDomain> domains, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        // Under the write scope so the acquired commands cannot land in the middle of a physics
        // read.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            // Every refusal reports INVALID_IDENTITY.
            if (!prepareLeaseCall(identity)) {
                return CreativeNavigationBridge.failure(NavigationLeaseBroker.Status.INVALID_IDENTITY);
            }
            return navigation.acquire(identity, epoch, domains, revision, commands, System.nanoTime());
        }
    }

    @Override
    public NavigationLeaseBroker.Status renewNavigationLease(NavigationLeaseIdentity identity,
                                                             NavigationLeaseBroker.LeaseToken token) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            // Same checks as acquiring; a refused renewal lets the lease run out.
            if (!prepareLeaseCall(identity)) return NavigationLeaseBroker.Status.INVALID_IDENTITY;
            return navigation.renew(identity, token, System.nanoTime());
        }
    }

    @Override
    public NavigationLeaseBroker.Status publishNavigationCommands(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            if (!prepareLeaseCall(identity)) return NavigationLeaseBroker.Status.INVALID_IDENTITY;
            // Commands are published only for a lease that passes the same identity checks.
            return navigation.publishCommands(identity, token, revision, commands, System.nanoTime());
        }
    }

    @Override
    public NavigationLeaseBroker.Status releaseNavigationLease(NavigationLeaseIdentity identity,
                                                               NavigationLeaseBroker.LeaseToken token) {
        // A release skips the identity checks and the write scope: the bridge judges the token
        // alone.
        return navigation.release(identity, token, System.nanoTime());
    }

    // ---------------------------------------------------------------- physics

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) {
        // While welded, the welded links drive this computer through runWeldedPhysics.
        if (weldedEngines.managed()) return;
        // The fence's read scope is taken before the bridge's monitor on every physics path.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.readScope()) {
            // Every physics step runs under the bridge's monitor, so link removals and mode
            // changes that take it wait for the step to end.
            synchronized (navigation) {
                physicsStep(subLevel, handle, dt);
            }
        }
    }

    /** Physics entry for a welded structure; a refused step stops every output. */
    public void runWeldedPhysics(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) {
        // Same lock order as the plain physics path: the fence first, then the monitor.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.readScope()) {
            synchronized (navigation) {
                // When the weld links refuse to run the step, every output stops, the flap history
                // resets and navigation sees the weld status.
                if (!weldedEngines.run(() -> physicsStep(subLevel, handle, dt))) {
                    stopOutputs();
                    resetFixedWing();
                    navigationVehicle = NavigationVehicleStateSnapshot.unavailable(
                            "weld_" + weldedEngines.status(), System.nanoTime());
                }
            }
        }
    }

    private void physicsStep(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) {
        // Nothing runs on the client, without a level, or after removal.
        if (level == null || level.isClientSide || isRemoved()) return;
        SubstepImpulseDiagnostics.recordFccStepPresence(subLevel);
        // The bridge learns the physics thread ran and whether the server is paused.
        navigation.observePhysics(System.nanoTime(),
                level instanceof ServerLevel serverLevel && serverLevel.getServer().isPaused());
        // Until this frame commits, no thrust is reported for the vehicle sampled below.
        navigationThrust = NavigationThrustSnapshot.unavailable("physics_frame_pending");
        // Sampled even when the computer is inactive, so navigation always has a current vehicle
        // state.
        publishVehicleState(subLevel, handle, dt);
        passiveSailCount = PassiveCreateSails.bodyProviderCount(subLevel);
        // !(dt > 0.0) is also true for NaN, so a NaN step stops outputs too.
        if (!isActive() || !(dt > 0.0)) {
            stopOutputs();
            stopFixedWing();
            return;
        }
        try {
            // Debug mode runs the unit targets instead of the controllers.
            if (mode == MODE_DEBUG) {
                debugStep(subLevel, handle, dt);
            } else {
                // The flap authority and the launch torque allowance are scoped to this one work
                // step and closed after it.
                try (FlapControlAuthority.Scope ignored = FlapControlAuthority.begin(subLevel,
                        observeFlapAuthority(subLevel, handle, dt));
                     LaunchTorqueAllowance launch = LaunchTorqueAllowance.begin()) {
                    workStep(subLevel, handle, dt);
                }
            }
        } catch (Throwable failure) {
            // Any throwable, including a refused navigation port or a stale frame, stops every
            // output and forgets the flap history.
            stopOutputs();
            resetFixedWing();
        }
    }

    private void publishVehicleState(Object subLevel, RigidBodyHandle handle, double dt) {
        // Only positive finite steps advance the clock.
        if (Double.isFinite(dt) && dt > 0.0) physicsTimeSeconds += dt;
        // Sampling is shared with the creative computer.
        navigationVehicle = CreativeFlightControlComputerBlockEntity.sampleNavigationVehicle(level, subLevel, handle,
                dt, System.nanoTime(), physicsTimeSeconds);
    }

    /**
     * Sums every linked controller's demand (body axes), adds gravity compensation when asked,
     * and allocates it. The per-controller figures feed the menu's controller rows. A controller
     * leased by a navigation terminal gives its navigation wrench instead of its own; the frame
     * is dropped (nothing driven, nothing committed) when a leased port refuses its view or the
     * frame is no longer current.
     */
    private void workStep(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) throws Exception {
        double[] force = new double[3];
        double[] torque = new double[3];
        List<ControllerEntry> controllers = List.copyOf(linkedControllers);
        // The frame fixes this step's leased views and bundles; canCommit later checks it is still
        // current.
        CreativeNavigationBridge.Frame frame = navigation.resolve(navigationVehicle, System.nanoTime());
        List<NavigationPortResult> portResults = new ArrayList<>();
        List<NavigationThrustSnapshot.ControllerForce> controllerForces = new ArrayList<>();
        // Display rows are capped at 16: with 20 controllers, 16 rows of 7 longs, 112 in all.
        int shown = Math.min(controllers.size(), MAX_DISPLAYED_CONTROLLERS);
        long[] data = new long[shown * CTRL_SNAPSHOT_STRIDE];
        int active = 0;
        for (int i = 0; i < controllers.size(); i++) {
            BlockPos pos = worldPosition.offset(controllers.get(i).relativePos());
            double[] f = new double[3];
            double[] t = new double[3];
            boolean contributing = false;
            // Views are keyed by the 1-based link index.
            NavigationControllerCommandView view = frame.views().get(i + 1);
            // Leased path: a linked controller with an enabled port, and either a view this frame
            // or a one-time reset after its bundle was interrupted.
            if (level.getBlockEntity(pos) instanceof WrenchContributor contributor
                    && contributor.isLinkedTo(worldPosition)
                    && NavigationCommandPort.enabledPort(contributor) instanceof NavigationCommandPort port
                    && (view != null || navigationContinuity.consumeResetRequired(i + 1))) {
                NavigationPortResult result = port.contributeNavigationWrench(
                        navigationView(port, view), subLevel, handle, dt, f, t);
                // A refused view throws, so physicsStep stops all outputs and nothing of this
                // frame is driven or committed.
                if (!result.accepted()) throw new IllegalStateException("navigation_port_" + result.status());
                portResults.add(result);
                // A port that accepted but does not participate, or gave a non-finite wrench,
                // counts as giving nothing.
                contributing = result.participating() && finite(f) && finite(t);
                if (!contributing) {
                    f = new double[3];
                    t = new double[3];
                }
            } else if (level.getBlockEntity(pos) instanceof WrenchContributor contributor
                    && contributor.isLinkedTo(worldPosition) && contributor.isContributing()) {
                contributor.contributeWrench(subLevel, handle, dt, f, t);
                // A non-finite wrench is replaced by zeros rather than poisoning the sum.
                contributing = finite(f) && finite(t);
                if (!contributing) {
                    f = new double[3];
                    t = new double[3];
                }
            }
            // Only contributing controllers enter the sum and the navigation list of controller
            // forces.
            if (contributing) {
                active++;
                controllerForces.add(new NavigationThrustSnapshot.ControllerForce(i + 1, f[0], f[1], f[2]));
                for (int axis = 0; axis < 3; axis++) {
                    force[axis] += f[axis];
                    torque[axis] += t[axis];
                }
            }
            // Rows past the sixteenth are summed but not shown.
            if (i < shown) {
                int base = i * CTRL_SNAPSHOT_STRIDE;
                data[base] = contributing ? 1L : 0L;
                for (int axis = 0; axis < 3; axis++) {
                    data[base + 1 + axis] = Double.doubleToRawLongBits(f[axis]);
                    data[base + 4 + axis] = Double.doubleToRawLongBits(t[axis]);
                }
            }
        }
        // The new array replaces the old one in a single write.
        ctrlData = data;
        ctrlCount = controllers.size();
        ctrlDisplayActiveCount = active;

        // Compensation is -m * g rotated into body axes: mass 1000 with world gravity (0, -9.81,
        // 0) adds a world-up 9810 N.
        if (considerGravity && active > 0) {
            Vector3d gravity = FlightPhysicsController.getGravityWorld(subLevel, 9.81);
            gravity.mul(-FlightPhysicsController.getMass(subLevel));
            AttitudeTargetUtil.worldToBody(subLevel, gravity);
            force[0] += gravity.x;
            force[1] += gravity.y;
            force[2] += gravity.z;
        }
        // The published targets include the gravity compensation.
        workTargetFX = Double.doubleToRawLongBits(force[0]);
        workTargetFY = Double.doubleToRawLongBits(force[1]);
        workTargetFZ = Double.doubleToRawLongBits(force[2]);
        workTargetTX = Double.doubleToRawLongBits(torque[0]);
        workTargetTY = Double.doubleToRawLongBits(torque[1]);
        workTargetTZ = Double.doubleToRawLongBits(torque[2]);

        // Checked after all contributions and before any output; a stale frame throws and nothing
        // is driven.
        if (!navigation.canCommit(frame, System.nanoTime())) {
            throw new IllegalStateException("navigation_frame_invalidated");
        }
        Actuators actuators = gatherActuators(subLevel);
        // A dry run plans and allocates but drives neither engines nor flaps.
        boolean drive = !workDryRun;
        // The fixed-wing path needs FIXED_WING and a forward axis from a linked controller.
        Vector3d forward = airframeMode == FccAirframeMode.FIXED_WING ? fixedWingForward() : null;
        // A zero axis (no forward reference) falls back to the general path and forgets the flap
        // history.
        if (forward != null && forward.lengthSquared() == 0.0) {
            forward = null;
            resetFixedWing();
        }
        // In FIXED_WING the engine columns are narrowed before the flaps plan against them.
        if (forward != null) restrictEnginesToAxis(actuators, forward);
        // The reference speed comes from body velocity along the forward axis together with the
        // frame's bundles.
        flightReferenceSpeed = forward == null ? Double.NaN : FixedWingFlightReferenceSpeed.select(new Vector3d(
                navigationVehicle.bodyVelocityX(), navigationVehicle.bodyVelocityY(), navigationVehicle.bodyVelocityZ())
                .dot(forward), forward, frame.bundles());
        airborneRecovery = forward != null && FixedWingFlightReferenceSpeed.airborneRecovery(frame.bundles());
        // Any leased view that reports a ground roll puts the flaps' planning into ground-roll
        // mode.
        boolean groundRoll = forward != null && frame.views().values().stream()
                .anyMatch(view -> view.direction().groundRoll());
        FlapPlan flaps = planFlaps(subLevel, handle, force, torque, drive, actuators, forward, groundRoll, dt);
        // What the flaps are predicted to give is taken off what the engines must give.
        double[] engineForce = subtract(force, flaps.force());
        double[] engineTorque = subtract(torque, flaps.torque());
        // Rolling on the ground below walking pace (as a leased command says), the engines only brake.
        boolean lowSpeed = forward != null && frame.views().values().stream()
                .anyMatch(view -> view.direction().groundLowSpeed());
        // Below walking pace on the ground only the braking path runs; otherwise a full
        // allocation, with the flaps' airflow correction in FIXED_WING.
        AllocationResult result = lowSpeed ? brakeOnGround(actuators, engineForce, forward)
                : allocate(actuators, engineForce, engineTorque, true, flaps.correction());
        lastResult = result;
        // The composed result adds the flaps' share back, so the schedule and the authority see
        // what the whole airframe gave.
        fixedWingComposed = forward == null ? null : new AllocationResult(result.thrusterForces(),
                add(result.actualForce(), flaps.force()), add(result.actualTorque(), flaps.torque()), force, torque);
        if (fixedWingComposed != null) flapSchedule.observe(fixedWingComposed);
        // A dry run never drives; otherwise GroundLowSpeedNativeResponse decides whether the
        // result is strong enough to send.
        if (drive && GroundLowSpeedNativeResponse.outputEnabled(true, lowSpeed, result.actualForce(),
                lowSpeed ? result.targetForce() : null)) {
            drive(subLevel, handle, dt, actuators, result);
        } else {
            // Not driving still zeroes the thrusters, so none keeps an old force.
            stopThrusters();
        }
        // Port results are committed only after the frame has passed every check.
        for (NavigationPortResult portResult : portResults) portResult.commitAccepted();
        // Bundles in the last frame but missing from this one are marked interrupted: last {1, 3},
        // now {3} marks 1.
        Set<Integer> interrupted = new HashSet<>(lastNavigationViews.keySet());
        interrupted.removeAll(frame.views().keySet());
        navigationContinuity.markInterrupted(interrupted);
        // Kept for the next step's comparison.
        lastNavigationViews = frame.views();
        // The thrust snapshot is captured only while the bridge is enabled.
        if (frame.configuration().enabled()) {
            navigationThrust = captureThrust(subLevel, frame, actuators, flaps, engineTorque, controllerForces);
        }
        // The server tick will sync the menu figures.
        clientSyncPending = true;
    }

    /**
     * A leased port's view, rebound to its current redstone inputs; after its bundle was
     * interrupted, the port's own unleased view, once, with its transient state reset, so it
     * takes its own control back through the navigation path.
     */
    private static NavigationControllerCommandView navigationView(NavigationCommandPort port,
                                                                  @Nullable NavigationControllerCommandView view) {
        // A current view is rebound to the port's present redstone inputs.
        if (view != null) return view.captureRedstoneInputs(port);
        // After an interruption the port's transient state is cleared before it takes its own
        // control back.
        port.invalidateNavigationTransientState();
        return NavigationUnleasedPortCapture.capture(port).commandView();
    }

    /**
     * The allocation this frame consumed, for navigation: the thruster columns as it bounded them,
     * gravity, the flaps' share and the forces it fixed as the baseline, the thrusters' torque
     * demand, and each contributing controller's force. Thruster and controller forces are net
     * forces (scale 1).
     */
    private NavigationThrustSnapshot captureThrust(ServerSubLevel subLevel, CreativeNavigationBridge.Frame frame,
                                                   Actuators actuators, FlapPlan flaps, double[] engineTorque,
                                                   List<NavigationThrustSnapshot.ControllerForce> controllerForces)
            throws Exception {
        // Gravity here is the weight force m * g in body axes, not its compensation as in
        // workStep.
        double mass = FlightPhysicsController.getMass(subLevel);
        Vector3d gravity = FlightPhysicsController.getGravityWorld(subLevel, 9.81).mul(mass);
        AttitudeTargetUtil.worldToBody(subLevel, gravity);
        try {
            return NavigationThrustSnapshot.capture(navigationVehicle,
                    frame.configuration().topology().topologyEpoch(), frame.configuration().revision(),
                    mass, 1.0, true, actuators.arms, actuators.boundDirections, actuators.boundLimits,
                    actuators.boundHalfAngles, actuators.fixedForces, flaps.force(),
                    flaps.torque(), gravity, engineTorque, actuators.slots, controllerForces);
        } catch (IllegalArgumentException invalidModel) {
            return NavigationThrustSnapshot.unavailable("thrust_model_invalid");
        }
    }

    /**
     * Allocates the selected unit target scaled by the sum of the linked thrust, and optionally
     * applies it. A requested full run allocates every target once and records the mean and the
     * worst errors.
     */
    private void debugStep(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) throws Exception {
        Actuators actuators = gatherActuators(subLevel);
        // The scale sums only enabled, bounded limits: two 500 N thrusters give 1000, so target 2
        // asks for (0, 1000, 0) N.
        double scale = 0.0;
        for (double limit : actuators.limits) {
            if (FCCThrustCapacity.enabled(limit) && !FCCThrustCapacity.isUnbounded(limit)) scale += limit;
        }
        debugSumMaxThrust = Double.doubleToRawLongBits(scale);
        // Clamped so a stale index from the menu still picks a row.
        int index = Math.max(0, Math.min(DEBUG_UNIT_TARGETS.length - 1, debugTargetIndex));
        double[] unit = DEBUG_UNIT_TARGETS[index];
        double[] force = {unit[0] * scale, unit[1] * scale, unit[2] * scale};
        double[] torque = {unit[3] * scale, unit[4] * scale, unit[5] * scale};
        // Debug solves are not remembered, so they do not seed the work allocation.
        AllocationResult result = allocate(actuators, force, torque, false);
        lastResult = result;
        debugActualFX = Double.doubleToRawLongBits(result.actualForce()[0]);
        debugActualFY = Double.doubleToRawLongBits(result.actualForce()[1]);
        debugActualFZ = Double.doubleToRawLongBits(result.actualForce()[2]);
        debugActualTX = Double.doubleToRawLongBits(result.actualTorque()[0]);
        debugActualTY = Double.doubleToRawLongBits(result.actualTorque()[1]);
        debugActualTZ = Double.doubleToRawLongBits(result.actualTorque()[2]);

        if (runAllTestsRequested) {
            runAllTestsRequested = false;
            double forceErrorSum = 0.0;
            double torqueErrorSum = 0.0;
            // The worst figures start below any non-negative error, so the first target sets them.
            double worstForce = -1.0;
            double worstTorque = -1.0;
            int worstForceIndex = -1;
            int worstTorqueIndex = -1;
            // Each of the twelve targets is allocated once with the same columns and scale.
            for (int i = 0; i < DEBUG_UNIT_TARGETS.length; i++) {
                double[] u = DEBUG_UNIT_TARGETS[i];
                double[] f = {u[0] * scale, u[1] * scale, u[2] * scale};
                double[] t = {u[3] * scale, u[4] * scale, u[5] * scale};
                AllocationResult test = allocate(actuators, f, t, false);
                double forceError = AllocationPriority.error(test.actualForce(), f);
                double torqueError = AllocationPriority.error(test.actualTorque(), t);
                forceErrorSum += forceError;
                torqueErrorSum += torqueError;
                if (forceError > worstForce) {
                    worstForce = forceError;
                    worstForceIndex = i;
                }
                if (torqueError > worstTorque) {
                    worstTorque = torqueError;
                    worstTorqueIndex = i;
                }
            }
            // Means over all twelve targets.
            debugAvgForceError = Double.doubleToRawLongBits(forceErrorSum / DEBUG_UNIT_TARGETS.length);
            debugAvgTorqueError = Double.doubleToRawLongBits(torqueErrorSum / DEBUG_UNIT_TARGETS.length);
            debugMaxForceErrIdx = worstForceIndex;
            debugMaxTorqueErrIdx = worstTorqueIndex;
            allTestsRan = true;
            // Incremented last, after every figure of the run is written.
            debugRunVersion++;
        }
        // Applying drives the selected target's allocation; otherwise thrusters are stopped.
        if (debugApplyForces) {
            drive(subLevel, handle, dt, actuators, result);
        } else {
            stopThrusters();
        }
        // The server tick will sync the debug figures.
        clientSyncPending = true;
    }

    /**
     * The thrusters as allocation columns about the centre of mass. Alone, the frame is the
     * body's own plot frame; inside a welded run it is the structure's solver frame, and welded
     * engines on other bodies join as further columns. Thrusters on linked swivel mounts join
     * from the mount's own body (welds refuse mounts, so only outside a welded run).
     */
    private static final class Actuators {
        /**
         * Per thruster, by linked index: the entity, its body and its effective point; plotPoints
         * and forwardSlots below are kept the same way.
         */
        final List<BlockEntity> entities = new ArrayList<>();
        final List<Object> bodies = new ArrayList<>();
        final List<Vector3d> points = new ArrayList<>();
        final List<Slot> slots = new ArrayList<>();
        /**
         * Non-null inside a welded run; then vectors and points go through the weld snapshot.
         */
        @Nullable FlightBodySnapshot snapshot;
        /**
         * The body the computer is on, whose frame the allocation uses outside a weld.
         */
        Object root;
        /**
         * Built at the end of gatherActuators from the per-column lists; restrictEnginesToAxis
         * edits limits and halfAngles in place.
         */
        double[][] arms;
        double[][] directions;
        double[] limits;
        double[] halfAngles;
        /**
         * Bit per linked thruster (first 32) that can thrust now.
         */
        int activeBits;
        /**
         * Welded engines that can thrust now, handed to the weld links after driving.
         */
        int weldedActive;
        /**
         * Per column, in slot order; a reversible thruster has two columns with the same arm.
         */
        final List<double[]> armList = new ArrayList<>();
        final List<double[]> directionList = new ArrayList<>();
        final List<Double> limitList = new ArrayList<>();
        final List<Double> halfAngleList = new ArrayList<>();
        /** Per column: the integrated sail's aerodynamic sample, null for engines. */
        final List<IntegratedSailAerodynamics.Sample> samples = new ArrayList<>();
        final List<Vector3d> plotPoints = new ArrayList<>();
        /** Per column: a sampled thruster's thrust response (null for the others), its reported
         *  current force direction, whether its steering lags, and its minimum thrust. */
        final List<FCCThrustResponse> responses = new ArrayList<>();
        final List<double[]> feedback = new ArrayList<>();
        final List<Boolean> delayed = new ArrayList<>();
        final List<Double> minimums = new ArrayList<>();
        /** Per thruster: its forward column. */
        final List<Integer> forwardSlots = new ArrayList<>();
        /** The first allocation of a step without frozen bounds: what thrusters steer and throttle to. */
        @Nullable AllocationResult planned;
        /** What the last allocation was bounded by: directions, limits and half angles as it froze
         *  them, and the forces it fixed (as gathered, and none fixed, until one freezes them). */
        double[][] boundDirections;
        double[] boundLimits;
        double[] boundHalfAngles;
        double[][] fixedForces;
        /** The solver's centre, which the arms are taken about. */
        Vector3d center;

        /** A mounted body outside a welded run: its own frame is mapped through the world. */
        boolean mounted(Object body) {
            // A swivel-mounted body outside a welded run; inside one, the snapshot handles every
            // body.
            return snapshot == null && body != root;
        }

        /** A vector of the given body's plot frame, expressed in the allocation frame. */
        Vector3d direction(Object body, double[] direction) throws Exception {
            // A mounted body's vector is taken to the world and then into the root's axes.
            Vector3d value = new Vector3d(direction[0], direction[1], direction[2]);
            if (mounted(body)) {
                AttitudeTargetUtil.bodyToWorld(body, value);
                AttitudeTargetUtil.worldToBody(root, value);
            }
            // Inside a welded run the snapshot maps the vector from the body to the root.
            return snapshot == null ? value : snapshot.vector(body, root, value);
        }

        /** A point of the given body's plot frame, as the allocation's effective point. */
        Vector3d point(Object body, Vector3d plotPoint) throws Exception {
            // A mounted point is carried through world space into the root's local frame.
            if (mounted(body)) return AttitudeTargetUtil.worldToLocal(root, AttitudeTargetUtil.localToWorld(body, plotPoint));
            return snapshot == null ? plotPoint : snapshot.actuatorPoint(body, plotPoint);
        }

        /** The sail's prepared sample in the allocation frame; null for engines and unprepared sails. */
        @Nullable
        IntegratedSailAerodynamics.Sample sample(BlockEntity be, Object body) {
            // Only an integrated sail prepared for its own server body has a sample.
            if (!(be instanceof IntegratedSailBlockEntity sail) || !(body instanceof ServerSubLevel sub)
                    || !sail.preparedFor(sub)) return null;
            IntegratedSailAerodynamics.Sample sample = sail.aerodynamicSample();
            // A sail on the root body needs no mapping.
            if (body == root) return sample;
            net.minecraft.core.Vec3i facing = sail.getBlockState().getValue(IntegratedSailBlock.FACING).getNormal();
            Vector3d up = new Vector3d(facing.getX(), facing.getY(), facing.getZ());
            // A sail on another body is mapped into the root's frame, through the weld snapshot or
            // the two poses.
            return snapshot != null ? snapshot.sail(body, root, sail.center(), up, sample).sample()
                    : MountedSailGeometry.toParent(sail.center(), up, sample, sub.logicalPose(),
                    ((ServerSubLevel) root).logicalPose()).sample();
        }
    }

    private Actuators gatherActuators(ServerSubLevel subLevel) throws Exception {
        // Rebuilt every step; nothing in it outlives the step.
        Actuators actuators = new Actuators();
        actuators.root = subLevel;
        // Present only when a welded structure is being flown.
        actuators.snapshot = FlightBodySnapshot.current(subLevel);
        // Arms are taken about the weld's centre of mass when welded, otherwise the body's.
        Vector3d center = actuators.center = actuators.snapshot != null
                ? new Vector3d(actuators.snapshot.mass().centerOfMass())
                : FlightPhysicsController.getMassCenter(subLevel);
        List<ThrusterEntry> entries = List.copyOf(linkedThrusters);
        for (int i = 0; i < entries.size(); i++) {
            ThrusterEntry entry = entries.get(i);
            BlockPos pos = worldPosition.offset(entry.relativePos());
            BlockEntity be = level.getBlockEntity(pos);
            // Only the first 32 linked thrusters fit in the int of active bits.
            if (addActuator(actuators, be, subLevel, pos, entry, center) && i < 32) {
                actuators.activeBits |= 1 << i;
            }
        }
        // Welded engines join only in a welded run, and only those on bodies the snapshot holds.
        if (actuators.snapshot != null) {
            for (WeldedEngineLinks.Engine engine : weldedEngines.engines()) {
                if (actuators.snapshot.contains(engine.body())
                        && addActuator(actuators, engine.entity(), engine.body(), engine.entity().getBlockPos(),
                        null, center)) {
                    actuators.weldedActive++;
                }
            }
        }
        for (MountEntry entry : List.copyOf(linkedMountEntries)) {
            BlockPos mountPos = worldPosition.offset(entry.relativePos());
            // Mounts are skipped inside a weld, when unassembled, or without a server body.
            if (actuators.snapshot != null || !(level.getBlockEntity(mountPos) instanceof IFCCSwivelMount mount)
                    || !mount.isFCCMountAssembled() || !(mount.getFCCMountedSubLevel() instanceof ServerSubLevel child)) {
                continue;
            }
            for (BlockPos thrusterPos : mount.getFCCMountedThrusters()) {
                BlockEntity be = mount.getFCCMountedThrusterBlockEntity(thrusterPos);
                // A smart vector thruster linked to another mount is left out; other thruster
                // kinds on the mount join.
                if (be == null || be instanceof SmartVectorThrusterBlockEntity svt
                        && !svt.isLinkedToSwivelMountOffset(mountPos.subtract(thrusterPos))) continue;
                addActuator(actuators, be, child, be.getBlockPos(), null, center);
            }
        }
        // A throttle group without instant response lifts with what it has now: each member is
        // sampled at its share of the group's current thrust.
        Map<Object, double[]> groups = new HashMap<>();
        // Pass 0 sums each group's column limits; pass 1 gives each member its share of the
        // group's current thrust: limits 100 and 200 with 150 N now give 50 and 100.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < actuators.entities.size(); i++) {
                if (!(actuators.entities.get(i) instanceof IFCCThruster thruster) || thruster.hasFCCInstantThrottleResponse()
                        || thruster.getFCCThrottleGroupKey() == null) continue;
                int s = actuators.forwardSlots.get(i);
                double limit = actuators.limitList.get(s);
                // The group's current thrust is read from the first member seen.
                double[] group = groups.computeIfAbsent(thruster.getFCCThrottleGroupKey(),
                        key -> new double[]{0.0, thruster.getFCCGroupCurrentThrust()});
                if (pass == 0) {
                    group[0] += limit;
                } else {
                    // The sampled response holds the column's limit and its share; a group with no
                    // capacity gets 0.
                    actuators.responses.set(s, new FCCThrustResponse(limit, 1.0, 1.0,
                            group[0] > 0.0 ? group[1] * limit / group[0] : 0.0));
                    // With no reported direction, the column's own direction stands in as the
                    // feedback.
                    if (actuators.feedback.get(s) == null) actuators.feedback.set(s, actuators.directionList.get(s));
                }
            }
        }
        // The per-column lists become the arrays the solver reads.
        int count = actuators.armList.size();
        actuators.arms = actuators.armList.toArray(new double[count][]);
        actuators.directions = actuators.directionList.toArray(new double[count][]);
        actuators.limits = new double[count];
        actuators.halfAngles = new double[count];
        for (int i = 0; i < count; i++) {
            actuators.limits[i] = actuators.limitList.get(i);
            actuators.halfAngles[i] = actuators.halfAngleList.get(i);
        }
        // Until allocate freezes bounds, the bounds are the gathered values and nothing is fixed.
        actuators.boundDirections = actuators.directions;
        actuators.boundLimits = actuators.limits;
        actuators.boundHalfAngles = actuators.halfAngles;
        actuators.fixedForces = new double[count][3];
        // Published so the menu can light the active thrusters.
        thrusterActiveBits = actuators.activeBits;
        return actuators;
    }

    /**
     * Adds one thruster (and its reverse side, when it has one) as columns. Returns whether it
     * can thrust now; a block that is no thruster adds nothing.
     */
    private static boolean addActuator(Actuators actuators, BlockEntity be, Object body, BlockPos pos,
                                       @Nullable ThrusterEntry entry, Vector3d center) throws Exception {
        float[] offset;
        double[] direction;
        double limit;
        double halfAngle;
        boolean active;
        double[] plane = null;
        FCCThrustResponse response = null;
        double[] current = null;
        boolean delayed = false;
        double minimum = 0.0;
        // A smart vector thruster is read from its block entity; its push is opposite its nozzle.
        if (be instanceof SmartVectorThrusterBlockEntity svt) {
            offset = svt.getBodyThrustCenterOffset();
            Direction nozzle = svt.getNozzleDirection();
            // A nozzle facing DOWN gives a force direction of (0, 1, 0).
            direction = new double[]{-nozzle.getStepX(), -nozzle.getStepY(), -nozzle.getStepZ()};
            // It counts as active only with a nozzle and propellant to thrust.
            active = svt.active && svt.hasNozzleForThrust() && svt.hasPropellantForThrust();
            // An inactive thruster gets a 0 limit but keeps its column.
            limit = active ? svt.getEffectiveMaxThrustForComputer() : 0.0;
            // The link entry's half angle wins; mounted thrusters have no entry and use their own
            // clamped angle.
            halfAngle = entry != null ? entry.halfAngleDeg() : svt.getClampedHalfAngleDeg();
        } else if (be instanceof IFCCThruster thruster && thruster.isFCCLinkConfigurationValid()) {
            offset = thruster.getFCCThrustCenterOffset();
            direction = thruster.getFCCForceDirection();
            active = thruster.isFCCActive();
            limit = active ? thruster.getFCCThrustCapacity().solverLimit() : 0.0;
            halfAngle = thruster.getFCCHalfAngleDeg();
            plane = thruster.getFCCForcePlaneNormal();
            response = thruster.getFCCThrustResponse();
            current = thruster.getFCCCurrentForceDirection();
            delayed = thruster.hasFCCDelayedSteeringResponse();
            minimum = thruster.getFCCMinimumThrust();
        } else {
            return false;
        }
        // Plot point: the block centre plus the thrust centre offset, when there is one.
        Vector3d plotPoint = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (offset != null && offset.length >= 3) plotPoint.add(offset[0], offset[1], offset[2]);
        Vector3d point = actuators.point(body, plotPoint);
        // The arm runs from the solver's centre to the effective point.
        double[] arm = {point.x - center.x, point.y - center.y, point.z - center.z};
        actuators.entities.add(be);
        actuators.bodies.add(body);
        actuators.points.add(point);
        actuators.plotPoints.add(plotPoint);
        // The index the new slots point back to.
        int linkedIndex = actuators.entities.size() - 1;
        double[] planeNormal = plane == null ? null : array(actuators.direction(body, plane));
        // The forward column's index is recorded before it is added.
        actuators.forwardSlots.add(actuators.slots.size());
        actuators.armList.add(arm);
        actuators.directionList.add(array(actuators.direction(body, direction)));
        // Invalid limits and half angles become 0, so the column stays in place but gives nothing.
        actuators.limitList.add(FCCThrustCapacity.valid(limit) ? limit : 0.0);
        actuators.halfAngleList.add(FCCThrustCapacity.validHalfAngle(halfAngle) ? halfAngle : 0.0);
        actuators.slots.add(new Slot(linkedIndex, false, planeNormal));
        actuators.samples.add(actuators.sample(be, body));
        actuators.responses.add(response);
        actuators.feedback.add(current == null ? null : array(actuators.direction(body, current)));
        actuators.delayed.add(delayed);
        actuators.minimums.add(minimum);
        // A reversible thruster whose reverse is allowed adds a second column at the same arm.
        if (be instanceof IFCCThruster thruster && thruster.isFCCReversible() && thruster.isFCCReverseAllowed()) {
            // The reverse side is also 0 when the thruster is inactive.
            double reverseLimit = active ? thruster.getFCCReverseMaxThrust() : 0.0;
            double reverseHalfAngle = thruster.getFCCReverseHalfAngleDeg();
            actuators.armList.add(arm);
            actuators.directionList.add(array(actuators.direction(body, thruster.getFCCReverseForceDirection())));
            actuators.limitList.add(FCCThrustCapacity.valid(reverseLimit) ? reverseLimit : 0.0);
            actuators.halfAngleList.add(FCCThrustCapacity.validHalfAngle(reverseHalfAngle) ? reverseHalfAngle : 0.0);
            // Same linked index, marked reverse, sharing the forward plane normal.
            actuators.slots.add(new Slot(linkedIndex, true, planeNormal));
            actuators.samples.add(null);
            actuators.responses.add(null);
            actuators.feedback.add(null);
            actuators.delayed.add(false);
            actuators.minimums.add((double) thruster.getFCCReverseMinimumThrust());
        }
        // Reports whether the thruster can thrust now, for the active bits and the welded count.
        return active;
    }

    private AllocationResult allocate(Actuators actuators, double[] force, double[] torque, boolean remember) {
        // No flap correction.
        return allocate(actuators, force, torque, remember, null);
    }

    /** With a flap correction, the allocation also answers for the flaps' airflow the engines change. */
    private AllocationResult allocate(Actuators actuators, double[] force, double[] torque, boolean remember,
                                      @Nullable TorquePriorityAllocation.WrenchCorrection correction) {
        // No columns: a zero result, with the target echoed back.
        if (actuators.slots.isEmpty()) {
            return new AllocationResult(new double[0][3], new double[3], new double[3], force.clone(), torque.clone());
        }
        // The iteration budget holds for every solve inside this call.
        try (AllocationBudget ignored = AllocationBudget.limit(solverIterations)) {
            // The unconstrained plan, which the thrusters steer and throttle toward.
            AllocationResult planned = allocator.solve(actuators.arms, actuators.directions, actuators.limits,
                    actuators.halfAngles, force, torque, 0.0, 0.0, actuators.slots, remember,
                    actuators.entities.size(), allocationPriority, actuators.samples, correction);
            // Only the step's first allocation is kept as the plan.
            if (actuators.planned == null) actuators.planned = planned;
            int count = actuators.slots.size();
            boolean[] delayed = new boolean[count];
            boolean frozen = false;
            // Bounds are frozen when any column lags its steering, has a sampled response, or has
            // a minimum thrust.
            for (int i = 0; i < count; i++) {
                delayed[i] = actuators.delayed.get(i);
                frozen |= delayed[i] || actuators.responses.get(i) != null || actuators.minimums.get(i) > 0.0;
            }
            // Without such a column the plan is the result.
            if (!frozen) return planned;
            // What the thrusters give this step: a delayed one only along its current direction, a
            // sampled one its current force, none less than its minimum; the others make up the rest.
            double[][] current = actuators.feedback.toArray(new double[count][]);
            DelayedSteeringGeometry.Bounds steering = DelayedSteeringGeometry.capture(actuators.directions,
                    actuators.limits, actuators.halfAngles, delayed, current);
            CachedThrustGeometry.Bounds cached = CachedThrustGeometry.capture(steering.directions(),
                    steering.capacities(), new double[count][3], actuators.responses.toArray(new FCCThrustResponse[count]),
                    planned.thrusterForces(), current, outputsActive);
            double[] limits = cached.capacities();
            for (int i = 0; i < count; i++) {
                // A column planned below its minimum gets no capacity: a minimum of 50 N with 30 N
                // planned drops it.
                if (length(planned.thrusterForces()[i]) < actuators.minimums.get(i)) limits[i] = 0.0;
            }
            // The frozen bounds are kept for the thrust snapshot navigation reads.
            actuators.boundDirections = steering.directions();
            actuators.boundLimits = limits;
            actuators.boundHalfAngles = steering.halfAngles();
            actuators.fixedForces = cached.baselines();
            // The wrench of the fixed baselines on their own, taken off the target before the rest
            // is solved.
            AllocationResult fixed = AllocationResultComposer.withBaselines(new AllocationResult(new double[count][3],
                    null, null, force, torque), cached.baselines(), null, null, actuators.arms, force, torque);
            AllocationResult composed;
            boolean dropped;
            // A thruster left below its minimum is dropped and the rest solved again, at most once per thruster.
            do {
                // The remaining columns solve for what the baselines leave, without remembering.
                AllocationResult rest = allocator.solve(actuators.arms, steering.directions(), limits,
                        steering.halfAngles(), subtract(force, fixed.actualForce()), subtract(torque, fixed.actualTorque()),
                        0.0, 0.0, actuators.slots, false, actuators.entities.size(), allocationPriority, actuators.samples, correction);
                composed = AllocationResultComposer.withBaselines(rest, cached.baselines(), null, null,
                        actuators.arms, force, torque);
                dropped = false;
                // Each pass either drops at least one column with capacity or ends, so the loop
                // runs at most once per column.
                for (int i = 0; i < count; i++) {
                    if (limits[i] > 0.0 && length(composed.thrusterForces()[i]) < actuators.minimums.get(i)) {
                        limits[i] = 0.0;
                        dropped = true;
                    }
                }
            } while (dropped);
            // Anything still below its minimum is zeroed rather than sent.
            for (int i = 0; i < count; i++) {
                if (length(composed.thrusterForces()[i]) < actuators.minimums.get(i)) composed.thrusterForces()[i] = new double[3];
            }
            // Summed again without the fixed forces left below their minimum.
            return AllocationResultComposer.withBaselines(composed, new double[0][], null, null, actuators.arms, force, torque);
        }
    }

    /** Hands a step's allocation to the angular substep audit; a preview is only evaluated, not applied. */
    private AllocationResult audit(ServerSubLevel subLevel, Actuators actuators, AllocationResult result,
                                   boolean preview, double dt) {
        AngularSubstepDiagnostics.allocation(subLevel, worldPosition.toShortString(), result, actuators.center,
                actuators.snapshot != null, preview, dt);
        return result;
    }

    private static double length(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** The allocated force per thruster, summed over its columns. */
    private static double[][] perThruster(Actuators actuators, double[][] perSlot) {
        // Forward and reverse columns add up: (100, 0, 0) and (-30, 0, 0) give (70, 0, 0).
        double[][] perThruster = new double[actuators.entities.size()][3];
        for (int s = 0; s < actuators.slots.size() && s < perSlot.length; s++) {
            int index = actuators.slots.get(s).linkedIndex();
            for (int axis = 0; axis < 3; axis++) perThruster[index][axis] += perSlot[s][axis];
        }
        return perThruster;
    }

    /** A solver-frame vector in the frame of the thruster's own body. */
    private static Vector3d toBody(Actuators actuators, Object body, Vector3d solverVector) throws Exception {
        // Inside a weld through the snapshot; for a mounted body through the world; otherwise
        // already in body axes.
        return actuators.snapshot != null
                ? actuators.snapshot.vector(actuators.root, body, solverVector)
                : actuators.mounted(body) ? AttitudeTargetUtil.rotateWorldToBody(body,
                AttitudeTargetUtil.rotateBodyToWorld(actuators.root, solverVector)) : solverVector;
    }

    /**
     * The throttle for a thruster's force: a sampled thruster's response to its planned force,
     * otherwise the share of its forward capacity.
     */
    private static float throttle(Actuators actuators, int index, double[] force, double[] planned) {
        // Throttles use the forward column's limit and response.
        int s = actuators.forwardSlots.get(index);
        FCCThrustResponse response = actuators.responses.get(s);
        if (response != null) return response.throttleForForce(length(planned));
        double limit = actuators.limits[s];
        // An unbounded thruster is either full on or off.
        if (FCCThrustCapacity.isUnbounded(limit)) return length(force) > 1.0e-9 ? 1f : 0f;
        // A share of the limit: 250 N of 1000 N is 0.25, capped at 1.
        return limit > 0.0 ? (float) Math.min(1.0, length(force) / limit) : 0f;
    }

    /**
     * Sends each thruster its share. Own thrusters get their force applied to their body here;
     * other thrusters apply it themselves, in their own body's frame.
     */
    private void drive(ServerSubLevel subLevel, RigidBodyHandle handle, double dt, Actuators actuators,
                       AllocationResult result) throws Exception {
        // Each driven allocation is audited first.
        audit(subLevel, actuators, result, false, dt);
        double[][] perThruster = perThruster(actuators, result.thrusterForces());
        // Without a plan the given forces stand in as it.
        double[][] planned = actuators.planned == null ? perThruster
                : perThruster(actuators, actuators.planned.thrusterForces());
        // Thrusters sharing a throttle group get one throttle, weighted by the resource each draws.
        float[] throttles = new float[actuators.entities.size()];
        // A group's throttle is the mean weighted by resource demand: 0.2 at weight 1 and 0.8 at
        // weight 3 give (0.2 + 2.4) / 4 = 0.65.
        Map<Object, double[]> groups = new HashMap<>();
        for (int i = 0; i < actuators.entities.size(); i++) {
            if (!(actuators.entities.get(i) instanceof IFCCThruster thruster)) continue;
            throttles[i] = throttle(actuators, i, perThruster[i], planned[i]);
            Object key = thruster.getFCCThrottleGroupKey();
            if (key == null) continue;
            double demand = thruster.getFCCThrottleGroupResourceDemand();
            // A member with no usable demand weighs almost nothing beside ones that have it, but
            // if none do they count equally.
            double weight = Double.isFinite(demand) && demand > 0.0 ? demand : 1.0e-9;
            double[] group = groups.computeIfAbsent(key, k -> new double[2]);
            group[0] += weight * throttles[i];
            group[1] += weight;
        }
        for (int i = 0; i < actuators.entities.size(); i++) {
            BlockEntity be = actuators.entities.get(i);
            Object body = actuators.bodies.get(i);
            Vector3d solverForce = new Vector3d(perThruster[i][0], perThruster[i][1], perThruster[i][2]);
            boolean mounted = actuators.mounted(body);
            Vector3d localForce = toBody(actuators, body, solverForce);
            double[] force = array(localForce);
            if (be instanceof SmartVectorThrusterBlockEntity svt) {
                // The smart vector thruster gets its allocated force in its own body axes.
                svt.setAllocatedForce(force);
                // A mounted thruster pushes its own body, at its own plot point.
                Vector3d impulse = new Vector3d(mounted ? localForce : solverForce).mul(dt);
                // A force below about 1e-9 newton-seconds is not applied.
                if (impulse.lengthSquared() > 1.0e-18) {
                    // The step's own handle serves the root body; other bodies get theirs from the
                    // physics controller.
                    RigidBodyHandle bodyHandle = body == subLevel ? handle : FlightPhysicsController.getHandle(body);
                    FlightPhysicsController.applyFccSolverPointForce(body, bodyHandle,
                            mounted ? actuators.plotPoints.get(i) : actuators.points.get(i), impulse, "PROPULSION");
                }
            } else if (be instanceof IFCCThruster thruster) {
                // Control is claimed before the force and throttle are set.
                thruster.setFCCControlActive(true);
                if (thruster.hasFCCDelayedSteeringResponse()) {
                    // A lagging nozzle is steered toward the planned force, not the one it gives now.
                    thruster.setFCCSteeringForce(array(toBody(actuators, body,
                            new Vector3d(planned[i][0], planned[i][1], planned[i][2]))));
                }
                // The force is set in the thruster's own body axes.
                thruster.setFCCAllocatedForce(force);
                double[] group = thruster.getFCCThrottleGroupKey() == null ? null : groups.get(thruster.getFCCThrottleGroupKey());
                // Group members get the shared throttle; others their own.
                thruster.setFCCThrottle(group == null ? throttles[i] : (float) (group[0] / group[1]));
            }
        }
        weldedEngines.setActiveCount(actuators.weldedActive);
        // Marks that outputs are running, so stopOutputs has something to stop.
        outputsActive = true;
    }

    /**
     * The flap share of the demand, and the angles commanded to the linked bearings; in FIXED_WING
     * also the flaps' answer to the engines' thrust, for the allocation.
     */
    private record FlapPlan(double[] force, double[] torque,
                            @Nullable TorquePriorityAllocation.WrenchCorrection correction) {
        /**
         * No flaps: no share and no correction.
         */
        static final FlapPlan NONE = new FlapPlan(new double[3], new double[3], null);
    }

    /** The linked, controllable flap bearings as flap effectors; the bearings are added in the same order. */
    private List<SymmetricSailFlapAllocation.Effector> flapEffectors(List<IFCCFlapBearing> bearings) {
        // Without a weld every candidate sits on the null root, so no flap is mapped.
        return flapEffectors(bearings, null, null);
    }

    /**
     * Inside a welded run, the welded bearings this computer captured join too, their flaps seen
     * from the given body.
     */
    private List<SymmetricSailFlapAllocation.Effector> flapEffectors(List<IFCCFlapBearing> bearings,
                                                                     @Nullable FlightBodySnapshot weld,
                                                                     @Nullable Object root) {
        List<BlockEntity> candidates = new ArrayList<>();
        List<Object> candidateBodies = new ArrayList<>();
        for (FlapBearingEntry entry : List.copyOf(linkedFlapBearingEntries)) {
            candidates.add(level.getBlockEntity(worldPosition.offset(entry.relativePos())));
            // Linked bearings are taken as seen from the root body.
            candidateBodies.add(root);
        }
        // Welded bearings join only in a weld, when on a weld body and captured by this computer.
        for (WeldedFlapLinks.Binding binding : weld == null ? List.<WeldedFlapLinks.Binding>of()
                : weldedEngines.flaps().displayBindings()) {
            if (weld.contains(binding.body()) && weldedEngines.flaps().captured(binding.entity())) {
                candidates.add(binding.entity());
                candidateBodies.add(binding.body());
            }
        }
        List<SymmetricSailFlapAllocation.Effector> effectors = new ArrayList<>();
        for (int c = 0; c < candidates.size(); c++) {
            // Unsupported, unassembled or uncontrollable bearings add no effector.
            if (!(candidates.get(c) instanceof IFCCFlapBearing bearing)
                    || !bearing.isFCCFlapBearingSupported() || !bearing.isFCCFlapBearingAssembled()
                    || !bearing.isFCCFlapRotationControlAvailable()) {
                continue;
            }
            IFCCFlapBearing.FlapGeometry geometry = bearing.sampleFCCFlapGeometry(1.0);
            // A welded bearing's geometry is mapped into the root's frame.
            if (candidateBodies.get(c) != root) geometry = weld.flap(candidateBodies.get(c), root, geometry);
            List<SymmetricSailFlapAllocation.Surface> surfaces = new ArrayList<>();
            for (IFCCFlapBearing.FlapSurface surface : geometry.surfaces()) {
                surfaces.add(new SymmetricSailFlapAllocation.Surface(
                        vector(surface.worldCenter()), vector(surface.worldNormal()),
                        surface.parallelDragScalar(), surface.directionlessDragScalar(),
                        surface.blockId() == null ? null : surface.blockId().toString(),
                        surface.synaxis(), surface.integrated(), surface.deferredMotion()));
            }
            // Bearings and effectors are added together, so bearing i always matches effector i.
            bearings.add(bearing);
            effectors.add(new SymmetricSailFlapAllocation.Effector(geometry.currentAngleDeg(),
                    bearing.getFCCFlapMinTargetAngleDeg(), bearing.getFCCFlapMaxTargetAngleDeg(),
                    vector(geometry.rotationAxis()), vector(geometry.rotationAnchor()), surfaces,
                    bearing.hasFCCInstantFlapAngleResponse()));
        }
        return effectors;
    }

    /**
     * Lets the linked, controllable flap bearings take what they can of the demand first. Their
     * surfaces are sampled in plot coordinates, the air pressure is taken at the computer, and
     * the predicted wrench is left out of what the thrusters must give.
     */
    private FlapPlan planFlaps(ServerSubLevel subLevel, RigidBodyHandle handle, double[] force,
                               double[] torque, boolean drive, Actuators actuators,
                               @Nullable Vector3d forward, boolean groundRoll, double dt) throws Exception {
        // No linked or captured flaps: nothing to plan.
        if (linkedFlapBearingEntries.isEmpty() && weldedEngines.flaps().capturedCount() == 0) return FlapPlan.NONE;
        List<IFCCFlapBearing> bearings = new ArrayList<>();
        List<SymmetricSailFlapAllocation.Effector> effectors = flapEffectors(bearings, actuators.snapshot, subLevel);
        if (effectors.isEmpty()) return FlapPlan.NONE;
        // Velocity and spin go into body axes, the frame the effectors use.
        Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, velocity);
        Vector3d omega = handle.getAngularVelocity(new Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, omega);
        Vector3d center = FlightPhysicsController.getMassCenter(subLevel);
        // One pressure, taken at the computer's centre, for every surface.
        double pressure = Math.max(0.0, DimensionPhysicsData.getAirPressure(level,
                AttitudeTargetUtil.localToWorld(subLevel, new Vector3d(
                        worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5))));
        // With a forward axis the fixed-wing pipeline plans instead.
        if (forward != null) {
            return planFixedWingFlaps(subLevel, bearings, effectors, velocity, omega, center, (x, y, z) -> pressure,
                    force, torque, drive, actuators, forward, groundRoll, dt);
        }
        // General mode solves for the whole demand at once.
        SymmetricSailFlapAllocation.Result result = SymmetricSailFlapAllocation.solve(effectors, force, torque,
                velocity, omega, center, center, (x, y, z) -> pressure);
        // Targets are commanded only when driving; a dry run still predicts the wrench.
        if (drive) {
            double[] angles = result.targetAnglesDeg();
            for (int i = 0; i < bearings.size() && i < angles.length; i++) {
                bearings.get(i).setFCCFlapControlActive(true);
                bearings.get(i).setFCCFlapTargetAngleDeg(angles[i]);
            }
        }
        SymmetricSailFlapAllocation.Wrench wrench = result.predictedWrench();
        // At most once per 10 ticks, as the sails log; at once after a time reset.
        long tick = level.getGameTime();
        // The tick < flapLogTick case lets the log fire at once after the game time goes back.
        if (FlapAllocationDiagnostics.isEnabled() && (tick < flapLogTick || tick - flapLogTick >= 10L)) {
            flapLogTick = tick;
            List<String> described = new ArrayList<>();
            for (SymmetricSailFlapAllocation.Effector effector : effectors) {
                described.add(effector.currentAngleDeg() + " in [" + effector.minAngleDeg() + ", " + effector.maxAngleDeg() + "]");
            }
            LOGGER.info("[FlapAllocation] computer={} effectors={} targetAnglesDeg={} predictedForce={} predictedTorque={}",
                    worldPosition, described, Arrays.toString(result.targetAnglesDeg()), wrench.force(), wrench.torque());
        }
        // The predicted wrench is the flaps' share the engines no longer have to give.
        return new FlapPlan(new double[]{wrench.force().x, wrench.force().y, wrench.force().z},
                new double[]{wrench.torque().x, wrench.torque().y, wrench.torque().z}, null);
    }

    /**
     * The FIXED_WING flap pipeline, in the order FlapAngleTrace records it. The demand is
     * low-passed, its force shaped for the flaps by airspeed against the page's V1 and VR, and
     * once a planning period the flaps are planned jointly with the engines over what their
     * servos can reach. Each bearing's command then passes the angle limits, the neutral
     * deadzone, hysteresis, the reversal guard and the slews from its previous command and from
     * its physical angle. The flap model's correction lets the allocation answer for the airflow
     * the engines' thrust changes at the flaps.
     */
    private FlapPlan planFixedWingFlaps(ServerSubLevel subLevel, List<IFCCFlapBearing> bearings,
                                        List<SymmetricSailFlapAllocation.Effector> effectors, Vector3d velocity,
                                        Vector3d omega, Vector3d center, SymmetricSailFlapAllocation.PressureSampler air,
                                        double[] force, double[] torque, boolean drive, Actuators actuators,
                                        Vector3d forward, boolean groundRoll, double dt) throws Exception {
        // Columns without a sail sample are engines.
        int count = effectors.size();
        int slots = actuators.slots.size();
        boolean[] engines = new boolean[slots];
        boolean[] immediate = new boolean[slots];
        for (int s = 0; s < slots; s++) {
            int index = actuators.slots.get(s).linkedIndex();
            engines[s] = actuators.samples.get(s) == null;
            // Own thrusters on this body push it within this step, before the flaps see the air.
            immediate[s] = actuators.entities.get(index) instanceof SmartVectorThrusterBlockEntity
                    && actuators.bodies.get(index) == subLevel;
        }
        double mass = FlightPhysicsController.getMass(subLevel);
        // One body model with this body's motion, inertia and mass; the immediate flags mark own
        // thrusters that act within the step.
        NativeBodyFlapModel model = new NativeBodyFlapModel(effectors, List.of(new NativeBodyFlapModel.Body(
                "fcc", velocity, omega, center, center, FlightPhysicsController.getInertiaTensor(subLevel), mass)),
                new int[count], new int[slots], center, dt, actuators.arms, immediate, new boolean[slots], air);
        // Predictions are made with no thrust, so the flaps' own share stays apart.
        double[][] noThrust = new double[slots][3];
        double[] current = model.currentAngles();
        double[] lower = model.minimumAngles();
        double[] upper = model.maximumAngles();
        // A bearing that reports no speed uses the schedule's default rate.
        double[] rates = new double[count];
        for (int i = 0; i < count; i++) {
            double rate = bearings.get(i).getFCCFlapMaxAngularSpeedDegPerSecond();
            rates[i] = rate > 0.0 ? rate : FlapPlanningSchedule.RATE_DEGREES_PER_SECOND;
        }
        // World up in body axes, for the wrench safety limits and the planning force.
        Vector3d up = AttitudeTargetUtil.rotateWorldToBody(subLevel, new Vector3d(0.0, 1.0, 0.0));
        // Signed airspeed along the forward axis; negative when moving backward.
        double airspeed = velocity.dot(forward);
        // The page's performance estimate, which the server tick keeps at most a second old in
        // FIXED_WING.
        FixedWingPerformance.Estimate performance = fixedWingPage.performance();
        // While slow, the engines may turn the body by part of what the flaps cannot counter.
        if (Math.abs(airspeed) < FixedWingLaunchAssist.FADE_END_SPEED) {
            // The engines' torque comes from the force demand projected on the forward axis.
            Vector3d propulsion = FixedWingLaunchAssist.propulsionTorque(actuators.samples, actuators.arms,
                    actuators.directions, actuators.limits, actuators.halfAngles,
                    array(new Vector3d(forward).mul(forward.dot(force[0], force[1], force[2]))));
            // The allowance weighs the flaps' best counter-torque against that propulsion torque
            // at this airspeed and spin.
            LaunchTorqueAllowance.set(array(FixedWingLaunchAssist.allowance(propulsion,
                    counterTorque(model, lower, upper, noThrust, propulsion), airspeed, omega,
                    FlightPhysicsController.getInertiaTensor(subLevel))));
        }
        // The low-passed demand drives the planning.
        FlapDemandFilter.Demand demand = flapDemandFilter.update(force, torque, dt);
        // Planning runs when the schedule says it is due, or when the effector count changed.
        if (flapSchedule.advance(dt, demand.torque(), plannedFlapAngles.length != count)) {
            flapSchedule.consume(demand.torque());
            // The plan starts from the previous plan when it still fits, otherwise from the
            // current angles; each trial allocation is audited as a preview.
            plannedFlapAngles = ReachableFlapPlanning.solve(
                    FixedWingFlapPlanning.planningForce(demand.force(), up, airspeed, performance, groundRoll), demand.torque(),
                    current, plannedFlapAngles.length == count ? plannedFlapAngles : current, lower, upper, rates,
                    FlapPlanningSchedule.PERIOD_SECONDS, engines, angles -> model.predict(angles, noThrust),
                    (f, t) -> audit(subLevel, actuators, allocate(actuators, f, t, false), true, dt),
                    new FlapWrenchSafety.Limits(up, forward,
                            mass * FlightPhysicsController.getGravityWorld(subLevel, 9.81).length(),
                            new AttitudeRecovery(FlightPhysicsController.getInertiaTensor(subLevel), omega, mass), groundRoll),
                    flapPlanRotation++, FixedWingFlapPlanning.allowBrakes(performance, airspeed, false, groundRoll))
                    .flaps().targetAnglesDeg();
        }
        // The planning trials are no allocation of this step.
        actuators.planned = null;
        double[] applied = new double[count];
        // Reasons are collected only when the rate-limited log is due.
        List<String> reasons = fixedWingDiagnostics.due() ? new ArrayList<>() : null;
        for (int i = 0; i < count; i++) {
            IFCCFlapBearing bearing = bearings.get(i);
            // A bearing under control continues from its last command; one not yet controlled from
            // its physical angle.
            double previous = bearing.isFCCFlapControlActive() ? bearing.getFCCFlapTargetAngleDeg() : current[i];
            // The largest move one step allows at this bearing's rate.
            double step = ReachableFlapPlanning.step(rates[i], dt);
            // The plan is clamped into the bearing's limits.
            double bounded = Math.max(lower[i], Math.min(upper[i], plannedFlapAngles[i]));
            double neutral = neutral(bounded, lower[i], upper[i]);
            // A change under the deadzone keeps the previous command: previous 3.0 and neutral 3.3
            // stay 3.0.
            double selected = Math.abs(neutral - previous) < FLAP_DEADZONE_DEG ? previous : neutral;
            // The reversal guard confirms or holds a move that would reverse direction.
            double confirmed = flapReversalGuard.confirmTimed(bearing, previous, selected, FLAP_DEADZONE_DEG,
                    false, dt).targetAngleDeg();
            // Limited to one step from the previous command: previous 2, step 1.5, confirmed 10
            // gives 3.5.
            double previousSlew = Math.max(previous - step, Math.min(previous + step, confirmed));
            // Then limited again to what the physical angle can reach within the horizon.
            double currentSlew = ReachableFlapPlanning.reachable(new double[]{previousSlew}, new double[]{current[i]},
                    new double[]{rates[i]}, ReachableFlapPlanning.HORIZON_SECONDS,
                    new double[]{lower[i]}, new double[]{upper[i]})[0];
            // The deadzone holds a flap at neutral while its goal is neutral, not a step toward a goal
            // away from it; a move of half a step records its direction.
            applied[i] = Math.abs(confirmed) < FLAP_DEADZONE_DEG ? neutral(currentSlew, lower[i], upper[i]) : currentSlew;
            // Records the applied move; a move of at least min(deadzone, half a step) counts as a
            // direction.
            flapReversalGuard.recordApplied(bearing, previous, applied[i], Math.min(FLAP_DEADZONE_DEG, step / 2));
            // One trace per flap, naming why each stage changed the angle.
            if (reasons != null) reasons.add(new FlapAngleTrace(plannedFlapAngles[i], bounded, neutral, selected,
                    confirmed, previousSlew, currentSlew, applied[i]).reasons());
            // A dry run computes the angles but commands nothing.
            if (drive) {
                bearing.setFCCFlapControlActive(true);
                bearing.setFCCFlapTargetAngleDeg(applied[i]);
            }
        }
        // One log line for all flaps.
        if (reasons != null) {
            FixedWingDiagnostics.log(diagnosticContext(subLevel),
                    "fixed_wing_flaps", "applied", String.join(";", reasons), level.getGameTime(),
                    "airspeed", airspeed, "performance", performance.status(), "angles", Arrays.toString(applied));
        }
        // The share is predicted from the angles actually commanded, not the plan.
        SymmetricSailFlapAllocation.Wrench wrench = model.predict(applied, noThrust);
        // About the physical angles, the correction holds only what the thrust changes; the flaps' move is in their share.
        return new FlapPlan(array(wrench.force()), array(wrench.torque()), model.correction(current, noThrust, true));
    }

    /** What the fixed-wing debug lines name: the body, the dimension, this computer and the tick. */
    private FixedWingDiagnostics.Context diagnosticContext(ServerSubLevel subLevel) {
        // The body's display id, dimension, computer position and tick.
        return new FixedWingDiagnostics.Context(PhysicsStructureIdentity.display(subLevel),
                level.dimension().location().toString(), worldPosition.toShortString(), level.getGameTime());
    }

    /** The torque the flaps, each moved to the better of its limits, give against the given one. */
    private static double counterTorque(NativeBodyFlapModel model, double[] lower, double[] upper, double[][] noThrust,
                                        Vector3d against) {
        // A near-zero torque needs no counter.
        if (against.lengthSquared() < 1.0e-12) return 0.0;
        // The axis points against the given torque; positive dot products counter it.
        Vector3d axis = new Vector3d(against).normalize().negate();
        double[] current = model.currentAngles();
        double now = model.predict(current, noThrust).torque().dot(axis);
        double authority = now;
        for (int i = 0; i < current.length; i++) {
            // Starting at 0 means a flap whose ends both make things worse adds nothing.
            double best = 0.0;
            for (double end : new double[]{lower[i], upper[i]}) {
                double[] angles = current.clone();
                angles[i] = end;
                best = Math.max(best, model.predict(angles, noThrust).torque().dot(axis) - now);
            }
            authority += best;
        }
        // Clamped at 0: the flaps never count as adding to the torque.
        return Math.max(0.0, authority);
    }

    /**
     * The engines' braking along the forward axis, for the demand's backward part only; the
     * engines that already brake hold their last force.
     */
    private AllocationResult brakeOnGround(Actuators actuators, double[] force, Vector3d forward) {
        int count = actuators.slots.size();
        boolean[] engines = new boolean[count];
        double[] minimums = new double[count];
        double[][] held = new double[count][3];
        for (int i = 0; i < count; i++) {
            engines[i] = actuators.samples.get(i) == null;
            minimums[i] = actuators.minimums.get(i);
            // Each column's force from the last result is held; a stopped computer has none.
            if (lastResult != null && i < lastResult.thrusterForces().length) held[i] = lastResult.thrusterForces()[i];
        }
        // Only the demand's component along the forward axis is passed on.
        return GroundLowSpeedNativeResponse.allocate(actuators.arms, actuators.directions, actuators.limits, minimums,
                actuators.halfAngles, engines, actuators.slots, forward, forward.dot(force[0], force[1], force[2]), held,
                allocator, actuators.entities.size());
    }

    /** Inside the neutral deadzone (when the range holds zero) a flap command rests at zero. */
    private static double neutral(double angle, double lower, double upper) {
        // Range [-20, 20] with 0.3 gives 0; a range [5, 20] holds no zero, so the angle stays.
        return lower <= 0.0 && upper >= 0.0 && Math.abs(angle) < FLAP_DEADZONE_DEG ? 0.0 : angle;
    }

    /**
     * In FIXED_WING the engines push along the forward axis only: those aimed along it (within
     * the 18 degrees the launch assist counts as along) without steering, the others not at all.
     * The wings and flaps carry the rest of the demand.
     */
    private static void restrictEnginesToAxis(Actuators actuators, Vector3d forward) {
        // Sail columns are left as they are; engine columns lose their steering.
        for (int i = 0; i < actuators.limits.length; i++) {
            if (actuators.samples.get(i) != null) continue;
            actuators.halfAngles[i] = 0.0;
            // 0.95 is about cos 18°; the absolute value keeps engines aimed along or against the
            // axis: (0, 0.3, 0.954) against (0, 0, 1) is kept.
            if (Math.abs(new Vector3d(actuators.directions[i]).dot(forward)) < 0.95) actuators.limits[i] = 0.0;
        }
    }

    /**
     * In FIXED_WING, the flap authority the last step's allocation showed; the scope hands it to
     * the controllers (the mouse flight controller reads it). Otherwise none is observed.
     */
    private FlapControlAuthority.Snapshot observeFlapAuthority(ServerSubLevel subLevel, RigidBodyHandle handle,
                                                               double dt) throws Exception {
        // Outside FIXED_WING no authority is observed.
        if (airframeMode != FccAirframeMode.FIXED_WING) return FlapControlAuthority.Snapshot.unavailable();
        Vector3d omega = handle.getAngularVelocity(new Vector3d());
        AttitudeTargetUtil.worldToBody(subLevel, omega);
        // The observation builds on the previous one and the last composed result.
        flapAuthority = FlapControlAuthority.observe(flapAuthority, fixedWingComposed,
                FlightPhysicsController.getInertiaTensor(subLevel), omega, dt);
        return flapAuthority;
    }

    /**
     * A stopped fixed-wing computer forgets its flap history and takes the lift off its sails,
     * which would otherwise fly uncommanded at full lift.
     */
    private void stopFixedWing() {
        // The flap history is reset in any mode; the sails are touched only in FIXED_WING.
        resetFixedWing();
        if (airframeMode != FccAirframeMode.FIXED_WING) return;
        for (ThrusterEntry entry : List.copyOf(linkedThrusters)) {
            if (level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IntegratedSailBlockEntity sail) {
                // Integrated sails are linked as thrusters, hence the walk over the thruster list.
                sail.suppressLiftForStoppedComputer(false);
            }
        }
    }

    /**
     * Forgets the flap history and the flight reference speed: on a mode change, a lost forward
     * axis and a failed or refused step.
     */
    private void resetFixedWing() {
        // Also clears the planned angles and the composed result, so the next plan starts from the
        // physical angles.
        flapDemandFilter.reset();
        flapSchedule.reset();
        flapReversalGuard.clear();
        plannedFlapAngles = new double[0];
        fixedWingComposed = null;
        flapAuthority = FlapControlAuthority.Snapshot.unavailable();
        flightReferenceSpeed = Double.NaN;
        airborneRecovery = false;
    }

    private void stopThrusters() {
        // Linked thrusters and every thruster on a linked mount are stopped.
        if (level == null) return;
        List<BlockEntity> thrusters = new ArrayList<>();
        for (ThrusterEntry entry : List.copyOf(linkedThrusters)) {
            thrusters.add(level.getBlockEntity(worldPosition.offset(entry.relativePos())));
        }
        for (MountEntry entry : List.copyOf(linkedMountEntries)) {
            if (level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IFCCSwivelMount mount) {
                for (BlockPos thrusterPos : mount.getFCCMountedThrusters()) {
                    thrusters.add(mount.getFCCMountedThrusterBlockEntity(thrusterPos));
                }
            }
        }
        for (BlockEntity be : thrusters) {
            WeldedEngineLinks.stop(be);
        }
    }

    /** Zeroes every thruster and releases every flap; done once per stop, not every step. */
    private void stopOutputs() {
        // A second stop returns at once: nothing is running and no result is held.
        if (!outputsActive && lastResult == null) return;
        outputsActive = false;
        lastResult = null;
        stopThrusters();
        if (level != null) {
            for (FlapBearingEntry entry : List.copyOf(linkedFlapBearingEntries)) {
                if (level.getBlockEntity(worldPosition.offset(entry.relativePos())) instanceof IFCCFlapBearing bearing) {
                    // Only the control flag is cleared; the bearings keep their links.
                    bearing.setFCCFlapControlActive(false);
                }
            }
        }
        // Welded engines and flaps are stopped by the weld links.
        weldedEngines.stop();
        // The menu is told the outputs stopped.
        clientSyncPending = true;
    }

    private static boolean finite(double[] values) {
        // Any NaN or infinity fails.
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    private static double[] subtract(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] array(Vector3d value) {
        return new double[]{value.x, value.y, value.z};
    }

    private static Vector3d vector(net.minecraft.world.phys.Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    // ---------------------------------------------------------------- redstone

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        // The single master switch action.
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        // A plain signal carries no proxy, so it replaces the tracked sources.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                    @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Position-only proxy signal.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                    @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos,
                                    @Nullable ProxyFace proxyFace) {
        // Only the master switch is handled.
        if (!ACTION_MASTER_SWITCH.equals(actionId)) return;
        boolean previous = masterSwitchSignalHigh;
        // Signals from an identified proxy face are tracked per source; the switch is high while
        // any source is high.
        if ((proxyId != null || proxyWorldPos != null) && proxyFace != null) {
            // A source is the proxy (by id or position) and its face.
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) masterSwitchHighSources.add(source);
            else masterSwitchHighSources.remove(source);
            // High while any tracked source is high.
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        } else {
            // An unidentified signal replaces all tracked sources with its own level.
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        }
        // Working is refreshed and saved only when the switch level changed.
        if (previous != masterSwitchSignalHigh) {
            refreshWorking();
            setChanged();
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // The actions the departing proxy held.
        Set<String> departing = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        boolean previous = masterSwitchSignalHigh;
        if (!linked && departing.contains(ACTION_MASTER_SWITCH)) {
            // A departing proxy that held the master switch takes its high sources with it.
            masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos));
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        // With no proxy left the switch reads low.
        if (!linked && proxyLinks.isEmpty()) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = false;
        }
        // The union of claims is rebuilt after every link change.
        recomputeProxyClaimedActions();
        if (previous != masterSwitchSignalHigh) refreshWorking();
        setChanged();
    }

    @Override
    public boolean acceptsProxy(@Nullable BlockPos proxyPos) {
        // The overloads without an id pass null and delegate to the id-aware versions.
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

    @Override
    @Nullable
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Override
    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        boolean previous = masterSwitchSignalHigh;
        // A proxy that stops claiming the switch loses its high sources.
        if (!claimedActions.contains(ACTION_MASTER_SWITCH)) {
            masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyPos));
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        // The union is rebuilt only when the proxy's claims changed.
        if (proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) recomputeProxyClaimedActions();
        if (previous != masterSwitchSignalHigh) refreshWorking();
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        // A read-only view of the live set.
        return Collections.unmodifiableSet(proxyClaimedActions);
    }

    private void recomputeProxyClaimedActions() {
        // Rebuilt from scratch as the union of every link's claims.
        proxyClaimedActions.clear();
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            proxyClaimedActions.addAll(link.claimedActions());
        }
    }

    /** Asks every linked proxy to drop this computer; each one calls back through notifyProxyLink. */
    public void unlinkAllProxies() {
        if (level == null || level.isClientSide) return;
        // Copied because each unlink calls back into notifyProxyLink and edits the links.
        for (RedstoneProxyLinkState.ProxyLink link : new ArrayList<>(proxyLinks.links())) {
            if (level.getBlockEntity(link.proxyPos()) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                proxy.unlinkBlock(worldPosition);
            }
        }
    }

    // ---------------------------------------------------------------- menu

    @Override
    public Component getDisplayName() {
        // The block's translated name, shown as the menu title.
        return Component.translatable("block.create_flight_control.flight_control_computer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // A new menu bound to this computer.
        return new FlightControlComputerMenu(containerId, playerInventory, this);
    }

    @Override
    public void setRemoved() {
        // Outputs stop and the broadcaster detaches before the entity is removed.
        stopOutputs();
        afnBroadcaster.detach();
        super.setRemoved();
    }

    // ---------------------------------------------------------------- save and load

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        ListTag thrusters = new ListTag();
        for (ThrusterEntry entry : linkedThrusters) {
            CompoundTag item = new CompoundTag();
            // Thrusters, mounts and bearings store offsets under rx/ry/rz; controllers under
            // cx/cy/cz.
            putRelative(item, entry.relativePos(), "rx", "ry", "rz");
            // The nozzle facing as its 3D data value, read back with from3DDataValue.
            item.putInt("dir", entry.nozzleDir().get3DDataValue());
            item.putFloat("maxThrust", entry.maxThrust());
            item.putFloat("halfAngle", entry.halfAngleDeg());
            item.putFloat("ox", entry.thrustCenterOffset()[0]);
            item.putFloat("oy", entry.thrustCenterOffset()[1]);
            item.putFloat("oz", entry.thrustCenterOffset()[2]);
            item.putString("desc", entry.blockDescriptionId());
            thrusters.add(item);
        }
        tag.put("linkedThrusters", thrusters);
        ListTag controllers = new ListTag();
        for (ControllerEntry entry : linkedControllers) {
            CompoundTag item = new CompoundTag();
            putRelative(item, entry.relativePos(), "cx", "cy", "cz");
            item.putString("desc", entry.blockDescriptionId());
            controllers.add(item);
        }
        tag.put("linkedControllers", controllers);
        ListTag mounts = new ListTag();
        for (MountEntry entry : linkedMountEntries) {
            CompoundTag item = new CompoundTag();
            putRelative(item, entry.relativePos(), "rx", "ry", "rz");
            item.putString("desc", entry.blockDescriptionId());
            mounts.add(item);
        }
        tag.put("linkedMounts", mounts);
        ListTag bearings = new ListTag();
        for (FlapBearingEntry entry : linkedFlapBearingEntries) {
            CompoundTag item = new CompoundTag();
            putRelative(item, entry.relativePos(), "rx", "ry", "rz");
            item.putString("desc", entry.blockDescriptionId());
            bearings.add(item);
        }
        tag.put("linkedFlapBearings", bearings);

        // Settings follow the link lists.
        tag.putInt("mode", mode);
        tag.putInt("debugTarget", debugTargetIndex);
        tag.putBoolean("debugApplyForces", debugApplyForces);
        tag.putBoolean("workDryRun", workDryRun);
        tag.putBoolean("workingDefault", workingDefaultEnabled);
        tag.putBoolean("masterSwitchHigh", masterSwitchSignalHigh);
        tag.putBoolean("considerGravity", considerGravity);
        tag.putBoolean("sonicBoomEnabled", sonicBoomEnabled);
        tag.putDouble("sonicBoomSpeedThreshold", sonicBoomSpeedThreshold);
        tag.putDouble("sonicBoomVolumeMultiplier", sonicBoomVolumeMultiplier);
        FccSolverIterations.write(tag, solverIterations);
        FccAllocationSettings.write(tag, allocationPriority);
        tag.putString("airframeMode", airframeMode.name());
        fixedWingAxialDemand.write(tag);
        fixedWingFlightHeights.write(tag);
        tag.putInt("fixedWingCruiseHeight", fixedWingCruiseHeight);
        fixedWingGlide.write(tag);
        fixedWingLandingPitch.write(tag);
        fixedWingStabilization.write(tag);
        tag.putInt("fixedWingClimbDegrees", fixedWingClimbDegrees);
        proxyLinks.save(tag);
        weldedEngines.write(tag);
        afnBroadcaster.write(tag, registries, clientPacket);
        // Live figures go only to clients; the save keeps just what is needed to rebuild them.
        if (clientPacket) {
            tag.putBoolean("working", working);
            tag.putInt("passiveSailCount", passiveSailCount);
            tag.putInt("mountedThrusterCount", mountedThrusterCount);
            tag.putInt("activeMountedThrusterCount", activeMountedThrusterCount);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Each list is cleared and rebuilt, so entries missing from the tag are dropped.
        linkedThrusters.clear();
        for (CompoundTag item : compounds(tag, "linkedThrusters")) {
            linkedThrusters.add(new ThrusterEntry(relativeOf(item, "rx", "ry", "rz"),
                    Direction.from3DDataValue(item.getInt("dir")), item.getFloat("maxThrust"), item.getFloat("halfAngle"),
                    new float[]{item.getFloat("ox"), item.getFloat("oy"), item.getFloat("oz")},
                    item.getString("desc")));
        }
        linkedControllers.clear();
        for (CompoundTag item : compounds(tag, "linkedControllers")) {
            linkedControllers.add(new ControllerEntry(relativeOf(item, "cx", "cy", "cz"), item.getString("desc")));
        }
        linkedMountEntries.clear();
        for (CompoundTag item : compounds(tag, "linkedMounts")) {
            linkedMountEntries.add(new MountEntry(relativeOf(item, "rx", "ry", "rz"), item.getString("desc")));
        }
        linkedFlapBearingEntries.clear();
        for (CompoundTag item : compounds(tag, "linkedFlapBearings")) {
            linkedFlapBearingEntries.add(new FlapBearingEntry(relativeOf(item, "rx", "ry", "rz"), item.getString("desc")));
        }

        // Any stored value but MODE_DEBUG loads as work mode.
        mode = tag.getInt("mode") == MODE_DEBUG ? MODE_DEBUG : MODE_WORK;
        // Clamped to 0..11.
        debugTargetIndex = Math.max(0, Math.min(DEBUG_UNIT_TARGETS.length - 1, tag.getInt("debugTarget")));
        debugApplyForces = tag.getBoolean("debugApplyForces");
        workDryRun = tag.getBoolean("workDryRun");
        // Missing keys default to on.
        workingDefaultEnabled = !tag.contains("workingDefault") || tag.getBoolean("workingDefault");
        masterSwitchSignalHigh = tag.getBoolean("masterSwitchHigh");
        considerGravity = !tag.contains("considerGravity") || tag.getBoolean("considerGravity");
        sonicBoomEnabled = !tag.contains("sonicBoomEnabled") || tag.getBoolean("sonicBoomEnabled");
        sonicBoomSpeedThreshold = tag.contains("sonicBoomSpeedThreshold")
                ? SonicBoomSettingsHolder.sanitizeSpeedThreshold(tag.getDouble("sonicBoomSpeedThreshold"))
                : DEFAULT_SONIC_BOOM_SPEED_THRESHOLD;
        sonicBoomVolumeMultiplier = tag.contains("sonicBoomVolumeMultiplier")
                ? SonicBoomSettingsHolder.sanitizeVolumeMultiplier(tag.getDouble("sonicBoomVolumeMultiplier"))
                : DEFAULT_SONIC_BOOM_VOLUME_MULTIPLIER;
        solverIterations = FccSolverIterations.read(tag);
        allocationPriority = FccAllocationSettings.read(tag);
        // The stored name is turned back into a mode.
        airframeMode = FccAirframeMode.fromName(tag.getString("airframeMode"));
        fixedWingAxialDemand = FixedWingAxialDemand.read(tag);
        fixedWingFlightHeights = FixedWingFlightHeights.read(tag);
        fixedWingCruiseHeight = FixedWingCruise.readHeight(tag);
        fixedWingGlide = FixedWingGlideAngle.read(tag);
        fixedWingLandingPitch = FixedWingLandingPitch.read(tag);
        fixedWingStabilization = FixedWingApproachDistance.read(tag);
        // Clamped to 0..60; 10 when absent.
        fixedWingClimbDegrees = tag.contains("fixedWingClimbDegrees")
                ? Math.max(0, Math.min(60, tag.getInt("fixedWingClimbDegrees"))) : 10;
        proxyLinks.load(tag);
        // The union of claims is rebuilt from the loaded links.
        recomputeProxyClaimedActions();
        weldedEngines.read(tag, clientPacket);
        afnBroadcaster.read(tag, registries, clientPacket);
        if (clientPacket) {
            // Clients take working from the packet; the server derives it from the default and the
            // switch.
            working = tag.getBoolean("working");
            passiveSailCount = tag.getInt("passiveSailCount");
            mountedThrusterCount = tag.getInt("mountedThrusterCount");
            activeMountedThrusterCount = tag.getInt("activeMountedThrusterCount");
        } else {
            working = workingDefaultEnabled != masterSwitchSignalHigh;
        }
        // The loaded links may differ from the remembered solution, so the allocator starts fresh.
        allocator.reset();
    }

    private static void putRelative(CompoundTag tag, BlockPos rel, String x, String y, String z) {
        tag.putInt(x, rel.getX());
        tag.putInt(y, rel.getY());
        tag.putInt(z, rel.getZ());
    }

    private static BlockPos relativeOf(CompoundTag tag, String x, String y, String z) {
        // Missing keys read as 0, giving the computer's own position.
        return new BlockPos(tag.getInt(x), tag.getInt(y), tag.getInt(z));
    }

    private static List<CompoundTag> compounds(CompoundTag tag, String key) {
        List<CompoundTag> result = new ArrayList<>();
        // A missing or non-list key gives an empty list, so old saves load with no links.
        if (!tag.contains(key, Tag.TAG_LIST)) return result;
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) result.add(list.getCompound(i));
        return result;
    }
}
