// Stand-in for Synaxis's SableForceSink: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.sable;

public class SableForceSink {
}
