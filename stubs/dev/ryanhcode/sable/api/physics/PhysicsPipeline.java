// Stand-in for Sable's PhysicsPipeline: only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Steps the bodies of one physics system: constraints, then integration. No collision.
 */
public class PhysicsPipeline {
    private final SubLevelPhysicsSystem system;
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();

    public PhysicsPipeline(SubLevelPhysicsSystem system) {
        this.system = system;
    }

    public Vector3d getLinearVelocity(ServerSubLevel subLevel, Vector3d dest) {
        return system.getPhysicsHandle(subLevel).getLinearVelocity(dest);
    }

    public Vector3d getAngularVelocity(ServerSubLevel subLevel, Vector3d dest) {
        return system.getPhysicsHandle(subLevel).getAngularVelocity(dest);
    }

    public void addLinearAndAngularVelocity(ServerSubLevel subLevel, Vector3dc linear, Vector3dc angular) {
        system.getPhysicsHandle(subLevel).addLinearAndAngularVelocity(linear, angular);
    }

    /** Places the body's centre of mass at the position with the orientation; velocities are kept. */
    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        system.getPhysicsHandle(subLevel).setPose(position, orientation);
    }

    /** Bodies never sleep here, so there is nothing to wake. */
    public void wakeUp(ServerSubLevel subLevel) {
    }

    /** Joins body B to body A (or to the world when A is null) with per-axis motors. */
    public PhysicsConstraintHandle addConstraint(ServerSubLevel bodyA, ServerSubLevel bodyB,
            FreeConstraintConfiguration configuration) {
        PhysicsConstraintHandle handle = new PhysicsConstraintHandle(
                bodyA == null ? null : system.getPhysicsHandle(bodyA), system.getPhysicsHandle(bodyB), configuration);
        constraints.add(handle);
        return handle;
    }

    public void step(Iterable<RigidBodyHandle> bodies, Vector3dc gravity, double drag, double dt) {
        constraints.removeIf(constraint -> !constraint.isValid());
        for (PhysicsConstraintHandle constraint : constraints) constraint.solve(dt);
        for (RigidBodyHandle body : bodies) body.integrate(gravity, drag, dt);
    }
}
