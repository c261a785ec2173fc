/*
 * Computes the lift and drag force on a flap from its leading-edge normal and its local velocity.
 * Sample checks that both coefficients are finite and non-negative, then calls the static method
 * with them.
 */
package ace.flight.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SynaxisFlapAerodynamics {
    private SynaxisFlapAerodynamics() {}

    public record Sample(double lift, double drag, boolean legacy) {
        public Sample {
            if (!Double.isFinite(lift) || lift < 0.0 || !Double.isFinite(drag) || drag < 0.0) {
                throw new IllegalArgumentException("Invalid Synaxis flap sample");
            }
        }

        public Vector3d force(final Vector3dc leadingEdgeNormal, final Vector3dc localVelocity) {
            return SynaxisFlapAerodynamics.force(leadingEdgeNormal, localVelocity, lift, drag, legacy);
        }
    }

    /**
     * Returns a zero vector for non-finite input, a near-zero normal or zero velocity. Legacy mode
     * lifts along the normal itself; otherwise lift is along the part of the normal perpendicular
     * to the velocity. The angle alpha between the in-plane airflow and the velocity is signed by
     * the side of the normal the velocity is on.
     */
    public static Vector3d force(
            final Vector3dc leadingEdgeNormal,
            final Vector3dc localVelocity,
            final double lift,
            final double drag,
            final boolean legacy) {
        final Vector3d normal = new Vector3d(leadingEdgeNormal);
        if (!normal.isFinite() || !localVelocity.isFinite()
                || normal.lengthSquared() < 1.0e-12) {
            return new Vector3d();
        }
        normal.normalize();
        final Vector3d velocity = new Vector3d(localVelocity);
        final Vector3d inducedAir = new Vector3d(velocity)
                .sub(new Vector3d(normal).mul(normal.dot(velocity)));
        // No force when the velocity is zero; along the normal no in-plane airflow exists, so
        // only drag at its peak (a = 90 degrees) applies.
        if (velocity.lengthSquared() < 1.0e-12) {
            return new Vector3d();
        }
        // Example: drag 1 at speed 10 along the normal gives 0.001 * 2 * 100 = 0.2 against the
        // velocity, with 2 being the value 1 - cos(2a) takes at 90 degrees.
        if (inducedAir.lengthSquared() < 1.0e-12) {
            return new Vector3d(velocity).mul(-1.0).normalize()
                    .mul(clamp(drag * 0.001 * 2.0 * velocity.lengthSquared()));
        }
        final double alpha = new Vector3d(inducedAir).normalize().angle(velocity)
                * -Math.signum(normal.dot(velocity));
        final Vector3d liftDirection = new Vector3d(normal);
        if (!legacy) {
            // The velocity is scaled to length n·v/|v|, the normal's projection onto the velocity
            // direction, so subtracting it leaves the part of the normal perpendicular to the
            // velocity.
            liftDirection.sub(new Vector3d(velocity).normalize(normal.dot(velocity) / velocity.length()));
        }
        if (liftDirection.lengthSquared() < 1.0e-12) {
            return new Vector3d();
        }
        liftDirection.normalize();
        // At alpha = 45 degrees sin(2a) = 1, so lift is lift * 0.001 * |inducedAir|², while drag
        // is 1 - cos(90°) = 1 times drag * 0.001 * |v|².
        final double liftMagnitude = clamp(lift * 0.001 * Math.sin(2.0 * alpha) * inducedAir.lengthSquared());
        final double dragMagnitude = clamp(drag * 0.001 * (1.0 - Math.cos(2.0 * alpha)) * velocity.lengthSquared());
        return liftDirection.mul(liftMagnitude)
                .add(new Vector3d(velocity).mul(-1.0).normalize().mul(dragMagnitude));
    }

    /**
     * Limits each magnitude to ±1e12 so extreme speeds can't produce unbounded forces.
     */
    private static double clamp(final double value) {
        return Math.max(-1.0e12, Math.min(1.0e12, value));
    }
}
