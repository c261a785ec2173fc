/*
 * Stores takeoff and approach heights as whole meters from 0 to MAX_METERS, and saves and loads
 * them through a CompoundTag.
 */
package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;

public record FixedWingFlightHeights(int takeoff, int approach)
{
    public static final int MAX_METERS = 1024;
    public static final FixedWingFlightHeights DEFAULT = new FixedWingFlightHeights(30, 30);

    /**
     * Direct construction throws on out-of-range values, while read and sanitized clamp them
     * instead.
     */
    public FixedWingFlightHeights
    {
        if (!valid(takeoff) || !valid(approach)) {
            throw new IllegalArgumentException("invalid_fixed_wing_flight_height");
        }
    }

    public void write(CompoundTag tag)
    {
        tag.putInt("fixedWingTakeoffHeight", this.takeoff);
        tag.putInt("fixedWingApproachHeight", this.approach);
    }

    public static FixedWingFlightHeights read(CompoundTag tag)
    {
        // A missing key takes its default of 30, and a stored value out of range is clamped, e.g.
        // 2000 becomes 1024 and -5 becomes 0, so loading never throws.
        return sanitized(
            tag.contains("fixedWingTakeoffHeight") ? tag.getInt("fixedWingTakeoffHeight") : DEFAULT.takeoff(),
            tag.contains("fixedWingApproachHeight") ? tag.getInt("fixedWingApproachHeight") : DEFAULT.approach());
    }

    public static boolean valid(int meters)
    {
        return meters >= 0 && meters <= MAX_METERS;
    }

    public static FixedWingFlightHeights sanitized(int takeoff, int approach)
    {
        return new FixedWingFlightHeights(
            Math.max(0, Math.min(MAX_METERS, takeoff)),
            Math.max(0, Math.min(MAX_METERS, approach)));
    }
}
