// Stand-in for Sable's Pose3d: only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);

    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint, Vector3dc scale) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
        this.scale.set(scale);
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }
}
