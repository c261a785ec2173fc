// Stand-in for Synaxis's RedstoneGroupPolicy: only the members this mod calls.
package com.verr1.synaxis.foundation.redstone;

public enum RedstoneGroupPolicy {
    SUM
}
