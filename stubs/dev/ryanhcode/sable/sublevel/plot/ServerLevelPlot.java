// Stand-in for Sable's ServerLevelPlot: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

public class ServerLevelPlot {
}
