/*
 * Holds a glide angle from 1 to 45 whole degrees and rejects anything else at construction. It
 * writes the angle to an NBT tag under a single key, and on reading replaces an out-of-range
 * stored value with the 3-degree default.
 */
package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;

public record FixedWingGlideAngle(int degrees) {
    public static final int MIN_DEGREES = 1;
    public static final int MAX_DEGREES = 45;
    public static final FixedWingGlideAngle DEFAULT = new FixedWingGlideAngle(3);
    private static final String KEY = "fixedWingGlideDegrees";

    public FixedWingGlideAngle {
        if (!valid(degrees)) throw new IllegalArgumentException("invalid_fixed_wing_glide_angle");
    }

    public static boolean valid(int degrees) {
        return degrees >= MIN_DEGREES && degrees <= MAX_DEGREES;
    }

    public void write(CompoundTag tag) {
        tag.putInt(KEY, degrees);
    }

    public static FixedWingGlideAngle read(CompoundTag tag) {
        // An absent key reads as 0, which is invalid, so a tag with no stored angle yields
        // DEFAULT.
        int value = tag.getInt(KEY);
        return valid(value) ? new FixedWingGlideAngle(value) : DEFAULT;
    }
}
