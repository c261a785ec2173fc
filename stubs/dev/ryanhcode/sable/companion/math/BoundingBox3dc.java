// Stand-in for Sable's BoundingBox3dc: only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3dc {
}
