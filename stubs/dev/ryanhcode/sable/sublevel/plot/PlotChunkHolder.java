// Stand-in for Sable's PlotChunkHolder: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

public class PlotChunkHolder {
}
