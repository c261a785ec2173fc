/*
 * Turns a neutral nozzle direction and a desired thrust direction into three Euler angles in
 * degrees. solve normalizes both vectors and snaps the neutral one to a cardinal axis. It pulls
 * the desired one onto the cone edge when it lies outside the configured angle, then reads two
 * angles from it in the axis frame. Finally it scales all three angles so their combined size
 * stays within the limit. effectiveHalfAngleDeg gives the cone that the per-axis limit really
 * reaches.
 */
package ace.flight.neoforge.compat;

/**
 * Converts an arbitrary thrust direction into Aero Vector's Euler axes.
 */
public final class AeroEngineVectorBearingMath {
    private static final double MAX_SUPPORTED_ANGLE_DEG = 90.0;

    private static final double EPSILON = 1.0E-9;

    private AeroEngineVectorBearingMath() {
    }

    /**
     * Returns the effective cone half angle: the tilt reached when both axes are deflected by
     * the limit divided by sqrt(2).
     */
    public static float effectiveHalfAngleDeg(final double configuredMaxAngleDeg) {
        // Non-finite limits give a zero cone.
        if (!Double.isFinite(configuredMaxAngleDeg)) {
            return 0f;
        }
        final double component = clamp(configuredMaxAngleDeg, 0.0, MAX_SUPPORTED_ANGLE_DEG);
        final double armRadius = Math.toRadians(component / Math.sqrt(2.0));
        final double zLimit = Math.cos(armRadius);
        // Tilting by the arm angle about two perpendicular axes leaves a forward component of cos
        // squared. For example, a 90 degree limit gives an arm of about 63.6 degrees, a cos of
        // about 0.444, a square of about 0.197 and a result of about 78.6 degrees.
        return (float) Math.toDegrees(Math.acos(clamp(zLimit * zLimit, -1.0, 1.0)));
    }

    public static Angles solve(
            final double neutralX, final double neutralY, final double neutralZ,
            final double desiredX, final double desiredY, final double desiredZ,
            final double configuredMaxAngleDeg) {
        // Returns null for non-finite input, a near-zero vector, or a neutral direction that lies
        // off the cardinal axes.
        if (!allFinite(
                neutralX, neutralY, neutralZ, desiredX, desiredY, desiredZ, configuredMaxAngleDeg)) {
            return null;
        }
        final double neutralLength = length(neutralX, neutralY, neutralZ);
        final double desiredLength = length(desiredX, desiredY, desiredZ);
        if (neutralLength < EPSILON || desiredLength < EPSILON) {
            return null;
        }

        final double nx = neutralX / neutralLength;
        final double ny = neutralY / neutralLength;
        final double nz = neutralZ / neutralLength;
        final Axis axis = cardinalAxis(nx, ny, nz);
        if (axis == null) {
            return null;
        }
        // Snap the neutral direction onto its cardinal axis and keep its sign.
        final double sign = switch (axis) {
            case X -> Math.copySign(1.0, nx);
            case Y -> Math.copySign(1.0, ny);
            case Z -> Math.copySign(1.0, nz);
        };
        final double anx = axis == Axis.X ? sign : 0.0;
        final double any = axis == Axis.Y ? sign : 0.0;
        final double anz = axis == Axis.Z ? sign : 0.0;

        double dx = desiredX / desiredLength;
        double dy = desiredY / desiredLength;
        double dz = desiredZ / desiredLength;
        final double maxAngle = clamp(configuredMaxAngleDeg, 0.0, MAX_SUPPORTED_ANGLE_DEG);
        final double maxAngleRad = Math.toRadians(maxAngle);
        final double cos = clamp(anx * dx + any * dy + anz * dz, -1.0, 1.0);
        // cos is the cosine between the desired direction and the snapped axis; a value below
        // cos(maxAngle) puts the request outside the cone.
        if (cos < Math.cos(maxAngleRad)) {
            // Removing the axis component leaves the sideways part, which becomes the direction to
            // tilt toward once normalized.
            double px = dx - anx * cos;
            double py = dy - any * cos;
            double pz = dz - anz * cos;
            final double length = length(px, py, pz);
            if (length < EPSILON) {
                // Any direction orthogonal to the current nozzle is minimal while fully clamping.
                if (axis == Axis.X) {
                    px = 0.0; py = 1.0; pz = 0.0;
                } else if (axis == Axis.Y) {
                    px = 0.0; py = 0.0; pz = 1.0;
                } else {
                    px = 1.0; py = 0.0; pz = 0.0;
                }
            } else {
                px /= length; py /= length; pz /= length;
            }
            final double sin = Math.sin(maxAngleRad);
            // Example: neutral +Y, desired +X and a 30 degree limit give cos 0, tilt direction +X
            // and a clamped direction of (0.5, 0.866, 0).
            dx = anx * Math.cos(maxAngleRad) + px * sin;
            dy = any * Math.cos(maxAngleRad) + py * sin;
            dz = anz * Math.cos(maxAngleRad) + pz * sin;
        }

        // Multiplying by the sign turns a negative neutral axis positive, so the switch below can
        // treat the nozzle as pointing along +X, +Y or +Z.
        final double localX = dx * sign;
        final double localY = dy * sign;
        final double localZ = dz * sign;
        double eulerX = 0.0;
        double eulerY = 0.0;
        double eulerZ = 0.0;
        // In the example, the Y case gives eulerX = asin(0) = 0 and eulerZ = atan2(-0.5, 0.866) =
        // -30 degrees, while eulerY, about the nozzle's own axis, stays 0.
        switch (axis) {
            case X -> {
                eulerY = Math.toDegrees(Math.asin(clamp(-localZ, -1.0, 1.0)));
                eulerZ = Math.toDegrees(Math.atan2(localY, localX));
            }
            case Y -> {
                eulerX = Math.toDegrees(Math.asin(clamp(localZ, -1.0, 1.0)));
                eulerZ = Math.toDegrees(Math.atan2(-localX, localY));
            }
            case Z -> {
                eulerX = Math.toDegrees(Math.asin(clamp(-localY, -1.0, 1.0)));
                eulerY = Math.toDegrees(Math.atan2(localX, localZ));
            }
        }
        final double magnitude = length(eulerX, eulerY, eulerZ);
        // Two deflections together can exceed the limit in combined size, so all three angles are
        // scaled down in proportion; the example's size is exactly 30, so nothing changes.
        if (magnitude > maxAngle && magnitude > EPSILON) {
            final double scale = maxAngle / magnitude;
            eulerX *= scale;
            eulerY *= scale;
            eulerZ *= scale;
        }
        return new Angles((float) eulerX, (float) eulerY, (float) eulerZ);
    }

    private static Axis cardinalAxis(final double x, final double y, final double z) {
        final double ax = Math.abs(x);
        final double ay = Math.abs(y);
        final double az = Math.abs(z);
        // Each test needs one component near magnitude 1 and the other two within EPSILON of 0, so
        // a diagonal direction returns null.
        if (ax > 1.0 - EPSILON && ay < EPSILON && az < EPSILON) return Axis.X;
        if (ay > 1.0 - EPSILON && ax < EPSILON && az < EPSILON) return Axis.Y;
        if (az > 1.0 - EPSILON && ax < EPSILON && ay < EPSILON) return Axis.Z;
        return null;
    }

    private static boolean allFinite(final double... values) {
        for (final double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    private static double length(final double x, final double y, final double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }

    private enum Axis { X, Y, Z }

    public record Angles(float x, float y, float z) {
    }
}
