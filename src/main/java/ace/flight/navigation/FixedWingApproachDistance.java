/*
 * Holds a persisted stabilization distance in whole meters, validated to 0 through 1024 and stored
 * as one integer in an NBT compound.
 */
package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;

public record FixedWingApproachDistance(int meters) {
    public static final FixedWingApproachDistance DEFAULT = new FixedWingApproachDistance(0);

    public FixedWingApproachDistance {
        if (!valid(meters)) {
            throw new IllegalArgumentException("invalid_fixed_wing_stabilization_distance");
        }
    }

    public static boolean valid(int meters) {
        return meters >= 0 && meters <= 1024;
    }

    public void write(CompoundTag tag) { tag.putInt(KEY, meters); }

    public static FixedWingApproachDistance read(CompoundTag tag) {
        // An out-of-range stored value falls back to DEFAULT instead of throwing from the
        // constructor.
        int value = tag.getInt(KEY);
        return valid(value) ? new FixedWingApproachDistance(value) : DEFAULT;
    }

    private static final String KEY = "fixedWingStabilizationDistance";
}
