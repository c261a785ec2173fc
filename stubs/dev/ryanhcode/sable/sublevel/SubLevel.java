// Stand-in for Sable's SubLevel: only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

public class SubLevel {
}
