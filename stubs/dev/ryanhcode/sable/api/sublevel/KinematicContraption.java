// Stand-in for Sable's KinematicContraption: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

public interface KinematicContraption {
}
