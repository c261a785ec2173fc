// Stand-in for Synaxis's PhysicsSubstepSubscription: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.event;

public class PhysicsSubstepSubscription {
}
