// Stand-in for Sable's SubLevelData: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

public class SubLevelData {
}
