/*
 * Sable-backed IntegrationBackend that maps block positions to sub-levels and feeds the arrester
 * physics engine. register hooks every Sable physics tick to PhysicsEngine.step with a fresh Step
 * context, and clears engine and wire state when the server stops. Positions outside any live
 * sub-level resolve to the shared GROUND id and the EMPTY identity view. Otherwise a Body record
 * snapshots pose, mass, inertia and velocities. During a step, Step caches resolved bodies per id
 * and turns engine forces into queued point forces on the sub-level's propulsion force group.
 */
package ace.flight.neoforge.arrester.compat;

import ace.flight.neoforge.arrester.WirePlacement;
import ace.flight.neoforge.arrester.physics.PhysicsEngine;
import ace.flight.neoforge.arrester.physics.api.BodyId;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;
import ace.flight.neoforge.arrester.physics.api.PhysicsForceSink;
import ace.flight.neoforge.arrester.physics.api.PhysicsSubstepContext;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableIntegration implements IntegrationBackend {
    /**
     * A private single-constant enum serves as the ground token; resolve treats any token that is
     * not a UUID as having no body.
     */
    private enum Ground { INSTANCE }

    private static final BodyId GROUND = new BodyId(Ground.INSTANCE, true);

    @Override
    public void register(IEventBus modBus) {
        SableEventPlatform.INSTANCE.onPhysicsTick((system, dt) -> PhysicsEngine.step(new Step(system, dt)));
        // Clearing on server stop keeps engine and wire-placement state from carrying over into a
        // later server session.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent ignored) -> {
            PhysicsEngine.clear();
            WirePlacement.clear();
        });
    }

    /**
     * Finds the sub-level owning the chunk of pos, returning null at any missing link (no
     * container, no plot, no sub-level) or when the sub-level has been removed.
     */
    private static SubLevel at(Level level, BlockPos pos) {
        var container = SubLevelContainer.getContainer(level);
        var plot = container == null ? null : container.getPlot(new ChunkPos(pos));
        var body = plot == null ? null : plot.getSubLevel();
        return body == null || body.isRemoved() ? null : body;
    }

    @Override
    public BodyId bodyOrGroundAt(Level level, BlockPos pos) {
        var body = at(level, pos);
        return body == null ? GROUND : new BodyId(body.getUniqueId(), false);
    }

    @Override
    public PhysicsBodyView readSelf(Level level, BlockPos pos) {
        var body = at(level, pos);
        // On the client no physics system is passed, so the snapshot carries zero velocities.
        return body == null ? EMPTY : snapshot(body, level.isClientSide ? null : SubLevelPhysicsSystem.get(level));
    }

    /**
     * Copies pose and inertia so the snapshot stays fixed while the simulation advances. A
     * non-server sub-level gives zero mass and a JOML identity inertia matrix, and a missing
     * physics handle gives zero velocities.
     */
    private static Body snapshot(SubLevel sub, SubLevelPhysicsSystem system) {
        var physical = sub instanceof ServerSubLevel server ? server : null;
        var mass = physical == null ? null : physical.getMassTracker();
        var handle = physical == null || system == null ? null : system.getPhysicsHandle(physical);
        var pose = new Pose3d(sub.logicalPose());
        return new Body(pose, new Vector3d(pose.rotationPoint()), mass == null ? 0.0 : mass.getMass(),
                mass == null ? new Matrix3d() : new Matrix3d(mass.getInertiaTensor()),
                handle == null ? new Vector3d() : handle.getLinearVelocity(new Vector3d()),
                handle == null ? new Vector3d() : handle.getAngularVelocity(new Vector3d()));
    }

    /**
     * Body coordinates are model coordinates shifted by center, the pose's rotation point.
     * bodyToWorld adds center and then applies the pose, and worldToBody inverts the pose and then
     * subtracts center, so the two round-trip.
     */
    public record Body(Pose3dc pose, Vector3dc center, double mass, Matrix3dc inertiaTensor,
                       Vector3dc velocity, Vector3dc omega) implements PhysicsBodyView {
        @Override public boolean isEmpty() { return false; }
        @Override public Vector3d modelToWorldPosition(Vector3dc position) { return pose.transformPosition(position, new Vector3d()); }
        @Override public Vector3d worldToModelPosition(Vector3dc position) { return pose.transformPositionInverse(position, new Vector3d()); }
        @Override public Vector3d bodyToWorldPosition(Vector3dc position) { return modelToWorldPosition(new Vector3d(position).add(center)); }
        @Override public Vector3d worldToBodyPosition(Vector3dc position) { return worldToModelPosition(position).sub(center); }
        @Override public Vector3d bodyToWorldDirection(Vector3dc direction) { return pose.orientation().transform(direction, new Vector3d()); }
        /**
         * Directions use only the orientation, without translation or center. The quaternion is
         * copied first because JOML's conjugate modifies it in place, and for a unit quaternion
         * the conjugate is the inverse rotation.
         */
        @Override public Vector3d worldToBodyDirection(Vector3dc direction) {
            return new Quaterniond(pose.orientation()).conjugate().transform(direction, new Vector3d());
        }
    }

    /**
     * Drops the force when dt is non-finite or not positive, or when either vector is non-finite.
     * at is in body coordinates, so adding center converts it to model coordinates. The world
     * force is rotated into body orientation and scaled by dt: with identity orientation, a force
     * of (0,10,0) and dt 0.05 is queued as (0,0.5,0).
     */
    public static void queueForce(QueuedForceGroup output, Body body, Vector3dc world, Vector3dc at, double dt) {
        if (!Double.isFinite(dt) || dt <= 0 || !new Vector3d(world).isFinite() || !new Vector3d(at).isFinite()) return;
        output.applyAndRecordPointForce(new Vector3d(at).add(body.center()), body.worldToBodyDirection(world).mul(dt));
    }

    /**
     * A new instance is built for each physics tick callback, so its caches last only for that
     * tick.
     */
    private static final class Step implements PhysicsSubstepContext {
        private final SubLevelPhysicsSystem system;
        private final double dt;
        /**
         * bodies memoises every lookup, failures included as empty, so each id is resolved at most
         * once per step. originals holds the live sub-level only for ids that resolved, because
         * forces needs it to queue forces.
         */
        private final Map<BodyId, Optional<Body>> bodies = new HashMap<>();
        private final Map<BodyId, ServerSubLevel> originals = new HashMap<>();

        Step(SubLevelPhysicsSystem system, double dt) { this.system = system; this.dt = dt; }

        @Override public double timeStep() { return dt; }
        /**
         * Forces are allowed only while this system is unpaused and is the one currently stepping.
         */
        @Override public boolean canApplyForces() { return !system.getPaused() && SubLevelPhysicsSystem.getCurrentlySteppingSystem() == system; }
        @Override public ResourceKey<Level> dimension() { return system.getLevel().dimension(); }
        @Override public Vector3dc gravity() { return DimensionPhysicsData.getGravity(system.getLevel()); }

        private Optional<Body> resolve(BodyId id) {
            return bodies.computeIfAbsent(id, key -> {
                if (key.isGround() || !(key.token() instanceof UUID uuid)) return Optional.empty();
                if (!(SubLevelContainer.getContainer(system.getLevel()).getSubLevel(uuid) instanceof ServerSubLevel server) || server.isRemoved()) {
                    return Optional.empty();
                }
                var handle = system.getPhysicsHandle(server);
                // A body without a valid physics handle or mass tracker counts as absent, so no
                // force sink is offered for it.
                if (handle == null || !handle.isValid() || server.getMassTracker() == null || server.getMassTracker().isInvalid()) {
                    return Optional.empty();
                }
                // Recorded only on success, which keeps originals.get non-null in forces whenever
                // resolve returned a body.
                originals.put(key, server);
                return Optional.of(snapshot(server, system));
            });
        }

        /**
         * Ground is reported as the EMPTY identity view rather than as empty, so callers can still
         * transform against it. map(b -> b) only widens Body to PhysicsBodyView.
         */
        @Override public Optional<PhysicsBodyView> body(BodyId id) { return id.isGround() ? Optional.of(EMPTY) : resolve(id).map(b -> b); }

        @Override public Optional<PhysicsForceSink> forces(BodyId id) {
            var body = resolve(id);
            // Ground ids resolve to empty, so ground never receives forces.
            if (!canApplyForces() || body.isEmpty()) return Optional.empty();
            // Forces go into the registered sable:propulsion group; if that group is not
            // registered, no sink is offered.
            ForceGroup group = ForceGroups.REGISTRY.get(ResourceLocation.fromNamespaceAndPath("sable", "propulsion"));
            if (group == null) return Optional.empty();
            var output = originals.get(id).getOrCreateQueuedForceGroup(group);
            // The sink rotates every force in this step by the orientation captured when the body
            // was first resolved.
            return Optional.of((world, at) -> queueForce(output, body.get(), world, at, dt));
        }
    }

    /**
     * Identity view for ground or a missing body: zero mass and velocities, a JOML identity
     * inertia matrix, and every transform returns a fresh copy of its input.
     */
    private static final PhysicsBodyView EMPTY = new PhysicsBodyView() {
        @Override public boolean isEmpty() { return true; }
        @Override public double mass() { return 0; }
        @Override public Matrix3dc inertiaTensor() { return new Matrix3d(); }
        @Override public Vector3dc velocity() { return new Vector3d(); }
        @Override public Vector3dc omega() { return new Vector3d(); }
        @Override public Vector3d modelToWorldPosition(Vector3dc position) { return new Vector3d(position); }
        @Override public Vector3d worldToModelPosition(Vector3dc position) { return new Vector3d(position); }
        @Override public Vector3d bodyToWorldPosition(Vector3dc position) { return new Vector3d(position); }
        @Override public Vector3d worldToBodyPosition(Vector3dc position) { return new Vector3d(position); }
        @Override public Vector3d bodyToWorldDirection(Vector3dc direction) { return new Vector3d(direction); }
        @Override public Vector3d worldToBodyDirection(Vector3dc direction) { return new Vector3d(direction); }
    };
}
