/*
 * Captures a kinematic contraption's pose and flap angle at one partial tick. It then builds flap
 * surfaces and the final flap geometry from that snapshot. Callers call `capture`, then `surface`
 * once per block, then `finish` with the collected list. Every surface and the pivot are
 * transformed through the same captured pose, so they stay consistent within one sample.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.IntegratedFlapAerodynamics;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class MechanicalFlapGeometry {
    private final Pose3d pose;
    private final double angle;
    private final Vec3 axis;
    private final Vec3 pivot;

    private MechanicalFlapGeometry(Pose3d pose, double angle, Direction.Axis rotationAxis) {
        this.pose = pose;
        this.angle = angle;
        this.axis = switch (rotationAxis) {
            case X -> new Vec3(1.0D, 0.0D, 0.0D);
            case Y -> new Vec3(0.0D, 1.0D, 0.0D);
            case Z -> new Vec3(0.0D, 0.0D, 1.0D);
        };
        // The pivot is the centre of local block (0, 0, 0) after the pose transform.
        pivot = vec(pose.transformPosition(new Vector3d(0.5D, 0.5D, 0.5D)));
    }

    /**
     * Rejects a partial tick outside [0, 1] or not finite with an exception. It returns null when
     * the contraption has no mass tracker or centre of mass yet, so callers must skip that sample.
     */
    public static @Nullable MechanicalFlapGeometry capture(KinematicContraption contraption,
                                                           double partialTick,
                                                           AngleSampler angles,
                                                           Direction.Axis rotationAxis) {
        if (!Double.isFinite(partialTick) || partialTick < 0.0D || partialTick > 1.0D) {
            throw new IllegalArgumentException("Invalid physics partial tick");
        }
        MassTracker masses = contraption.sable$getMassTracker();
        if (masses == null || masses.getCenterOfMass() == null) {
            return null;
        }
        Pose3d pose = contraption.sable$getLocalPose(new Pose3d(), partialTick);
        return new MechanicalFlapGeometry(pose, angles.sample((float) partialTick), rotationAxis);
    }

    public IFCCFlapBearing.FlapSurface surface(BlockPos position,
                                               ResourceLocation blockId,
                                               Vec3 outward,
                                               double area,
                                               double thickness) {
        // The thickness argument is passed on in the terminal-faces position, with no integrated
        // aerodynamics.
        return surface(position, blockId, outward, area, thickness, null);
    }

    public IFCCFlapBearing.FlapSurface surface(BlockPos position,
                                               ResourceLocation blockId,
                                               Vec3 outward,
                                               double area,
                                               double terminalFaces,
                                               IntegratedFlapAerodynamics integratedAerodynamics) {
        // The block centre and outward normal are carried from contraption-local space through the
        // captured pose. The normal is re-normalized after the transform.
        Vector3d center = pose.transformPosition(new Vector3d(
                position.getX() + 0.5D,
                position.getY() + 0.5D,
                position.getZ() + 0.5D));
        Vector3d direction = pose.transformNormal(new Vector3d(
                outward.x,
                outward.y,
                outward.z)).normalize();
        return new IFCCFlapBearing.FlapSurface(
                position,
                blockId,
                vec(center),
                vec(direction),
                area,
                terminalFaces,
                null,
                integratedAerodynamics);
    }

    public IFCCFlapBearing.FlapGeometry finish(List<IFCCFlapBearing.FlapSurface> surfaces) {
        return new IFCCFlapBearing.FlapGeometry(angle, axis, pivot, surfaces);
    }

    private static Vec3 vec(Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }

    @FunctionalInterface
    public interface AngleSampler {
        double sample(float partialTick);
    }
}
