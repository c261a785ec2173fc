// Stand-in for Sable's ForceGroups: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

public class ForceGroups {
}
