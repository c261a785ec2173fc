// Stand-in for Synaxis's PhysicsBodyView: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

public class PhysicsBodyView {
}
