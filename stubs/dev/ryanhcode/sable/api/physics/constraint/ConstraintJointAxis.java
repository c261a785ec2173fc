// Stand-in for Sable's ConstraintJointAxis: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

public enum ConstraintJointAxis {
    LINEAR_X,
    LINEAR_Y,
    LINEAR_Z,
    ANGULAR_X,
    ANGULAR_Y,
    ANGULAR_Z;

    public boolean isAngular() {
        return ordinal() >= 3;
    }

    public int axisIndex() {
        return ordinal() % 3;
    }
}
