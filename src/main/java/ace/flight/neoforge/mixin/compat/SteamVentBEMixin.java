/*
 * Mixes into the steam vent block entity so a flight control computer or swivel mount can drive it
 * as a lift thruster. Once a link offset is stored, the vent's gas output, can-output check and
 * redstone signal updates are intercepted and replaced with values derived from a commanded
 * throttle. The vent's balloon, gas type, efficiency, signal fields and sync methods are reached
 * by reflection and cached in static fields shared by every instance. refreshLiftTelemetry derives
 * max lift, current lift, lift direction and gas-center offset from the balloon, air pressure and
 * gravity; the thruster getters call it, and its cached values are also sent in client packets,
 * logged and shown in the goggle tooltip. Linking, unlinking, removal and non-client loads each
 * reset the control state.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCInstantLiftingGasBalloon;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.compat.AeronauticsLiftCapacityCompat;
import ace.flight.compat.BalloonDiagnostics;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The target is named by string with remapping off, and the class extends BlockEntity so that
 * level, worldPosition, setChanged and isRemoved resolve to the vent's inherited members.
 */
@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity", remap = false)
public abstract class SteamVentBEMixin extends BlockEntity
        implements IFCCThruster, IHaveGoggleInformation {
    /**
     * Used only by cfc$debugLog.
     */
    @Unique
    private static final Logger CFC$LOGGER = LogUtils.getLogger();

    /**
     * Serves two roles: the minimum gap between throttled debug log lines, and the minimum gap
     * between forced balloon-creation retries in cfc$ensureValidBalloon.
     */
    @Unique
    private static final long CFC$DEBUG_LOG_INTERVAL_TICKS = 20L;

    /**
     * Becomes true only after all eight lookups in cfc$initReflection succeed. If any lookup
     * throws, it stays false and the lookup runs again on every later call; handles found before
     * the failure keep their values.
     */
    @Unique
    private static volatile boolean CFC$REFLECTION_READY = false;

    /**
     * Resolved once against the runtime class of whichever instance reaches cfc$initReflection
     * first, then reused for every instance.
     */
    @Unique
    private static volatile Method CFC$GET_BALLOON;
    @Unique
    private static volatile Method CFC$GET_LIFTING_GAS_TYPE;
    @Unique
    private static volatile Method CFC$SEND_DATA;
    @Unique
    private static volatile Method CFC$SIGNAL_SYNC;

    @Unique
    private static volatile Field CFC$SIGNAL_STRENGTH;
    @Unique
    private static volatile Field CFC$RAW_SIGNAL_STRENGTH;
    @Unique
    private static volatile Field CFC$STEAM_AMOUNT_BEHAVIOUR;
    @Unique
    private static volatile Field CFC$EFFICIENCY;
    /**
     * Not filled by cfc$initReflection. cfc$getConfiguredGasOutput sets it lazily from the scroll
     * behaviour's class, and only when that behaviour's getValue does not yield a number.
     */
    @Unique
    private static volatile Field CFC$SCROLL_VALUE;

    /**
     * Offset from this vent to the linked computer or mount. The absolute target is
     * worldPosition.offset(this). Null means unlinked, and every injected hook then returns early
     * so the vent's own logic runs unchanged.
     */
    @Unique
    private volatile BlockPos cfc$offsetToComputer;
    /**
     * Copy of the last allocated force vector; only cfc$getFCCDebugAllocatedForce reads it.
     */
    @Unique
    private volatile double[] cfc$allocatedForce;
    @Unique
    private volatile boolean cfc$controlActive;
    /**
     * Throttle requested by the controller, clamped to 0..1 in setFCCThrottle. It is kept while
     * control is inactive, so the hooks can recompute the effective throttle from it later.
     */
    @Unique
    private volatile float cfc$commandedThrottle;
    /**
     * Native throttle actually applied, recomputed from cfc$commandedThrottle in each gas and
     * signal hook.
     */
    @Unique
    private volatile float cfc$effectiveThrottle;
    /**
     * Visual redstone level, 0..15, derived from the effective throttle by
     * cfc$getSignalForThrottle.
     */
    @Unique
    private volatile int cfc$commandedSignal;

    /**
     * Length of the last allocated force vector, kept for the tooltip, the log and client packets.
     */
    @Unique
    private volatile double cfc$lastAllocatedMagnitude;
    @Unique
    private volatile double cfc$lastMaxLift;
    @Unique
    private volatile double cfc$lastCurrentLift;
    /**
     * Pressure and gravity default to 1.0 because they are multiplicative factors in the lift
     * product, so the default leaves lift unscaled.
     */
    @Unique
    private volatile double cfc$lastPressure = 1.0;
    @Unique
    private volatile double cfc$lastGravityMagnitude = 1.0;
    @Unique
    private volatile double cfc$lastConfiguredGasOutput;
    @Unique
    private volatile double cfc$lastEfficiency;

    /**
     * Offset of the balloon's gas center from this block's center, sent to the controller as the
     * thrust application point.
     */
    @Unique
    private volatile double cfc$lastCenterOffsetX;
    @Unique
    private volatile double cfc$lastCenterOffsetY;
    @Unique
    private volatile double cfc$lastCenterOffsetZ;

    /**
     * Unit lift direction in the structure's body frame. The defaults give straight up, which is
     * also the value restored when no valid balloon exists.
     */
    @Unique
    private volatile double cfc$forceDirX;
    @Unique
    private volatile double cfc$forceDirY = 1.0;
    @Unique
    private volatile double cfc$forceDirZ;
    /**
     * Keeps the last identifier that was not "unknown", so log lines still carry an id when the
     * sub-level lookup fails temporarily.
     */
    @Unique
    private volatile String cfc$lastStructureUuid = "unknown";

    /**
     * Long.MIN_VALUE marks "never logged". It must be checked before subtracting, because gameTime
     * - Long.MIN_VALUE overflows to a negative number.
     */
    @Unique
    private long cfc$lastDebugLogTime = Long.MIN_VALUE;
    /**
     * Uses the same never-tried sentinel as cfc$lastDebugLogTime, for the same overflow reason.
     */
    @Unique
    private long cfc$lastBalloonResolveGameTime = Long.MIN_VALUE;

    protected SteamVentBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared method
     * with this signature, including private ones. It then falls back to getMethod, which also
     * finds public methods inherited from interfaces. Failure rethrows with only the name. Every
     * caller here passes no parameter types.
     */
    @Unique
    private static Method cfc$findDeclaredMethod(Class<?> owner, String name, Class<?>... params)
            throws NoSuchMethodException {
        Class<?> current = owner;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }

        try {
            Method method = owner.getMethod(name, params);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            throw new NoSuchMethodException(name);
        }
    }

    /**
     * Same superclass walk as cfc$findDeclaredMethod, but with no public or interface fallback, so
     * only fields declared somewhere in the class chain are found.
     */
    @Unique
    private static Field cfc$findDeclaredField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }

        throw new NoSuchFieldException(name);
    }

    /**
     * The Throwable catch leaves the ready flag false, so each accessor sees null handles or
     * retries later instead of failing. Concurrent first calls may each run the lookups; each
     * writes the same handles.
     */
    @Unique
    private static void cfc$initReflection(Object instance) {
        if (CFC$REFLECTION_READY) {
            return;
        }

        try {
            Class<?> owner = instance.getClass();
            CFC$GET_BALLOON = cfc$findDeclaredMethod(owner, "getBalloon");
            CFC$GET_LIFTING_GAS_TYPE = cfc$findDeclaredMethod(owner, "getLiftingGasType");
            CFC$SEND_DATA = cfc$findDeclaredMethod(owner, "sendData");
            CFC$SIGNAL_SYNC = cfc$findDeclaredMethod(owner, "signalSync");
            CFC$SIGNAL_STRENGTH = cfc$findDeclaredField(owner, "signalStrength");
            CFC$RAW_SIGNAL_STRENGTH = cfc$findDeclaredField(owner, "rawSignalStrength");
            CFC$STEAM_AMOUNT_BEHAVIOUR = cfc$findDeclaredField(owner, "steamAmountBehaviour");
            CFC$EFFICIENCY = cfc$findDeclaredField(owner, "efficiency");
            CFC$REFLECTION_READY = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks the method up again on every call, without caching. Any failure, including a missing
     * method or an exception thrown inside it, yields null, which cfc$number then turns into the
     * caller's fallback.
     */
    @Unique
    private static Object cfc$invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = cfc$findDeclaredMethod(target.getClass(), methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null and non-numeric values both give the fallback. For example, Integer 3 gives 3.0, and a
     * String gives the fallback.
     */
    @Unique
    private static double cfc$number(Object value, double fallback) {
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    /**
     * Returns null when reflection is not ready, the method is missing, or invoking it throws.
     */
    @Unique
    private Object cfc$getBalloon() {
        cfc$initReflection(this);
        try {
            return CFC$GET_BALLOON == null ? null : CFC$GET_BALLOON.invoke(this);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A balloon counts as valid only if getCapacity returns a positive number. A zero-capacity
     * balloon, or one without that method, is treated like no balloon.
     */
    @Unique
    private boolean cfc$isValidBalloon(Object balloon) {
        return balloon != null && cfc$number(cfc$invokeNoArg(balloon, "getCapacity"), 0.0) > 0.0;
    }

    /**
     * Returns a valid balloon or null. Only on the server and while linked does it try to force
     * creation through tickBalloonLogic, at most once per interval. Example: the first try at tick
     * 100 is allowed because of the sentinel, the next try is allowed at 120, and a call at 110
     * returns null without retrying.
     */
    @Unique
    private Object cfc$ensureValidBalloon() {
        Object balloon = cfc$getBalloon();
        if (cfc$isValidBalloon(balloon)) {
            return balloon;
        }

        if (!(this.level instanceof ServerLevel level) || cfc$offsetToComputer == null) {
            return null;
        }

        // balloon 尚未生成时，按固定间隔主动调用 tickBalloonLogic() 重试创建。
        long gameTime = level.getGameTime();
        if (cfc$lastBalloonResolveGameTime == Long.MIN_VALUE
                || gameTime - cfc$lastBalloonResolveGameTime >= CFC$DEBUG_LOG_INTERVAL_TICKS) {
            cfc$lastBalloonResolveGameTime = gameTime;
            cfc$invokeNoArg(this, "tickBalloonLogic");
            balloon = cfc$getBalloon();
        }

        return cfc$isValidBalloon(balloon) ? balloon : null;
    }

    /**
     * The configured scroll value times efficiency, with each factor floored at zero. For example,
     * 8 × 0.5 gives 4, and a negative setting gives 0. As a side effect it updates
     * cfc$lastEfficiency, which is then read by the tooltip, the log and write.
     */
    @Unique
    private double cfc$getConfiguredGasOutput() {
        cfc$initReflection(this);

        try {
            Object behaviour = CFC$STEAM_AMOUNT_BEHAVIOUR == null ? null : CFC$STEAM_AMOUNT_BEHAVIOUR.get(this);
            if (behaviour == null) {
                return 0.0;
            }

            // NaN is the marker for "getValue missing or not numeric", which triggers the fallback
            // to the raw value field.
            double configuredValue = cfc$number(cfc$invokeNoArg(behaviour, "getValue"), Double.NaN);
            if (Double.isNaN(configuredValue)) {
                if (CFC$SCROLL_VALUE == null) {
                    // If the field lookup throws, the outer catch makes the whole result 0.0.
                    CFC$SCROLL_VALUE = cfc$findDeclaredField(behaviour.getClass(), "value");
                }
                configuredValue = cfc$number(CFC$SCROLL_VALUE.get(behaviour), 0.0);
            }

            cfc$lastEfficiency = cfc$getEfficiency();
            return Math.max(0.0, configuredValue) * Math.max(0.0, cfc$lastEfficiency);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Missing reflection, a non-numeric field or an exception all give 0.0, and negative values
     * are floored to 0.
     */
    @Unique
    private double cfc$getEfficiency() {
        cfc$initReflection(this);

        try {
            return CFC$EFFICIENCY == null ? 0.0 : Math.max(0.0, cfc$number(CFC$EFFICIENCY.get(this), 0.0));
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * A null gas type makes cfc$invokeNoArg return null, so the result falls to 0.0, and the vent
     * then counts as unable to lift.
     */
    @Unique
    private double cfc$getLiftStrength() {
        cfc$initReflection(this);

        try {
            Object gasType = CFC$GET_LIFTING_GAS_TYPE == null ? null : CFC$GET_LIFTING_GAS_TYPE.invoke(this);
            Object liftStrength = cfc$invokeNoArg(gasType, "getLiftStrength");
            return Math.max(0.0, cfc$number(liftStrength, 0.0));
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Falls back to the block's center when the balloon is null or getCenter returns something
     * other than a Vec3. That makes the center offset zero in that case.
     */
    @Unique
    private Vec3 cfc$getGasCenter(Object balloon) {
        Object center = cfc$invokeNoArg(balloon, "getCenter");
        if (center instanceof Vec3 vec3) {
            return vec3;
        }

        return new Vec3(this.worldPosition.getX() + 0.5,
                this.worldPosition.getY() + 0.5,
                this.worldPosition.getZ() + 0.5);
    }

    /**
     * Floored at zero, so a missing or failing getter gives a capacity of 0.
     */
    @Unique
    private double cfc$getBalloonCapacity(Object balloon) {
        return Math.max(0.0, cfc$number(cfc$invokeNoArg(balloon, "getCapacity"), 0.0));
    }

    /**
     * The balloon's native total lift, before pressure and gravity scaling; missing or negative
     * values give 0.
     */
    @Unique
    private double cfc$getCurrentBalloonLiftBase(Object balloon) {
        return Math.max(0.0, cfc$number(cfc$invokeNoArg(balloon, "getTotalLift"), 0.0));
    }

    /**
     * Returns null both when the block is not inside a sub-level and when the lookup throws.
     */
    @Unique
    private Object cfc$getContainingSubLevel() {
        try {
            return AttitudeTargetUtil.getContainingSubLevel(this.level, this.worldPosition, this);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private String cfc$getStructureUuid() {
        String structureUuid = PhysicsStructureIdentity.display(cfc$getContainingSubLevel());
        if (!"unknown".equals(structureUuid)) {
            cfc$lastStructureUuid = structureUuid;
        }
        return cfc$lastStructureUuid;
    }

    /**
     * On failure, returns a copy of the input, so the world-space position is used unprojected.
     */
    @Unique
    private Vector3d cfc$projectOutOfSubLevel(Vector3d position) {
        try {
            return AttitudeTargetUtil.projectOutOfSubLevel(this.level, position);
        } catch (Throwable ignored) {
            return new Vector3d(position);
        }
    }

    /**
     * Finds the physics data class by name on every call and invokes its first public method named
     * getAirPressure that takes two parameters, statically with a null receiver. A missing class,
     * a missing method or a non-numeric result all give 1.0; negative results are floored to 0.
     */
    @Unique
    private double cfc$getAirPressure(Vector3d globalPosition) {
        if (this.level == null) {
            return 1.0;
        }

        try {
            Class<?> owner = Class.forName("dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData");
            for (Method method : owner.getMethods()) {
                if (!method.getName().equals("getAirPressure") || method.getParameterCount() != 2) {
                    continue;
                }

                Object value = method.invoke(null, this.level, globalPosition);
                return Math.max(0.0, cfc$number(value, 1.0));
            }
        } catch (Throwable ignored) {
        }

        return 1.0;
    }

    /**
     * Tries each public method named getGravity. A three-argument form returns either the vector
     * it gives back (copied) or the target it was handed. Two- and one-argument forms return only
     * if the result is a vector; otherwise the loop moves to the next method. With no usable
     * method, it returns standard downward unit gravity.
     */
    @Unique
    private Vector3d cfc$getGravityWorld(Vector3d globalPosition) {
        if (this.level == null) {
            return new Vector3d(0.0, -1.0, 0.0);
        }

        try {
            Class<?> owner = Class.forName("dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData");
            for (Method method : owner.getMethods()) {
                if (!method.getName().equals("getGravity")) {
                    continue;
                }

                if (method.getParameterCount() == 3) {
                    Vector3d target = new Vector3d();
                    Object value = method.invoke(null, this.level, globalPosition, target);
                    if (value instanceof Vector3dc vector) {
                        return new Vector3d(vector);
                    }
                    return target;
                }

                if (method.getParameterCount() == 2) {
                    Object value = method.invoke(null, this.level, globalPosition);
                    if (value instanceof Vector3dc vector) {
                        return new Vector3d(vector);
                    }
                }

                if (method.getParameterCount() == 1) {
                    Object value = method.invoke(null, this.level);
                    if (value instanceof Vector3dc vector) {
                        return new Vector3d(vector);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return new Vector3d(0.0, -1.0, 0.0);
    }

    /**
     * Lift opposes gravity. World gravity at the projected gas center is converted to the body
     * frame when a sub-level exists, then negated and normalized, and its length is recorded.
     * Example: gravity (0, -9.8, 0) with an unrotated body gives magnitude 9.8 and direction (0,
     * 1, 0).
     */
    @Unique
    private Vector3d cfc$getLiftDirectionBody(Vec3 gasCenter) {
        Vector3d globalCenter = cfc$projectOutOfSubLevel(new Vector3d(gasCenter.x, gasCenter.y, gasCenter.z));
        Vector3d gravityWorld = cfc$getGravityWorld(globalCenter);

        try {
            Object subLevel = cfc$getContainingSubLevel();
            if (subLevel != null) {
                // If the conversion throws, gravityWorld keeps its world-frame value and is used
                // as is.
                AttitudeTargetUtil.worldToBody(subLevel, gravityWorld);
            }
        } catch (Throwable ignored) {
        }

        cfc$lastGravityMagnitude = gravityWorld.length();
        // Near-zero gravity would divide by zero, so magnitude 1 and straight up are used instead.
        if (cfc$lastGravityMagnitude <= 1.0E-9) {
            cfc$lastGravityMagnitude = 1.0;
            return new Vector3d(0.0, 1.0, 0.0);
        }

        return gravityWorld.mul(-1.0 / cfc$lastGravityMagnitude);
    }

    /**
     * Recomputes every lift-related cache field and returns max lift. The configured gas output is
     * stored before the validity check, so it stays current even without a balloon. Example:
     * configured output 4, capacity scale 0.5, lift strength 2, pressure 1 and gravity 9.8 give 4
     * × 0.5 × 2 × 1 × 9.8 = 39.2.
     */
    @Unique
    private double cfc$refreshLiftTelemetry() {
        Object balloon = cfc$getBalloon();
        cfc$lastConfiguredGasOutput = cfc$getConfiguredGasOutput();

        // With no valid balloon, every cached value returns to its neutral default, so the tooltip
        // and packets never show stale lift.
        if (!cfc$isValidBalloon(balloon)) {
            cfc$lastMaxLift = 0.0;
            cfc$lastCurrentLift = 0.0;
            cfc$lastPressure = 1.0;
            cfc$lastGravityMagnitude = 1.0;
            cfc$lastCenterOffsetX = 0.0;
            cfc$lastCenterOffsetY = 0.0;
            cfc$lastCenterOffsetZ = 0.0;
            cfc$forceDirX = 0.0;
            cfc$forceDirY = 1.0;
            cfc$forceDirZ = 0.0;
            return 0.0;
        }

        Vec3 center = cfc$getGasCenter(balloon);
        Vector3d globalCenter = cfc$projectOutOfSubLevel(new Vector3d(center.x, center.y, center.z));
        Vector3d liftDirection = cfc$getLiftDirectionBody(center);

        cfc$forceDirX = liftDirection.x;
        cfc$forceDirY = liftDirection.y;
        cfc$forceDirZ = liftDirection.z;
        // Measured from the block center (+0.5), matching the fallback in cfc$getGasCenter, so
        // that fallback yields an offset of exactly zero.
        cfc$lastCenterOffsetX = center.x - (this.worldPosition.getX() + 0.5);
        cfc$lastCenterOffsetY = center.y - (this.worldPosition.getY() + 0.5);
        cfc$lastCenterOffsetZ = center.z - (this.worldPosition.getZ() + 0.5);
        cfc$lastPressure = cfc$getAirPressure(globalCenter);

        // 最大供气量按 balloon 容量与共享需求的比例折算。
        double capacity = cfc$getBalloonCapacity(balloon);
        // Passes this vent as well as the balloon, so the demand is computed across the balloon's
        // sources with this vent included.
        double demand = AeronauticsLiftCapacityCompat.totalDemand(balloon, this);
        double balloonOutput = AeronauticsLiftCapacityCompat.capacityScale(capacity, demand, 1.0);
        double maxGasOutput = cfc$lastConfiguredGasOutput * balloonOutput;
        double liftStrength = cfc$getLiftStrength();
        cfc$lastMaxLift = Math.max(0.0, maxGasOutput * liftStrength * cfc$lastPressure * cfc$lastGravityMagnitude);
        // Current lift uses the balloon's actual total lift rather than this vent's share, so it
        // reports the whole balloon's present output.
        cfc$lastCurrentLift = Math.max(0.0,
                cfc$getCurrentBalloonLiftBase(balloon) * cfc$lastPressure * cfc$lastGravityMagnitude);
        return cfc$lastMaxLift;
    }

    /**
     * Picks the axis direction with the largest dot product. The strict comparison means ties go
     * to the direction that comes first in Direction.values(). A zero vector therefore returns
     * that first direction, because 0 beats the initial -Double.MAX_VALUE. The UP default survives
     * only when every dot product is NaN.
     */
    @Unique
    private Direction cfc$nearestDirection(double x, double y, double z) {
        Direction best = Direction.UP;
        double bestDot = -Double.MAX_VALUE;

        for (Direction direction : Direction.values()) {
            double dot = x * direction.getStepX()
                    + y * direction.getStepY()
                    + z * direction.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }

        return best;
    }

    /**
     * Pushes the vent's state to clients; failures are swallowed.
     */
    @Unique
    private void cfc$sendData() {
        cfc$initReflection(this);

        try {
            if (CFC$SEND_DATA != null) {
                CFC$SEND_DATA.invoke(this);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clamps the signal to 0..15; for example, 20 becomes 15 and -3 becomes 0. signalStrength
     * always receives the value. rawSignalStrength receives it only while unlinked and is forced
     * to 0 while linked. Block-state and sync work runs only on the server.
     */
    @Unique
    private void cfc$setVisualSignal(int targetSignal) {
        targetSignal = Math.max(0, Math.min(15, targetSignal));
        boolean powered = targetSignal > 0;

        cfc$initReflection(this);
        try {
            if (CFC$SIGNAL_STRENGTH != null) {
                CFC$SIGNAL_STRENGTH.setInt(this, targetSignal);
            }
            if (CFC$RAW_SIGNAL_STRENGTH != null) {
                CFC$RAW_SIGNAL_STRENGTH.setInt(this, this.cfc$offsetToComputer == null ? targetSignal : 0);
            }
        } catch (Throwable ignored) {
        }

        if (this.level instanceof ServerLevel level) {
            BlockState state = this.getBlockState();
            // Writes the block state only when POWERED actually changes, using the client-update
            // flag alone.
            if (state.hasProperty(BlockStateProperties.POWERED)
                    && state.getValue(BlockStateProperties.POWERED) != powered) {
                level.setBlock(this.worldPosition,
                        state.setValue(BlockStateProperties.POWERED, powered),
                        Block.UPDATE_CLIENTS);
            }

            this.setChanged();
            cfc$sendData();
        }
    }

    /**
     * Used on unlink. The offset is already null at that point, so cfc$setVisualSignal writes the
     * neighbour signal into the raw field too, and signalSync then runs the vent's own sync.
     */
    @Unique
    private void cfc$restoreNativeRedstoneSignal() {
        if (this.level == null) {
            return;
        }

        int nativeSignal = this.level.getBestNeighborSignal(this.worldPosition);
        cfc$setVisualSignal(nativeSignal);

        try {
            if (CFC$SIGNAL_SYNC != null) {
                CFC$SIGNAL_SYNC.invoke(this);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 when unlinked, control is inactive, the block is removed, there is no valid
     * balloon, or configured gas or lift strength is effectively zero. Otherwise it converts the
     * requested lift fraction into the native throttle for this balloon's capacity and total
     * demand.
     */
    @Unique
    private float cfc$getEffectiveThrottle(float requestedThrottle) {
        if (this.cfc$offsetToComputer == null || !this.cfc$controlActive || this.isRemoved()) {
            return 0.0f;
        }

        Object balloon = cfc$getBalloon();
        if (!cfc$isValidBalloon(balloon)
                || cfc$getConfiguredGasOutput() <= 1.0e-6
                || cfc$getLiftStrength() <= 1.0e-9) {
            return 0.0f;
        }

        double capacity = cfc$getBalloonCapacity(balloon);
        double totalDemand = AeronauticsLiftCapacityCompat.totalDemand(balloon, this);
        double nativeThrottle = AeronauticsLiftCapacityCompat.nativeThrottleForLiftFraction(
                capacity, totalDemand, requestedThrottle);
        return (float) nativeThrottle;
    }

    /**
     * Any non-zero throttle shows at least signal 1, so an active vent never looks unpowered.
     * Examples: 0.02 rounds 0.3 to 0, which is raised to 1; 0.5 rounds 7.5 to 8; 1.0 gives 15.
     */
    @Unique
    private int cfc$getSignalForThrottle(float throttle) {
        if (throttle <= 1.0e-6f) {
            return 0;
        }
        return Math.max(1, Math.min(15, Math.round(throttle * 15.0f)));
    }

    /**
     * Logs only when diagnostics are enabled, on the server, and while linked. Non-immediate calls
     * are throttled to one line per interval. Telemetry is refreshed first so the line holds
     * current values. A NaN effectiveGasOutput means "derive it from the configured output ×
     * effective throttle"; every caller here passes NaN.
     */
    @Unique
    private void cfc$debugLog(String event, double effectiveGasOutput, boolean immediate) {
        if (!BalloonDiagnostics.isEnabled()) {
            return;
        }
        if (!(this.level instanceof ServerLevel level) || this.cfc$offsetToComputer == null) {
            return;
        }

        long gameTime = level.getGameTime();
        if (!immediate
                && this.cfc$lastDebugLogTime != Long.MIN_VALUE
                && gameTime - this.cfc$lastDebugLogTime < CFC$DEBUG_LOG_INTERVAL_TICKS) {
            return;
        }

        this.cfc$lastDebugLogTime = gameTime;
        cfc$refreshLiftTelemetry();
        Object balloon = cfc$getBalloon();
        BlockPos computerPos = this.worldPosition.offset(this.cfc$offsetToComputer);
        double configuredGasOutput = cfc$getConfiguredGasOutput();
        double gasOutput = Double.isFinite(effectiveGasOutput)
                ? effectiveGasOutput
                : configuredGasOutput * this.cfc$effectiveThrottle;
        // -1 is the marker for "balloon missing or getter absent" in the logged volume and
        // capacity fields.
        double balloonCapacity = cfc$number(cfc$invokeNoArg(balloon, "getCapacity"), -1.0);
        double nativeTotalLift = cfc$number(cfc$invokeNoArg(balloon, "getTotalLift"), -1.0);
        double filledVolume = cfc$number(cfc$invokeNoArg(balloon, "getTotalFilledVolume"), -1.0);
        double targetVolume = cfc$number(cfc$invokeNoArg(balloon, "getTotalTargetVolume"), -1.0);
        double volumeChange = cfc$number(cfc$invokeNoArg(balloon, "getTotalVolumeChange"), -1.0);
        double totalDemand = cfc$isValidBalloon(balloon)
                ? AeronauticsLiftCapacityCompat.totalDemand(balloon, this)
                : 0.0;
        double balloonOutput = AeronauticsLiftCapacityCompat.capacityScale(Math.max(0.0, balloonCapacity),
                totalDemand, 1.0);
        // The balloon's identity hash in hex lets log lines from vents feeding the same balloon be
        // matched up.
        String balloonId = balloon == null ? "none" : Integer.toHexString(System.identityHashCode(balloon));
        String structureUuid = cfc$getStructureUuid();

        CFC$LOGGER.info("[BalloonSource] type=steam structureUuid={} event={} source={} computer={} group={} valid={} controlActive={} commandedThrottle={} effectiveThrottle={} signal={} configuredGas={} effectiveGas={} efficiency={} allocatedLift={} currentLift={} maxLift={} pressure={} gravity={} capacity={} sharedGasDemand={} capacityScale={} nativeTotalLift={} filledVolume={} targetVolume={} volumeChange={} forceDir=({},{},{}) center=({},{},{})",
                structureUuid,
                event,
                this.worldPosition,
                computerPos,
                balloonId,
                cfc$isValidBalloon(balloon),
                this.cfc$controlActive,
                this.cfc$commandedThrottle,
                this.cfc$effectiveThrottle,
                this.cfc$commandedSignal,
                configuredGasOutput,
                gasOutput,
                this.cfc$lastEfficiency,
                this.cfc$lastAllocatedMagnitude,
                this.cfc$lastCurrentLift,
                this.cfc$lastMaxLift,
                this.cfc$lastPressure,
                this.cfc$lastGravityMagnitude,
                balloonCapacity,
                totalDemand,
                balloonOutput,
                nativeTotalLift,
                filledVolume,
                targetVolume,
                volumeChange,
                this.cfc$forceDirX,
                this.cfc$forceDirY,
                this.cfc$forceDirZ,
                this.cfc$lastCenterOffsetX,
                this.cfc$lastCenterOffsetY,
                this.cfc$lastCenterOffsetZ);
    }

    /**
     * Stores the offset from thruster to computer. Example: thruster (10,64,10) and computer
     * (12,65,8) give (2,1,-2). Control starts inactive at zero throttle until the controller
     * enables it.
     */
    @Override
    public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        this.cfc$offsetToComputer = computerPos.subtract(thrusterPos);
        this.cfc$allocatedForce = null;
        this.cfc$controlActive = false;
        this.cfc$commandedThrottle = 0.0f;
        this.cfc$effectiveThrottle = 0.0f;
        this.cfc$commandedSignal = 0;
        cfc$refreshLiftTelemetry();
        cfc$setVisualSignal(0);
        cfc$debugLog("linked", Double.NaN, true);
    }

    /**
     * Logs before clearing the offset, because cfc$debugLog returns early once the offset is null.
     */
    @Override
    public void clearFCCLinked() {
        cfc$debugLog("unlinked", Double.NaN, true);
        this.cfc$offsetToComputer = null;
        this.cfc$allocatedForce = null;
        this.cfc$controlActive = false;
        this.cfc$commandedThrottle = 0.0f;
        this.cfc$effectiveThrottle = 0.0f;
        this.cfc$commandedSignal = 0;
        // Must come after the offset is cleared, so cfc$setVisualSignal also restores the raw
        // signal field.
        cfc$restoreNativeRedstoneSignal();
        this.setChanged();
    }

    @Override
    public boolean isFCCLinked() {
        return this.cfc$offsetToComputer != null;
    }

    @Override
    public boolean isFCCLinkConfigurationValid() {
        return this.cfc$offsetToComputer != null && !this.isRemoved();
    }

    /**
     * The nozzle points opposite to lift. For example, lift straight up gives a DOWN nozzle.
     */
    @Override
    public Direction getFCCNozzleDir() {
        cfc$refreshLiftTelemetry();
        return cfc$nearestDirection(-this.cfc$forceDirX, -this.cfc$forceDirY, -this.cfc$forceDirZ);
    }

    @Override
    public double[] getFCCForceDirection() {
        cfc$refreshLiftTelemetry();
        return new double[]{this.cfc$forceDirX, this.cfc$forceDirY, this.cfc$forceDirZ};
    }

    /**
     * Tries to bring a missing balloon into existence before measuring, so a newly linked vent can
     * report non-zero thrust.
     */
    @Override
    public float getFCCMaxThrust() {
        cfc$ensureValidBalloon();
        return (float) cfc$refreshLiftTelemetry();
    }

    /**
     * Lift acts along a single direction with no spread cone.
     */
    @Override
    public float getFCCHalfAngleDeg() {
        return 0.0f;
    }

    @Override
    public float[] getFCCThrustCenterOffset() {
        cfc$refreshLiftTelemetry();
        return new float[]{(float) this.cfc$lastCenterOffsetX,
                (float) this.cfc$lastCenterOffsetY,
                (float) this.cfc$lastCenterOffsetZ};
    }

    /**
     * Uses cfc$ensureValidBalloon, so polling activity can also trigger the throttled
     * balloon-creation retry. Active requires the block not to be removed, positive gas output and
     * lift strength, and non-trivial max lift.
     */
    @Override
    public boolean isFCCActive() {
        Object balloon = cfc$ensureValidBalloon();
        if (!cfc$isValidBalloon(balloon)) {
            return false;
        }

        double configuredGasOutput = cfc$getConfiguredGasOutput();
        double liftStrength = cfc$getLiftStrength();
        double maxLift = cfc$refreshLiftTelemetry();
        return !this.isRemoved()
                && configuredGasOutput > 1.0e-6
                && liftStrength > 1.0e-9
                && maxLift > 1.0e-6;
    }

    @Override
    public BlockPos getFCCLinkedComputerPos() {
        return this.cfc$offsetToComputer == null ? null : this.worldPosition.offset(this.cfc$offsetToComputer);
    }

    /**
     * Returns the balloon object itself, so vents feeding the same balloon share one throttle
     * group; null when no valid balloon exists.
     */
    @Override
    public Object getFCCThrottleGroupKey() {
        Object balloon = cfc$getBalloon();
        return cfc$isValidBalloon(balloon) ? balloon : null;
    }

    @Override
    public boolean hasFCCInstantThrottleResponse() {
        Object balloon = cfc$getBalloon();
        return balloon instanceof IFCCInstantLiftingGasBalloon instantBalloon
                && instantBalloon.isFCCInstantLiftingGasResponseAvailable();
    }

    /**
     * Reports the unthrottled configured output as this vent's share of the group's gas demand.
     */
    @Override
    public double getFCCThrottleGroupResourceDemand() {
        return cfc$getConfiguredGasOutput();
    }

    @Override
    public float getFCCGroupCurrentThrust() {
        cfc$refreshLiftTelemetry();
        return (float) this.cfc$lastCurrentLift;
    }

    /**
     * Copies only the first three elements; callers must pass at least three. The magnitude of (3,
     * 4, 0), for example, is 5.
     */
    @Override
    public void setFCCAllocatedForce(double[] elements) {
        this.cfc$allocatedForce = new double[]{elements[0], elements[1], elements[2]};
        this.cfc$lastAllocatedMagnitude = Math.sqrt(
                elements[0] * elements[0] + elements[1] * elements[1] + elements[2] * elements[2]);
        cfc$refreshLiftTelemetry();
    }

    /**
     * Repeated calls with the same value do nothing. Deactivation zeroes the effective throttle
     * and signal but keeps the commanded throttle. Activation only refreshes telemetry; the hooks
     * recompute the effective throttle on their next run.
     */
    @Override
    public void setFCCControlActive(boolean active) {
        if (this.cfc$controlActive == active) {
            return;
        }

        this.cfc$controlActive = active;
        if (!active) {
            this.cfc$effectiveThrottle = 0.0f;
            this.cfc$commandedSignal = 0;
            cfc$setVisualSignal(0);
        }
        cfc$refreshLiftTelemetry();
        cfc$debugLog(active ? "controlActive" : "controlInactive", Double.NaN, true);
    }

    @Override
    public void setFCCThrottle(float throttle) {
        // Out-of-range input is clamped first; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        float clamped = Math.max(0.0f, Math.min(1.0f, throttle));
        float effectiveThrottle = cfc$getEffectiveThrottle(clamped);
        int visualSignal = cfc$getSignalForThrottle(effectiveThrottle);

        this.cfc$commandedThrottle = clamped;
        this.cfc$effectiveThrottle = effectiveThrottle;
        this.cfc$commandedSignal = visualSignal;
        cfc$setVisualSignal(visualSignal);
        cfc$refreshLiftTelemetry();
        // Not immediate, because throttle updates can arrive frequently and are throttled by the
        // log interval.
        cfc$debugLog("throttle", Double.NaN, false);
    }

    /**
     * Returns a copy, or null when no force has been allocated since linking or the last reset.
     */
    @Override
    public double[] getFCCDebugAllocatedForce() {
        double[] force = this.cfc$allocatedForce;
        return force == null ? null
                : new double[]{force[0], force[1], force[2]};
    }

    @Override
    public double getFCCDebugAllocatedForceMagnitude() {
        return this.cfc$lastAllocatedMagnitude;
    }

    @Override
    public double getFCCDebugAppliedForceMagnitude() {
        return this.cfc$lastCurrentLift;
    }

    @Override
    public float getFCCDebugThrottle() {
        return this.cfc$commandedThrottle;
    }

    @Override
    public boolean isFCCDebugControlActive() {
        return this.cfc$controlActive;
    }

    /**
     * While linked, replaces the native gas output with configured output × effective throttle.
     * The effective throttle is recomputed from the commanded value on every call, so balloon or
     * control changes take effect without a new throttle command.
     */
    @Inject(method = "getGasOutput", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$overrideGasOutput(CallbackInfoReturnable<Double> cir) {
        if (this.cfc$offsetToComputer == null) {
            return;
        }

        this.cfc$effectiveThrottle = cfc$getEffectiveThrottle(this.cfc$commandedThrottle);
        double gasOutput = cfc$getConfiguredGasOutput() * this.cfc$effectiveThrottle;
        cir.setReturnValue(gasOutput);
    }

    /**
     * While linked, gas can flow only with a non-trivial effective throttle, positive configured
     * output, and the block still present.
     */
    @Inject(method = "canOutputGas", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$overrideCanOutputGas(CallbackInfoReturnable<Boolean> cir) {
        if (this.cfc$offsetToComputer == null) {
            return;
        }

        this.cfc$effectiveThrottle = cfc$getEffectiveThrottle(this.cfc$commandedThrottle);
        boolean canOutput = this.cfc$effectiveThrottle > 1.0e-6f
                && cfc$getConfiguredGasOutput() > 1.0e-6
                && !this.isRemoved();
        cir.setReturnValue(canOutput);
    }

    /**
     * While linked, skips the vent's native raw-signal update and shows the throttle-derived
     * signal instead. Returning false reports to the caller that the raw signal did not change.
     */
    @Inject(method = "updateRawSignal", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$overrideRawRedstoneSignal(CallbackInfoReturnable<Boolean> cir) {
        if (this.cfc$offsetToComputer == null) {
            return;
        }

        this.cfc$effectiveThrottle = cfc$getEffectiveThrottle(this.cfc$commandedThrottle);
        this.cfc$commandedSignal = cfc$getSignalForThrottle(this.cfc$effectiveThrottle);
        cfc$setVisualSignal(this.cfc$commandedSignal);
        cir.setReturnValue(false);
    }

    /**
     * The incoming newSignal is ignored while linked; the displayed signal always follows the
     * effective throttle.
     */
    @Inject(method = "updateSignal", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$overrideSyncedSignal(int newSignal, CallbackInfo ci) {
        if (this.cfc$offsetToComputer == null) {
            return;
        }

        this.cfc$effectiveThrottle = cfc$getEffectiveThrottle(this.cfc$commandedThrottle);
        this.cfc$commandedSignal = cfc$getSignalForThrottle(this.cfc$effectiveThrottle);
        cfc$setVisualSignal(this.cfc$commandedSignal);
        ci.cancel();
    }

    /**
     * The link offset goes into both saves and client packets. Control state and telemetry go only
     * into client packets, so saved data never carries an active throttle.
     */
    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$saveLink(CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci) {
        if (this.cfc$offsetToComputer != null) {
            tag.putBoolean("cfc_linked", true);
            tag.putInt("cfc_ox", this.cfc$offsetToComputer.getX());
            tag.putInt("cfc_oy", this.cfc$offsetToComputer.getY());
            tag.putInt("cfc_oz", this.cfc$offsetToComputer.getZ());
        }
        if (!clientPacket) {
            return;
        }

        tag.putBoolean("cfc_control_active", this.cfc$controlActive);
        tag.putFloat("cfc_throttle", this.cfc$commandedThrottle);
        tag.putFloat("cfc_effective_throttle", this.cfc$effectiveThrottle);
        tag.putInt("cfc_signal", this.cfc$commandedSignal);
        tag.putDouble("cfc_allocated_lift", this.cfc$lastAllocatedMagnitude);
        tag.putDouble("cfc_max_lift", this.cfc$lastMaxLift);
        tag.putDouble("cfc_current_lift", this.cfc$lastCurrentLift);
        tag.putDouble("cfc_pressure", this.cfc$lastPressure);
        tag.putDouble("cfc_gravity", this.cfc$lastGravityMagnitude);
        // Stores the throttled output, whereas the client-side read loads it into the
        // configured-output field.
        tag.putDouble("cfc_gas_output", this.cfc$lastConfiguredGasOutput * this.cfc$effectiveThrottle);
        tag.putDouble("cfc_efficiency", this.cfc$lastEfficiency);
        tag.putDouble("cfc_force_x", this.cfc$forceDirX);
        tag.putDouble("cfc_force_y", this.cfc$forceDirY);
        tag.putDouble("cfc_force_z", this.cfc$forceDirZ);
        tag.putDouble("cfc_center_x", this.cfc$lastCenterOffsetX);
        tag.putDouble("cfc_center_y", this.cfc$lastCenterOffsetY);
        tag.putDouble("cfc_center_z", this.cfc$lastCenterOffsetZ);
    }

    /**
     * The offset is restored only when cfc_ox is present; a bare cfc_linked flag without
     * coordinates leaves the vent unlinked. A disk load resets control, so the vent stays idle
     * until its controller activates it again.
     */
    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$loadLink(CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci) {
        if (tag.getBoolean("cfc_linked") || tag.contains("cfc_ox")) {
            if (tag.contains("cfc_ox")) {
                this.cfc$offsetToComputer = new BlockPos(
                        tag.getInt("cfc_ox"),
                        tag.getInt("cfc_oy"),
                        tag.getInt("cfc_oz"));
            } else {
                this.cfc$offsetToComputer = null;
            }
        } else {
            this.cfc$offsetToComputer = null;
        }

        if (!clientPacket) {
            this.cfc$allocatedForce = null;
            this.cfc$controlActive = false;
            this.cfc$commandedThrottle = 0.0f;
            this.cfc$effectiveThrottle = 0.0f;
            this.cfc$commandedSignal = 0;
            return;
        }

        this.cfc$controlActive = tag.getBoolean("cfc_control_active");
        this.cfc$commandedThrottle = tag.getFloat("cfc_throttle");
        // Data without the effective-throttle key falls back to the commanded throttle.
        this.cfc$effectiveThrottle = tag.contains("cfc_effective_throttle")
                ? tag.getFloat("cfc_effective_throttle")
                : this.cfc$commandedThrottle;
        this.cfc$commandedSignal = tag.getInt("cfc_signal");
        this.cfc$lastAllocatedMagnitude = tag.getDouble("cfc_allocated_lift");
        this.cfc$lastMaxLift = tag.getDouble("cfc_max_lift");
        this.cfc$lastCurrentLift = tag.getDouble("cfc_current_lift");
        this.cfc$lastPressure = tag.getDouble("cfc_pressure");
        this.cfc$lastGravityMagnitude = tag.getDouble("cfc_gravity");
        this.cfc$lastConfiguredGasOutput = tag.getDouble("cfc_gas_output");
        this.cfc$lastEfficiency = tag.getDouble("cfc_efficiency");
        this.cfc$forceDirX = tag.getDouble("cfc_force_x");
        this.cfc$forceDirY = tag.getDouble("cfc_force_y");
        this.cfc$forceDirZ = tag.getDouble("cfc_force_z");
        this.cfc$lastCenterOffsetX = tag.getDouble("cfc_center_x");
        this.cfc$lastCenterOffsetY = tag.getDouble("cfc_center_y");
        this.cfc$lastCenterOffsetZ = tag.getDouble("cfc_center_z");
    }

    /**
     * Appends only while linked. It runs at RETURN so these lines follow the vent's own tooltip,
     * and it then forces the result to true so the tooltip is shown.
     */
    @Inject(method = "addToGoggleTooltip", at = @At("RETURN"), cancellable = true, remap = false)
    private void cfc$addGoggleInfo(List<Component> tooltip, boolean isPlayerSneaking,
            CallbackInfoReturnable<Boolean> cir) {
        if (this.cfc$offsetToComputer == null) {
            return;
        }

        tooltip.add(Component
                .translatable("goggle.create_flight_control.steam_vent.header")
                .withStyle(ChatFormatting.GRAY));

        // An index of 0 means "not found". The lookup goes directly to a computer, or through a
        // mount to that mount's computer.
        int thrusterIndex = 0;
        int mountIndex = 0;
        boolean linkedToMount = false;
        if (this.level != null) {
            BlockPos targetPos = this.worldPosition.offset(this.cfc$offsetToComputer);
            BlockEntity targetBe = this.level.getBlockEntity(targetPos);
            if (targetBe instanceof FlightControlComputerBlockEntity fccBe) {
                thrusterIndex = fccBe.getThrusterIndex(this.worldPosition);
            } else if (targetBe instanceof IFCCSwivelMount mount) {
                linkedToMount = true;
                BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
                if (computerPos != null && this.level.getBlockEntity(computerPos)
                        instanceof FlightControlComputerBlockEntity computer) {
                    mountIndex = computer.getMountIndex(targetPos);
                }
            }
        }

        // Direct computer links take priority; mount links use the indexed key only when the mount
        // index is known.
        if (thrusterIndex > 0) {
            tooltip.add(Component
                    .translatable("goggle.create_flight_control.steam_vent.linked_indexed",
                            thrusterIndex)
                    .withStyle(ChatFormatting.GREEN));
        } else if (linkedToMount) {
            tooltip.add(Component
                    .translatable(mountIndex > 0
                            ? "goggle.create_flight_control.swivel_mount.linked_mount_indexed"
                            : "goggle.create_flight_control.swivel_mount.linked_mount",
                            mountIndex)
                    .withStyle(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component
                    .translatable("goggle.create_flight_control.steam_vent.linked")
                    .withStyle(ChatFormatting.GREEN));
        }

        // Active or inactive follows the effective throttle, not the commanded throttle, so a
        // throttled vent without a balloon shows as inactive.
        tooltip.add(Component
                .translatable(this.cfc$effectiveThrottle > 1.0e-6f
                        ? "goggle.create_flight_control.steam_vent.active"
                        : "goggle.create_flight_control.steam_vent.inactive")
                .withStyle(this.cfc$effectiveThrottle > 1.0e-6f ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        tooltip.add(Component
                .translatable("goggle.create_flight_control.steam_vent.throttle",
                        String.format(Locale.ROOT, "%.2f", this.cfc$commandedThrottle),
                        String.format(Locale.ROOT, "%.2f", this.cfc$effectiveThrottle),
                        this.cfc$commandedSignal)
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component
                .translatable("goggle.create_flight_control.steam_vent.lift",
                        String.format(Locale.ROOT, "%.0f", this.cfc$lastAllocatedMagnitude),
                        String.format(Locale.ROOT, "%.0f", this.cfc$lastCurrentLift),
                        String.format(Locale.ROOT, "%.0f", this.cfc$lastMaxLift))
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component
                .translatable("goggle.create_flight_control.steam_vent.environment",
                        String.format(Locale.ROOT, "%.3f", this.cfc$lastPressure),
                        String.format(Locale.ROOT, "%.3f", this.cfc$lastGravityMagnitude),
                        String.format(Locale.ROOT, "%.2f", this.cfc$lastEfficiency))
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component
                .translatable("goggle.create_flight_control.steam_vent.direction",
                        String.format(Locale.ROOT, "%.2f", this.cfc$forceDirX),
                        String.format(Locale.ROOT, "%.2f", this.cfc$forceDirY),
                        String.format(Locale.ROOT, "%.2f", this.cfc$forceDirZ))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component
                .translatable("goggle.create_flight_control.steam_vent.center",
                        String.format(Locale.ROOT, "%.2f", this.cfc$lastCenterOffsetX),
                        String.format(Locale.ROOT, "%.2f", this.cfc$lastCenterOffsetY),
                        String.format(Locale.ROOT, "%.2f", this.cfc$lastCenterOffsetZ))
                .withStyle(ChatFormatting.LIGHT_PURPLE));

        // Makes the caller treat the tooltip as having content, even if the vent itself added
        // nothing.
        cir.setReturnValue(true);
    }

    /**
     * Runs only for linked vents whose block is actually being removed. It tells the computer or
     * mount to drop this thruster, then clears the link and control state.
     */
    @Inject(method = "setRemoved", at = @At("HEAD"), remap = false)
    private void cfc$removeFromComputer(CallbackInfo ci) {
        if (this.cfc$offsetToComputer == null) {
            return;
        }
        if (!BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            return;
        }

        BlockPos targetPos = this.worldPosition.offset(this.cfc$offsetToComputer);
        BlockEntity targetBe = this.level.getBlockEntity(targetPos);
        if (targetBe instanceof FlightControlComputerBlockEntity fccBe) {
            fccBe.removeThrusterAt(this.worldPosition);
        } else if (targetBe instanceof IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(this.worldPosition);
        }

        // Clearing afterwards keeps later hooks on this instance from acting on a link that no
        // longer exists.
        this.cfc$offsetToComputer = null;
        this.cfc$allocatedForce = null;
        this.cfc$controlActive = false;
        this.cfc$commandedThrottle = 0.0f;
        this.cfc$effectiveThrottle = 0.0f;
        this.cfc$commandedSignal = 0;
    }
}
