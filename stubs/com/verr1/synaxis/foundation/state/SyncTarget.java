// Stand-in for Synaxis's SyncTarget: only the members this mod calls.
package com.verr1.synaxis.foundation.state;

public enum SyncTarget {
    UI
}
