// Stand-in for Sable's MassTracker: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Holds the mass properties of one body; they are set by whoever builds the body.
 */
public class MassTracker implements MassData {
    private double mass;
    private final Vector3d centerOfMass = new Vector3d();
    private final Matrix3d inertiaTensor = new Matrix3d();

    public MassTracker(double mass, Vector3dc centerOfMass, Matrix3dc inertiaTensor) {
        set(mass, centerOfMass, inertiaTensor);
    }

    public void set(double mass, Vector3dc centerOfMass, Matrix3dc inertiaTensor) {
        this.mass = mass;
        this.centerOfMass.set(centerOfMass);
        this.inertiaTensor.set(inertiaTensor);
    }

    /** A tracker is invalid when its figures cannot describe a body (no positive finite mass). */
    public boolean isInvalid() {
        return !(mass > 0.0) || !Double.isFinite(mass) || !centerOfMass.isFinite() || !inertiaTensor.isFinite();
    }

    public MassTracker getSelfMassTracker() {
        return this;
    }

    @Override
    public double getMass() {
        return mass;
    }

    @Override
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    @Override
    public Matrix3dc getInertiaTensor() {
        return inertiaTensor;
    }
}
