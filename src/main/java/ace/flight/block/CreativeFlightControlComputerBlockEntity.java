/*
 * Runs a creative-mode flight computer for a Sable physics sub-level. It keeps gains, limits and
 * modes for attitude, altitude, body-velocity and body-angular-velocity controllers and hosts a
 * mouse-flight terminal, turns redstone and proxy inputs into targets, and applies one combined
 * force and torque to the body each physics step. Main-thread changes run inside
 * NavigationControlCommitFence write scopes and end in publishNavigationConfiguration, which
 * pushes five controller snapshots into the CreativeNavigationBridge that linked navigation
 * terminals read through snapshots and leases. Physics steps run under a read scope while
 * synchronized on that bridge: they sample the vehicle, resolve a frame and compute the
 * controllers on a copy of controllerState, then either commit the wrench and its bookkeeping or
 * roll every touched field back. Settings, signal levels and telemetry go to NBT for saving and
 * client sync, and a flag tells client packets apart from saved data.
 */
package ace.flight.block;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.compat.CreativeFlapController;
import ace.flight.compat.afn.FccAfnBroadcaster;
import ace.flight.compat.afn.FccAfnHost;
import ace.flight.compat.weld.CreativeWeldedBody;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.control.FlightControllerState;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.navigation.CreativeNavigationBridge;
import ace.flight.navigation.CreativeNavigationControl;
import ace.flight.navigation.CreativeNavigationLinks;
import ace.flight.navigation.CreativeOrbitGuidance;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationControllerSnapshot;
import ace.flight.navigation.NavigationForwardReferenceSnapshot;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.NavigationThrustSnapshot;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.CreativeFixedWingControl;
import ace.flight.physics.CreativeFixedWingLift;
import ace.flight.physics.CreativeOrbitControl;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.physics.SableVelocitySemantics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.structure.FlightBodySnapshot;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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
 * One object serves every implemented interface. Navigation terminals call the NavigationComputer
 * methods, Sable drives sable$physicsTick, the settings menu opens through MenuProvider, and
 * redstone proxies use the RedstoneControllable methods. Goggles, sonic boom, forward indicator,
 * AFN broadcasting and flap bearing links each read or edit the matching fields below.
 */
public class CreativeFlightControlComputerBlockEntity extends BlockEntity
        implements NavigationComputer,
        BlockEntitySubLevelActor,
        MenuProvider,
        RedstoneControllable,
        IHaveGoggleInformation,
        SonicBoomSettingsHolder,
        ForwardIndicatorLinkTarget,
        FccAfnHost,
        FlapBearingLinkHost {
    /**
     * Holds the published controller configuration, leases and commands for navigation terminals.
     * Both physics entry points synchronize on this object for the whole step, and every lease
     * call here passes it a fresh System.nanoTime() timestamp.
     */
    private final CreativeNavigationBridge navigation = new CreativeNavigationBridge();
    /**
     * When managed() is true, the plain Sable callback returns at once and the step is driven
     * through runWeldedPhysics instead. validForOutput() is also one of the final checks before a
     * wrench is applied.
     */
    private final CreativeWeldedBody weldedBody = new CreativeWeldedBody(this);
    /**
     * Created on first use by getFlightTerminal. invalidateNavigation, the first refresh in
     * publishNavigationConfiguration and NBT writing test for null instead; when it is null, NBT
     * writing stores an empty compound.
     */
    private CreativeFlightTerminal flightTerminal;
    public CreativeWeldedBody weldedBody() {
        return weldedBody;
    }

    /**
     * Drives the decorative flap bearings and mounts. Each committed physics frame feeds it the
     * force and torque from before environment compensation. Any rejected frame, disable or
     * invalidation releases it.
     */
    private final CreativeFlapController decorativeFlaps = new CreativeFlapController(this);

    public CreativeFlapController getDecorativeFlaps() {
        return decorativeFlaps;
    }

    /**
     * The six flap bearing and mount link methods below all forward to decorativeFlaps, which owns
     * the linked positions and their indices.
     */
    @Override
    public boolean hasLinkedFlapBearingAt(BlockPos pos) {
        return decorativeFlaps.hasBearing(pos);
    }

    @Override
    public void removeFlapBearingAt(BlockPos pos) {
        decorativeFlaps.removeBearing(pos);
    }

    @Override
    public int getFlapBearingIndex(BlockPos pos) {
        return decorativeFlaps.bearingIndex(pos);
    }

    @Override
    public boolean hasLinkedMountAt(BlockPos pos) {
        return decorativeFlaps.hasMount(pos);
    }

    @Override
    public void removeMountAt(BlockPos pos) {
        decorativeFlaps.removeMount(pos);
    }

    @Override
    public int getMountIndex(BlockPos pos) {
        return decorativeFlaps.mountIndex(pos);
    }

    /**
     * Takes a supplier of the latest vehicle snapshot and syncToClient as callbacks. It is ticked
     * on the server in tick, detached in setRemoved, and written only by saveAdditional, never
     * into the client update tag.
     */
    private final FccAfnBroadcaster afnBroadcaster = new FccAfnBroadcaster(this,
            this::getNavigationVehicleStateSnapshot, this::syncToClient);

    @Override
    public FccAfnBroadcaster getAfnBroadcaster() {
        return afnBroadcaster;
    }

    /**
     * Creates the hosted terminal lazily. setLevel calls this, so the terminal exists and has the
     * level before the first tick or load.
     */
    public CreativeFlightTerminal getFlightTerminal() {
        if (flightTerminal == null) {
            flightTerminal = new CreativeFlightTerminal(this);
        }
        return flightTerminal;
    }

    /**
     * The group's redstone master signal inverts the stored default rather than forcing a state.
     * Default off with the signal high gives enabled, default on with the signal high gives
     * disabled, and a low signal leaves the default. A removed block entity always reads as
     * disabled, which keeps every later step or publish from producing output.
     */
    public boolean isComputerEnabled() {
        return !isRemoved() && computerDefaultEnabled != computerMasterSignalHigh;
    }

    public boolean isComputerDefaultEnabled() {
        return computerDefaultEnabled;
    }

    /**
     * Publishing inside the write scope makes a disable take effect on the bridge at once:
     * publishNavigationConfiguration invalidates the bridge and zeroes output whenever the
     * computer reads as not enabled.
     */
    public void setComputerDefaultEnabled(boolean enabled) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            computerDefaultEnabled = enabled;
            publishNavigationConfiguration();
            setChanged();
            syncToClient();
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Keeps the hosted terminal's level in step with this block entity's level.
        getFlightTerminal().setLevel(level);
    }

    /**
     * Holds linked navigation terminals as offsets from worldPosition;
     * getNavigationTerminalPositions turns them back into world positions. The set is immutable
     * and is only ever replaced whole, so a reader of this volatile field on another thread sees
     * either the old set or the new one.
     */
    private volatile Set<BlockPos> navigationTerminalOffsets = Set.of();
    /**
     * Holds the latest body sample. Each physics step writes it, or marks it unavailable with a
     * reason, and navigation terminals and the AFN broadcaster read it. "not_sampled" marks that
     * no step has run yet.
     */
    private volatile NavigationVehicleStateSnapshot navigationVehicle =
            NavigationVehicleStateSnapshot.unavailable("not_sampled", 0L);
    /**
     * Holds the thrust view offered to navigation readers. Every physics step first marks it
     * pending. Only a committed frame on an enabled configuration turns it into a creative
     * direct-force snapshot.
     */
    private volatile NavigationThrustSnapshot navigationThrust =
            NavigationThrustSnapshot.unavailable("not_sampled");
    /**
     * Sums every finite, positive physics time step seen by this block entity and serves as the
     * physics time stamp on each vehicle snapshot.
     */
    private double navigationPhysicsTimeSeconds;
    /**
     * Holds the command views of the last committed frame, keyed by node index: 1 attitude, 2
     * altitude, 3 velocity, 4 angular, 5 terminal. They are compared with the next frame to spot a
     * view that vanished, an orbit that changed or an attitude source that changed.
     */
    private Map<Integer, NavigationControllerCommandView> lastNavigationViews = Map.of();
    /**
     * Holds the control revision of the last committed frame. -1 never matches a real revision, so
     * the first frame after a reset always counts as a settings change.
     */
    private long lastNavigationSettingsRevision = -1L;
    /**
     * Records whether the attitude and altitude controllers were active from local inputs alone,
     * before navigation overrides. Each step restores the *LastActive fields from these, so
     * rising-edge detection in updateControllerState is not thrown off by what navigation did in
     * the previous frame.
     */
    private boolean localAttitudeWasActive;
    private boolean localAltitudeWasActive;
    /**
     * Maps the packed position of each terminal entity behind the last published link set to that
     * entity. Any change to it forces a bridge invalidation before the next publish.
     */
    private Map<Long, NavigationTerminalBlockEntity> publishedTerminalEntities = Map.of();
    /**
     * Hold the action-id prefixes of the four controller groups. navigationNode builds claim ids
     * from them, for example VELOCITY + ".body_vx_pos".
     */
    private static final String ATTITUDE = "attitude";
    private static final String ALTITUDE = "altitude";
    private static final String VELOCITY = "velocity";
    private static final String ANGULAR = "angular";
    /**
     * Is the same id as the plain "master_switch" literal used in REDSTONE_ACTIONS and in the
     * redstone switch; every other action id below carries a group prefix.
     */
    private static final String ACTION_MASTER_SWITCH = "master_switch";
    private static final String ACTION_ATTITUDE_MASTER = "attitude.master_switch";
    private static final String ACTION_ATTITUDE_LEVEL_NO_YAW = "attitude.level_no_yaw_mode";
    private static final String ACTION_ATTITUDE_LEVEL = "attitude.level_mode";
    private static final String ACTION_ATTITUDE_HOLD_CURRENT = "attitude.hold_current_mode";
    private static final String ACTION_ALTITUDE_MASTER = "altitude.master_switch";
    private static final String ACTION_ALTITUDE_HOLD_CURRENT = "altitude.switch_to_hold_current";
    private static final String ACTION_ALTITUDE_HOLD_PRESET = "altitude.switch_to_hold_preset";
    private static final String ACTION_ALTITUDE_MINIMUM = "altitude.switch_to_minimum_altitude";
    private static final String ACTION_VELOCITY_MASTER = "velocity.master_switch";
    private static final String ACTION_VELOCITY_VX_POS = "velocity.body_vx_pos";
    private static final String ACTION_VELOCITY_VX_NEG = "velocity.body_vx_neg";
    private static final String ACTION_VELOCITY_VY_POS = "velocity.body_vy_pos";
    private static final String ACTION_VELOCITY_VY_NEG = "velocity.body_vy_neg";
    private static final String ACTION_VELOCITY_VZ_POS = "velocity.body_vz_pos";
    private static final String ACTION_VELOCITY_VZ_NEG = "velocity.body_vz_neg";
    private static final String ACTION_VELOCITY_DISABLE_VX = "velocity.disable_vx";
    private static final String ACTION_VELOCITY_DISABLE_VY = "velocity.disable_vy";
    private static final String ACTION_VELOCITY_DISABLE_VZ = "velocity.disable_vz";
    private static final String ACTION_ANGULAR_MASTER = "angular.master_switch";
    private static final String ACTION_ANGULAR_WX_POS = "angular.body_wx_pos";
    private static final String ACTION_ANGULAR_WX_NEG = "angular.body_wx_neg";
    private static final String ACTION_ANGULAR_WY_POS = "angular.body_wy_pos";
    private static final String ACTION_ANGULAR_WY_NEG = "angular.body_wy_neg";
    private static final String ACTION_ANGULAR_WZ_POS = "angular.body_wz_pos";
    private static final String ACTION_ANGULAR_WZ_NEG = "angular.body_wz_neg";
    private static final String ACTION_ANGULAR_DISABLE_WX = "angular.disable_wx";
    private static final String ACTION_ANGULAR_DISABLE_WY = "angular.disable_wy";
    private static final String ACTION_ANGULAR_DISABLE_WZ = "angular.disable_wz";

    /**
     * Converts the stored offsets back to world positions: with the computer at (10, 64, 10),
     * offset (2, 0, -1) gives (12, 64, 9). The result is a new unmodifiable set, so callers can
     * keep iterating it while links change.
     */
    public Set<BlockPos> getNavigationTerminalPositions() {
        return navigationTerminalOffsets.stream()
                .map(worldPosition::offset)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Links a terminal to this computer and returns true. It returns false with nothing changed
     * when called on the client, for a terminal in another level, or across sub-levels. The offset
     * is stored before the terminal is told its computer, and the new link is published before
     * returning.
     */
    public boolean linkNavigationTerminal(NavigationTerminalBlockEntity terminal) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            if (level == null || level.isClientSide || terminal.getLevel() != level
                    || !FlightControlToolGunItem.areSameSublevel(level, worldPosition,
                    this, terminal.getBlockPos(), terminal)) {
                return false;
            }
            // A terminal points at one computer at a time, so a link held by another computer is
            // removed there first. Relinking to this same computer skips that step.
            BlockPos old = terminal.getLinkedComputerPos();
            if (old != null && !old.equals(worldPosition)
                    && level.getBlockEntity(old) instanceof NavigationComputer previous) {
                previous.removeControllerAt(terminal.getBlockPos());
            }
            // Copies, changes, then replaces the set, so the published field is never mutated in
            // place while other threads read it.
            HashSet<BlockPos> offsets = new HashSet<>(navigationTerminalOffsets);
            // The stored offset is made immutable so that a mutable position passed in cannot
            // alter it later.
            offsets.add(terminal.getBlockPos().subtract(worldPosition).immutable());
            navigationTerminalOffsets = Set.copyOf(offsets);
            terminal.setLinkedComputer(terminal.getBlockPos(), worldPosition);
            publishNavigationConfiguration();
            setChanged();
            syncToClient();
            return true;
        }
    }

    /**
     * Returns true only when both sides agree. The offset must be stored here, and the position
     * must be loaded and hold a navigation terminal that points back at this computer, in the same
     * sub-level. Publishing and every lease call use this to filter out stale or one-sided links.
     */
    @Override
    public boolean hasReciprocalControllerAt(BlockPos position) {
        return level != null && navigationTerminalOffsets.contains(position.subtract(worldPosition))
                && level.isLoaded(position)
                && level.getBlockEntity(position) instanceof NavigationTerminalBlockEntity terminal
                && terminal.isLinkedTo(worldPosition)
                && FlightControlToolGunItem.areSameSublevel(level, worldPosition,
                this, position, terminal);
    }

    /**
     * Drops the offset even when the terminal is unloaded or gone. The terminal's own link is
     * cleared only if it is loaded and still points here, so a terminal already moved to another
     * computer keeps its new link.
     */
    @Override
    public void removeControllerAt(BlockPos position) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            HashSet<BlockPos> offsets = new HashSet<>(navigationTerminalOffsets);
            offsets.remove(position.subtract(worldPosition));
            navigationTerminalOffsets = Set.copyOf(offsets);
            if (level != null && level.isLoaded(position)
                    && level.getBlockEntity(position) instanceof NavigationTerminalBlockEntity
                    terminal && terminal.isLinkedTo(worldPosition)) {
                terminal.clearLinkedComputer();
            }
            publishNavigationConfiguration();
            setChanged();
            syncToClient();
        }
    }

    /**
     * Iterates the copy returned by getNavigationTerminalPositions, so removeControllerAt
     * replacing the offset set on each pass does not disturb the loop.
     */
    public void unlinkAllNavigationTerminals() {
        for (BlockPos position : getNavigationTerminalPositions()) {
            removeControllerAt(position);
        }
    }

    /**
     * Rebuilds the five controller snapshots from the current fields and hands them to the bridge.
     * It is called after nearly every change and once per server tick. When disabled it also stops
     * output, and a change in the bridge's configuration revision invalidates the thrust snapshot.
     */
    private void publishNavigationConfiguration() {
        // Clients never publish. With no level, the disable handling below still runs but nothing
        // is published.
        if (level != null && level.isClientSide) {
            return;
        }
        if (flightTerminal != null) {
            flightTerminal.refreshHost();
        }
        boolean enabled = isComputerEnabled();
        // Invalidates only while the published configuration still says enabled, which avoids a
        // fresh invalidation on every tick while the computer stays off. Output is stopped on
        // every disabled call regardless.
        if (!enabled) {
            if (navigation.configuration().enabled()) {
                navigation.invalidate(System.nanoTime());
            }
            stopCreativeControlOutput();
        }
        if (level == null) {
            return;
        }
        // Refreshes the forward reference once and shares it between the velocity and angular
        // nodes; its revision is published with the configuration.
        NavigationForwardReferenceSnapshot reference =
                refreshNavigationForwardReferenceSnapshot();
        ArrayList<NavigationControllerSnapshot> nodes = new ArrayList<>();
        // Nodes 1 to 4 are the local controllers, at the fixed indices that physics steps look up
        // in frame views. Attitude passes no semantic axes, so navigationNode never claims an axis
        // for it, only participation.
        nodes.add(navigationNode(1, NavigationControllerKind.ATTITUDE_HOLD,
                "group.create_flight_control.creative_flight_control_computer.attitude",
                new NavigationControllerSettings.AttitudeHold(attitudeDefaultEnabled,
                        attitudeMode, bodyForwardFacing, attitudeKp, attitudeKd, true),
                ATTITUDE, enabled));
        nodes.add(navigationNode(2, NavigationControllerKind.ALTITUDE_HOLD,
                "group.create_flight_control.creative_flight_control_computer.altitude",
                new NavigationControllerSettings.AltitudeHold(altitudeDefaultEnabled,
                        altitudeMode == 0
                                ? NavigationControllerSettings.AltitudeMode.HOLD_CURRENT
                                : altitudeMode == 2
                                ? NavigationControllerSettings.AltitudeMode.MINIMUM_ALTITUDE
                                : NavigationControllerSettings.AltitudeMode.HOLD_PRESET,
                        presetAltitude, capturedAltitude, hasSetAltitude,
                        altitudeKp, altitudeKd, 0.0, 1.0, true),
                ALTITUDE, enabled, NavigationControlDomain.SemanticAxis.ALTITUDE));
        nodes.add(navigationNode(3, NavigationControllerKind.BODY_VELOCITY,
                "group.create_flight_control.creative_flight_control_computer.velocity",
                new NavigationControllerSettings.BodyVelocity(velocityDefaultEnabled,
                        bodyForwardFacing, reference,
                        new NavigationControllerSettings.AxisPd(velocityKpX, velocityKdX,
                                maxVxPos, maxVxNeg),
                        new NavigationControllerSettings.AxisPd(velocityKpY, velocityKdY,
                                maxVyPos, maxVyNeg),
                        new NavigationControllerSettings.AxisPd(velocityKpZ, velocityKdZ,
                                maxVzPos, maxVzNeg), true), VELOCITY, enabled,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z));
        nodes.add(navigationNode(4, NavigationControllerKind.BODY_ANGULAR_VELOCITY,
                "group.create_flight_control.creative_flight_control_computer.angular_velocity",
                new NavigationControllerSettings.BodyAngularVelocity(angularDefaultEnabled,
                        bodyForwardFacing, reference,
                        new NavigationControllerSettings.AxisPd(angularKpX, angularKdX,
                                maxWxPos, maxWxNeg),
                        new NavigationControllerSettings.AxisPd(angularKpY, angularKdY,
                                maxWyPos, maxWyNeg),
                        new NavigationControllerSettings.AxisPd(angularKpZ, angularKdZ,
                                maxWzPos, maxWzNeg), true), ANGULAR, enabled,
                NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X,
                NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y,
                NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z));
        // Refreshes the terminal host before its authority is read, so node 5 reflects any
        // terminal change made since the last publish.
        CreativeFlightTerminal terminal = getFlightTerminal();
        terminal.refreshHost();
        NavigationLocalAuthoritySnapshot authority = terminal.navigationLocalAuthoritySnapshot();
        // Node 5 is the hosted mouse-flight terminal. It is enabled only when the computer and the
        // terminal's own default are both on. Its settings and inputs are stamped with the current
        // game time, and it carries the terminal's own local authority snapshot and revision
        // rather than the redstone authority used by nodes 1 to 4.
        nodes.add(new NavigationControllerSnapshot(5, worldPosition,
                "block.create_flight_control.mouse_flight_controller", true, true,
                enabled && terminal.defaultEnabled, NavigationControllerKind.MOUSE_FLIGHT,
                terminal.navigationSettingsSnapshot(level.getGameTime()),
                terminal.navigationInputsSnapshot(level.getGameTime()),
                terminal.navigationNodeIncarnation(),
                terminal.navigationCapabilities(), authority.revision(), authority));
        // Publishes only reciprocally linked terminals, packed as longs; one-sided links stay in
        // the offset set but are left out here.
        Set<Long> terminals = getNavigationTerminalPositions().stream()
                .filter(this::hasReciprocalControllerAt)
                .map(BlockPos::asLong)
                .collect(Collectors.toUnmodifiableSet());
        // The cast holds because hasReciprocalControllerAt has already checked the type of each
        // entity.
        HashMap<Long, NavigationTerminalBlockEntity> entities = new HashMap<>();
        for (long position : terminals) {
            entities.put(position, (NavigationTerminalBlockEntity)
                    level.getBlockEntity(BlockPos.of(position)));
        }
        // Any difference from the last published map, such as a terminal added, dropped or
        // replaced, invalidates the bridge before publishing. The map is copied, so later edits to
        // the local HashMap cannot reach the stored one.
        if (!publishedTerminalEntities.equals(entities)) {
            navigation.invalidate(System.nanoTime());
            publishedTerminalEntities = Map.copyOf(entities);
        }
        // If publishing moved the configuration revision, the stored thrust snapshot no longer
        // matches and is marked unavailable until a physics step commits again.
        long before = navigation.configuration().revision();
        navigation.publish(enabled, nodes, terminals, reference.revision(), System.nanoTime());
        if (before != navigation.configuration().revision()) {
            navigationThrust = NavigationThrustSnapshot.unavailable("configuration_publication");
        }
    }

    /**
     * Builds one local-controller snapshot whose local authority lists what redstone proxies have
     * taken over. Participation counts as claimed when a proxy holds the group's master switch or,
     * for attitude and altitude only (indices 1 and 2), any action in the group. For example, a
     * claim on "altitude.switch_to_hold_preset" claims altitude participation, while
     * "velocity.body_vx_pos" does not claim velocity participation.
     */
    private NavigationControllerSnapshot navigationNode(int index,
                                                        NavigationControllerKind kind,
                                                        String description,
                                                        NavigationControllerSettings settings,
                                                        String prefix,
                                                        boolean enabled,
                                                        NavigationControlDomain.SemanticAxis... axes) {
        boolean participationClaimed =
                proxyClaimedActions.contains(prefix + ".master_switch")
                        || ((index == 1 || index == 2)
                        && proxyClaimedActions.stream().anyMatch(action -> action.startsWith(prefix + ".")));
        HashSet<NavigationControlDomain.SemanticAxis> claimed = new HashSet<>();
        for (NavigationControlDomain.SemanticAxis axis : axes) {
            // Maps each velocity or angular axis to the token used in its action ids. ALTITUDE and
            // any other axis map to the empty string, so they can only be claimed through
            // participation.
            String field = switch (axis) {
                case BODY_VELOCITY_X -> "vx";
                case BODY_VELOCITY_Y -> "vy";
                case BODY_VELOCITY_Z -> "vz";
                case BODY_ANGULAR_VELOCITY_X -> "wx";
                case BODY_ANGULAR_VELOCITY_Y -> "wy";
                case BODY_ANGULAR_VELOCITY_Z -> "wz";
                default -> "";
            };
            // An axis is claimed when any of its positive, negative or disable actions is claimed;
            // a proxy claiming "velocity.disable_vy", for example, claims BODY_VELOCITY_Y.
            // ALTITUDE is claimed exactly when participation is.
            if (!field.isEmpty() && (proxyClaimedActions.contains(prefix + ".body_" + field + "_pos")
                    || proxyClaimedActions.contains(prefix + ".body_" + field + "_neg")
                    || proxyClaimedActions.contains(prefix + ".disable_" + field))
                    || axis == NavigationControlDomain.SemanticAxis.ALTITUDE && participationClaimed) {
                claimed.add(axis);
            }
        }
        // The node incarnation comes from the bridge for this index, capabilities advertise every
        // axis passed in, and the authority revision is fixed at 0.
        return new NavigationControllerSnapshot(index, worldPosition, description,
                true, true, enabled, kind, settings,
                new NavigationControllerInputs.ControllerPower(enabled),
                navigation.nodeId(index), NavigationControllerCapabilities.of(true, axes), 0L,
                NavigationLocalAuthoritySnapshot.redstone(0L, participationClaimed, claimed));
    }

    /**
     * Republishes first so the snapshot reflects current settings. When the asking terminal is not
     * reciprocally linked, it reports LINK_MISMATCH with the current revision.
     */
    @Override
    public NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos terminal,
                                                                   long gameTime) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            publishNavigationConfiguration();
            CreativeNavigationBridge.Configuration config = navigation.configuration();
            if (!hasReciprocalControllerAt(terminal)) {
                return NavigationControlNetworkSnapshot.unavailable(
                        NavigationControlNetworkSnapshot.Status.LINK_MISMATCH, config.revision());
            }
            // An available snapshot carries the dimension id, this computer's position, the
            // enabled flag, topology epoch, revision, the caller's game time and the published
            // controllers.
            return new NavigationControlNetworkSnapshot(
                    NavigationControlNetworkSnapshot.Status.AVAILABLE,
                    level.dimension().location().toString(), worldPosition,
                    config.enabled(), 0, config.topology().topologyEpoch(),
                    config.revision(), gameTime, config.controllers());
        }
    }

    @Override
    public NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot() {
        return navigationVehicle;
    }

    /**
     * Lets the stored thrust snapshot judge itself against the caller's vehicle, the latest
     * sample, the current topology epoch and revision, the present time, and whether the
     * configuration is enabled on a live block entity.
     */
    @Override
    public NavigationThrustSnapshot getNavigationThrustSnapshot(
            NavigationVehicleStateSnapshot vehicle) {
        CreativeNavigationBridge.Configuration config = navigation.configuration();
        return navigationThrust.forRead(vehicle, navigationVehicle,
                config.topology().topologyEpoch(), config.revision(), System.nanoTime(),
                config.enabled() && !isRemoved());
    }

    /**
     * Accepts a lease identity only on a live server-side computer in the same dimension, from a
     * reciprocally linked terminal, and with the structure UUID of the sub-level that contains
     * this block. Any exception while resolving that sub-level counts as a mismatch.
     */
    private boolean validNavigationIdentity(NavigationLeaseIdentity identity) {
        if (identity == null || level == null || level.isClientSide || isRemoved()
                || !identity.dimensionId().equals(level.dimension().location().toString())
                || !hasReciprocalControllerAt(BlockPos.of(identity.terminalPosition()))) {
            return false;
        }
        try {
            return identity.structureId().equals(PhysicsStructureIdentity.getUuid(
                    AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this)));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Acquire, renew and publish all follow the same order: republish the configuration, validate
     * the identity, report main-thread time to the bridge, then perform the operation with a fresh
     * timestamp. Each runs inside a write scope, like the other main-thread changes.
     */
    @Override
    public NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(
            NavigationLeaseIdentity identity, long epoch,
            Set<NavigationControlDomain> domains, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            publishNavigationConfiguration();
            if (!validNavigationIdentity(identity)) {
                return CreativeNavigationBridge.failure(
                        NavigationLeaseBroker.Status.INVALID_IDENTITY);
            }
            // Reports main-thread time to the bridge, with paused false, before the bridge acts on
            // the lease.
            navigation.observeMain(System.nanoTime(), false);
            return navigation.acquire(identity, epoch, domains, revision, commands,
                    System.nanoTime());
        }
    }

    @Override
    public NavigationLeaseBroker.Status renewNavigationLease(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            publishNavigationConfiguration();
            if (!validNavigationIdentity(identity)) {
                return NavigationLeaseBroker.Status.INVALID_IDENTITY;
            }
            navigation.observeMain(System.nanoTime(), false);
            return navigation.renew(identity, token, System.nanoTime());
        }
    }

    @Override
    public NavigationLeaseBroker.Status publishNavigationCommands(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token,
            long revision, Map<NavigationControlDomain, NavigationControlCommand> commands) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            publishNavigationConfiguration();
            if (!validNavigationIdentity(identity)) {
                return NavigationLeaseBroker.Status.INVALID_IDENTITY;
            }
            navigation.observeMain(System.nanoTime(), false);
            return navigation.publishCommands(identity, token, revision, commands,
                    System.nanoTime());
        }
    }

    /**
     * Release goes straight to the bridge, with no republish, no identity check and no fence
     * scope.
     */
    @Override
    public NavigationLeaseBroker.Status releaseNavigationLease(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token) {
        return navigation.release(identity, token, System.nanoTime());
    }

    /**
     * Drops all transient output and navigation state. Flaps are released, the welded body
     * cleared, terminal participation withdrawn, published entities forgotten, the bridge
     * invalidated, and both snapshots marked "computer_unloaded". setRemoved uses it, and readData
     * uses it before loading new data.
     */
    private void invalidateNavigation() {
        decorativeFlaps.release();
        weldedBody.clear();
        if (flightTerminal != null) {
            flightTerminal.invalidateNavigationTransientState();
            flightTerminal.acceptParticipation(false);
        }
        publishedTerminalEntities = Map.of();
        navigation.invalidate(System.nanoTime());
        navigationVehicle = NavigationVehicleStateSnapshot.unavailable(
                "computer_unloaded", System.nanoTime());
        navigationThrust = NavigationThrustSnapshot.unavailable("computer_unloaded");
    }

    /**
     * Invalidation runs before super.setRemoved(). Afterwards isRemoved() is true, so
     * isComputerEnabled() is false and any later step or publish treats the computer as off.
     */
    @Override
    public void setRemoved() {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            invalidateNavigation();
            afnBroadcaster.detach();
            super.setRemoved();
        }
    }

    /**
     * Lists the actions this computer exposes to redstone proxies. A fourth argument of true marks
     * the master switches as repeatable. authoritativeExclusiveClaims treats every other action as
     * exclusive, while a master switch may be held by several proxies whose high states
     * aggregateMasterSwitchSignal combines. Mode actions are PULSE, directional targets are LEVEL
     * with strength 0 to 15, and disables are ON_OFF.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction("master_switch", "action.create_flight_control." +
                    "creative_flight_control_computer.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_ATTITUDE_MASTER, "action.create_flight_control." +
                    "creative_flight_control_computer.attitude.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_ATTITUDE_LEVEL_NO_YAW, "action.create_flight_control." +
                    "creative_flight_control_computer.attitude.level_no_yaw", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_ATTITUDE_LEVEL, "action.create_flight_control." +
                    "creative_flight_control_computer.attitude.level", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_ATTITUDE_HOLD_CURRENT, "action.create_flight_control." +
                    "creative_flight_control_computer.attitude.hold_current", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_ALTITUDE_MASTER, "action.create_flight_control." +
                    "creative_flight_control_computer.altitude.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_ALTITUDE_HOLD_CURRENT, "action.create_flight_control." +
                    "creative_flight_control_computer.altitude.switch_to_hold_current", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_ALTITUDE_HOLD_PRESET, "action.create_flight_control." +
                    "creative_flight_control_computer.altitude.switch_to_hold_preset", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_ALTITUDE_MINIMUM, "action.create_flight_control." +
                    "creative_flight_control_computer.altitude.switch_to_minimum_altitude", RedstoneSignalType.PULSE),
            new RedstoneAction(ACTION_VELOCITY_MASTER, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_VELOCITY_VX_POS, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.body_vx_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_VELOCITY_VX_NEG, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.body_vx_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_VELOCITY_VY_POS, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.body_vy_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_VELOCITY_VY_NEG, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.body_vy_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_VELOCITY_VZ_POS, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.body_vz_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_VELOCITY_VZ_NEG, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.body_vz_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_VELOCITY_DISABLE_VX, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.disable_vx", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_VELOCITY_DISABLE_VY, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.disable_vy", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_VELOCITY_DISABLE_VZ, "action.create_flight_control." +
                    "creative_flight_control_computer.velocity.disable_vz", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_ANGULAR_MASTER, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction(ACTION_ANGULAR_WX_POS, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.body_wx_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_ANGULAR_WX_NEG, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.body_wx_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_ANGULAR_WY_POS, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.body_wy_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_ANGULAR_WY_NEG, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.body_wy_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_ANGULAR_WZ_POS, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.body_wz_pos", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_ANGULAR_WZ_NEG, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.body_wz_neg", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_ANGULAR_DISABLE_WX, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.disable_wx", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_ANGULAR_DISABLE_WY, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.disable_wy", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_ANGULAR_DISABLE_WZ, "action.create_flight_control." +
                    "creative_flight_control_computer.angular_velocity.disable_wz", RedstoneSignalType.ON_OFF)
    );

    /**
     * Holds the attitude settings: the default enable (inverted by the attitude master signal),
     * the target mode, the body forward facing shared by all controllers, and the PD gains copied
     * into controllerState every step.
     */
    public boolean attitudeDefaultEnabled = false;
    public AttitudeHoldMode attitudeMode = AttitudeHoldMode.LEVEL_NO_YAW;
    public BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    /**
     * Holds the offset to the linked forward indicator. It is set through
     * setForwardIndicatorOffset, which also invalidates the bridge.
     */
    @Nullable
    private BlockPos forwardIndicatorOffset = null;
    public double attitudeKp = 5.0;
    public double attitudeKd = 1.0;

    /**
     * altitudeMode is 0 for hold current, 1 for hold preset and 2 for minimum altitude, matching
     * the mapping in publishNavigationConfiguration. presetAltitude is the target only once
     * hasSetAltitude is true; capturedAltitude holds the Y captured for hold current.
     */
    public boolean altitudeDefaultEnabled = false;
    public int altitudeMode = 0;
    public double altitudeKp = 10.0;
    public double altitudeKd = 5.0;
    public double presetAltitude = 64.0;
    public boolean hasSetAltitude = false;
    public double capturedAltitude = 0.0;

    /**
     * Hold the velocity gains per body axis. Each max field is the speed reached at full redstone
     * strength 15 in that direction and is stored as a non-negative magnitude.
     */
    public boolean velocityDefaultEnabled = true;
    public double velocityKpX = 1.0;
    public double velocityKpY = 1.0;
    public double velocityKpZ = 1.0;
    public double velocityKdX = 0.0;
    public double velocityKdY = 0.0;
    public double velocityKdZ = 0.0;
    public double maxVxPos = 5.0;
    public double maxVxNeg = 5.0;
    public double maxVyPos = 5.0;
    public double maxVyNeg = 5.0;
    public double maxVzPos = 5.0;
    public double maxVzNeg = 5.0;

    /**
     * Use the same layout for body angular velocity, with smaller default caps.
     */
    public boolean angularDefaultEnabled = true;
    public double angularKpX = 1.0;
    public double angularKpY = 1.0;
    public double angularKpZ = 1.0;
    public double angularKdX = 0.0;
    public double angularKdY = 0.0;
    public double angularKdZ = 0.0;
    public double maxWxPos = 0.2;
    public double maxWxNeg = 0.2;
    public double maxWyPos = 0.2;
    public double maxWyNeg = 0.2;
    public double maxWzPos = 0.2;
    public double maxWzNeg = 0.2;
    /**
     * When false, compensateLinearEnvironment adds only the simulated lift and does not counter
     * the predicted environment impulse.
     */
    public boolean considerGravity = true;
    /**
     * Both are replaced whole and are volatile because physics steps read them while main-thread
     * setters swap them.
     */
    private volatile CreativeFixedWingConfig fixedWingConfig = CreativeFixedWingConfig.DEFAULT;
    private volatile FixedWingLandingPitch fixedWingLandingPitch = FixedWingLandingPitch.DEFAULT;
    public int getFixedWingLandingPitchDegrees() {
        return fixedWingLandingPitch.degrees();
    }
    /**
     * Rejects invalid angles before taking the fence and does nothing when the angle is unchanged.
     * Unlike setFixedWingConfig, it does not invalidate the bridge; the new angle reaches
     * navigation through getFixedWingNavigationSettings.
     */
    public void setFixedWingLandingPitchDegrees(int degrees) {
        if (!FixedWingLandingPitch.valid(degrees)) return;
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            if (fixedWingLandingPitch.degrees() == degrees) return;
            fixedWingLandingPitch = new FixedWingLandingPitch(degrees);
            setChanged();
            syncToClient();
        }
    }
    public CreativeFixedWingConfig getFixedWingConfig() {
        return fixedWingConfig;
    }

    /**
     * Lift is simulated only with fixed wing enabled and lift simulation on, and only while the
     * forward reference is valid, matches bodyForwardFacing and comes from the linked forward
     * indicator. Otherwise physics steps add no lift.
     */
    boolean canSimulateFixedWingLift() {
        NavigationForwardReferenceSnapshot reference =
                navigationForwardReferenceSnapshot();
        return fixedWingConfig.enabled() && fixedWingConfig.simulateLift()
                && reference.isValid()
                && reference.facing() == bodyForwardFacing
                && reference.sourcePos().equals(getLinkedForwardIndicatorPos());
    }

    @Override
    public FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        // A null guidance setting passes through as null. Otherwise the landing pitch and the
        // direct orbit limits are attached to the returned settings.
        FixedWingGuidance.Settings settings = fixedWingConfig.guidance();
        return settings == null ? null : settings
                .withLandingPitchDegrees(fixedWingLandingPitch.degrees())
                .withDirectOrbit(getDirectOrbitLimits());
    }

    /**
     * Takes the tightest terminal limit over yaw, pitch and roll for both rate and acceleration.
     * Yaw 1.0, pitch 0.5 and roll 0.8 give a rate limit of 0.5.
     */
    @Override
    public CreativeOrbitGuidance.Limits getDirectOrbitLimits() {
        CreativeFlightTerminal terminal = getFlightTerminal();
        return new CreativeOrbitGuidance.Limits(
                Math.min(terminal.maxYawVelocity, Math.min(
                        terminal.maxPitchVelocity, terminal.maxRollVelocity)),
                Math.min(terminal.maxYawAcceleration, Math.min(
                        terminal.maxPitchAcceleration, terminal.maxRollAcceleration)));
    }

    /**
     * An equal config changes nothing. A null config fails requireNonNull and leaves the old one
     * in place. A real change invalidates the bridge before it is saved and synced.
     */
    public void setFixedWingConfig(CreativeFixedWingConfig config) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.writeScope()) {
            if (fixedWingConfig.equals(config)) return;
            fixedWingConfig = Objects.requireNonNull(config);
            navigation.invalidate(System.nanoTime());
            setChanged();
            syncToClient();
        }
    }

    /**
     * Hold the sonic boom settings; both setters pass the threshold and multiplier through the
     * holder's sanitizers.
     */
    public boolean sonicBoomEnabled = true;
    public double sonicBoomSpeedThreshold = 340.0;
    public double sonicBoomVolumeMultiplier = 1.0;

    /**
     * Hold the telemetry from the last physics step: the total force after environment
     * compensation and the total torque after any weld re-expression, plus each controller's own
     * part from before those steps. Rejected steps write zeros. All of these are saved and synced,
     * and goggles show the two totals.
     */
    public double lastForceX = 0.0;
    public double lastForceY = 0.0;
    public double lastForceZ = 0.0;
    public double lastTorqueX = 0.0;
    public double lastTorqueY = 0.0;
    public double lastTorqueZ = 0.0;
    public double lastAltitudeForceX = 0.0;
    public double lastAltitudeForceY = 0.0;
    public double lastAltitudeForceZ = 0.0;
    public double lastVelocityForceX = 0.0;
    public double lastVelocityForceY = 0.0;
    public double lastVelocityForceZ = 0.0;
    public double lastAttitudeTorqueX = 0.0;
    public double lastAttitudeTorqueY = 0.0;
    public double lastAttitudeTorqueZ = 0.0;
    public double lastAngularTorqueX = 0.0;
    public double lastAngularTorqueY = 0.0;
    public double lastAngularTorqueZ = 0.0;

    /**
     * Hold the master signal level for each group; each flag is XORed with the matching default
     * enable. The source sets record which proxy faces hold a switch high, so several proxies can
     * hold one switch and it drops only when the last one lets go.
     */
    private boolean attitudeMasterSignalHigh = false;
    private boolean altitudeMasterSignalHigh = false;
    private boolean computerDefaultEnabled = false;
    private boolean computerMasterSignalHigh = false;
    private final Set<RedstoneProxySignalSource> computerMasterHighSources = new HashSet<>();
    private final Set<RedstoneProxySignalSource> attitudeMasterHighSources = new HashSet<>();
    private final Set<RedstoneProxySignalSource> altitudeMasterHighSources = new HashSet<>();
    private boolean velocityMasterSignalHigh = false;
    private boolean angularMasterSignalHigh = false;
    private final Set<RedstoneProxySignalSource> velocityMasterHighSources = new HashSet<>();
    private final Set<RedstoneProxySignalSource> angularMasterHighSources = new HashSet<>();

    /**
     * Record which controllers were active in the last committed step. Goggles and the telemetry
     * getters show them, and updateControllerState uses them for rising-edge detection.
     */
    private boolean attitudeLastActive = false;
    private boolean altitudeLastActive = false;
    private boolean velocityLastActive = false;
    private boolean angularLastActive = false;
    /**
     * Records whether attitude was powered in the last step; false forces a new attitude target on
     * the next active step.
     */
    private boolean attitudeLastPowered = false;
    /**
     * Is set whenever the attitude target must be recomputed: on a mode, facing or link change, on
     * load, when a view is lost, or after a rejected frame or a participating terminal. It is
     * cleared only after applyAttitudeTarget succeeds in updateControllerState.
     */
    private boolean attitudeTargetRefreshPending = true;
    /**
     * Mark captures deferred to the next physics step. The first is the hold-current Y, when the
     * main thread could not read the sub-level. The second is the preset Y, for modes that need a
     * set altitude but have none.
     */
    private boolean pendingHoldCurrentCapture = false;
    private boolean pendingSetAltitudeCapture = false;

    /**
     * Hold redstone strengths from 0 to 15 for each direction of each velocity axis; a disable
     * flag switches its axis out of coupling.
     */
    private int vxSignalPos = 0;
    private int vxSignalNeg = 0;
    private int vySignalPos = 0;
    private int vySignalNeg = 0;
    private int vzSignalPos = 0;
    private int vzSignalNeg = 0;
    private boolean vxDisableSignalHigh = false;
    private boolean vyDisableSignalHigh = false;
    private boolean vzDisableSignalHigh = false;

    /**
     * Use the same layout for the angular velocity axes.
     */
    private int wxSignalPos = 0;
    private int wxSignalNeg = 0;
    private int wySignalPos = 0;
    private int wySignalNeg = 0;
    private int wzSignalPos = 0;
    private int wzSignalNeg = 0;
    private boolean wxDisableSignalHigh = false;
    private boolean wyDisableSignalHigh = false;
    private boolean wzDisableSignalHigh = false;
    /**
     * Records the game time of the last telemetry sync; Long.MIN_VALUE means none has happened
     * yet.
     */
    private long lastClientSyncGameTime = Long.MIN_VALUE;

    /**
     * Is replaced by a copy at the start of each physics step and restored to the saved reference
     * when the step is rejected, so a failed step never leaves half-written controller state
     * behind.
     */
    private FlightControllerState controllerState = new FlightControllerState();
    /**
     * Hold the proxy link slots and their claims. proxyClaimedActions is a flat cache of every
     * claimed action id, rebuilt by refreshProxyClaimedActions after each change.
     */
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    private final Set<String> proxyClaimedActions = new HashSet<>();

    /**
     * The block entity type comes from PlatformHooks. Applying the default facing gives
     * controllerState a forward axis before any step runs.
     */
    public CreativeFlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) PlatformHooks.CREATIVE_CONTROL_COMPUTER_BE_TYPE, pos, state);
        bodyForwardFacing.applyTo(controllerState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.creative_flight_control_computer");
    }

    /**
     * These telemetry getters return the committed *LastActive flags, not the live redstone state.
     */
    public boolean isAttitudeTelemetryActive() {
        return attitudeLastActive;
    }

    public boolean isAltitudeTelemetryActive() {
        return altitudeLastActive;
    }

    public boolean isVelocityTelemetryActive() {
        return velocityLastActive;
    }

    public boolean isAngularTelemetryActive() {
        return angularLastActive;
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

    /**
     * Bypasses the fence and publish because sonic boom settings are not part of the navigation
     * configuration.
     */
    @Override
    public void setSonicBoomSettings(boolean enabled, double speedThreshold, double volumeMultiplier) {
        sonicBoomEnabled = enabled;
        sonicBoomSpeedThreshold = SonicBoomSettingsHolder.sanitizeSpeedThreshold(speedThreshold);
        sonicBoomVolumeMultiplier = SonicBoomSettingsHolder.sanitizeVolumeMultiplier(volumeMultiplier);
        setChanged();
        syncToClient();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CreativeFlightControlComputerMenu(containerId, playerInventory, this);
    }

    /**
     * Sable's per-body callback. A welded body is driven through runWeldedPhysics instead, so this
     * returns at once in that case; otherwise the step runs under a read scope while holding the
     * bridge's monitor.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) {
        if (weldedBody.managed()) return;
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.readScope()) {
            synchronized (navigation) {
            physicsTickWithNavigation(subLevel, handle, dt);
            }
        }
    }

    /**
     * Step entry for welded bodies. When weldedBody.run returns false, output stops, the terminal
     * withdraws, and both snapshots are marked unavailable with a reason of "weld_" followed by
     * the weld status; telemetry is then synced under the usual throttle.
     */
    public void runWeldedPhysics(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) {
        try (NavigationControlCommitFence.Scope ignored =
                     NavigationControlCommitFence.readScope()) {
            synchronized (navigation) {
            if (!weldedBody.run(() -> physicsTickWithNavigation(subLevel, handle, dt))) {
                stopCreativeControlOutput();
                getFlightTerminal().invalidateNavigationTransientState();
                getFlightTerminal().acceptParticipation(false);
                navigationVehicle = NavigationVehicleStateSnapshot.unavailable(
                        "weld_" + weldedBody.status(), System.nanoTime());
                navigationThrust = NavigationThrustSnapshot.unavailable(
                        "weld_" + weldedBody.status());
                syncTelemetryToClient();
            }
            }
        }
    }

    /**
     * Holds the values updateControllerState may change outside controllerState. They are saved
     * before a step and restored if it is rejected, so a failed frame leaves no captured altitude
     * or pending flag behind.
     */
    private record LocalCaptureState(double presetAltitude,
                                     double capturedAltitude,
                                     boolean hasSetAltitude,
                                     boolean holdCapturePending,
                                     boolean setCapturePending,
                                     boolean attitudePowered) {
    }

    /**
     * Turns every controller off, resets the couplers, forgets navigation views and zeroes all
     * telemetry. The next enabled step then starts from a clean rising edge with a fresh attitude
     * target.
     */
    private void stopCreativeControlOutput() {
        decorativeFlaps.release();
        controllerState.levelHold = false;
        controllerState.altitudeHoldCoupling = false;
        controllerState.velocityCoupling = false;
        controllerState.angularVelocityCoupling = false;
        FlightPhysicsController.resetAltitudeHoldCoupling(controllerState);
        FlightPhysicsController.resetVelocityCoupling(controllerState);
        FlightPhysicsController.resetAngularVelocityCoupling(controllerState);
        attitudeLastPowered = false;
        localAltitudeWasActive = false;
        localAttitudeWasActive = false;
        attitudeTargetRefreshPending = true;
        angularLastActive = false;
        velocityLastActive = false;
        altitudeLastActive = false;
        attitudeLastActive = false;
        lastNavigationViews = Map.of();
        lastNavigationSettingsRevision = -1L;
        navigationThrust = NavigationThrustSnapshot.unavailable("computer_disabled");
        lastForceX = lastForceY = lastForceZ = 0.0;
        lastTorqueX = lastTorqueY = lastTorqueZ = 0.0;
        lastAltitudeForceX = lastAltitudeForceY = lastAltitudeForceZ = 0.0;
        lastVelocityForceX = lastVelocityForceY = lastVelocityForceZ = 0.0;
        lastAttitudeTorqueX = lastAttitudeTorqueY = lastAttitudeTorqueZ = 0.0;
        lastAngularTorqueX = lastAngularTorqueY = lastAngularTorqueZ = 0.0;

    }

    /**
     * Runs one control step. It samples the vehicle, builds local controller state, lets
     * navigation override it, and adds the terminal, orbit, fixed-wing and lift parts. It then
     * compensates for the environment and applies the wrench as an impulse, but only if every
     * commit check passes. Any exception rolls back to the saved state and zeroes output.
     */
    private void physicsTickWithNavigation(ServerSubLevel subLevel,
                                           RigidBodyHandle handle,
                                           double dt) {
        long now = System.nanoTime();
        boolean paused = level instanceof ServerLevel serverLevel
                && serverLevel.getServer().isPaused();
        // The bridge sees every physics call, paused or not, before any early return.
        navigation.observePhysics(now, paused);
        // Marks thrust pending up front, so no return or failure below can leave the previous
        // step's thrust visible.
        navigationThrust = NavigationThrustSnapshot.unavailable("physics_frame_pending");
        // A paused server, a removed entity or a non-finite or non-positive dt skips the step
        // entirely, including the vehicle sample.
        if (paused || isRemoved() || !Double.isFinite(dt) || dt <= 0.0) return;
        // Samples even when disabled, so navigation readers still see the body's live state.
        publishNavigationVehicleState(subLevel, handle, dt, now);
        if (!isComputerEnabled()) {
            stopCreativeControlOutput();
            return;
        }
        // Saves this state for rollback; see LocalCaptureState.
        LocalCaptureState captureBefore = new LocalCaptureState(
                presetAltitude, capturedAltitude, hasSetAltitude,
                pendingHoldCurrentCapture, pendingSetAltitudeCapture, attitudeLastPowered);
        // All work happens on a copy; previousState stays untouched for attitude target reuse and
        // for rollback.
        FlightControllerState previousState = controllerState;
        controllerState = previousState.copy();
        CreativeNavigationBridge.Frame frame = navigation.resolve(navigationVehicle, now);
        // True when the bridge's control revision differs from the last committed one, which tells
        // CreativeNavigationControl.apply that the settings are new.
        boolean settingsChanged = lastNavigationSettingsRevision
                != frame.configuration().controlRevision();
        Vector3d altitudeForce = new Vector3d();
        Vector3d velocityForce = new Vector3d();
        Vector3d attitudeTorque = new Vector3d();
        Vector3d angularTorque = new Vector3d();
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        Vector3d decorativeForce = new Vector3d();
        Vector3d decorativeTorque = new Vector3d();
        boolean acceptedDecorativeFrame = false;
        try {
            // Throwing here sends the step into the rollback path below.
            if (!navigationVehicle.available()) {
                throw new IllegalStateException("vehicle_sample_unavailable");
            }
            // Restores the local-only activity of the last step before updateControllerState
            // compares against it.
            attitudeLastActive = localAttitudeWasActive;
            altitudeLastActive = localAltitudeWasActive;
            // An attitude view that existed last frame but is gone now forces a new local attitude
            // target, because the held target came from navigation.
            if (lastNavigationViews.containsKey(1) && !frame.views().containsKey(1)) {
                attitudeLastActive = false;
                attitudeTargetRefreshPending = true;
            }
            // Likewise, a vanished altitude view makes the next local altitude activation a rising
            // edge, which recaptures the hold-current Y in mode 0.
            if (lastNavigationViews.containsKey(2) && !frame.views().containsKey(2)) {
                altitudeLastActive = false;
            }
            // Local controllers are computed first and their activity is remembered; navigation
            // views then overwrite whatever they control.
            updateControllerState(subLevel, handle, dt);
            localAttitudeWasActive = attitudeLastActive;
            localAltitudeWasActive = altitudeLastActive;
            CreativeNavigationControl.apply(controllerState, frame, lastNavigationViews,
                    settingsChanged);
            NavigationControllerCommandView attitudeView = frame.views().get(1);
            CreativeFlightTerminal terminal = getFlightTerminal();
            // With no navigation view for the terminal, an inherit view built from the terminal's
            // own incarnation and authority revision is used.
            NavigationControllerCommandView terminalView = frame.views().get(5);
            if (terminalView == null) {
                terminalView = NavigationControllerCommandView.inherit(
                        terminal.navigationNodeIncarnation(),
                        terminal.navigationLocalAuthorityRevision());
            }
            // Saves the revision for a recheck before commit; a terminal authority change during
            // the step rejects the frame.
            long terminalRevision = terminal.navigationLocalAuthorityRevision();
            NavigationControllerCommandView velocityView = frame.views().get(3);
            // A direct orbit command carried by the velocity view replaces the velocity targets
            // with an orbit sample.
            CreativeOrbitGuidance.Command directOrbit =
                    CreativeNavigationControl.orbitMotion(velocityView);
            CreativeOrbitGuidance.Sample orbitSample = null;
            if (directOrbit != null) {
                NavigationControllerSnapshot velocityNode =
                        frame.configuration().controllers().stream()
                                .filter(node -> node.index() == 3)
                                .findFirst()
                                .orElseThrow();
                // CUSTOM orbits take their primary authority from the angular node (4); every
                // other mode uses the terminal node (5).
                int primaryIndex = directOrbit.mode()
                        == CreativeOrbitGuidance.Mode.CUSTOM ? 4 : 5;
                NavigationControllerSnapshot primaryNode =
                        frame.configuration().controllers().stream()
                                .filter(node -> node.index() == primaryIndex)
                                .findFirst()
                                .orElseThrow();
                // Reads as (mode == FIXED_WING) != fixedWingConfig.enabled(), so a fixed-wing
                // orbit with fixed wing off, or any other mode with it on, throws. A lost orbit
                // authority throws as well.
                if (directOrbit.mode() == CreativeOrbitGuidance.Mode.FIXED_WING
                        != fixedWingConfig.enabled()
                        || !CreativeNavigationControl.directOrbitAllowed(
                        frame.views().get(primaryIndex), velocityView, controllerState,
                        velocityNode.localAuthority(), primaryNode.localAuthority())) {
                    throw new IllegalStateException("creative_orbit_authority_lost");
                }
                // Limits the orbit to the per-axis positive and negative velocity caps before
                // sampling.
                directOrbit = CreativeOrbitGuidance.limitVelocity(
                        directOrbit, navigationVehicle,
                        new Vector3d(maxVxPos, maxVyPos, maxVzPos),
                        new Vector3d(maxVxNeg, maxVyNeg, maxVzNeg));
                orbitSample = CreativeOrbitGuidance.sample(directOrbit, navigationVehicle);
                // In non-CUSTOM modes the terminal steers along the orbit sample's direction, so
                // the terminal view is rebuilt with only its direction replaced.
                if (directOrbit.mode() != CreativeOrbitGuidance.Mode.CUSTOM) {
                    terminalView = new NavigationControllerCommandView(
                            terminalView.nodeIncarnation(), terminalView.localAuthorityRevision(),
                            terminalView.sourceBootNonce(), terminalView.sourceGeneration(),
                            terminalView.commandRevision(), terminalView.participation(),
                            terminalView.targets(), orbitSample.direction());
                }
                // The orbit velocity is a world vector; it becomes the body-frame velocity target.
                Vector3d target = navigationVehicle.worldToBody(
                        orbitSample.velocity().x, orbitSample.velocity().y,
                        orbitSample.velocity().z);
                controllerState.targetVx = target.x;
                controllerState.targetVy = target.y;
                controllerState.targetVz = target.z;
            }
            // Fixed-wing navigation applies when fixed wing is enabled and the terminal view's
            // direction is tracking. The velocity and terminal authorities must then allow it, or
            // the frame is rejected.
            boolean fixedWingNavigation = fixedWingConfig.enabled()
                    && terminalView.direction().tracking();
            if (fixedWingNavigation) {
                NavigationControllerSnapshot velocityNode =
                        frame.configuration().controllers().stream()
                                .filter(node -> node.index() == 3)
                                .findFirst()
                                .orElseThrow();
                NavigationControllerSnapshot terminalNode =
                        frame.configuration().controllers().stream()
                                .filter(node -> node.index() == 5)
                                .findFirst()
                                .orElseThrow();
                if (!CreativeNavigationControl.fixedWingAllowed(
                        terminalView, velocityView, controllerState,
                        velocityNode.localAuthority(), terminalNode.localAuthority())) {
                    throw new IllegalStateException("creative_fixed_wing_authority_lost");
                }
            }
            // Starting or stopping an orbit, or changing its mode or automatic axes, resets both
            // couplers and the terminal's transient state, so history built under the old orbit
            // does not carry over.
            CreativeOrbitGuidance.Command oldMotion =
                    CreativeNavigationControl.orbitMotion(lastNavigationViews.get(3));
            boolean orbitChanged = (oldMotion == null) != (directOrbit == null)
                    || oldMotion != null && directOrbit != null
                    && (oldMotion.mode() != directOrbit.mode()
                    || !oldMotion.automaticAxes().equals(directOrbit.automaticAxes()));
            if (orbitChanged) {
                FlightPhysicsController.resetVelocityCoupling(controllerState);
                FlightPhysicsController.resetAngularVelocityCoupling(controllerState);
                terminal.invalidateNavigationTransientState();
            }
            // Only the terminal's torque output is used below.
            double[] terminalTorque = new double[3];
            NavigationPortResult terminalResult =
                    terminal.contributeNavigationWrench(terminalView, subLevel, handle,
                            dt, new double[3], terminalTorque);
            // The terminal must accept the view. Each rule that follows throws when the terminal's
            // participation does not fit the mode: fixed-wing navigation and non-CUSTOM orbits
            // need it, and a CUSTOM orbit forbids it.
            if (!terminalResult.accepted()) {
                throw new IllegalStateException("flight_terminal_rejected");
            }
            if (fixedWingNavigation && !terminalResult.participating()) {
                throw new IllegalStateException("creative_fixed_wing_terminal_inactive");
            }
            if (directOrbit != null
                    && directOrbit.mode() != CreativeOrbitGuidance.Mode.CUSTOM
                    && !terminalResult.participating()) {
                throw new IllegalStateException("creative_orbit_terminal_inactive");
            }
            if (directOrbit != null
                    && directOrbit.mode() == CreativeOrbitGuidance.Mode.CUSTOM
                    && terminalResult.participating()) {
                throw new IllegalStateException("creative_orbit_attitude_conflict");
            }
            // A participating terminal takes over attitude. Local level hold and angular coupling
            // switch off, local attitude is marked inactive and unpowered, and a new target is
            // requested for when the terminal lets go.
            if (terminalResult.participating()) {
                controllerState.levelHold = false;
                controllerState.angularVelocityCoupling = false;
                localAttitudeWasActive = false;
                attitudeLastPowered = false;
                attitudeTargetRefreshPending = true;
                torque.add(terminalTorque[0], terminalTorque[1], terminalTorque[2]);
            }
            // When navigation drives attitude and the previous step had a target from the same
            // source, that target is kept rather than rebuilt each step; a new source gets a fresh
            // target from applyAttitudeTarget.
            if (attitudeView != null && controllerState.levelHold) {
                if (previousState.hasTargetOrientation
                        && CreativeNavigationControl.sameSource(
                        lastNavigationViews.get(1), attitudeView)) {
                    controllerState.targetQx = previousState.targetQx;
                    controllerState.targetQy = previousState.targetQy;
                    controllerState.targetQz = previousState.targetQz;
                    controllerState.targetQw = previousState.targetQw;
                    controllerState.hasTargetOrientation = true;
                    controllerState.attitudeTargetMode = previousState.attitudeTargetMode;
                    controllerState.attitudeIgnoreYawError =
                            previousState.attitudeIgnoreYawError;
                } else {
                    applyAttitudeTarget(subLevel);
                }
            }
            // Each coupled controller adds its part. An uncoupled altitude, velocity or angular
            // controller is reset so it starts clean when it comes back on.
            if (controllerState.altitudeHoldCoupling) {
                altitudeForce.set(FlightPhysicsController.computeFccAltitudeHoldForce(
                        subLevel, handle, controllerState, dt));
                force.add(altitudeForce);
            } else {
                FlightPhysicsController.resetAltitudeHoldCoupling(controllerState);
            }
            if (controllerState.velocityCoupling) {
                // With an orbit sample, the velocity force comes from CreativeOrbitControl using
                // the mass; otherwise it comes from the regular velocity coupler.
                velocityForce.set(orbitSample == null
                        ? FlightPhysicsController.computeFccVelocityCouplerForce(
                        subLevel, handle, controllerState, dt)
                        : CreativeOrbitControl.force(
                        controllerState, orbitSample, navigationVehicle,
                        FlightPhysicsController.getMass(subLevel), dt));
                // Fixed-wing navigation adds a turning force computed from the velocity target,
                // the body angular velocity and the mass.
                if (fixedWingNavigation) {
                    velocityForce.add(CreativeFixedWingControl.turningForce(
                            new Vector3d(controllerState.targetVx, controllerState.targetVy,
                                    controllerState.targetVz),
                            new Vector3d(navigationVehicle.bodyAngularVelocityX(),
                                    navigationVehicle.bodyAngularVelocityY(),
                                    navigationVehicle.bodyAngularVelocityZ()),
                            FlightPhysicsController.getMass(subLevel)));
                }
                force.add(velocityForce);
            } else {
                FlightPhysicsController.resetVelocityCoupling(controllerState);
            }
            // Level hold has no reset branch; its target is managed by updateControllerState and
            // applyAttitudeTarget.
            if (controllerState.levelHold) {
                attitudeTorque.set(FlightPhysicsController.computeLevelHoldTorque(
                        subLevel, handle, controllerState));
                torque.add(attitudeTorque);
            }
            if (controllerState.angularVelocityCoupling) {
                angularTorque.set(FlightPhysicsController.computeAngularVelocityCouplerTorque(
                        subLevel, handle, controllerState, dt));
                torque.add(angularTorque);
            } else {
                FlightPhysicsController.resetAngularVelocityCoupling(controllerState);
            }
            // Lift is computed from gravity, mass and forward speed (the body velocity projected
            // on the forward axis), then turned into the body frame in place so it matches the
            // force vector.
            Vector3d simulatedLift = new Vector3d();
            if (canSimulateFixedWingLift()) {
                double forwardSpeed = new Vector3d(
                        navigationVehicle.bodyVelocityX(), navigationVehicle.bodyVelocityY(),
                        navigationVehicle.bodyVelocityZ()).dot(new Vector3d(
                        controllerState.bodyForwardX, controllerState.bodyForwardY,
                        controllerState.bodyForwardZ));
                simulatedLift = CreativeFixedWingLift.force(
                        FlightPhysicsController.getGravityWorld(subLevel, 10.0),
                        FlightPhysicsController.getMass(subLevel), forwardSpeed,
                        fixedWingConfig.minimumSpeed());
                AttitudeTargetUtil.worldToBody(subLevel, simulatedLift);
            }
            // Flaps get the controller output from before environment compensation and weld
            // re-expression.
            decorativeForce.set(force);
            decorativeTorque.set(torque);
            // Rewrites force into the actuator force needed once the predicted environment impulse
            // and the lift are accounted for.
            compensateLinearEnvironment(subLevel, handle, dt, force, simulatedLift);
            // For a welded structure, the torque is replaced by the one the weld snapshot derives
            // at its root from the force and torque.
            FlightBodySnapshot weld = FlightBodySnapshot.current(subLevel);
            if (weld != null) {
                torque.set(weld.torqueAtRoot(force, torque));
            }
            // This is the final commit gate. The bridge must still accept the frame, the computer
            // must be enabled, the weld must be valid, the terminal authority must be unchanged
            // since the step began, and both vectors must be finite; otherwise the whole step is
            // rejected.
            if (!navigation.canCommit(frame, System.nanoTime()) || !isComputerEnabled()
                    || !weldedBody.validForOutput()
                    || terminal.navigationLocalAuthorityRevision() != terminalRevision
                    || !force.isFinite() || !torque.isFinite()) {
                throw new IllegalStateException("navigation_frame_invalidated");
            }
            // Anything with a squared length up to 1e-18 (a magnitude up to 1e-9) is skipped.
            // Force and torque are applied as impulses over dt into new vectors: a force of (0,
            // 100, 0) with dt 0.05 becomes (0, 5, 0), and force itself stays unscaled for
            // telemetry.
            if (force.lengthSquared() > 1e-18
                    || torque.lengthSquared() > 1e-18) {
                FlightPhysicsController.applyFccWrench(subLevel, handle,
                        force.mul(dt, new Vector3d()), torque.mul(dt, new Vector3d()));
            }
            // Commit bookkeeping runs only after the wrench; the terminal result, participation,
            // views, revision and activity flags all move together.
            terminalResult.commitAccepted();
            terminal.acceptParticipation(terminalResult.participating());
            acceptedDecorativeFrame = true;
            // The stored views become the baseline for the next step's vanished-view, orbit-change
            // and same-source checks.
            lastNavigationViews = frame.views();
            lastNavigationSettingsRevision = frame.configuration().controlRevision();
            // The activity flags now reflect the committed state, including what navigation
            // changed.
            attitudeLastActive = controllerState.levelHold;
            altitudeLastActive = controllerState.altitudeHoldCoupling;
            velocityLastActive = controllerState.velocityCoupling;
            angularLastActive = controllerState.angularVelocityCoupling;
            // Thrust is published only while the configuration is enabled; otherwise it stays at
            // the pending value set at the top.
            if (frame.configuration().enabled()) {
                navigationThrust = NavigationThrustSnapshot.creativeDirectForce(navigationVehicle,
                        frame.configuration().topology().topologyEpoch(),
                        frame.configuration().revision());
            }
        } catch (Throwable ignored) {
            // Rolls back the step. The terminal's transient state and participation are withdrawn,
            // controllerState and the captured fields are restored, the couplers reset, all
            // activity is cleared, a new attitude target is requested and every output vector is
            // zeroed. An invalid weld also marks the vehicle snapshot unavailable.
            getFlightTerminal().invalidateNavigationTransientState();
            getFlightTerminal().acceptParticipation(false);
            if (!weldedBody.validForOutput()) {
                navigationVehicle = NavigationVehicleStateSnapshot.unavailable(
                        "weld_" + weldedBody.status(), System.nanoTime());
            }
            controllerState = previousState;
            presetAltitude = captureBefore.presetAltitude();
            capturedAltitude = captureBefore.capturedAltitude();
            hasSetAltitude = captureBefore.hasSetAltitude();
            pendingHoldCurrentCapture = captureBefore.holdCapturePending();
            pendingSetAltitudeCapture = captureBefore.setCapturePending();
            attitudeLastPowered = captureBefore.attitudePowered();
            localAltitudeWasActive = false;
            localAttitudeWasActive = false;
            FlightPhysicsController.resetAltitudeHoldCoupling(controllerState);
            FlightPhysicsController.resetVelocityCoupling(controllerState);
            FlightPhysicsController.resetAngularVelocityCoupling(controllerState);
            angularLastActive = false;
            velocityLastActive = false;
            altitudeLastActive = false;
            attitudeLastActive = false;
            attitudeTargetRefreshPending = true;
            navigationThrust = NavigationThrustSnapshot.unavailable(
                    "physics_frame_rejected");
            altitudeForce.zero();
            velocityForce.zero();
            attitudeTorque.zero();
            angularTorque.zero();
            force.zero();
            torque.zero();
        }
        // Flaps move only for committed frames; the partial tick defaults to 1.0 when no physics
        // system is stepping.
        if (acceptedDecorativeFrame) {
            SubLevelPhysicsSystem system =
                    SubLevelPhysicsSystem.currentlySteppingSystem;
            decorativeFlaps.update(subLevel, decorativeForce, decorativeTorque,
                    new Vector3d(controllerState.bodyForwardX, controllerState.bodyForwardY,
                            controllerState.bodyForwardZ),
                    system == null ? 1.0 : system.getPartialPhysicsTick(), dt);
        } else {
            decorativeFlaps.release();
        }
        // Telemetry is written on both the commit and the rollback path, so a rejected step
        // reports zeros.
        lastAltitudeForceX = altitudeForce.x; lastAltitudeForceY = altitudeForce.y;
        lastAltitudeForceZ = altitudeForce.z;
        lastVelocityForceX = velocityForce.x; lastVelocityForceY = velocityForce.y;
        lastVelocityForceZ = velocityForce.z;
        lastAttitudeTorqueX = attitudeTorque.x; lastAttitudeTorqueY = attitudeTorque.y;
        lastAttitudeTorqueZ = attitudeTorque.z;
        lastAngularTorqueX = angularTorque.x; lastAngularTorqueY = angularTorque.y;
        lastAngularTorqueZ = angularTorque.z;
        lastForceX = force.x; lastForceY = force.y; lastForceZ = force.z;
        lastTorqueX = torque.x; lastTorqueY = torque.y; lastTorqueZ = torque.z;

        // Syncs at most once every 5 game ticks.
        syncTelemetryToClient();
    }

    /**
     * Advances the physics clock only for finite, positive steps; otherwise the sample carries -1
     * as its physics time.
     */
    private void publishNavigationVehicleState(Object subLevel, RigidBodyHandle handle,
                                               double timeStep, long sampledNanos) {
        double physicsTime = -1.0;
        if (Double.isFinite(timeStep) && timeStep > 0.0) {
            navigationPhysicsTimeSeconds += timeStep;
            physicsTime = navigationPhysicsTimeSeconds;
        }
        navigationVehicle = sampleNavigationVehicle(level, subLevel, handle, timeStep, sampledNanos, physicsTime);
    }

    /** The body's snapshot at the given physics time; the regular computer samples its body the same way. */
    static NavigationVehicleStateSnapshot sampleNavigationVehicle(@Nullable Level level, Object subLevel,
                                                                  RigidBodyHandle handle, double timeStep,
                                                                  long sampledNanos, double physicsTime) {
        // Reads position, orientation, world and body velocity and body angular velocity from the
        // sub-level and handle. A missing level or structure id, or any exception, yields an
        // unavailable snapshot with a reason and the sample time.
        try {
            if (level == null) {
                return NavigationVehicleStateSnapshot.unavailable(
                        "computer_level_unavailable", sampledNanos);
            }
            UUID structureId = PhysicsStructureIdentity.getUuid(subLevel);
            if (structureId == null) {
                return NavigationVehicleStateSnapshot.unavailable(
                        "structure_identity_unavailable", sampledNanos);
            }
            Vector3d position = AttitudeTargetUtil.getLogicalPositionStrict(subLevel);
            Quaterniond orientation = AttitudeTargetUtil.getOrientation(subLevel);
            // World velocity comes from the velocity semantics for this time step. The body copy
            // is taken before conversion, so both frames are kept.
            Vector3d worldVelocity = SableVelocitySemantics
                    .controlLinearVelocityWorld(subLevel, handle, timeStep);
            Vector3d bodyVelocity = new Vector3d(worldVelocity);
            AttitudeTargetUtil.worldToBody(subLevel, bodyVelocity);
            // The handle's angular velocity is rotated into the body frame in place.
            Vector3d bodyAngularVelocity = handle.getAngularVelocity(new Vector3d());
            AttitudeTargetUtil.worldToBody(subLevel, bodyAngularVelocity);
            return new NavigationVehicleStateSnapshot(
                    NavigationVehicleStateSnapshot.Status.AVAILABLE, "",
                    level.dimension().location().toString(), structureId,
                    position.x, position.y, position.z,
                    orientation.x, orientation.y, orientation.z, orientation.w,
                    worldVelocity.x, worldVelocity.y, worldVelocity.z,
                    bodyVelocity.x, bodyVelocity.y, bodyVelocity.z,
                    bodyAngularVelocity.x, bodyAngularVelocity.y, bodyAngularVelocity.z,
                    sampledNanos, physicsTime);
        } catch (Throwable ignored) {
            return NavigationVehicleStateSnapshot.unavailable(
                    "physics_state_sample_failed", sampledNanos);
        }
    }

    /**
     * Turns the requested body-frame net force into the force the actuators must give once the
     * environment's effect over dt is counted, but only on axes some controller holds. Without
     * gravity compensation, or with no controlled axis, the lift is simply added and nothing else
     * changes.
     */
    private void compensateLinearEnvironment(Object subLevel,
                                             RigidBodyHandle handle,
                                             double dt,
                                             Vector3d requestedNetForceBody,
                                             Vector3d simulatedLiftBody) throws Exception {
        if (!considerGravity) {
            requestedNetForceBody.add(simulatedLiftBody);
            return;
        }
        boolean controlVelocityX = controllerState.velocityCoupling && controllerState.enableVx;
        boolean controlVelocityY = controllerState.velocityCoupling && controllerState.enableVy;
        boolean controlVelocityZ = controllerState.velocityCoupling && controllerState.enableVz;
        // Altitude counts as controlled unless the mode is minimum altitude and the last commanded
        // acceleration is zero or below. A minimum-altitude hold that is not pushing up therefore
        // leaves the vertical environment effect alone.
        boolean controlAltitude = controllerState.altitudeHoldCoupling
                && (!controllerState.altitudeMinimumMode
                || controllerState.lastAltitudeCommandAccel > 0.0);
        if (!controlVelocityX && !controlVelocityY && !controlVelocityZ && !controlAltitude) {
            requestedNetForceBody.add(simulatedLiftBody);
            return;
        }

        // The environment step for this mass and dt supplies both the predicted environment
        // impulse and the required-force computation below.
        double mass = FlightPhysicsController.getMass(subLevel);
        SableVelocitySemantics.LinearEnvironmentStep environmentStep =
                SableVelocitySemantics.predictLinearEnvironmentStep(subLevel, handle, mass, dt);
        Vector3d environmentImpulseBody = environmentStep.environmentImpulse();
        AttitudeTargetUtil.worldToBody(subLevel, environmentImpulseBody);
        Vector3d altitudeAxisBody = null;
        if (controlAltitude) {
            // World up is expressed in the body frame, so the projection can include the altitude
            // direction.
            altitudeAxisBody = new Vector3d(0.0, 1.0, 0.0);
            AttitudeTargetUtil.worldToBody(subLevel, altitudeAxisBody);
        }
        // The impulse is projected using the same axis flags and altitude axis, and only that
        // projected part is passed on to requiredActuatorForce.
        Vector3d controlledEnvironmentImpulse = SableVelocitySemantics
                .projectOntoControlledBodySubspace(environmentImpulseBody, controlVelocityX,
                        controlVelocityY, controlVelocityZ, altitudeAxisBody);
        requestedNetForceBody.set(environmentStep.requiredActuatorForce(
                requestedNetForceBody, controlledEnvironmentImpulse, dt));
        // Lift is added afterwards, using the same controlled-axis flags and altitude axis.
        requestedNetForceBody.add(CreativeFixedWingLift.additionalForce(
                simulatedLiftBody, true, controlVelocityX, controlVelocityY,
                controlVelocityZ, altitudeAxisBody));
    }

    /**
     * Builds local controller state from settings and redstone. A group is active when the
     * computer is on and the group's default differs from its master signal, and every target of
     * an inactive group is zero.
     */
    private void updateControllerState(Object subLevel, RigidBodyHandle handle, double dt) {
        // Reapplies the facing each step, so a facing change reaches the forward axis before any
        // controller runs.
        bodyForwardFacing.applyTo(controllerState);

        boolean computerActive = isComputerEnabled();
        boolean attitudeActive = computerActive && attitudeDefaultEnabled != attitudeMasterSignalHigh;
        boolean altitudeActive = computerActive && altitudeDefaultEnabled != altitudeMasterSignalHigh;
        boolean velocityActive = computerActive && velocityDefaultEnabled != velocityMasterSignalHigh;
        boolean angularActive = computerActive && angularDefaultEnabled != angularMasterSignalHigh;
        // Rising edges are measured against last step's flags, which the caller restored from
        // local-only activity.
        boolean attitudeRising = attitudeActive && !attitudeLastActive;
        boolean altitudeRising = altitudeActive && !altitudeLastActive;
        attitudeLastActive = attitudeActive;
        altitudeLastActive = altitudeActive;
        velocityLastActive = velocityActive;
        angularLastActive = angularActive;
        // The controller counts as enabled while any of the four groups is active.
        controllerState.enabled = attitudeActive || altitudeActive || velocityActive || angularActive;

        controllerState.levelKp = attitudeKp;
        controllerState.levelKd = attitudeKd;
        if (!attitudeActive) {
            attitudeLastPowered = false;
            AttitudeTargetUtil.clearTargetOrientation(controllerState);
            controllerState.levelHold = false;
        } else {
            // A new attitude target is needed on a rising edge, after an unpowered step, when a
            // refresh was requested, or when no target exists; otherwise the held target is kept.
            boolean needsTarget = attitudeRising || !attitudeLastPowered
                    || attitudeTargetRefreshPending || !controllerState.hasTargetOrientation;
            attitudeLastPowered = true;
            if (needsTarget) {
                try {
                    applyAttitudeTarget(subLevel);
                    attitudeTargetRefreshPending = false;
                } catch (Throwable ignored) {
                    // A failed target read keeps the refresh pending and drops level hold for this
                    // step instead of holding an outdated target.
                    attitudeTargetRefreshPending = true;
                    controllerState.levelHold = false;
                }
            }
        }
        controllerState.altitudeKp = altitudeKp;
        controllerState.altitudeKd = altitudeKd;
        // Turning altitude on in hold-current mode schedules a capture of the current Y.
        if (altitudeRising && altitudeMode == 0) {
            pendingHoldCurrentCapture = true;
        }
        // Modes that use a set altitude capture the current Y when none is set or a capture was
        // requested; this happens even while altitude is inactive.
        if (AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
                && (!hasSetAltitude || pendingSetAltitudeCapture)) {
            captureSetAltitudeFromCurrentY(subLevel);
        }
        // The hold-current capture waits until the controller is active.
        if (altitudeActive && altitudeMode == 0 && pendingHoldCurrentCapture) {
            captureHoldCurrentAltitudeFromSubLevel(subLevel);
        }
        // A mode that uses a set altitude targets presetAltitude once one exists; otherwise
        // capturedAltitude is the target.
        controllerState.targetAltitude = AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode)
                && hasSetAltitude ? presetAltitude : capturedAltitude;
        controllerState.altitudeMinimumMode = altitudeMode == 2;
        controllerState.altitudeHoldCoupling = altitudeActive;

        controllerState.velocityKpX = velocityKpX;
        controllerState.velocityKpY = velocityKpY;
        controllerState.velocityKpZ = velocityKpZ;
        controllerState.velocityKdX = velocityKdX;
        controllerState.velocityKdY = velocityKdY;
        controllerState.velocityKdZ = velocityKdZ;
        controllerState.velocityMax = 0.0;
        controllerState.enableVx = !vxDisableSignalHigh;
        controllerState.enableVy = !vyDisableSignalHigh;
        controllerState.enableVz = !vzDisableSignalHigh;
        // Each velocity target is built from the paired strengths; see targetFromSignals.
        controllerState.targetVx = velocityActive ? targetFromSignals(maxVxPos, vxSignalPos, maxVxNeg, vxSignalNeg) : 0.0;
        controllerState.targetVy = velocityActive ? targetFromSignals(maxVyPos, vySignalPos, maxVyNeg, vySignalNeg) : 0.0;
        controllerState.targetVz = velocityActive ? targetFromSignals(maxVzPos, vzSignalPos, maxVzNeg, vzSignalNeg) : 0.0;
        controllerState.velocityCoupling = velocityActive;

        controllerState.angularVelocityKpX = angularKpX;
        controllerState.angularVelocityKpY = angularKpY;
        controllerState.angularVelocityKpZ = angularKpZ;
        controllerState.angularVelocityKdX = angularKdX;
        controllerState.angularVelocityKdY = angularKdY;
        controllerState.angularVelocityKdZ = angularKdZ;
        controllerState.angularVelocityMax = 0.0;
        controllerState.enableWx = !wxDisableSignalHigh;
        controllerState.enableWy = !wyDisableSignalHigh;
        controllerState.enableWz = !wzDisableSignalHigh;
        controllerState.targetWx = angularActive ? targetFromSignals(maxWxPos, wxSignalPos, maxWxNeg, wxSignalNeg) : 0.0;
        controllerState.targetWy = angularActive ? targetFromSignals(maxWyPos, wySignalPos, maxWyNeg, wySignalNeg) : 0.0;
        controllerState.targetWz = angularActive ? targetFromSignals(maxWzPos, wzSignalPos, maxWzNeg, wzSignalNeg) : 0.0;
        controllerState.angularVelocityCoupling = angularActive;
    }

    /**
     * Scales each strength by its cap out of 15 and subtracts. Caps of 5 and 5 with strengths 15
     * and 6 give (75 - 30) / 15 = 3.0; equal strengths under equal caps give 0.
     */
    private static double targetFromSignals(double positiveMax,
                                            int positiveSignal,
                                            double negativeMax,
                                            int negativeSignal) {
        return (positiveMax * positiveSignal - negativeMax * negativeSignal) / 15.0;
    }

    /**
     * HOLD_CURRENT takes the present orientation, and the two LEVEL modes level the body while
     * keeping yaw, with LEVEL_NO_YAW also ignoring yaw error. CUSTOM only switches level hold on
     * and leaves the target orientation untouched, and any other mode clears the target.
     */
    private void applyAttitudeTarget(Object subLevel) throws Exception {
        switch (attitudeMode) {
            case LEVEL_NO_YAW -> setLevelTarget(subLevel, "levelNoYaw", true);
            case LEVEL -> setLevelTarget(subLevel, "level", false);
            case HOLD_CURRENT -> setCurrentTarget(subLevel);
            case CUSTOM -> {
                controllerState.levelHold = true;
                controllerState.attitudeTargetMode = "custom";
                controllerState.attitudeIgnoreYawError = false;
            }
            default -> AttitudeTargetUtil.clearTargetOrientation(controllerState);
        }
    }

    /**
     * Builds a level orientation that keeps the present yaw and stores it with the given mode name
     * and yaw flag.
     */
    private void setLevelTarget(Object subLevel, String mode, boolean ignoreYaw) throws Exception {
        Quaterniond target = AttitudeTargetUtil.levelOrientationKeepingYaw(subLevel, controllerState);
        AttitudeTargetUtil.setTargetOrientation(controllerState, target, mode, ignoreYaw);
    }

    /**
     * Uses the body's orientation at this moment as the target.
     */
    private void setCurrentTarget(Object subLevel) throws Exception {
        Quaterniond target = AttitudeTargetUtil.getOrientation(subLevel);
        AttitudeTargetUtil.setTargetOrientation(controllerState, target, "current", false);
    }

    /**
     * Stores the current logical Y as the preset, marks it set, clears the pending flag and marks
     * the block changed.
     */
    private void captureSetAltitudeFromCurrentY(Object subLevel) {
        Vector3d position = AttitudeTargetUtil.getLogicalPosition(subLevel);
        presetAltitude = position.y;
        hasSetAltitude = true;
        pendingSetAltitudeCapture = false;
        setChanged();
    }

    /**
     * Tries to capture at once from the main thread; if that fails, the capture stays pending for
     * the next active physics step.
     */
    private void requestHoldCurrentAltitudeCapture() {
        pendingHoldCurrentCapture = !captureHoldCurrentAltitudeFromCurrentY();
    }

    /**
     * Returns false without a level, or when locating the containing sub-level or reading its
     * position throws.
     */
    private boolean captureHoldCurrentAltitudeFromCurrentY() {
        if (level == null) {
            return false;
        }

        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this);
            captureHoldCurrentAltitudeFromSubLevel(subLevel);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stores the current logical Y as the hold-current target and clears the pending flag.
     */
    private void captureHoldCurrentAltitudeFromSubLevel(Object subLevel) {
        capturedAltitude = AttitudeTargetUtil.getLogicalPosition(subLevel).y;
        pendingHoldCurrentCapture = false;
        setChanged();
    }

    /**
     * Applies every menu setting in one write scope. Gains and caps pass through normalizeGain and
     * normalizeMax, and the sonic values through the holder's sanitizers. Publishing runs in the
     * finally block, so a failure partway through still republishes whatever was already set.
     */
    public void setConfig(boolean attitudeDefaultEnabled, int attitudeMode,
                          int bodyForwardFacing, double attitudeKp, double attitudeKd,
                          boolean altitudeDefaultEnabled, int altitudeMode,
                          boolean altitudeHasSetAltitude,
                          double altitudeKp, double altitudeKd,
                          double presetAltitude,
                          boolean velocityDefaultEnabled,
                          double velocityKpX, double velocityKpY, double velocityKpZ,
                          double velocityKdX, double velocityKdY, double velocityKdZ,
                          double maxVxPos, double maxVxNeg,
                          double maxVyPos, double maxVyNeg,
                          double maxVzPos, double maxVzNeg,
                          boolean angularDefaultEnabled,
                          double angularKpX, double angularKpY, double angularKpZ,
                          double angularKdX, double angularKdY, double angularKdZ,
                          double maxWxPos, double maxWxNeg,
                          double maxWyPos, double maxWyNeg,
                          double maxWzPos, double maxWzNeg,
                          boolean considerGravity,
                          boolean sonicBoomEnabled,
                          double sonicBoomSpeedThreshold,
                          double sonicBoomVolumeMultiplier) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
        // Keeps the previous mode to detect a switch into hold current, which triggers an
        // immediate capture.
        int previousAltitudeMode = this.altitudeMode;
        this.attitudeDefaultEnabled = attitudeDefaultEnabled;
        // Converts the menu's int indices to enum values.
        this.attitudeMode = AttitudeHoldMode.fromControlIndex(attitudeMode);
        // A locked forward direction is not replaced by the configured value.
        if (!isForwardDirectionLocked()) {
            this.bodyForwardFacing = BodyForwardFacing.fromControlIndex(bodyForwardFacing);
        }
        this.attitudeKp = normalizeGain(attitudeKp, this.attitudeKp);
        this.attitudeKd = normalizeGain(attitudeKd, this.attitudeKd);
        // Any config change requests a new attitude target on the next active step.
        this.attitudeTargetRefreshPending = true;
        this.altitudeDefaultEnabled = altitudeDefaultEnabled;
        this.altitudeMode = sanitizeAltitudeMode(altitudeMode);
        this.altitudeKp = normalizeGain(altitudeKp, this.altitudeKp);
        this.altitudeKd = normalizeGain(altitudeKd, this.altitudeKd);
        // An explicit finite preset wins. Otherwise a set-altitude mode with no preset yet
        // requests a capture on the next step, and a non-finite preset is ignored.
        if (altitudeHasSetAltitude && Double.isFinite(presetAltitude)) {
            this.presetAltitude = presetAltitude;
            this.hasSetAltitude = true;
            this.pendingSetAltitudeCapture = false;
        } else if (AltitudeHoldBlockEntity.modeUsesSetAltitude(this.altitudeMode) && !this.hasSetAltitude) {
            this.pendingSetAltitudeCapture = true;
        }
        // Hold current never needs a preset capture, and entering it from another mode captures
        // the current Y now. Any other mode cancels a pending hold capture.
        if (this.altitudeMode == 0) {
            this.pendingSetAltitudeCapture = false;
            if (previousAltitudeMode != 0) {
                requestHoldCurrentAltitudeCapture();
            }
        } else {
            this.pendingHoldCurrentCapture = false;
        }
        this.velocityDefaultEnabled = velocityDefaultEnabled;
        this.velocityKpX = normalizeGain(velocityKpX, this.velocityKpX);
        this.velocityKpY = normalizeGain(velocityKpY, this.velocityKpY);
        this.velocityKpZ = normalizeGain(velocityKpZ, this.velocityKpZ);
        this.velocityKdX = normalizeGain(velocityKdX, this.velocityKdX);
        this.velocityKdY = normalizeGain(velocityKdY, this.velocityKdY);
        this.velocityKdZ = normalizeGain(velocityKdZ, this.velocityKdZ);
        this.maxVxPos = normalizeMax(maxVxPos, this.maxVxPos);
        this.maxVxNeg = normalizeMax(maxVxNeg, this.maxVxNeg);
        this.maxVyPos = normalizeMax(maxVyPos, this.maxVyPos);
        this.maxVyNeg = normalizeMax(maxVyNeg, this.maxVyNeg);
        this.maxVzPos = normalizeMax(maxVzPos, this.maxVzPos);
        this.maxVzNeg = normalizeMax(maxVzNeg, this.maxVzNeg);
        this.angularDefaultEnabled = angularDefaultEnabled;
        this.angularKpX = normalizeGain(angularKpX, this.angularKpX);
        this.angularKpY = normalizeGain(angularKpY, this.angularKpY);
        this.angularKpZ = normalizeGain(angularKpZ, this.angularKpZ);
        this.angularKdX = normalizeGain(angularKdX, this.angularKdX);
        this.angularKdY = normalizeGain(angularKdY, this.angularKdY);
        this.angularKdZ = normalizeGain(angularKdZ, this.angularKdZ);
        this.maxWxPos = normalizeMax(maxWxPos, this.maxWxPos);
        this.maxWxNeg = normalizeMax(maxWxNeg, this.maxWxNeg);
        this.maxWyPos = normalizeMax(maxWyPos, this.maxWyPos);
        this.maxWyNeg = normalizeMax(maxWyNeg, this.maxWyNeg);
        this.maxWzPos = normalizeMax(maxWzPos, this.maxWzPos);
        this.maxWzNeg = normalizeMax(maxWzNeg, this.maxWzNeg);
        this.considerGravity = considerGravity;

        this.sonicBoomEnabled = sonicBoomEnabled;
        this.sonicBoomSpeedThreshold = SonicBoomSettingsHolder.sanitizeSpeedThreshold(sonicBoomSpeedThreshold);
        this.sonicBoomVolumeMultiplier = SonicBoomSettingsHolder.sanitizeVolumeMultiplier(sonicBoomVolumeMultiplier);
                setChanged();
                syncToClient();
            } finally {
                publishNavigationConfiguration();
            }
        }
    }

    /**
     * Appends the hosted terminal's actions with a "flight_terminal." prefix so their ids cannot
     * clash with the computer's; applyRedstoneSignal strips the prefix again.
     */
    @Override
    public List<RedstoneAction> getRedstoneActions() {
        ArrayList<RedstoneAction> actions = new ArrayList<>(REDSTONE_ACTIONS);
        for (RedstoneAction action : getFlightTerminal().getRedstoneActions()) {
            actions.add(new RedstoneAction("flight_terminal." + action.id(), action.translationKey(),
                    action.signalType(), action.repeatable()));
        }
        return List.copyOf(actions);
    }

    /**
     * A terminal action is labelled with the terminal group and the terminal's own name. A
     * computer action with a known group shows that group, with the index added when targetIndex
     * is above 1. master_switch has no group, so it falls back to the interface default.
     */
    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        if (actionId.startsWith("flight_terminal.")) {
            return Component.translatable(
                    "action.create_flight_control.creative_flight_control_computer.composed",
                    Component.translatable("group.create_flight_control."
                            + "creative_flight_control_computer.flight_terminal"),
                    getFlightTerminal().getRedstoneActionDisplayName(actionId.substring(
                            "flight_terminal.".length()),
                            targetIndex));
        }
        String groupKey = ACTION_GROUP_KEYS.get(actionId);
        RedstoneAction action = findAction(actionId);
        if (groupKey != null && action != null) {
            Component group = targetIndex > 1
                    ? Component.translatable(groupKey + ".indexed", targetIndex)
                    : Component.translatable(groupKey);
            return Component.translatable("action.create_flight_control."
                            + "creative_flight_control_computer.composed",
                    group, getUngroupedRedstoneActionDisplayName(actionId));
        }
        return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
    }

    /**
     * Velocity and angular actions get direction words from CouplerDirectionLabels for the current
     * facing, but only while a forward indicator is linked. Otherwise, and for actions tied to no
     * axis, the plain translation key is used. Unknown ids are shown literally.
     */
    public Component getUngroupedRedstoneActionDisplayName(String actionId) {
        if (actionId.startsWith("flight_terminal.")) {
            return getFlightTerminal().getRedstoneActionDisplayName(actionId.substring(
                    "flight_terminal.".length()), 1);
        }
        RedstoneAction action = findAction(actionId);
        if (action == null) return Component.literal(actionId);
        Direction.Axis axis = switch (actionId) {
            case ACTION_VELOCITY_VX_POS, ACTION_VELOCITY_VX_NEG, ACTION_VELOCITY_DISABLE_VX,
                 ACTION_ANGULAR_WX_POS, ACTION_ANGULAR_WX_NEG, ACTION_ANGULAR_DISABLE_WX ->
                    Direction.Axis.X;
            case ACTION_VELOCITY_VY_POS, ACTION_VELOCITY_VY_NEG, ACTION_VELOCITY_DISABLE_VY,
                 ACTION_ANGULAR_WY_POS, ACTION_ANGULAR_WY_NEG, ACTION_ANGULAR_DISABLE_WY ->
                    Direction.Axis.Y;
            case ACTION_VELOCITY_VZ_POS, ACTION_VELOCITY_VZ_NEG, ACTION_VELOCITY_DISABLE_VZ,
                 ACTION_ANGULAR_WZ_POS, ACTION_ANGULAR_WZ_NEG, ACTION_ANGULAR_DISABLE_WZ ->
                    Direction.Axis.Z;
            default -> null;
        };
        if (axis == null || !hasForwardIndicatorLink()) {
            return Component.translatable(action.translationKey());
        }
        boolean angular = actionId.startsWith(ANGULAR + ".");
        CouplerDirectionLabels.DirectionPair pair = angular
                ? CouplerDirectionLabels.angular(bodyForwardFacing, axis)
                : CouplerDirectionLabels.linear(bodyForwardFacing, axis);
        return switch (actionId) {
            case ACTION_VELOCITY_VX_POS, ACTION_VELOCITY_VY_POS, ACTION_VELOCITY_VZ_POS ->
                    Component.translatable("action.create_flight_control." +
                            "velocity_coupler.directional_velocity",
                            pair.positiveComponent());
            case ACTION_VELOCITY_VX_NEG, ACTION_VELOCITY_VY_NEG, ACTION_VELOCITY_VZ_NEG ->
                    Component.translatable("action.create_flight_control." +
                            "velocity_coupler.directional_velocity",
                            pair.negativeComponent());
            case ACTION_VELOCITY_DISABLE_VX, ACTION_VELOCITY_DISABLE_VY,
                 ACTION_VELOCITY_DISABLE_VZ ->
                    Component.translatable("action.create_flight_control." +
                            "velocity_coupler.directional_disable",
                            pair.positiveComponent(), pair.negativeComponent());
            case ACTION_ANGULAR_WX_POS, ACTION_ANGULAR_WY_POS, ACTION_ANGULAR_WZ_POS ->
                    Component.translatable("action.create_flight_control." +
                            "angular_velocity_coupler.directional_velocity",
                            pair.positiveComponent());
            case ACTION_ANGULAR_WX_NEG, ACTION_ANGULAR_WY_NEG, ACTION_ANGULAR_WZ_NEG ->
                    Component.translatable("action.create_flight_control." +
                            "angular_velocity_coupler.directional_velocity",
                            pair.negativeComponent());
            case ACTION_ANGULAR_DISABLE_WX, ACTION_ANGULAR_DISABLE_WY, ACTION_ANGULAR_DISABLE_WZ ->
                    Component.translatable("action.create_flight_control." +
                            "angular_velocity_coupler.directional_disable",
                            pair.positiveComponent(), pair.negativeComponent());
            default -> Component.translatable(action.translationKey());
        };
    }

    /**
     * Unproxied entry. It passes a null id, position and face, which aggregateMasterSwitchSignal
     * treats as replacing every recorded source.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        // Unproxied signal: no proxy identity or face is known.
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
            } finally {
                publishNavigationConfiguration();
            }
        }
    }

    /**
     * Position-only proxy entry; the proxy id is null.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
                                    int strength, @Nullable BlockPos proxyWorldPos,
                                    @Nullable ProxyFace proxyFace) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null,
                        proxyWorldPos, proxyFace);
            } finally {
                publishNavigationConfiguration();
            }
        }
    }

    /**
     * Applies one action. Master switches aggregate per source, mode pulses act only on a rising
     * edge, directional actions store the clamped strength, and disables store the level.
     * "flight_terminal." ids are forwarded with the prefix removed, and any other id is ignored.
     * The finally block republishes and syncs even if a branch throws.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
                                    int strength, @Nullable UUID proxyId,
                                    @Nullable BlockPos proxyWorldPos,
                                    @Nullable ProxyFace proxyFace) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                switch (actionId) {
                    case "master_switch" -> computerMasterSignalHigh =
                            aggregateMasterSwitchSignal(computerMasterHighSources, isHigh,
                                    proxyId, proxyWorldPos, proxyFace);
                    case ACTION_ATTITUDE_MASTER -> attitudeMasterSignalHigh =
                            aggregateMasterSwitchSignal(attitudeMasterHighSources, isHigh,
                                    proxyId, proxyWorldPos, proxyFace);
                    // Each mode pulse marks the attitude target for refresh, so the new mode takes
                    // effect on the next active step.
                    case ACTION_ATTITUDE_LEVEL_NO_YAW -> {
                        if (isRisingEdge) {
                            attitudeMode = AttitudeHoldMode.LEVEL_NO_YAW;
                            attitudeTargetRefreshPending = true;
                            setChanged();
                        }
                    }
                    case ACTION_ATTITUDE_LEVEL -> {
                        if (isRisingEdge) {
                            attitudeMode = AttitudeHoldMode.LEVEL;
                            attitudeTargetRefreshPending = true;
                            setChanged();
                        }
                    }
                    case ACTION_ATTITUDE_HOLD_CURRENT -> {
                        if (isRisingEdge) {
                            attitudeMode = AttitudeHoldMode.HOLD_CURRENT;
                            attitudeTargetRefreshPending = true;
                            setChanged();
                        }
                    }
                    case ACTION_ALTITUDE_MASTER -> altitudeMasterSignalHigh =
                            aggregateMasterSwitchSignal(altitudeMasterHighSources, isHigh,
                                    proxyId, proxyWorldPos, proxyFace);
                    // Switches to hold current and tries to capture the Y right away.
                    case ACTION_ALTITUDE_HOLD_CURRENT -> {
                        if (isRisingEdge) {
                            altitudeMode = 0;
                            pendingSetAltitudeCapture = false;
                            requestHoldCurrentAltitudeCapture();
                            setChanged();
                        }
                    }
                    // Preset and minimum modes both need a set altitude; without one, the next
                    // physics step captures the current Y.
                    case ACTION_ALTITUDE_HOLD_PRESET -> {
                        if (isRisingEdge) {
                            altitudeMode = 1;
                            pendingHoldCurrentCapture = false;
                            if (!hasSetAltitude) {
                                pendingSetAltitudeCapture = true;
                            }
                            setChanged();
                        }
                    }
                    case ACTION_ALTITUDE_MINIMUM -> {
                        if (isRisingEdge) {
                            altitudeMode = 2;
                            pendingHoldCurrentCapture = false;
                            if (!hasSetAltitude) {
                                pendingSetAltitudeCapture = true;
                            }
                            setChanged();
                        }
                    }
                    case ACTION_VELOCITY_MASTER -> velocityMasterSignalHigh =
                            aggregateMasterSwitchSignal(velocityMasterHighSources, isHigh,
                                    proxyId, proxyWorldPos, proxyFace);
                    case ACTION_VELOCITY_VX_POS -> vxSignalPos = clampStrength(strength);
                    case ACTION_VELOCITY_VX_NEG -> vxSignalNeg = clampStrength(strength);
                    case ACTION_VELOCITY_VY_POS -> vySignalPos = clampStrength(strength);
                    case ACTION_VELOCITY_VY_NEG -> vySignalNeg = clampStrength(strength);
                    case ACTION_VELOCITY_VZ_POS -> vzSignalPos = clampStrength(strength);
                    case ACTION_VELOCITY_VZ_NEG -> vzSignalNeg = clampStrength(strength);
                    case ACTION_VELOCITY_DISABLE_VX -> vxDisableSignalHigh = isHigh;
                    case ACTION_VELOCITY_DISABLE_VY -> vyDisableSignalHigh = isHigh;
                    case ACTION_VELOCITY_DISABLE_VZ -> vzDisableSignalHigh = isHigh;
                    case ACTION_ANGULAR_MASTER -> angularMasterSignalHigh =
                            aggregateMasterSwitchSignal(angularMasterHighSources, isHigh,
                                    proxyId, proxyWorldPos, proxyFace);
                    case ACTION_ANGULAR_WX_POS -> wxSignalPos = clampStrength(strength);
                    case ACTION_ANGULAR_WX_NEG -> wxSignalNeg = clampStrength(strength);
                    case ACTION_ANGULAR_WY_POS -> wySignalPos = clampStrength(strength);
                    case ACTION_ANGULAR_WY_NEG -> wySignalNeg = clampStrength(strength);
                    case ACTION_ANGULAR_WZ_POS -> wzSignalPos = clampStrength(strength);
                    case ACTION_ANGULAR_WZ_NEG -> wzSignalNeg = clampStrength(strength);
                    case ACTION_ANGULAR_DISABLE_WX -> wxDisableSignalHigh = isHigh;
                    case ACTION_ANGULAR_DISABLE_WY -> wyDisableSignalHigh = isHigh;
                    case ACTION_ANGULAR_DISABLE_WZ -> wzDisableSignalHigh = isHigh;
                    default -> {
                        if (actionId.startsWith("flight_terminal.")) {
                            getFlightTerminal().applyRedstoneSignal(actionId.substring(
                                    "flight_terminal.".length()),
                                    isHigh, isRisingEdge, strength, proxyId, proxyWorldPos, proxyFace);
                        }
                    }
                }
            } finally {
                publishNavigationConfiguration();
                syncToClient();
            }
        }
    }

    /**
     * Returns the new master level. Without a full source (no id and no position, or no face), the
     * signal is taken as given and all recorded sources are dropped. Otherwise the source joins or
     * leaves the set, and the level stays high while any source remains. With proxies A and B
     * high, A going low leaves it high; B going low then makes it low.
     */
    private static boolean aggregateMasterSwitchSignal(Set<RedstoneProxySignalSource> highSources,
                                                       boolean isHigh,
                                                       @Nullable UUID proxyId,
                                                       @Nullable BlockPos proxyWorldPos,
                                                       @Nullable ProxyFace proxyFace) {
        if ((proxyId == null && proxyWorldPos == null) || proxyFace == null) {
            highSources.clear();
            return isHigh;
        }
        RedstoneProxySignalSource source =
                new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
        if (isHigh) {
            highSources.add(source);
        } else {
            highSources.remove(source);
        }
        return !highSources.isEmpty();
    }

    /**
     * Drops this proxy's sources for the computer master and reports whether the level flipped;
     * the four methods below do the same for each controller group.
     */
    private boolean removeComputerMasterSourcesForProxy(@Nullable UUID proxyId,
                                                        @Nullable BlockPos proxyWorldPos) {
        boolean previous = computerMasterSignalHigh;
        removeMasterSourcesForProxy(computerMasterHighSources, proxyId, proxyWorldPos);
        computerMasterSignalHigh = !computerMasterHighSources.isEmpty();
        return previous != computerMasterSignalHigh;
    }

    private boolean removeAttitudeMasterSourcesForProxy(@Nullable UUID proxyId,
                                                        @Nullable BlockPos proxyWorldPos) {
        boolean previous = attitudeMasterSignalHigh;
        removeMasterSourcesForProxy(attitudeMasterHighSources, proxyId, proxyWorldPos);
        attitudeMasterSignalHigh = !attitudeMasterHighSources.isEmpty();
        return previous != attitudeMasterSignalHigh;
    }

    private boolean removeAltitudeMasterSourcesForProxy(@Nullable UUID proxyId,
                                                        @Nullable BlockPos proxyWorldPos) {
        boolean previous = altitudeMasterSignalHigh;
        removeMasterSourcesForProxy(altitudeMasterHighSources, proxyId, proxyWorldPos);
        altitudeMasterSignalHigh = !altitudeMasterHighSources.isEmpty();
        return previous != altitudeMasterSignalHigh;
    }

    private boolean removeVelocityMasterSourcesForProxy(@Nullable UUID proxyId,
                                                        @Nullable BlockPos proxyWorldPos) {
        boolean previous = velocityMasterSignalHigh;
        removeMasterSourcesForProxy(velocityMasterHighSources, proxyId, proxyWorldPos);
        velocityMasterSignalHigh = !velocityMasterHighSources.isEmpty();
        return previous != velocityMasterSignalHigh;
    }

    private boolean removeAngularMasterSourcesForProxy(@Nullable UUID proxyId,
                                                       @Nullable BlockPos proxyWorldPos) {
        boolean previous = angularMasterSignalHigh;
        removeMasterSourcesForProxy(angularMasterHighSources, proxyId, proxyWorldPos);
        angularMasterSignalHigh = !angularMasterHighSources.isEmpty();
        return previous != angularMasterSignalHigh;
    }

    /**
     * With no identity at all, every source is dropped; otherwise only the sources that belongsTo
     * reports for this proxy.
     */
    private static void removeMasterSourcesForProxy(Set<RedstoneProxySignalSource> highSources,
                                                    @Nullable UUID proxyId,
                                                    @Nullable BlockPos proxyWorldPos) {
        if (proxyId == null && proxyWorldPos == null) {
            highSources.clear();
        } else {
            highSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos));
        }
    }

    /**
     * Position-only overload; forwards with a null id.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex,
                                @Nullable BlockPos proxyWorldPos) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
            } finally {
                publishNavigationConfiguration();
            }
        }
    }

    /**
     * Updates the link slots. On unlink, the signals held under the departing proxy's claims are
     * cleared, and publish and sync run in the finally block.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex,
                                @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                Set<String> departingClaims = proxyLinks.notifyProxyLink(
                        linked, linkIndex, proxyId, proxyWorldPos);
                refreshProxyClaimedActions();
                if (!linked) {
                    // Signals held by the departing proxy's claims are cleared.
                    resetSignalsForDepartingClaims(departingClaims, proxyId, proxyWorldPos);
                }
                // Once the last proxy leaves, all signals are reset, not just the departing ones.
                if (!linked && proxyLinks.isEmpty()) {
                    resetRedstoneSignals();
                }
                setChanged();
            } finally {
                publishNavigationConfiguration();
                syncToClient();
            }
        }
    }

    /**
     * These link queries delegate to proxyLinks; each position-only overload passes a null id.
     */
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

    /**
     * Position-only overload of the claim update.
     */
    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                updateProxyActionClaims(null, proxyPos, claimedActions);
            } finally {
                publishNavigationConfiguration();
            }
        }
    }

    /**
     * Reconciles a proxy's new claim set. Each master switch it no longer claims loses its high
     * sources first, so dropping a claim cannot leave a switch held high by that proxy. The link
     * state is then updated and, if it changed, the cache is refreshed and the change published.
     * The finally block publishes once more.
     */
    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos,
                                        Set<String> claimedActions) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                boolean masterChanged = false;
                if (!claimedActions.contains("master_switch")) {
                    masterChanged |= removeComputerMasterSourcesForProxy(proxyId, proxyPos);
                }
                if (!claimedActions.contains(ACTION_ATTITUDE_MASTER)) {
                    masterChanged |= removeAttitudeMasterSourcesForProxy(proxyId, proxyPos);
                }
                if (!claimedActions.contains(ACTION_ALTITUDE_MASTER)) {
                    masterChanged |= removeAltitudeMasterSourcesForProxy(proxyId, proxyPos);
                }
                if (!claimedActions.contains(ACTION_VELOCITY_MASTER)) {
                    masterChanged |= removeVelocityMasterSourcesForProxy(proxyId, proxyPos);
                }
                if (!claimedActions.contains(ACTION_ANGULAR_MASTER)) {
                    masterChanged |= removeAngularMasterSourcesForProxy(proxyId, proxyPos);
                }
                if (!claimedActions.contains("flight_terminal.master_switch")) {
                    getFlightTerminal().releaseTerminalMasterSignals(proxyId, proxyPos);
                }
                // Only non-repeatable actions count as exclusive. They are passed to
                // adoptUniqueLegacyEntryByExclusiveClaims and, for proxies with an id, to
                // removeConflictingLegacyClaims.
                Set<String> exclusiveClaims = authoritativeExclusiveClaims(claimedActions);
                proxyLinks.adoptUniqueLegacyEntryByExclusiveClaims(
                        proxyId, proxyPos, exclusiveClaims);
                if (proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) {
                    if (proxyId != null) {
                        proxyLinks.removeConflictingLegacyClaims(proxyPos, exclusiveClaims);
                    }
                    refreshProxyClaimedActions();
                    setChanged();
                    publishNavigationConfiguration();
                    syncToClient();
                }
                if (masterChanged) {
                    setChanged();
                    publishNavigationConfiguration();
                    syncToClient();
                }
            } finally {
                publishNavigationConfiguration();
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the cache.
     */
    @Override
    public Set<String> getProxyClaimedActions() {
        return Set.copyOf(proxyClaimedActions);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyPos) {
        return getProxyClaimedActionsExcluding(null, proxyPos);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId,
                                                       @Nullable BlockPos proxyPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos);
    }

    /**
     * Shows the linked proxy slots, each group's committed activity, the terminal state and seat,
     * the forward facing and whether an indicator supplies it, then the last total force and
     * torque to one decimal.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("goggle.create_flight_control.creative_flight_control_computer.header")
                .withStyle(ChatFormatting.GRAY));
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.creative_flight_control_computer.linked_to_proxy", link.linkIndex())
                    .withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }
        tooltip.add(statusLine("goggle.create_flight_control.creative_flight_control_computer.master_switch", isComputerEnabled()));
        tooltip.add(statusLine("goggle.create_flight_control.creative_flight_control_computer.attitude", attitudeLastActive));
        tooltip.add(statusLine("goggle.create_flight_control.creative_flight_control_computer.altitude", altitudeLastActive));
        tooltip.add(statusLine("goggle.create_flight_control.creative_flight_control_computer.velocity", velocityLastActive));
        tooltip.add(statusLine("goggle.create_flight_control.creative_flight_control_computer.angular_velocity", angularLastActive));
        CreativeFlightTerminal terminal = getFlightTerminal();
        tooltip.add(statusLine("block.create_flight_control.mouse_flight_controller",
                terminal.lastTotalPowered));
        BlockPos seat = terminal.getLinkedMouseSeatPos();
        tooltip.add(seat == null
                ? Component.translatable("goggle.create_flight_control.mouse_flight_controller.seat_unbound")
                : Component.translatable("goggle.create_flight_control.mouse_flight_controller.seat_bound",
                seat.getX(), seat.getY(), seat.getZ()));
        tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.facing")
                .append(": ")
                .append(Component.translatable(bodyForwardFacing.translationKey()))
                .withStyle(ChatFormatting.AQUA));
        if (hasForwardIndicatorLink()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.supplied_by")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        tooltip.add(Component.literal(String.format(Locale.ROOT, "F=(%.1f, %.1f, %.1f)", lastForceX, lastForceY, lastForceZ)).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal(String.format(Locale.ROOT, "T=(%.1f, %.1f, %.1f)", lastTorqueX, lastTorqueY, lastTorqueZ)).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Asks each linked proxy to unlink this block. It loops over a copy of the links, so changes
     * made during the loop do not disturb it.
     */
    public void unlinkAllProxies() {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
                if (level == null || level.isClientSide) return;
                for (RedstoneProxyLinkState.ProxyLink link : new ArrayList<>(proxyLinks.links())) {
                    if (level.getBlockEntity(link.proxyPos()) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                        proxy.unlinkBlock(worldPosition);
                    }
                }
            } finally {
                publishNavigationConfiguration();
            }
        }
    }


    /**
     * Sends a block update with flag 3 so clients receive getUpdatePacket's data; it does nothing
     * on the client or without a level.
     */
    public void syncToClient() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Syncs telemetry at most once per 5 game ticks: after a sync at tick 100, tick 103 is skipped
     * and tick 105 sends.
     */
    private void syncTelemetryToClient() {
        if (level == null || level.isClientSide) return;
        long now = level.getGameTime();
        if (lastClientSyncGameTime != Long.MIN_VALUE && now - lastClientSyncGameTime < 5L) return;
        lastClientSyncGameTime = now;
        syncToClient();
    }

    /**
     * Uses the standard block entity data packet, which carries the compound from getUpdateTag.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Client packets mark themselves with flightTerminalClientPacket so readData and the terminal
     * can tell them from saved data. The AFN broadcaster's state is not included.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeData(tag);
        tag.put("flightTerminal", flightTerminal == null
                ? new CompoundTag() : flightTerminal.writeHosted(true));
        tag.putBoolean("flightTerminalClientPacket", true);
        return tag;
    }

    /**
     * Saved data includes the AFN broadcaster's state and the terminal written in its non-client
     * form.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeData(tag);
        afnBroadcaster.write(tag, registries, false);
        tag.put("flightTerminal", flightTerminal == null
                ? new CompoundTag() : flightTerminal.writeHosted(false));
    }

    /**
     * Order matters. readData invalidates and reloads the settings, then the broadcaster and
     * terminal read their parts, and a final publish pushes the loaded configuration.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readData(tag);
        afnBroadcaster.read(tag, registries, tag.getBoolean("flightTerminalClientPacket"));
        getFlightTerminal().readHosted(tag.getCompound("flightTerminal"),
                tag.getBoolean("flightTerminalClientPacket"));
        publishNavigationConfiguration();
    }

    /**
     * Writes settings, signal levels and telemetry; the fixed-wing config and landing pitch share
     * one sub-compound.
     */
    private void writeData(CompoundTag tag) {
        decorativeFlaps.write(tag);
        CompoundTag wing = new CompoundTag();
        fixedWingConfig.write(wing);
        fixedWingLandingPitch.write(wing);
        tag.put("creativeFixedWing", wing);
        CreativeNavigationLinks.write(tag, navigationTerminalOffsets);
        tag.putBoolean("attitudeDefaultEnabled", attitudeDefaultEnabled);
        tag.putInt("attitudeMode", attitudeMode.controlIndex());
        tag.putString("bodyForwardFacing", bodyForwardFacing.serializedName());
        saveForwardIndicatorLink(tag);
        tag.putDouble("attitudeKp", attitudeKp);
        tag.putDouble("attitudeKd", attitudeKd);
        tag.putBoolean("altitudeDefaultEnabled", altitudeDefaultEnabled);
        tag.putInt("altitudeMode", altitudeMode);
        tag.putDouble("altitudeKp", altitudeKp);
        tag.putDouble("altitudeKd", altitudeKd);
        tag.putDouble("presetAltitude", presetAltitude);
        tag.putBoolean("hasSetAltitude", hasSetAltitude);
        tag.putDouble("capturedAltitude", capturedAltitude);
        tag.putBoolean("velocityDefaultEnabled", velocityDefaultEnabled);
        tag.putDouble("velocityKpX", velocityKpX);
        tag.putDouble("velocityKpY", velocityKpY);
        tag.putDouble("velocityKpZ", velocityKpZ);
        tag.putDouble("velocityKdX", velocityKdX);
        tag.putDouble("velocityKdY", velocityKdY);
        tag.putDouble("velocityKdZ", velocityKdZ);
        tag.putDouble("maxVxPos", maxVxPos);
        tag.putDouble("maxVxNeg", maxVxNeg);
        tag.putDouble("maxVyPos", maxVyPos);
        tag.putDouble("maxVyNeg", maxVyNeg);
        tag.putDouble("maxVzPos", maxVzPos);
        tag.putDouble("maxVzNeg", maxVzNeg);
        tag.putBoolean("angularDefaultEnabled", angularDefaultEnabled);
        tag.putDouble("angularKpX", angularKpX);
        tag.putDouble("angularKpY", angularKpY);
        tag.putDouble("angularKpZ", angularKpZ);
        tag.putDouble("angularKdX", angularKdX);
        tag.putDouble("angularKdY", angularKdY);
        tag.putDouble("angularKdZ", angularKdZ);
        tag.putDouble("maxWxPos", maxWxPos);
        tag.putDouble("maxWxNeg", maxWxNeg);
        tag.putDouble("maxWyPos", maxWyPos);
        tag.putDouble("maxWyNeg", maxWyNeg);
        tag.putDouble("maxWzPos", maxWzPos);
        tag.putDouble("maxWzNeg", maxWzNeg);
        tag.putBoolean("considerGravity", considerGravity);
        tag.putBoolean("sonicBoomEnabled", sonicBoomEnabled);
        tag.putDouble("sonicBoomSpeedThreshold", sonicBoomSpeedThreshold);
        tag.putDouble("sonicBoomVolumeMultiplier", sonicBoomVolumeMultiplier);
        tag.putDouble("lastForceX", lastForceX);
        tag.putDouble("lastForceY", lastForceY);
        tag.putDouble("lastForceZ", lastForceZ);
        tag.putDouble("lastTorqueX", lastTorqueX);
        tag.putDouble("lastTorqueY", lastTorqueY);
        tag.putDouble("lastTorqueZ", lastTorqueZ);
        tag.putDouble("lastAltitudeForceX", lastAltitudeForceX);
        tag.putDouble("lastAltitudeForceY", lastAltitudeForceY);
        tag.putDouble("lastAltitudeForceZ", lastAltitudeForceZ);
        tag.putDouble("lastVelocityForceX", lastVelocityForceX);
        tag.putDouble("lastVelocityForceY", lastVelocityForceY);
        tag.putDouble("lastVelocityForceZ", lastVelocityForceZ);
        tag.putDouble("lastAttitudeTorqueX", lastAttitudeTorqueX);
        tag.putDouble("lastAttitudeTorqueY", lastAttitudeTorqueY);
        tag.putDouble("lastAttitudeTorqueZ", lastAttitudeTorqueZ);
        tag.putDouble("lastAngularTorqueX", lastAngularTorqueX);
        tag.putDouble("lastAngularTorqueY", lastAngularTorqueY);
        tag.putDouble("lastAngularTorqueZ", lastAngularTorqueZ);
        tag.putBoolean("attitudeLastActive", attitudeLastActive);
        tag.putBoolean("altitudeLastActive", altitudeLastActive);
        tag.putBoolean("velocityLastActive", velocityLastActive);
        tag.putBoolean("angularLastActive", angularLastActive);
        tag.putBoolean("computerDefaultEnabled", computerDefaultEnabled);
        tag.putBoolean("computerMasterSignalHigh", computerMasterSignalHigh);
        tag.putBoolean("attitudeMasterSignalHigh", attitudeMasterSignalHigh);
        tag.putBoolean("altitudeMasterSignalHigh", altitudeMasterSignalHigh);
        tag.putBoolean("velocityMasterSignalHigh", velocityMasterSignalHigh);
        tag.putBoolean("angularMasterSignalHigh", angularMasterSignalHigh);
        tag.putInt("vxSignalPos", vxSignalPos);
        tag.putInt("vxSignalNeg", vxSignalNeg);
        tag.putInt("vySignalPos", vySignalPos);
        tag.putInt("vySignalNeg", vySignalNeg);
        tag.putInt("vzSignalPos", vzSignalPos);
        tag.putInt("vzSignalNeg", vzSignalNeg);
        tag.putBoolean("vxDisableSignalHigh", vxDisableSignalHigh);
        tag.putBoolean("vyDisableSignalHigh", vyDisableSignalHigh);
        tag.putBoolean("vzDisableSignalHigh", vzDisableSignalHigh);
        tag.putInt("wxSignalPos", wxSignalPos);
        tag.putInt("wxSignalNeg", wxSignalNeg);
        tag.putInt("wySignalPos", wySignalPos);
        tag.putInt("wySignalNeg", wySignalNeg);
        tag.putInt("wzSignalPos", wzSignalPos);
        tag.putInt("wzSignalNeg", wzSignalNeg);
        tag.putBoolean("wxDisableSignalHigh", wxDisableSignalHigh);
        tag.putBoolean("wyDisableSignalHigh", wyDisableSignalHigh);
        tag.putBoolean("wzDisableSignalHigh", wzDisableSignalHigh);
        proxyLinks.save(tag);
    }

    /**
     * A missing key reads as true, matching the field default.
     */
    static boolean readConsiderGravity(CompoundTag tag) {
        return !tag.contains("considerGravity") || tag.getBoolean("considerGravity");
    }

    /**
     * Reads the fixed-wing settings before the fence. The rest runs in a write scope that starts
     * with invalidateNavigation, so no output or lease from before the load survives, and the
     * finally block publishes the result.
     */
    private void readData(CompoundTag tag) {
        decorativeFlaps.read(tag);
        fixedWingConfig = CreativeFixedWingConfig.read(tag.getCompound("creativeFixedWing"));
        fixedWingLandingPitch = FixedWingLandingPitch.read(tag.getCompound("creativeFixedWing"));
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            try {
        invalidateNavigation();
        navigationTerminalOffsets = CreativeNavigationLinks.read(tag);
        attitudeDefaultEnabled = tag.getBoolean("attitudeDefaultEnabled");
        attitudeMode = AttitudeHoldMode.fromControlIndex(tag.getInt("attitudeMode"));
        // The facing can be stored as a string name or an int index; the string form is used when
        // present.
        bodyForwardFacing = tag.contains("bodyForwardFacing", Tag.TAG_STRING)
                ? BodyForwardFacing.fromSerializedName(tag.getString("bodyForwardFacing"))
                : BodyForwardFacing.fromControlIndex(tag.getInt("bodyForwardFacing"));
        loadForwardIndicatorLink(tag);
        // A non-finite stored gain keeps the current value.
        attitudeKp = finiteOr(tag.getDouble("attitudeKp"), attitudeKp);
        attitudeKd = finiteOr(tag.getDouble("attitudeKd"), attitudeKd);
        altitudeDefaultEnabled = tag.getBoolean("altitudeDefaultEnabled");
        altitudeMode = sanitizeAltitudeMode(tag.getInt("altitudeMode"));
        altitudeKp = finiteOr(tag.getDouble("altitudeKp"), altitudeKp);
        altitudeKd = finiteOr(tag.getDouble("altitudeKd"), altitudeKd);
        presetAltitude = finiteOr(tag.getDouble("presetAltitude"), presetAltitude);
        // A missing hasSetAltitude is derived from whether the loaded mode uses a set altitude.
        hasSetAltitude = tag.contains("hasSetAltitude")
                ? tag.getBoolean("hasSetAltitude")
                : AltitudeHoldBlockEntity.modeUsesSetAltitude(altitudeMode);
        capturedAltitude = finiteOr(tag.getDouble("capturedAltitude"), capturedAltitude);
        // A missing velocity or angular default enable reads as true, matching the field defaults.
        velocityDefaultEnabled = !tag.contains("velocityDefaultEnabled") || tag.getBoolean("velocityDefaultEnabled");
        velocityKpX = finiteOr(tag.getDouble("velocityKpX"), velocityKpX);
        velocityKpY = finiteOr(tag.getDouble("velocityKpY"), velocityKpY);
        velocityKpZ = finiteOr(tag.getDouble("velocityKpZ"), velocityKpZ);
        velocityKdX = finiteOr(tag.getDouble("velocityKdX"), velocityKdX);
        velocityKdY = finiteOr(tag.getDouble("velocityKdY"), velocityKdY);
        velocityKdZ = finiteOr(tag.getDouble("velocityKdZ"), velocityKdZ);
        // When per-direction caps are absent, a single cap per axis is read and used for both
        // directions.
        if (tag.contains("maxVxPos")) {
            maxVxPos = normalizeMax(tag.getDouble("maxVxPos"), maxVxPos);
            maxVxNeg = normalizeMax(tag.getDouble("maxVxNeg"), maxVxNeg);
            maxVyPos = normalizeMax(tag.getDouble("maxVyPos"), maxVyPos);
            maxVyNeg = normalizeMax(tag.getDouble("maxVyNeg"), maxVyNeg);
            maxVzPos = normalizeMax(tag.getDouble("maxVzPos"), maxVzPos);
            maxVzNeg = normalizeMax(tag.getDouble("maxVzNeg"), maxVzNeg);
        } else {
            double oldMaxVx = normalizeMax(tag.getDouble("maxVx"), maxVxPos);
            double oldMaxVy = normalizeMax(tag.getDouble("maxVy"), maxVyPos);
            double oldMaxVz = normalizeMax(tag.getDouble("maxVz"), maxVzPos);
            maxVxPos = maxVxNeg = oldMaxVx;
            maxVyPos = maxVyNeg = oldMaxVy;
            maxVzPos = maxVzNeg = oldMaxVz;
        }
        angularDefaultEnabled = !tag.contains("angularDefaultEnabled") || tag.getBoolean("angularDefaultEnabled");
        angularKpX = finiteOr(tag.getDouble("angularKpX"), angularKpX);
        angularKpY = finiteOr(tag.getDouble("angularKpY"), angularKpY);
        angularKpZ = finiteOr(tag.getDouble("angularKpZ"), angularKpZ);
        angularKdX = finiteOr(tag.getDouble("angularKdX"), angularKdX);
        angularKdY = finiteOr(tag.getDouble("angularKdY"), angularKdY);
        angularKdZ = finiteOr(tag.getDouble("angularKdZ"), angularKdZ);
        if (tag.contains("maxWxPos")) {
            maxWxPos = normalizeMax(tag.getDouble("maxWxPos"), maxWxPos);
            maxWxNeg = normalizeMax(tag.getDouble("maxWxNeg"), maxWxNeg);
            maxWyPos = normalizeMax(tag.getDouble("maxWyPos"), maxWyPos);
            maxWyNeg = normalizeMax(tag.getDouble("maxWyNeg"), maxWyNeg);
            maxWzPos = normalizeMax(tag.getDouble("maxWzPos"), maxWzPos);
            maxWzNeg = normalizeMax(tag.getDouble("maxWzNeg"), maxWzNeg);
        } else {
            double oldMaxWx = normalizeMax(tag.getDouble("maxWx"), maxWxPos);
            double oldMaxWy = normalizeMax(tag.getDouble("maxWy"), maxWyPos);
            double oldMaxWz = normalizeMax(tag.getDouble("maxWz"), maxWzPos);
            maxWxPos = maxWxNeg = oldMaxWx;
            maxWyPos = maxWyNeg = oldMaxWy;
            maxWzPos = maxWzNeg = oldMaxWz;
        }
        considerGravity = readConsiderGravity(tag);

        sonicBoomEnabled = !tag.contains("sonicBoomEnabled") || tag.getBoolean("sonicBoomEnabled");
        sonicBoomSpeedThreshold = SonicBoomSettingsHolder.sanitizeSpeedThreshold(
                tag.contains("sonicBoomSpeedThreshold") ? tag.getDouble("sonicBoomSpeedThreshold") : sonicBoomSpeedThreshold);
        sonicBoomVolumeMultiplier = SonicBoomSettingsHolder.sanitizeVolumeMultiplier(
                tag.contains("sonicBoomVolumeMultiplier") ? tag.getDouble("sonicBoomVolumeMultiplier") : sonicBoomVolumeMultiplier);
        lastForceX = finiteOr(tag.getDouble("lastForceX"), 0.0);
        lastForceY = finiteOr(tag.getDouble("lastForceY"), 0.0);
        lastForceZ = finiteOr(tag.getDouble("lastForceZ"), 0.0);
        lastTorqueX = finiteOr(tag.getDouble("lastTorqueX"), 0.0);
        lastTorqueY = finiteOr(tag.getDouble("lastTorqueY"), 0.0);
        lastTorqueZ = finiteOr(tag.getDouble("lastTorqueZ"), 0.0);
        lastAltitudeForceX = finiteOr(tag.getDouble("lastAltitudeForceX"), 0.0);
        lastAltitudeForceY = finiteOr(tag.getDouble("lastAltitudeForceY"), 0.0);
        lastAltitudeForceZ = finiteOr(tag.getDouble("lastAltitudeForceZ"), 0.0);
        lastVelocityForceX = finiteOr(tag.getDouble("lastVelocityForceX"), 0.0);
        lastVelocityForceY = finiteOr(tag.getDouble("lastVelocityForceY"), 0.0);
        lastVelocityForceZ = finiteOr(tag.getDouble("lastVelocityForceZ"), 0.0);
        lastAttitudeTorqueX = finiteOr(tag.getDouble("lastAttitudeTorqueX"), 0.0);
        lastAttitudeTorqueY = finiteOr(tag.getDouble("lastAttitudeTorqueY"), 0.0);
        lastAttitudeTorqueZ = finiteOr(tag.getDouble("lastAttitudeTorqueZ"), 0.0);
        lastAngularTorqueX = finiteOr(tag.getDouble("lastAngularTorqueX"), 0.0);
        lastAngularTorqueY = finiteOr(tag.getDouble("lastAngularTorqueY"), 0.0);
        lastAngularTorqueZ = finiteOr(tag.getDouble("lastAngularTorqueZ"), 0.0);
        attitudeLastActive = tag.getBoolean("attitudeLastActive");
        altitudeLastActive = tag.getBoolean("altitudeLastActive");
        velocityLastActive = tag.getBoolean("velocityLastActive");
        angularLastActive = tag.getBoolean("angularLastActive");
        computerDefaultEnabled = tag.getBoolean("computerDefaultEnabled");
        // The computer master signal is only taken from client sync packets; saved data
        // starts with it low and with no recorded sources.
        computerMasterSignalHigh = tag.getBoolean("flightTerminalClientPacket")
                && tag.getBoolean("computerMasterSignalHigh");
        if (!tag.getBoolean("flightTerminalClientPacket")) {
            computerMasterHighSources.clear();
        }
        // Group master levels are restored from the tag, but their source sets are left as they
        // were.
        attitudeMasterSignalHigh = tag.getBoolean("attitudeMasterSignalHigh");
        altitudeMasterSignalHigh = tag.getBoolean("altitudeMasterSignalHigh");
        velocityMasterSignalHigh = tag.getBoolean("velocityMasterSignalHigh");
        angularMasterSignalHigh = tag.getBoolean("angularMasterSignalHigh");
        // Strengths are clamped to 0..15 whatever the tag holds.
        vxSignalPos = clampStrength(tag.getInt("vxSignalPos"));
        vxSignalNeg = clampStrength(tag.getInt("vxSignalNeg"));
        vySignalPos = clampStrength(tag.getInt("vySignalPos"));
        vySignalNeg = clampStrength(tag.getInt("vySignalNeg"));
        vzSignalPos = clampStrength(tag.getInt("vzSignalPos"));
        vzSignalNeg = clampStrength(tag.getInt("vzSignalNeg"));
        vxDisableSignalHigh = tag.getBoolean("vxDisableSignalHigh");
        vyDisableSignalHigh = tag.getBoolean("vyDisableSignalHigh");
        vzDisableSignalHigh = tag.getBoolean("vzDisableSignalHigh");
        wxSignalPos = clampStrength(tag.getInt("wxSignalPos"));
        wxSignalNeg = clampStrength(tag.getInt("wxSignalNeg"));
        wySignalPos = clampStrength(tag.getInt("wySignalPos"));
        wySignalNeg = clampStrength(tag.getInt("wySignalNeg"));
        wzSignalPos = clampStrength(tag.getInt("wzSignalPos"));
        wzSignalNeg = clampStrength(tag.getInt("wzSignalNeg"));
        wxDisableSignalHigh = tag.getBoolean("wxDisableSignalHigh");
        wyDisableSignalHigh = tag.getBoolean("wyDisableSignalHigh");
        wzDisableSignalHigh = tag.getBoolean("wzDisableSignalHigh");
        // Reloads the claims and rebuilds the flat cache; the facing is then reapplied and a new
        // attitude target requested.
        proxyLinks.load(tag);
        refreshProxyClaimedActions();
        bodyForwardFacing.applyTo(controllerState);
        attitudeTargetRefreshPending = true;
            } finally {
                publishNavigationConfiguration();
            }
        }
    }

    @Override
    @Nullable
    public BlockPos getForwardIndicatorOffset() {
        return forwardIndicatorOffset;
    }

    /**
     * Invalidates the bridge but neither marks the block changed nor syncs it.
     */
    @Override
    public void setForwardIndicatorOffset(@Nullable BlockPos offset) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            forwardIndicatorOffset = offset;
            navigation.invalidate(System.nanoTime());
        }
    }

    @Override
    public BodyForwardFacing getBodyForwardFacing() {
        return bodyForwardFacing;
    }

    /**
     * A null facing means NORTH. Returns false when nothing changes; a real change invalidates the
     * bridge, reapplies the facing to controllerState and requests a new attitude target.
     */
    @Override
    public boolean applyForwardIndicatorFacing(BodyForwardFacing facing) {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            BodyForwardFacing normalized = facing != null ? facing : BodyForwardFacing.NORTH;
            if (bodyForwardFacing == normalized) return false;
            bodyForwardFacing = normalized;
            navigation.invalidate(System.nanoTime());
            bodyForwardFacing.applyTo(controllerState);
            attitudeTargetRefreshPending = true;
            return true;
        }
    }

    /**
     * After the indicator link changes, reapplies the current facing, requests a new attitude
     * target, then saves and syncs.
     */
    @Override
    public void onForwardIndicatorLinkChanged() {
        try (NavigationControlCommitFence.Scope navigationScope =
                     NavigationControlCommitFence.writeScope()) {
            bodyForwardFacing.applyTo(controllerState);
            attitudeTargetRefreshPending = true;
            setChanged();
            syncToClient();
        }
    }

    /**
     * Ticks the terminal on both sides. On the server it reports main-thread time to the bridge
     * and republishes every tick, then ticks the AFN broadcaster outside the write scope.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, CreativeFlightControlComputerBlockEntity computer) {
        computer.getFlightTerminal().tickHosted();
        if (!level.isClientSide) {
            try (NavigationControlCommitFence.Scope ignored =
                         NavigationControlCommitFence.writeScope()) {
                // Validates the forward indicator link once per 20 game ticks.
                if (level.getGameTime() % 20L == 0L) {
                    computer.validateForwardIndicatorLink();
                }
                computer.navigation.observeMain(System.nanoTime(), false);
                computer.publishNavigationConfiguration();
            }
            if (level instanceof ServerLevel serverLevel) {
                computer.afnBroadcaster.tick(serverLevel, System.nanoTime());
            }
        }
    }

    /**
     * Rebuilds the flat cache from every link's claims.
     */
    private void refreshProxyClaimedActions() {
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
    }

    /**
     * Keeps the claimed non-repeatable actions from both the computer's own list and the prefixed
     * terminal list. A claim on "velocity.body_vx_pos" is exclusive; "attitude.master_switch" is
     * not.
     */
    private Set<String> authoritativeExclusiveClaims(Set<String> claimedActions) {
        Set<String> exclusiveClaims = new HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id())) {
                exclusiveClaims.add(action.id());
            }
        }
        return exclusiveClaims;
    }

    /**
     * Performs the full reset once no proxy remains: terminal signals except its master switch,
     * every source set and master level, and every strength and disable flag.
     */
    private void resetRedstoneSignals() {
        getFlightTerminal().resetDepartingSignals(getRedstoneActions().stream()
                .map(RedstoneAction::id)
                .filter(id -> !id.equals("flight_terminal.master_switch"))
                .collect(Collectors.toSet()));
        computerMasterHighSources.clear();
        attitudeMasterHighSources.clear();
        altitudeMasterHighSources.clear();
        velocityMasterHighSources.clear();
        angularMasterHighSources.clear();
        computerMasterSignalHigh = false;
        attitudeMasterSignalHigh = false;
        altitudeMasterSignalHigh = false;
        velocityMasterSignalHigh = false;
        angularMasterSignalHigh = false;
        vxSignalPos = vxSignalNeg = vySignalPos = vySignalNeg = vzSignalPos = vzSignalNeg = 0;
        wxSignalPos = wxSignalNeg = wySignalPos = wySignalNeg = wzSignalPos = wzSignalNeg = 0;
        vxDisableSignalHigh = vyDisableSignalHigh = vzDisableSignalHigh = false;
        wxDisableSignalHigh = wyDisableSignalHigh = wzDisableSignalHigh = false;
    }

    /**
     * Clears only what the departing proxy claimed; a master switch loses just that proxy's
     * sources, so other proxies keep it high.
     */
    private void resetSignalsForDepartingClaims(Set<String> claims, @Nullable UUID proxyId,
                                                @Nullable BlockPos proxyWorldPos) {
        getFlightTerminal().resetDepartingSignals(claims, proxyId, proxyWorldPos);
        if (claims.contains(ACTION_MASTER_SWITCH)) {
            removeComputerMasterSourcesForProxy(proxyId, proxyWorldPos);
        }
        if (claims.contains(ACTION_ATTITUDE_MASTER)) {
            removeAttitudeMasterSourcesForProxy(proxyId, proxyWorldPos);
        }
        if (claims.contains(ACTION_ALTITUDE_MASTER)) {
            removeAltitudeMasterSourcesForProxy(proxyId, proxyWorldPos);
        }
        if (claims.contains(ACTION_VELOCITY_MASTER)) {
            removeVelocityMasterSourcesForProxy(proxyId, proxyWorldPos);
        }
        if (claims.contains(ACTION_ANGULAR_MASTER)) {
            removeAngularMasterSourcesForProxy(proxyId, proxyWorldPos);
        }
        if (claims.contains(ACTION_VELOCITY_VX_POS)) vxSignalPos = 0;
        if (claims.contains(ACTION_VELOCITY_VX_NEG)) vxSignalNeg = 0;
        if (claims.contains(ACTION_VELOCITY_VY_POS)) vySignalPos = 0;
        if (claims.contains(ACTION_VELOCITY_VY_NEG)) vySignalNeg = 0;
        if (claims.contains(ACTION_VELOCITY_VZ_POS)) vzSignalPos = 0;
        if (claims.contains(ACTION_VELOCITY_VZ_NEG)) vzSignalNeg = 0;
        if (claims.contains(ACTION_VELOCITY_DISABLE_VX)) vxDisableSignalHigh = false;
        if (claims.contains(ACTION_VELOCITY_DISABLE_VY)) vyDisableSignalHigh = false;
        if (claims.contains(ACTION_VELOCITY_DISABLE_VZ)) vzDisableSignalHigh = false;
        if (claims.contains(ACTION_ANGULAR_WX_POS)) wxSignalPos = 0;
        if (claims.contains(ACTION_ANGULAR_WX_NEG)) wxSignalNeg = 0;
        if (claims.contains(ACTION_ANGULAR_WY_POS)) wySignalPos = 0;
        if (claims.contains(ACTION_ANGULAR_WY_NEG)) wySignalNeg = 0;
        if (claims.contains(ACTION_ANGULAR_WZ_POS)) wzSignalPos = 0;
        if (claims.contains(ACTION_ANGULAR_WZ_NEG)) wzSignalNeg = 0;
        if (claims.contains(ACTION_ANGULAR_DISABLE_WX)) wxDisableSignalHigh = false;
        if (claims.contains(ACTION_ANGULAR_DISABLE_WY)) wyDisableSignalHigh = false;
        if (claims.contains(ACTION_ANGULAR_DISABLE_WZ)) wzDisableSignalHigh = false;
    }

    /**
     * Formats one goggle status line, green when active and dark gray otherwise.
     */
    private static Component statusLine(String key, boolean active) {
        return Component.translatable(key)
                .append(": ")
                .append(Component.translatable(active
                        ? "goggle.create_flight_control.creative_flight_control_computer.active"
                        : "goggle.create_flight_control.creative_flight_control_computer.inactive"))
                .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
    }

    /**
     * Turns a negative gain into its absolute value, so -3 gives 3; NaN or infinity keeps the
     * fallback.
     */
    private static double normalizeGain(double value, double fallback) {
        return Double.isFinite(value) ? Math.abs(value) : fallback;
    }

    /**
     * Does the same for caps; the result is never negative.
     */
    private static double normalizeMax(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0, Math.abs(value)) : fallback;
    }

    /**
     * Used on load: a non-finite stored value keeps the fallback, and a finite one is taken as
     * stored, including negatives.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static int sanitizeAltitudeMode(int mode) {
        return AltitudeHoldBlockEntity.sanitizeAltitudeMode(mode);
    }

    /**
     * Clamps to the redstone range: 20 gives 15 and -3 gives 0.
     */
    private static int clampStrength(int strength) {
        return Math.max(0, Math.min(15, strength));
    }

    /**
     * Searches only the computer's own actions, so a prefixed terminal id returns null.
     */
    private static RedstoneAction findAction(String actionId) {
        for (RedstoneAction action : REDSTONE_ACTIONS) {
            if (action.id().equals(actionId)) return action;
        }
        return null;
    }

    /**
     * Maps each action id to its group label key; the computer master switch and the terminal
     * actions have no entry.
     */
    private static final Map<String, String> ACTION_GROUP_KEYS = buildActionGroupKeys();

    private static Map<String, String> buildActionGroupKeys() {
        Map<String, String> map = new HashMap<>();
        putAll(map, "group.create_flight_control.creative_flight_control_computer.attitude",
                ACTION_ATTITUDE_MASTER, ACTION_ATTITUDE_LEVEL_NO_YAW, ACTION_ATTITUDE_LEVEL,
                ACTION_ATTITUDE_HOLD_CURRENT);
        putAll(map, "group.create_flight_control.creative_flight_control_computer.altitude",
                ACTION_ALTITUDE_MASTER, ACTION_ALTITUDE_HOLD_CURRENT, ACTION_ALTITUDE_HOLD_PRESET,
                ACTION_ALTITUDE_MINIMUM);
        putAll(map, "group.create_flight_control.creative_flight_control_computer.velocity",
                ACTION_VELOCITY_MASTER, ACTION_VELOCITY_VX_POS, ACTION_VELOCITY_VX_NEG,
                ACTION_VELOCITY_VY_POS, ACTION_VELOCITY_VY_NEG, ACTION_VELOCITY_VZ_POS,
                ACTION_VELOCITY_VZ_NEG, ACTION_VELOCITY_DISABLE_VX, ACTION_VELOCITY_DISABLE_VY,
                ACTION_VELOCITY_DISABLE_VZ);
        putAll(map, "group.create_flight_control.creative_flight_control_computer.angular_velocity",
                ACTION_ANGULAR_MASTER, ACTION_ANGULAR_WX_POS, ACTION_ANGULAR_WX_NEG,
                ACTION_ANGULAR_WY_POS, ACTION_ANGULAR_WY_NEG, ACTION_ANGULAR_WZ_POS,
                ACTION_ANGULAR_WZ_NEG, ACTION_ANGULAR_DISABLE_WX, ACTION_ANGULAR_DISABLE_WY,
                ACTION_ANGULAR_DISABLE_WZ);
        return Map.copyOf(map);
    }

    private static void putAll(Map<String, String> map, String groupKey, String... actionIds) {
        for (String actionId : actionIds) {
            map.put(actionId, groupKey);
        }
    }
}
