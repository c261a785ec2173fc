// Stand-in for Synaxis's CimulinkWorldRuntimes: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

public class CimulinkWorldRuntimes {
}
