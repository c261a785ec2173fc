// Stand-in for Synaxis's ComponentTypeId: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

/**
 * Name of a kind of network component, "namespace:path".
 */
public record ComponentTypeId(String value) {
    public static ComponentTypeId of(String value) {
        if (value == null || value.indexOf(':') <= 0) throw new IllegalArgumentException("Invalid component type id: " + value);
        return new ComponentTypeId(value);
    }
}
