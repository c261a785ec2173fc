/*
 * Plugs the Synaxis weld adapter into the structure resolver as a rigid connection provider,
 * forwarding availability, a revision token and per-body connections. Only PHYSICS_REFRESH mode
 * asks Synaxis for a refreshed edge list; every other mode reads without refresh.
 */
package ace.flight.compat.weld;

import ace.flight.structure.FlightStructureResolver;
import ace.flight.structure.RigidConnectionProvider;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;

public final class SynaxisRigidConnectionProvider implements RigidConnectionProvider {
    @Override public String id() { return "synaxis:weld"; }
    @Override public Availability availability() { return SynaxisWeldAccess.availability(); }
    @Override public Object revision(Level level) { return SynaxisWeldAccess.version(level); }
    @Override public List<Connection> connections(Level level, UUID body, FlightStructureResolver.QueryMode mode) {
        return SynaxisWeldAccess.connections(level, body, mode == FlightStructureResolver.QueryMode.PHYSICS_REFRESH);
    }
}
