// Stand-in for Sable's ServerSubLevelContainer: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

public class ServerSubLevelContainer {
}
