// Stand-in for Sable's SavedSubLevelPointer: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SavedSubLevelPointer {
}
