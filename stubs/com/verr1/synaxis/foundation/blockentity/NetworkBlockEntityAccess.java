// Stand-in for Synaxis's NetworkBlockEntityAccess: only the members this mod calls.
package com.verr1.synaxis.foundation.blockentity;

public interface NetworkBlockEntityAccess {
}
