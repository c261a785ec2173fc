// Stand-in for Sable's ConstraintJointAxis: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

public class ConstraintJointAxis {
}
