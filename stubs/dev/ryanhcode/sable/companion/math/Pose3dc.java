// Stand-in for Sable's Pose3dc: only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

public class Pose3dc {
}
