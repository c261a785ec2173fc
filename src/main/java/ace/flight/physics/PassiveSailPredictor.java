/*
 * Declares how to compute the wrench that passive sails alone produce at a trial motion, with an
 * optional per-contribution report.
 */
package ace.flight.physics;

import java.util.function.Consumer;

import org.joml.Vector3d;

/** Predicts only the passive sail wrench at a trial body velocity and angular velocity. */
@FunctionalInterface
public interface PassiveSailPredictor {
    record Contribution(long position, Vector3d point, Vector3d normal, Vector3d pointVelocity,
                        SymmetricSailFlapAllocation.Wrench wrench) {
        /**
         * Copies the vectors so later changes to the caller's vectors leave a stored contribution
         * as it was.
         */
        public Contribution {
            point = new Vector3d(point);
            normal = new Vector3d(normal);
            pointVelocity = new Vector3d(pointVelocity);
            wrench = new SymmetricSailFlapAllocation.Wrench(wrench.force(), wrench.torque());
        }
    }

    SymmetricSailFlapAllocation.Wrench predict(Vector3d velocity, Vector3d omega);

    default void forEachContribution(Vector3d velocity, Vector3d omega, Consumer<Contribution> observer) {}

    /**
     * PostEngineFlapModel compares against this instance by identity to skip passive evaluation.
     */
    PassiveSailPredictor NONE = (velocity, omega) -> SymmetricSailFlapAllocation.Wrench.zero();
}
