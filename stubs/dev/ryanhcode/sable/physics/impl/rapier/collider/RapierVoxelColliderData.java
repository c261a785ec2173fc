// Stand-in for Sable's RapierVoxelColliderData: only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier.collider;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A block collider made of boxes, with its material.
 */
public class RapierVoxelColliderData {
    private final double friction;
    private final double volume;
    private final double restitution;
    private final boolean sensor;
    private final List<Vector3dc[]> boxes = new ArrayList<>();

    public RapierVoxelColliderData(double friction, double volume, double restitution, boolean sensor) {
        this.friction = friction;
        this.volume = volume;
        this.restitution = restitution;
        this.sensor = sensor;
    }

    public void addBox(Vector3dc min, Vector3dc max) {
        boxes.add(new Vector3dc[] {new Vector3d(min), new Vector3d(max)});
    }

    public void clearBoxes() {
        boxes.clear();
    }

    public List<Vector3dc[]> getBoxes() {
        return boxes;
    }

    public double getFriction() {
        return friction;
    }

    public double getVolume() {
        return volume;
    }

    public double getRestitution() {
        return restitution;
    }

    public boolean isSensor() {
        return sensor;
    }
}
