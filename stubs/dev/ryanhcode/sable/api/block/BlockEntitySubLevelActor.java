// Stand-in for Sable's BlockEntitySubLevelActor: only the members this mod calls.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/**
 * A block entity on a sub-level that acts on its body once per physics substep; by default it
 * does nothing.
 */
public interface BlockEntitySubLevelActor {
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }
}
