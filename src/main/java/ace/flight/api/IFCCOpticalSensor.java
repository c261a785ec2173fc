/*
 * Lets the flight computer query an optical sensor's hit state, distances, range and ray
 * direction. Range-specific reads fall back to the sensor's own setting.
 */
package ace.flight.api;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Interface for optical sensors read by the flight computer.
 */
public interface IFCCOpticalSensor {

    boolean createfc$hasHit();

    boolean createfc$isActive();

    /**
     * Requests a sensing range. Ignored by default.
     */
    default void createfc$requestRange(float rangeMeters) {
    }

    /**
     * Each overload that takes a range defaults to its range-free form and ignores the argument,
     * so a host that honours requested ranges overrides each overload.
     */
    default boolean createfc$hasHit(float rangeMeters) {
        return createfc$hasHit();
    }

    float createfc$getDistance();

    default float createfc$getDistance(float rangeMeters) {
        return createfc$getDistance();
    }

    float createfc$getRayDistance();

    default float createfc$getRayDistance(float rangeMeters) {
        return createfc$getRayDistance();
    }

    float createfc$getRange();

    default float createfc$getRange(float rangeMeters) {
        return createfc$getRange();
    }

    Direction createfc$getBlockDirection();

    Vec3 createfc$getRayDirection();

}
