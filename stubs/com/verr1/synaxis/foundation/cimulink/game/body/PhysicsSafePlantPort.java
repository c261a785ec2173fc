// Stand-in for Synaxis's PhysicsSafePlantPort: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

public interface PhysicsSafePlantPort {
}
