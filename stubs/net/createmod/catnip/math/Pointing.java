// Stand-in for Catnip's Pointing: only the members this mod calls.
package net.createmod.catnip.math;

public class Pointing {
}
