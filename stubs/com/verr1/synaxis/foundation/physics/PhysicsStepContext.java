// Stand-in for Synaxis's PhysicsStepContext: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

import java.util.Optional;

import com.verr1.synaxis.foundation.physics.event.PhysicsSubstepContext;
import com.verr1.synaxis.foundation.physics.sable.SableForceSink;

/**
 * What a physics device gets in its tick: the substep length and the force sinks of the bodies.
 */
public class PhysicsStepContext {
    private final PhysicsSubstepContext substep;

    public PhysicsStepContext(PhysicsSubstepContext substep) {
        this.substep = substep;
    }

    public double timeStep() {
        return substep.timeStep();
    }

    public Optional<SableForceSink> forces(BodyId body) {
        return substep.forces(body);
    }
}
