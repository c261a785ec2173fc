// Stand-in for Sable's ServerSubLevel: only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

public class ServerSubLevel {
}
