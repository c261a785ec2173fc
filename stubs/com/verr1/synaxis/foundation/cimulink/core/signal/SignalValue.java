// Stand-in for Synaxis's SignalValue: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public class SignalValue {
    public static class Bool {
    }
    public static class Real {
    }
}
