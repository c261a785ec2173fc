/*
 * Holds one timestamped sample of a vehicle's pose and motion. An AVAILABLE sample carries a
 * dimension, a structure and finite kinematics. An UNAVAILABLE sample carries only a reason and a
 * time. The compact constructor checks the fields and normalises the orientation quaternion. The
 * shorter constructors pass zero angular velocity and a physics time of -1.0 into it. Callers then
 * ask whether the sample is available or fresh, its world speed, or a world vector rotated into
 * body axes.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Immutable sample of a vehicle's navigation state. */
public record NavigationVehicleStateSnapshot(
        Status status,
        String reason,
        @Nullable String dimensionId,
        @Nullable UUID structureId,
        double positionX,
        double positionY,
        double positionZ,
        double quaternionX,
        double quaternionY,
        double quaternionZ,
        double quaternionW,
        double worldVelocityX,
        double worldVelocityY,
        double worldVelocityZ,
        double bodyVelocityX,
        double bodyVelocityY,
        double bodyVelocityZ,
        double bodyAngularVelocityX,
        double bodyAngularVelocityY,
        double bodyAngularVelocityZ,
        long sampledNanos,
        double physicsTimeSeconds
) {

    /**
     * Assigning to a parameter here changes what the record stores, so the accessors return the
     * checked reason and the normalised quaternion. An UNAVAILABLE sample skips every check after
     * the physics time, so its numbers are stored without checks.
     */
    public NavigationVehicleStateSnapshot {
        Objects.requireNonNull(status, "status");
        reason = Objects.requireNonNull(reason, "reason");
        // -1.0 marks a sample without a physics time
        if (!Double.isFinite(physicsTimeSeconds) || physicsTimeSeconds < 0.0 && physicsTimeSeconds != -1.0) {
            // Because && binds tighter than ||, only non-finite values and negatives other than
            // exactly -1.0 get here: 0.0 and 2.5 pass, -1.0 passes as the marker, and -0.5 throws.
            throw new IllegalArgumentException("invalid navigation physics time");
        }
        if (status == Status.AVAILABLE) {
            // A blank dimension id counts as missing, the same as null.
            if (dimensionId == null || dimensionId.isBlank() || structureId == null) {
                throw new IllegalArgumentException("available vehicle state requires dimension and structure");
            }
            // Position and all three velocity groups are checked along with the quaternion, so one
            // NaN or infinity anywhere rejects the sample.
            double[] values = {
                    positionX, positionY, positionZ,
                    quaternionX, quaternionY, quaternionZ, quaternionW,
                    worldVelocityX, worldVelocityY, worldVelocityZ,
                    bodyVelocityX, bodyVelocityY, bodyVelocityZ,
                    bodyAngularVelocityX, bodyAngularVelocityY, bodyAngularVelocityZ
            };
            for (double value : values) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("available vehicle state must contain finite values");
                }
            }
            double norm = Math.sqrt(quaternionX * quaternionX + quaternionY * quaternionY
                    + quaternionZ * quaternionZ + quaternionW * quaternionW);
            // The tiny-norm check keeps the divisions below from producing infinities or NaN when
            // a near-zero quaternion is passed in.
            if (!Double.isFinite(norm) || norm < 1.0e-12) {
                throw new IllegalArgumentException("invalid vehicle orientation");
            }
            // Dividing by the norm makes the stored orientation a unit quaternion, for example (0,
            // 0, 0, 2) has norm 2 and becomes (0, 0, 0, 1).
            quaternionX /= norm;
            quaternionY /= norm;
            quaternionZ /= norm;
            quaternionW /= norm;
        }
    }

    /**
     * For samples that have no physics time, this stores -1.0, which the compact constructor
     * accepts as the marker value.
     */
    public NavigationVehicleStateSnapshot(
            Status status,
            String reason,
            @Nullable String dimensionId,
            @Nullable UUID structureId,
            double positionX,
            double positionY,
            double positionZ,
            double quaternionX,
            double quaternionY,
            double quaternionZ,
            double quaternionW,
            double worldVelocityX,
            double worldVelocityY,
            double worldVelocityZ,
            double bodyVelocityX,
            double bodyVelocityY,
            double bodyVelocityZ,
            double bodyAngularVelocityX,
            double bodyAngularVelocityY,
            double bodyAngularVelocityZ,
            long sampledNanos) {
        this(status, reason, dimensionId, structureId,
                positionX, positionY, positionZ,
                quaternionX, quaternionY, quaternionZ, quaternionW,
                worldVelocityX, worldVelocityY, worldVelocityZ,
                bodyVelocityX, bodyVelocityY, bodyVelocityZ,
                bodyAngularVelocityX, bodyAngularVelocityY, bodyAngularVelocityZ,
                sampledNanos, -1.0);
    }

    /**
     * Angular velocity is filled with zeros and the physics time with -1.0 through the constructor
     * above.
     */
    public NavigationVehicleStateSnapshot(
            Status status,
            String reason,
            @Nullable String dimensionId,
            @Nullable UUID structureId,
            double positionX,
            double positionY,
            double positionZ,
            double quaternionX,
            double quaternionY,
            double quaternionZ,
            double quaternionW,
            double worldVelocityX,
            double worldVelocityY,
            double worldVelocityZ,
            double bodyVelocityX,
            double bodyVelocityY,
            double bodyVelocityZ,
            long sampledNanos) {
        this(status, reason, dimensionId, structureId,
                positionX, positionY, positionZ,
                quaternionX, quaternionY, quaternionZ, quaternionW,
                worldVelocityX, worldVelocityY, worldVelocityZ,
                bodyVelocityX, bodyVelocityY, bodyVelocityZ,
                0.0, 0.0, 0.0, sampledNanos);
    }

    /**
     * A null or blank reason is replaced by a default. Position and velocities are zero and the
     * orientation is the identity (w = 1), so worldToBody on this sample returns its input
     * unchanged.
     */
    public static NavigationVehicleStateSnapshot unavailable(String reason, long sampledNanos) {
        return new NavigationVehicleStateSnapshot(Status.UNAVAILABLE,
                reason == null || reason.isBlank() ? "vehicle_state_unavailable" : reason,
                null, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, sampledNanos);
    }

    public boolean available() {
        return this.status == Status.AVAILABLE;
    }

    /**
     * An unavailable sample or a negative maximum age is never fresh. Example: now 150, sampled
     * 100, maximum 60 gives age 50, so the sample is fresh. A sample time later than now gives a
     * negative age and counts as stale.
     */
    public boolean isFreshAt(long nowNanos, long maximumAgeNanos) {
        if (!this.available() || maximumAgeNanos < 0) {
            return false;
        }
        long age = nowNanos - this.sampledNanos;
        return age >= 0 && age <= maximumAgeNanos;
    }

    /**
     * Does not check availability: an unavailable sample has zero velocity and so reports 0.0.
     */
    public double worldSpeed() {
        return Math.sqrt(this.worldVelocityX * this.worldVelocityX
                + this.worldVelocityY * this.worldVelocityY
                + this.worldVelocityZ * this.worldVelocityZ);
    }

    /**
     * Rotates the vector by the inverse of the stored orientation, turning world axes into body
     * axes. The result is a new vector on each call.
     */
    public Vector3d worldToBody(double worldX, double worldY, double worldZ) {
        Vector3d result = new Vector3d(worldX, worldY, worldZ);
        new Quaterniond(this.quaternionX, this.quaternionY, this.quaternionZ, this.quaternionW)
                .transformInverse(result);
        return result;
    }

    /**
     * These accessors are written out only to mark the value nullable, since unavailable samples
     * hold null here.
     */
    @Nullable
    public String dimensionId() {
        return this.dimensionId;
    }

    @Nullable
    public UUID structureId() {
        return this.structureId;
    }

    public enum Status {
        AVAILABLE,
        UNAVAILABLE
    }
}
