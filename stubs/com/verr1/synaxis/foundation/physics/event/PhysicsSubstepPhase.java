// Stand-in for Synaxis's PhysicsSubstepPhase: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.event;

public class PhysicsSubstepPhase {
}
