// Stand-in for Synaxis's LdLibNetworkUiRenderer: only the members this mod calls.
package com.verr1.synaxis.foundation.ui.ldlib;

public class LdLibNetworkUiRenderer {
}
