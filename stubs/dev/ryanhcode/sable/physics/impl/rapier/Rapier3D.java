// Stand-in for Sable's Rapier3D: only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier;

public class Rapier3D {
}
