// Stand-in for Sable's MassData: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3dc;

/**
 * Mass, centre of mass (plot frame) and inertia tensor about the centre of mass (plot frame).
 */
public interface MassData {
    double getMass();

    Vector3dc getCenterOfMass();

    Matrix3dc getInertiaTensor();

    default double getInverseMass() {
        return 1.0 / getMass();
    }

    default Matrix3dc getInverseInertiaTensor() {
        return new Matrix3d(getInertiaTensor()).invert();
    }
}
