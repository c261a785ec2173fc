/*
 * Re-expresses a flap's rotation axis, anchor, surface centers and normals, and any
 * deferred-motion axis and pivot from a child body's frame in the parent body's frame. toParent
 * captures both poses as validated Frames, inverts the parent rotation once, and sends each value
 * through the point, direction or normal helper that fits its kind. Angles, block data and drag
 * scalars are copied unchanged. Any non-finite result throws instead of producing a partial
 * geometry.
 */
package ace.flight.physics;

import ace.flight.api.IFCCFlapBearing;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Maps captured flap geometry into the parent body's coordinate frame. */
public final class MountedFlapGeometry {
    private MountedFlapGeometry() {}

    public static IFCCFlapBearing.FlapGeometry toParent(
            IFCCFlapBearing.FlapGeometry source, Pose3dc childPose, Pose3dc parentPose) {
        Frame child = Frame.capture(childPose);
        Frame parent = Frame.capture(parentPose);
        // The conjugate is the inverse only because capture has already normalized the rotation.
        Quaterniond inverse = new Quaterniond(parent.rotation).conjugate();

        Vec3 axis = direction(source.rotationAxis(), child, inverse);
        Vec3 anchor = point(source.rotationAnchor(), child, parent, inverse);
        List<IFCCFlapBearing.FlapSurface> surfaces = source.surfaces().stream()
                .map(surface -> new IFCCFlapBearing.FlapSurface(
                        surface.localPos(),
                        surface.blockId(),
                        point(surface.worldCenter(), child, parent, inverse),
                        normal(surface.worldNormal(), child, parent, inverse),
                        surface.parallelDragScalar(),
                        surface.directionlessDragScalar(),
                        surface.synaxis(),
                        surface.integrated(),
                        surface.deferredMotion() == null ? null : new DeferredFlapMotion(
                                surface.deferredMotion().sampledAngleDeg(),
                                direction(surface.deferredMotion().axis(), child, inverse),
                                point(surface.deferredMotion().pivot(), child, parent, inverse))))
                .toList();
        return new IFCCFlapBearing.FlapGeometry(source.currentAngleDeg(), axis, anchor, surfaces);
    }

    /**
     * Child-local to world: subtract the child pivot, scale, rotate, add the child position. World
     * to parent-local: subtract the parent position, inverse-rotate, divide by the parent scale,
     * add the parent pivot. Example: child pivot 0, scale 2, identity rotation, position (10,0,0),
     * with an identity parent at the origin: local (1,0,0) becomes (2,0,0), then (12,0,0).
     */
    private static Vec3 point(Vec3 local, Frame child, Frame parent, Quaterniond inverse) {
        Vector3d result = vector(local).sub(child.pivot).mul(child.scale);
        child.rotation.transform(result).add(child.position).sub(parent.position);
        inverse.transform(result).div(parent.scale).add(parent.pivot);
        return vec(result);
    }

    /**
     * Axes are rotated and renormalized but never scaled, so only orientation carries over.
     */
    private static Vec3 direction(Vec3 local, Frame child, Quaterniond inverse) {
        return vec(inverse.transform(child.rotation.transform(vector(local))).normalize());
    }

    /**
     * Normals divide by the child scale and multiply by the parent scale, which is the
     * inverse-transpose rule. Under non-uniform scale this keeps them perpendicular to the
     * surface.
     */
    private static Vec3 normal(Vec3 local, Frame child, Frame parent, Quaterniond inverse) {
        Vector3d result = child.rotation.transform(vector(local).div(child.scale));
        return vec(inverse.transform(result).mul(parent.scale).normalize());
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    /**
     * Guards every mapped vector, so NaN or infinity from a bad input cannot leak into the flap
     * model.
     */
    private static Vec3 vec(Vector3d value) {
        if (!value.isFinite()) throw new IllegalArgumentException("Invalid mounted flap geometry");
        return new Vec3(value.x, value.y, value.z);
    }

    private record Frame(
            Vector3d position, Vector3d pivot, Vector3d scale, Quaterniond rotation) {
        /**
         * The pose values are copied into fresh JOML objects, so normalizing the rotation below
         * leaves the pose itself unchanged.
         */
        static Frame capture(Pose3dc pose) {
            Frame frame = new Frame(
                    new Vector3d(pose.position()),
                    new Vector3d(pose.rotationPoint()),
                    new Vector3d(pose.scale()),
                    new Quaterniond(pose.orientation()));
            // Scale must be strictly positive on every axis because point and normal divide by it.
            // A near-zero quaternion is rejected because it cannot be normalized.
            if (!frame.position.isFinite()
                    || !frame.pivot.isFinite()
                    || !frame.scale.isFinite()
                    || frame.scale.x <= 0.0
                    || frame.scale.y <= 0.0
                    || frame.scale.z <= 0.0
                    || !Double.isFinite(frame.rotation.lengthSquared())
                    || frame.rotation.lengthSquared() < 1.0e-12) {
                throw new IllegalArgumentException("Invalid mounted flap pose");
            }
            frame.rotation.normalize();
            return frame;
        }
    }
}
