// Stand-in for Synaxis's SynaxisPhysics: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

public class SynaxisPhysics {
}
