/*
 * Translates between the arrester's physics API and the Synaxis physics types. Static lookups
 * convert native body ids and body views into arrester ones, and context wraps each native substep
 * so PhysicsEngine can read bodies and apply forces through the arrester interfaces; ids passed
 * back in are unwrapped to their native token.
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import ace.flight.neoforge.arrester.physics.api.BodyId;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;
import ace.flight.neoforge.arrester.physics.api.PhysicsForceSink;
import ace.flight.neoforge.arrester.physics.api.PhysicsSubstepContext;

import com.verr1.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SynaxisPhysicsAdapter {
    private SynaxisPhysicsAdapter() {}

    public static BodyId bodyOrGroundAt(Level level, BlockPos pos) { return id(SynaxisPhysics.bodyOrGroundAt(level,pos)); }
    public static PhysicsBodyView readSelf(Level level,BlockPos pos){ return new Body(SynaxisPhysics.readSelf(level,pos)); }

    /**
     * The native id itself is kept as the token along with its ground flag; nativeId casts that
     * token back, so it only accepts ids created here.
     */
    private static BodyId id(com.verr1.synaxis.foundation.physics.BodyId t){ return new BodyId(t,t.isGround()); }
    private static com.verr1.synaxis.foundation.physics.BodyId nativeId(BodyId id){ return (com.verr1.synaxis.foundation.physics.BodyId) id.token(); }

    public static PhysicsSubstepContext context(com.verr1.synaxis.foundation.physics.event.PhysicsSubstepContext source) {
        return new Step(source);
    }

    private record Step(com.verr1.synaxis.foundation.physics.event.PhysicsSubstepContext source) implements PhysicsSubstepContext {
        public double timeStep(){ return source.timeStep(); }
        public boolean canApplyForces(){ return source.canApplyForces(); }
        public ResourceKey<Level> dimension(){ return source.dimension(); }
        /**
         * Gravity comes from the Sable dimension physics data of the running server's level for
         * this dimension; when no server is running or the server has no level for the dimension,
         * the interface's default gravity is used.
         */
        public Vector3dc gravity(){
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel level = server == null ? null : server.getLevel(source.dimension());
            return level == null ? PhysicsSubstepContext.super.gravity()
                    : DimensionPhysicsData.getGravity(level);
        }
        /**
         * Bodies the native context cannot find stay an empty Optional; found ones are wrapped in
         * Body.
         */
        public Optional<PhysicsBodyView> body(BodyId id){ return source.body(nativeId(id)).map(Body::new); }
        public Optional<PhysicsForceSink> forces(BodyId id){
            // The native sink's applyWorldForceAtLocalPoint becomes the PhysicsForceSink through a
            // method reference, so each force call passes straight to the native sink.
            return source.forces(nativeId(id)).map(s -> s::applyWorldForceAtLocalPoint);
        }
    }

    /**
     * Read-only view that delegates every query, including the model, body and world transforms,
     * to the native body view without converting values.
     */
    private record Body(com.verr1.synaxis.foundation.physics.PhysicsBodyView source) implements PhysicsBodyView {
        public boolean isEmpty(){ return source.isEmpty(); }
        public double mass(){ return source.mass(); }
        public Matrix3dc inertiaTensor(){ return source.inertiaTensor(); }
        public Vector3dc velocity(){ return source.velocity(); }
        public Vector3dc omega(){ return source.omega(); }
        public Vector3d modelToWorldPosition(Vector3dc p){ return source.modelToWorldPosition(p); }
        public Vector3d worldToModelPosition(Vector3dc p){ return source.worldToModelPosition(p); }
        public Vector3d bodyToWorldPosition(Vector3dc p){ return source.bodyToWorldPosition(p); }
        public Vector3d worldToBodyPosition(Vector3dc p){ return source.worldToBodyPosition(p); }
        public Vector3d bodyToWorldDirection(Vector3dc p){ return source.bodyToWorldDirection(p); }
        public Vector3d worldToBodyDirection(Vector3dc p){ return source.worldToBodyDirection(p); }
    }
}
