// Stand-in for Sable's RigidBodyHandle: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The rigid-body state of one server sub-level: velocities are in the world frame; impulses
 * given to the apply methods are in the body (plot) frame, angular ones about the centre of mass.
 */
public class RigidBodyHandle {
    private final ServerSubLevel subLevel;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(subLevel.getLevel());
        return system == null ? null : system.getPhysicsHandle(subLevel);
    }

    public ServerSubLevel getSubLevel() {
        return subLevel;
    }

    public boolean isValid() {
        return !subLevel.isRemoved();
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    public void applyLinearImpulse(Vector3dc localImpulse) {
        applyLinearAndAngularImpulse(localImpulse, new Vector3d(), true);
    }

    public void applyAngularImpulse(Vector3dc localAngularImpulse) {
        applyLinearAndAngularImpulse(new Vector3d(), localAngularImpulse, true);
    }

    public void applyLinearAndAngularImpulse(Vector3dc localImpulse, Vector3dc localAngularImpulse, boolean wakeUp) {
        if (!isValid()) return;
        Quaterniond orientation = subLevel.logicalPose().orientation();
        applyWorldImpulse(orientation.transform(new Vector3d(localImpulse)),
                orientation.transform(new Vector3d(localAngularImpulse)));
    }

    /** Adds world-frame velocities directly, whatever the mass. */
    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        if (!isValid()) return;
        linearVelocity.add(linear);
        angularVelocity.add(angular);
    }

    public void applyForcesAndReset(ForceTotal total) {
        applyLinearAndAngularImpulse(total.getLinear(), total.getAngular(), !total.isZero());
        total.reset();
    }

    /** World-frame linear impulse and angular impulse about the centre of mass. */
    public void applyWorldImpulse(Vector3dc linear, Vector3dc angular) {
        double mass = subLevel.getMassTracker().getMass();
        if (mass <= 0.0) return;
        linearVelocity.fma(1.0 / mass, linear);
        angularVelocity.add(getInverseWorldInertia().transform(new Vector3d(angular)));
    }

    /** World-frame impulse at a world point. */
    public void applyWorldImpulseAtPoint(Vector3dc impulse, Vector3dc worldPoint) {
        Vector3d arm = new Vector3d(worldPoint).sub(subLevel.logicalPose().position());
        applyWorldImpulse(impulse, arm.cross(impulse, new Vector3d()));
    }

    /** Velocity of a world point carried by the body. */
    public Vector3d getPointVelocity(Vector3dc worldPoint, Vector3d dest) {
        Vector3d arm = new Vector3d(worldPoint).sub(subLevel.logicalPose().position());
        return angularVelocity.cross(arm, dest).add(linearVelocity);
    }

    public double getInverseMass() {
        double mass = subLevel.getMassTracker().getMass();
        return mass <= 0.0 ? 0.0 : 1.0 / mass;
    }

    /** R I⁻¹ Rᵀ, the inverse inertia in the world frame. */
    public Matrix3d getInverseWorldInertia() {
        MassTracker mass = subLevel.getMassTracker();
        if (mass.getMass() <= 0.0) return new Matrix3d().zero();
        Matrix3d rotation = new Matrix3d().set(subLevel.logicalPose().orientation());
        Matrix3d inverse = new Matrix3d(mass.getInertiaTensor()).invert();
        return new Matrix3d(rotation).mul(inverse).mul(new Matrix3d(rotation).transpose());
    }

    /** Moves the body by its velocities over one substep, with gravity and linear drag. */
    public void integrate(Vector3dc gravity, double drag, double dt) {
        if (!isValid() || subLevel.getMassTracker().getMass() <= 0.0) return;
        linearVelocity.fma(dt, gravity);
        if (drag > 0.0) {
            linearVelocity.mul(1.0 / (1.0 + drag * dt));
            angularVelocity.mul(1.0 / (1.0 + drag * dt));
        }
        Pose3d pose = subLevel.logicalPose();
        pose.position().fma(dt, linearVelocity);
        Quaterniond orientation = pose.orientation();
        Quaterniond spin = new Quaterniond(angularVelocity.x, angularVelocity.y, angularVelocity.z, 0.0).mul(orientation);
        orientation.set(orientation.x + 0.5 * dt * spin.x, orientation.y + 0.5 * dt * spin.y,
                orientation.z + 0.5 * dt * spin.z, orientation.w + 0.5 * dt * spin.w).normalize();
    }

    public void setPose(Vector3dc position, org.joml.Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
    }
}
