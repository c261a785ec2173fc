/*
 * Stores the requested fixed-wing acceleration and braking as whole hundredths, keeps both between
 * MIN_CENTI and MAX_CENTI, and saves and loads them through a CompoundTag.
 */
package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;

public record FixedWingAxialDemand(int accelerationCenti, int brakingCenti)
{
    public static final int MIN_CENTI = 5;
    public static final int MAX_CENTI = 2000;
    public static final FixedWingAxialDemand DEFAULT = new FixedWingAxialDemand(200, 200);

    public FixedWingAxialDemand
    {
        if (!valid(accelerationCenti) || !valid(brakingCenti)) {
            throw new IllegalArgumentException("invalid_axial_demand");
        }
    }

    public static boolean valid(int value)
    {
        return value >= MIN_CENTI && value <= MAX_CENTI;
    }

    /**
     * Converts hundredths to units, e.g. 200 gives 2.0; the allowed range maps to 0.05 through
     * 20.0.
     */
    public double acceleration()
    {
        return this.accelerationCenti / 100.0D;
    }

    public double braking()
    {
        return this.brakingCenti / 100.0D;
    }

    public void write(CompoundTag tag)
    {
        tag.putInt("FixedWingRequestedAccelerationCenti", this.accelerationCenti);
        tag.putInt("FixedWingRequestedBrakingCenti", this.brakingCenti);
    }

    public static FixedWingAxialDemand read(CompoundTag tag)
    {
        int acceleration = tag.getInt("FixedWingRequestedAccelerationCenti");
        int braking = tag.getInt("FixedWingRequestedBrakingCenti");
        // Each field is checked on its own, and an out-of-range value is replaced by its default
        // of 200, so reading never reaches the constructor's exception.
        return new FixedWingAxialDemand(
            valid(acceleration) ? acceleration : DEFAULT.accelerationCenti(),
            valid(braking) ? braking : DEFAULT.brakingCenti());
    }
}
