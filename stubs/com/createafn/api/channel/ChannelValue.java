// Stand-in for Create AFN's ChannelValue: only the members this mod calls.
package com.createafn.api.channel;

import java.util.List;

/**
 * A typed value carried on a channel besides the signal strength.
 */
public sealed interface ChannelValue permits ChannelValue.Real {
    static ChannelValue location(double x, double y, double z) {
        return new Real(List.of(x, y, z));
    }

    /** A list of real numbers. */
    record Real(List<Double> components) implements ChannelValue {
        public Real {
            components = List.copyOf(components);
        }
    }
}
