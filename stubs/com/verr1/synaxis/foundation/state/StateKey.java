// Stand-in for Synaxis's StateKey: only the members this mod calls.
package com.verr1.synaxis.foundation.state;

public class StateKey<T> {
}
