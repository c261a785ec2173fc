// Stand-in for Synaxis's PortDef: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public class PortDef {
}
