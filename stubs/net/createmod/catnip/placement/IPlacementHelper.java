// Stand-in for Catnip's IPlacementHelper: only the members this mod calls.
package net.createmod.catnip.placement;

public interface IPlacementHelper {
}
