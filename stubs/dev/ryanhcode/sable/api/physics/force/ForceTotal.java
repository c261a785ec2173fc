// Stand-in for Sable's ForceTotal: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Summed linear and angular impulse in the plot frame, the angular part about the centre of mass.
 */
public class ForceTotal {
    private final Vector3d linear = new Vector3d();
    private final Vector3d angular = new Vector3d();

    public void addPointForce(Vector3dc centerOfMass, Vector3dc point, Vector3dc force) {
        linear.add(force);
        angular.add(new Vector3d(point).sub(centerOfMass).cross(force));
    }

    public Vector3dc getLinear() {
        return linear;
    }

    public Vector3dc getAngular() {
        return angular;
    }

    public boolean isZero() {
        return linear.lengthSquared() == 0.0 && angular.lengthSquared() == 0.0;
    }

    public void reset() {
        linear.zero();
        angular.zero();
    }
}
