// Stand-in for Sable's PhysicsConstraintHandle: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.EnumMap;
import java.util.Map;

import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A joint between two bodies (or a body and the world) driven by one soft motor per axis:
 * each motor pulls the axis toward its target with the given stiffness and damping.
 */
public class PhysicsConstraintHandle {
    private final RigidBodyHandle bodyA;
    private final RigidBodyHandle bodyB;
    private final FreeConstraintConfiguration configuration;
    private final Quaterniond restRelative;
    private final Map<ConstraintJointAxis, Motor> motors = new EnumMap<>(ConstraintJointAxis.class);
    private boolean contactsEnabled = true;
    private boolean removed;

    public PhysicsConstraintHandle(RigidBodyHandle bodyA, RigidBodyHandle bodyB, FreeConstraintConfiguration configuration) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.configuration = configuration;
        this.restRelative = new Quaterniond(orientationA()).conjugate().mul(bodyB.getSubLevel().logicalPose().orientation());
    }

    public boolean isValid() {
        return !removed && bodyB.isValid() && (bodyA == null || bodyA.isValid());
    }

    public void remove() {
        removed = true;
    }

    public void setContactsEnabled(boolean enabled) {
        contactsEnabled = enabled;
    }

    public boolean isContactsEnabled() {
        return contactsEnabled;
    }

    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce,
            double maxForce) {
        motors.put(axis, new Motor(target, stiffness, damping, hasMaxForce, maxForce));
    }

    private Quaterniond orientationA() {
        return bodyA == null ? new Quaterniond() : new Quaterniond(bodyA.getSubLevel().logicalPose().orientation());
    }

    private Vector3d anchorA() {
        Vector3d local = new Vector3d(configuration.posA());
        return bodyA == null ? local : bodyA.getSubLevel().logicalPose().transformPosition(local);
    }

    /** One substep of every motor, as soft velocity constraints. */
    public void solve(double dt) {
        if (!isValid() || dt <= 0.0) return;
        Quaterniond frame = orientationA().mul(configuration.orientation());
        Vector3d pointA = anchorA();
        Vector3d pointB = bodyB.getSubLevel().logicalPose().transformPosition(new Vector3d(configuration.posB()));
        Quaterniond error = new Quaterniond(bodyB.getSubLevel().logicalPose().orientation())
                .mul(new Quaterniond(orientationA()).mul(restRelative).conjugate());
        if (error.w < 0.0) error.set(-error.x, -error.y, -error.z, -error.w);
        Vector3d rotationError = new Vector3d(error.x, error.y, error.z).mul(2.0);
        for (Map.Entry<ConstraintJointAxis, Motor> entry : motors.entrySet()) {
            ConstraintJointAxis axis = entry.getKey();
            Motor motor = entry.getValue();
            if (motor.stiffness <= 0.0 && motor.damping <= 0.0) continue;
            Vector3d direction = frame.transform(new Vector3d(axis.axisIndex() == 0 ? 1 : 0, axis.axisIndex() == 1 ? 1 : 0,
                    axis.axisIndex() == 2 ? 1 : 0));
            double position;
            double velocity;
            double inverseEffectiveMass;
            Vector3d armA = bodyA == null ? null : new Vector3d(pointA).sub(bodyA.getSubLevel().logicalPose().position());
            Vector3d armB = new Vector3d(pointB).sub(bodyB.getSubLevel().logicalPose().position());
            if (axis.isAngular()) {
                position = rotationError.dot(direction);
                velocity = bodyB.getAngularVelocity(new Vector3d()).dot(direction)
                        - (bodyA == null ? 0.0 : bodyA.getAngularVelocity(new Vector3d()).dot(direction));
                inverseEffectiveMass = angularTerm(bodyB, direction) + (bodyA == null ? 0.0 : angularTerm(bodyA, direction));
            } else {
                position = new Vector3d(pointB).sub(pointA).dot(direction);
                velocity = bodyB.getPointVelocity(pointB, new Vector3d()).dot(direction)
                        - (bodyA == null ? 0.0 : bodyA.getPointVelocity(pointA, new Vector3d()).dot(direction));
                inverseEffectiveMass = bodyB.getInverseMass() + angularTerm(bodyB, armB.cross(direction, new Vector3d()));
                if (bodyA != null) {
                    inverseEffectiveMass += bodyA.getInverseMass() + angularTerm(bodyA, armA.cross(direction, new Vector3d()));
                }
            }
            if (inverseEffectiveMass <= 0.0) continue;
            double softness = motor.damping + dt * motor.stiffness;
            double gamma = 1.0 / (dt * softness);
            double beta = dt * motor.stiffness / softness;
            double impulse = -(velocity + beta / dt * (position - motor.target)) / (inverseEffectiveMass + gamma);
            if (motor.hasMaxForce) {
                double limit = Math.abs(motor.maxForce) * dt;
                impulse = Math.max(-limit, Math.min(limit, impulse));
            }
            Vector3d vector = new Vector3d(direction).mul(impulse);
            if (axis.isAngular()) {
                bodyB.applyWorldImpulse(new Vector3d(), vector);
                if (bodyA != null) bodyA.applyWorldImpulse(new Vector3d(), new Vector3d(vector).negate());
            } else {
                bodyB.applyWorldImpulseAtPoint(vector, pointB);
                if (bodyA != null) bodyA.applyWorldImpulseAtPoint(new Vector3d(vector).negate(), pointA);
            }
        }
    }

    private static double angularTerm(RigidBodyHandle body, Vector3d axis) {
        Matrix3d inverse = body.getInverseWorldInertia();
        return axis.dot(inverse.transform(new Vector3d(axis)));
    }

    private record Motor(double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
    }
}
