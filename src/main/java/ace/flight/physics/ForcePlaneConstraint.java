/*
 * Validates optional per-thruster force-plane normals, scales them to unit length, carries them
 * through a caller-supplied direction transform and measures how far a force lies within the
 * plane. A null normal means unconstrained throughout, and each failure is an
 * IllegalArgumentException with a short code message.
 */
package ace.flight.physics;

import java.util.List;

import org.joml.Vector3d;

public final class ForcePlaneConstraint {
    private ForcePlaneConstraint() {}

    public static double[] normal(double[] value) {
        if (value == null) return null;
        if (value.length < 3) throw new IllegalArgumentException("force_plane_normal");
        // Nested hypot avoids overflow: (3, 4, 12) has length 13.
        double n = Math.hypot(Math.hypot(value[0], value[1]), value[2]);
        if (!Double.isFinite(n) || n < 1.0e-12) throw new IllegalArgumentException("force_plane_normal");
        return new double[] {value[0] / n, value[1] / n, value[2] / n};
    }

    public static double[][] normals(List<? extends ReversibleThrusterAllocator.Slot> slots) {
        double[][] result = new double[slots.size()][];
        boolean present = false;
        for (int i = 0; i < result.length; ++i) {
            result[i] = normal(slots.get(i).forcePlaneNormal());
            present |= result[i] != null;
        }
        // Returns null, not an array of nulls, when no slot has a normal.
        return present ? result : null;
    }

    /** Copies and normalizes finite normals; a plane constraint requires a full 180 degree cone. */
    static double[][] validatedNormals(double[][] normals, double[] cones) {
        if (normals == null) return null;
        if (normals.length != cones.length) throw new IllegalArgumentException("force_plane_count");
        double[][] copy = new double[normals.length][];
        for (int i = 0; i < normals.length; ++i) if (normals[i] != null) {
            copy[i] = normal(normals[i]);
            // Only an exact 180 degree cone is accepted for a thruster with a plane; null entries
            // stay null.
            if (cones[i] != 180.0) throw new IllegalArgumentException("force_plane_requires_full_disk");
        }
        return copy;
    }

    @FunctionalInterface
    public interface DirectionTransform {
        Vector3d apply(Vector3d value) throws Exception;
    }

    public static double[] inFrame(double[] localNormal, DirectionTransform transform) {
        double[] unit = normal(localNormal);
        if (unit == null) return null;
        try {
            Vector3d mapped = transform.apply(new Vector3d(unit));
            if (mapped == null) throw new IllegalArgumentException("force_plane_transform_missing");
            return normal(new double[] {mapped.x, mapped.y, mapped.z});
        } catch (Exception failure) {
            // Every failure inside the try, including the missing-result error raised above,
            // surfaces with this message and the original as cause.
            throw new IllegalArgumentException("force_plane_transform_unavailable", failure);
        }
    }

    /** One is perpendicular and zero is collinear with the normal. Absence is unconstrained. */
    public static double support(double[] normal, double x, double y, double z) {
        if (normal == null) return 1.0;
        double[] unit = normal(normal);
        double length = Math.hypot(Math.hypot(x, y), z);
        if (length <= 1.0e-12 || !Double.isFinite(length)) return 0.0;
        double dot = (unit[0] * x + unit[1] * y + unit[2] * z) / length;
        // The result is the sine of the angle to the normal: 0 along it, 1 in the plane, about
        // 0.707 at 45 degrees; the clamp absorbs rounding.
        return Math.sqrt(Math.max(0.0, 1.0 - Math.min(1.0, dot * dot)));
    }
}
