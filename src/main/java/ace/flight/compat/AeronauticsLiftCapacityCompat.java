/*
 * Works out how much of a balloon's lift capacity a group of linked thrusters may use. totalDemand
 * adds the owner's demand to that of other heaters found by reflection on the balloon object,
 * counting only those linked to the same computer and grouped under the same balloon.
 * capacityScale turns capacity and demand at a given throttle into a factor of at most 1.
 * nativeThrottleForLiftFraction applies that factor to a requested lift fraction.
 */
package ace.flight.compat;

import ace.flight.api.IFCCThruster;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public final class AeronauticsLiftCapacityCompat {
    /**
     * Capacity or demand at or below this value is treated as zero.
     */
    private static final double EPSILON = 1.0E-9;
    /**
     * Caches one reflective accessor per balloon class. A class with nothing found caches an empty
     * accessor, so the lookup is not repeated.
     */
    private static final Map<Class<?>, HeaterAccessor> HEATER_ACCESSORS = new ConcurrentHashMap<>();

    private AeronauticsLiftCapacityCompat() {
    }

    public static double totalDemand(Object balloon, IFCCThruster owner) {
        if (balloon == null || owner == null) {
            return 0.0;
        }
        // The owner's demand always counts, even when no heater list can be read.
        double total = positiveFinite(owner.getFCCThrottleGroupResourceDemand());
        BlockPos ownerComputer = owner.getFCCLinkedComputerPos();
        Object heaters = getHeaters(balloon);
        if (!(heaters instanceof Iterable<?> iterable) || ownerComputer == null) {
            return total;
        }
        // Identity set seeded with the owner, so the owner and any repeated list entry are counted
        // once.
        Map<IFCCThruster, Boolean> seen = new IdentityHashMap<>();
        seen.put(owner, Boolean.TRUE);
        for (Object heater : iterable) {
            if (!(heater instanceof IFCCThruster thruster) || seen.put(thruster, Boolean.TRUE) != null) {
                continue;
            }
            if (!thruster.isFCCLinked() || !Objects.equals(ownerComputer, thruster.getFCCLinkedComputerPos())) {
                continue;
            }
            // A heater whose group key throws an exception is skipped.
            Object key;
            try {
                key = thruster.getFCCThrottleGroupKey();
            } catch (Throwable ignored) {
                continue;
            }
            // Reference comparison: only heaters whose group key is this exact balloon object are
            // summed.
            if (key == balloon) {
                total += positiveFinite(thruster.getFCCThrottleGroupResourceDemand());
            }
        }
        return total;
    }

    /**
     * Example: capacity 50 and demand 100 at throttle 1 give 0.5. At throttle 0.25 the demand is
     * 25, so the factor is capped at 1.0. Negligible demand also returns 1, while unusable
     * capacity returns 0.
     */
    public static double capacityScale(double capacity, double totalDemand, double throttle) {
        if (!Double.isFinite(capacity) || capacity <= EPSILON) {
            return 0.0;
        }
        double clamped = clamp01(throttle);
        double nativeDemand = positiveFinite(totalDemand) * clamped;
        if (nativeDemand <= EPSILON) {
            return 1.0;
        }
        return Math.min(1.0, capacity / nativeDemand);
    }

    /**
     * Uses the full-throttle factor. With the numbers above, a lift fraction of 0.8 maps to 0.4.
     */
    public static double nativeThrottleForLiftFraction(double capacity, double totalDemand, double liftFraction) {
        double fullScale = capacityScale(capacity, totalDemand, 1.0);
        return clamp01(liftFraction) * fullScale;
    }

    /**
     * Any reflection failure yields null, which totalDemand treats as having no heaters.
     */
    private static Object getHeaters(Object balloon) {
        HeaterAccessor accessor = HEATER_ACCESSORS.computeIfAbsent(
                balloon.getClass(), AeronauticsLiftCapacityCompat::findHeaterAccessor
        );
        try {
            if (accessor.method != null) {
                return accessor.method.invoke(balloon);
            }
            if (accessor.field != null) {
                return accessor.field.get(balloon);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries a public getHeaters first, inherited ones included. It then walks up the class
     * hierarchy, trying a declared getHeaters method before a heaters field at each level.
     */
    private static HeaterAccessor findHeaterAccessor(Class<?> balloonType) {
        try {
            Method method = balloonType.getMethod("getHeaters");
            method.setAccessible(true);
            return new HeaterAccessor(method, null);
        } catch (Throwable ignored) {
        }
        Class<?> current = balloonType;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod("getHeaters");
                method.setAccessible(true);
                return new HeaterAccessor(method, null);
            } catch (Throwable ignored) {
            }
            try {
                Field field = current.getDeclaredField("heaters");
                field.setAccessible(true);
                return new HeaterAccessor(null, field);
            } catch (Throwable ignored) {
            }
            current = current.getSuperclass();
        }
        return new HeaterAccessor(null, null);
    }

    /**
     * NaN, infinities and negatives all become 0.
     */
    private static double positiveFinite(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    /**
     * Non-finite input maps to 0, not to a bound.
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }

    private record HeaterAccessor(Method method, Field field) {
    }
}
