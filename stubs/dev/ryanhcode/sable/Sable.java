// Stand-in for Sable's Sable: only the members this mod calls.
package dev.ryanhcode.sable;

public class Sable {
}
