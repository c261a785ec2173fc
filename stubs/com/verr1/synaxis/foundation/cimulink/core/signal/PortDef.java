// Stand-in for Synaxis's PortDef: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

/**
 * A named input or output port with its signal type.
 */
public record PortDef(String name, SignalType type, boolean input) {
    public static PortDef input(String name, SignalType type) {
        return new PortDef(name, type, true);
    }

    public static PortDef output(String name, SignalType type) {
        return new PortDef(name, type, false);
    }
}
