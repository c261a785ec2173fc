/*
 * Estimates how much force a thruster block entity from another mod can produce right now, and
 * which way it pushes, by reading its state through reflection. `call` and `field` look up members
 * by name on the runtime class and cache them in per-class maps so repeated ticks skip the lookup.
 * `capacity` chains these reads through the thruster's enabled flag, throttle limit, fuel or
 * energy checks and config values into one force figure. `direction` turns the thruster's local
 * thrust vector into the opposite, reaction direction. Any reflective or runtime failure becomes
 * zero force or a zero vector instead of an exception.
 */
package ace.flight.neoforge.compat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;

import org.joml.Vector3d;

public final class GadgetsThrusterAccess {
    private GadgetsThrusterAccess() {}

    /**
     * Per-class cache of resolved methods, keyed by method name only. The parameter types of the
     * first successful lookup decide which overload is stored for that name.
     */
    private static final ClassValue<ConcurrentHashMap<String, Method>> METHODS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<String, Method> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private static final ClassValue<ConcurrentHashMap<String, Field>> FIELDS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<String, Field> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    /**
     * Walks from the runtime class up through its superclasses because `getDeclaredMethod` only
     * sees members declared on one class, including non-public ones. The first match is made
     * accessible and cached under the runtime class. If no class in the chain declares it,
     * `NoSuchMethodException` is thrown with the bare name.
     */
    public static Object call(Object thruster,
                              String name,
                              Class<?>[] types,
                              Object... args) throws ReflectiveOperationException {
        Class<?> type = thruster.getClass();
        Method method = METHODS.get(type).get(name);
        if (method == null) {
            for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
                try {
                    method = owner.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    METHODS.get(type).put(name, method);
                    break;
                } catch (NoSuchMethodException ignored) {
                }
            }
        }

        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        return method.invoke(thruster, args);
    }

    public static Object call(Object thruster, String name) throws ReflectiveOperationException {
        return call(thruster, name, new Class<?>[0]);
    }

    /**
     * Only the runtime class's own declared fields are searched, not inherited ones, so a missing
     * name throws `NoSuchFieldException`.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner.getClass();
        Field field = FIELDS.get(type).get(name);
        if (field == null) {
            field = type.getDeclaredField(name);
            field.setAccessible(true);
            FIELDS.get(type).put(name, field);
        }
        return field.get(owner);
    }

    private static double number(Object thruster, String name) throws ReflectiveOperationException {
        return ((Number) call(thruster, name)).doubleValue();
    }

    /**
     * Resolves the config holder through the thruster's own class loader without initialising it,
     * reads its static `COMMON` instance, and unwraps the named config entry as a double.
     */
    private static double config(Object thruster, String name) throws ReflectiveOperationException {
        Class<?> configs = Class.forName(
                "com.rieno.gadgetsandgizmos.config.CTConfigs",
                false,
                thruster.getClass().getClassLoader());
        Object common = configs.getField("COMMON").get(null);
        ModConfigSpec.ConfigValue<?> value =
                (ModConfigSpec.ConfigValue<?>) field(common, name);
        return ((Number) value.get()).doubleValue();
    }

    public static float maximumThrottle(Object thruster) throws ReflectiveOperationException {
        // Limits the reported throttle to [0, 1]. A NaN limit stays NaN, and `capacity` rejects
        // it.
        return (float) Math.clamp(number(thruster, "getMaxThrottle"), 0.0D, 1.0D);
    }

    /**
     * Returns zero for removed, unloaded or disabled thrusters and on any reflection or runtime
     * failure, so callers never need to handle exceptions.
     */
    public static float capacity(BlockEntity thruster) {
        try {
            if (thruster.isRemoved() || thruster.getLevel() == null) {
                return 0.0F;
            }
            if (!((Boolean) call(thruster, "isEnabled"))) {
                return 0.0F;
            }
            double limit = maximumThrottle(thruster);
            // Written as a negation so that NaN is rejected along with zero.
            if (!(limit > 0.0D)) {
                return 0.0F;
            }

            boolean focused = (Boolean) call(thruster, "isFocusedMode");
            double upgrade = number(thruster, "getPropulsionPowerMultiplier");
            double atmosphere = number(thruster, "getCurrentAirPressure");
            if (focused) {
                IEnergyStorage energy = (IEnergyStorage) call(thruster, "getEnergyStorage");
                // Energy cost scales with throttle. For example, 40 FE per tick at limit 0.5 costs
                // 20, and a drain multiplier of 1.5 makes 30 required. Each stage has a floor of
                // 1. The extraction is only simulated, so no energy is removed here.
                int cost = (int) Math.max(1.0D, Math.max(1.0D, config(thruster, "focusedModeFePerTick")) * limit);
                int required = (int) Math.max(1.0D,
                        cost * number(thruster, "getProcessingFuelDrainMultiplier"));
                // A beam that already fuelled the thruster this tick is enough even when the
                // stored energy falls short.
                if (!((Boolean) field(thruster, "beamFueledThisTick"))
                        && energy.extractEnergy(required, true) < required) {
                    return 0.0F;
                }
            } else if (!((Boolean) call(thruster, "hasInfiniteSolidFuel"))
                    && number(thruster, "getSolidFuelTicks") <= 0.0D) {
                // With no burning solid fuel left, the stack in slot 3 is checked for a solid fuel
                // profile that could still ignite.
                IItemHandler inventory = (IItemHandler) call(thruster, "getItemInventory");
                Object solid = call(thruster, "getSolidFuelProfile",
                        new Class<?>[]{ItemStack.class},
                        inventory.getStackInSlot(3));
                if (solid != null) {
                    boolean blaze =
                            "createthrusters:oxidized_creative_blaze_cake".equals(
                                    call(solid, "fuelId"));
                    // For one specific fuel id, pressure is fixed at 1. Otherwise it is sampled
                    // from the dimension's air pressure at the block centre, projected out of any
                    // sub-level into world space. The multiplier becomes the fuel's power times
                    // the active upgrade multiplier.
                    atmosphere = blaze
                            ? 1.0D
                            : DimensionPhysicsData.getAirPressure(
                                    thruster.getLevel(),
                                    Sable.HELPER.projectOutOfSubLevel(
                                            thruster.getLevel(),
                                            new Vector3d(
                                                    thruster.getBlockPos().getX() + 0.5D,
                                                    thruster.getBlockPos().getY() + 0.5D,
                                                    thruster.getBlockPos().getZ() + 0.5D)));
                    upgrade = number(solid, "powerMultiplier")
                            * number(thruster, "getActivePropulsionUpgradeMultiplier");
                } else {
                    // Without a solid fuel item, the thruster needs a non-empty tank holding a
                    // fluid it accepts.
                    FluidTank fuel = (FluidTank) call(thruster, "getFuelTank");
                    if (fuel.isEmpty()
                            || !((Boolean) call(thruster, "isValidFuel",
                            new Class<?>[]{FluidStack.class},
                            fuel.getFluid()))) {
                        return 0.0F;
                    }
                }
            }

            double base = config(thruster, "thrusterBaseThrust");
            if (base <= 0.0D) {
                // A non-positive configured base thrust falls back to 960.
                base = 960.0D;
            }
            if (focused) {
                base *= Math.max(0.0D, config(thruster, "beamThrustMultiplier"));
            }
            // Each factor scales the result linearly. For example, base 960 with upgrade 1, limit
            // 0.5 and pressure 1 gives 480.
            double force = base * upgrade * limit * atmosphere;
            // Non-finite or non-positive results become zero, and very large finite values are
            // capped at the largest float.
            return Double.isFinite(force) && force > 0.0D
                    ? (float) Math.min(force, Float.MAX_VALUE)
                    : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return 0.0F;
        }
    }

    public static double[] direction(Object thruster) {
        try {
            // A normalized vector has a squared length near 1, so a value under 0.5 or a
            // non-finite value marks a degenerate direction. The result is the negated vector, the
            // reaction to the exhaust direction.
            Vec3 local = ((Vec3) call(thruster, "getLocalThrustDirection")).normalize();
            if (!Double.isFinite(local.lengthSqr()) || local.lengthSqr() < 0.5D) {
                return new double[3];
            }
            return new double[]{-local.x, -local.y, -local.z};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return new double[3];
        }
    }
}
