// Stand-in for Synaxis's PhysicsBodyView: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A read view of one body: mass properties, velocities (world frame) and conversions between the
 * model (plot) frame, the body frame (centre of mass, body axes) and the world. The empty view
 * (the ground) has no mass and maps every frame onto the world.
 */
public class PhysicsBodyView {
    public static final PhysicsBodyView EMPTY = new PhysicsBodyView(null, null);

    private final ServerSubLevel subLevel;
    private final RigidBodyHandle handle;

    public PhysicsBodyView(ServerSubLevel subLevel, RigidBodyHandle handle) {
        this.subLevel = subLevel;
        this.handle = handle;
    }

    public boolean isEmpty() {
        return subLevel == null;
    }

    public double mass() {
        return isEmpty() ? 0.0 : subLevel.getMassTracker().getMass();
    }

    public Matrix3dc inertiaTensor() {
        return isEmpty() ? new Matrix3d().zero() : new Matrix3d(subLevel.getMassTracker().getInertiaTensor());
    }

    public Vector3dc velocity() {
        return isEmpty() ? new Vector3d() : handle.getLinearVelocity(new Vector3d());
    }

    public Vector3dc omega() {
        return isEmpty() ? new Vector3d() : handle.getAngularVelocity(new Vector3d());
    }

    public Vector3d modelToWorldPosition(Vector3dc model) {
        return isEmpty() ? new Vector3d(model) : subLevel.logicalPose().transformPosition(model, new Vector3d());
    }

    public Vector3d worldToModelPosition(Vector3dc world) {
        return isEmpty() ? new Vector3d(world) : subLevel.logicalPose().transformPositionInverse(world, new Vector3d());
    }

    public Vector3d bodyToWorldPosition(Vector3dc body) {
        return isEmpty() ? new Vector3d(body)
                : subLevel.logicalPose().orientation().transform(new Vector3d(body)).add(subLevel.logicalPose().position());
    }

    public Vector3d worldToBodyPosition(Vector3dc world) {
        return isEmpty() ? new Vector3d(world)
                : subLevel.logicalPose().orientation().transformInverse(new Vector3d(world).sub(subLevel.logicalPose().position()));
    }

    public Vector3d bodyToWorldDirection(Vector3dc body) {
        return isEmpty() ? new Vector3d(body) : subLevel.logicalPose().orientation().transform(new Vector3d(body));
    }

    public Vector3d worldToBodyDirection(Vector3dc world) {
        return isEmpty() ? new Vector3d(world) : subLevel.logicalPose().orientation().transformInverse(new Vector3d(world));
    }
}
