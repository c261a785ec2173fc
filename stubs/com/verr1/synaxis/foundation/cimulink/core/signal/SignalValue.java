// Stand-in for Synaxis's SignalValue: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

/**
 * A value on a signal port: a boolean or a real number.
 */
public sealed interface SignalValue permits SignalValue.Bool, SignalValue.Real {
    SignalType type();

    record Bool(boolean value) implements SignalValue {
        @Override
        public SignalType type() {
            return SignalType.BOOLEAN;
        }
    }

    record Real(double value) implements SignalValue {
        @Override
        public SignalType type() {
            return SignalType.REAL;
        }
    }
}
