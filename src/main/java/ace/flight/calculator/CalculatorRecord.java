/*
 * Holds one sampled pose of a structure: a position plus an orientation quaternion, tagged with
 * identity fields. The constructor validates both, and it rescales the quaternion to unit length.
 * subtract turns two poses into a displacement, either in world axes or in the second pose's local
 * axes. save and load round-trip through a CompoundTag, and load goes back through the
 * constructor, so stored data gets the same checks as new data.
 */
package ace.flight.calculator;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record CalculatorRecord(
        UUID id,
        UUID structureId,
        String dimension,
        int number,
        double x,
        double y,
        double z,
        double qx,
        double qy,
        double qz,
        double qw
) {
    public CalculatorRecord(
            UUID id,
            UUID structureId,
            String dimension,
            int number,
            double x,
            double y,
            double z,
            double qx,
            double qy,
            double qz,
            double qw
    ) {
        // Identity rules: both UUIDs must be non-null, the dimension must be non-blank and at most
        // 256 characters, and number starts at 1.
        Objects.requireNonNull(id);
        Objects.requireNonNull(structureId);
        if (
                dimension == null
                        || dimension.isBlank()
                        || dimension.length() > 256
                        || number < 1
        ) {
            throw new IllegalArgumentException("Invalid record identity");
        }
        // norm is the squared length. A non-finite norm catches NaN or infinite components and
        // also overflow from squaring huge ones. The 1.0E-18 floor rejects quaternions whose
        // length is below 1.0E-9, where dividing would be unstable.
        double norm = qx * qx + qy * qy + qz * qz + qw * qw;
        if (
                !Double.isFinite(x)
                        || !Double.isFinite(y)
                        || !Double.isFinite(z)
                        || !Double.isFinite(norm)
                        || norm < 1.0E-18
        ) {
            throw new IllegalArgumentException("Invalid sampled pose");
        }
        // Dividing by the length stores a unit quaternion. For example, (0, 0, 0, 2) has norm 4
        // and length 2, so it is stored as (0, 0, 0, 1).
        double length = Math.sqrt(norm);
        this.id = id;
        this.structureId = structureId;
        this.dimension = dimension;
        this.number = number;
        this.x = x;
        this.y = y;
        this.z = z;
        this.qx = qx / length;
        this.qy = qy / length;
        this.qz = qz / length;
        this.qw = qw / length;
    }

    /**
     * Returns this position minus second's. If relativeToSecond is set, the difference is rotated
     * by the inverse of second's orientation, which expresses it in second's local axes. For
     * example, this at (1, 0, 0) and second at the origin with identity rotation give (1, 0, 0)
     * either way.
     */
    public Vector3d subtract(CalculatorRecord second, boolean relativeToSecond) {
        if (!dimension.equals(second.dimension)) {
            throw new IllegalArgumentException("Different dimensions have no shared world frame");
        }
        Vector3d result = new Vector3d(x - second.x, y - second.y, z - second.z);
        if (relativeToSecond) {
            new Quaterniond(second.qx, second.qy, second.qz, second.qw).transformInverse(result);
        }
        // Subtracting two finite values can still overflow to infinity, so the result is checked
        // again.
        if (!result.isFinite()) {
            throw new IllegalArgumentException("Non-finite result");
        }
        return result;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // These keys must match the ones load reads, and the quaternion is written already
        // normalized.
        tag.putUUID("id", id);
        tag.putUUID("structure", structureId);
        tag.putString("dimension", dimension);
        tag.putInt("number", number);
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putDouble("qx", qx);
        tag.putDouble("qy", qy);
        tag.putDouble("qz", qz);
        tag.putDouble("qw", qw);
        return tag;
    }

    /**
     * Only the seven pose values are checked here, and a missing one throws an exception naming
     * the first such key. The identity fields are left for the constructor to validate.
     */
    public static CalculatorRecord load(CompoundTag tag) {
        for (String key : new String[]{"x", "y", "z", "qx", "qy", "qz", "qw"}) {
            if (!tag.contains(key, Tag.TAG_DOUBLE)) {
                throw new IllegalArgumentException("Missing " + key);
            }
        }
        return new CalculatorRecord(
                tag.getUUID("id"),
                tag.getUUID("structure"),
                tag.getString("dimension"),
                tag.getInt("number"),
                tag.getDouble("x"),
                tag.getDouble("y"),
                tag.getDouble("z"),
                tag.getDouble("qx"),
                tag.getDouble("qy"),
                tag.getDouble("qz"),
                tag.getDouble("qw")
        );
    }
}
