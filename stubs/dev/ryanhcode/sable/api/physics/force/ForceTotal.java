// Stand-in for Sable's ForceTotal: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

public class ForceTotal {
}
