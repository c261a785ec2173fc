// Stand-in for Synaxis's SynaxisPhysics: only the members this mod calls.
package com.verr1.synaxis.foundation.physics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.verr1.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
import com.verr1.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.verr1.synaxis.foundation.physics.event.PhysicsSubstepContext;
import com.verr1.synaxis.foundation.physics.event.PhysicsSubstepPhase;
import com.verr1.synaxis.foundation.physics.event.PhysicsSubstepSubscription;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Synaxis's view of the physics engine (Sable): which body a block is on, a read view of it,
 * and callbacks run in every physics substep.
 */
public final class SynaxisPhysics {
    private static final SubstepEvents SUBSTEP_EVENTS = new SubstepEvents();
    private static final ConstraintGraphAccess CONSTRAINT_GRAPH = new ConstraintGraphAccess();
    private static final ConstraintTopologyView CONSTRAINT_TOPOLOGY = new ConstraintTopologyView(CONSTRAINT_GRAPH);

    private SynaxisPhysics() {
    }

    /** The body whose plot holds the position, or null when it is in the world. */
    public static BodyId bodyAt(Level level, BlockPos pos) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        return subLevel == null || subLevel.isRemoved() ? null : new BodyId(level.dimension(), subLevel.getUniqueId());
    }

    public static BodyId bodyOrGroundAt(Level level, BlockPos pos) {
        BodyId body = bodyAt(level, pos);
        return body == null ? BodyId.GROUND : body;
    }

    /** A view of the body the block is on (empty in the world or on the client). */
    public static PhysicsBodyView readSelf(Level level, BlockPos pos) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (!(subLevel instanceof ServerSubLevel server) || server.isRemoved() || system == null) return PhysicsBodyView.EMPTY;
        return new PhysicsBodyView(server, system.getPhysicsHandle(server));
    }

    /** The declared constraints between bodies. */
    public static ConstraintGraphAccess constraintGraph() {
        return CONSTRAINT_GRAPH;
    }

    /** The joints the physics engine holds for them. */
    public static ConstraintTopologyView constraintTopology() {
        return CONSTRAINT_TOPOLOGY;
    }

    public static SubstepEvents substepEvents() {
        return SUBSTEP_EVENTS;
    }

    /** Substep callbacks; they run from Sable's physics tick of each level. */
    public static final class SubstepEvents {
        private final List<PhysicsSubstepSubscription> subscriptions = new CopyOnWriteArrayList<>();
        private boolean hooked;

        public synchronized PhysicsSubstepSubscription register(ResourceLocation id, PhysicsSubstepPhase phase,
                Consumer<PhysicsSubstepContext> callback) {
            if (!hooked) {
                SableEventPlatform.INSTANCE.onPhysicsTick(this::fire);
                hooked = true;
            }
            PhysicsSubstepSubscription subscription = new PhysicsSubstepSubscription(id, phase, callback);
            subscriptions.add(subscription);
            return subscription;
        }

        private void fire(SubLevelPhysicsSystem system, double timeStep) {
            subscriptions.removeIf(subscription -> !subscription.active());
            PhysicsSubstepContext context = new PhysicsSubstepContext(system, timeStep);
            for (PhysicsSubstepSubscription subscription : subscriptions) subscription.fire(context);
        }
    }
}
