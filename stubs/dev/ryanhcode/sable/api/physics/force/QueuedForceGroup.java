// Stand-in for Sable's QueuedForceGroup: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Point forces (plot frame, as impulses over one substep) queued on one body in one group. The
 * physics system applies the total once per substep and then clears the record.
 */
public class QueuedForceGroup {
    private final Supplier<Vector3dc> centerOfMass;
    private final ForceTotal total = new ForceTotal();
    private final List<PointForce> recorded = new ArrayList<>();

    public QueuedForceGroup(Supplier<Vector3dc> centerOfMass) {
        this.centerOfMass = centerOfMass;
    }

    public void applyAndRecordPointForce(Vector3dc point, Vector3dc force) {
        total.addPointForce(centerOfMass.get(), point, force);
        recordPointForce(point, force);
    }

    public void recordPointForce(Vector3dc point, Vector3dc force) {
        recorded.add(new PointForce(new Vector3d(point), new Vector3d(force)));
    }

    public List<PointForce> getRecordedPointForces() {
        return Collections.unmodifiableList(recorded);
    }

    public ForceTotal getForceTotal() {
        return total;
    }

    public void clearRecorded() {
        recorded.clear();
    }

    public record PointForce(Vector3dc point, Vector3dc force) {
    }
}
