// Stand-in for Synaxis's PlantPortProviders: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

public class PlantPortProviders {
}
