// Stand-in for Sable's BlockSubLevelLiftProvider: only the members this mod calls.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A block that works as a flat plate in the air: drag across its normal (the lift part), along
 * its face and in every direction, each scaled by its own factor.
 */
public interface BlockSubLevelLiftProvider {
    Direction sable$getNormal(BlockState state);

    float sable$getLiftScalar();

    float sable$getParallelDragScalar();

    float sable$getDirectionlessDragScalar();

    /**
     * Adds this block's world-frame linear impulse and angular impulse (about the centre of mass)
     * over timeStep to the two sums; the pose defaults to the body's logical pose and the group,
     * when given, records the point impulse.
     */
    default void sable$contributeLiftAndDrag(LiftProviderContext context, ServerSubLevel subLevel, Pose3dc pose,
            double timeStep, Vector3dc linearVelocity, Vector3dc angularVelocity, Vector3d linearImpulse,
            Vector3d angularImpulse, QueuedForceGroup group) {
        Pose3dc usedPose = pose == null ? subLevel.logicalPose() : pose;
        Vector3d localCenter = new Vector3d(context.pos().getX() + 0.5, context.pos().getY() + 0.5, context.pos().getZ() + 0.5);
        Vector3d worldCenter = usedPose.transformPosition(localCenter, new Vector3d());
        Vector3d arm = new Vector3d(worldCenter).sub(usedPose.position());
        Vector3d velocity = new Vector3d(angularVelocity).cross(arm).add(linearVelocity);
        Vector3d normal = usedPose.transformNormal(context.dir(), new Vector3d()).normalize();
        double normalSpeed = velocity.dot(normal);
        Vector3d tangential = new Vector3d(velocity).fma(-normalSpeed, normal);
        Vector3d force = new Vector3d(normal).mul(-sable$getLiftScalar() * normalSpeed * Math.abs(normalSpeed))
                .fma(-sable$getParallelDragScalar() * tangential.length(), tangential)
                .fma(-sable$getDirectionlessDragScalar() * velocity.length(), velocity);
        Vector3d impulse = force.mul(timeStep);
        linearImpulse.add(impulse);
        angularImpulse.add(arm.cross(impulse, new Vector3d()));
        if (group != null) {
            group.recordPointForce(localCenter, usedPose.transformNormalInverse(impulse, new Vector3d()));
        }
    }

    /** One lift-providing block of a plot: where it is, its state and its plot-frame normal. */
    record LiftProviderContext(BlockPos pos, BlockState state, Vector3d dir) {
    }
}
