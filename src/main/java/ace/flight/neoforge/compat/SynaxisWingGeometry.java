/*
 * Turns contraption-local flap descriptions into world-space flap surfaces for a wing placed by a
 * Pose3d. surfaces builds one DeferredFlapMotion from the tilted hinge axis and the
 * pose-transformed rotation center. It then maps each local entry to a FlapSurface whose block
 * center and normal are transformed by the same pose. Every vector converted back to Vec3 goes
 * through vec, which rejects non-finite components.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.DeferredFlapMotion;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SynaxisWingGeometry {
    private SynaxisWingGeometry() {
    }

    public static List<IFCCFlapBearing.FlapSurface> surfaces(
        Pose3d pose,
        Vec3 localRotationCenter,
        Vec3 angleAxis,
        Vec3 tiltAxis,
        double angle,
        double tilt,
        double poseOffset,
        List<ContraptionFlapSurfaces.Local> locals
    ) {
        // The angle axis is rotated about the tilt axis by tilt degrees and then normalized, so a
        // tilt of 0 leaves the axis direction unchanged.
        Vec3 worldAxis = vec(new Quaterniond().rotationAxis(Math.toRadians(tilt), tiltAxis.x, tiltAxis.y, tiltAxis.z)
            .transform(vector(angleAxis))
            .normalize());
        // Adding 0.5 on each axis moves from the block corner to the block center before the pose
        // transform, the same offset used for each surface position below.
        Vec3 rotationCenter = vec(pose.transformPosition(vector(localRotationCenter).add(0.5D, 0.5D, 0.5D)));
        // The motion angle is measured from poseOffset, so angle 30 with offset 10 gives 20. The
        // one motion instance is shared by every returned surface.
        DeferredFlapMotion motion = new DeferredFlapMotion(angle - poseOffset, worldAxis, rotationCenter);
        // Position and block id stay local. Center and normal are pose-transformed, and the normal
        // is renormalized after the transform.
        return locals.stream().map(local -> new IFCCFlapBearing.FlapSurface(
            local.localPos(),
            local.blockId(),
            vec(pose.transformPosition(new Vector3d(local.localPos().getX() + 0.5D, local.localPos().getY() + 0.5D, local.localPos().getZ() + 0.5D))),
            vec(pose.transformNormal(vector(local.localNormal())).normalize()),
            local.parallelDragScalar(),
            local.directionlessDragScalar(),
            null,
            local.integrated(),
            motion
        )).toList();
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    /**
     * A NaN or infinite component throws instead of producing a Vec3, so a degenerate pose aborts
     * the whole surfaces call rather than yielding partial results.
     */
    private static Vec3 vec(Vector3d value) {
        if (!value.isFinite()) {
            throw new IllegalArgumentException("Invalid Synaxis wing pose");
        }
        return new Vec3(value.x, value.y, value.z);
    }
}
