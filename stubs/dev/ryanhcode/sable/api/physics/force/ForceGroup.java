// Stand-in for Sable's ForceGroup: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

public class ForceGroup {
}
