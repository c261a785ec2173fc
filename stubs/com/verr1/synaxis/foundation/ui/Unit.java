// Stand-in for Synaxis's Unit: only the members this mod calls.
package com.verr1.synaxis.foundation.ui;

public class Unit {
}
