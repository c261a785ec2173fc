/*
 * Block entity for a vectored thruster. It turns redstone, flight-computer or swivel-mount
 * commands into a force vector, stores liquid fuel, and can join three same-facing neighbours of
 * the same block in a 2x2 cluster run by one controller block. Cluster membership is kept twice:
 * as an offset to the controller and as the CLUSTER block-state property. Many getters therefore
 * either forward to the controller or sum over getClusterMembers. With no computer linked,
 * redstone inputs become allocatedForce through updateDirectRedstoneForce, and sable$physicsTick
 * applies that force as an impulse. serverTick maintains the cluster, pulls and shares fuel, and
 * burns it in proportion to the force. State reaches clients through syncToClient and
 * getUpdateTag, and is saved by saveAdditional and loadAdditional.
 */
package ace.flight.block;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.OutputSyncBatch;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Smart Vector Thruster — a thruster with a configurable nozzle half-angle.
 *
 * The block direction defines the neutral thrust axis.
 * The thruster is ON by default; the redstone Master Switch inverts that configurable default.
 * The half-angle (0-40°, 0-90° for small nozzles) lets the nozzle deflect from the central axis.
 * Four thrusters facing the same way form a 2x2 cluster driven by its controller.
 */
public class SmartVectorThrusterBlockEntity extends BlockEntity
        implements IHaveGoggleInformation, MenuProvider, RedstoneControllable,
        BlockEntitySubLevelActor, GeoBlockEntity {

    // ── GeckoLib animations ──────────────────────────────────────────────────────
    private static final RawAnimation FAN_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.smart_vector_engine.fan");

    /**
     * GeckoLib animation state for this block entity, created against this instance and handed
     * back unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geckoCache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // The fan loop runs only while the thruster is active and is not a small-nozzle variant;
        // every other case returns STOP. The 0 is the controller's transition time in ticks.
        controllers.add(new AnimationController<>(this, "engine_fan", 0,
                state -> active && !supportsSmallIdleNozzleAngles()
                        ? state.setAndContinue(FAN_ANIMATION) : PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geckoCache;
    }

    // ── Redstone action constants ─────────────────────────────────────────────
    private static final String ACTION_MASTER_SWITCH = "master_switch";
    /**
     * Action ids are matched by string in applyRedstoneSignal, directionalSources,
     * setDirectionalRedstoneStrength and the proxy claim sets, so each must stay unique and
     * identical in all those places.
     */
    private static final String ACTION_THRUST_LEVEL = "thrust_level";
    private static final String ACTION_THRUST_LEFT = "thrust_left";
    private static final String ACTION_THRUST_RIGHT = "thrust_right";
    private static final String ACTION_THRUST_UP = "thrust_up";
    private static final String ACTION_THRUST_DOWN = "thrust_down";

    /**
     * Fixed list offered to proxies: the master switch is ON_OFF and the rest are LEVEL inputs.
     * The four steering actions pass an extra true flag. Whichever actions report repeatable() are
     * left out of the exclusive claims built in authoritativeExclusiveClaims.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = Collections.unmodifiableList(Arrays.asList(
            new RedstoneAction(ACTION_MASTER_SWITCH,
                    "action.create_flight_control.smart_vector_thruster.master_switch", RedstoneSignalType.ON_OFF),
            new RedstoneAction(ACTION_THRUST_LEVEL,
                    "action.create_flight_control.smart_vector_thruster.thrust_level", RedstoneSignalType.LEVEL),
            new RedstoneAction(ACTION_THRUST_LEFT,
                    "action.create_flight_control.smart_vector_thruster.thrust_left", RedstoneSignalType.LEVEL, true),
            new RedstoneAction(ACTION_THRUST_RIGHT,
                    "action.create_flight_control.smart_vector_thruster.thrust_right", RedstoneSignalType.LEVEL, true),
            new RedstoneAction(ACTION_THRUST_UP,
                    "action.create_flight_control.smart_vector_thruster.thrust_up", RedstoneSignalType.LEVEL, true),
            new RedstoneAction(ACTION_THRUST_DOWN,
                    "action.create_flight_control.smart_vector_thruster.thrust_down", RedstoneSignalType.LEVEL, true)));

    /**
     * Returns the shared unmodifiable list, so callers cannot add or remove actions.
     */
    @Override public List<RedstoneAction> getRedstoneActions() { return REDSTONE_ACTIONS; }

    /**
     * Recomputed by updateActiveState as defaultEnabled XOR masterSwitchSignalHigh, then saved and
     * sent to clients. Example: default on with the switch signal high gives false.
     */
    public boolean active = true;
    public boolean defaultEnabled = true;
    /**
     * Last level seen on the master-switch action. It inverts the default rather than forcing the
     * thruster on.
     */
    private boolean masterSwitchSignalHigh = false;
    /**
     * thrust_level state: the override is true while that signal is high, and redstoneStrength
     * holds its 0..15 value, reset to 0 when the signal goes low.
     */
    private boolean redstoneThrustOverride = false;
    private int redstoneStrength = 0;
    /**
     * Net 0..15 strength per steering action. With proxy sources each is the capped sum of its
     * source map; otherwise it is the last direct signal.
     */
    private int redstoneThrustLeftStrength = 0;
    private int redstoneThrustRightStrength = 0;
    private int redstoneThrustUpStrength = 0;
    private int redstoneThrustDownStrength = 0;
    /**
     * Per proxy-face contributions for each steering action. Two proxies driving the same
     * direction add up, capped at 15, and one proxy going low removes only its own share.
     */
    private final Map<RedstoneProxySignalSource, Integer> redstoneThrustLeftSources = new HashMap<>();
    private final Map<RedstoneProxySignalSource, Integer> redstoneThrustRightSources = new HashMap<>();
    private final Map<RedstoneProxySignalSource, Integer> redstoneThrustUpSources = new HashMap<>();
    private final Map<RedstoneProxySignalSource, Integer> redstoneThrustDownSources = new HashMap<>();
    /**
     * Game tick of the last force-only sync from setDirectAllocatedForce. MIN_VALUE means none
     * yet, which lets the first one through.
     */
    private long lastDirectRedstoneSyncTick = Long.MIN_VALUE;
    /**
     * A force counts as visible when its squared length exceeds this, i.e. when its length is
     * above 0.001.
     */
    private static final double ALLOCATED_FORCE_VISIBLE_EPSILON_SQUARED = 1.0E-6;

    // ── Proxy linking ────────────────────────────────────────────────────────────
    public boolean hasLinkedProxy1 = false;
    /**
     * Slot 1 mirror of proxyLinks, rebuilt by syncLegacyProxyFieldsFromLinks and written under the
     * lp1 keys. proxyLinks is what the redstone methods consult.
     */
    public int proxy1LinkIndex = 0;
    @Nullable public BlockPos linkedProxy1Pos = null;

    /**
     * Slot 2 mirror, kept the same way as slot 1 and written under the lp2 keys.
     */
    public boolean hasLinkedProxy2 = false;
    public int proxy2LinkIndex = 0;
    @Nullable public BlockPos linkedProxy2Pos = null;

    private final Set<String> proxy1ClaimedActions = new HashSet<>();
    private final Set<String> proxy2ClaimedActions = new HashSet<>();
    /**
     * Union of all linked proxies' claims, rebuilt by recomputeProxyClaimedActions and on load.
     * getProxyClaimedActions exposes it read-only, and getUpdateTag sends it as proxyClaimed.
     */
    public final Set<String> proxyClaimedActions = new HashSet<>();
    /**
     * Holds each linked proxy's slot, id, position, link index and claims. The proxy methods below
     * delegate to it.
     */
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();

    // ── Config ───────────────────────────────────────────────────────────────────
    public float maxThrust = INTRINSIC_MAX_THRUST_PN;
    public float halfAngleDeg = 30.0f; // default: 30°
    /**
     * Upper bound in clampHalfAngleDeg for large variants; small variants allow up to 90°.
     */
    public static final int MAX_LARGE_VECTOR_ANGLE_DEG = 40;

    public boolean flameEffect = true;
    public int flameMode = 1;
    public static final int DEFAULT_FLAME_COLOR = 0x000040FF;
    public int flameColor = DEFAULT_FLAME_COLOR;
    /**
     * Flame length from 0 to 3. Zero also means flameEffect is false; setFlameLengthMultiplier and
     * loadAdditional keep the two in step.
     */
    public float flameLengthMultiplier = 1.0f;
    /**
     * Clamped to 0..5 by clampSoundVolumeScale. For a cluster the setter stores it on the
     * controller.
     */
    public float soundVolumeScale = 1.0f;
    /**
     * Bounds and default for the nozzle turn rate in degrees per second, enforced by
     * clampNozzleRotationSpeedDegPerSec on set and on load.
     */
    public static final int MIN_NOZZLE_ROT_SPEED_DEG_S = 30;
    public static final int MAX_NOZZLE_ROT_SPEED_DEG_S = 720;
    public static final int DEFAULT_NOZZLE_ROT_SPEED_DEG_S = 270;
    /**
     * Ranges for the small-nozzle idle yaw and pitch, enforced by the clamp helpers. These angles
     * steer thrust only for small variants with no steering input.
     */
    public static final int MIN_SMALL_IDLE_YAW_DEG = -180;
    public static final int MAX_SMALL_IDLE_YAW_DEG = 180;
    public static final int MIN_SMALL_IDLE_PITCH_DEG = -90;
    public static final int MAX_SMALL_IDLE_PITCH_DEG = 90;
    public static final float DEFAULT_SMALL_IDLE_YAW_DEG = 0.0f;
    public static final float DEFAULT_SMALL_IDLE_PITCH_DEG = 0.0f;
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    private static final float HALF_PI = (float) (Math.PI / 2.0);
    /**
     * Offset between the stored idle pitch and the model tilt. A stored pitch of 0° becomes a tilt
     * of +90° (π/2 rad) in smallIdlePitchToRenderTilt.
     */
    private static final float SMALL_MODEL_PITCH_BASE_DEG = -90.0f;

    public int nozzleRotationSpeedDegPerSec = DEFAULT_NOZZLE_ROT_SPEED_DEG_S;
    public float smallIdleYawDeg = DEFAULT_SMALL_IDLE_YAW_DEG;
    public float smallIdlePitchDeg = DEFAULT_SMALL_IDLE_PITCH_DEG;
    /**
     * Scale from 0 to 1 applied to maxThrust. For clusters, setClusterThrustLimitMultiplier writes
     * the same value to every member.
     */
    public float thrustLimitMultiplier = 1.0f;

    /**
     * Without a nozzle no thrust is produced. A cluster needs one on all four members, as checked
     * in hasNozzleForThrust.
     */
    public boolean hasNozzle = false;

    /**
     * A saved maxThrust within 0.001 of this value is raised to INTRINSIC_MAX_THRUST_PN on load;
     * other positive values are kept.
     */
    private static final float LEGACY_DEFAULT_MAX_THRUST_PN = 3000.0f;
    public static final float INTRINSIC_MAX_THRUST_PN = 6000.0f;

    /**
     * Tank size of one block. A cluster controller reports four times this, 12000 mB, through
     * getFuelCapacityMbForDisplay.
     */
    public static final int FLUID_CAPACITY_MB = 3000;

    /**
     * Fuel sharing runs once every 5 ticks per owner and moves at most 128 mB per tick of that
     * gap, so 5 × 128 = 640 mB per share.
     */
    private static final long FUEL_SHARE_INTERVAL_TICKS = 5L;
    private static final int FUEL_SHARE_MB_PER_TICK = 128;
    private static final int FUEL_SHARE_MAX_TRANSFER_MB = FUEL_SHARE_MB_PER_TICK * (int) FUEL_SHARE_INTERVAL_TICKS;

    /**
     * For a cluster, fuel sits in the members' own fields and is read as a sum through
     * getFuelAmountMbForDisplay.
     */
    public int fluidAmountMb = 0;
    @Nullable public String storedFluidId = null;
    public boolean hasFluid = false;
    /**
     * Fractional mB burned but not yet removed. serverTick takes whole mB out of it, and it resets
     * to 0 when the tank empties.
     */
    private float fluidConsumeAccumulator = 0.0f;

    // ── Thrust center offset (model space, block units, relative to block center) ──
    public float[] thrustCenterOffset = {0.0f, 0.0f, 1.0f};
    /**
     * Model-space offsets are given for a south-facing block and turned to body axes with
     * rotateOffsetByFacing. Cluster controllers use the CLUSTER_ constants instead of these
     * fields.
     */
    public float[] particleFlameSpawnOffset = {0.0f, 0.0f, 2.0f};
    public float[] coneFlameSpawnOffset = {0.0f, 0.0f, 2.5f};

    /**
     * Model-space slots of the four members relative to the controller: x -1 is the second column
     * and y 1 the upper row, with z always 0. Index 0 is the controller itself, which formCluster
     * relies on when it takes members.get(0).
     */
    private static final int[][] CLUSTER_LOCAL_OFFSETS = {
            {0, 0, 0},   // controller: bottom-right
            {-1, 0, 0},  // left
            {0, 1, 0},   // upper-right
            {-1, 1, 0}   // upper-left
    };
    /**
     * A cluster's rating is 2 × the sum of its members' ratings. Example: four 6000 members give
     * 48000.
     */
    private static final float CLUSTER_THRUST_MULTIPLIER = 2.0f;
    /**
     * The cluster offsets shift the thrust centre, flames and nozzle model by x -0.5 and y +0.5
     * from the controller, to the middle of the 2x2 face. The flames also sit one block further
     * out than on a single block.
     */
    private static final float[] CLUSTER_THRUST_CENTER_OFFSET = {-0.5f, 0.5f, 1.0f};
    private static final float[] CLUSTER_PARTICLE_FLAME_SPAWN_OFFSET = {-0.5f, 0.5f, 3.0f};
    private static final float[] CLUSTER_CONE_FLAME_SPAWN_OFFSET = {-0.5f, 0.5f, 3.5f};
    private static final float[] CLUSTER_NOZZLE_MODEL_OFFSET = {-1.0f, 0.0f, 2.0f};

    /**
     * Vector from this block to its controller: BlockPos.ZERO marks the controller. When it is
     * null, the CLUSTER block-state property decides cluster checks instead.
     */
    @Nullable private BlockPos clusterControllerOffset = null;
    /**
     * This block's slot from CLUSTER_LOCAL_OFFSETS. canAcceptFuelFrom uses it so that only the
     * cluster's outer faces take fuel.
     */
    private int clusterLocalX = 0;
    private int clusterLocalY = 0;
    /**
     * Cluster checks run at most every 20 ticks through refreshClusterPeriodically. The last-tick
     * field also stops refreshClusterNow from running twice in one tick.
     */
    private static final long CLUSTER_REFRESH_INTERVAL_TICKS = 20L;
    private long lastClusterRefreshTick = Long.MIN_VALUE;

    /**
     * Maps a model-space vector (the south-facing layout) onto world axes for the given facing
     * while keeping its length. Example: model (0, 0, 1) becomes (0, 0, -1) for NORTH, (1, 0, 0)
     * for EAST and (0, 1, 0) for UP.
     */
    public static float[] rotateOffsetByFacing(final float[] local, final Direction facing) {
        final float x = local[0];
        final float y = local[1];
        final float z = local[2];
        return switch (facing) {
            case NORTH -> new float[]{ -x, y, -z };
            case EAST -> new float[]{ z, y, -x };
            case WEST -> new float[]{ -z, y, x };
            case UP -> new float[]{ x, z, -y };
            case DOWN -> new float[]{ x, -z, y };
            default -> new float[]{ x, y, z }; // SOUTH
        };
    }

    /**
     * Integer form of rotateOffsetByFacing. Math.round absorbs float error, so unit steps stay
     * exact.
     */
    public static BlockPos rotateBlockOffsetByFacing(final int x, final int y, final int z, final Direction facing) {
        final float[] rotated = rotateOffsetByFacing(new float[]{ x, y, z }, facing);
        return new BlockPos(Math.round(rotated[0]), Math.round(rotated[1]), Math.round(rotated[2]));
    }

    /**
     * Turns a model-space direction into a world direction. Example: model SOUTH becomes EAST on
     * an east-facing block.
     */
    private static Direction rotateLocalDirectionByFacing(final Direction localDirection, final Direction facing) {
        final BlockPos rotated = rotateBlockOffsetByFacing(
                localDirection.getStepX(),
                localDirection.getStepY(),
                localDirection.getStepZ(),
                facing);
        return directionFromSteps(rotated.getX(), rotated.getY(), rotated.getZ());
    }

    /**
     * Inverse of rotateLocalDirectionByFacing, found by search. Each facing's rotation is a signed
     * permutation of the axes, so one of the six directions always matches and the final return is
     * only a fallback.
     */
    private static Direction localDirectionFromBody(final Direction bodyDirection, final Direction facing) {
        for (Direction localDirection : Direction.values()) {
            if (rotateLocalDirectionByFacing(localDirection, facing) == bodyDirection) {
                return localDirection;
            }
        }
        return bodyDirection;
    }

    /**
     * Returns UP when the steps match no direction, such as (0, 0, 0).
     */
    private static Direction directionFromSteps(final int x, final int y, final int z) {
        for (Direction direction : Direction.values()) {
            if (direction.getStepX() == x && direction.getStepY() == y && direction.getStepZ() == z) {
                return direction;
            }
        }
        return Direction.UP;
    }

    /**
     * Reads FACING from the block state, falling back to UP when the state has no such property.
     */
    public Direction getNozzleDirection() {
        final BlockState state = getBlockState();
        return state.hasProperty(SmartVectorThrusterBlock.FACING)
                ? state.getValue(SmartVectorThrusterBlock.FACING)
                : Direction.UP;
    }

    /**
     * Uses either the stored offset or the CLUSTER property. getUpdateTag never sends the offset,
     * so on clients these checks rest on the block state alone.
     */
    public boolean isClustered() {
        final SmartVectorThrusterBlock.ClusterRenderRole role = getClusterRenderRoleFromState();
        return clusterControllerOffset != null ||
                role == SmartVectorThrusterBlock.ClusterRenderRole.CONTROLLER ||
                role == SmartVectorThrusterBlock.ClusterRenderRole.MEMBER;
    }

    /**
     * The stored offset being ZERO or the block state saying CONTROLLER is enough.
     */
    public boolean isClusterController() {
        return (clusterControllerOffset != null && clusterControllerOffset.equals(BlockPos.ZERO)) ||
                getClusterRenderRoleFromState() == SmartVectorThrusterBlock.ClusterRenderRole.CONTROLLER;
    }

    /**
     * The controller test runs first, so a block whose offset is ZERO is never counted as a
     * member, whatever its state says.
     */
    public boolean isClusterMember() {
        if (isClusterController()) return false;
        return (clusterControllerOffset != null && !clusterControllerOffset.equals(BlockPos.ZERO)) ||
                getClusterRenderRoleFromState() == SmartVectorThrusterBlock.ClusterRenderRole.MEMBER;
    }

    /**
     * Prefers the stored offset. Without it, for example on a client, a member searches for a
     * neighbouring CONTROLLER via inferClusterControllerPos, and otherwise falls back to its own
     * position.
     */
    public BlockPos getClusterControllerPosOrSelf() {
        if (isClusterController()) return worldPosition;
        if (clusterControllerOffset != null) return worldPosition.offset(clusterControllerOffset);
        if (isClusterMember()) {
            final BlockPos inferred = inferClusterControllerPos();
            if (inferred != null) return inferred;
        }
        return worldPosition;
    }

    /**
     * Returns this when there is no level, when this is the controller, or when the controller
     * position holds no thruster entity.
     */
    public SmartVectorThrusterBlockEntity getClusterControllerOrSelf() {
        if (level == null || isClusterController()) return this;
        final BlockEntity be = level.getBlockEntity(getClusterControllerPosOrSelf());
        return be instanceof SmartVectorThrusterBlockEntity svt ? svt : this;
    }

    private SmartVectorThrusterBlock.ClusterRenderRole getClusterRenderRoleFromState() {
        final BlockState state = getBlockState();
        if (!state.hasProperty(SmartVectorThrusterBlock.CLUSTER)) {
            return SmartVectorThrusterBlock.ClusterRenderRole.SINGLE;
        }
        return state.getValue(SmartVectorThrusterBlock.CLUSTER);
    }

    /**
     * Tries each cluster slot as this block's own slot: subtracting that slot's body offset from
     * this position gives where the controller would be. A candidate is accepted if it has the
     * same FACING and the role CONTROLLER. Example: facing SOUTH, the second-column slot (-1, 0,
     * 0) gives this + (1, 0, 0).
     */
    @Nullable
    private BlockPos inferClusterControllerPos() {
        if (level == null) return null;
        final Direction facing = getNozzleDirection();
        for (int[] local : CLUSTER_LOCAL_OFFSETS) {
            final BlockPos bodyOffset = rotateBlockOffsetByFacing(local[0], local[1], local[2], facing);
            final BlockPos candidate = worldPosition.offset(-bodyOffset.getX(), -bodyOffset.getY(), -bodyOffset.getZ());
            final BlockState candidateState = level.getBlockState(candidate);
            if (candidateState.hasProperty(SmartVectorThrusterBlock.FACING)
                    && candidateState.hasProperty(SmartVectorThrusterBlock.CLUSTER)
                    && candidateState.getValue(SmartVectorThrusterBlock.FACING) == facing
                    && candidateState.getValue(SmartVectorThrusterBlock.CLUSTER)
                            == SmartVectorThrusterBlock.ClusterRenderRole.CONTROLLER) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Both branches return the stored arrays themselves, not copies. Writing into the result
     * changes this entity or the shared cluster constants.
     */
    public float[] getLocalThrustCenterOffset() {
        return isClusterController() ? CLUSTER_THRUST_CENTER_OFFSET : thrustCenterOffset;
    }

    public float[] getLocalParticleFlameSpawnOffset() {
        return isClusterController() ? CLUSTER_PARTICLE_FLAME_SPAWN_OFFSET : particleFlameSpawnOffset;
    }

    public float[] getLocalConeFlameSpawnOffset() {
        return isClusterController() ? CLUSTER_CONE_FLAME_SPAWN_OFFSET : coneFlameSpawnOffset;
    }

    public float[] getLocalNozzleModelOffset() {
        // A single block uses its thrust centre as the nozzle model offset; a controller uses the
        // cluster's model offset.
        return isClusterController() ? CLUSTER_NOZZLE_MODEL_OFFSET : thrustCenterOffset;
    }

    /**
     * Cluster flames are twice as wide. The cone radius follows this scale, and density stays at
     * 1.
     */
    public float getFlameRadiusScale() {
        return isClusterController() ? 2.0f : 1.0f;
    }

    public float getConeFlameRadiusScale() {
        return getFlameRadiusScale();
    }

    public float getFlameDensityScale() {
        return 1.0f;
    }

    /**
     * A controller needs all four member entities present and fitted. Finding fewer than four
     * reports false.
     */
    public boolean hasNozzleForThrust() {
        if (!isClusterController()) return hasNozzle;
        final List<SmartVectorThrusterBlockEntity> members = getClusterMembers();
        return members.size() == CLUSTER_LOCAL_OFFSETS.length && members.stream().allMatch(member -> member.hasNozzle);
    }

    /**
     * Returns the first member without a nozzle, in slot order, or null once all are fitted. A
     * single block returns itself until it has one.
     */
    @Nullable
    public SmartVectorThrusterBlockEntity nextNozzleInstallationTarget() {
        if (!isClusterController()) return hasNozzle ? null : this;
        for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
            if (!member.hasNozzle) return member;
        }
        return null;
    }

    /**
     * Any clustered block resolves to the controller, which holds the cluster's fuel reckoning.
     */
    public SmartVectorThrusterBlockEntity getFuelTankOwner() {
        return isClustered() ? getClusterControllerOrSelf() : this;
    }

    public int getFuelCapacityMbForDisplay() {
        return isClusterController()
                ? FLUID_CAPACITY_MB * CLUSTER_LOCAL_OFFSETS.length
                : FLUID_CAPACITY_MB;
    }

    /**
     * Sums the member tanks, and any creative member makes the cluster read as full. Example:
     * members holding 3000, 3000, 3000 and 2500 read 11500 of 12000; the result is capped at
     * capacity.
     */
    public int getFuelAmountMbForDisplay() {
        if (!isClusterController()) return fluidAmountMb;
        int amount = 0;
        for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
            if (member instanceof CreativeSmartVectorThrusterBlockEntity) return getFuelCapacityMbForDisplay();
            amount += member.fluidAmountMb;
        }
        return Math.min(amount, getFuelCapacityMbForDisplay());
    }

    /**
     * Uses this entity's own fluid first, then the first member fluid found in slot order.
     */
    @Nullable
    public String getStoredFluidIdForDisplay() {
        if (storedFluidId != null) return storedFluidId;
        if (isClusterController()) {
            for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
                if (member.storedFluidId != null) return member.storedFluidId;
            }
        }
        return null;
    }

    public float[] getBodyThrustCenterOffset() {
        return rotateOffsetByFacing(getLocalThrustCenterOffset(), getNozzleDirection());
    }

    /**
     * Block centre plus the rotated offset. A single south-facing block with the default (0, 0, 1)
     * puts it one block out along +z.
     */
    public Vec3 getThrustCenterWorldPosition() {
        final float[] offset = getBodyThrustCenterOffset();
        return Vec3.atCenterOf(worldPosition).add(offset[0], offset[1], offset[2]);
    }

    /**
     * Members report 0, so only the controller carries the cluster's rating. Example: four members
     * at 6000 with a limit of 0.5 give 2 × (4 × 3000) = 24000.
     */
    public float getEffectiveMaxThrustForComputer() {
        if (isClusterController()) {
            float sum = 0.0f;
            for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
                sum += member.getSingleEffectiveMaxThrustForComputer();
            }
            return CLUSTER_THRUST_MULTIPLIER * sum;
        }
        if (isClusterMember()) return 0.0f;
        return getSingleEffectiveMaxThrustForComputer();
    }

    /**
     * Same scheme as the computer rating but without the limit multiplier. Negative ratings count
     * as 0, and members show the controller's value.
     */
    public float getConfigMaxThrustForDisplay() {
        if (isClusterMember()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            return controller != this ? controller.getConfigMaxThrustForDisplay() : Math.max(0.0f, maxThrust);
        }
        if (isClusterController()) {
            float sum = 0.0f;
            for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
                sum += Math.max(0.0f, member.maxThrust);
            }
            return CLUSTER_THRUST_MULTIPLIER * sum;
        }
        return Math.max(0.0f, maxThrust);
    }

    /**
     * A controller shows the rating-weighted average of its members' limits, clamped to 0..1.
     * Example: ratings 6000 each with limits 1, 1, 0.5 and 0.5 give 18000 / 24000 = 0.75. A total
     * rating near zero gives 0.
     */
    public float getThrustLimitMultiplierForDisplay() {
        if (isClusterMember()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            return controller != this ? controller.getThrustLimitMultiplierForDisplay() : thrustLimitMultiplier;
        }
        if (isClusterController()) {
            float rawMax = 0.0f;
            float limitedMax = 0.0f;
            for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
                final float memberMax = Math.max(0.0f, member.maxThrust);
                rawMax += memberMax;
                limitedMax += memberMax * member.thrustLimitMultiplier;
            }
            if (rawMax <= 1.0E-6f) return 0.0f;
            return Math.max(0.0f, Math.min(1.0f, limitedMax / rawMax));
        }
        return thrustLimitMultiplier;
    }

    private float getSingleEffectiveMaxThrustForComputer() {
        return maxThrust * thrustLimitMultiplier;
    }

    /**
     * Moves the controller's outline from local coordinates to the controller's world position, so
     * every member of a cluster reports the same box.
     */
    public AABB getClusterSelectionBounds() {
        if (!isClustered()) return new AABB(worldPosition);
        final BlockPos controllerPos = getClusterControllerPosOrSelf();
        final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
        final Direction facing = controller.getNozzleDirection();
        return SmartVectorThrusterBlock.shapeForOwner(level, controllerPos, facing).bounds().move(
                controllerPos.getX(),
                controllerPos.getY(),
                controllerPos.getZ());
    }

    /**
     * A null side (no face given) is always accepted. A single block takes fuel on the four faces
     * around its axis, but not on its front or back. In a cluster the side is turned into model
     * space: column x 0 takes local EAST, column x -1 local WEST, row y 1 local UP and row y 0
     * local DOWN.
     */
    public boolean canAcceptFuelFrom(@Nullable final Direction side) {
        if (side == null) return true;
        final Direction facing = getNozzleDirection();
        if (!isClustered()) return side != facing && side != facing.getOpposite();
        final Direction localSide = localDirectionFromBody(side, facing);
        if (localSide.getAxis() == Direction.Axis.Z) return false;
        return switch (localSide) {
            case EAST -> clusterLocalX == 0;
            case WEST -> clusterLocalX == -1;
            case UP -> clusterLocalY == 1;
            case DOWN -> clusterLocalY == 0;
            default -> false;
        };
    }

    /**
     * Runs on the server, at most once per game tick. An existing cluster is kept while any of its
     * chunks is unloaded or while it is still complete; otherwise it is dissolved. Afterwards the
     * method tries each slot as this block's place in a new cluster and forms the first complete
     * one.
     */
    public void refreshClusterNow() {
        if (level == null || level.isClientSide) return;
        final long gameTime = level.getGameTime();
        if (lastClusterRefreshTick == gameTime) return;
        lastClusterRefreshTick = gameTime;

        if (isClustered()) {
            final BlockPos controllerPos = getClusterControllerPosOrSelf();
            // Returning here keeps a cluster that straddles a chunk edge from being dissolved
            // while part of it is not loaded.
            if (!areClusterChunksLoaded(controllerPos)) return;
            if (isCompleteCluster(controllerPos)) return;
            dissolveClusterAt(controllerPos);
            // dissolveClusterAt clears only entities whose recorded controller matches, so this
            // block may still carry its own cluster state and is cleared here.
            if (isClustered()) {
                clearClusterState();
            }
        }

        // Creative small thrusters never start a new cluster, though they can still leave one
        // above.
        if (getBlockState().getBlock() instanceof CreativeSmallSmartVectorThrusterBlock) return;

        final Direction facing = getNozzleDirection();
        for (int[] local : CLUSTER_LOCAL_OFFSETS) {
            // The candidate controller is this position minus the slot's body offset, the same
            // rule inferClusterControllerPos uses.
            final BlockPos offset = rotateBlockOffsetByFacing(local[0], local[1], 0, facing);
            final BlockPos candidate = worldPosition.subtract(offset);
            if (isCompleteCluster(candidate)) {
                formCluster(candidate);
                return;
            }
        }
    }

    /**
     * All four member positions must be loaded before a cluster is judged.
     */
    private boolean areClusterChunksLoaded(BlockPos controllerPos) {
        final Direction facing = getNozzleDirection();
        for (int[] local : CLUSTER_LOCAL_OFFSETS) {
            final BlockPos offset = rotateBlockOffsetByFacing(local[0], local[1], 0, facing);
            if (!level.hasChunkAt(controllerPos.offset(offset))) return false;
        }
        return true;
    }

    /**
     * Every slot must be loaded, hold this exact block with the same facing and a thruster entity,
     * and not already belong to a cluster with another controller.
     */
    private boolean isCompleteCluster(BlockPos controllerPos) {
        if (level == null || !level.hasChunkAt(controllerPos)) return false;
        final BlockState ownState = getBlockState();
        final Direction facing = getNozzleDirection();
        for (int[] local : CLUSTER_LOCAL_OFFSETS) {
            final BlockPos offset = rotateBlockOffsetByFacing(local[0], local[1], 0, facing);
            final BlockPos memberPos = controllerPos.offset(offset);
            if (!level.hasChunkAt(memberPos)) return false;
            final BlockState state = level.getBlockState(memberPos);
            if (state.getBlock() != ownState.getBlock()) return false;
            if (!state.hasProperty(SmartVectorThrusterBlock.FACING)
                    || state.getValue(SmartVectorThrusterBlock.FACING) != facing) return false;
            if (!(level.getBlockEntity(memberPos) instanceof SmartVectorThrusterBlockEntity member)) return false;
            if (member.isClustered() && !member.getClusterControllerPosOrSelf().equals(controllerPos)) return false;
        }
        return true;
    }

    /**
     * Works in two passes. First it drops the whole cluster if any member is on a swivel mount, or
     * if members are linked to different computers. Then it writes offsets, slots and roles.
     * Entities are cast without a type check, so this must only run after isCompleteCluster
     * returned true.
     */
    private void formCluster(BlockPos controllerPos) {
        final Direction facing = getNozzleDirection();
        // Holds the one computer shared by the linked members, if any. Members without a link do
        // not block forming.
        BlockPos computerPos = null;
        final List<SmartVectorThrusterBlockEntity> members = new ArrayList<>();
        for (int[] local : CLUSTER_LOCAL_OFFSETS) {
            final BlockPos offset = rotateBlockOffsetByFacing(local[0], local[1], 0, facing);
            final BlockPos memberPos = controllerPos.offset(offset);
            final SmartVectorThrusterBlockEntity member =
                    (SmartVectorThrusterBlockEntity) level.getBlockEntity(memberPos);
            if (member.offsetToSwivelMount != null) {
                return;
            }
            final BlockPos linkedComputer = member.getLinkedComputerPos();
            if (linkedComputer != null) {
                if (computerPos != null && !computerPos.equals(linkedComputer)) {
                    return;
                }
                computerPos = linkedComputer;
            }
            members.add(member);
        }

        for (int i = 0; i < CLUSTER_LOCAL_OFFSETS.length; i++) {
            final int[] local = CLUSTER_LOCAL_OFFSETS[i];
            final SmartVectorThrusterBlockEntity member = members.get(i);
            final BlockPos memberPos = member.worldPosition;
            // Offset from the member to the controller, ZERO for the controller itself.
            member.clusterControllerOffset = controllerPos.subtract(memberPos);
            member.clusterLocalX = local[0];
            member.clusterLocalY = local[1];
            member.setClusterRenderRole(memberPos.equals(controllerPos)
                    ? SmartVectorThrusterBlock.ClusterRenderRole.CONTROLLER
                    : SmartVectorThrusterBlock.ClusterRenderRole.MEMBER);
            member.setChanged();
            member.syncToClient();
        }

        // Drop every member's computer entry; the controller is re-registered below for the whole cluster.
        for (SmartVectorThrusterBlockEntity member : members) {
            if (member.offsetToComputer != null) {
                member.removeLinkedComputerEntry();
            }
        }

        // Registers the cluster once, under the controller position, with the combined rating,
        // half-angle and centre offset. It then links only the controller; members stay unlinked.
        if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
            final SmartVectorThrusterBlockEntity controller = members.get(0);
            computer.addThruster(
                    controllerPos,
                    facing,
                    controller.getEffectiveMaxThrustForComputer(),
                    controller.getClampedHalfAngleDeg(),
                    controller.getBodyThrustCenterOffset());
            controller.setLinkedComputer(controllerPos, computerPos);
        }
    }

    /**
     * The first call (tick MIN_VALUE) always refreshes; later calls wait 20 ticks since the last
     * refresh.
     */
    protected void refreshClusterPeriodically() {
        if (level == null || level.isClientSide) return;
        final long gameTime = level.getGameTime();
        if (lastClusterRefreshTick != Long.MIN_VALUE &&
                gameTime - lastClusterRefreshTick < CLUSTER_REFRESH_INTERVAL_TICKS) {
            return;
        }
        refreshClusterNow();
    }

    private void dissolveClusterAt(BlockPos controllerPos) {
        dissolveClusterAt(controllerPos, null);
    }

    /**
     * Unlinks the controller from its computer, then clears every slot whose entity still points
     * at this controller. The block at removedPos has only its fields cleared, with no block-state
     * write or sync; handleBlockRemoved passes the position being removed.
     */
    private void dissolveClusterAt(BlockPos controllerPos, @Nullable BlockPos removedPos) {
        if (level == null) return;
        final BlockEntity controllerBe = level.getBlockEntity(controllerPos);
        // Uses the controller's facing when it still exists, otherwise this block's, to find the
        // slots.
        final Direction facing = controllerBe instanceof SmartVectorThrusterBlockEntity controller
                ? controller.getNozzleDirection()
                : getNozzleDirection();
        if (controllerBe instanceof SmartVectorThrusterBlockEntity controllerEntity) {
            controllerEntity.removeLinkedComputerEntry();
        }
        for (int[] local : CLUSTER_LOCAL_OFFSETS) {
            final BlockPos bodyOffset = rotateBlockOffsetByFacing(local[0], local[1], local[2], facing);
            final BlockPos memberPos = controllerPos.offset(bodyOffset);
            if (!(level.getBlockEntity(memberPos) instanceof SmartVectorThrusterBlockEntity member)) continue;
            // A member with no stored offset resolves to itself, so it is cleared only when it
            // sits at the controller position.
            final BlockPos existingController = member.clusterControllerOffset == null
                    ? member.worldPosition
                    : member.worldPosition.offset(member.clusterControllerOffset);
            if (existingController.equals(controllerPos)) {
                member.clearClusterState(!memberPos.equals(removedPos));
            }
        }
    }

    private void clearClusterState() {
        clearClusterState(true);
    }

    /**
     * With updateBlockState false only the fields change: the world role is not rewritten and no
     * client sync is sent.
     */
    private void clearClusterState(boolean updateBlockState) {
        clusterControllerOffset = null;
        clusterLocalX = 0;
        clusterLocalY = 0;
        if (updateBlockState) {
            setClusterRenderRole(SmartVectorThrusterBlock.ClusterRenderRole.SINGLE);
        }
        setChanged();
        if (updateBlockState) {
            syncToClient();
        }
    }

    /**
     * Writes the CLUSTER property only when it differs, so an unchanged role causes no block
     * update. UPDATE_ALL notifies neighbours and clients.
     */
    private void setClusterRenderRole(SmartVectorThrusterBlock.ClusterRenderRole role) {
        if (level == null) return;
        final BlockState state = getBlockState();
        if (state.hasProperty(SmartVectorThrusterBlock.CLUSTER) &&
                state.getValue(SmartVectorThrusterBlock.CLUSTER) != role) {
            level.setBlock(worldPosition, state.setValue(SmartVectorThrusterBlock.CLUSTER, role), Block.UPDATE_ALL);
        }
    }

    /**
     * Non-controllers get a list holding just themselves. A controller gets members in slot order
     * but with empty slots skipped, so the list can be shorter than four and its indexes then do
     * not match slots.
     */
    private List<SmartVectorThrusterBlockEntity> getClusterMembers() {
        if (level == null || !isClusterController()) return List.of(this);
        final Direction facing = getNozzleDirection();
        final SmartVectorThrusterBlockEntity[] members = new SmartVectorThrusterBlockEntity[CLUSTER_LOCAL_OFFSETS.length];
        int count = 0;
        for (int[] local : CLUSTER_LOCAL_OFFSETS) {
            final BlockPos bodyOffset = rotateBlockOffsetByFacing(local[0], local[1], local[2], facing);
            if (level.getBlockEntity(worldPosition.offset(bodyOffset)) instanceof SmartVectorThrusterBlockEntity member) {
                members[count++] = member;
            }
        }
        return Arrays.asList(Arrays.copyOf(members, count));
    }

    private boolean hasClusterFuel() {
        return getFuelAmountMbForDisplay() > 0;
    }

    /**
     * 2 × 4 × 6000 = 48000: the cluster's reference for fuel burn, however its members are
     * configured.
     */
    private float getClusterIntrinsicMaxThrust() {
        return CLUSTER_THRUST_MULTIPLIER * CLUSTER_LOCAL_OFFSETS.length * INTRINSIC_MAX_THRUST_PN;
    }

    /**
     * serverTick divides the allocated force by this to get the burn ratio, so the configured
     * rating and limit do not change burn per unit of force.
     */
    protected float getFuelConsumptionReferenceMaxThrust() {
        return isClusterController() ? getClusterIntrinsicMaxThrust() : INTRINSIC_MAX_THRUST_PN;
    }

    protected float getFuelConsumptionMbPerMinuteAtFullThrust() {
        return getFuelConsumptionMbPerMinuteAtFullThrust(getStoredFluidIdForDisplay());
    }

    /**
     * The per-fuel rate for one block comes from SmartVectorThrusterFuels; a cluster burns four
     * times that at full thrust.
     */
    protected float getFuelConsumptionMbPerMinuteAtFullThrust(@Nullable String fluidId) {
        final float singleThrusterRate = SmartVectorThrusterFuels.getMbPerMinuteAtFullThrust(fluidId);
        return isClusterController() ? singleThrusterRate * CLUSTER_LOCAL_OFFSETS.length : singleThrusterRate;
    }

    /**
     * Drains members in slot order until the amount is met. Reaching a creative member stops
     * draining at once. Example: 5 mB from members holding 3 and 10 takes 3, then 2. Any amount
     * left after the last member is not carried over.
     */
    private void consumeClusterFuel(int toConsume) {
        if (toConsume <= 0) return;
        for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
            if (member instanceof CreativeSmartVectorThrusterBlockEntity) return;
            if (member.fluidAmountMb <= 0) continue;
            final int used = Math.min(member.fluidAmountMb, toConsume);
            member.fluidAmountMb -= used;
            toConsume -= used;
            if (member.fluidAmountMb == 0) {
                member.storedFluidId = null;
                member.fluidConsumeAccumulator = 0.0f;
            }
            member.hasFluid = member.fluidAmountMb > 0;
            member.setChanged();
            member.syncToClient();
            if (toConsume <= 0) return;
        }
    }

    /**
     * Sets every member's hasFluid to the cluster-wide value, always true for creative members.
     * Members therefore show fuel even when their own tank is empty.
     */
    private void syncClusterFuelState() {
        if (!isClusterController()) return;
        final boolean clusterHasFuel = hasClusterFuel();
        for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
            final boolean memberHasFluid = member instanceof CreativeSmartVectorThrusterBlockEntity ? true : clusterHasFuel;
            if (member.hasFluid != memberHasFluid) {
                member.hasFluid = memberHasFluid;
                member.setChanged();
                member.syncToClient();
            }
        }
    }

    /**
     * Only the server removes the computer's record, but the local link fields are cleared on both
     * sides.
     */
    private void removeLinkedComputerEntry() {
        if (offsetToComputer != null && level != null && !level.isClientSide) {
            final BlockPos computerPos = worldPosition.offset(offsetToComputer);
            final BlockEntity be = level.getBlockEntity(computerPos);
            if (be instanceof FlightControlComputerBlockEntity cc) {
                cc.removeThrusterAt(worldPosition);
            }
        }
        clearLinkedComputer();
    }

    /**
     * When a mount entity is found, it is told to drop this thruster and the method returns
     * without touching the local link fields. Only when no mount is found, or on a client, are the
     * fields cleared here.
     */
    private void removeLinkedSwivelMountEntry() {
        if (offsetToSwivelMount != null && level != null && !level.isClientSide) {
            final BlockPos mountPos = worldPosition.offset(offsetToSwivelMount);
            final BlockEntity be = level.getBlockEntity(mountPos);
            if (be instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedThruster(worldPosition);
                return;
            }
        }
        clearLinkedSwivelMount();
    }

    /**
     * Pushes the current facing, body thrust centre and effective rating to the linked computer,
     * on the server only.
     */
    private void updateLinkedComputerGeometryAndMaxThrust() {
        if (level == null || level.isClientSide || offsetToComputer == null) return;
        final BlockPos ccPos = worldPosition.offset(offsetToComputer);
        if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity cc) {
            cc.updateThrusterGeometry(
                    worldPosition,
                    getNozzleDirection(),
                    getBodyThrustCenterOffset());
            cc.updateThrusterMaxThrust(worldPosition, getEffectiveMaxThrustForComputer());
        }
    }

    // ── Computer link ────────────────────────────────────────────────────────────
    @Nullable protected BlockPos offsetToComputer = null;
    /**
     * Stored relative to this block like offsetToComputer and resolved with worldPosition.offset.
     * setLinkedComputer clears the mount link, and setLinkedSwivelMount clears the computer link.
     */
    @Nullable protected BlockPos offsetToSwivelMount = null;
    /**
     * Set by setLinkedSwivelMountRedstoneControl and reset to false on every link change and on
     * load, so a new mount link starts with redstone disabled.
     */
    private volatile boolean linkedSwivelMountAllowsRedstone = false;
    @Nullable public BlockPos offsetToLinkedTank = null;
    /**
     * Mount index, assembled flag and moment arm last pushed through
     * setLinkedSwivelMountRuntimeState. The tooltip falls back on them when the mount cannot be
     * reached, and NaN arm components mean unknown and are not saved.
     */
    private int linkedSwivelMountIndexCache = 0;
    private boolean linkedSwivelMountAssembledCache = false;
    private double linkedSwivelMountArmX = Double.NaN;
    private double linkedSwivelMountArmY = Double.NaN;
    private double linkedSwivelMountArmZ = Double.NaN;

    // ── Allocation result ────────────────────────────────────────────────────────
    @Nullable public volatile double[] allocatedForce = null;
    /**
     * Unit vector the exhaust should point to, or null. Only direct steering sets it, and
     * setAllocatedForce clears it.
     */
    @Nullable public volatile double[] targetExhaustDirection = null;

    /**
     * Starts at -1000 so the first large-engine visual resync passes the 2-tick gap.
     */
    private long lastLargeEngineVisualSyncTick = -1000L;
    @Nullable private double[] lastLargeEngineVisualForce;

    // ── Constructors ─────────────────────────────────────────────────────────────

    public SmartVectorThrusterBlockEntity(final BlockPos pos, final BlockState state) {
        // The public constructor uses the platform-registered type; subclasses pass their own type
        // to the protected one.
        this((BlockEntityType<? extends SmartVectorThrusterBlockEntity>) PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE, pos, state);
    }

    protected SmartVectorThrusterBlockEntity(final BlockEntityType<? extends SmartVectorThrusterBlockEntity> type,
                                              final BlockPos pos,
                                              final BlockState state) {
        super(type, pos, state);
    }

    // ── RedstoneControllable implementation ──────────────────────────────────────

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
                                    int strength, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    /**
     * A member forwards every signal to its controller, so a cluster keeps one shared set of
     * redstone state. The strength is clamped to 0..15 before use.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
                                    int strength, @Nullable UUID proxyId,
                                    @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
        if (controller != this) {
            controller.applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, proxyId, proxyWorldPos, proxyFace);
            return;
        }

        final int clampedStrength = clampRedstoneStrength(strength);
        switch (actionId) {
            // Only the stored level changes here; updateActiveState derives the actual on/off
            // state.
            case ACTION_MASTER_SWITCH -> {
                this.masterSwitchSignalHigh = isHigh;
                updateActiveState();
            }
            case ACTION_THRUST_LEVEL -> {
                // A low signal clears the strength, so a later high signal starts from its own
                // value.
                this.redstoneThrustOverride = isHigh;
                this.redstoneStrength = isHigh ? clampedStrength : 0;
                updateDirectRedstoneForce(true);
            }
            case ACTION_THRUST_LEFT, ACTION_THRUST_RIGHT, ACTION_THRUST_UP, ACTION_THRUST_DOWN -> {
                applyDirectionalRedstoneSignal(actionId, isHigh, clampedStrength, proxyId, proxyWorldPos, proxyFace);
            }
            default -> { }
        }
    }

    /**
     * Without a full proxy identity (neither id nor position, or no face) the signal replaces all
     * sources for that action. With one, that source's entry is set or removed and the strength
     * becomes the capped sum. Example: proxies at 9 and 8 give 15; when the 8 drops to 0 the
     * result is 9.
     */
    private void applyDirectionalRedstoneSignal(final String actionId, final boolean isHigh,
                                                final int clampedStrength, @Nullable final UUID proxyId,
                                                @Nullable final BlockPos proxyWorldPos,
                                                @Nullable final ProxyFace proxyFace) {
        final int sourceStrength = isHigh ? clampedStrength : 0;
        final Map<RedstoneProxySignalSource, Integer> sources = directionalSources(actionId);
        if ((proxyId == null && proxyWorldPos == null) || proxyFace == null) {
            sources.clear();
            setDirectionalRedstoneStrength(actionId, sourceStrength);
        } else {
            final RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (sourceStrength > 0) {
                sources.put(source, sourceStrength);
            } else {
                sources.remove(source);
            }
            setDirectionalRedstoneStrength(actionId, sumClampedRedstoneSources(sources));
        }
        updateDirectRedstoneForce(true);
    }

    private Map<RedstoneProxySignalSource, Integer> directionalSources(final String actionId) {
        return switch (actionId) {
            case ACTION_THRUST_LEFT -> redstoneThrustLeftSources;
            case ACTION_THRUST_RIGHT -> redstoneThrustRightSources;
            case ACTION_THRUST_UP -> redstoneThrustUpSources;
            case ACTION_THRUST_DOWN -> redstoneThrustDownSources;
            // Only the four steering actions reach this switch, so the throw marks an id added to
            // the caller but not here.
            default -> throw new IllegalArgumentException("Unknown directional thrust action: " + actionId);
        };
    }

    private void setDirectionalRedstoneStrength(final String actionId, final int strength) {
        final int clamped = clampRedstoneStrength(strength);
        switch (actionId) {
            case ACTION_THRUST_LEFT -> redstoneThrustLeftStrength = clamped;
            case ACTION_THRUST_RIGHT -> redstoneThrustRightStrength = clamped;
            case ACTION_THRUST_UP -> redstoneThrustUpStrength = clamped;
            case ACTION_THRUST_DOWN -> redstoneThrustDownStrength = clamped;
            default -> { }
        }
    }

    /**
     * Stops early at 15, so large sums cannot overflow and the result stays in 0..15.
     */
    private static int sumClampedRedstoneSources(final Map<RedstoneProxySignalSource, Integer> sources) {
        int total = 0;
        for (int strength : sources.values()) {
            total += clampRedstoneStrength(strength);
            if (total >= 15) return 15;
        }
        return total;
    }

    private void clearDirectionalRedstoneSources() {
        this.redstoneThrustLeftSources.clear();
        this.redstoneThrustRightSources.clear();
        this.redstoneThrustUpSources.clear();
        this.redstoneThrustDownSources.clear();
        this.redstoneThrustLeftStrength = 0;
        this.redstoneThrustRightStrength = 0;
        this.redstoneThrustUpStrength = 0;
        this.redstoneThrustDownStrength = 0;
    }

    private void removeDirectionalRedstoneSourcesForProxy(@Nullable final UUID proxyId,
                                                          @Nullable final BlockPos proxyWorldPos) {
        // With neither an id nor a position there is nothing to match, so every source is kept.
        if (proxyId == null && proxyWorldPos == null) return;
        boolean changed = false;
        changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustLeftSources, proxyId, proxyWorldPos);
        changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustRightSources, proxyId, proxyWorldPos);
        changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustUpSources, proxyId, proxyWorldPos);
        changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustDownSources, proxyId, proxyWorldPos);
        if (changed) {
            redstoneThrustLeftStrength = sumClampedRedstoneSources(redstoneThrustLeftSources);
            redstoneThrustRightStrength = sumClampedRedstoneSources(redstoneThrustRightSources);
            redstoneThrustUpStrength = sumClampedRedstoneSources(redstoneThrustUpSources);
            redstoneThrustDownStrength = sumClampedRedstoneSources(redstoneThrustDownSources);
            updateDirectRedstoneForce(true);
        }
    }

    private static boolean removeDirectionalRedstoneSourcesForProxy(
            final Map<RedstoneProxySignalSource, Integer> sources,
            @Nullable final UUID proxyId,
            @Nullable final BlockPos proxyWorldPos) {
        return sources.keySet().removeIf(source -> source.belongsTo(proxyId, proxyWorldPos));
    }

    /**
     * Drops this proxy's sources for each steering action it no longer claims, leaving the ones it
     * still claims. Strengths and force are recomputed only if something was removed.
     */
    private void removeDirectionalRedstoneSourcesNoLongerClaimed(@Nullable final UUID proxyId,
                                                                 @Nullable final BlockPos proxyWorldPos,
                                                                 final Set<String> claimedActions) {
        boolean changed = false;
        if (!claimedActions.contains(ACTION_THRUST_LEFT)) {
            changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustLeftSources, proxyId, proxyWorldPos);
        }
        if (!claimedActions.contains(ACTION_THRUST_RIGHT)) {
            changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustRightSources, proxyId, proxyWorldPos);
        }
        if (!claimedActions.contains(ACTION_THRUST_UP)) {
            changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustUpSources, proxyId, proxyWorldPos);
        }
        if (!claimedActions.contains(ACTION_THRUST_DOWN)) {
            changed |= removeDirectionalRedstoneSourcesForProxy(redstoneThrustDownSources, proxyId, proxyWorldPos);
        }
        if (changed) {
            redstoneThrustLeftStrength = sumClampedRedstoneSources(redstoneThrustLeftSources);
            redstoneThrustRightStrength = sumClampedRedstoneSources(redstoneThrustRightSources);
            redstoneThrustUpStrength = sumClampedRedstoneSources(redstoneThrustUpSources);
            redstoneThrustDownStrength = sumClampedRedstoneSources(redstoneThrustDownSources);
            updateDirectRedstoneForce(true);
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    /**
     * On unlink, only the departing proxy's exclusive actions and its steering sources are
     * released. Once no proxy remains, every redstone input is reset. Both paths rebuild the claim
     * union and sync.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        final Set<String> departingClaims = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        syncLegacyProxyFieldsFromLinks();

        if (!linked) {
            recomputeProxyClaimedActions();
            removeDirectionalRedstoneSourcesForProxy(proxyId, proxyWorldPos);
            // Release only the actions the departing proxy held; the other proxy's controls stay in effect.
            if (departingClaims.contains(ACTION_MASTER_SWITCH)) {
                this.masterSwitchSignalHigh = false;
                updateActiveState();
            }
            if (departingClaims.contains(ACTION_THRUST_LEVEL)) {
                this.redstoneThrustOverride = false;
                this.redstoneStrength = 0;
                updateEffectiveMaxThrust();
                updateDirectRedstoneForce(true);
            }
            // With the last proxy gone, nothing could lower these inputs again, so all of them are
            // cleared here.
            if (proxyLinks.isEmpty()) {
                this.masterSwitchSignalHigh = false;
                this.redstoneThrustOverride = false;
                this.redstoneStrength = 0;
                clearDirectionalRedstoneSources();
                updateActiveState();
                updateEffectiveMaxThrust();
                updateDirectRedstoneForce(true);
            }
        } else {
            recomputeProxyClaimedActions();
        }

        setChanged();
        syncToClient();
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

    @Override
    @Nullable
    public BlockPos getLinkedProxy1Pos() {
        return proxyLinks.getLinkedProxyPos(1);
    }

    @Override
    @Nullable
    public BlockPos getLinkedProxy2Pos() {
        return proxyLinks.getLinkedProxyPos(2);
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

    /**
     * First lets proxyLinks adopt a legacy entry that matches the exclusive claims, then applies
     * the new claims. Only if that changed something are stale steering sources dropped,
     * conflicting legacy claims removed (for proxies with an id), and the mirrors rebuilt.
     */
    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        final Set<String> exclusiveClaims = authoritativeExclusiveClaims(claimedActions);
        proxyLinks.adoptUniqueLegacyEntryByExclusiveClaims(proxyId, proxyPos, exclusiveClaims);
        if (proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) {
            removeDirectionalRedstoneSourcesNoLongerClaimed(proxyId, proxyPos, claimedActions);
            if (proxyId != null) {
                proxyLinks.removeConflictingLegacyClaims(proxyPos, exclusiveClaims);
            }
            syncLegacyProxyFieldsFromLinks();
            recomputeProxyClaimedActions();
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
     * Rebuilds the union from proxyLinks, then marks the entity dirty and syncs so clients see the
     * same claims.
     */
    private void recomputeProxyClaimedActions() {
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());
        setChanged();
        syncToClient();
    }

    /**
     * Keeps the claimed ids whose action is not repeatable, which for this list are the ones
     * declared without the extra flag.
     */
    private Set<String> authoritativeExclusiveClaims(final Set<String> claimedActions) {
        final Set<String> exclusiveClaims = new HashSet<>();
        for (RedstoneAction action : getRedstoneActions()) {
            if (!action.repeatable() && claimedActions.contains(action.id())) {
                exclusiveClaims.add(action.id());
            }
        }
        return exclusiveClaims;
    }

    /**
     * A slot without a link gets position null, has-flag false and link index 0.
     */
    private void syncLegacyProxyFieldsFromLinks() {
        this.linkedProxy1Pos = proxyLinks.getLinkedProxyPos(1);
        this.linkedProxy2Pos = proxyLinks.getLinkedProxyPos(2);
        this.hasLinkedProxy1 = this.linkedProxy1Pos != null;
        this.hasLinkedProxy2 = this.linkedProxy2Pos != null;
        this.proxy1LinkIndex = 0;
        this.proxy2LinkIndex = 0;
        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            if (link.slot() == 1) this.proxy1LinkIndex = link.linkIndex();
            if (link.slot() == 2) this.proxy2LinkIndex = link.linkIndex();
        }
    }

    protected List<RedstoneProxyLinkState.ProxyLink> getProxyLinksForDisplay() {
        return proxyLinks.links();
    }

    /**
     * XOR: default on with the signal high gives inactive; default off with the signal high gives
     * active. It returns early when nothing flips, so the force refresh and the computer notice
     * happen only on a real change.
     */
    private void updateActiveState() {
        final boolean newActive = defaultEnabled ^ masterSwitchSignalHigh;
        if (newActive == active) {
            return;
        }
        active = newActive;
        setChanged();
        syncToClient();
        if (level != null && !level.isClientSide && allowsDirectRedstoneControl()) {
            updateDirectRedstoneForce(true);
        }
        // Mark the linked computer dirty
        if (level != null && !level.isClientSide && offsetToComputer != null) {
            BlockPos ccPos = worldPosition.offset(offsetToComputer);
            if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity cc) {
                cc.setChanged();
            }
        }
    }

    /**
     * Server only, and only when a computer is linked. A controller sends the whole cluster's
     * rating.
     */
    private void updateEffectiveMaxThrust() {
        if (level == null || level.isClientSide || offsetToComputer == null) return;
        float effective = getEffectiveMaxThrustForComputer();
        final BlockPos ccPos = worldPosition.offset(offsetToComputer);
        if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity cc) {
            cc.updateThrusterMaxThrust(this.worldPosition, effective);
        }
    }

    private static int clampRedstoneStrength(int strength) {
        return Math.max(0, Math.min(15, strength));
    }

    /**
     * Thrust needs the override flag and a nonzero strength.
     */
    private boolean hasDirectRedstoneThrustCommand() {
        return redstoneThrustOverride && redstoneStrength > 0;
    }

    /**
     * Any nonzero steering input counts, even when left and right cancel out.
     */
    private boolean hasDirectRedstoneSteeringCommand() {
        return redstoneThrustLeftStrength > 0
                || redstoneThrustRightStrength > 0
                || redstoneThrustUpStrength > 0
                || redstoneThrustDownStrength > 0;
    }

    /**
     * A cluster controller counts fuel across all members; other blocks use their own flag.
     */
    public boolean hasPropellantForThrust() {
        return isClusterController() ? hasClusterFuel() : hasFluid;
    }

    protected void updateDirectRedstoneForce() {
        updateDirectRedstoneForce(false);
    }

    /**
     * Runs only on the server, for a controller or single block, when no computer is linked and
     * any mount allows redstone. The force is the thrust direction times the magnitude, or zero
     * when thrust is off. The exhaust target is set whenever some steering input is nonzero, even
     * with thrust off.
     */
    protected void updateDirectRedstoneForce(boolean forceSync) {
        if (level == null || level.isClientSide || isClusterMember()) return;
        if (!allowsDirectRedstoneControl()) return;

        final double[] thrustDir = computeDirectRedstoneThrustDirection();
        final double magnitude = shouldProduceDirectRedstoneThrust() ? computeDirectRedstoneMagnitude() : 0.0;
        // Magnitudes at or below 1e-9 become an exact zero vector.
        final double[] force = magnitude > 1.0e-9
                ? new double[]{ thrustDir[0] * magnitude, thrustDir[1] * magnitude, thrustDir[2] * magnitude }
                : new double[]{ 0.0, 0.0, 0.0 };
        // A steering command also sets a target exhaust direction, opposite to the thrust.
        final double[] exhaustTarget = hasDirectRedstoneSteeringCommand()
                ? new double[]{ -thrustDir[0], -thrustDir[1], -thrustDir[2] }
                : null;
        setDirectAllocatedForce(force, exhaustTarget, forceSync);
    }

    /**
     * A computer link always blocks direct control. A mount link blocks it unless the mount has
     * allowed redstone.
     */
    private boolean allowsDirectRedstoneControl() {
        return offsetToComputer == null &&
                (offsetToSwivelMount == null || linkedSwivelMountAllowsRedstone);
    }

    /**
     * Zeroes the current force before recomputing, so no force from the previous mode remains when
     * direct control is turned off.
     */
    public void setLinkedSwivelMountRedstoneControl(boolean allowed) {
        if (linkedSwivelMountAllowsRedstone == allowed) return;
        linkedSwivelMountAllowsRedstone = allowed;
        setAllocatedForce(new double[3]);
        updateDirectRedstoneForce(true);
    }

    /**
     * Thrust also needs the block active, the nozzle fitted and propellant present.
     */
    private boolean shouldProduceDirectRedstoneThrust() {
        return hasDirectRedstoneThrustCommand() && active && hasNozzleForThrust() && hasPropellantForThrust();
    }

    /**
     * Scales linearly with strength. Example: strength 5 on a 6000 rating at limit 1 gives 6000 ×
     * 5 / 15 = 2000.
     */
    private double computeDirectRedstoneMagnitude() {
        final double maxForce = Math.max(0.0, getEffectiveMaxThrustForComputer());
        return maxForce * clampRedstoneStrength(redstoneStrength) / 15.0;
    }

    /**
     * Small nozzles with no steering input use their idle yaw and pitch. Otherwise net
     * right-minus-left and up-minus-down form a 2D signal. Its direction sets where thrust leans,
     * and its length, capped at 1, scales the half-angle. Example: half-angle 30° with right at 15
     * gives (0.5, 0, -0.866) in model space, then rotated by facing.
     */
    private double[] computeDirectRedstoneThrustDirection() {
        if (supportsSmallIdleNozzleAngles() && !hasDirectRedstoneSteeringCommand()) {
            return computeSmallIdleThrustDirection();
        }

        final double halfAngleRad = Math.toRadians(getClampedHalfAngleDeg());
        final double horizontalSignal = (this.redstoneThrustRightStrength - this.redstoneThrustLeftStrength) / 15.0;
        final double verticalSignal = (this.redstoneThrustUpStrength - this.redstoneThrustDownStrength) / 15.0;
        final double signalLen = Math.sqrt(horizontalSignal * horizontalSignal + verticalSignal * verticalSignal);
        double lateralX = 0.0;
        double lateralY = 0.0;
        // Neutral thrust points along model -z, opposite the model +z side where the thrust centre
        // and flames sit.
        double axialZ = -1.0;

        // No lean when the signal is zero or the half-angle is zero; the result stays the pure
        // axial direction.
        if (signalLen > 1.0e-9 && halfAngleRad > 1.0e-9) {
            final double angle = halfAngleRad * Math.min(1.0, signalLen);
            final double lateral = Math.sin(angle);
            final double invSignalLen = 1.0 / signalLen;
            lateralX = horizontalSignal * invSignalLen * lateral;
            lateralY = verticalSignal * invSignalLen * lateral;
            axialZ = -Math.cos(angle);
        }

        final float[] bodyDir = rotateOffsetByFacing(
                new float[]{ (float) lateralX, (float) lateralY, (float) axialZ },
                getNozzleDirection());
        return new double[]{ bodyDir[0], bodyDir[1], bodyDir[2] };
    }

    /**
     * Thrust is the opposite of the exhaust direction that the small model would show.
     */
    private double[] computeSmallIdleThrustDirection() {
        final Vector3f exhaust = smallPanTiltExhaustDirection(
                getNozzleDirection(),
                smallIdleYawDeg * DEG_TO_RAD,
                smallIdlePitchToRenderTilt(smallIdlePitchDeg));
        return new double[]{ -exhaust.x, -exhaust.y, -exhaust.z };
    }

    private static Vector3f smallPanTiltExhaustDirection(Direction mountFace, float panRad, float tiltRad) {
        // Renormalize the rotated vector; a degenerate result falls back to the neutral nozzle direction.
        final Quaternionf rotation = smallMountRotation(mountFace)
                .rotateY(panRad)
                .rotateX(tiltRad);
        // Before the mount, pan and tilt rotations the model's exhaust points along -z.
        final Vector3f out = new Vector3f(0.0f, 0.0f, -1.0f);
        rotation.transform(out);
        final float lenSq = out.x * out.x + out.y * out.y + out.z * out.z;
        if (lenSq < 1.0e-9f) {
            return smallNeutralNozzleDirection(mountFace);
        }
        return out.mul((float) (1.0 / Math.sqrt(lenSq)));
    }

    /**
     * Base orientation of the small model for each mount face. JOML's rotateX and rotateY
     * post-multiply, so when a vector is transformed the last rotation added acts on it first.
     */
    private static Quaternionf smallMountRotation(Direction mountFace) {
        final Quaternionf rotation = new Quaternionf();
        return switch (mountFace) {
            case SOUTH -> rotation.rotateX(HALF_PI);
            case NORTH -> rotation.rotateX(-HALF_PI);
            case EAST -> rotation.rotateY(-HALF_PI).rotateX(-HALF_PI);
            case WEST -> rotation.rotateY(HALF_PI).rotateX(-HALF_PI);
            case UP -> rotation;
            case DOWN -> rotation.rotateX((float) Math.PI);
        };
    }

    /**
     * Fallback exhaust direction per mount face, used only when the rotated vector is degenerate.
     */
    private static Vector3f smallNeutralNozzleDirection(Direction mountFace) {
        return switch (mountFace) {
            case SOUTH -> new Vector3f(0.0f, 1.0f, 0.0f);
            case NORTH, EAST, WEST -> new Vector3f(0.0f, -1.0f, 0.0f);
            case UP -> new Vector3f(0.0f, 0.0f, -1.0f);
            case DOWN -> new Vector3f(0.0f, 0.0f, 1.0f);
        };
    }

    /**
     * Example: a stored pitch of -90° gives tilt 0, and 0° gives π/2 rad.
     */
    private static float smallIdlePitchToRenderTilt(float pitchDeg) {
        return (pitchDeg - SMALL_MODEL_PITCH_BASE_DEG) * DEG_TO_RAD;
    }

    /**
     * Always stores the new force and target. It marks the entity dirty only when a component
     * moved more than 0.001, the target changed beyond 1e-4 on an axis, or forceSync is set.
     * Forced or target changes sync at once, while drift in force alone is throttled by
     * shouldSyncDirectRedstoneForce.
     */
    private void setDirectAllocatedForce(double[] force, @Nullable double[] exhaustTarget, boolean forceSync) {
        final double[] previous = allocatedForce;
        final double[] previousTarget = targetExhaustDirection;
        final double[] nextTarget = normalizeDirectionOrNull(exhaustTarget);
        final boolean changed = previous == null
                || Math.abs(previous[0] - force[0]) > 0.001
                || Math.abs(previous[1] - force[1]) > 0.001
                || Math.abs(previous[2] - force[2]) > 0.001;
        final boolean targetChanged = !sameDirection(previousTarget, nextTarget);
        allocatedForce = force;
        targetExhaustDirection = nextTarget;
        if (!changed && !targetChanged && !forceSync) return;
        setChanged();
        if (forceSync || targetChanged || shouldSyncDirectRedstoneForce()) syncToClient();
    }

    /**
     * Returns null for short, non-finite or near-zero input, so callers can treat null as "no
     * target".
     */
    @Nullable
    private static double[] normalizeDirectionOrNull(@Nullable double[] direction) {
        if (direction == null || direction.length < 3) return null;
        final double x = direction[0];
        final double y = direction[1];
        final double z = direction[2];
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;
        final double magSq = x * x + y * y + z * z;
        if (magSq < 1.0e-9) return null;
        final double invMag = 1.0 / Math.sqrt(magSq);
        return new double[]{ x * invMag, y * invMag, z * invMag };
    }

    /**
     * Two nulls match, and null against a value does not. Otherwise each axis must agree within
     * 1e-4.
     */
    private static boolean sameDirection(@Nullable double[] a, @Nullable double[] b) {
        if (a == null || b == null) return a == b;
        if (a.length < 3 || b.length < 3) return false;
        return Math.abs(a[0] - b[0]) <= 1.0E-4
                && Math.abs(a[1] - b[1]) <= 1.0E-4
                && Math.abs(a[2] - b[2]) <= 1.0E-4;
    }

    private boolean shouldSyncDirectRedstoneForce() {
        if (level == null) return false;
        final long now = level.getGameTime();
        // Throttle force-only syncs: every 10 ticks for small nozzles, every 2 for large engines.
        final long minimumInterval = supportsSmallIdleNozzleAngles() ? 10L : 2L;
        // The first call always passes, and later ones need the full gap since the last accepted
        // sync.
        if (lastDirectRedstoneSyncTick != Long.MIN_VALUE
                && now - lastDirectRedstoneSyncTick < minimumInterval) return false;
        lastDirectRedstoneSyncTick = now;
        return true;
    }
    /**
     * Stores the computer as an offset from thrusterPos. It also drops any mount link and resets
     * force and target, leaving allocatedForce null until something sets it again.
     */
    public void setLinkedComputer(final BlockPos thrusterPos, final BlockPos computerPos) {
        this.linkedSwivelMountAllowsRedstone = false;
        this.offsetToComputer = computerPos.subtract(thrusterPos);
        this.offsetToSwivelMount = null;
        this.linkedSwivelMountIndexCache = 0;
        this.linkedSwivelMountAssembledCache = false;
        clearLinkedSwivelMountArmCache();
        this.allocatedForce = null;
        this.targetExhaustDirection = null;
        setChanged();
        syncToClient();
    }

    /**
     * Clearing the link can re-enable direct redstone control, so the server recomputes the
     * redstone force before syncing.
     */
    public void clearLinkedComputer() {
        this.offsetToComputer = null;
        this.linkedSwivelMountIndexCache = 0;
        this.linkedSwivelMountAssembledCache = false;
        clearLinkedSwivelMountArmCache();
        this.allocatedForce = null;
        this.targetExhaustDirection = null;
        if (level != null && !level.isClientSide) {
            updateDirectRedstoneForce(true);
        }
        setChanged();
        syncToClient();
    }

    public boolean isLinkedTo(final BlockPos computerPos) {
        if (offsetToComputer == null) return false;
        return worldPosition.offset(offsetToComputer).equals(computerPos);
    }

    /**
     * Removes this thruster from any previously linked computer before switching to the mount, and
     * starts with redstone control disallowed.
     */
    public void setLinkedSwivelMount(final BlockPos thrusterPos, final BlockPos mountPos) {
        this.linkedSwivelMountAllowsRedstone = false;
        final BlockPos oldComputerPos = getLinkedComputerPos();
        if (oldComputerPos != null && level != null && !level.isClientSide) {
            final BlockEntity be = level.getBlockEntity(oldComputerPos);
            if (be instanceof FlightControlComputerBlockEntity cc) {
                cc.removeThrusterAt(worldPosition);
            }
        }
        this.offsetToSwivelMount = mountPos.subtract(thrusterPos);
        this.offsetToComputer = null;
        this.linkedSwivelMountIndexCache = 0;
        this.linkedSwivelMountAssembledCache = false;
        clearLinkedSwivelMountArmCache();
        this.allocatedForce = null;
        this.targetExhaustDirection = null;
        setChanged();
        syncToClient();
    }

    /**
     * As with the computer, dropping the mount link can re-enable direct control, so the server
     * recomputes the redstone force.
     */
    public void clearLinkedSwivelMount() {
        this.linkedSwivelMountAllowsRedstone = false;
        this.offsetToSwivelMount = null;
        this.linkedSwivelMountIndexCache = 0;
        this.linkedSwivelMountAssembledCache = false;
        clearLinkedSwivelMountArmCache();
        this.allocatedForce = null;
        this.targetExhaustDirection = null;
        if (level != null && !level.isClientSide) {
            updateDirectRedstoneForce(true);
        }
        setChanged();
        syncToClient();
    }

    public boolean isLinkedToSwivelMount(final BlockPos mountPos) {
        if (offsetToSwivelMount == null) return false;
        return worldPosition.offset(offsetToSwivelMount).equals(mountPos);
    }

    public boolean isLinkedToSwivelMountOffset(final BlockPos mountOffset) {
        return offsetToSwivelMount != null && offsetToSwivelMount.equals(mountOffset);
    }

    @Nullable
    public BlockPos getLinkedSwivelMountOffset() {
        return offsetToSwivelMount;
    }

    public void setLinkedSwivelMountRuntimeState(final int mountIndex, final boolean assembled) {
        setLinkedSwivelMountRuntimeState(mountIndex, assembled, null);
    }

    /**
     * A negative index is stored as 0, and a null arm becomes NaN. Double.compare counts NaN as
     * equal to NaN, so repeated null arms are not a change and send no sync.
     */
    public void setLinkedSwivelMountRuntimeState(final int mountIndex, final boolean assembled,
                                                  @Nullable final Vector3d momentArm) {
        final int normalizedIndex = Math.max(0, mountIndex);
        boolean changed = this.linkedSwivelMountIndexCache != normalizedIndex
                || this.linkedSwivelMountAssembledCache != assembled;
        final double armX = momentArm == null ? Double.NaN : momentArm.x;
        final double armY = momentArm == null ? Double.NaN : momentArm.y;
        final double armZ = momentArm == null ? Double.NaN : momentArm.z;
        changed = changed
                || Double.compare(linkedSwivelMountArmX, armX) != 0
                || Double.compare(linkedSwivelMountArmY, armY) != 0
                || Double.compare(linkedSwivelMountArmZ, armZ) != 0;
        this.linkedSwivelMountIndexCache = normalizedIndex;
        this.linkedSwivelMountAssembledCache = assembled;
        this.linkedSwivelMountArmX = armX;
        this.linkedSwivelMountArmY = armY;
        this.linkedSwivelMountArmZ = armZ;
        if (changed) {
            setChanged();
            syncToClient();
        }
    }

    private void clearLinkedSwivelMountArmCache() {
        this.linkedSwivelMountArmX = Double.NaN;
        this.linkedSwivelMountArmY = Double.NaN;
        this.linkedSwivelMountArmZ = Double.NaN;
    }

    @Nullable
    public BlockPos getLinkedSwivelMountPos() {
        return offsetToSwivelMount == null ? null : worldPosition.offset(offsetToSwivelMount);
    }

    /**
     * Stored as an offset from thrusterPos; the tank puller in serverTick runs only while this is
     * set.
     */
    public void setLinkedTank(final BlockPos thrusterPos, final BlockPos tankPos) {
        this.offsetToLinkedTank = tankPos.subtract(thrusterPos);
        setChanged();
        syncToClient();
    }

    public void clearLinkedTank() {
        this.offsetToLinkedTank = null;
        setChanged();
        syncToClient();
    }

    @Nullable
    public BlockPos getLinkedTankPos() {
        return offsetToLinkedTank == null ? null : worldPosition.offset(offsetToLinkedTank);
    }

    /**
     * A cluster accepts the tank if any member is within reach, so the link range covers the whole
     * 2x2 footprint.
     */
    public boolean isTankWithinLinkDistance(final BlockPos tankPos, final int maxDistance) {
        if (isClusterController()) {
            for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
                if (isWithinChebyshevDistance(tankPos, member.getBlockPos(), maxDistance)) return true;
            }
            return false;
        }
        return isWithinChebyshevDistance(tankPos, this.worldPosition, maxDistance);
    }

    /**
     * Largest of the three axis gaps. Example: an offset of (3, -1, 2) gives distance 3.
     */
    private static boolean isWithinChebyshevDistance(final BlockPos a, final BlockPos b, final int maxDistance) {
        final int dx = Math.abs(a.getX() - b.getX());
        final int dy = Math.abs(a.getY() - b.getY());
        final int dz = Math.abs(a.getZ() - b.getZ());
        return Math.max(dx, Math.max(dy, dz)) <= maxDistance;
    }

    // ── Allocation result access ─────────────────────────────────────────────────
    @Nullable
    public double[] getAllocatedForceSnapshot() {
        // Copies the array, so callers cannot change the stored force.
        final double[] force = allocatedForce;
        return force == null ? null : new double[]{ force[0], force[1], force[2] };
    }

    /**
     * Takes forces computed elsewhere: it copies the first three values and always clears the
     * steering target. When visibility flips or a target existed, OutputSyncBatch.transition is
     * given both states and the sync callback. Large engines also resync on a noticeable change,
     * at most every 2 ticks.
     */
    public void setAllocatedForce(double[] force) {
        final double[] previous = allocatedForce;
        final double[] previousTarget = targetExhaustDirection;
        final double[] next = {force[0], force[1], force[2]};
        this.allocatedForce = next;
        this.targetExhaustDirection = null;
        if (level != null && !level.isClientSide) {
            if (hasVisibleAllocatedForce(previous) != hasVisibleAllocatedForce(next) || previousTarget != null) {
                OutputSyncBatch.transition(
                        this,
                        hasVisibleAllocatedForce(previous),
                        hasVisibleAllocatedForce(next),
                        previousTarget != null,
                        this::syncToClient);
            }
            // Large engines also resync when the visible force changes noticeably, at most every 2 ticks.
            if (!supportsSmallIdleNozzleAngles()) {
                final long tick = level.getGameTime();
                if (tick - lastLargeEngineVisualSyncTick >= 2L
                        && visualForceChanged(lastLargeEngineVisualForce, next,
                        Math.max(1.0F, getEffectiveMaxThrustForComputer()))) {
                    lastLargeEngineVisualSyncTick = tick;
                    lastLargeEngineVisualForce = next;
                    syncToClient();
                }
            }
        }
    }

    /**
     * True when the magnitude moves by more than 0.5% of the rating, or the direction turns past
     * arccos(0.99996), about 0.5°. Example: at a 6000 rating a change of more than 30 counts.
     */
    private static boolean visualForceChanged(@Nullable double[] oldForce, double[] next, double maximum) {
        if (oldForce == null) return hasVisibleAllocatedForce(next);
        final double oldMagnitude = Math.sqrt(oldForce[0] * oldForce[0]
                + oldForce[1] * oldForce[1] + oldForce[2] * oldForce[2]);
        final double nextMagnitude = Math.sqrt(next[0] * next[0]
                + next[1] * next[1] + next[2] * next[2]);
        if (Math.abs(nextMagnitude - oldMagnitude) > maximum * 0.005) return true;
        if (oldMagnitude <= 1.0E-6 || nextMagnitude <= 1.0E-6) return false;
        final double cosine = (oldForce[0] * next[0] + oldForce[1] * next[1]
                + oldForce[2] * next[2]) / (oldMagnitude * nextMagnitude);
        return cosine < 0.99996;
    }

    /**
     * Null, short and non-finite vectors count as not visible.
     */
    private static boolean hasVisibleAllocatedForce(@Nullable double[] force) {
        if (force == null || force.length < 3) return false;
        final double x = force[0];
        final double y = force[1];
        final double z = force[2];
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && x * x + y * y + z * z > ALLOCATED_FORCE_VISIBLE_EPSILON_SQUARED;
    }

    // ── Sync helpers ─────────────────────────────────────────────────────────────

    public void syncToClient() {
        // Server only. The block update is handed to OutputSyncBatch.request as a callback rather
        // than sent directly; passing the same old and new state makes the client receive
        // getUpdatePacket.
        if (level instanceof ServerLevel sl) {
            OutputSyncBatch.request(
                    this,
                    () -> sl.sendBlockUpdated(
                            worldPosition,
                            getBlockState(),
                            getBlockState(),
                            Block.UPDATE_ALL));
        }
    }

    // ── Goggle tooltip ───────────────────────────────────────────────────────────

    protected String getGoggleHeaderKey() {
        // Cluster controllers use the 2x2 header key.
        return isClusterController()
                ? "goggle.create_flight_control.smart_vector_thruster.header_2x2"
                : "goggle.create_flight_control.smart_vector_thruster.header";
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        // Members show the controller's tooltip so every block of a cluster reads the same; a
        // member whose controller is missing shows its own.
        if (isClusterMember()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            if (controller != this) {
                return controller.addToGoggleTooltip(tooltip, isPlayerSneaking);
            }
        }
        // Header + status
        tooltip.add(Component.translatable(getGoggleHeaderKey())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(active
                        ? "goggle.create_flight_control.smart_vector_thruster.active"
                        : "goggle.create_flight_control.smart_vector_thruster.inactive")
                .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.translatable(defaultEnabled
                        ? "goggle.create_flight_control.smart_vector_thruster.default_on"
                        : "goggle.create_flight_control.smart_vector_thruster.default_off")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(hasNozzleForThrust()
                        ? "goggle.create_flight_control.smart_vector_thruster.nozzle_installed"
                        : "goggle.create_flight_control.smart_vector_thruster.nozzle_missing")
                .withStyle(hasNozzleForThrust() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        if (showFuelTooltip()) {
            final int displayFuelAmount = getFuelAmountMbForDisplay();
            final int displayFuelCapacity = getFuelCapacityMbForDisplay();
            if (displayFuelAmount > 0) {
                // AQUA from a quarter of capacity up: with 3000 capacity, 750 is AQUA and 749 is
                // YELLOW.
                final ChatFormatting fuelColor = displayFuelAmount >= displayFuelCapacity / 4
                        ? ChatFormatting.AQUA : ChatFormatting.YELLOW;
                tooltip.add(Component.translatable(
                                "goggle.create_flight_control.smart_vector_thruster.fuel_level",
                                displayFuelAmount, displayFuelCapacity)
                        .withStyle(fuelColor));
            } else {
                tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.no_fuel")
                        .withStyle(ChatFormatting.RED));
            }
        }

        for (RedstoneProxyLinkState.ProxyLink link : proxyLinks.links()) {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.smart_vector_thruster.linked_to_proxy",
                            link.linkIndex())
                    .withStyle(RedstoneProxyLinkState.slotFormatting(link.slot())));
        }

        // Unlinked thrusters stop here, so force lines appear only for linked thrusters.
        if (offsetToComputer == null && offsetToSwivelMount == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.not_linked")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        if (offsetToSwivelMount != null) {
            int mountIndex = linkedSwivelMountIndexCache;
            boolean assembled = linkedSwivelMountAssembledCache;
            // Cached values count as known only when something nonzero was stored. A reachable
            // mount entity replaces them with live values.
            boolean mountStateKnown = linkedSwivelMountIndexCache > 0 || linkedSwivelMountAssembledCache;
            final BlockPos mountOffset = offsetToSwivelMount;

            if (level != null) {
                final BlockPos mountPos = worldPosition.offset(offsetToSwivelMount);
                if (level.getBlockEntity(mountPos) instanceof IFCCSwivelMount mount) {
                    assembled = mount.isFCCMountAssembled();
                    mountStateKnown = true;
                    final BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
                    if (computerPos != null
                            && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity fcc) {
                        mountIndex = fcc.getMountIndex(mountPos);
                    }
                }
            }

            // An index of 0 means unknown, so the plain key is used.
            tooltip.add(Component.translatable(mountIndex > 0
                            ? "goggle.create_flight_control.smart_vector_thruster.linked_mount_indexed"
                            : "goggle.create_flight_control.smart_vector_thruster.linked_mount",
                    mountIndex)
                    .withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.translatable(!mountStateKnown
                            ? "goggle.create_flight_control.smart_vector_thruster.mount_state_unknown"
                            : assembled
                            ? "goggle.create_flight_control.smart_vector_thruster.mount_assembled"
                            : "goggle.create_flight_control.smart_vector_thruster.mount_not_assembled")
                    .withStyle(assembled ? ChatFormatting.AQUA : ChatFormatting.YELLOW));
            if (mountOffset != null) {
                tooltip.add(Component.translatable(
                                "goggle.create_flight_control.smart_vector_thruster.mount_offset",
                                signedBlockOffset(mountOffset.getX()),
                                signedBlockOffset(mountOffset.getY()),
                                signedBlockOffset(mountOffset.getZ()))
                        .withStyle(ChatFormatting.DARK_AQUA));
            }
            if (Double.isFinite(linkedSwivelMountArmX)
                    && Double.isFinite(linkedSwivelMountArmY)
                    && Double.isFinite(linkedSwivelMountArmZ)) {
                tooltip.add(Component.translatable(
                                "goggle.create_flight_control.smart_vector_thruster.mount_arm",
                                String.format(Locale.ROOT, "%.2f", linkedSwivelMountArmX),
                                String.format(Locale.ROOT, "%.2f", linkedSwivelMountArmY),
                                String.format(Locale.ROOT, "%.2f", linkedSwivelMountArmZ))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        } else {
            int fccIndex = 0;
            if (level != null) {
                final BlockPos ccPos = worldPosition.offset(offsetToComputer);
                if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity fcc) {
                    fccIndex = fcc.getThrusterIndex(worldPosition);
                }
            }

            if (fccIndex > 0) {
                tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.linked_indexed", fccIndex)
                        .withStyle(ChatFormatting.GREEN));
            } else {
                tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.linked")
                        .withStyle(ChatFormatting.GREEN));
            }
        }

        // Reads the force once into a local, since allocatedForce may be replaced at any time.
        double[] f = allocatedForce;
        if (f == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.no_force")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        double mag = Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
        tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.allocated_force",
                String.format(Locale.ROOT, "%.0f", f[0]),
                String.format(Locale.ROOT, "%.0f", f[1]),
                String.format(Locale.ROOT, "%.0f", f[2]),
                String.format(Locale.ROOT, "%.0f", mag)
        ).withStyle(ChatFormatting.AQUA));

        // The direction lines need a magnitude above 0.5 to divide safely. The nozzle line is the
        // force direction reversed.
        if (mag > 0.5) {
            double inv = 1.0 / mag;
            double fx = f[0] * inv, fy = f[1] * inv, fz = f[2] * inv;
            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.force_direction",
                    String.format(Locale.ROOT, "%.2f", fx),
                    String.format(Locale.ROOT, "%.2f", fy),
                    String.format(Locale.ROOT, "%.2f", fz)
            ).withStyle(ChatFormatting.DARK_AQUA));

            tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.nozzle_direction",
                    String.format(Locale.ROOT, "%.2f", -fx),
                    String.format(Locale.ROOT, "%.2f", -fy),
                    String.format(Locale.ROOT, "%.2f", -fz)
            ).withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        return true;
    }

    /**
     * Formats with an explicit sign, e.g. +3, -2 and +0.
     */
    private static String signedBlockOffset(final int value) {
        return String.format(Locale.ROOT, "%+d", value);
    }

    // ── Screen sync ──────────────────────────────────────────────────────────────

    public void setDefaultEnabled(final boolean enabled, final Level level) {
        // Only the server recomputes active; clients receive it with the next sync.
        this.defaultEnabled = enabled;
        setChanged();
        syncToClient();
        if (!level.isClientSide) {
            updateActiveState();
        }
    }

    @Nullable
    public BlockPos getLinkedComputerPos() {
        if (offsetToComputer == null) return null;
        return worldPosition.offset(offsetToComputer);
    }

    /**
     * Always stores the clamped angle. A linked server sends it to the computer, and an unlinked
     * server recomputes the direct force, since the half-angle caps steering lean.
     */
    public void setHalfAngleDeg(final float degrees, final Level level) {
        this.halfAngleDeg = clampHalfAngleDeg(degrees);
        setChanged();
        syncToClient();
        // Push the new half-angle to the linked computer
        if (!level.isClientSide && offsetToComputer != null) {
            BlockPos ccPos = worldPosition.offset(offsetToComputer);
            if (level.getBlockEntity(ccPos) instanceof FlightControlComputerBlockEntity cc) {
                cc.updateThrusterHalfAngle(worldPosition, this.halfAngleDeg);
            }
        } else if (!level.isClientSide) {
            updateDirectRedstoneForce(true);
        }
    }

    /**
     * A length of 0 also turns the flame effect off.
     */
    public void setFlameLengthMultiplier(final float multiplier) {
        this.flameLengthMultiplier = clampFlameLengthMultiplier(multiplier);
        this.flameEffect = this.flameLengthMultiplier > 0.0f;
        setChanged();
        syncToClient();
    }

    /**
     * Non-finite input falls back to 1, and anything else is clamped to 0..3.
     */
    public static float clampFlameLengthMultiplier(final float multiplier) {
        if (!Float.isFinite(multiplier)) return 1.0f;
        return Math.max(0.0f, Math.min(3.0f, multiplier));
    }

    /**
     * Server-side members forward to the controller, so a cluster keeps one volume.
     */
    public void setSoundVolumeScale(final float scale) {
        if (level != null && !level.isClientSide && isClusterMember()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            if (controller != this) {
                controller.setSoundVolumeScale(scale);
                return;
            }
        }
        this.soundVolumeScale = clampSoundVolumeScale(scale);
        setChanged();
        syncToClient();
    }

    /**
     * Non-finite input falls back to 1, and anything else is clamped to 0..5.
     */
    public static float clampSoundVolumeScale(final float scale) {
        if (!Float.isFinite(scale)) return 1.0f;
        return Math.max(0.0f, Math.min(5.0f, scale));
    }

    public void setNozzleRotationSpeedDegPerSec(final int degreesPerSecond) {
        this.nozzleRotationSpeedDegPerSec = clampNozzleRotationSpeedDegPerSec(degreesPerSecond);
        setChanged();
        syncToClient();
    }

    public static int clampNozzleRotationSpeedDegPerSec(final int degreesPerSecond) {
        return Math.max(MIN_NOZZLE_ROT_SPEED_DEG_S, Math.min(MAX_NOZZLE_ROT_SPEED_DEG_S, degreesPerSecond));
    }

    /**
     * Small variants are picked by runtime type. The result affects the half-angle cap, the idle
     * thrust direction, the fan animation and sync timing.
     */
    public boolean supportsSmallIdleNozzleAngles() {
        return this instanceof CreativeSmallSmartVectorThrusterBlockEntity
                || this instanceof SmallSmartVectorThrusterBlockEntity
                || this instanceof SmallSmartVectorIonThrusterBlockEntity;
    }

    public float getClampedHalfAngleDeg() {
        return clampHalfAngleDeg(halfAngleDeg);
    }

    /**
     * NaN and infinities give 0. Example: 55° becomes 40° on a large variant but stays 55° on a
     * small one.
     */
    private float clampHalfAngleDeg(final float degrees) {
        if (!Float.isFinite(degrees)) return 0.0f;
        final float max = supportsSmallIdleNozzleAngles() ? 90.0f : MAX_LARGE_VECTOR_ANGLE_DEG;
        return Math.max(0.0f, Math.min(max, degrees));
    }

    /**
     * Ignored on large variants. On the server it recomputes direct force, since idle angles set
     * the small nozzle's neutral thrust direction.
     */
    public void setSmallIdleNozzleAngles(final float yawDeg, final float pitchDeg) {
        if (!supportsSmallIdleNozzleAngles()) return;
        this.smallIdleYawDeg = clampSmallIdleYawDeg(yawDeg);
        this.smallIdlePitchDeg = clampSmallIdlePitchDeg(pitchDeg);
        setChanged();
        syncToClient();
        if (level != null && !level.isClientSide) {
            updateDirectRedstoneForce(true);
        }
    }

    public static float clampSmallIdleYawDeg(final float yawDeg) {
        return Math.max(MIN_SMALL_IDLE_YAW_DEG, Math.min(MAX_SMALL_IDLE_YAW_DEG, yawDeg));
    }

    public static float clampSmallIdlePitchDeg(final float pitchDeg) {
        return Math.max(MIN_SMALL_IDLE_PITCH_DEG, Math.min(MAX_SMALL_IDLE_PITCH_DEG, pitchDeg));
    }

    /**
     * Missing, non-finite or non-positive ratings and the old default all become the current
     * intrinsic rating.
     */
    private static float migrateSavedMaxThrust(final float savedMaxThrust) {
        if (!Float.isFinite(savedMaxThrust) || savedMaxThrust <= 0.0f) {
            return INTRINSIC_MAX_THRUST_PN;
        }
        if (Math.abs(savedMaxThrust - LEGACY_DEFAULT_MAX_THRUST_PN) <= 0.001f) {
            return INTRINSIC_MAX_THRUST_PN;
        }
        return savedMaxThrust;
    }

    /**
     * On the server, any clustered block routes to the controller, which writes the same limit to
     * all members. On a client only this block changes.
     */
    public void setThrustLimitMultiplier(final float multiplier, final Level level) {
        final float clamped = clampThrustLimitMultiplier(multiplier);
        if (!level.isClientSide && isClustered()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            controller.setClusterThrustLimitMultiplier(clamped, level);
            return;
        }

        applySingleThrustLimitMultiplier(clamped);
        if (!level.isClientSide && offsetToComputer != null) {
            updateEffectiveMaxThrust();
        } else if (!level.isClientSide) {
            updateDirectRedstoneForce(true);
        }
    }

    private static float clampThrustLimitMultiplier(final float multiplier) {
        return Math.max(0.0f, Math.min(1.0f, multiplier));
    }

    private void applySingleThrustLimitMultiplier(final float multiplier) {
        this.thrustLimitMultiplier = clampThrustLimitMultiplier(multiplier);
        setChanged();
        syncToClient();
    }

    /**
     * Non-controllers forward to their controller when it exists. The controller then updates all
     * members before refreshing its own rating or force.
     */
    private void setClusterThrustLimitMultiplier(final float multiplier, final Level level) {
        final float clamped = clampThrustLimitMultiplier(multiplier);
        if (!isClusterController()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            if (controller != this) {
                controller.setClusterThrustLimitMultiplier(clamped, level);
                return;
            }
        }
        for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
            member.applySingleThrustLimitMultiplier(clamped);
        }
        if (!level.isClientSide && offsetToComputer != null) {
            updateEffectiveMaxThrust();
        } else if (!level.isClientSide) {
            updateDirectRedstoneForce(true);
        }
    }
    
    // ── Server tick ──────────────────────────────────────────────────────────────

    public void serverTick() {
        // Order matters: the cluster is refreshed before fuel pulling and sharing so they see
        // current membership. Members then only mirror the controller's fuel flag and return,
        // leaving force and fuel burn to the controller.
        if (level == null || level.isClientSide) return;

        // Once per second, maintain the extension blocks
        if (level.getGameTime() % 20L == 0) {
            SmartVectorThrusterBlock.maintainExtensions(level, worldPosition, getBlockState());
        }

        refreshClusterPeriodically();

        // Members never pull from a linked tank; the controller or single block does.
        if (!isClusterMember() && offsetToLinkedTank != null) {
            PlatformHooks.tickSmartVectorThrusterFluidPuller(this);
        }
        shareFuelWithAdjacentThrusters();

        if (isClusterMember()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            final boolean memberHasFluid = controller != this
                    ? controller.hasClusterFuel()
                    : fluidAmountMb > 0;
            if (memberHasFluid != hasFluid) {
                hasFluid = memberHasFluid;
                setChanged();
                syncToClient();
            }
            return;
        }

        // Refreshes the direct force without forcing a sync; the call exits at once when a
        // computer or mount controls the force.
        updateDirectRedstoneForce();

        // The burn ratio is the allocated force over the intrinsic reference, capped at 1.
        // Example: a single block at 3000 force burns at 3000 / 6000 = 0.5 of its full rate.
        double[] f = allocatedForce;
        float thrustRatio = 0.0f;
        final boolean hasFuelForThrust = isClusterController() ? hasClusterFuel() : hasFluid;
        if (f != null && active && hasNozzleForThrust() && hasFuelForThrust) {
            double mag = Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
            float intrinsicMax = Math.max(1.0E-6f, getFuelConsumptionReferenceMaxThrust());
            thrustRatio = (float) Math.min(1.0, mag / intrinsicMax);
        }

        // 1200 ticks per minute at 20 ticks per second. Example: 600 mB per minute is 0.5 mB per
        // tick at full thrust.
        final float mbPerTickAtFullThrust = getFuelConsumptionMbPerMinuteAtFullThrust() / 1200.0f;
        if (thrustRatio > 0.0f) {
            fluidConsumeAccumulator += thrustRatio * mbPerTickAtFullThrust;
            // Only whole mB leave the tank; the fraction stays in the accumulator for later ticks.
            if (fluidConsumeAccumulator >= 1.0f) {
                int toConsume = (int) fluidConsumeAccumulator;
                fluidConsumeAccumulator -= toConsume;
                if (isClusterController()) {
                    consumeClusterFuel(toConsume);
                } else {
                    fluidAmountMb = Math.max(0, fluidAmountMb - toConsume);
                    if (fluidAmountMb == 0) {
                        storedFluidId = null;
                        fluidConsumeAccumulator = 0.0f;
                    }
                }
            }
        }

        // When fuel appears or runs out the flag flips, and the force is recomputed so direct
        // thrust starts or stops with it.
        final boolean newHasFluid = isClusterController() ? hasClusterFuel() : fluidAmountMb > 0;
        if (newHasFluid != hasFluid) {
            hasFluid = newHasFluid;
            setChanged();
            syncToClient();
            updateDirectRedstoneForce(true);
        } else if (thrustRatio > 0.0f && level.getGameTime() % 20L == 0) {
            setChanged();
        }
        if (isClusterController()) {
            syncClusterFuelState();
        }
    }

    /**
     * Applies force only under the same gates as updateDirectRedstoneForce plus the thrust
     * condition, so forces set while a computer is linked are not applied here. The impulse is
     * force × timeStep, applied at the block centre plus the rotated thrust offset. Any Throwable
     * from the physics call is caught and ignored, skipping that step.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Only direct redstone control applies force here.
        if (!allowsDirectRedstoneControl()) return;
        if (isClusterMember()) return;
        if (!shouldProduceDirectRedstoneThrust()) return;
        if (timeStep <= 0.0) return;

        double[] f = allocatedForce;
        if (f == null) return;

        double mag = Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
        if (mag <= 1.0e-9) return;

        float[] rotatedOffset = getBodyThrustCenterOffset();
        Vector3d point = new Vector3d(
                worldPosition.getX() + 0.5 + rotatedOffset[0],
                worldPosition.getY() + 0.5 + rotatedOffset[1],
                worldPosition.getZ() + 0.5 + rotatedOffset[2]);

        Vector3d impulse = new Vector3d(
                f[0] * timeStep,
                f[1] * timeStep,
                f[2] * timeStep);

        try {
            FlightPhysicsController.applyPointForce(subLevel, handle, point, impulse, "PROPULSION");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same checks as fillFluid but changes nothing. Members forward to their controller, and a
     * member whose controller cannot be found accepts nothing.
     */
    public int fillFluidSimulate(final String fluidId, final int amount) {
        if (isClusterMember()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            return controller == this ? 0 : controller.fillFluidSimulate(fluidId, amount);
        }
        if (!SmartVectorThrusterFuels.isValidFuel(fluidId)) return 0;

        if (amount <= 0) {
            return 0;
        }

        final String currentFluidId = getStoredFluidIdForDisplay();
        if (currentFluidId != null && !currentFluidId.equals(fluidId)) {
            return 0;
        }

        final int space = getFuelCapacityMbForDisplay() - getFuelAmountMbForDisplay();
        return Math.min(space, amount);
    }

    /**
     * Rejects invalid fuels, non-positive amounts and a second fluid type. Accepted fuel all goes
     * into this entity's own field, while the limit is the cluster-wide free space. A controller's
     * own fluidAmountMb can therefore exceed FLUID_CAPACITY_MB, up to 12000.
     */
    public int fillFluid(final String fluidId, final int amount) {
        if (isClusterMember()) {
            final SmartVectorThrusterBlockEntity controller = getClusterControllerOrSelf();
            return controller == this ? 0 : controller.fillFluid(fluidId, amount);
        }
        if (!SmartVectorThrusterFuels.isValidFuel(fluidId)) return 0;

        if (amount <= 0) {
            return 0;
        }

        final String currentFluidId = getStoredFluidIdForDisplay();
        if (currentFluidId != null && !currentFluidId.equals(fluidId)) {
            return 0;
        }

        final int space = getFuelCapacityMbForDisplay() - getFuelAmountMbForDisplay();
        final int toFill = Math.min(space, amount);
        if (toFill <= 0) {
            return 0;
        }

        fluidAmountMb += toFill;
        storedFluidId = fluidId;
        if (isClusterController()) {
            syncClusterFuelState();
        } else {
            hasFluid = true;
        }
        setChanged();
        syncToClient();
        return toFill;
    }

    /**
     * Sharing is staggered by position, phase = position mod 5, so neighbouring owners do not all
     * share on the same tick. Each neighbour of any member is resolved to its tank owner and
     * balanced at most once per round.
     */
    private void shareFuelWithAdjacentThrusters() {
        if (!canShareFluidFuel() || isClusterMember()) return;
        if (level == null || level.isClientSide) return;

        long gameTime = level.getGameTime();
        long phase = Math.floorMod(worldPosition.asLong(), FUEL_SHARE_INTERVAL_TICKS);
        if ((gameTime + phase) % FUEL_SHARE_INTERVAL_TICKS != 0L) return;

        Set<BlockPos> visitedOwners = new HashSet<>();
        for (BlockPos contactPos : getFuelSharingContactPositions()) {
            for (Direction direction : Direction.values()) {
                BlockEntity be = level.getBlockEntity(contactPos.relative(direction));
                if (!(be instanceof SmartVectorThrusterBlockEntity other)) continue;

                final SmartVectorThrusterBlockEntity otherOwner = other.getFuelTankOwner();
                if (otherOwner == this || !otherOwner.canShareFluidFuel()) continue;

                final BlockPos otherOwnerPos = otherOwner.getBlockPos();
                // Only the owner with the lower packed position handles a pair, so each pair is
                // balanced once per round and not twice in opposite directions.
                if (!shouldHandleSharingPair(worldPosition, otherOwnerPos)) continue;
                if (!visitedOwners.add(otherOwnerPos)) continue;

                balanceFuelWith(otherOwner);
            }
        }
    }

    /**
     * Compares packed positions; any fixed order would do, as long as both sides use the same one.
     */
    private static boolean shouldHandleSharingPair(final BlockPos selfOwnerPos, final BlockPos otherOwnerPos) {
        return selfOwnerPos.asLong() < otherOwnerPos.asLong();
    }

    private boolean canShareFluidFuel() {
        return showFuelTooltip();
    }

    private List<BlockPos> getFuelSharingContactPositions() {
        if (!isClusterController()) return List.of(worldPosition);
        final List<SmartVectorThrusterBlockEntity> members = getClusterMembers();
        final List<BlockPos> positions = new ArrayList<>(members.size());
        for (SmartVectorThrusterBlockEntity member : members) {
            positions.add(member.getBlockPos());
        }
        return positions.isEmpty() ? List.of(worldPosition) : positions;
    }

    /**
     * True when two tanks in this owner hold different fluids, in which case sharing is skipped.
     */
    private boolean hasMultipleStoredFluidTypesForSharing() {
        String foundFluidId = null;
        final List<SmartVectorThrusterBlockEntity> tanks = isClusterController()
                ? getClusterMembers()
                : List.of(this);
        for (SmartVectorThrusterBlockEntity tank : tanks) {
            if (tank.fluidAmountMb <= 0 || tank.storedFluidId == null) continue;
            if (foundFluidId == null) {
                foundFluidId = tank.storedFluidId;
            } else if (!foundFluidId.equals(tank.storedFluidId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves fuel so both owners approach the same fill ratio: transfer = |a·Cb − b·Ca| / (Ca +
     * Cb). Example: 3000 of 3000 against 0 of 3000 gives 9,000,000 / 6000 = 1500, which
     * transferSharedFuelTo then caps at 640.
     */
    private void balanceFuelWith(final SmartVectorThrusterBlockEntity otherOwner) {
        if (otherOwner == null || otherOwner.level != this.level) return;
        if (this.hasMultipleStoredFluidTypesForSharing() || otherOwner.hasMultipleStoredFluidTypesForSharing()) return;

        String thisFuel = getStoredFluidIdForDisplay();
        String otherFuel = otherOwner.getStoredFluidIdForDisplay();
        if (thisFuel == null && otherFuel == null) return;
        if (thisFuel != null && otherFuel != null && !thisFuel.equals(otherFuel)) return;

        final String fluidId = thisFuel != null ? thisFuel : otherFuel;
        if (fluidId == null || !SmartVectorThrusterFuels.isValidFuel(fluidId)) return;

        final int thisAmount = Math.max(0, getFuelAmountMbForDisplay());
        final int otherAmount = Math.max(0, otherOwner.getFuelAmountMbForDisplay());
        final int thisCapacity = Math.max(1, getFuelCapacityMbForDisplay());
        final int otherCapacity = Math.max(1, otherOwner.getFuelCapacityMbForDisplay());

        final long ratioDeltaNumerator = ((long) thisAmount * otherCapacity) - ((long) otherAmount * thisCapacity);
        final long absDelta = Math.abs(ratioDeltaNumerator);
        final long denominator = ((long) thisCapacity) + otherCapacity;
        final int idealTransfer = (int) (absDelta / denominator);
        if (idealTransfer <= 0) return;

        if (ratioDeltaNumerator > 0L) {
            this.transferSharedFuelTo(otherOwner, fluidId, idealTransfer);
        } else {
            otherOwner.transferSharedFuelTo(this, fluidId, idealTransfer);
        }
    }

    /**
     * Caps the amount at 640 mB, at the receiver's free space and at this owner's stock. Whatever
     * the receiver refuses is filled back into this owner.
     */
    private int transferSharedFuelTo(final SmartVectorThrusterBlockEntity receiver,
                                      final String fluidId,
                                      final int idealAmount) {
        final int receiverSpace = receiver.getFuelCapacityMbForDisplay() - receiver.getFuelAmountMbForDisplay();
        int amount = Math.min(FUEL_SHARE_MAX_TRANSFER_MB, idealAmount);
        amount = Math.min(amount, receiverSpace);
        amount = Math.min(amount, this.getFuelAmountMbForDisplay());
        if (amount <= 0) return 0;

        final int drained = this.drainFuelForSharing(fluidId, amount);
        if (drained <= 0) return 0;

        final int accepted = receiver.fillFluid(fluidId, drained);
        if (accepted < drained) {
            this.fillFluid(fluidId, drained - accepted);
        }
        return accepted;
    }

    /**
     * A controller drains members in slot order and only those holding the given fluid; a member
     * that empties loses its fluid id and accumulator. A single block drains only when its fluid
     * matches.
     */
    private int drainFuelForSharing(final String fluidId, final int amount) {
        if (amount <= 0 || fluidId == null) return 0;
        if (isClusterController()) {
            int remaining = amount;
            int drained = 0;
            for (SmartVectorThrusterBlockEntity member : getClusterMembers()) {
                if (remaining <= 0) break;
                if (!fluidId.equals(member.storedFluidId) || member.fluidAmountMb <= 0) continue;
                final int taken = Math.min(member.fluidAmountMb, remaining);
                member.fluidAmountMb -= taken;
                remaining -= taken;
                drained += taken;
                if (member.fluidAmountMb <= 0) {
                    member.fluidAmountMb = 0;
                    member.storedFluidId = null;
                    member.fluidConsumeAccumulator = 0.0f;
                }
                member.hasFluid = member.fluidAmountMb > 0;
                member.setChanged();
                member.syncToClient();
            }
            if (drained > 0) {
                syncClusterFuelState();
            }
            return drained;
        }

        if (!fluidId.equals(storedFluidId) || fluidAmountMb <= 0) return 0;
        final int drained = Math.min(fluidAmountMb, amount);
        fluidAmountMb -= drained;
        if (fluidAmountMb <= 0) {
            fluidAmountMb = 0;
            storedFluidId = null;
            fluidConsumeAccumulator = 0.0f;
        }
        hasFluid = fluidAmountMb > 0;
        setChanged();
        syncToClient();
        return drained;
    }

    /**
     * Subclasses returning false also opt out of fuel sharing, since canShareFluidFuel uses this
     * result.
     */
    protected boolean showFuelTooltip() { return true; }

    // ── MenuProvider ─────────────────────────────────────────────────────────────

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.create_flight_control.smart_vector_thruster.title");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu receives this entity directly, so the screen works on it and not on a copy.
        return new SmartVectorThrusterMenu(containerId, inventory, this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }

    /**
     * On the server it first dissolves any cluster, then drops the mount, computer and tank links.
     */
    public void handleBlockRemoved() {
        if (level != null && !level.isClientSide) {
            if (isClustered()) {
                dissolveClusterAt(getClusterControllerPosOrSelf(), worldPosition);
            }
            removeLinkedSwivelMountEntry();
            removeLinkedComputerEntry();
            clearLinkedTank();
        }
    }

    // ── NBT serialization ────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes the legacy proxy keys alongside proxyLinks' own data. allocatedForce and the
        // exhaust target are not saved, only sent to clients.
        super.saveAdditional(tag, registries);

        tag.putBoolean("active", active);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("msSigHigh", masterSwitchSignalHigh);
        tag.putBoolean("rsThrust", redstoneThrustOverride);
        tag.putInt("rsStrength", redstoneStrength);
        tag.putInt("rsLeft", redstoneThrustLeftStrength);
        tag.putInt("rsRight", redstoneThrustRightStrength);
        tag.putInt("rsUp", redstoneThrustUpStrength);
        tag.putInt("rsDown", redstoneThrustDownStrength);

        // Proxy 1
        tag.putBoolean("hasLP1", hasLinkedProxy1);
        tag.putInt("lp1Idx", proxy1LinkIndex);
        if (linkedProxy1Pos != null) {
            tag.putInt("lp1x", linkedProxy1Pos.getX());
            tag.putInt("lp1y", linkedProxy1Pos.getY());
            tag.putInt("lp1z", linkedProxy1Pos.getZ());
        }

        // Proxy 2
        tag.putBoolean("hasLP2", hasLinkedProxy2);
        tag.putInt("lp2Idx", proxy2LinkIndex);
        if (linkedProxy2Pos != null) {
            tag.putInt("lp2x", linkedProxy2Pos.getX());
            tag.putInt("lp2y", linkedProxy2Pos.getY());
            tag.putInt("lp2z", linkedProxy2Pos.getZ());
        }

        proxyLinks.save(tag);

        // The flame flag is written as derived from the length, so the two cannot disagree on
        // load.
        tag.putBoolean("flameEffect", flameLengthMultiplier > 0.0f);
        tag.putBoolean("hasNozzle", hasNozzle);
        tag.putInt("flameMode", flameMode);
        tag.putInt("flameColor", flameColor);
        tag.putFloat("maxThrust", maxThrust);
        tag.putFloat("halfAngleDeg", halfAngleDeg);
        tag.putFloat("flameLenMult", flameLengthMultiplier);
        tag.putFloat("soundVolScale", soundVolumeScale);
        tag.putInt("nozzleRotDegS", nozzleRotationSpeedDegPerSec);
        tag.putFloat("smallIdleYawDeg", smallIdleYawDeg);
        tag.putFloat("smallIdlePitchDeg", smallIdlePitchDeg);
        tag.putFloat("thrustLimMult", thrustLimitMultiplier);
        tag.putFloat("tcx", thrustCenterOffset[0]);
        tag.putFloat("tcy", thrustCenterOffset[1]);
        tag.putFloat("tcz", thrustCenterOffset[2]);

        if (clusterControllerOffset != null) {
            tag.putInt("clusterControllerOffsetX", clusterControllerOffset.getX());
            tag.putInt("clusterControllerOffsetY", clusterControllerOffset.getY());
            tag.putInt("clusterControllerOffsetZ", clusterControllerOffset.getZ());
            tag.putInt("clusterLocalX", clusterLocalX);
            tag.putInt("clusterLocalY", clusterLocalY);
        }

        if (offsetToComputer != null) {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        if (offsetToSwivelMount != null) {
            tag.putInt("osmx", offsetToSwivelMount.getX());
            tag.putInt("osmy", offsetToSwivelMount.getY());
            tag.putInt("osmz", offsetToSwivelMount.getZ());
        }
        if (offsetToLinkedTank != null) {
            tag.putInt("oltx", offsetToLinkedTank.getX());
            tag.putInt("olty", offsetToLinkedTank.getY());
            tag.putInt("oltz", offsetToLinkedTank.getZ());
        }
        tag.putInt("smi", linkedSwivelMountIndexCache);
        tag.putBoolean("sma", linkedSwivelMountAssembledCache);
        if (Double.isFinite(linkedSwivelMountArmX)
                && Double.isFinite(linkedSwivelMountArmY)
                && Double.isFinite(linkedSwivelMountArmZ)) {
            tag.putDouble("smarx", linkedSwivelMountArmX);
            tag.putDouble("smary", linkedSwivelMountArmY);
            tag.putDouble("smarz", linkedSwivelMountArmZ);
        }

        tag.putInt("fluidAmountMb", fluidAmountMb);
        if (storedFluidId != null) {
            tag.putString("storedFluidId", storedFluidId);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Reset before loading because it is never saved; a reloaded mount link starts with
        // redstone disabled.
        this.linkedSwivelMountAllowsRedstone = false;
        super.loadAdditional(tag, registries);

        if (tag.contains("active")) {
            active = tag.getBoolean("active");
        }
        if (tag.contains("defaultEnabled")) {
            defaultEnabled = tag.getBoolean("defaultEnabled");
        }
        if (tag.contains("msSigHigh")) {
            masterSwitchSignalHigh = tag.getBoolean("msSigHigh");
        }
        if (tag.contains("rsThrust")) {
            redstoneThrustOverride = tag.getBoolean("rsThrust");
        }
        if (tag.contains("rsStrength")) {
            redstoneStrength = tag.getInt("rsStrength");
        }
        if (tag.contains("rsLeft")) {
            redstoneThrustLeftStrength = tag.getInt("rsLeft");
        }
        if (tag.contains("rsRight")) {
            redstoneThrustRightStrength = tag.getInt("rsRight");
        }
        if (tag.contains("rsUp")) {
            redstoneThrustUpStrength = tag.getInt("rsUp");
        }
        if (tag.contains("rsDown")) {
            redstoneThrustDownStrength = tag.getInt("rsDown");
        }

        // New save format
        if (tag.contains("hasLP1")) {
            hasLinkedProxy1 = tag.getBoolean("hasLP1");
            proxy1LinkIndex = tag.getInt("lp1Idx");
            linkedProxy1Pos = tag.contains("lp1x")
                    ? new BlockPos(tag.getInt("lp1x"), tag.getInt("lp1y"), tag.getInt("lp1z"))
                    : null;
        } else if (tag.contains("hasLinkedProxy")) {
            // Old save format: treat as proxy 1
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

        // Load proxy claimed actions
        if (tag.contains("proxyClaimed")) {
            proxyClaimedActions.clear();
            ListTag list = tag.getList("proxyClaimed", 8);
            for (int i = 0; i < list.size(); i++) {
                proxyClaimedActions.add(list.getString(i));
            }
        }

        // The legacy mirrors and the claim union are rebuilt from proxyLinks after it loads.
        proxyLinks.load(tag);
        syncLegacyProxyFieldsFromLinks();
        proxyClaimedActions.clear();
        proxyClaimedActions.addAll(proxyLinks.getClaimedActions());

        // A missing key means flames on. A saved false forces the length to 0 after the length
        // itself is read.
        boolean savedFlameEffect = !tag.contains("flameEffect") || tag.getBoolean("flameEffect");
        flameEffect = savedFlameEffect;
        if (tag.contains("hasNozzle")) {
            hasNozzle = tag.getBoolean("hasNozzle");
        }
        if (tag.contains("flameMode")) {
            flameMode = tag.getInt("flameMode");
        }
        if (tag.contains("flameColor")) {
            flameColor = tag.getInt("flameColor");
        }
        if (tag.contains("maxThrust")) {
            maxThrust = migrateSavedMaxThrust(tag.getFloat("maxThrust"));
        }
        if (tag.contains("halfAngleDeg")) {
            halfAngleDeg = clampHalfAngleDeg(tag.getFloat("halfAngleDeg"));
        }
        if (tag.contains("flameLenMult")) {
            flameLengthMultiplier = clampFlameLengthMultiplier(tag.getFloat("flameLenMult"));
        }
        if (!savedFlameEffect) {
            flameLengthMultiplier = 0.0f;
        }
        flameEffect = flameLengthMultiplier > 0.0f;
        if (tag.contains("soundVolScale")) {
            soundVolumeScale = clampSoundVolumeScale(tag.getFloat("soundVolScale"));
        }
        if (tag.contains("nozzleRotDegS")) {
            nozzleRotationSpeedDegPerSec = clampNozzleRotationSpeedDegPerSec(tag.getInt("nozzleRotDegS"));
        }
        if (tag.contains("smallIdleYawDeg")) {
            smallIdleYawDeg = clampSmallIdleYawDeg(tag.getFloat("smallIdleYawDeg"));
        }
        if (tag.contains("smallIdlePitchDeg")) {
            smallIdlePitchDeg = clampSmallIdlePitchDeg(tag.getFloat("smallIdlePitchDeg"));
        }
        if (tag.contains("thrustLimMult")) {
            thrustLimitMultiplier = Math.max(0.0f, Math.min(1.0f, tag.getFloat("thrustLimMult")));
        }
        if (tag.contains("tcx")) {
            thrustCenterOffset = new float[]{
                    tag.getFloat("tcx"), tag.getFloat("tcy"), tag.getFloat("tcz")
            };
        }

        // A missing key clears cluster state. getUpdateTag never writes it, so a client-side load
        // always leaves it null.
        if (tag.contains("clusterControllerOffsetX")) {
            clusterControllerOffset = new BlockPos(
                    tag.getInt("clusterControllerOffsetX"),
                    tag.getInt("clusterControllerOffsetY"),
                    tag.getInt("clusterControllerOffsetZ"));
            clusterLocalX = tag.getInt("clusterLocalX");
            clusterLocalY = tag.getInt("clusterLocalY");
        } else {
            clusterControllerOffset = null;
            clusterLocalX = 0;
            clusterLocalY = 0;
        }

        // A missing key clears each link, so an update tag without a link removes a link the
        // client still held.
        offsetToComputer = tag.contains("ocx")
                ? new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz"))
                : null;
        offsetToSwivelMount = tag.contains("osmx")
                ? new BlockPos(tag.getInt("osmx"), tag.getInt("osmy"), tag.getInt("osmz"))
                : null;
        offsetToLinkedTank = tag.contains("oltx")
                ? new BlockPos(tag.getInt("oltx"), tag.getInt("olty"), tag.getInt("oltz"))
                : null;
        linkedSwivelMountIndexCache = tag.contains("smi") ? tag.getInt("smi") : 0;
        linkedSwivelMountAssembledCache = tag.contains("sma") && tag.getBoolean("sma");
        if (tag.contains("smarx")) {
            linkedSwivelMountArmX = tag.getDouble("smarx");
            linkedSwivelMountArmY = tag.getDouble("smary");
            linkedSwivelMountArmZ = tag.getDouble("smarz");
        } else {
            clearLinkedSwivelMountArmCache();
        }

        if (tag.contains("fluidAmountMb")) {
            fluidAmountMb = tag.getInt("fluidAmountMb");
        }
        if (tag.contains("storedFluidId")) {
            storedFluidId = tag.getString("storedFluidId");
        } else {
            storedFluidId = null;
        }
        // Derived from the block's own amount; for a cluster controller or member, serverTick
        // later replaces it with the cluster-wide value.
        hasFluid = fluidAmountMb > 0;

        // The force keys appear only in update tags, so a load from disk leaves allocatedForce
        // null.
        if (tag.contains("fX")) {
            allocatedForce = new double[]{ tag.getDouble("fX"), tag.getDouble("fY"), tag.getDouble("fZ") };
        } else {
            allocatedForce = null;
        }
        // Target exhaust direction; a missing key means no steering target.
        if (tag.contains("tedX")) {
            targetExhaustDirection = normalizeDirectionOrNull(new double[]{
                    tag.getDouble("tedX"), tag.getDouble("tedY"), tag.getDouble("tedZ") });
        } else {
            targetExhaustDirection = null;
        }
    }

    /**
     * The client packet carries the tag from getUpdateTag.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Client payload: like the save data, but it adds proxyClaimed, allocatedForce and the exhaust
     * target, and leaves out the cluster offset and slot.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("active", active);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("msSigHigh", masterSwitchSignalHigh);
        tag.putBoolean("rsThrust", redstoneThrustOverride);
        tag.putInt("rsStrength", redstoneStrength);
        tag.putInt("rsLeft", redstoneThrustLeftStrength);
        tag.putInt("rsRight", redstoneThrustRightStrength);
        tag.putInt("rsUp", redstoneThrustUpStrength);
        tag.putInt("rsDown", redstoneThrustDownStrength);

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
        ListTag claimedList = new ListTag();
        for (String s : proxyClaimedActions) {
            claimedList.add(StringTag.valueOf(s));
        }
        tag.put("proxyClaimed", claimedList);
        proxyLinks.save(tag);

        tag.putBoolean("flameEffect", flameLengthMultiplier > 0.0f);
        tag.putBoolean("hasNozzle", hasNozzle);
        tag.putInt("flameMode", flameMode);
        tag.putInt("flameColor", flameColor);
        tag.putFloat("maxThrust", maxThrust);
        tag.putFloat("halfAngleDeg", halfAngleDeg);
        tag.putFloat("flameLenMult", flameLengthMultiplier);
        tag.putFloat("soundVolScale", soundVolumeScale);
        tag.putInt("nozzleRotDegS", nozzleRotationSpeedDegPerSec);
        tag.putFloat("smallIdleYawDeg", smallIdleYawDeg);
        tag.putFloat("smallIdlePitchDeg", smallIdlePitchDeg);
        tag.putFloat("thrustLimMult", thrustLimitMultiplier);
        tag.putFloat("tcx", thrustCenterOffset[0]);
        tag.putFloat("tcy", thrustCenterOffset[1]);
        tag.putFloat("tcz", thrustCenterOffset[2]);
        if (offsetToComputer != null) {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        if (offsetToSwivelMount != null) {
            tag.putInt("osmx", offsetToSwivelMount.getX());
            tag.putInt("osmy", offsetToSwivelMount.getY());
            tag.putInt("osmz", offsetToSwivelMount.getZ());
        }
        if (offsetToLinkedTank != null) {
            tag.putInt("oltx", offsetToLinkedTank.getX());
            tag.putInt("olty", offsetToLinkedTank.getY());
            tag.putInt("oltz", offsetToLinkedTank.getZ());
        }
        tag.putInt("fluidAmountMb", fluidAmountMb);
        tag.putInt("smi", linkedSwivelMountIndexCache);
        tag.putBoolean("sma", linkedSwivelMountAssembledCache);
        if (Double.isFinite(linkedSwivelMountArmX)
                && Double.isFinite(linkedSwivelMountArmY)
                && Double.isFinite(linkedSwivelMountArmZ)) {
            tag.putDouble("smarx", linkedSwivelMountArmX);
            tag.putDouble("smary", linkedSwivelMountArmY);
            tag.putDouble("smarz", linkedSwivelMountArmZ);
        }
        if (storedFluidId != null) {
            tag.putString("storedFluidId", storedFluidId);
        }

        double[] f = allocatedForce;
        if (f != null) {
            tag.putDouble("fX", f[0]);
            tag.putDouble("fY", f[1]);
            tag.putDouble("fZ", f[2]);
        }
        double[] target = targetExhaustDirection;
        if (target != null) {
            tag.putDouble("tedX", target[0]);
            tag.putDouble("tedY", target[1]);
            tag.putDouble("tedZ", target[2]);
        }
        return tag;
    }
}
