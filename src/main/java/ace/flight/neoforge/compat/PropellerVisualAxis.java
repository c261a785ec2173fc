/*
 * Unit vector giving a propeller's visual axis. It is derived from a force direction and the sign
 * of the spin speed, and can be stored in and restored from NBT tags.
 */
package ace.flight.neoforge.compat;

import net.minecraft.nbt.CompoundTag;

public record PropellerVisualAxis(double x, double y, double z) {
    public static PropellerVisualAxis fromForce(double[] direction, double speed) {
        // Returns null for a missing or short array, a non-finite speed, or a speed so close to
        // zero that its sign is meaningless.
        if (direction == null || direction.length < 3 || !Double.isFinite(speed)
                || Math.abs(speed) <= 1.0e-9D) {
            return null;
        }
        double length = Math.hypot(Math.hypot(direction[0], direction[1]), direction[2]);
        if (!Double.isFinite(length) || length <= 1.0e-9D) {
            return null;
        }
        // Normalizes and points against the speed's sign. Direction (0, 0, 2) with speed 5 gives
        // scale -0.5 and axis (0, 0, -1).
        double scale = -Math.signum(speed) / length;
        return new PropellerVisualAxis(
                direction[0] * scale,
                direction[1] * scale,
                direction[2] * scale);
    }

    public void write(CompoundTag tag) {
        tag.putDouble("cfc_visual_axis_x", x);
        tag.putDouble("cfc_visual_axis_y", y);
        tag.putDouble("cfc_visual_axis_z", z);
    }

    public static PropellerVisualAxis read(CompoundTag tag) {
        if (!tag.contains("cfc_visual_axis_x")
                || !tag.contains("cfc_visual_axis_y")
                || !tag.contains("cfc_visual_axis_z")) {
            return null;
        }
        // Passing speed -1 makes the scale positive, so the stored axis is re-normalized
        // unchanged. It returns null if any key is missing or the stored vector is zero or not
        // finite.
        return fromForce(new double[] {
                tag.getDouble("cfc_visual_axis_x"),
                tag.getDouble("cfc_visual_axis_y"),
                tag.getDouble("cfc_visual_axis_z")
        }, -1.0D);
    }
}
