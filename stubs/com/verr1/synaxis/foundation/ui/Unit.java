// Stand-in for Synaxis's Unit: only the members this mod calls.
package com.verr1.synaxis.foundation.ui;

/**
 * The value of a command that carries nothing.
 */
public enum Unit {
    INSTANCE
}
