// Stand-in for Synaxis's SableForceSink: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.sable;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Puts forces on a Sable body for one substep, queued in its propulsion force group.
 */
public class SableForceSink {
    private final ServerSubLevel subLevel;
    private final double timeStep;

    public SableForceSink(ServerSubLevel subLevel, double timeStep) {
        this.subLevel = subLevel;
        this.timeStep = timeStep;
    }

    /** Body-frame impulse at a plot-frame point. */
    public void applyLocalImpulseAtLocalPoint(Vector3dc localImpulse, Vector3dc localPoint) {
        subLevel.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get()).applyAndRecordPointForce(localPoint, localImpulse);
    }

    /** World-frame force over this substep at a body-frame point (relative to the centre of mass). */
    public void applyWorldForceAtLocalPoint(Vector3dc worldForce, Vector3dc localPoint) {
        Vector3d localImpulse = subLevel.logicalPose().transformNormalInverse(worldForce, new Vector3d()).mul(timeStep);
        applyLocalImpulseAtLocalPoint(localImpulse, new Vector3d(localPoint).add(subLevel.getMassTracker().getCenterOfMass()));
    }
}
