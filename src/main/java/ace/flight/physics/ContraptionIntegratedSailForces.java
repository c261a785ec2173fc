/*
 * Accumulates sail lift and drag as impulses (force times dt) and tracks their angular impulse
 * about the center of mass, recording each contributing point. A Batch is single use. Call add any
 * number of times, then consume once to add the totals into the caller's vectors and get the
 * points. After that, add and consume do nothing.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ContraptionIntegratedSailForces {
    public record Point(Vector3d center, Vector3d liftImpulse, Vector3d dragImpulse) {}

    private ContraptionIntegratedSailForces() {
    }

    public static final class Batch {
        private final List<Point> points = new ArrayList<>();
        private final Vector3d linear = new Vector3d();
        private final Vector3d angular = new Vector3d();
        private boolean consumed;

        public void add(Vector3d nativeCenter, Vector3dc nativeCenterOfMass,
                IntegratedSailAerodynamics.Sample sample, double dt) {
            // Uses full efficiency, 1.0.
            add(nativeCenter, nativeCenterOfMass, sample, dt, 1.0);
        }

        public void add(Vector3d nativeCenter, Vector3dc nativeCenterOfMass,
                IntegratedSailAerodynamics.Sample sample, double dt,
                double efficiency) {
            // Rejected steps are skipped silently rather than thrown, and adds after consume are
            // ignored.
            if (consumed || !Double.isFinite(dt) || dt <= 0.0 || !nativeCenter.isFinite()) return;
            Vector3d lift = sample.lift(efficiency).mul(dt);
            Vector3d drag = new Vector3d(sample.baseDrag()).add(sample.inducedDrag(efficiency)).mul(dt);
            Vector3d total = new Vector3d(lift).add(drag);
            // Torque is r × F with r from the center of mass to the sail center; e.g. r = (0,0,2)
            // and total = (0,1,0) give (-2,0,0).
            Vector3d torque = new Vector3d(nativeCenter).sub(nativeCenterOfMass).cross(total);
            // Both are checked before either accumulator changes, so a bad sample can't leave NaN
            // in the sums or count half of a point.
            if (!total.isFinite() || !torque.isFinite()) return;
            linear.add(total);
            angular.add(torque);
            points.add(new Point(new Vector3d(nativeCenter), lift, drag));
        }

        public List<Point> consume(Vector3d linearOut, Vector3d angularOut) {
            if (consumed) return List.of();
            consumed = true;
            // Totals are added, not assigned, so callers wanting only this batch must pass zeroed
            // vectors.
            linearOut.add(linear);
            angularOut.add(angular);
            return List.copyOf(points);
        }
    }
}
