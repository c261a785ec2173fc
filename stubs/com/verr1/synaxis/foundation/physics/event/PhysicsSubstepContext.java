// Stand-in for Synaxis's PhysicsSubstepContext: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.event;

public class PhysicsSubstepContext {
}
