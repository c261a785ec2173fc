// Stand-in for Synaxis's BodyId: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

public class BodyId {
}
