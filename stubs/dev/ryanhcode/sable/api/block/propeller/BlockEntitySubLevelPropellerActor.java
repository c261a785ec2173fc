// Stand-in for Sable's BlockEntitySubLevelPropellerActor: only the members this mod calls.
package dev.ryanhcode.sable.api.block.propeller;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

/**
 * A propeller block entity that queues its thrust on its body.
 */
public interface BlockEntitySubLevelPropellerActor extends BlockEntitySubLevelActor {
    /** Queues the scaled thrust along the (plot-frame) direction at the block centre for one substep. */
    default void applyForces(ServerSubLevel subLevel, Vec3 direction, double timeStep) {
        if (!(this instanceof BlockEntityPropeller propeller) || !(this instanceof BlockEntity blockEntity)) return;
        Vector3d point = new Vector3d(blockEntity.getBlockPos().getX() + 0.5, blockEntity.getBlockPos().getY() + 0.5,
                blockEntity.getBlockPos().getZ() + 0.5);
        Vector3d impulse = new Vector3d(direction.x, direction.y, direction.z).mul(propeller.getScaledThrust() * timeStep);
        subLevel.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get()).applyAndRecordPointForce(point, impulse);
    }
}
