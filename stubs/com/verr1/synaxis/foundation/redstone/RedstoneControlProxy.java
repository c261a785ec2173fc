// Stand-in for Synaxis's RedstoneControlProxy: only the members this mod calls.
package com.verr1.synaxis.foundation.redstone;

public class RedstoneControlProxy {
    public static class Builder {
    }
}
