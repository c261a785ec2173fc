// Stand-in for Catnip's Pointing: only the members this mod calls.
package net.createmod.catnip.math;

/** Which way an on-screen hint points. */
public enum Pointing {
    UP,
    LEFT,
    DOWN,
    RIGHT
}
