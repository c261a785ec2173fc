// Stand-in for Synaxis's SynaxisCreativeTabs: only the members this mod calls.
package com.verr1.synaxis.registry;

public class SynaxisCreativeTabs {
}
