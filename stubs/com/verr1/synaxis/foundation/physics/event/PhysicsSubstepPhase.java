// Stand-in for Synaxis's PhysicsSubstepPhase: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.event;

public enum PhysicsSubstepPhase {
    AFTER_CONTROLS
}
