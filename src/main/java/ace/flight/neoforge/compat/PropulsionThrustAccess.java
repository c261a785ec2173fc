/*
 * Reads a thruster object from another mod entirely through reflection and turns its state into an
 * FCCThrustResponse holding a thrust coefficient, a startup envelope, a throttle limit and the
 * current force. sample picks one of four branches (creative, ion, solid fuel, fluid fuel),
 * gathers the multipliers and resource figures for that branch, then hands them to
 * PropulsionThrustMath. Every lookup goes through an Access object cached per runtime class in a
 * ClassValue. Any reflective, runtime or linkage failure ends as UNAVAILABLE or zero force, so an
 * absent or changed member makes the call degrade instead of throwing.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.FCCThrustResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class PropulsionThrustAccess {
    /**
     * Package prefix joined with relative names for Class.forName; the config, solid fuel manager
     * and fuel helper classes are all looked up under it.
     */
    private static final String ROOT = "dev.propulsionteam.propulsionsimulated.";
    /**
     * Builds one Access per runtime class the first time that class is asked for and returns the
     * same one afterwards, so member resolution is paid once per class.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            return new Access(type);
        }
    };

    private PropulsionThrustAccess() {
    }

    /**
     * blocks is treated as a cluster edge length and cubed. Early returns happen before any branch
     * work: a non-positive or non-finite unit factor, a term that is not a controller, or no
     * unobstructed blocks all give UNAVAILABLE.
     */
    public static FCCThrustResponse sample(Object term, int blocks, long gameTime, boolean gameplayEnabled) {
        try {
            Access term_access = access(term);
            double units_per_kilonewton = term_access.number(term, "getThrustUnitsPerKn");
            if (!Double.isFinite(units_per_kilonewton) || units_per_kilonewton <= 0.0)
                return FCCThrustResponse.UNAVAILABLE;
            if (!term_access.bool(term, "isController") || term_access.number(term, "getUnobstructedBlocks") <= 0.0)
                return FCCThrustResponse.UNAVAILABLE;

            boolean creative = term_access.bool(term, "isCreative");
            // Creative takes precedence over ion, and ion over solid. Solid is detected by the
            // presence of getFuelStack, not by a flag, so any remaining non-creative term falls
            // into the fluid branch.
            boolean ion = !creative && term_access.bool(term, "isIon");
            boolean solid = !creative && !ion && term_access.hasMethod("getFuelStack");
            double base_thrust = ion ? config_number("ION_THRUSTER_BASE_THRUST") :
                term_access.number(term, "getBaseThrust");
            // These defaults serve the creative case and the single-block cases. A rate of 0 makes
            // the resource limit 1.0, and zero available oxidizer skips the oxidizer limit.
            double fuel_multiplier = 1.0;
            double fuel_efficiency = 1.0;
            double cluster_multiplier = 1.0;
            double oxidizer_multiplier = 1.0;
            double fuel_rate = 0.0;
            double available_fuel = 1.0;
            double fuel_accumulator = 0.0;
            double oxidizer_rate = 0.0;
            double available_oxidizer = 0.0;
            double oxidizer_accumulator = 0.0;
            // Example: blocks 3 gives 27. Zero or negative sizes give 0 or a negative cube, which
            // is raised to 1.
            int cluster_blocks = Math.max(1, blocks * blocks * blocks);

            if (ion) {
                // The ion resource is stored energy, drained at the configured full-throttle rate
                // per block times the number of blocks.
                available_fuel = term_access.number(term, "getEnergyStoredFe");
                fuel_accumulator = term_access.fieldNumber(term, "energyDrainAccumulator");
                fuel_rate =
                    config_number("ION_THRUSTER_FE_PER_TICK_AT_FULL_THROTTLE") * cluster_blocks;
                // The thrust multiplier grows with the block count times a per-size static factor
                // and stays 1.0 for a single block.
                if (blocks > 1)
                    cluster_multiplier = cluster_blocks *
                        term_access.staticNumber("getIonMultiblockThrustMultiplier", blocks);
            } else if (solid) {
                ItemStack fuel = (ItemStack) term_access.call(term, "getFuelStack");
                // An empty stack, invalid fuel or no active burn rejects the sample before the
                // fuel manager is looked up.
                if (fuel.isEmpty() || !term_access.bool(term, "validFuel") ||
                    !term_access.bool(term, "hasActiveBurn"))
                    return FCCThrustResponse.UNAVAILABLE;
                Class<?> manager = Class.forName(ROOT + "content.thruster.SolidThrusterFuelManager");
                Object fuel_properties =
                    ACCESS.get(manager).call(null, "getProperties", new Class<?>[]{ItemStack.class}, fuel);
                if (fuel_properties == null)
                    return FCCThrustResponse.UNAVAILABLE;
                fuel_multiplier = ACCESS.get(fuel_properties.getClass())
                    .number(fuel_properties, "thrustMultiplier");
                if (term_access.bool(term, "isSuperHeated"))
                    fuel_multiplier *= 2.0;
                fuel_efficiency = ACCESS.get(manager)
                    .numberWithArgument(null, "getEfficiency", Item.class, fuel.getItem());
                // Remaining burn time is the resource. It is truncated to int for the
                // infinite-burn check.
                available_fuel = term_access.number(term, "getDisplayBurnTimeRemaining");
                Class<?> fuel_helper = Class.forName(
                    ROOT + "content.thruster.solid_fuel_thruster.SolidFuelThrusterFuelHelper");
                boolean infinite = (Boolean) ACCESS.get(fuel_helper)
                    .call(null, "isInfiniteBurnTime", new Class<?>[]{int.class},
                        (int) available_fuel);
                // Infinite burns never run dry, so they impose no resource limit.
                if (infinite) {
                    available_fuel = 1.0;
                } else {
                    // A rate of 1.0 means burn time drains one unit per tick at full throttle.
                    fuel_rate = 1.0;
                    fuel_accumulator = term_access.fieldNumber(term, "burnDrainAccumulator");
                }
            } else if (!creative) {
                FluidStack fuel = (FluidStack) term_access.call(term, "fluidStack");
                if (fuel.isEmpty() || !term_access.bool(term, "isWorking"))
                    return FCCThrustResponse.UNAVAILABLE;
                Object fuel_properties =
                    term_access.call(term, "getFuelProperties", new Class<?>[]{Fluid.class},
                        fuel.getFluid());
                if (fuel_properties == null)
                    return FCCThrustResponse.UNAVAILABLE;
                Access property_access = ACCESS.get(fuel_properties.getClass());
                fuel_multiplier = property_access.number(fuel_properties, "thrustMultiplier");
                fuel_efficiency = term_access.number(term, "getFuelEfficiencyMultiplier");
                // The full-throttle consumption of the term is scaled by the fluid's own
                // consumption multiplier.
                fuel_rate = term_access.number(term,
                    "getFuelConsumptionPerTickAtFullThrottle") * property_access.number(
                    fuel_properties, "consumptionMultiplier");
                available_fuel = term_access.number(term, "getFuelAmountMb");
                fuel_accumulator = term_access.fieldNumber(term, "fuelDrainAccumulator");
                // Oxidizer rate is taken from the unscaled fuel_rate before fuel_rate itself is
                // scaled. Example: fuel_rate 2, 8 blocks, cluster fuel efficiency 0.5, oxidizer
                // efficiency 0.8 gives oxidizer_rate 12.8, cluster efficiency 0.4 and fuel_rate
                // 6.4.
                if (blocks > 1) {
                    cluster_multiplier =
                        cluster_blocks * term_access.staticNumber("getMultiblockThrustMultiplier", blocks);
                    double cluster_fuel_efficiency =
                        term_access.staticNumber("getMultiblockFuelEfficiency", blocks);
                    if (term_access.bool(term, "validOxidizer")) {
                        double oxidizer_efficiency =
                            term_access.staticNumber("getMultiblockOxidizerEfficiency", blocks);
                        oxidizer_multiplier =
                            term_access.staticNumber("getMultiblockOxidizerThrustMultiplier", blocks);
                        Object oxidizer_tank = term_access.field(term, "oxidizerTank");
                        Object oxidizer_handler =
                            ACCESS.get(oxidizer_tank.getClass()).call(oxidizer_tank,
                                "getPrimaryHandler");
                        available_oxidizer =
                            ACCESS.get(oxidizer_handler.getClass()).number(oxidizer_handler,
                                "getFluidAmount");
                        oxidizer_accumulator =
                            term_access.fieldNumber(term, "oxidizerDrainAccumulator");
                        oxidizer_rate =
                            fuel_rate * cluster_blocks * oxidizer_efficiency;
                        cluster_fuel_efficiency *= oxidizer_efficiency;
                    }
                    fuel_rate *= cluster_blocks * cluster_fuel_efficiency;
                }
            }

            double atmospheric_factor = term_access.number(term, "calculateAtmosphericFactor");
            double coefficient = PropulsionThrustMath.coefficient(base_thrust, atmospheric_factor,
                fuel_multiplier, fuel_efficiency, cluster_multiplier, oxidizer_multiplier);
            double startup_factor = PropulsionThrustMath.planningEnvelope(
                term_access.number(term, "getStartupProgress"));
            // The drain accumulators build up from this stamp, so the elapsed tick count sets how
            // much drain the next limit must allow for.
            long last_update = (long) term_access.fieldNumber(term, "lastThrustUpdateGameTime");
            // A negative stamp counts as one tick. Otherwise the count includes the coming tick
            // and is clamped to at least 1. Example: gameTime 100 and stamp 98 give 3.
            int delta_ticks = last_update < 0L ? 1 :
                (int) Math.min(Integer.MAX_VALUE, Math.max(1L, gameTime + 1L - last_update));
            // Creative ignores obstruction. Other values are clamped into 0..1 before they become
            // the throttle cap.
            double obstruction_factor =
                creative ? 1.0 : Math.max(0.0, Math.min(1.0,
                    term_access.number(term, "calculateObstructionEffect")));
            // The final throttle is the smallest of the obstruction factor and each resource
            // limit. The oxidizer limit applies only when some oxidizer was read.
            if (!creative) {
                obstruction_factor = Math.min(obstruction_factor,
                    PropulsionThrustMath.resourceThrottleLimit(available_fuel, fuel_accumulator,
                        fuel_rate, delta_ticks, startup_factor));
                if (available_oxidizer > 0.0)
                    obstruction_factor = Math.min(obstruction_factor,
                        PropulsionThrustMath.resourceThrottleLimit(available_oxidizer,
                            oxidizer_accumulator, oxidizer_rate, delta_ticks, startup_factor));
            }

            // Force is read separately by currentForce, which has its own failure handling and
            // gameplay gate.
            return new FCCThrustResponse(
                coefficient, startup_factor, obstruction_factor,
                currentForce(term, gameplayEnabled)
            );
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return FCCThrustResponse.UNAVAILABLE;
        }
    }

    /**
     * Gives zero unless gameplay is enabled and the term is a controller that is active, working
     * and has unobstructed blocks. Example: current thrust 5000 at 1000 units per kN gives 5.0.
     * The division runs before the divisor check, so a zero divisor's infinite or NaN result is
     * caught by the final test.
     */
    public static double currentForce(Object term, boolean gameplayEnabled) {
        if (!gameplayEnabled)
            return 0.0;
        try {
            Access term_access = access(term);
            if (!term_access.bool(term, "isController") || !term_access.bool(term, "isActive") ||
                !term_access.bool(term, "isWorking") ||
                term_access.number(term, "getUnobstructedBlocks") <= 0.0)
                return 0.0;
            double units_per_kilonewton = term_access.number(term, "getThrustUnitsPerKn");
            double force = term_access.number(term, "getCurrentThrust") / units_per_kilonewton;
            return units_per_kilonewton > 0.0 && Double.isFinite(force) ? Math.max(0.0, force) : 0.0;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return 0.0;
        }
    }

    /**
     * Reads the static option field of the config class, then calls its get method and takes the
     * numeric result.
     */
    private static double config_number(String option) throws ReflectiveOperationException {
        Class<?> config = Class.forName(ROOT + "PropulsionConfig");
        Object value = ACCESS.get(config).field(null, option);
        return ACCESS.get(value.getClass()).number(value, "get");
    }

    private static Access access(Object object) {
        return ACCESS.get(object.getClass());
    }

    // Reflective lookups for one class, cached and resolved up the superclass chain.
    private static final class Access {
        private final Class<?> type;
        /**
         * Keyed by name plus the printed parameter list, e.g. "getMultiblockFuelEfficiency[int]",
         * so overloads stay separate.
         */
        private final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<String, Field> fields = new ConcurrentHashMap<>();
        /**
         * Caches absence as well as presence, so a missing method is searched for only once.
         */
        private final ConcurrentHashMap<String, Boolean> optional_methods =
            new ConcurrentHashMap<>();

        private Access(Class<?> type) {
            this.type = type;
        }

        /**
         * Searches declared members from the class up through its superclasses, so private and
         * inherited methods are found, and the nearest declaration wins. Concurrent callers may
         * resolve the same key twice, but each stores an equivalent Method.
         */
        private Method method(String name, Class<?>... parameters) throws NoSuchMethodException {
            String key = name + Arrays.toString(parameters);
            Method cached_method = methods.get(key);
            if (cached_method != null)
                return cached_method;
            Class<?> owner = type;
            while (owner != null) {
                try {
                    Method resolved = owner.getDeclaredMethod(name, parameters);
                    resolved.setAccessible(true);
                    methods.put(key, resolved);
                    return resolved;
                } catch (NoSuchMethodException ignored) {
                    owner = owner.getSuperclass();
                }
            }
            throw new NoSuchMethodException(type.getName() + "." + name);
        }

        /**
         * Checks only the no-argument overload of the name.
         */
        private boolean hasMethod(String name) {
            Boolean cached_present = optional_methods.get(name);
            if (cached_present != null)
                return cached_present;
            try {
                method(name);
                cached_present = true;
            } catch (NoSuchMethodException missing) {
                cached_present = false;
            }
            optional_methods.put(name, cached_present);
            return cached_present;
        }

        private Object call(Object target, String name) throws ReflectiveOperationException {
            return method(name).invoke(target);
        }

        private Object call(Object target, String name, Class<?>[] parameters, Object... arguments)
            throws ReflectiveOperationException {
            return method(name, parameters).invoke(target, arguments);
        }

        /**
         * A non-numeric or null result throws a RuntimeException, which sample and currentForce
         * turn into their fallback.
         */
        private double number(Object target, String name) throws ReflectiveOperationException {
            return ((Number) call(target, name)).doubleValue();
        }

        private boolean bool(Object target, String name) throws ReflectiveOperationException {
            return (Boolean) call(target, name);
        }

        /**
         * Invokes a static method that takes one int, passing a null target.
         */
        private double staticNumber(String name, int value) throws ReflectiveOperationException {
            return ((Number) call(null, name, new Class<?>[]{int.class}, value)).doubleValue();
        }

        private double numberWithArgument(Object target, String name, Class<?> parameter,
            Object value) throws ReflectiveOperationException {
            return ((Number) call(target, name, new Class<?>[]{parameter}, value)).doubleValue();
        }

        /**
         * Cached by name alone, since fields are not overloaded. The search walks superclasses
         * like the method search.
         */
        private Object field(Object target, String name) throws ReflectiveOperationException {
            Field cached_field = fields.get(name);
            if (cached_field != null)
                return cached_field.get(target);
            Class<?> owner = type;
            while (owner != null) {
                try {
                    Field resolved = owner.getDeclaredField(name);
                    resolved.setAccessible(true);
                    fields.put(name, resolved);
                    return resolved.get(target);
                } catch (NoSuchFieldException ignored) {
                    owner = owner.getSuperclass();
                }
            }
            throw new NoSuchFieldException(type.getName() + "." + name);
        }

        private double fieldNumber(Object target, String name) throws ReflectiveOperationException {
            return ((Number) field(target, name)).doubleValue();
        }
    }
}
