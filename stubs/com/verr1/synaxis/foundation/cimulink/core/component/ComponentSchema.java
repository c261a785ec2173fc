// Stand-in for Synaxis's ComponentSchema: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

public class ComponentSchema {
}
