// Stand-in for Catnip's Outliner: only the members this mod calls.
package net.createmod.catnip.outliner;

public class Outliner {
}
