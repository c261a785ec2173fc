/*
 * Holds a position and a rotation quaternion, validates both, and stores the quaternion at unit
 * length with a canonical sign. fromComponents and components convert to and from a seven-value
 * list in x, y, z, qx, qy, qz, qw order, while rotateOffset and rotationDiffers use only the
 * rotation.
 */
package ace.flight.compat.afn;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record AfnPose(
        double x,
        double y,
        double z,
        double qx,
        double qy,
        double qz,
        double qw
) {
    public AfnPose {
        if (!coordinate(x) || !coordinate(y) || !coordinate(z)) {
            throw new IllegalArgumentException("invalid_pose_position");
        }
        // Nested hypot gives the Euclidean length without squaring the parts directly; a near-zero
        // or non-finite length throws.
        double length = Math.hypot(Math.hypot(qx, qy), Math.hypot(qz, qw));
        if (!Double.isFinite(length) || length < 1.0E-12D) {
            throw new IllegalArgumentException("invalid_pose_quaternion");
        }
        // Normalize to unit length and pick a canonical sign so q and -q are stored alike.
        double sign = qw != 0.0D ? Math.signum(qw)
                : qz != 0.0D ? Math.signum(qz) : qy != 0.0D ? Math.signum(qy) : Math.signum(qx);
        qx /= length;
        qy /= length;
        qz /= length;
        qw /= length;
        qx *= sign;
        qy *= sign;
        qz *= sign;
        qw *= sign;
    }

    private static boolean coordinate(double value) {
        // Coordinates must be finite and within plus or minus 30,000,000.
        return Double.isFinite(value) && Math.abs(value) <= 30_000_000.0D;
    }

    public static AfnPose fromComponents(List<Double> values) {
        if (values.size() != 7) {
            throw new IllegalArgumentException("invalid_pose_size");
        }
        return new AfnPose(
                values.get(0),
                values.get(1),
                values.get(2),
                values.get(3),
                values.get(4),
                values.get(5),
                values.get(6)
        );
    }

    public List<Double> components() {
        return List.of(x, y, z, qx, qy, qz, qw);
    }

    /**
     * The parameters shadow the position fields, so the result is only the rotated offset, with no
     * position added.
     */
    public Vector3d rotateOffset(double x, double y, double z) {
        Quaterniond rotation = new Quaterniond(qx, qy, qz, qw);
        Vector3d offset = new Vector3d(x, y, z);
        rotation.transform(offset);
        return offset;
    }

    public boolean rotationDiffers(AfnPose other) {
        if (other == null) {
            return true;
        }
        // abs makes q and -q count as the same rotation, and min keeps rounding from pushing the
        // dot product above 1.
        double dot = Math.abs(qx * other.qx + qy * other.qy + qz * other.qz + qw * other.qw);
        return 1.0D - Math.min(1.0D, dot) > 1.0E-12D;
    }
}
