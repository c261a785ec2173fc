// Stand-in for Synaxis's NetworkBlockEntitySupport: only the members this mod calls.
package com.verr1.synaxis.foundation.blockentity;

public interface NetworkBlockEntitySupport {
    public interface Hooks {
    }
}
