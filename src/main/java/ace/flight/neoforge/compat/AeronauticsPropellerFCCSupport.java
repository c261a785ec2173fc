/*
 * Lets a flight control computer drive propellers and engine fans from other mods, which are
 * recognised by class name and run through members found by reflection. Each block entity gets a
 * State kept in a weak map, and the reflected members are cached once per class. setLinked records
 * the offset to the owner. setAllocatedForce stores the demanded force vector, and setThrottle,
 * setControlActive and setReverseAllowed each call applyCommand. applyCommand finds the force axis
 * and spin sign, measures the available thrust, bisects for the rotation speed that meets the
 * demand, and writes that speed back. Engine fans also get reverse and vector-bearing leases, and
 * save/load carry the link plus the client-side status used by the goggle tooltip.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;

/**
 * Holds only static members and shared caches; it is never instantiated.
 */
public final class AeronauticsPropellerFCCSupport {
    /**
     * The bearing and the three small propellers are matched by exact runtime class name, so a
     * subclass of one of these is not recognised.
     */
    private static final String NORMAL_BEARING = "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity";
    private static final String SMART_PROPELLER = "dev.eriksonn.aeronautics.content.blocks.propeller.small.smart_propeller.SmartPropellerBlockEntity";
    private static final String ANDESITE_PROPELLER = "dev.eriksonn.aeronautics.content.blocks.propeller.small.andesite.AndesitePropellerBlockEntity";
    private static final String WOODEN_PROPELLER = "dev.eriksonn.aeronautics.content.blocks.propeller.small.wooden.WoodenPropellerBlockEntity";
    /**
     * The engine fan is matched anywhere in the superclass chain, so subclasses of this fan also
     * count.
     */
    private static final String AERO_ENGINE_FAN = "com.cxw.aeroengineering.content.blockentity.EngineFanBlockEntity";
    /**
     * These three names are compared against the enum name(), or else the toString(), of the
     * structure's engineType() result.
     */
    private static final String AERO_ENGINE_VECTORING_TURBOFAN = "VECTORING_TURBOFAN";
    private static final String AERO_ENGINE_TURBOFAN = "TURBOFAN";
    private static final String AERO_ENGINE_HIGH_BYPASS_TURBOFAN = "HIGH_BYPASS_TURBOFAN";
    /**
     * Number of syncOccasionally calls between forced block updates. Because the counter is
     * pre-incremented, a counter already at this value triggers a sync on the very next call.
     */
    private static final int CLIENT_SYNC_INTERVAL = 10;
    /**
     * Tolerance used for every zero test on thrust, magnitudes, dot products and
     * direction-independent speed.
     */
    private static final double EPSILON = 1.0E-9D;
    /**
     * Prefixes every key written to the host's NBT so that these keys cannot collide with the host
     * block entity's own keys.
     */
    private static final String TAG_PREFIX = "cfc_aero_propeller_";
    /**
     * Weak keys let a State be dropped once its block entity is no longer reachable. The map is
     * synchronized on itself, and state() takes that same monitor around computeIfAbsent.
     */
    private static final Map<BlockEntity, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One Accessors record per concrete class, built on first use. Any member that was not found
     * is stored as a null component.
     */
    private static final Map<Class<?>, Accessors> ACCESSORS = new ConcurrentHashMap<>();
    /**
     * Keyed by the runtime class of the cached structure object, which may differ from the
     * declared return type used in findAccessors.
     */
    private static final Map<Class<?>, StructureAccessors> STRUCTURE_ACCESSORS = new ConcurrentHashMap<>();

    private AeronauticsPropellerFCCSupport() {
    }

    public static boolean isNormalBearing(BlockEntity blockEntity) {
        return blockEntity != null && NORMAL_BEARING.equals(blockEntity.getClass().getName());
    }

    public static boolean isSupportedSmallPropeller(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return false;
        }
        String className = blockEntity.getClass().getName();
        return SMART_PROPELLER.equals(className)
            || ANDESITE_PROPELLER.equals(className)
            || WOODEN_PROPELLER.equals(className);
    }

    public static boolean isAeroEngineFan(BlockEntity blockEntity) {
        return blockEntity != null && hasNamedSuperclass(blockEntity.getClass(), AERO_ENGINE_FAN);
    }

    /**
     * An engine fan only counts as supported when every member that hasAeroEngineAccessors demands
     * has been resolved. Otherwise every public entry point treats it like any other unknown block
     * entity.
     */
    public static boolean isSupportedPropeller(BlockEntity blockEntity) {
        return isNormalBearing(blockEntity)
            || isSupportedSmallPropeller(blockEntity)
            || (isAeroEngineFan(blockEntity) && hasAeroEngineAccessors(blockEntity));
    }

    /**
     * Walks superclasses only, starting with type itself; interfaces are never checked. It returns
     * false for a null type.
     */
    static boolean hasNamedSuperclass(Class<?> type, String className) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (className.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a State on first access for any block entity, including unsupported ones, because
     * clearLinked and the debug getters call this without a support check.
     */
    private static State state(BlockEntity blockEntity) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(blockEntity, entity -> new State());
        }
    }

    private static Accessors accessors(BlockEntity blockEntity) {
        return ACCESSORS.computeIfAbsent(blockEntity.getClass(), AeronauticsPropellerFCCSupport::findAccessors);
    }

    /**
     * engineType is looked up on the declared return type of getCachedStructure, so it resolves
     * only when getCachedStructure exists. The remaining lookups are independent, and each missing
     * one simply stays null.
     */
    private static Accessors findAccessors(Class<?> type) {
        Method getCachedStructure = findMethod(type, "getCachedStructure");
        Method getEngineType = getCachedStructure == null
            ? null
            : findMethod(getCachedStructure.getReturnType(), "engineType");
        return new Accessors(
            findMethod(type, "getRotationSpeed"),
            findMethod(type, "setRotationSpeed", float.class),
            findField(type, "rotationSpeed"),
            findMethod(type, "getScaledThrust"),
            findMethod(type, "getDirectionIndependentSpeed"),
            findMethod(type, "getBlockDirection"),
            findMethod(type, "getMovedContraption"),
            findField(type, "thrustDir"),
            getCachedStructure,
            getEngineType,
            findMethod(type, "refreshThrustDirectionCache"),
            findMethod(type, "getCachedFacing"),
            findField(type, "cachedBaseThrustDirection"),
            findField(type, "cachedThrustDirection"),
            findField(type, "cachedAirflowOrigin"));
    }

    /**
     * Only these seven members are required. The setter, getter, block direction, contraption,
     * structure and base-direction members are optional, and the code checks each of them for null
     * where it is used.
     */
    private static boolean hasAeroEngineAccessors(BlockEntity blockEntity) {
        Accessors accessors = accessors(blockEntity);
        return accessors.rotationSpeed() != null
            && accessors.getScaledThrust() != null
            && accessors.getDirectionIndependentSpeed() != null
            && accessors.refreshThrustDirectionCache() != null
            && accessors.getCachedFacing() != null
            && accessors.cachedThrustDirection() != null
            && accessors.cachedAirflowOrigin() != null;
    }

    static boolean isAeroEngineVectoringType(String engineTypeName) {
        return AERO_ENGINE_VECTORING_TURBOFAN.equals(engineTypeName);
    }

    /**
     * Engine types whose exhaust reverse is driven by the FCC. The vectoring
     * turbofan is handled separately through its bearing.
     */
    static boolean isAeroEngineExhaustReverseType(String engineTypeName) {
        return AERO_ENGINE_TURBOFAN.equals(engineTypeName)
            || AERO_ENGINE_HIGH_BYPASS_TURBOFAN.equals(engineTypeName);
    }

    /**
     * A null structure, a missing engineType method or a failed call all give an empty name, which
     * matches neither exhaust-reverse type.
     */
    public static boolean isAeroEngineExhaustReverseStructure(Object structure) {
        return isAeroEngineExhaustReverseType(aeroEngineStructureTypeName(structure));
    }

    /**
     * Always returns a non-null string, so callers can compare it with equals directly. An enum is
     * read through name(), so an overridden toString() on the enum does not change the match.
     */
    private static String aeroEngineStructureTypeName(Object structure) {
        if (structure == null) {
            return "";
        }
        StructureAccessors accessors = STRUCTURE_ACCESSORS.computeIfAbsent(
            structure.getClass(),
            type -> new StructureAccessors(findMethod(type, "engineType")));
        if (accessors.engineType() == null) {
            return "";
        }
        try {
            Object engineType = accessors.engineType().invoke(structure);
            if (engineType instanceof Enum<?> enumValue) {
                return enumValue.name();
            }
            return engineType == null ? "" : engineType.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Non-fans and fans whose structure accessors were not resolved yield an empty string. A
     * failure while fetching the structure is swallowed the same way.
     */
    private static String aeroEngineTypeName(BlockEntity blockEntity) {
        if (!isAeroEngineFan(blockEntity)) {
            return "";
        }
        Accessors accessors = accessors(blockEntity);
        if (accessors.getCachedStructure() == null || accessors.getEngineType() == null) {
            return "";
        }
        try {
            Object structure = accessors.getCachedStructure().invoke(blockEntity);
            return aeroEngineStructureTypeName(structure);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns null when the getter is missing, throws, or returns something other than a
     * Direction.
     */
    private static Direction aeroEngineFacing(BlockEntity blockEntity) {
        Method getter = accessors(blockEntity).getCachedFacing();
        if (getter == null) {
            return null;
        }
        try {
            Object value = getter.invoke(blockEntity);
            return value instanceof Direction direction ? direction : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only the vectoring turbofan type with a cachedBaseThrustDirection field and a level
     * qualifies. For example, a fan at (0,64,0) facing NORTH looks for the bearing at (0,64,4),
     * four blocks along SOUTH.
     */
    private static AeroEngineVectorBearingBridge aeroEngineVectorBearing(BlockEntity blockEntity) {
        if (!isAeroEngineVectoringType(aeroEngineTypeName(blockEntity))
            || accessors(blockEntity).cachedBaseThrustDirection() == null
            || blockEntity.getLevel() == null) {
            return null;
        }
        Direction facing = aeroEngineFacing(blockEntity);
        if (facing == null) {
            return null;
        }
        // The vector bearing sits four blocks behind the engine.
        BlockPos bearingPos = blockEntity.getBlockPos().relative(facing.getOpposite(), 4);
        BlockEntity bearing = blockEntity.getLevel().getBlockEntity(bearingPos);
        // The block entity found there must implement AeroEngineVectorBearingBridge; any other
        // block entity, or none at all, gives null.
        return bearing instanceof AeroEngineVectorBearingBridge bridge ? bridge : null;
    }

    /**
     * Vector control counts as ready only when the bearing exists, is running and has a complete
     * nozzle. This same test decides whether positiveForceDirection uses the stable base axis.
     */
    private static boolean hasReadyAeroEngineVectorControl(BlockEntity blockEntity) {
        AeroEngineVectorBearingBridge bearing = aeroEngineVectorBearing(blockEntity);
        return bearing != null && bearing.cfc$isRunning() && bearing.cfc$isAttachedNozzleComplete();
    }

    /**
     * Both the engine type and the bridge interface on the fan itself are required; a turbofan
     * whose block entity lacks the interface gets no reverse control.
     */
    private static boolean hasAeroEngineExhaustReverseControl(BlockEntity blockEntity) {
        return isAeroEngineExhaustReverseType(aeroEngineTypeName(blockEntity))
            && blockEntity instanceof AeroEngineFanReverseControlBridge;
    }

    /**
     * Tries the public lookup first, which includes inherited public methods, then walks declared
     * methods up the class chain so that protected and private ones are found. Parameter types
     * must match exactly, and null means nothing was found at any level.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            Method method = type.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    Method method = current.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (Throwable next) {
                    // Keep climbing the inheritance hierarchy.
                }
            }
        }
        return null;
    }

    /**
     * Fields are only found as declared members, starting with the class itself and then each
     * superclass in turn. The first match is made accessible, and null is returned when no level
     * declares the name.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
                // Keep climbing the inheritance hierarchy.
            }
        }
        return null;
    }

    /**
     * Non-kinetic block entities report zero input, which makes every full-speed derived from it
     * zero as well.
     */
    private static float inputSpeed(BlockEntity blockEntity) {
        return blockEntity instanceof KineticBlockEntity kinetic ? kinetic.getSpeed() : 0.0F;
    }

    /**
     * Converts kinetic input into the propeller's rotation-speed units. For example, an input of
     * 64 gives 19.2, and the tooltip multiplies by 10/3 to show 64 again.
     */
    private static float fullRotationSpeed(BlockEntity blockEntity) {
        return inputSpeed(blockEntity) * 0.3F;
    }

    /**
     * Prefers the getter and falls back to the raw field. Any reflection failure or missing member
     * reads as 0.
     */
    private static float rotationSpeed(BlockEntity blockEntity) {
        Accessors accessors = accessors(blockEntity);
        try {
            if (accessors.getRotationSpeed() != null) {
                return ((Number) accessors.getRotationSpeed().invoke(blockEntity)).floatValue();
            }
            if (accessors.rotationSpeed() == null) {
                return 0.0F;
            }
            return ((Number) accessors.rotationSpeed().get(blockEntity)).floatValue();
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    /**
     * Prefers the setter and falls back to writing the float field. If neither exists, or the
     * write throws, the call quietly does nothing.
     */
    private static void setRotationSpeed(BlockEntity blockEntity, float speed) {
        Accessors accessors = accessors(blockEntity);
        try {
            if (accessors.setRotationSpeed() != null) {
                accessors.setRotationSpeed().invoke(blockEntity, speed);
            } else if (accessors.rotationSpeed() != null) {
                accessors.rotationSpeed().setFloat(blockEntity, speed);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Measures thrust at a hypothetical speed by writing that speed, calling getScaledThrust and
     * restoring the previous value in finally. The per-entity lock stops a second measurement from
     * capturing a temporarily written speed as its "original". The sign of the result is kept.
     */
    private static double signedScaledThrustAt(BlockEntity blockEntity, float speed) {
        Accessors accessors = accessors(blockEntity);
        if (accessors.getScaledThrust() == null) {
            return 0.0D;
        }
        State state = state(blockEntity);
        synchronized (state.measurementLock) {
            float original = rotationSpeed(blockEntity);
            try {
                setRotationSpeed(blockEntity, speed);
                return ((Number) accessors.getScaledThrust().invoke(blockEntity)).doubleValue();
            } catch (Throwable ignored) {
                return 0.0D;
            } finally {
                setRotationSpeed(blockEntity, original);
            }
        }
    }

    /**
     * Uses the same write, measure and restore sequence as signedScaledThrustAt, under the same
     * lock, but reads getDirectionIndependentSpeed instead.
     */
    private static double directionIndependentSpeedAt(BlockEntity blockEntity, float speed) {
        Accessors accessors = accessors(blockEntity);
        if (accessors.getDirectionIndependentSpeed() == null) {
            return 0.0D;
        }
        State state = state(blockEntity);
        synchronized (state.measurementLock) {
            float original = rotationSpeed(blockEntity);
            try {
                setRotationSpeed(blockEntity, speed);
                return ((Number) accessors.getDirectionIndependentSpeed().invoke(blockEntity)).doubleValue();
            } catch (Throwable ignored) {
                return 0.0D;
            } finally {
                setRotationSpeed(blockEntity, original);
            }
        }
    }

    /**
     * Keeps the native input direction when requested; otherwise the full
     * speed takes the sign of speedSign. Non-finite speeds yield zero.
     */
    static float selectFullRotationSpeed(boolean preserveNativeDirection, float fullSpeed, int speedSign) {
        if (!Float.isFinite(fullSpeed)) {
            return 0.0F;
        }
        // For example, with a full speed of -19.2 and native direction not kept, a speedSign of 1
        // gives 19.2 and -1 gives -19.2. A speedSign of 0 counts as positive.
        return preserveNativeDirection
            ? fullSpeed
            : Math.copySign(Math.abs(fullSpeed), speedSign);
    }

    /**
     * Engine fans keep their native input sign; every other propeller has its spin sign forced by
     * speedSign.
     */
    private static float selectedFullRotationSpeed(BlockEntity blockEntity, int speedSign) {
        return selectFullRotationSpeed(isAeroEngineFan(blockEntity), fullRotationSpeed(blockEntity), speedSign);
    }

    private static double scaledThrustAtMode(BlockEntity blockEntity, float speed, int speedSign) {
        // Exhaust-reverse fans are measured with the reverse override set to the requested mode.
        if (!hasAeroEngineExhaustReverseControl(blockEntity)) {
            return signedScaledThrustAt(blockEntity, speed);
        }
        // A negative speedSign is passed on as the reverse mode for the measurement.
        return AeroEngineReverseMeasurementOverride.measure(
            blockEntity,
            speedSign < 0,
            () -> signedScaledThrustAt(blockEntity, speed));
    }

    /**
     * Returns the thrust magnitude at full speed in the given mode. When the full speed is
     * effectively zero (under 1e-4), it returns 0 without measuring.
     */
    private static double availableThrust(BlockEntity blockEntity, int speedSign) {
        float fullSpeed = selectedFullRotationSpeed(blockEntity, speedSign);
        if (Math.abs(fullSpeed) < 1.0E-4F) {
            return 0.0D;
        }
        return Math.abs(scaledThrustAtMode(blockEntity, fullSpeed, speedSign));
    }

    private static void refreshAeroEngineThrustCache(BlockEntity blockEntity) {
        Method refresh = accessors(blockEntity).refreshThrustDirectionCache();
        if (refresh == null) {
            return;
        }
        try {
            refresh.invoke(blockEntity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sources are tried in order: the fan's cached thrust vector, the smart propeller's thrustDir
     * vector, then the unit step of getBlockDirection. If none of them works, the result is +Y.
     * Vectors are normalised, and a zero-length vector also falls back to +Y.
     */
    private static double[] nativeDirection(BlockEntity blockEntity) {
        Accessors accessors = accessors(blockEntity);
        if (isAeroEngineFan(blockEntity) && accessors.cachedThrustDirection() != null) {
            // The cache is refreshed first so that the field read just below reflects the fan's
            // current orientation.
            refreshAeroEngineThrustCache(blockEntity);
            try {
                Object value = accessors.cachedThrustDirection().get(blockEntity);
                if (value instanceof Vec3 vector) {
                    return normalize(new double[] { vector.x, vector.y, vector.z }, new double[] { 0.0D, 1.0D, 0.0D });
                }
            } catch (Throwable ignored) {
            }
        }
        if (SMART_PROPELLER.equals(blockEntity.getClass().getName()) && accessors.thrustDirection() != null) {
            try {
                Object value = accessors.thrustDirection().get(blockEntity);
                if (value instanceof Vector3dc vector) {
                    return normalize(new double[] { vector.x(), vector.y(), vector.z() }, new double[] { 0.0D, 1.0D, 0.0D });
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            if (accessors.getBlockDirection() != null && accessors.getBlockDirection().invoke(blockEntity) instanceof Direction direction) {
                return new double[] { direction.getStepX(), direction.getStepY(), direction.getStepZ() };
            }
        } catch (Throwable ignored) {
        }
        return new double[] { 0.0D, 1.0D, 0.0D };
    }

    /**
     * Reads the fan's base thrust axis rather than its current nozzle axis. A missing, unreadable
     * or zero-length base vector falls back to nativeDirection.
     */
    private static double[] aeroEngineBaseNativeDirection(BlockEntity blockEntity) {
        Accessors accessors = accessors(blockEntity);
        refreshAeroEngineThrustCache(blockEntity);
        try {
            Object value = accessors.cachedBaseThrustDirection() == null
                ? null
                : accessors.cachedBaseThrustDirection().get(blockEntity);
            if (value instanceof Vec3 vector) {
                return normalize(new double[] { vector.x, vector.y, vector.z }, nativeDirection(blockEntity));
            }
        } catch (Throwable ignored) {
        }
        return nativeDirection(blockEntity);
    }

    /**
     * The sign is measured at full forward speed. A positive direction-independent speed means the
     * force points against the native axis (-1), and a negative one means along it (+1).
     */
    private static double aeroEngineForceDirectionSign(BlockEntity blockEntity) {
        float fullSpeed = selectedFullRotationSpeed(blockEntity, 1);
        double directionIndependentSpeed = directionIndependentSpeedAt(blockEntity, fullSpeed);
        if (directionIndependentSpeed > EPSILON) {
            return -1.0D;
        }
        if (directionIndependentSpeed < -EPSILON) {
            return 1.0D;
        }

        // A near-zero measurement falls back to the outward exhaust direction.
        return -1.0D;
    }

    /**
     * Returns the unit direction of the force the unit produces when it spins with a positive
     * sign. applyCommand, the nozzle and force-direction getters and the vector lease all build on
     * this axis.
     */
    private static double[] positiveForceDirection(BlockEntity blockEntity) {
        /* Vectoring and exhaust-reverse fans use their base thrust axis
         * instead of the current nozzle direction.
         */
        boolean stableAeroEngineAxis = isAeroEngineFan(blockEntity)
            && (hasReadyAeroEngineVectorControl(blockEntity) || hasAeroEngineExhaustReverseControl(blockEntity));
        double[] direction = stableAeroEngineAxis
            ? aeroEngineBaseNativeDirection(blockEntity)
            : nativeDirection(blockEntity);
        float fullSpeed = selectedFullRotationSpeed(blockEntity, 1);
        double sign;
        if (isAeroEngineFan(blockEntity)) {
            sign = aeroEngineForceDirectionSign(blockEntity);
        } else {
            // For non-fans, the sign comes from the measured signed thrust. Positive thrust keeps
            // the native axis, while zero speed or non-positive thrust flips it. For example, a
            // native axis of (0,1,0) with thrust -50 gives (0,-1,0).
            double signedThrust = Math.abs(fullSpeed) < 1.0E-4F ? -1.0D : signedScaledThrustAt(blockEntity, fullSpeed);
            sign = signedThrust > EPSILON ? 1.0D : -1.0D;
        }
        return new double[] { direction[0] * sign, direction[1] * sign, direction[2] * sign };
    }

    /**
     * Vectors at or below EPSILON length return a clone of the fallback, so callers never share or
     * modify the fallback array.
     */
    private static double[] normalize(double[] vector, double[] fallback) {
        double magnitude = magnitude(vector);
        if (magnitude <= EPSILON) {
            return fallback.clone();
        }
        return new double[] { vector[0] / magnitude, vector[1] / magnitude, vector[2] / magnitude };
    }

    /**
     * A null or short array has magnitude 0, which is how a cleared allocatedForce becomes "no
     * demand".
     */
    private static double magnitude(double[] vector) {
        if (vector == null || vector.length < 3) {
            return 0.0D;
        }
        return Math.sqrt((vector[0] * vector[0]) + (vector[1] * vector[1]) + (vector[2] * vector[2]));
    }

    /**
     * Bisects the fraction of full speed between 0 and 1 over ten steps, which narrows the
     * interval to 1/1024. This assumes thrust magnitude rises with the speed fraction.
     */
    private static float solveRotationSpeed(BlockEntity blockEntity, double requestedThrust, double maximumThrust, int speedSign) {
        float fullSpeed = selectedFullRotationSpeed(blockEntity, speedSign);
        // A demand or capacity at or below EPSILON gives zero speed, and a demand at or above
        // capacity skips the search and returns full speed.
        if (requestedThrust <= EPSILON || maximumThrust <= EPSILON) {
            return 0.0F;
        }
        if (requestedThrust >= maximumThrust) {
            return fullSpeed;
        }
        double low = 0.0D;
        double high = 1.0D;
        for (int iteration = 0; iteration < 10; iteration++) {
            double middle = (low + high) * 0.5D;
            // For example, with thrust linear in speed, a request of 50 and a maximum of 100: the
            // first midpoint 0.5 gives 50, which is not below the request, so high becomes 0.5.
            // low then climbs toward 0.5, and the result is about 0.4995 of full speed.
            double produced = Math.abs(scaledThrustAtMode(blockEntity, fullSpeed * (float) middle, speedSign));
            if (produced < requestedThrust) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return fullSpeed * ((float) ((low + high) * 0.5D));
    }

    /**
     * Anything other than a bearing counts as assembled. A bearing counts only while
     * getMovedContraption returns a non-null contraption, and a failed call counts as not
     * assembled.
     */
    private static boolean hasAssembledBearing(BlockEntity blockEntity) {
        if (!isNormalBearing(blockEntity)) {
            return true;
        }
        Method method = accessors(blockEntity).getMovedContraption();
        try {
            return method != null && method.invoke(blockEntity) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The lease field is cleared before the bearing is told to release, so the State no longer
     * names that bearing after this call.
     */
    private static void releaseAeroEngineVectorControl(State state) {
        AeroEngineVectorBearingBridge previous = state.vectorBearingLeaseOwner;
        state.vectorBearingLeaseOwner = null;
        if (previous != null) {
            previous.cfc$releaseTargetDirection();
        }
    }

    /**
     * Drops both engine-fan controls: the vector-bearing lease held in State and any reverse
     * control held by the fan itself.
     */
    private static void releaseAeroEngineControls(BlockEntity blockEntity, State state) {
        releaseAeroEngineVectorControl(state);
        if (blockEntity instanceof AeroEngineFanReverseControlBridge reverseControl) {
            reverseControl.cfc$releaseFCCReverseControl();
        }
    }

    /**
     * Engine fans only. Control is owned only when the unit is linked, active, not removed and on
     * the server side; losing ownership releases both leases.
     */
    private static void updateAeroEngineControlLeases(
        BlockEntity blockEntity,
        State state,
        double[] allocated,
        double allocatedMagnitude,
        double[] positiveDirection,
        boolean desiredReverse
    ) {
        if (!isAeroEngineFan(blockEntity)) {
            return;
        }

        boolean ownsControl = state.offsetToComputer != null
            && state.controlActive
            && !blockEntity.isRemoved()
            && blockEntity.getLevel() != null
            && !blockEntity.getLevel().isClientSide();

        if (blockEntity instanceof AeroEngineFanReverseControlBridge reverseControl) {
            if (ownsControl && hasAeroEngineExhaustReverseControl(blockEntity)) {
                // Renewed on every update while the FCC owns control; released otherwise.
                reverseControl.cfc$renewFCCReverseControl(true, desiredReverse);
            } else {
                reverseControl.cfc$releaseFCCReverseControl();
            }
        }

        AeroEngineVectorBearingBridge bearing = ownsControl
            ? aeroEngineVectorBearing(blockEntity)
            : null;
        if (bearing == null) {
            releaseAeroEngineVectorControl(state);
            return;
        }

        // Switching to a different bearing releases the old one first, so at most one bearing
        // holds this fan's target at a time.
        AeroEngineVectorBearingBridge previous = state.vectorBearingLeaseOwner;
        if (previous != null && previous != bearing) {
            previous.cfc$releaseTargetDirection();
        }
        state.vectorBearingLeaseOwner = bearing;

        // A bearing that is not running has its target dropped and is asked to assemble; steering
        // starts on a later update once it is running.
        if (!bearing.cfc$isRunning()) {
            bearing.cfc$releaseTargetDirection();
            bearing.cfc$requestAssembly();
            return;
        }
        if (!bearing.cfc$isAttachedNozzleComplete()) {
            bearing.cfc$releaseTargetDirection();
            return;
        }

        // The demanded physical direction is turned back into a native thrust direction by
        // multiplying by the force sign. Because that sign is ±1, this undoes the flip applied in
        // positiveForceDirection. With no demand, the positive direction is used instead.
        double[] baseNative = aeroEngineBaseNativeDirection(blockEntity);
        double forceSign = aeroEngineForceDirectionSign(blockEntity);
        double[] desiredPhysical = allocatedMagnitude > EPSILON
            ? normalize(allocated, positiveDirection)
            : positiveDirection;
        Vec3 neutralNative = new Vec3(baseNative[0], baseNative[1], baseNative[2]);
        Vec3 desiredNative = new Vec3(
            desiredPhysical[0] * forceSign,
            desiredPhysical[1] * forceSign,
            desiredPhysical[2] * forceSign);

        long gameTime = blockEntity.getLevel().getGameTime();
        // A refused target gives up the lease completely rather than leaving a stale bearing
        // recorded in State.
        if (!bearing.cfc$setTargetDirection(neutralNative, desiredNative, gameTime)) {
            releaseAeroEngineVectorControl(state);
        }
    }

    /**
     * Runs each time a command changes. It finds the force axis, picks the spin sign, renews the
     * engine leases, measures capacity, records status for the tooltip and then writes either zero
     * or the solved speed.
     */
    private static void applyCommand(BlockEntity blockEntity) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        double[] allocated = state.allocatedForce;
        double allocatedMagnitude = magnitude(allocated);
        double[] positiveDirection = positiveForceDirection(blockEntity);
        int speedSign = 1;
        // The projection of the demand onto the positive axis decides direction. A null demand
        // projects to 0, which counts as forward.
        double directionDot = allocated == null
            ? 0.0D
            : allocated[0] * positiveDirection[0]
            + allocated[1] * positiveDirection[1]
            + allocated[2] * positiveDirection[2];
        boolean reverseAllowed = isReverseAllowed(blockEntity);
        // When reverse is not allowed, a demand pointing backward beyond EPSILON is blocked
        // entirely rather than being served as forward thrust.
        boolean blockedReverseCommand = !reverseAllowed && directionDot < -EPSILON;
        if (reverseAllowed) {
            // Reverse-capable units take the spin sign from the demanded direction.
            speedSign = directionDot >= 0.0D ? 1 : -1;
        }
        updateAeroEngineControlLeases(
            blockEntity,
            state,
            allocated,
            allocatedMagnitude,
            positiveDirection,
            speedSign < 0);
        boolean ready = !blockEntity.isRemoved() && hasAssembledBearing(blockEntity);
        double maximum = availableThrust(blockEntity, speedSign);

        // The status fields are recorded before the output gate below, so the tooltip shows them
        // even while the unit is held at zero.
        state.inputSpeedRpm = inputSpeed(blockEntity);
        state.lastReady = ready;
        state.lastSpeedSign = speedSign;
        state.lastAvailableThrust = maximum;
        state.lastAllocatedMagnitude = allocatedMagnitude;
        state.forceX = positiveDirection[0];
        state.forceY = positiveDirection[1];
        state.forceZ = positiveDirection[2];

        // Any of these conditions forces zero speed: control off, output disabled, not ready, a
        // blocked reverse, no demand or no capacity.
        if (!state.controlActive || !state.outputEnabled || !ready || blockedReverseCommand
            || allocatedMagnitude <= EPSILON || maximum <= EPSILON) {
            state.targetRotationSpeed = 0.0F;
            state.outputRotationSpeed = 0.0F;
            state.lastAppliedMagnitude = 0.0D;
            setRotationSpeed(blockEntity, 0.0F);
            syncOccasionally(blockEntity, state);
            return;
        }

        // The demand is capped at capacity, so an over-demand runs at full speed, and the applied
        // magnitude is then re-measured at the speed actually chosen.
        double requested = Math.min(allocatedMagnitude, maximum);
        float target = solveRotationSpeed(blockEntity, requested, maximum, speedSign);
        setRotationSpeed(blockEntity, target);
        state.targetRotationSpeed = target;
        state.outputRotationSpeed = target;
        state.lastAppliedMagnitude = Math.abs(scaledThrustAtMode(blockEntity, target, speedSign));
        syncOccasionally(blockEntity, state);
    }

    /**
     * Stores the owner as an offset from thrusterPos. For example, a thruster at (10,64,10) and a
     * computer at (12,65,8) give (2,1,-2). getLinkedPosition adds the offset to the block entity's
     * own position, so thrusterPos is expected to be that position.
     */
    public static void setLinked(BlockEntity blockEntity, BlockPos thrusterPos, BlockPos computerPos) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        releaseAeroEngineControls(blockEntity, state);
        BlockPos newOffset = computerPos.subtract(thrusterPos);
        // Relinking to a different offset first removes this thruster from the previous owner's
        // list.
        if (state.offsetToComputer != null && !state.offsetToComputer.equals(newOffset)) {
            removePreviousOwnerEntry(blockEntity, state.offsetToComputer);
        }
        state.offsetToComputer = newOffset;
        state.allocatedForce = null;
        state.controlActive = false;
        state.outputEnabled = false;
        state.commandedThrottle = 0.0F;
        state.targetRotationSpeed = 0.0F;
        // The current speed is recorded as the displayed output before the unit is parked at zero
        // until a command arrives.
        state.outputRotationSpeed = rotationSpeed(blockEntity);
        /* Aero Engineering fans have no configurable reverse; other propellers allow it by default. */
        state.allowReverse = !isAeroEngineFan(blockEntity);
        // Setting the counter to the interval makes the first syncOccasionally after linking send
        // an update at once.
        state.clientSyncTicks = CLIENT_SYNC_INTERVAL;
        setRotationSpeed(blockEntity, 0.0F);
        markAndSync(blockEntity);
    }

    /**
     * Runs on the server only. The previous owner may be a computer or a swivel mount, and
     * anything else found there is left untouched.
     */
    private static void removePreviousOwnerEntry(BlockEntity blockEntity, BlockPos previousOffset) {
        if (blockEntity.getLevel() == null || blockEntity.getLevel().isClientSide()) {
            return;
        }
        BlockPos previousLinkPos = blockEntity.getBlockPos().offset(previousOffset);
        BlockEntity previousOwner = blockEntity.getLevel().getBlockEntity(previousLinkPos);
        if (previousOwner instanceof FlightControlComputerBlockEntity computer) {
            computer.removeThrusterAt(blockEntity.getBlockPos());
        } else if (previousOwner instanceof IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(blockEntity.getBlockPos());
        }
    }

    /**
     * Unlinks, then restores the kinetic full speed so that the propeller runs as if uncontrolled.
     * The State is created even for unsupported block entities, but the speed is only written for
     * supported ones.
     */
    public static void clearLinked(BlockEntity blockEntity) {
        State state = state(blockEntity);
        releaseAeroEngineControls(blockEntity, state);
        state.offsetToComputer = null;
        state.allocatedForce = null;
        state.controlActive = false;
        state.outputEnabled = false;
        state.commandedThrottle = 0.0F;
        float nativeSpeed = fullRotationSpeed(blockEntity);
        state.targetRotationSpeed = nativeSpeed;
        state.outputRotationSpeed = nativeSpeed;
        state.lastAllocatedMagnitude = 0.0D;
        state.lastAppliedMagnitude = 0.0D;
        if (isSupportedPropeller(blockEntity)) {
            setRotationSpeed(blockEntity, nativeSpeed);
            markAndSync(blockEntity);
        }
    }

    public static boolean isLinked(BlockEntity blockEntity) {
        return isSupportedPropeller(blockEntity) && state(blockEntity).offsetToComputer != null;
    }

    public static boolean isLinkConfigurationValid(BlockEntity blockEntity) {
        return isLinked(blockEntity) && !blockEntity.isRemoved() && isSupportedPropeller(blockEntity);
    }

    public static boolean shouldHoldCommandedRotationSpeed(BlockEntity blockEntity) {
        return isSupportedPropeller(blockEntity) && isLinkConfigurationValid(blockEntity);
    }

    /**
     * Returns an absolute position, or null when the unit is unsupported or unlinked.
     */
    public static BlockPos getLinkedPosition(BlockEntity blockEntity) {
        if (!isLinked(blockEntity)) {
            return null;
        }
        BlockPos offset = state(blockEntity).offsetToComputer;
        return offset == null ? null : blockEntity.getBlockPos().offset(offset);
    }

    /**
     * The nozzle points opposite the force, snapped to its dominant axis, with ties going first to
     * Y and then to X. For example, a force of (0.6,0,-0.8) gives a nozzle of (-0.6,0,0.8), which
     * snaps to SOUTH.
     */
    public static Direction getNozzleDirection(BlockEntity blockEntity) {
        double[] force = positiveForceDirection(blockEntity);
        double x = -force[0];
        double y = -force[1];
        double z = -force[2];
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);

        if (ay >= ax && ay >= az) {
            return y >= 0.0D ? Direction.UP : Direction.DOWN;
        }
        if (ax >= az) {
            return x >= 0.0D ? Direction.EAST : Direction.WEST;
        }
        return z >= 0.0D ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * A reverse request is honoured only when reverse is allowed; otherwise the positive direction
     * is returned anyway.
     */
    public static double[] getForceDirection(BlockEntity blockEntity, boolean reverse) {
        double[] direction = positiveForceDirection(blockEntity);
        if (reverse && isReverseAllowed(blockEntity)) {
            return new double[] { -direction[0], -direction[1], -direction[2] };
        }
        return direction;
    }

    /**
     * Half-angle of an Aero Engine vector bearing, or zero unless the bearing
     * is running with a complete nozzle attached.
     */
    public static float getHalfAngleDeg(BlockEntity blockEntity) {
        AeroEngineVectorBearingBridge bearing = aeroEngineVectorBearing(blockEntity);
        if (bearing == null || !bearing.cfc$isRunning() || !bearing.cfc$isAttachedNozzleComplete()) {
            return 0.0F;
        }
        return AeroEngineVectorBearingMath.effectiveHalfAngleDeg(bearing.cfc$getMaxAngleDeg());
    }

    /**
     * Returns 0 for unsupported units and for disallowed reverse. The measured thrust is clamped
     * into the range 0 to Float.MAX_VALUE before being narrowed to float.
     */
    public static float getMaximumThrust(BlockEntity blockEntity, boolean reverse) {
        if (!isSupportedPropeller(blockEntity)) {
            return 0.0F;
        }
        if (reverse && !isReverseAllowed(blockEntity)) {
            return 0.0F;
        }
        double thrust = availableThrust(blockEntity, reverse ? -1 : 1);
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0D, thrust));
    }

    /**
     * Exhaust-reverse fans can always reverse, other engine fans never can, and every other
     * supported propeller follows its allowReverse flag.
     */
    public static boolean isReverseAllowed(BlockEntity blockEntity) {
        return hasAeroEngineExhaustReverseControl(blockEntity)
            || (supportsReverseConfig(blockEntity) && state(blockEntity).allowReverse);
    }

    /**
     * The new setting is applied at once, so a reverse demand that is now blocked drops to zero in
     * the same call.
     */
    public static void setReverseAllowed(BlockEntity blockEntity, boolean allowed) {
        if (!supportsReverseConfig(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        state.allowReverse = allowed;
        applyCommand(blockEntity);
        markAndSync(blockEntity);
    }

    public static boolean supportsReverseConfig(BlockEntity blockEntity) {
        return isSupportedPropeller(blockEntity) && !isAeroEngineFan(blockEntity);
    }

    /**
     * Returns the thrust point relative to the block centre: the fan's airflow origin if it is
     * finite, otherwise a fixed offset behind the facing, otherwise zero. Non-fans always get
     * zero.
     */
    public static float[] getThrustCenterOffset(BlockEntity blockEntity) {
        if (!isAeroEngineFan(blockEntity)) {
            return new float[] { 0.0F, 0.0F, 0.0F };
        }
        Accessors accessors = accessors(blockEntity);
        refreshAeroEngineThrustCache(blockEntity);
        try {
            Object value = accessors.cachedAirflowOrigin() == null ? null : accessors.cachedAirflowOrigin().get(blockEntity);
            if (value instanceof Vec3 origin) {
                Vec3 center = blockEntity.getBlockPos().getCenter();
                double x = origin.x - center.x;
                double y = origin.y - center.y;
                double z = origin.z - center.z;
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                    return new float[] { (float) x, (float) y, (float) z };
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (accessors.getCachedFacing() != null
                && accessors.getCachedFacing().invoke(blockEntity) instanceof Direction facing) {
                return aeroEngineThrustCenterOffset(facing);
            }
        } catch (Throwable ignored) {
        }
        return new float[] { 0.0F, 0.0F, 0.0F };
    }

    /**
     * For example, facing EAST (step x = 1) gives (-3.5, 0, 0), which places the thrust point
     * three and a half blocks west of the block centre.
     */
    static float[] aeroEngineThrustCenterOffset(Direction facing) {
        return new float[] { -3.5F * facing.getStepX(), -3.5F * facing.getStepY(), -3.5F * facing.getStepZ() };
    }

    /**
     * An engine fan counts as active only with forward capacity. Other propellers count if either
     * spin direction has more than 1e-4 of thrust.
     */
    public static boolean isActive(BlockEntity blockEntity) {
        if (!isSupportedPropeller(blockEntity) || blockEntity.isRemoved() || !hasAssembledBearing(blockEntity)) {
            return false;
        }
        if (isAeroEngineFan(blockEntity)) {
            return availableThrust(blockEntity, 1) > 1.0E-4D;
        }
        return Math.max(availableThrust(blockEntity, 1), availableThrust(blockEntity, -1)) > 1.0E-4D;
    }

    /**
     * Activating only sets the flag; output waits for setThrottle. Deactivating disables output
     * and immediately re-runs applyCommand, which writes zero speed.
     */
    public static void setControlActive(BlockEntity blockEntity, boolean active) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        state.controlActive = active;
        if (!active) {
            state.outputEnabled = false;
            applyCommand(blockEntity);
        }
    }

    /**
     * Copies only the first three components, and null or shorter arrays clear the demand. The new
     * force takes effect at the next applyCommand rather than here.
     */
    public static void setAllocatedForce(BlockEntity blockEntity, double[] force) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        state.allocatedForce = force == null || force.length < 3
            ? null
            : new double[] { force[0], force[1], force[2] };
    }

    /**
     * The throttle is clamped to 0..1 and acts only as an on/off gate above 1e-6; the thrust
     * magnitude itself comes from the allocated force.
     */
    public static void setThrottle(BlockEntity blockEntity, float throttle) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        state.commandedThrottle = Mth.clamp(throttle, 0.0F, 1.0F);
        state.outputEnabled = state.controlActive && state.commandedThrottle > 1.0E-6F;
        applyCommand(blockEntity);
    }

    /**
     * Returns a copy so that callers cannot change the stored demand.
     */
    public static double[] getDebugAllocatedForce(BlockEntity blockEntity) {
        double[] force = state(blockEntity).allocatedForce;
        return force == null ? null : force.clone();
    }

    public static double getDebugAllocatedMagnitude(BlockEntity blockEntity) {
        return state(blockEntity).lastAllocatedMagnitude;
    }

    public static double getDebugAppliedMagnitude(BlockEntity blockEntity) {
        return state(blockEntity).lastAppliedMagnitude;
    }

    public static float getDebugThrottle(BlockEntity blockEntity) {
        return state(blockEntity).commandedThrottle;
    }

    public static boolean isDebugControlActive(BlockEntity blockEntity) {
        State state = state(blockEntity);
        return state.controlActive && state.outputEnabled;
    }

    /**
     * The reverse flag and link offset are always written. Live status is added only to client
     * packets, so it is never persisted to disk.
     */
    public static void save(BlockEntity blockEntity, CompoundTag tag, boolean clientPacket) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        tag.putBoolean(TAG_PREFIX + "allow_reverse", state.allowReverse);
        if (state.offsetToComputer != null) {
            tag.putBoolean(TAG_PREFIX + "linked", true);
            tag.putInt(TAG_PREFIX + "ox", state.offsetToComputer.getX());
            tag.putInt(TAG_PREFIX + "oy", state.offsetToComputer.getY());
            tag.putInt(TAG_PREFIX + "oz", state.offsetToComputer.getZ());
        }
        if (!clientPacket) {
            return;
        }
        if (blockEntity instanceof AeroEngineFanReverseControlBridge reverseControl) {
            tag.putBoolean(
                TAG_PREFIX + "reverse_control_active",
                reverseControl.cfc$isFCCReverseControlActive());
            tag.putBoolean(
                TAG_PREFIX + "reverse_desired",
                reverseControl.cfc$isFCCReverseDesired());
        }
        tag.putBoolean(TAG_PREFIX + "control_active", state.controlActive);
        tag.putBoolean(TAG_PREFIX + "output_enabled", state.outputEnabled);
        tag.putBoolean(TAG_PREFIX + "ready", state.lastReady);
        tag.putFloat(TAG_PREFIX + "throttle", state.commandedThrottle);
        tag.putFloat(TAG_PREFIX + "input_rpm", state.inputSpeedRpm);
        tag.putFloat(TAG_PREFIX + "target_speed", state.targetRotationSpeed);
        tag.putFloat(TAG_PREFIX + "output_speed", state.outputRotationSpeed);
        tag.putDouble(TAG_PREFIX + "available", state.lastAvailableThrust);
        tag.putDouble(TAG_PREFIX + "allocated", state.lastAllocatedMagnitude);
        tag.putDouble(TAG_PREFIX + "applied", state.lastAppliedMagnitude);
        tag.putDouble(TAG_PREFIX + "force_x", state.forceX);
        tag.putDouble(TAG_PREFIX + "force_y", state.forceY);
        tag.putDouble(TAG_PREFIX + "force_z", state.forceZ);
        tag.putInt(TAG_PREFIX + "speed_sign", state.lastSpeedSign);
    }

    public static void load(BlockEntity blockEntity, CompoundTag tag, boolean clientPacket) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        // Engine fans never keep allowReverse. For other propellers a missing key defaults to
        // true, which matches the default in State.
        state.allowReverse = !isAeroEngineFan(blockEntity)
            && (!tag.contains(TAG_PREFIX + "allow_reverse")
                || tag.getBoolean(TAG_PREFIX + "allow_reverse"));
        if (tag.getBoolean(TAG_PREFIX + "linked") && tag.contains(TAG_PREFIX + "ox")) {
            state.offsetToComputer = new BlockPos(
                tag.getInt(TAG_PREFIX + "ox"),
                tag.getInt(TAG_PREFIX + "oy"),
                tag.getInt(TAG_PREFIX + "oz"));
        } else {
            state.offsetToComputer = null;
        }
        // Client packets restore the display status. The fan's reverse visual is shown only when
        // it is linked, active and reported active by the server.
        if (clientPacket) {
            state.controlActive = tag.getBoolean(TAG_PREFIX + "control_active");
            state.outputEnabled = tag.getBoolean(TAG_PREFIX + "output_enabled");
            state.lastReady = tag.getBoolean(TAG_PREFIX + "ready");
            state.commandedThrottle = tag.getFloat(TAG_PREFIX + "throttle");
            state.inputSpeedRpm = tag.getFloat(TAG_PREFIX + "input_rpm");
            state.targetRotationSpeed = tag.getFloat(TAG_PREFIX + "target_speed");
            state.outputRotationSpeed = tag.getFloat(TAG_PREFIX + "output_speed");
            state.lastAvailableThrust = tag.getDouble(TAG_PREFIX + "available");
            state.lastAllocatedMagnitude = tag.getDouble(TAG_PREFIX + "allocated");
            state.lastAppliedMagnitude = tag.getDouble(TAG_PREFIX + "applied");
            state.forceX = tag.getDouble(TAG_PREFIX + "force_x");
            state.forceY = tag.getDouble(TAG_PREFIX + "force_y");
            state.forceZ = tag.getDouble(TAG_PREFIX + "force_z");
            state.lastSpeedSign = tag.contains(TAG_PREFIX + "speed_sign") ? tag.getInt(TAG_PREFIX + "speed_sign") : 1;
            if (blockEntity instanceof AeroEngineFanReverseControlBridge reverseControl) {
                reverseControl.cfc$readReverseVisualState(
                    state.offsetToComputer != null
                        && state.controlActive
                        && tag.getBoolean(TAG_PREFIX + "reverse_control_active"),
                    tag.getBoolean(TAG_PREFIX + "reverse_desired"));
            }
        } else {
            // A disk load resets all command state, so a reloaded unit stays idle until the
            // computer commands it again. A linked unit is also parked at zero speed.
            releaseAeroEngineControls(blockEntity, state);
            state.allocatedForce = null;
            state.controlActive = false;
            state.outputEnabled = false;
            state.commandedThrottle = 0.0F;
            state.targetRotationSpeed = 0.0F;
            state.outputRotationSpeed = 0.0F;
            state.clientSyncTicks = 0;
            if (state.offsetToComputer != null) {
                setRotationSpeed(blockEntity, 0.0F);
            }
        }
    }

    /**
     * Controls are released and the owner is told to drop this thruster only when
     * BlockEntityRemovalUtil reports that the block is being removed. Otherwise the link is kept.
     */
    public static void onRemoved(BlockEntity blockEntity) {
        if (!isSupportedPropeller(blockEntity)) {
            return;
        }
        State state = state(blockEntity);
        if (blockEntity.getLevel() != null && BlockEntityRemovalUtil.isBlockBeingRemoved(blockEntity)) {
            releaseAeroEngineControls(blockEntity, state);
        }
        if (state.offsetToComputer == null
            || blockEntity.getLevel() == null
            || !BlockEntityRemovalUtil.isBlockBeingRemoved(blockEntity)) {
            return;
        }

        BlockPos linkPos = blockEntity.getBlockPos().offset(state.offsetToComputer);
        BlockEntity linked = blockEntity.getLevel().getBlockEntity(linkPos);
        if (linked instanceof FlightControlComputerBlockEntity computer) {
            computer.removeThrusterAt(blockEntity.getBlockPos());
        } else if (linked instanceof IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(blockEntity.getBlockPos());
        }
        state.offsetToComputer = null;
        state.allocatedForce = null;
        state.controlActive = false;
        state.outputEnabled = false;
    }

    /**
     * Returns false only for unsupported units; for supported ones it always adds at least a
     * header line.
     */
    public static boolean addToGoggleTooltip(BlockEntity blockEntity, List<Component> tooltip) {
        if (!isSupportedPropeller(blockEntity)) {
            return false;
        }
        State state = state(blockEntity);
        tooltip.add(Component.translatable(
                "goggle.create_flight_control.aeronautics_propeller.header",
                blockEntity.getBlockState().getBlock().getName())
            .withStyle(ChatFormatting.GRAY));
        if (state.offsetToComputer == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.aeronautics_propeller.not_linked")
                .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }
        // An index of 0 means no index is known, and the tooltip then falls back to the unindexed
        // wording.
        int engineIndex = 0;
        int mountIndex = 0;
        boolean linkedToMount = false;
        if (blockEntity.getLevel() != null) {
            BlockPos linkPos = blockEntity.getBlockPos().offset(state.offsetToComputer);
            BlockEntity linked = blockEntity.getLevel().getBlockEntity(linkPos);
            if (linked instanceof FlightControlComputerBlockEntity computer) {
                engineIndex = computer.getThrusterIndex(blockEntity.getBlockPos());
            } else if (linked instanceof IFCCSwivelMount mount) {
                linkedToMount = true;
                BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
                if (computerPos != null
                    && blockEntity.getLevel().getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
                    mountIndex = computer.getMountIndex(linkPos);
                }
            }
        }
        if (engineIndex > 0) {
            tooltip.add(Component.translatable(
                    "goggle.create_flight_control.aeronautics_propeller.linked_indexed",
                    engineIndex)
                .withStyle(ChatFormatting.GREEN));
        } else if (linkedToMount) {
            tooltip.add(Component.translatable(
                    mountIndex > 0
                        ? "goggle.create_flight_control.swivel_mount.linked_mount_indexed"
                        : "goggle.create_flight_control.swivel_mount.linked_mount",
                    mountIndex)
                .withStyle(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.aeronautics_propeller.linked")
                .withStyle(ChatFormatting.GREEN));
        }

        boolean working = state.controlActive && state.outputEnabled && state.lastReady;
        tooltip.add(Component.translatable(working
                    ? "goggle.create_flight_control.aeronautics_propeller.active"
                    : "goggle.create_flight_control.aeronautics_propeller.inactive")
            .withStyle(working ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        // Target and output speeds are multiplied by 10/3, the inverse of the 0.3 in
        // fullRotationSpeed, so that they read in input units.
        tooltip.add(Component.translatable(
                "goggle.create_flight_control.aeronautics_propeller.speed",
                format(state.inputSpeedRpm),
                format(state.targetRotationSpeed * 10.0F / 3.0F),
                format(state.outputRotationSpeed * 10.0F / 3.0F))
            .withStyle(ChatFormatting.AQUA));
        if (supportsReverseConfig(blockEntity)) {
            tooltip.add(Component.translatable(state.allowReverse
                        ? "goggle.create_flight_control.aeronautics_propeller.reverse_allowed"
                        : "goggle.create_flight_control.aeronautics_propeller.reverse_blocked")
                .withStyle(state.allowReverse ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
        tooltip.add(Component.translatable(
                "goggle.create_flight_control.aeronautics_propeller.direction",
                format2(state.forceX),
                format2(state.forceY),
                format2(state.forceZ))
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Thrust values are rounded to whole numbers with a fixed locale.
        tooltip.add(Component.translatable(
                "goggle.create_flight_control.aeronautics_propeller.thrust",
                String.format(Locale.ROOT, "%.0f", state.lastAllocatedMagnitude),
                String.format(Locale.ROOT, "%.0f", state.lastAppliedMagnitude),
                String.format(Locale.ROOT, "%.0f", state.lastAvailableThrust))
            .withStyle(ChatFormatting.BLUE));
        return true;
    }

    private static String format(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String format2(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Sends a block update to clients every CLIENT_SYNC_INTERVAL calls, or at once whenever the
     * fan's reverse-active or reverse-desired state has changed since the last sync.
     */
    private static void syncOccasionally(BlockEntity blockEntity, State state) {
        boolean reverseActive = blockEntity instanceof AeroEngineFanReverseControlBridge bridge
            && bridge.cfc$isFCCReverseControlActive();
        boolean reverse = reverseActive
            && ((AeroEngineFanReverseControlBridge) blockEntity).cfc$isFCCReverseDesired();
        boolean reverseChanged = reverseActive != state.lastSyncedReverseActive
            || reverse != state.lastSyncedReverse;
        if (++state.clientSyncTicks < CLIENT_SYNC_INTERVAL && !reverseChanged) {
            return;
        }
        state.clientSyncTicks = 0;
        state.lastSyncedReverseActive = reverseActive;
        state.lastSyncedReverse = reverse;
        if (blockEntity.getLevel() instanceof ServerLevel serverLevel) {
            serverLevel.sendBlockUpdated(blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity.getBlockState(), 3);
        }
    }

    /**
     * Marks the block entity for saving and, on a server, pushes an update straight away.
     */
    private static void markAndSync(BlockEntity blockEntity) {
        blockEntity.setChanged();
        if (blockEntity.getLevel() instanceof ServerLevel serverLevel) {
            serverLevel.sendBlockUpdated(blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity.getBlockState(), 3);
        }
    }

    /**
     * The cached reflection handles for one propeller class; any component is null when that
     * member was not found.
     */
    private record Accessors(
        Method getRotationSpeed,
        Method setRotationSpeed,
        Field rotationSpeed,
        Method getScaledThrust,
        Method getDirectionIndependentSpeed,
        Method getBlockDirection,
        Method getMovedContraption,
        Field thrustDirection,
        Method getCachedStructure,
        Method getEngineType,
        Method refreshThrustDirectionCache,
        Method getCachedFacing,
        Field cachedBaseThrustDirection,
        Field cachedThrustDirection,
        Field cachedAirflowOrigin
    ) {
    }

    private record StructureAccessors(Method engineType) {
    }

    /**
     * Per-block-entity link, command and status data. Most fields are volatile so that other
     * threads read the latest values. The sync counter and last-synced flags are plain fields
     * touched only by syncOccasionally and its resets.
     */
    private static final class State {
        /**
         * Serializes the temporary speed writes made during thrust measurement on one block
         * entity.
         */
        private final Object measurementLock = new Object();
        private volatile BlockPos offsetToComputer;
        private volatile double[] allocatedForce;
        private volatile boolean controlActive;
        private volatile boolean outputEnabled;
        private volatile boolean allowReverse = true;
        private volatile boolean lastReady;
        private volatile float commandedThrottle;
        private volatile float inputSpeedRpm;
        private volatile float targetRotationSpeed;
        private volatile float outputRotationSpeed;
        private volatile double lastAvailableThrust;
        private volatile double lastAllocatedMagnitude;
        private volatile double lastAppliedMagnitude;
        private volatile double forceX;
        /**
         * The default force axis is +Y, matching the fallback direction used by nativeDirection.
         */
        private volatile double forceY = 1.0D;
        private volatile double forceZ;
        private volatile int lastSpeedSign = 1;
        /**
         * The bearing currently holding this fan's target direction, or null when no lease is
         * held.
         */
        private volatile AeroEngineVectorBearingBridge vectorBearingLeaseOwner;
        private int clientSyncTicks;
        private boolean lastSyncedReverseActive;
        private boolean lastSyncedReverse;
    }
}
