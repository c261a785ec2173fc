// Stand-in for Synaxis's GameThreadPlantPort: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

public interface GameThreadPlantPort {
}
