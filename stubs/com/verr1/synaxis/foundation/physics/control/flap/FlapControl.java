// Stand-in for Synaxis's FlapControl: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.control.flap;

public class FlapControl {
}
