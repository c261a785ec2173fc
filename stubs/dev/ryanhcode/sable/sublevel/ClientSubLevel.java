// Stand-in for Sable's ClientSubLevel: only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

public class ClientSubLevel {
}
