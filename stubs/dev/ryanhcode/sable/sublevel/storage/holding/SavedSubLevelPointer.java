// Stand-in for Sable's SavedSubLevelPointer: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

/**
 * Where a saved sub-level sits in a holding chunk: storage file index and slot.
 */
public record SavedSubLevelPointer(short storage, short subLevel) {
}
