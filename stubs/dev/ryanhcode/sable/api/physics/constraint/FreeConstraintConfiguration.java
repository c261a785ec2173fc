// Stand-in for Sable's FreeConstraintConfiguration: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

public class FreeConstraintConfiguration {
}
