// Stand-in for Sable's SubLevelHoldingChunk: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunk {
}
