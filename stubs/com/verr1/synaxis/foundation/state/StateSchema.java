// Stand-in for Synaxis's StateSchema: only the members this mod calls.
package com.verr1.synaxis.foundation.state;

public class StateSchema {
    public static class Builder {
    }
}
