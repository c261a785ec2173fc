// Stand-in for Catnip's PlacementOffset: only the members this mod calls.
package net.createmod.catnip.placement;

public class PlacementOffset {
}
