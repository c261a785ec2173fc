/*
 * Drives a ship toward a configured distance band using optical sensors that are linked directly
 * or through swivel mounts. It reads each sensor's distance, combines the readings by average,
 * maximum or minimum, and produces a proportional-derivative force along the shared sensor ray
 * whenever the combined distance falls outside the no-force band. The server tick keeps the band,
 * sensor links, mass, enable state and a versioned navigation snapshot current. The force itself
 * comes from one of three paths: the physics tick when standalone with direct force,
 * contributeWrench for a linked flight computer, or contributeNavigationWrench, which reads the
 * volatile snapshot and defers its field updates to a commit callback. A redstone master switch,
 * fed directly or by proxy sources, inverts the default enable state, and telemetry changes are
 * marked pending and pushed to clients at most once per sync interval.
 */
package ace.flight.block;

import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.WrenchContributor;
import ace.flight.navigation.NavigationCommandPort;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Block entity that owns the coupler settings, the relative offsets of linked sensors and mounts,
 * the redstone proxy state and the telemetry shown to clients, persisting the settings and links
 * through write and read.
 */
public class DistanceCouplerBlockEntity extends PoweredFlightControllerBlockEntity
        implements BlockEntitySubLevelActor, MenuProvider, WrenchContributor, RedstoneControllable,
        ShaftRenderControl, NavigationControllerNode, NavigationCommandPort {

    /**
     * Required stress is kp times measured mass times this coefficient, capped at
     * {@link #MAX_REQUIRED_STRESS}.
     */
    private static final double STRESS_PER_MASS_KP = 0.5;
    /**
     * Worked example: mass 1000 and kp 3 give 1000 * 3 * 0.5 = 1500, while mass 100000 with the
     * same kp would give 150000 and is held at this value.
     */
    private static final double MAX_REQUIRED_STRESS = 65_536.0;
    /**
     * Stress used when force is not applied directly; calculateStressApplied divides it by shaft
     * speed, so speed 32 gives an impact of 2.
     */
    private static final float FLAT_STRESS = 64.0F;
    /**
     * Mass must move by more than this before stress is recalculated and a client sync is flagged,
     * so small physics jitter does not resend data every tick.
     */
    private static final double MASS_SYNC_EPSILON = 0.5;
    /**
     * Minimum number of game ticks between client syncs, and also between telemetry distance
     * refreshes.
     */
    private static final long SYNC_INTERVAL_TICKS = 5L;
    /**
     * Ticks between repeated full-range requests to every linked sensor.
     */
    private static final long SENSOR_RANGE_REFRESH_INTERVAL_TICKS = 10L;
    /**
     * Upper clamp for sensor distances, band bounds and the range requested from sensors.
     */
    public static final double MAX_SENSOR_DISTANCE = 128.0;
    /**
     * Smallest width sanitizeDistanceRange leaves between the lower and upper bounds when they
     * collide.
     */
    private static final double MIN_DISTANCE_GAP = 0.01;
    /**
     * Divisor for gains read without the mass-scaled marker, and the last-resort mass in
     * massForForce when no positive finite mass is known.
     */
    private static final double LEGACY_GAIN_REFERENCE_MASS = 1000.0;
    /**
     * Cosine threshold for treating two normalized sensor rays as the same direction; it allows
     * roughly 0.8 degrees between them.
     */
    private static final double DIRECTION_MATCH_DOT = 0.9999;
    /**
     * Marker written as true on every save; when it is absent on read, the stored gains are
     * treated as not mass-scaled and divided by LEGACY_GAIN_REFERENCE_MASS.
     */
    private static final String MASS_SCALED_GAINS_TAG = "distanceGainsMassScaled";

    public static final String ACTION_MASTER_SWITCH = "master_switch";

    /**
     * The only redstone action this block exposes; applyRedstoneSignal ignores every other action
     * id.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = Collections.unmodifiableList(List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH,
                    "action.create_flight_control.distance_coupler.master_switch",
                    RedstoneSignalType.ON_OFF, true)
    ));

    // Offset from this block to the linked computer
    @Nullable private volatile BlockPos offsetToComputer = null;

    /**
     * Enable state with no redstone signal; isEnabledByRedstone XORs it with
     * masterSwitchSignalHigh.
     */
    public boolean defaultEnabled = false;
    /**
     * Proportional gain as acceleration per block of error; the force multiplies it by the ship
     * mass, and the required stress scales with it.
     */
    public double kp = 3.0;
    /**
     * Derivative gain applied to the rate of change of the measured distance, in the same
     * mass-scaled units.
     */
    public double kd = 0.0;
    // Max allows 128 block;
    public double lowerDistance = 2.0;
    /**
     * With lowerDistance this bounds the no-force band; sanitizeDistanceRange keeps upper strictly
     * above lower and both within 0 to MAX_SENSOR_DISTANCE.
     */
    public double upperDistance = 8.0;
    /**
     * When true, the region between the bounds is the one that gets corrected, and distances at or
     * beyond either bound get no force.
     */
    public boolean invertedRange = false;
    public DistanceMode distanceMode = DistanceMode.AVERAGE;
    /**
     * Selects the direct physics-tick path, which takes effect only while no computer is linked;
     * see appliesDirectly.
     */
    public boolean applyForceDirectly = false;
    // ON/OFF redstone: high signal inverts defaultEnabled.
    public boolean masterSwitchSignalHigh = false;

    /**
     * Sensor positions stored relative to this block and resolved with worldPosition.offset each
     * time they are used.
     */
    private final List<BlockPos> linkedSensorOffsets = new ArrayList<>();
    /**
     * Swivel mount positions, relative like the sensor offsets; each mount may carry several
     * sensors, all of which are read.
     */
    private final List<BlockPos> linkedSensorMountOffsets = new ArrayList<>();
    /**
     * Proxy sources currently reporting a high master switch signal; the switch stays high while
     * this set is non-empty.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    /**
     * Cached copy of the actions claimed by linked proxies, rebuilt from proxyLinks; the
     * snapshot's participationClaimed flag reads it.
     */
    private final Set<String> proxyClaimedActions = new HashSet<>();
    /**
     * Facing shared by all directly linked sensors, set by the first linked sensor and cleared
     * once no sensor or mount remains linked; mounts never set it.
     */
    @Nullable private Direction rememberedDirection = null;

    /**
     * The last* values, hasMass and lastKnownMass are written only into client packets and feed
     * the menu and goggle tooltip; lastKnownMass is also the basis of the required stress.
     */
    public boolean lastEnabled = false;
    public boolean lastHasSensorData = false;
    public boolean lastInsideNoForceRange = true;
    public boolean lastDirectionMismatch = false;
    public boolean hasMass = false;
    public boolean renderShaft = false;
    public double lastKnownMass = 0.0;
    public double lastDistance = Double.NaN;
    public double lastDistanceRate = 0.0;
    public double lastForceX = 0.0;
    public double lastForceY = 0.0;
    public double lastForceZ = 0.0;
    /**
     * Set whenever telemetry changes; syncClientIfNeeded clears it only once data is actually
     * sent.
     */
    public boolean clientSyncPending = false;
    /**
     * Last distance seen by a force path, used to derive the distance rate; it is meaningful only
     * while previousDistanceValid is true.
     */
    private double previousDistance = Double.NaN;
    private boolean previousDistanceValid = false;
    /**
     * Random for each block entity instance, so a navigation view built against an earlier
     * instance fails the matches check.
     */
    private final UUID navigationNodeIncarnation = UUID.randomUUID();
    /**
     * Immutable control state read by the navigation path; the initial values mirror the field
     * defaults at revision 0.
     */
    private volatile DistanceControlSnapshot navigationControl = new DistanceControlSnapshot(
            0L, false, false, false, false, 3.0, 0.0, 2.0, 8.0, false, DistanceMode.AVERAGE);
    /**
     * Set by a committed REQUEST_OFF; while set it keeps the coupler non-operational and stops the
     * navigation path from deriving a rate from the stored previous distance.
     */
    private volatile boolean navigationSuppressed;
    /**
     * Long.MIN_VALUE in these three timers means the action has never run; without the sentinel
     * check, subtracting it from the game time would overflow and the throttle would never open.
     */
    private long lastClientSyncGameTime = Long.MIN_VALUE;
    private long lastSensorRangeRefreshGameTime = Long.MIN_VALUE;
    private long lastSensorTelemetryRefreshGameTime = Long.MIN_VALUE;

    /**
     * Public constructor uses the type registered through PlatformHooks; the protected one lets
     * subclasses pass their own type.
     */
    public DistanceCouplerBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends DistanceCouplerBlockEntity>) PlatformHooks.DISTANCE_COUPLER_BE_TYPE, pos, state);
    }

    protected DistanceCouplerBlockEntity(BlockEntityType<? extends DistanceCouplerBlockEntity> type,
                                         BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean shouldRenderShaft() {
        return renderShaft;
    }

    /**
     * Offsets are saved as separate ints so links stay relative to this block; telemetry is added
     * only for client packets.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("applyForceDirectly", applyForceDirectly);
        tag.putBoolean("masterSwitchHigh", masterSwitchSignalHigh);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        // Marks the gains as mass-scaled so a later read does not divide them again.
        tag.putBoolean(MASS_SCALED_GAINS_TAG, true);
        tag.putDouble("lowerDistance", lowerDistance);
        tag.putDouble("upperDistance", upperDistance);
        tag.putBoolean("invertedRange", invertedRange);
        tag.putInt("distanceMode", distanceMode.id());
        if (rememberedDirection != null) {
            tag.putInt("rememberedDirection", rememberedDirection.get3DDataValue());
        }
        if (offsetToComputer != null) {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }

        ListTag sensors = new ListTag();
        for (BlockPos offset : linkedSensorOffsets) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", offset.getX());
            entry.putInt("y", offset.getY());
            entry.putInt("z", offset.getZ());
            sensors.add(entry);
        }
        tag.put("linkedSensors", sensors);

        ListTag sensorMounts = new ListTag();
        for (BlockPos offset : linkedSensorMountOffsets) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", offset.getX());
            entry.putInt("y", offset.getY());
            entry.putInt("z", offset.getZ());
            sensorMounts.add(entry);
        }
        tag.put("linkedSensorMounts", sensorMounts);

        proxyLinks.save(tag);

        // Telemetry travels only to clients; saved world data omits it, and read keeps the current
        // values when these keys are absent.
        if (clientPacket) {
            tag.putBoolean("lastEnabled", lastEnabled);
            tag.putBoolean("lastHasSensorData", lastHasSensorData);
            tag.putBoolean("lastInsideNoForceRange", lastInsideNoForceRange);
            tag.putBoolean("lastDirectionMismatch", lastDirectionMismatch);
            tag.putBoolean("hasMass", hasMass);
            tag.putDouble("lastKnownMass", lastKnownMass);
            tag.putDouble("lastDistance", lastDistance);
            tag.putDouble("lastDistanceRate", lastDistanceRate);
            tag.putDouble("lastForceX", lastForceX);
            tag.putDouble("lastForceY", lastForceY);
            tag.putDouble("lastForceZ", lastForceZ);
        }
    }

    /**
     * A missing key leaves the current field unchanged, except for the remembered direction,
     * computer offset, link lists and proxy claims, which are reset when absent.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);

        if (tag.contains("defaultEnabled")) {
            defaultEnabled = tag.getBoolean("defaultEnabled");
        }
        if (tag.contains("applyForceDirectly")) {
            applyForceDirectly = tag.getBoolean("applyForceDirectly");
        }
        if (tag.contains("masterSwitchHigh")) {
            masterSwitchSignalHigh = tag.getBoolean("masterSwitchHigh");
        }
        boolean massScaledGains = tag.contains(MASS_SCALED_GAINS_TAG)
                && tag.getBoolean(MASS_SCALED_GAINS_TAG);
        if (tag.contains("kp")) {
            // Migration example: kp 3000 read without the marker becomes 3, and a negative stored
            // gain is first turned into its absolute value.
            kp = migrateGainIfNeeded(normalizeGain(tag.getDouble("kp"), kp), massScaledGains);
        }
        if (tag.contains("kd")) {
            kd = migrateGainIfNeeded(normalizeGain(tag.getDouble("kd"), kd), massScaledGains);
        }
        if (tag.contains("lowerDistance")) {
            lowerDistance = normalizeDistance(tag.getDouble("lowerDistance"), lowerDistance);
        }
        if (tag.contains("upperDistance")) {
            upperDistance = normalizeDistance(tag.getDouble("upperDistance"), upperDistance);
        }
        // Runs after both bounds are read so the pair is fixed together; a load never flags a sync
        // from this.
        sanitizeDistanceRange(false);
        if (tag.contains("invertedRange")) {
            invertedRange = tag.getBoolean("invertedRange");
        }
        if (tag.contains("distanceMode")) {
            distanceMode = DistanceMode.byId(tag.getInt("distanceMode"));
        }
        rememberedDirection = tag.contains("rememberedDirection")
                ? Direction.from3DDataValue(tag.getInt("rememberedDirection"))
                : null;

        // The presence of a computer link is keyed on ocx alone, and the other two coordinates are
        // read with it.
        offsetToComputer = tag.contains("ocx")
                ? new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz"))
                : null;

        // The list is cleared before rebuilding, so a tag without it leaves no links.
        linkedSensorOffsets.clear();
        if (tag.contains("linkedSensors")) {
            ListTag sensors = tag.getList("linkedSensors", Tag.TAG_COMPOUND);
            for (int i = 0; i < sensors.size(); i++) {
                CompoundTag entry = sensors.getCompound(i);
                linkedSensorOffsets.add(new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")));
            }
        }

        linkedSensorMountOffsets.clear();
        if (tag.contains("linkedSensorMounts")) {
            ListTag sensorMounts = tag.getList("linkedSensorMounts", Tag.TAG_COMPOUND);
            for (int i = 0; i < sensorMounts.size(); i++) {
                CompoundTag entry = sensorMounts.getCompound(i);
                linkedSensorMountOffsets.add(new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")));
            }
        }

        proxyLinks.load(tag);
        // Rebuilds the cached claim set from the freshly loaded proxy state.
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());

        if (tag.contains("lastEnabled")) lastEnabled = tag.getBoolean("lastEnabled");
        if (tag.contains("lastHasSensorData")) lastHasSensorData = tag.getBoolean("lastHasSensorData");
        if (tag.contains("lastInsideNoForceRange")) lastInsideNoForceRange = tag.getBoolean("lastInsideNoForceRange");
        if (tag.contains("lastDirectionMismatch")) lastDirectionMismatch = tag.getBoolean("lastDirectionMismatch");
        if (tag.contains("hasMass")) hasMass = tag.getBoolean("hasMass");
        if (tag.contains("lastKnownMass")) lastKnownMass = tag.getDouble("lastKnownMass");
        if (tag.contains("lastDistance")) lastDistance = tag.getDouble("lastDistance");
        if (tag.contains("lastDistanceRate")) lastDistanceRate = tag.getDouble("lastDistanceRate");
        if (tag.contains("lastForceX")) lastForceX = tag.getDouble("lastForceX");
        if (tag.contains("lastForceY")) lastForceY = tag.getDouble("lastForceY");
        if (tag.contains("lastForceZ")) lastForceZ = tag.getDouble("lastForceZ");
        // Rebuilds the navigation snapshot so that loaded settings bump its revision when they
        // differ from the previous state.
        refreshNavigationControl();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.distance_coupler");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new DistanceCouplerMenu(containerId, playerInventory, this);
    }

    /**
     * Tells the linked computer to drop this controller only when BlockEntityRemovalUtil reports
     * that the block itself is being removed and the computer's block entity is present.
     */
    @Override
    public void remove() {
        if (offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null) {
            BlockPos computerPos = worldPosition.offset(offsetToComputer);
            BlockEntity cbe = level.getBlockEntity(computerPos);
            if (cbe instanceof FlightControlComputerBlockEntity cc) {
                cc.removeControllerAt(worldPosition);
            }
        }
        super.remove();
    }

    /**
     * Applies menu settings: non-finite values keep the current setting, distances are clamped to
     * 0..MAX_SENSOR_DISTANCE, and gains become non-negative.
     */
    public void setConfig(boolean defaultEnabled, double kp, double kd,
                          double lowerDistance, double upperDistance,
                          boolean invertedRange, DistanceMode distanceMode) {
        double lower = normalizeDistance(lowerDistance, this.lowerDistance);
        double upper = normalizeDistance(upperDistance, this.upperDistance);
        // Only a change of defaultEnabled or of the normalized kp triggers a stress refresh;
        // changes to kd, the bounds or the mode do not.
        boolean stressChanged = this.defaultEnabled != defaultEnabled
                || Double.compare(this.kp, normalizeGain(kp, this.kp)) != 0;
        this.defaultEnabled = defaultEnabled;
        this.kp = normalizeGain(kp, this.kp);
        this.kd = normalizeGain(kd, this.kd);
        this.lowerDistance = lower;
        this.upperDistance = upper;
        sanitizeDistanceRange(false);
        this.invertedRange = invertedRange;
        // A null mode falls back to AVERAGE.
        this.distanceMode = distanceMode == null ? DistanceMode.AVERAGE : distanceMode;
        refreshNavigationControl();
        if (stressChanged) {
            refreshStressRequirement();
        }
        setChanged();
        sendData();
    }

    /**
     * Does nothing when the value is unchanged; otherwise the stress rule switches between flat
     * and mass-based, see calculateStressApplied.
     */
    public void setDirectForce(boolean value) {
        if (applyForceDirectly == value) return;
        applyForceDirectly = value;
        refreshStressRequirement();
        setChanged();
        sendData();
    }

    /**
     * Returns an unmodifiable list of absolute positions; changing the result does not affect the
     * stored offsets.
     */
    public List<BlockPos> getLinkedSensorWorldPositions() {
        List<BlockPos> sensors = new ArrayList<>();
        for (BlockPos offset : linkedSensorOffsets) {
            sensors.add(worldPosition.offset(offset));
        }
        return List.copyOf(sensors);
    }

    public List<BlockPos> getLinkedSensorMountWorldPositions() {
        List<BlockPos> mounts = new ArrayList<>();
        for (BlockPos offset : linkedSensorMountOffsets) {
            mounts.add(worldPosition.offset(offset));
        }
        return List.copyOf(mounts);
    }

    /**
     * True when at least one direct sensor or mount is linked, whether or not those sources still
     * produce readings.
     */
    private boolean hasAnySensorSource() {
        return !linkedSensorOffsets.isEmpty() || !linkedSensorMountOffsets.isEmpty();
    }

    @Nullable
    public Direction getRememberedDirection() {
        return rememberedDirection;
    }

    public boolean isSensorLinked(BlockPos sensorWorldPos) {
        return linkedSensorOffsets.contains(sensorWorldPos.subtract(worldPosition));
    }

    /**
     * An already linked sensor is unlinked; otherwise it is linked only if its facing matches
     * rememberedDirection or no direction is remembered. Example: with NORTH remembered, an EAST
     * sensor returns DIRECTION_MISMATCH and nothing changes.
     */
    public SensorLinkResult toggleSensor(BlockPos sensorWorldPos) {
        if (level == null) return SensorLinkResult.INVALID_TARGET;
        BlockEntity be = level.getBlockEntity(sensorWorldPos);
        if (!(be instanceof IFCCOpticalSensor sensor)) return SensorLinkResult.INVALID_TARGET;

        BlockPos offset = sensorWorldPos.subtract(worldPosition);
        if (linkedSensorOffsets.contains(offset)) {
            linkedSensorOffsets.remove(offset);
            if (!hasAnySensorSource()) {
                // Dropping the last source forgets the direction, so the next sensor may face any
                // way.
                rememberedDirection = null;
            }
            setChanged();
            sendData();
            return SensorLinkResult.UNLINKED;
        }

        Direction direction = sensor.createfc$getBlockDirection();
        if (rememberedDirection != null && rememberedDirection != direction) {
            return SensorLinkResult.DIRECTION_MISMATCH;
        }

        rememberedDirection = direction;
        linkedSensorOffsets.add(offset.immutable());
        // Asks the new sensor for the full range at once instead of waiting for the periodic
        // refresh.
        sensor.createfc$requestRange((float) MAX_SENSOR_DISTANCE);
        setChanged();
        sendData();
        return SensorLinkResult.LINKED;
    }

    public boolean isSensorMountLinked(BlockPos mountWorldPos) {
        return linkedSensorMountOffsets.contains(mountWorldPos.subtract(worldPosition));
    }

    /**
     * Mounts are checked for carried sensors but not for direction; disagreeing rays among mounted
     * sensors are caught later by aggregateDistance.
     */
    public SensorLinkResult toggleSensorMount(BlockPos mountWorldPos) {
        if (level == null) return SensorLinkResult.INVALID_TARGET;
        BlockEntity be = level.getBlockEntity(mountWorldPos);
        if (!(be instanceof IFCCSwivelMount mount)) return SensorLinkResult.INVALID_TARGET;

        BlockPos offset = mountWorldPos.subtract(worldPosition);
        if (linkedSensorMountOffsets.contains(offset)) {
            linkedSensorMountOffsets.remove(offset);
            if (!hasAnySensorSource()) {
                rememberedDirection = null;
            }
            setChanged();
            sendData();
            return SensorLinkResult.UNLINKED;
        }

        // A mount that carries no sensors cannot be linked.
        if (mount.getFCCMountedSensors().isEmpty()) {
            return SensorLinkResult.INVALID_TARGET;
        }

        linkedSensorMountOffsets.add(offset.immutable());
        requestExtendedRangeFromMount(mount);
        setChanged();
        sendData();
        return SensorLinkResult.LINKED;
    }

    /**
     * Validates the whole group before changing anything: any non-sensor or mixed facing rejects
     * every position as skipped. Otherwise each position is toggled on its own; for example, three
     * matching sensors with one already linked give linked 2, unlinked 1, skipped 0.
     */
    public SensorGroupLinkResult toggleSensorGroup(List<BlockPos> sensorWorldPositions) {
        if (level == null || sensorWorldPositions.isEmpty()) {
            return new SensorGroupLinkResult(0, 0, sensorWorldPositions.size(), SensorLinkResult.INVALID_TARGET);
        }

        Direction groupDirection = null;
        List<BlockPos> normalized = new ArrayList<>();
        for (BlockPos sensorPos : sensorWorldPositions) {
            BlockEntity be = level.getBlockEntity(sensorPos);
            if (!(be instanceof IFCCOpticalSensor sensor)) {
                return new SensorGroupLinkResult(0, 0, sensorWorldPositions.size(), SensorLinkResult.INVALID_TARGET);
            }

            Direction direction = sensor.createfc$getBlockDirection();
            if (groupDirection == null) {
                groupDirection = direction;
            } else if (groupDirection != direction) {
                return new SensorGroupLinkResult(0, 0, sensorWorldPositions.size(), SensorLinkResult.DIRECTION_MISMATCH);
            }
            normalized.add(sensorPos.immutable());
        }

        // The group must also agree with the direction remembered from earlier links.
        if (rememberedDirection != null && groupDirection != rememberedDirection) {
            return new SensorGroupLinkResult(0, 0, normalized.size(), SensorLinkResult.DIRECTION_MISMATCH);
        }

        int linked = 0;
        int unlinked = 0;
        int skipped = 0;
        for (BlockPos sensorPos : normalized) {
            SensorLinkResult result = toggleSensor(sensorPos);
            if (result == SensorLinkResult.LINKED) {
                linked++;
            } else if (result == SensorLinkResult.UNLINKED) {
                unlinked++;
            } else {
                skipped++;
            }
        }
        return new SensorGroupLinkResult(linked, unlinked, skipped, SensorLinkResult.OK);
    }

    /**
     * Merges a sensor group and a list of mounts into one result. A direction mismatch among the
     * sensors returns at once without touching the mounts, while an invalid sensor group only adds
     * its count to skipped and the mounts are still toggled.
     */
    public SensorGroupLinkResult toggleSensorSourceGroup(List<BlockPos> sensorWorldPositions,
                                                         List<BlockPos> sensorMountWorldPositions) {
        int linked = 0;
        int unlinked = 0;
        int skipped = 0;

        if (!sensorWorldPositions.isEmpty()) {
            SensorGroupLinkResult sensorResult = toggleSensorGroup(sensorWorldPositions);
            if (sensorResult.status() == SensorLinkResult.DIRECTION_MISMATCH) {
                return sensorResult;
            }
            linked += sensorResult.linked();
            unlinked += sensorResult.unlinked();
            skipped += sensorResult.skipped();
        }

        for (BlockPos mountPos : sensorMountWorldPositions) {
            SensorLinkResult result = toggleSensorMount(mountPos);
            if (result == SensorLinkResult.LINKED) {
                linked++;
            } else if (result == SensorLinkResult.UNLINKED) {
                unlinked++;
            } else {
                skipped++;
            }
        }
        return new SensorGroupLinkResult(linked, unlinked, skipped, SensorLinkResult.OK);
    }

    /**
     * Builds one row for each direct sensor and for each sensor on each mount, using NaN fields
     * and rememberedDirection for a missing block entity. A missing mount gives one row at the
     * mount position, a mount with no sensors gives none, and reading also requests the sensor
     * range.
     */
    public List<SensorSnapshot> getSensorSnapshots() {
        if (level == null) return List.of();
        List<SensorSnapshot> snapshots = new ArrayList<>();
        float sensorRange = getFlightControlSensorRange();
        for (BlockPos sensorPos : getLinkedSensorWorldPositions()) {
            BlockEntity be = level.getBlockEntity(sensorPos);
            if (be instanceof IFCCOpticalSensor sensor) {
                sensor.createfc$requestRange(sensorRange);
                double distance = readSensorDistance(sensor, sensorRange);
                snapshots.add(new SensorSnapshot(sensorPos, sensor.createfc$isActive(),
                        sensor.createfc$hasHit(sensorRange), sensor.createfc$getBlockDirection(),
                        distance, finiteSensorValue(sensor.createfc$getRayDistance(sensorRange)),
                        finiteSensorValue(sensor.createfc$getRange(sensorRange))));
            } else {
                snapshots.add(new SensorSnapshot(sensorPos, false, false, rememberedDirection,
                        Double.NaN, Double.NaN, Double.NaN));
            }
        }
        for (BlockPos mountPos : getLinkedSensorMountWorldPositions()) {
            BlockEntity mountBe = level.getBlockEntity(mountPos);
            if (mountBe instanceof IFCCSwivelMount mount) {
                for (BlockPos sensorPos : mount.getFCCMountedSensors()) {
                    BlockEntity sensorBe = mount.getFCCMountedSensorBlockEntity(sensorPos);
                    if (sensorBe instanceof IFCCOpticalSensor sensor) {
                        sensor.createfc$requestRange(sensorRange);
                        double distance = readSensorDistance(sensor, sensorRange);
                        snapshots.add(new SensorSnapshot(sensorPos, sensor.createfc$isActive(),
                                sensor.createfc$hasHit(sensorRange), sensor.createfc$getBlockDirection(),
                                distance, finiteSensorValue(sensor.createfc$getRayDistance(sensorRange)),
                                finiteSensorValue(sensor.createfc$getRange(sensorRange))));
                    } else {
                        snapshots.add(new SensorSnapshot(sensorPos, false, false, rememberedDirection,
                                Double.NaN, Double.NaN, Double.NaN));
                    }
                }
            } else {
                snapshots.add(new SensorSnapshot(mountPos, false, false, rememberedDirection,
                        Double.NaN, Double.NaN, Double.NaN));
            }
        }
        return List.copyOf(snapshots);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * Zero when the parent reports that no stress input is needed; otherwise it is based on the
     * last measured mass rather than the live mass.
     */
    public double getRequiredStress() {
        if (!requiresStressInput()) return 0.0;
        return requiredStressForMassAndKp(lastKnownMass, kp);
    }

    /**
     * Negative inputs count by magnitude, non-finite inputs give zero, and a product that
     * overflows to infinity is held at MAX_REQUIRED_STRESS.
     */
    public static double requiredStressForMassAndKp(double mass, double kp) {
        if (!Double.isFinite(mass) || !Double.isFinite(kp)) return 0.0;
        double stress = Math.abs(mass) * Math.abs(kp) * STRESS_PER_MASS_KP;
        return Double.isFinite(stress)
                ? Math.min(stress, MAX_REQUIRED_STRESS)
                : MAX_REQUIRED_STRESS;
    }

    /**
     * Turns a stress budget into an impact per unit of shaft speed. Example: when linked to a
     * computer at speed 32 the impact is 64 / 32 = 2; standalone direct mode with mass 1000 and kp
     * 3 at speed 64 gives 1500 / 64 = 23.4375. Zero speed gives zero impact instead of a division
     * by zero.
     */
    @Override
    public float calculateStressApplied() {
        if (!requiresStressInput()) {
            lastStressApplied = 0.0F;
            return 0F;
        }
        double speed = Math.abs(getTheoreticalSpeed());
        if (!appliesDirectly()) {
            if (speed <= 0.0) {
                lastStressApplied = 0.0F;
                return 0F;
            }
            float impact = (float) (FLAT_STRESS / speed);
            lastStressApplied = impact;
            return impact;
        }
        double requiredStress = getRequiredStress();
        if (requiredStress <= 0.0 || speed <= 0.0) {
            lastStressApplied = 0.0F;
            return 0F;
        }

        float impact = (float) (requiredStress / speed);
        lastStressApplied = impact;
        return impact;
    }

    /**
     * The snapshot's powered flag depends on speed through hasWorkPower, so the snapshot is
     * rebuilt before the stress refresh.
     */
    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        refreshNavigationControl();
        refreshStressRequirement();
    }

    /**
     * Direct mode also requires that no computer is linked; a linked computer receives the force
     * through contributeWrench instead.
     */
    private boolean appliesDirectly() {
        return offsetToComputer == null && applyForceDirectly;
    }

    @Override
    protected boolean isStressExempt() {
        return applyForceDirectly;
    }

    /**
     * When stress input is required, work needs a nonzero speed and a network that is not
     * overstressed.
     */
    protected boolean hasWorkPower() {
        if (!requiresStressInput()) return true;
        return Math.abs(getSpeed()) > 0.0 && !isOverStressed();
    }

    /**
     * Runs only in standalone direct mode and turns the force into a linear impulse for this step
     * with a zero angular part. Example: a force of 6000 over a 0.05 step gives an impulse of 300
     * along the ray. Exceptions from the handle are discarded so the physics step continues.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (offsetToComputer != null || !applyForceDirectly) return;

        Vector3d force = computeDesiredForce(subLevel, handle, timeStep);
        // Skips forces with a magnitude below about 1e-9.
        if (force.lengthSquared() <= 1.0e-18) return;

        Vector3d impulse = force.mul(timeStep, new Vector3d());
        try {
            handle.applyLinearAndAngularImpulse(impulse, new Vector3d(), impulse.lengthSquared() > 1.0e-18);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Both sides run refreshControllerStressRule, and the rest is server-only. The order matters:
     * the band is clamped before any range test, missing sensors are pruned before they are
     * queried, and the navigation snapshot is rebuilt last so it sees the power and enable state
     * computed above.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, DistanceCouplerBlockEntity be) {
        be.refreshControllerStressRule();
        if (level.isClientSide) return;
        be.sanitizeDistanceRange(true);
        be.pruneMissingSensors();
        be.refreshLinkedSensorRanges();
        be.refreshSensorTelemetry();
        be.refreshMass(level, pos, null);
        be.updateEnabledTelemetry();
        be.refreshNavigationControl();
    }

    /**
     * Throttled to once every SENSOR_RANGE_REFRESH_INTERVAL_TICKS; it re-requests the full range
     * from every linked sensor, including those on mounts.
     */
    private void refreshLinkedSensorRanges() {
        if (level == null || !hasAnySensorSource()) return;
        long gameTime = level.getGameTime();
        if (lastSensorRangeRefreshGameTime != Long.MIN_VALUE
                && gameTime - lastSensorRangeRefreshGameTime < SENSOR_RANGE_REFRESH_INTERVAL_TICKS) {
            return;
        }
        lastSensorRangeRefreshGameTime = gameTime;

        for (BlockPos sensorPos : getLinkedSensorWorldPositions()) {
            BlockEntity sensorBe = level.getBlockEntity(sensorPos);
            if (sensorBe instanceof IFCCOpticalSensor sensor) {
                sensor.createfc$requestRange((float) MAX_SENSOR_DISTANCE);
            }
        }

        for (BlockPos mountPos : getLinkedSensorMountWorldPositions()) {
            BlockEntity mountBe = level.getBlockEntity(mountPos);
            if (mountBe instanceof IFCCSwivelMount mount) {
                requestExtendedRangeFromMount(mount);
            }
        }
    }

    private void requestExtendedRangeFromMount(IFCCSwivelMount mount) {
        for (BlockPos sensorPos : mount.getFCCMountedSensors()) {
            BlockEntity sensorBe = mount.getFCCMountedSensorBlockEntity(sensorPos);
            if (sensorBe instanceof IFCCOpticalSensor sensor) {
                sensor.createfc$requestRange((float) MAX_SENSOR_DISTANCE);
            }
        }
    }

    /**
     * Once every SYNC_INTERVAL_TICKS, combines all finite sensor distances by distanceMode for
     * display, without any direction check. It flags a sync only when the distance, data flag or
     * band flag changed; having no data counts as inside the band, so the tooltip shows no force.
     */
    private void refreshSensorTelemetry() {
        if (level == null || !hasAnySensorSource()) return;

        long gameTime = level.getGameTime();
        if (lastSensorTelemetryRefreshGameTime != Long.MIN_VALUE
                && gameTime - lastSensorTelemetryRefreshGameTime < SYNC_INTERVAL_TICKS) {
            return;
        }
        lastSensorTelemetryRefreshGameTime = gameTime;

        DistanceAccumulator accumulator = new DistanceAccumulator();
        float sensorRange = getFlightControlSensorRange();
        for (BlockPos sensorPos : getLinkedSensorWorldPositions()) {
            BlockEntity sensorBe = level.getBlockEntity(sensorPos);
            if (sensorBe instanceof IFCCOpticalSensor sensor) {
                accumulator.add(readSensorDistance(sensor, sensorRange));
            }
        }

        for (BlockPos mountPos : getLinkedSensorMountWorldPositions()) {
            BlockEntity mountBe = level.getBlockEntity(mountPos);
            if (mountBe instanceof IFCCSwivelMount mount) {
                for (BlockPos sensorPos : mount.getFCCMountedSensors()) {
                    BlockEntity sensorBe = mount.getFCCMountedSensorBlockEntity(sensorPos);
                    if (sensorBe instanceof IFCCOpticalSensor sensor) {
                        accumulator.add(readSensorDistance(sensor, sensorRange));
                    }
                }
            }
        }

        double distance = accumulator.result(distanceMode);
        boolean hasData = Double.isFinite(distance);
        boolean insideRange = !hasData || isInsideNoForceRange(distance);
        if (Double.compare(lastDistance, distance) != 0
                || lastHasSensorData != hasData
                || lastInsideNoForceRange != insideRange) {
            lastDistance = distance;
            lastHasSensorData = hasData;
            lastInsideNoForceRange = insideRange;
            clientSyncPending = true;
        }
    }

    /**
     * Uses the sub-level passed in by the physics path, or looks it up from the position. The
     * first successful read always counts as a change. An exception leaves the mass as it was but
     * still lets a pending sync go out.
     */
    private void refreshMass(Level level, BlockPos pos, Object knownSubLevel) {
        if (level == null) return;
        try {
            Object subLevel = knownSubLevel != null
                    ? knownSubLevel
                    : AttitudeTargetUtil.getContainingSubLevel(level, pos, this);
            double mass = FlightPhysicsController.getMass(subLevel);
            // Example: with a last mass of 1000, a new mass of 1000.4 stays within
            // MASS_SYNC_EPSILON and does not refresh stress, while 1000.6 does.
            boolean massChanged = !hasMass || Math.abs(lastKnownMass - mass) > MASS_SYNC_EPSILON;
            lastKnownMass = mass;
            hasMass = true;
            if (massChanged) {
                refreshStressRequirement();
                clientSyncPending = true;
            }
            syncClientIfNeeded(level);
        } catch (Throwable ignored) {
            syncClientIfNeeded(level);
        }
    }

    /**
     * Operational only when navigation has not suppressed it, redstone allows it, shaft power is
     * present, at least one source is linked and the sensor rays agree.
     */
    private void updateEnabledTelemetry() {
        setOperationalEnabled(!navigationSuppressed && isEnabledByRedstone() && hasWorkPower()
                && hasAnySensorSource() && !lastDirectionMismatch);
        if (level != null) {
            syncClientIfNeeded(level);
        }
    }

    /**
     * Only a real change flags a sync and refreshes stress.
     */
    private void setOperationalEnabled(boolean enabled) {
        if (lastEnabled == enabled) return;
        lastEnabled = enabled;
        clientSyncPending = true;
        refreshStressRequirement();
    }

    /**
     * A mismatch forces operation off; clearing it does not re-enable, which is left to the next
     * enable evaluation.
     */
    private void setDirectionMismatch(boolean mismatch) {
        if (lastDirectionMismatch == mismatch) return;
        lastDirectionMismatch = mismatch;
        clientSyncPending = true;
        if (mismatch) {
            setOperationalEnabled(false);
        }
    }

    /**
     * Holds pending data back until SYNC_INTERVAL_TICKS have passed. Example: after a send at tick
     * 100, a change at tick 102 waits until tick 105, and the pending flag stays set meanwhile.
     */
    private void syncClientIfNeeded(Level level) {
        if (!clientSyncPending) {
            return;
        }
        long gameTime = level.getGameTime();
        if (lastClientSyncGameTime != Long.MIN_VALUE
                && gameTime - lastClientSyncGameTime < SYNC_INTERVAL_TICKS) {
            return;
        }
        sendData();
        lastClientSyncGameTime = gameTime;
        clientSyncPending = false;
    }

    /**
     * Drops offsets whose block entity is no longer a sensor or a mount; a mount left with no
     * sensors stays linked.
     */
    private void pruneMissingSensors() {
        if (level == null || !hasAnySensorSource()) return;
        boolean changed = linkedSensorOffsets.removeIf(offset ->
                !(level.getBlockEntity(worldPosition.offset(offset)) instanceof IFCCOpticalSensor));
        changed |= linkedSensorMountOffsets.removeIf(offset ->
                !(level.getBlockEntity(worldPosition.offset(offset)) instanceof IFCCSwivelMount));
        if (changed) {
            if (!hasAnySensorSource()) {
                rememberedDirection = null;
            }
            setChanged();
            sendData();
        }
    }

    /**
     * Adds the force into forceOut on top of values already there and leaves torqueOut untouched.
     */
    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt,
                                 double[] forceOut, double[] torqueOut) {
        Vector3d force = computeDesiredForce(subLevel, handle, dt);
        forceOut[0] += force.x;
        forceOut[1] += force.y;
        forceOut[2] += force.z;
    }

    /**
     * Unlike updateEnabledTelemetry, this does not check lastDirectionMismatch; a mismatch instead
     * yields a zero force because aggregateDistance returns null.
     */
    @Override
    public boolean isContributing() {
        return !navigationSuppressed && isEnabledByRedstone() && hasWorkPower() && hasAnySensorSource();
    }

    @Override
    public UUID navigationNodeIncarnation() { return navigationNodeIncarnation; }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        return NavigationControllerCapabilities.of(true);
    }

    /**
     * Advances whenever refreshNavigationControl finds changed state; navigation views are matched
     * against it.
     */
    @Override
    public long navigationLocalAuthorityRevision() { return navigationControl.revision(); }

    /**
     * Participation counts as claimed while a linked proxy claims the master switch action.
     */
    @Override
    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        DistanceControlSnapshot state = navigationControl;
        return NavigationLocalAuthoritySnapshot.redstone(
                state.revision(), state.participationClaimed(), Set.of());
    }

    /**
     * Forgets the derivative history and lifts navigation suppression, so the next reading
     * produces a zero rate.
     */
    @Override
    public void invalidateNavigationTransientState() {
        previousDistanceValid = false;
        previousDistance = Double.NaN;
        navigationSuppressed = false;
    }

    /**
     * Bad inputs give failed. A stale view, a nonzero source generation while no computer is
     * linked, direction tracking, or any axis not set to INHERIT give blocked. Settings come from
     * the volatile snapshot, the force is added to forceOut at once, and every field update is
     * deferred to the callback passed to accepted.
     */
    @Override
    public NavigationPortResult contributeNavigationWrench(
            NavigationControllerCommandView view, Object subLevel, RigidBodyHandle handle,
            double dt, double[] forceOut, double[] torqueOut) {
        if (view == null || handle == null || forceOut == null || forceOut.length < 3
                || !Double.isFinite(dt) || dt <= 1.0e-9) return NavigationPortResult.failed();
        DistanceControlSnapshot state = navigationControl;
        if (!view.matches(navigationNodeIncarnation, state.revision())
                || (view.effectiveSourceGeneration() != 0L && !state.linked()) || view.direction().tracking()
                || view.targets().values().stream().anyMatch(axis ->
                axis.mode() != NavigationControlCommand.Axis.Mode.INHERIT)) return NavigationPortResult.blocked();
        // REQUEST_OFF always wins; REQUEST_ON can enable a coupler whose redstone state is off,
        // but only while it is powered.
        boolean off = view.participation() == NavigationControlCommand.Participation.REQUEST_OFF;
        boolean enabled = !off && state.powered() && (state.baseEnabled()
                || view.participation() == NavigationControlCommand.Participation.REQUEST_ON);
        // The one-element array lets the lambda record a mismatch without touching
        // lastDirectionMismatch before commit.
        boolean[] mismatch = {false};
        AggregateReading reading = enabled
                ? aggregateDistance(subLevel, value -> mismatch[0] = value, state.mode()) : null;
        boolean participating = enabled && reading != null;
        double distance = reading == null ? Double.NaN : reading.distance();
        // A coupler that is not participating counts as inside, so no force is computed.
        boolean inside = !participating || state.inside(distance);
        // The rate needs a prior participating reading and no suppression; the first reading after
        // suppression or invalidation gives zero.
        double rate = participating && previousDistanceValid && !navigationSuppressed
                ? (distance - previousDistance) / dt : 0.0;
        Vector3d force = new Vector3d();
        if (participating && !inside) {
            // Example: band 2 to 8, reading 10, kp 3, kd 0 gives boundary 8 and acceleration 6, so
            // mass 1000 gives a force of 6000 along the reading direction; a reading of 1 gives -3
            // and a force against it.
            double acceleration = state.kp() * (distance - state.boundary(distance)) + state.kd() * rate;
            Vec3 ray = reading.direction();
            force.set(ray.x, ray.y, ray.z).mul(massForForce(subLevel) * acceleration);
            // Any non-finite component zeroes the whole vector before it reaches forceOut.
            if (!isFinite(force)) force.zero();
        }
        forceOut[0] += force.x; forceOut[1] += force.y; forceOut[2] += force.z;
        // The callback stores suppression, the derivative history, the mismatch flag, the enable
        // state and telemetry, in that order.
        return NavigationPortResult.accepted(participating, () -> {
            navigationSuppressed = off; previousDistanceValid = participating; previousDistance = distance;
            setDirectionMismatch(mismatch[0]); setOperationalEnabled(participating);
            setLastForce(force.x, force.y, force.z, distance, rate, reading != null, inside);
        });
    }

    /**
     * Runs under the commit fence write lock. The candidate keeps the old revision, so equals
     * compares contents only, and any difference bumps the revision by one, saturating at
     * Long.MAX_VALUE. Example: revision 4 with a changed kp becomes 5, while an unchanged rebuild
     * stays at 4.
     */
    private void refreshNavigationControl() {
        NavigationControlCommitFence.withWriteLock(() -> {
        DistanceControlSnapshot old = navigationControl;
        DistanceControlSnapshot next = new DistanceControlSnapshot(old.revision(),
                offsetToComputer != null, hasWorkPower(), isEnabledByRedstone(),
                proxyClaimedActions.contains(ACTION_MASTER_SWITCH), kp, kd, lowerDistance, upperDistance,
                invertedRange, distanceMode);
        if (!next.equals(old)) {
            next = new DistanceControlSnapshot(old.revision() == Long.MAX_VALUE
                    ? Long.MAX_VALUE : old.revision() + 1L, next.linked(), next.powered(), next.baseEnabled(),
                    next.participationClaimed(), next.kp(), next.kd(), next.lower(), next.upper(),
                    next.inverted(), next.mode());
        }
        navigationControl = next;
        });
    }

    /**
     * Frozen copy of the settings and the link, power and enable flags, so the settings read
     * during one navigation step come from a single consistent state.
     */
    private record DistanceControlSnapshot(
            long revision, boolean linked, boolean powered, boolean baseEnabled,
            boolean participationClaimed, double kp, double kd, double lower, double upper,
            boolean inverted, DistanceMode mode) {
        /**
         * Same rule as isInsideNoForceRange, with inclusive bounds. Example with an inverted band
         * of 2 to 8: readings 1 and 8 get no force, while 5 is corrected.
         */
        boolean inside(double distance) {
            return inverted ? (distance <= lower || distance >= upper)
                    : (distance >= lower && distance <= upper);
        }

        /**
         * Called only for readings outside the band. In normal mode it picks the bound that was
         * crossed; inverted, it picks the closer bound, or lower on a tie. Example: inverted 2 to
         * 8 with reading 4 gives gaps of 2 and 4, so the target is 2.
         */
        double boundary(double distance) {
            return inverted ? (Math.abs(distance - lower) <= Math.abs(distance - upper) ? lower : upper)
                    : (distance < lower ? lower : upper);
        }
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.DISTANCE;
    }

    /**
     * Rebuilds the snapshot first so the reported settings and the revision stay in step; modes
     * are mapped case by case between the two enums.
     */
    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        refreshNavigationControl();
        NavigationControllerSettings.DistanceAggregationMode mode = switch (distanceMode) {
            case AVERAGE -> NavigationControllerSettings.DistanceAggregationMode.AVERAGE;
            case MAX -> NavigationControllerSettings.DistanceAggregationMode.MAXIMUM;
            case MIN -> NavigationControllerSettings.DistanceAggregationMode.MINIMUM;
        };
        return new NavigationControllerSettings.Distance(defaultEnabled, kp, kd, lowerDistance,
                upperDistance, invertedRange, mode, linkedSensorOffsets.size(),
                linkedSensorMountOffsets.size(), applyForceDirectly);
    }

    /**
     * Shared by the physics tick and contributeWrench. It refreshes the band, enable state and
     * mass, reads the sensors, and returns zero while redstone or power is off, while no reading
     * exists, or while inside the band, recording telemetry on each exit.
     */
    private Vector3d computeDesiredForce(Object subLevel, RigidBodyHandle handle, double dt) {
        sanitizeDistanceRange(true);
        updateEnabledTelemetry();
        // Passing the sub-level avoids a second lookup of the containing sub-level.
        refreshMass(level, worldPosition, subLevel);
        // Also updates lastDirectionMismatch through the default mismatch consumer.
        AggregateReading reading = aggregateDistance(subLevel);
        if (!isEnabledByRedstone() || !hasWorkPower()) {
            double distance = reading != null ? reading.distance() : Double.NaN;
            setLastForce(0.0, 0.0, 0.0, distance, 0.0,
                    reading != null, reading == null || isInsideNoForceRange(distance));
            return new Vector3d();
        }

        if (reading == null) {
            setOperationalEnabled(false);
            setLastForce(0.0, 0.0, 0.0, Double.NaN, 0.0, false, true);
            return new Vector3d();
        }
        setOperationalEnabled(true);

        double distance = reading.distance();
        double target = nearestBoundaryForCorrection(distance);
        boolean insideNoForceRange = isInsideNoForceRange(distance);
        // The rate uses the previous force-path reading and is taken as zero when the step is 1e-6
        // or smaller, avoiding a division by a near-zero step.
        double rate = previousDistanceValid && dt > 1.0e-6
                ? (distance - previousDistance) / dt
                : 0.0;
        // History is updated even inside the band, so the rate stays continuous when the reading
        // leaves it.
        previousDistance = distance;
        previousDistanceValid = true;
        if (insideNoForceRange) {
            setLastForce(0.0, 0.0, 0.0, distance, rate, true, true);
            return new Vector3d();
        }

        // Example: band 2 to 8, reading 1, kp 3, rate -2 and kd 0.5 give target 2 and acceleration
        // 3 * (1 - 2) + 0.5 * (-2) = -4, which is then scaled by mass.
        double commandAccel = kp * (distance - target) + kd * rate;
        double forceMagnitude = massForForce(subLevel) * commandAccel;
        Vec3 ray = reading.direction();
        Vector3d force = new Vector3d(ray.x * forceMagnitude, ray.y * forceMagnitude, ray.z * forceMagnitude);
        if (!isFinite(force)) {
            force.zero();
        }
        setLastForce(force.x, force.y, force.z, distance, rate, true, false);
        return force;
    }

    /**
     * Uses the current mode and reports a mismatch straight into the telemetry flag.
     */
    @Nullable
    private AggregateReading aggregateDistance(@Nullable Object outputSubLevel) {
        return aggregateDistance(outputSubLevel, this::setDirectionMismatch, distanceMode);
    }

    /**
     * Direct sensors are read as already in the output frame, while sensors on a mount are rotated
     * out of the mount's sub-level. Sensors without a finite reading are skipped, and the first
     * pair of disagreeing rays reports a mismatch and discards the whole reading. Once the scan
     * finishes, a false mismatch is reported even when there were no readings.
     */
    @Nullable
    private AggregateReading aggregateDistance(@Nullable Object outputSubLevel,
                                               Consumer<Boolean> mismatch, DistanceMode mode) {
        if (level == null || !hasAnySensorSource()) return null;

        double sum = 0.0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int count = 0;
        Vec3 direction = null;

        for (BlockPos offset : linkedSensorOffsets) {
            BlockEntity be = level.getBlockEntity(worldPosition.offset(offset));
            if (!(be instanceof IFCCOpticalSensor sensor)) continue;

            SensorReading reading = readingFromSensor(sensor, null, outputSubLevel);
            if (reading == null) continue;

            sum += reading.distance();
            min = Math.min(min, reading.distance());
            max = Math.max(max, reading.distance());
            count++;

            if (direction == null) {
                direction = reading.direction();
            } else if (!directionsMatch(direction, reading.direction())) {
                mismatch.accept(true);
                return null;
            }
        }

        for (BlockPos mountPos : getLinkedSensorMountWorldPositions()) {
            BlockEntity mountBe = level.getBlockEntity(mountPos);
            if (!(mountBe instanceof IFCCSwivelMount mount)) continue;
            Object childSubLevel = mount.getFCCMountedSubLevel();

            for (BlockPos sensorPos : mount.getFCCMountedSensors()) {
                BlockEntity sensorBe = mount.getFCCMountedSensorBlockEntity(sensorPos);
                if (!(sensorBe instanceof IFCCOpticalSensor sensor)) continue;

                SensorReading reading = readingFromSensor(sensor, childSubLevel, outputSubLevel);
                if (reading == null) continue;

                sum += reading.distance();
                min = Math.min(min, reading.distance());
                max = Math.max(max, reading.distance());
                count++;

                if (direction == null) {
                    direction = reading.direction();
                } else if (!directionsMatch(direction, reading.direction())) {
                    mismatch.accept(true);
                    return null;
                }
            }
        }

        mismatch.accept(false);
        if (count <= 0) return null;
        if (direction == null) {
            Direction fallback = rememberedDirection != null ? rememberedDirection : Direction.NORTH;
            direction = Vec3.atLowerCornerOf(fallback.getNormal()).normalize();
        }

        // Example: readings 4, 6 and 11 give 7 for AVERAGE, 11 for MAX and 4 for MIN.
        double distance = switch (mode) {
            case AVERAGE -> sum / count;
            case MAX -> max;
            case MIN -> min;
        };
        return new AggregateReading(distance, direction);
    }

    /**
     * Null or zero-length directions never match.
     */
    private static boolean directionsMatch(Vec3 a, Vec3 b) {
        if (a == null || b == null || a.lengthSqr() <= 1.0e-9 || b.lengthSqr() <= 1.0e-9) return false;
        return a.normalize().dot(b.normalize()) >= DIRECTION_MATCH_DOT;
    }

    /**
     * Falls back to the block facing when the sensor reports no usable ray, then rotates the ray
     * into the output frame. It returns null for a non-finite distance or a direction that
     * collapses to zero.
     */
    @Nullable
    private SensorReading readingFromSensor(IFCCOpticalSensor sensor,
                                            @Nullable Object sensorSubLevel,
                                            @Nullable Object outputSubLevel) {
        float sensorRange = getFlightControlSensorRange();
        sensor.createfc$requestRange(sensorRange);
        double distance = readSensorDistance(sensor, sensorRange);
        if (!Double.isFinite(distance)) return null;

        Vec3 ray = sensor.createfc$getRayDirection();
        if (ray == null || ray.lengthSqr() <= 1.0e-9) {
            ray = Vec3.atLowerCornerOf(sensor.createfc$getBlockDirection().getNormal());
        }

        Vec3 direction = transformSensorDirection(ray, sensorSubLevel, outputSubLevel);
        if (direction.lengthSqr() <= 1.0e-9) return null;
        return new SensorReading(distance, direction.normalize());
    }

    /**
     * Applies no rotation when either frame is unknown or both are the same sub-level. Otherwise
     * the ray goes from sensor body to world to output body, and any failure or degenerate result
     * falls back to the unrotated direction.
     */
    private Vec3 transformSensorDirection(Vec3 direction,
                                          @Nullable Object sensorSubLevel,
                                          @Nullable Object outputSubLevel) {
        Vec3 normalized = direction.normalize();
        if (sensorSubLevel == null || outputSubLevel == null || sensorSubLevel == outputSubLevel) {
            return normalized;
        }
        try {
            Vector3d sensorBody = new Vector3d(normalized.x, normalized.y, normalized.z);
            Vector3d world = AttitudeTargetUtil.rotateBodyToWorld(sensorSubLevel, sensorBody);
            Vector3d outputBody = AttitudeTargetUtil.rotateWorldToBody(outputSubLevel, world);
            if (!isFinite(outputBody) || outputBody.lengthSquared() <= 1.0e-18) return normalized;
            outputBody.normalize();
            return new Vec3(outputBody.x, outputBody.y, outputBody.z);
        } catch (Throwable ignored) {
            return normalized;
        }
    }

    private float getFlightControlSensorRange() {
        return (float) MAX_SENSOR_DISTANCE;
    }

    /**
     * Tries the sensor's distance, then its ray distance, then its range, skipping negative or
     * non-finite values, and clamps the result to sensorRange. Example: a distance of -1 and a ray
     * distance of 140 give 128. NaN means none of the three was usable.
     */
    private double readSensorDistance(IFCCOpticalSensor sensor, float sensorRange) {
        sensor.createfc$requestRange(sensorRange);
        double distance = sensor.createfc$getDistance(sensorRange);
        if (!Double.isFinite(distance) || distance < 0.0) {
            distance = sensor.createfc$getRayDistance(sensorRange);
        }
        if (!Double.isFinite(distance) || distance < 0.0) {
            distance = sensor.createfc$getRange(sensorRange);
        }
        if (!Double.isFinite(distance) || distance < 0.0) {
            return Double.NaN;
        }
        return Math.min(distance, sensorRange);
    }

    /**
     * Snapshot fields show NaN instead of negative or infinite sensor values.
     */
    private static double finiteSensorValue(double value) {
        return Double.isFinite(value) && value >= 0.0 ? value : Double.NaN;
    }

    /**
     * Bounds are inclusive in both modes. Example with a band of 2 to 8: readings 2 and 8 get no
     * force and 8.01 is corrected; inverted, 2 and 8 get no force and 5 is corrected.
     */
    private boolean isInsideNoForceRange(double distance) {
        if (!invertedRange) {
            return distance >= lowerDistance && distance <= upperDistance;
        }
        return distance <= lowerDistance || distance >= upperDistance;
    }

    /**
     * Called only for readings outside the band, so in normal mode any reading not below lower is
     * above upper.
     */
    private double nearestBoundaryForCorrection(double distance) {
        if (!invertedRange) {
            return distance < lowerDistance ? lowerDistance : upperDistance;
        }

        double toLower = Math.abs(distance - lowerDistance);
        double toUpper = Math.abs(distance - upperDistance);
        return toLower <= toUpper ? lowerDistance : upperDistance;
    }

    /**
     * Changes smaller than 1e-6 do not flag a sync. Distance is compared exactly, and
     * Double.compare treats NaN as equal to NaN, so a steady no-data state stays quiet.
     */
    private void setLastForce(double fx, double fy, double fz, double distance, double rate,
                              boolean hasSensorData, boolean insideNoForceRange) {
        boolean changed = Math.abs(lastForceX - fx) > 1.0e-6
                || Math.abs(lastForceY - fy) > 1.0e-6
                || Math.abs(lastForceZ - fz) > 1.0e-6
                || Double.compare(lastDistance, distance) != 0
                || Math.abs(lastDistanceRate - rate) > 1.0e-6
                || lastHasSensorData != hasSensorData
                || lastInsideNoForceRange != insideNoForceRange;
        lastForceX = fx;
        lastForceY = fy;
        lastForceZ = fz;
        lastDistance = distance;
        lastDistanceRate = rate;
        lastHasSensorData = hasSensorData;
        lastInsideNoForceRange = insideNoForceRange;
        if (changed) {
            clientSyncPending = true;
        }
    }

    private static boolean isFinite(Vector3d vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Non-finite values keep the fallback, and negative gains become positive; for example, -2
     * becomes 2.
     */
    private static double normalizeGain(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0, Math.abs(value)) : fallback;
    }

    /**
     * Example: -5 becomes 5, 200 becomes MAX_SENSOR_DISTANCE, and NaN keeps the fallback.
     */
    private static double normalizeDistance(double value, double fallback) {
        return Double.isFinite(value)
                ? Math.max(0.0, Math.min(MAX_SENSOR_DISTANCE, Math.abs(value)))
                : fallback;
    }

    /**
     * Only gains read without the mass-scaled marker are divided.
     */
    private static double migrateGainIfNeeded(double gain, boolean massScaledGains) {
        if (!massScaledGains && Double.isFinite(gain)) {
            return gain / LEGACY_GAIN_REFERENCE_MASS;
        }
        return gain;
    }

    /**
     * Prefers the live mass, then the last known mass, then LEGACY_GAIN_REFERENCE_MASS when
     * neither is positive and finite.
     */
    private double massForForce(Object subLevel) {
        double mass = FlightPhysicsController.getMass(subLevel);
        if (!Double.isFinite(mass) || mass <= 0.0) {
            mass = lastKnownMass;
        }
        return Double.isFinite(mass) && mass > 0.0 ? mass : LEGACY_GAIN_REFERENCE_MASS;
    }

    /**
     * Example: with default off and the switch high, the coupler is enabled; with default on and
     * the switch high, it is disabled.
     */
    private boolean isEnabledByRedstone() {
        return defaultEnabled != masterSwitchSignalHigh;
    }

    /**
     * Replaces non-finite bounds (lower with 0, upper with MAX_SENSOR_DISTANCE), clamps both to
     * 0..MAX_SENSOR_DISTANCE, then forces upper above lower. Example: both bounds at 5 become 5 to
     * 5.01, and both at 128 become 127.99 to 128. With syncIfChanged set, a correction is saved
     * and flagged for clients.
     */
    private void sanitizeDistanceRange(boolean syncIfChanged) {
        double oldLower = lowerDistance;
        double oldUpper = upperDistance;
        lowerDistance = normalizeDistance(lowerDistance, 0.0);
        upperDistance = normalizeDistance(upperDistance, MAX_SENSOR_DISTANCE);
        if (upperDistance <= lowerDistance) {
            // When lower sits at the ceiling, lower is moved down instead, so upper stays within
            // MAX_SENSOR_DISTANCE.
            if (lowerDistance >= MAX_SENSOR_DISTANCE) {
                lowerDistance = Math.max(0.0, MAX_SENSOR_DISTANCE - MIN_DISTANCE_GAP);
                upperDistance = MAX_SENSOR_DISTANCE;
            } else {
                upperDistance = Math.min(MAX_SENSOR_DISTANCE, lowerDistance + MIN_DISTANCE_GAP);
            }
        }
        if (syncIfChanged && (Double.compare(oldLower, lowerDistance) != 0
                || Double.compare(oldUpper, upperDistance) != 0)) {
            setChanged();
            clientSyncPending = true;
        }
    }

    /**
     * The offset and the snapshot are updated together inside the fence write lock. Stress is
     * refreshed because direct mode depends on having no computer link.
     */
    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        NavigationControlCommitFence.withWriteLock(() -> {
            offsetToComputer = computerPos.subtract(contributorPos);
            refreshNavigationControl();
        });
        setChanged();
        sendData();
        refreshStressRequirement();
    }

    /**
     * Also clears the derivative history and suppression, so a later link starts from a zero rate.
     */
    @Override
    public void clearLinkedComputer() {
        NavigationControlCommitFence.withWriteLock(() -> {
        offsetToComputer = null;
        invalidateNavigationTransientState();
        refreshNavigationControl();
        });
        setChanged();
        sendData();
        refreshStressRequirement();
    }

    /**
     * Compares the absolute position derived from the stored offset.
     */
    @Override
    public boolean isLinkedTo(BlockPos computerPos) {
        return offsetToComputer != null && worldPosition.offset(offsetToComputer).equals(computerPos);
    }

    @Override @Nullable
    public BlockPos getLinkedComputerPos() {
        return offsetToComputer == null ? null : worldPosition.offset(offsetToComputer);
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    /**
     * The shorter overloads forward to the full form with the missing proxy identity set to null.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                    @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    /**
     * Any change of the effective switch level rebuilds the snapshot, refreshes stress and pushes
     * data; an unchanged level does nothing further.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
                                    @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos,
                                    @Nullable ProxyFace proxyFace) {
        if (!ACTION_MASTER_SWITCH.equals(actionId)) return;
        if (applyMasterSwitchSignal(isHigh, proxyId, proxyWorldPos, proxyFace)) {
            refreshNavigationControl();
            clientSyncPending = true;
            refreshStressRequirement();
            setChanged();
            sendData();
        }
    }

    /**
     * A signal without a proxy identity or face sets the level directly and discards the proxy
     * sources. Proxy signals are tracked per source and OR'ed together; for example, with two
     * proxies high and one dropping low, the switch stays high until the second drops. Returns
     * whether the level changed.
     */
    private boolean applyMasterSwitchSignal(boolean isHigh, @Nullable UUID proxyId,
                                            @Nullable BlockPos proxyWorldPos,
                                            @Nullable ProxyFace proxyFace) {
        boolean previous = masterSwitchSignalHigh;
        if ((proxyId == null && proxyWorldPos == null) || proxyFace == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        } else {
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) {
                masterSwitchHighSources.add(source);
            } else {
                masterSwitchHighSources.remove(source);
            }
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    /**
     * Removes the high sources that belong to one proxy, or all of them when no identity is given,
     * and returns whether the level changed.
     */
    private boolean removeMasterSwitchSourcesForProxy(@Nullable UUID proxyId,
                                                      @Nullable BlockPos proxyWorldPos) {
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
     * Returns the previous level, which equals whether clearing changed it, since the new level is
     * always false.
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
     * When a proxy unlinks, its master switch sources are dropped if it claimed that action, and
     * all sources are cleared once no proxy links remain.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId,
                                @Nullable BlockPos proxyWorldPos) {
        Set<String> departingClaims = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        recomputeProxyClaimedActions();
        boolean masterChanged = false;
        if (!linked && departingClaims.contains(ACTION_MASTER_SWITCH)) {
            masterChanged |= removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        }
        if (!linked && proxyLinks.isEmpty()) {
            masterChanged |= clearMasterSwitchSources();
        }
        if (masterChanged) {
            refreshNavigationControl();
            clientSyncPending = true;
            refreshStressRequirement();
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
        // Acceptance and slot questions are answered entirely by proxyLinks.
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

    /**
     * Shortcuts for slots 1 and 2 of getLinkedProxyPos.
     */
    @Override @Nullable
    public BlockPos getLinkedProxy1Pos() {
        return proxyLinks.getLinkedProxyPos(1);
    }

    @Override @Nullable
    public BlockPos getLinkedProxy2Pos() {
        return proxyLinks.getLinkedProxyPos(2);
    }

    @Override @Nullable
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Override @Nullable
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    /**
     * A proxy that stops claiming the master switch loses its high sources first. The exclusive
     * subset goes to proxyLinks before the claims are updated. The cached set is rebuilt only when
     * proxyLinks reports a change, and conflicting claims are removed by position only for proxies
     * with an id.
     */
    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos,
                                        Set<String> claimedActions) {
        boolean masterChanged = !claimedActions.contains(ACTION_MASTER_SWITCH)
                && removeMasterSwitchSourcesForProxy(proxyId, proxyPos);
        Set<String> exclusiveClaims = exclusiveClaimedActionIds(claimedActions);
        proxyLinks.adoptUniqueLegacyEntryByExclusiveClaims(proxyId, proxyPos, exclusiveClaims);
        if (proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) {
            if (proxyId != null) {
                proxyLinks.removeConflictingLegacyClaims(proxyPos, exclusiveClaims);
            }
            recomputeProxyClaimedActions();
        }
        if (masterChanged) {
            refreshNavigationControl();
            clientSyncPending = true;
            refreshStressRequirement();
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

    /**
     * Collects the claimed actions that are not repeatable.
     */
    private Set<String> exclusiveClaimedActionIds(Set<String> claimedActions) {
        Set<String> exclusiveClaims = new HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id())) {
                exclusiveClaims.add(action.id());
            }
        }
        return exclusiveClaims;
    }

    /**
     * Rebuilding the snapshot is needed because participationClaimed is derived from this set.
     */
    private void recomputeProxyClaimedActions() {
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        refreshNavigationControl();
        setChanged();
        sendData();
    }

    /**
     * The sensor count comes from getSensorSnapshots, so each mounted sensor counts once and
     * missing sources appear as rows; calling it also re-requests the sensor range.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.header").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.default").append(": ")
                .append(Component.translatable(defaultEnabled
                        ? "goggle.create_flight_control.distance_coupler.on"
                        : "goggle.create_flight_control.distance_coupler.off"))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        // One line for each proxy link, styled by its slot.
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.linked_to_proxy", link.linkIndex())
                    .withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }

        tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.sensors", getSensorSnapshots().size())
                .withStyle(hasAnySensorSource() ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.direction").append(": ")
                .append(rememberedDirection == null ? Component.literal("-") : Component.literal(rememberedDirection.getName()))
                .withStyle(ChatFormatting.AQUA));
        if (lastDirectionMismatch) {
            tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.direction_mismatch")
                    .withStyle(ChatFormatting.RED));
        }

        // A NaN distance is shown as a dash.
        String distanceText = Double.isFinite(lastDistance) ? String.format(Locale.ROOT, "%.2f", lastDistance) : "-";
        tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.distance")
                .append(": " + distanceText)
                .withStyle(lastHasSensorData ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.range")
                .append(String.format(Locale.ROOT, ": %.2f - %.2f", lowerDistance, upperDistance))
                .withStyle(lastInsideNoForceRange ? ChatFormatting.GREEN : ChatFormatting.RED));
        // Force components are rounded to whole numbers.
        tooltip.add(Component.translatable("goggle.create_flight_control.distance_coupler.force")
                .append(String.format(Locale.ROOT, ": (%.0f, %.0f, %.0f) pN", lastForceX, lastForceY, lastForceZ))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Combined distance with the shared unit ray direction, expressed in the output sub-level
     * frame.
     */
    private record AggregateReading(double distance, Vec3 direction) {
    }

    /**
     * Accumulator used only for telemetry; it ignores non-finite distances and yields NaN when
     * empty.
     */
    private static final class DistanceAccumulator {
        private double sum = 0.0;
        private double min = Double.POSITIVE_INFINITY;
        private double max = Double.NEGATIVE_INFINITY;
        private int count = 0;

        private void add(double distance) {
            if (!Double.isFinite(distance)) {
                return;
            }
            sum += distance;
            min = Math.min(min, distance);
            max = Math.max(max, distance);
            count++;
        }

        private double result(DistanceMode mode) {
            if (count <= 0) {
                return Double.NaN;
            }
            return switch (mode) {
                case AVERAGE -> sum / count;
                case MAX -> max;
                case MIN -> min;
            };
        }
    }

    /**
     * One sensor's clamped distance with its normalized direction.
     */
    private record SensorReading(double distance, Vec3 direction) {
    }

    /**
     * Menu row; NaN fields mark a missing sensor or mount.
     */
    public record SensorSnapshot(BlockPos pos, boolean active, boolean hasHit,
                                 @Nullable Direction direction, double distance,
                                 double rayDistance, double range) {
    }

    /**
     * OK appears only as the status of a group result; single toggles return one of the other four
     * values.
     */
    public enum SensorLinkResult {
        OK,
        LINKED,
        UNLINKED,
        INVALID_TARGET,
        DIRECTION_MISMATCH
    }

    /**
     * Counts per outcome; the status is OK unless the group was rejected as a whole.
     */
    public record SensorGroupLinkResult(int linked, int unlinked, int skipped, SensorLinkResult status) {
    }

    /**
     * The ids are what NBT stores, so they must stay stable even if the constants are reordered.
     */
    public enum DistanceMode {
        AVERAGE(0, "screen.create_flight_control.distance_coupler.mode.average"),
        MAX(1, "screen.create_flight_control.distance_coupler.mode.max"),
        MIN(2, "screen.create_flight_control.distance_coupler.mode.min");

        private final int id;
        private final String translationKey;

        DistanceMode(int id, String translationKey) {
            this.id = id;
            this.translationKey = translationKey;
        }

        public int id() {
            return id;
        }

        public String translationKey() {
            return translationKey;
        }

        /**
         * Cycles in declaration order: AVERAGE to MAX to MIN and back to AVERAGE.
         */
        public DistanceMode next() {
            DistanceMode[] values = DistanceMode.values();
            return values[(this.ordinal() + 1) % values.length];
        }

        /**
         * Unknown ids fall back to AVERAGE.
         */
        public static DistanceMode byId(int id) {
            for (DistanceMode mode : DistanceMode.values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            return AVERAGE;
        }
    }
}
