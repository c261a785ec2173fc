// Stand-in for Synaxis's RedstoneSideMask: only the members this mod calls.
package com.verr1.synaxis.foundation.redstone;

public class RedstoneSideMask {
}
