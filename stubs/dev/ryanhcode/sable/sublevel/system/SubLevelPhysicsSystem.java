// Stand-in for Sable's SubLevelPhysicsSystem: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system;

public class SubLevelPhysicsSystem {
}
