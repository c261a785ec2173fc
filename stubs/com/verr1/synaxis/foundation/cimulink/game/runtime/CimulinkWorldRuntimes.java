// Stand-in for Synaxis's CimulinkWorldRuntimes: only the members this mod calls.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import com.verr1.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.verr1.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import net.minecraft.server.level.ServerLevel;

/**
 * The network runtime of each server level: its registered device ports and their directory.
 */
public final class CimulinkWorldRuntimes {
    private static final Map<ServerLevel, WorldRuntime> RUNTIMES = new WeakHashMap<>();

    private CimulinkWorldRuntimes() {
    }

    public static synchronized WorldRuntime forLevel(ServerLevel level) {
        return RUNTIMES.computeIfAbsent(level, WorldRuntime::new);
    }

    /** One level's devices. */
    public static final class WorldRuntime {
        private final Runtime runtime;
        private final Map<EndpointId, GameThreadPlantPort> ports = new LinkedHashMap<>();

        WorldRuntime(ServerLevel level) {
            this.runtime = new Runtime(level);
        }

        public Runtime runtime() {
            return runtime;
        }

        public void registerPlantPort(GameThreadPlantPort port) {
            ports.put(port.endpointId(), port);
            refreshPlantPort(port);
        }

        /** Re-reads the port's address, name and schema into the directory. */
        public void refreshPlantPort(GameThreadPlantPort port) {
            if (ports.get(port.endpointId()) != port) return;
            runtime.directory.records.put(port.endpointId(), PlantRecord.of(port, runtime.tick()));
        }

        public void unregisterPlantPort(EndpointId id) {
            ports.remove(id);
            runtime.directory.records.remove(id);
        }

        public Optional<GameThreadPlantPort> port(EndpointId id) {
            return Optional.ofNullable(ports.get(id));
        }
    }

    /** The runtime clock (the level's game time) and the device directory. */
    public static final class Runtime {
        private final ServerLevel level;
        private final PlantDirectory directory = new PlantDirectory();

        Runtime(ServerLevel level) {
            this.level = level;
        }

        public long tick() {
            return level.getGameTime();
        }

        public PlantDirectory plantDirectory() {
            return directory;
        }
    }

    /** Registered devices by endpoint id. */
    public static final class PlantDirectory {
        private final Map<EndpointId, PlantRecord> records = new LinkedHashMap<>();

        public Optional<PlantRecord> get(EndpointId id) {
            return Optional.ofNullable(records.get(id));
        }
    }
}
