/*
 * Combines rigid parts into one body: the summed mass, the mass-weighted center of mass, and the
 * inertia tensor about that center via the parallel axis theorem. combine returns empty for an
 * empty list or a total mass at or below 1e-9, which also guards the division by mass. Part and
 * Result copy their vectors and matrices on construction and again in every accessor, so stored
 * state can't be changed through them.
 */
package ace.flight.physics;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.joml.Matrix3d;
import org.joml.Vector3d;

public final class CompositeBodyMath {
    private static final double MIN_TOTAL_MASS = 1.0e-9;

    private CompositeBodyMath() {}

    /**
     * The inertia is treated as being about the part's own center, since combine shifts it by the
     * offset from that center to the combined center of mass.
     */
    public record Part(double mass, Vector3d center, Matrix3d inertia) {
        public Part {
            center = new Vector3d(Objects.requireNonNull(center, "center"));
            inertia = new Matrix3d(Objects.requireNonNull(inertia, "inertia"));
        }

        public Vector3d center() {
            return new Vector3d(center);
        }

        public Matrix3d inertia() {
            return new Matrix3d(inertia);
        }
    }

    public record Result(double mass, Vector3d centerOfMass, Matrix3d inertiaTensor) {
        public Result {
            centerOfMass = new Vector3d(Objects.requireNonNull(centerOfMass, "centerOfMass"));
            inertiaTensor = new Matrix3d(Objects.requireNonNull(inertiaTensor, "inertiaTensor"));
        }

        public Vector3d centerOfMass() {
            return new Vector3d(centerOfMass);
        }

        public Matrix3d inertiaTensor() {
            return new Matrix3d(inertiaTensor);
        }
    }

    public static Optional<Result> combine(List<Part> parts) {
        Objects.requireNonNull(parts, "parts");
        if (parts.isEmpty()) return Optional.empty();
        double mass = 0.0;
        Vector3d com = new Vector3d();
        for (Part part : parts) {
            mass += part.mass;
            // fma adds mass times center, so com holds the sum of m·c until it is divided by the
            // total mass below.
            com.fma(part.mass, part.center);
        }
        if (mass <= MIN_TOTAL_MASS) return Optional.empty();
        com.div(mass);

        // A new JOML Matrix3d starts as identity, so zero() is needed before summing.
        Matrix3d inertia = new Matrix3d().zero();
        for (Part part : parts) {
            inertia.add(shiftInertiaToCenter(part.inertia, part.mass,
                    new Vector3d(part.center).sub(com)));
        }
        return Optional.of(new Result(mass, com, inertia));
    }

    /**
     * Adds m(|d|²I − d dᵀ) to the part's tensor; e.g. mass 2 and d = (1,0,0) leave m00 unchanged
     * and add 2 to m11 and m22.
     */
    private static Matrix3d shiftInertiaToCenter(Matrix3d inertia, double mass, Vector3d displacement) {
        double lengthSq = displacement.lengthSquared();
        Matrix3d shifted = new Matrix3d(inertia);
        shifted.m00 += mass * (lengthSq - displacement.x * displacement.x);
        shifted.m01 -= mass * displacement.x * displacement.y;
        shifted.m02 -= mass * displacement.x * displacement.z;
        shifted.m10 -= mass * displacement.y * displacement.x;
        shifted.m11 += mass * (lengthSq - displacement.y * displacement.y);
        shifted.m12 -= mass * displacement.y * displacement.z;
        shifted.m20 -= mass * displacement.z * displacement.x;
        shifted.m21 -= mass * displacement.z * displacement.y;
        shifted.m22 += mass * (lengthSq - displacement.z * displacement.z);
        return shifted;
    }
}
