/*
 * Stores a landing path pitch in whole degrees, limited to −10..10 with a default of 5. It reads
 * and writes the value in an NBT compound under one integer key and tilts a horizontal heading
 * into a unit direction.
 */
package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.joml.Vector3d;

/**
 * Descent-path pitch offset for fixed-wing landing guidance.
 */
public record FixedWingLandingPitch(int degrees) {
    public static final int MIN_DEGREES = -10;
    public static final int MAX_DEGREES = 10;
    public static final FixedWingLandingPitch DEFAULT =
            new FixedWingLandingPitch(5);

    private static final String KEY = "fixedWingLandingPitchDegrees";

    /**
     * Rejects out-of-range degrees, so every instance satisfies valid().
     */
    public FixedWingLandingPitch {
        if (!valid(degrees)) throw new IllegalArgumentException(
                "invalid_fixed_wing_landing_pitch");
    }

    public static boolean valid(int degrees) {
        return degrees >= MIN_DEGREES && degrees <= MAX_DEGREES;
    }

    public void write(CompoundTag target) {
        target.putInt(KEY, degrees);
    }

    public static FixedWingLandingPitch read(CompoundTag source) {
        // An absent key, a value of another tag type, or an out-of-range value all fall back to
        // DEFAULT instead of throwing.
        int stored = source.getInt(KEY);
        return source.contains(KEY, Tag.TAG_INT) && valid(stored)
                ? new FixedWingLandingPitch(stored) : DEFAULT;
    }

    /** Returns the unit direction of the horizontal heading tilted by this pitch. */
    public Vector3d apply(Vector3d horizontal) {
        Vector3d direction =
                new Vector3d(horizontal.x, 0.0, horizontal.z);
        // A heading with almost no horizontal length is replaced by +X so that normalizing cannot
        // divide by zero.
        if (direction.lengthSquared() < 1.0E-12) direction.set(1.0, 0.0, 0.0);
        double angle = Math.toRadians(degrees);
        // At 5°, the horizontal part is scaled by cos ≈ 0.996 and y is set to sin ≈ 0.087, so the
        // total length stays 1. Positive degrees give positive y.
        direction.normalize().mul(Math.cos(angle));
        direction.y = Math.sin(angle);
        return direction;
    }
}
