/*
 * Lazily creates one FlightControllerState per block entity in a WeakHashMap, so an entry can be
 * dropped once its block entity is no longer strongly referenced; every access is synchronized on
 * the map.
 */
package ace.flight.control;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class FlightControllerStore {
    private static final Map<BlockEntity, FlightControllerState> STATES = new WeakHashMap<>();

    private FlightControllerStore() {
    }

    public static FlightControllerState get(BlockEntity be) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(be, k -> new FlightControllerState());
        }
    }
}
