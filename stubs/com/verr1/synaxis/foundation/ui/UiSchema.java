// Stand-in for Synaxis's UiSchema: only the members this mod calls.
package com.verr1.synaxis.foundation.ui;

public class UiSchema {
    public static class Builder {
    }
}
