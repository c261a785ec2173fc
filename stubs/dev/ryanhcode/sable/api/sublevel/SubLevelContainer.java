// Stand-in for Sable's SubLevelContainer: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

public class SubLevelContainer {
}
