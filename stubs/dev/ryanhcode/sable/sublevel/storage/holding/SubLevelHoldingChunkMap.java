// Stand-in for Sable's SubLevelHoldingChunkMap: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunkMap {
}
