/*
 * Exposes welds from a snapshot reader as rigid connections of type FIXED for one body. Both
 * availability and the revision come straight from the reader, and the revision object is the
 * snapshot itself.
 */
package ace.flight.compat.pocket;

import ace.flight.structure.FlightStructureResolver;
import ace.flight.structure.RigidConnectionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;

public final class PocketRigidConnectionProvider implements RigidConnectionProvider {
    /**
     * Supplies availability and per-level weld snapshots. The public constructor uses the default
     * reader, while the package constructor accepts another one.
     */
    private final PocketWeldAccess.Reader reader;

    public PocketRigidConnectionProvider() {
        this(PocketWeldAccess.reader());
    }

    PocketRigidConnectionProvider(PocketWeldAccess.Reader reader) {
        this.reader = reader;
    }

    @Override
    public String id() {
        return "pocket:weld";
    }

    @Override
    public Availability availability() {
        return reader.availability();
    }

    @Override
    public Object revision(Level level) {
        return reader.snapshot(level);
    }

    @Override
    public List<Connection> connections(Level level, UUID bodyId, FlightStructureResolver.QueryMode mode) {
        var snapshot = reader.snapshot(level);
        var result = new ArrayList<Connection>();
        for (var weld : snapshot.welds()) {
            if (!bodyId.equals(weld.a()) && !bodyId.equals(weld.b())) {
                continue;
            }
            if (weld.resizing()) {
                throw new IllegalStateException("Pocket weld is settling or resizing");
            }
            result.add(new Connection(
                    weld.id().toString(),
                    weld.a(),
                    weld.b(),
                    "FIXED",
                    weld.active(),
                    Role.FIXED,
                    weld.b() == null,
                    "pocket_native_weld"
            ));
        }
        return List.copyOf(result);
    }
}
