// Stand-in for Catnip's PlacementHelpers: only the members this mod calls.
package net.createmod.catnip.placement;

public class PlacementHelpers {
}
