// Stand-in for Sable's KinematicContraption: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3d;

/**
 * A moving contraption seen by the physics as a kinematic body with its own pose and mass.
 */
public interface KinematicContraption {
    boolean sable$isValid();

    MassTracker sable$getMassTracker();

    /** Writes the contraption's pose relative to its host at the partial tick into dest. */
    Pose3d sable$getLocalPose(Pose3d dest, double partialTick);
}
