/*
 * Snapshots one native flap body in the coordinate frame of the root body. Velocities, pivot,
 * centre of mass and inertia are all re-expressed relative to the root pose, together with the
 * body's mass and id.
 */
package ace.flight.compat.weld;

import ace.flight.physics.NativeBodyFlapModel;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class FlapAirflowCapture {
    private FlapAirflowCapture() {}

    public static NativeBodyFlapModel.Body capture(ServerSubLevel body, ServerSubLevel root, RigidBodyHandle handle) {
        if (!handle.isValid()) throw new IllegalArgumentException("Invalid native flap body");
        Pose3d pose = body.logicalPose();
        Pose3d rootPose = root.logicalPose();
        // The relative rotation is the inverse root orientation times the body orientation, which
        // maps body-local axes into root-local axes.
        var rootLocalRotation = new Quaterniond(rootPose.orientation()).invert().mul(pose.orientation());
        var rootRotation = new Matrix3d().set(rootLocalRotation);
        MassData mass = body.getMassTracker();
        // Points go from body-local to world through the body pose, then from world to root-local
        // through the inverse root pose.
        var centerOfMass = rootPose.transformPositionInverse(pose.transformPosition(new Vector3d(mass.getCenterOfMass())));
        var pivot = rootPose.transformPositionInverse(pose.transformPosition(new Vector3d(pose.rotationPoint())));
        // Rotates the inertia tensor into the root frame as R·I·Rᵀ. The transpose works on a copy,
        // so rootRotation keeps its value.
        var rootInertia = rootRotation.mul(mass.getInertiaTensor(), new Matrix3d()).mul(new Matrix3d(rootRotation).transpose());

        // Velocities are only rotated by the inverse root orientation and not offset, because they
        // are directions rather than positions.
        return new NativeBodyFlapModel.Body(body.getUniqueId().toString(),
                rootPose.orientation().transformInverse(handle.getLinearVelocity(new Vector3d())),
                rootPose.orientation().transformInverse(handle.getAngularVelocity(new Vector3d())),
                pivot, centerOfMass, rootInertia, mass.getMass());
    }
}
