// Stand-in for Synaxis's PhysicsSubstepContext: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.event;

import java.util.Optional;

import com.verr1.synaxis.foundation.physics.BodyId;
import com.verr1.synaxis.foundation.physics.PhysicsBodyView;
import com.verr1.synaxis.foundation.physics.sable.SableForceSink;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * One physics substep of one level: its length, whether forces may be applied now, and the
 * bodies by id.
 */
public class PhysicsSubstepContext {
    private final SubLevelPhysicsSystem system;
    private final double timeStep;

    public PhysicsSubstepContext(SubLevelPhysicsSystem system, double timeStep) {
        this.system = system;
        this.timeStep = timeStep;
    }

    public double timeStep() {
        return timeStep;
    }

    public boolean canApplyForces() {
        return !system.getPaused() && SubLevelPhysicsSystem.getCurrentlySteppingSystem() == system;
    }

    public ResourceKey<Level> dimension() {
        return system.getLevel().dimension();
    }

    private Optional<ServerSubLevel> subLevel(BodyId id) {
        if (id == null || id.isGround()) return Optional.empty();
        return SubLevelContainer.getContainer(system.getLevel()).getSubLevel(id.id()) instanceof ServerSubLevel server
                && !server.isRemoved() ? Optional.of(server) : Optional.empty();
    }

    public Optional<PhysicsBodyView> body(BodyId id) {
        return subLevel(id).map(server -> new PhysicsBodyView(server, system.getPhysicsHandle(server)));
    }

    public Optional<SableForceSink> forces(BodyId id) {
        return canApplyForces() ? subLevel(id).map(server -> new SableForceSink(server, timeStep)) : Optional.empty();
    }
}
