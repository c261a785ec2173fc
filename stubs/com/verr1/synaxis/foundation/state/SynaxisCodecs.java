// Stand-in for Synaxis's SynaxisCodecs: only the members this mod calls.
package com.verr1.synaxis.foundation.state;

public class SynaxisCodecs {
}
