// Stand-in for Flywheel's Models: only the members this mod calls.
package dev.engine_room.flywheel.lib.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class Models {
    private static final Map<PartialModel, Model> PARTIAL = new ConcurrentHashMap<>();

    private Models() {
    }

    public static Model partial(PartialModel partial) {
        // Empty mesh here; Flywheel's is built from the baked model.
        return PARTIAL.computeIfAbsent(partial, key -> new PartialMesh(key));
    }

    private record PartialMesh(PartialModel partial) implements Model {
    }
}
