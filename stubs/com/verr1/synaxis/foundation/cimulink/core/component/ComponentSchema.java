// Stand-in for Synaxis's ComponentSchema: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

import java.util.List;

import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;

/**
 * The input and output ports of a network component.
 */
public record ComponentSchema(List<PortDef> inputs, List<PortDef> outputs) {
    public ComponentSchema {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    public static ComponentSchema of(List<PortDef> inputs, List<PortDef> outputs) {
        return new ComponentSchema(inputs, outputs);
    }
}
