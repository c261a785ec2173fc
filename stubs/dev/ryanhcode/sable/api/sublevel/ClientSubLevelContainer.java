// Stand-in for Sable's ClientSubLevelContainer: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

public class ClientSubLevelContainer {
}
