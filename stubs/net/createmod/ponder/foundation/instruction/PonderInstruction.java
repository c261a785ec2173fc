// Stand-in for Ponder's PonderInstruction: only the members this mod calls.
package net.createmod.ponder.foundation.instruction;

import net.createmod.ponder.foundation.PonderScene;

/** One step of a scene; the scene ticks it from when it is scheduled until it is complete. */
public abstract class PonderInstruction {
    public abstract boolean isComplete();

    public void onScheduled(PonderScene scene) {
    }

    public abstract void tick(PonderScene scene);
}
