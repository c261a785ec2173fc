/*
 * Per-substep access to the physics world: time step, dimension, gravity, and lookup of a body's
 * view and force sink by BodyId, either of which may be absent.
 */
package ace.flight.neoforge.arrester.physics.api;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface PhysicsSubstepContext {

    double timeStep();

    boolean canApplyForces();

    ResourceKey<Level> dimension();

    /**
     * Unless overridden, builds a new vector each call, pointing straight down with magnitude 11.
     */
    default Vector3dc gravity() {
        return new Vector3d(0.0, -11.0, 0.0);
    }

    Optional<PhysicsBodyView> body(BodyId id);

    Optional<PhysicsForceSink> forces(BodyId id);
}
