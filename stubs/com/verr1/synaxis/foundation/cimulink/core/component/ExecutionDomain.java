// Stand-in for Synaxis's ExecutionDomain: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

public enum ExecutionDomain {
    GAME_TICK,
    PHYSICS_SUBSTEP_CONTROL,
    PHYSICS_SUBSTEP_READONLY
}
