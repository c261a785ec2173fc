/*
 * Maps a sail's center, up vector and aerodynamic sample from a child body into its parent's
 * frame, and computes a body point's velocity in body axes. Both public methods validate their
 * poses with checkPose first. Sample vectors are rotated by the relative orientation alone, while
 * q and mode carry over unchanged.
 */
package ace.flight.physics;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Converts captured sail geometry and its aerodynamic sample into the parent body's frame. */
public final class MountedSailGeometry {
    private MountedSailGeometry() {}

    public record Snapshot(Vector3d center, Vector3d up, IntegratedSailAerodynamics.Sample sample) {}

    /**
     * Rigid-body point velocity in world axes is v + ω × arm, where the arm runs from the pose
     * position to the world image of localPoint. The normalized conjugate orientation then turns
     * that velocity into body axes.
     */
    public static Vector3d pointVelocityBody(
            Pose3dc pose,
            Vector3dc localPoint,
            Vector3dc linearWorld,
            Vector3dc angularWorld) {
        checkPose(pose);
        Vector3d armWorld = pose.transformPosition(new Vector3d(localPoint)).sub(pose.position());
        Vector3d velocityWorld = new Vector3d(angularWorld).cross(armWorld).add(linearWorld);
        return new Quaterniond(pose.orientation()).normalize().conjugate().transform(velocityWorld);
    }

    public static Snapshot toParent(
            Vector3dc localCenter,
            Vector3dc localUp,
            IntegratedSailAerodynamics.Sample sample,
            Pose3dc childPose,
            Pose3dc parentPose) {
        checkPose(childPose);
        checkPose(parentPose);
        // parent⁻¹ · child turns a child-local direction straight into parent-local axes, skipping
        // the trip through world axes.
        Quaterniond rotation = new Quaterniond(parentPose.orientation())
                .normalize()
                .conjugate()
                .mul(new Quaterniond(childPose.orientation()).normalize());
        Vector3d point = parentPose.transformPositionInverse(
                childPose.transformPosition(new Vector3d(localCenter)));
        // The same inverse-transpose scaling as a surface normal: divide by the child scale,
        // rotate out, inverse-rotate in, multiply by the parent scale, then normalize.
        Vector3d normal = new Vector3d(localUp).div(new Vector3d(childPose.scale()));
        childPose.orientation().transform(normal);
        new Quaterniond(parentPose.orientation()).normalize().conjugate().transform(normal).mul(parentPose.scale()).normalize();

        IntegratedSailAerodynamics.Sample mappedSample = new IntegratedSailAerodynamics.Sample(
                rotation.transform(new Vector3d(sample.maxLift())),
                rotation.transform(new Vector3d(sample.baseDrag())),
                rotation.transform(new Vector3d(sample.dragDirection())),
                sample.q(),
                sample.mode(),
                rotation.transform(new Vector3d(sample.controlDrag())));
        // Outputs are checked after mapping so a degenerate sample is rejected rather than
        // returned.
        if (!point.isFinite() || !normal.isFinite() || !mappedSample.maxLift().isFinite()
                || !mappedSample.controlDrag().isFinite()
                || !mappedSample.baseDrag().isFinite()
                || !mappedSample.dragDirection().isFinite()
                || !Double.isFinite(mappedSample.q())) {
            throw new IllegalArgumentException("Invalid mounted sail sample");
        }

        return new Snapshot(point, normal, mappedSample);
    }

    /**
     * Only validates; callers make normalized copies of the orientation themselves.
     */
    private static void checkPose(Pose3dc pose) {
        double rotationLength = pose.orientation().lengthSquared();
        if (!pose.position().isFinite()
                || !pose.rotationPoint().isFinite()
                || !pose.scale().isFinite()
                || pose.scale().x() <= 0.0
                || pose.scale().y() <= 0.0
                || pose.scale().z() <= 0.0
                || !Double.isFinite(rotationLength)
                || rotationLength < 1.0e-12) {
            throw new IllegalArgumentException("Invalid mounted sail pose");
        }
    }
}
