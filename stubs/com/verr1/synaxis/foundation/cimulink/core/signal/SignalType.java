// Stand-in for Synaxis's SignalType: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public enum SignalType {
    BOOLEAN,
    REAL
}
