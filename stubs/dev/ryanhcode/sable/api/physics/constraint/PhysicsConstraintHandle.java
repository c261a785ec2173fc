// Stand-in for Sable's PhysicsConstraintHandle: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

public class PhysicsConstraintHandle {
}
