/*
 * Lets integrations expose rigid connections between physics bodies to the resolver: a unique id,
 * an availability state, a revision token that the resolver compares for equality, and the
 * connections touching a given body.
 */
package ace.flight.structure;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;

public interface RigidConnectionProvider {
    enum Availability {
        ABSENT,
        AVAILABLE,
        INCOMPATIBLE
    }
    enum Role {
        FIXED,
        UNSUPPORTED,
        DIAGNOSTIC
    }
    record Connection(String key, UUID bodyA, UUID bodyB, String kind, Boolean active,
            Role role, boolean ground, String source) {}
    String id();
    Availability availability();
    Object revision(Level level);
    List<Connection> connections(Level level, UUID body, FlightStructureResolver.QueryMode mode);
}
