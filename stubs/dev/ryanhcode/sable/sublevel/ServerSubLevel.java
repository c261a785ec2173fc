// Stand-in for Sable's ServerSubLevel: only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Server body: a plot, a pose, mass properties, a plot-frame bounding box of its blocks and the
 * force groups queued on it during the current substep.
 */
public class ServerSubLevel extends SubLevel {
    private final ServerLevelPlot plot;
    private final MassTracker massTracker;
    private final Vector3d localMin = new Vector3d();
    private final Vector3d localMax = new Vector3d();
    private final Map<ForceGroup, QueuedForceGroup> queuedForceGroups = new LinkedHashMap<>();
    private boolean trackingIndividualQueuedForces = true;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, ServerLevelPlot plot, Pose3dc pose, MassTracker massTracker,
            Vector3dc localMin, Vector3dc localMax) {
        super(level, uniqueId);
        this.plot = plot;
        this.massTracker = massTracker;
        this.logicalPose.set(pose);
        this.logicalPose.rotationPoint().set(massTracker.getCenterOfMass());
        this.localMin.set(localMin);
        this.localMax.set(localMax);
        plot.setSubLevel(this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return plot;
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    /** World-space box around the eight transformed corners of the plot-frame block box. */
    public BoundingBox3dc boundingBox() {
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        for (int i = 0; i < 8; i++) {
            Vector3d corner = new Vector3d((i & 1) == 0 ? localMin.x : localMax.x, (i & 2) == 0 ? localMin.y : localMax.y,
                    (i & 4) == 0 ? localMin.z : localMax.z);
            logicalPose.transformPosition(corner);
            min.min(corner);
            max.max(corner);
        }
        return new BoundingBox3dc() {
            @Override public double minX() { return min.x; }
            @Override public double minY() { return min.y; }
            @Override public double minZ() { return min.z; }
            @Override public double maxX() { return max.x; }
            @Override public double maxY() { return max.y; }
            @Override public double maxZ() { return max.z; }
        };
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queuedForceGroups.computeIfAbsent(group, g -> new QueuedForceGroup(massTracker::getCenterOfMass));
    }

    public Map<ForceGroup, QueuedForceGroup> getQueuedForceGroups() {
        return queuedForceGroups;
    }

    public boolean isTrackingIndividualQueuedForces() {
        return trackingIndividualQueuedForces;
    }

    public void setTrackingIndividualQueuedForces(boolean tracking) {
        trackingIndividualQueuedForces = tracking;
    }

    /** One substep's pre-physics tick: every actor block entity on the body gets its physics tick. */
    public void prePhysicsTick(SubLevelPhysicsSystem system, RigidBodyHandle handle, double dt) {
        for (BlockEntitySubLevelActor actor : plot.getBlockEntityActors()) {
            actor.sable$physicsTick(this, handle, dt);
        }
    }
}
