// Stand-in for Catnip's Pointing: only the members this mod calls.
package net.createmod.catnip.math;

/** Which way an on-screen hint points, with its roll about the view axis in degrees. */
public enum Pointing {
    UP(0),
    LEFT(90),
    DOWN(180),
    RIGHT(270);

    private final int xRotation;

    Pointing(int xRotation) {
        this.xRotation = xRotation;
    }

    public int getXRotation() {
        return xRotation;
    }
}
