// Stand-in for Synaxis's PhysicsSafePlantPort: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

/**
 * A device that may also be read and written from the physics thread during substeps.
 */
public interface PhysicsSafePlantPort {
    void writePhysicsInput(String port, SignalValue value, long sequence);

    SignalValue readPhysicsOutput(String port);
}
