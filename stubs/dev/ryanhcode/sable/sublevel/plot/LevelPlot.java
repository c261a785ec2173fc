// Stand-in for Sable's LevelPlot: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

public class LevelPlot {
}
