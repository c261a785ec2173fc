package ace.flight.neoforge.remote;

import ace.flight.remote.RemoteInput;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Optional integration point for remote controllers that write into a neutral redstone hub. */
public final class ControllerSignalInputs {
    /**
     * Keyed weakly by level so a world that is dropped without an unload event does not keep its
     * hub maps alive; inner maps are plain and empty ones are pruned on every removal.
     */
    private static final Map<Level, Map<BlockPos, Map<String, Integer>>> WORLDS = new WeakHashMap<>();

    private ControllerSignalInputs() {
    }

    /** Stores the latest controller-side signal strength for one input; a non-positive signal removes it. */
    public static void update(Level level, BlockPos hub, String input, int signal) {
        if (level == null || level.isClientSide || hub == null || input == null
                || !RemoteInput.ADVANCED_KEYS.contains(input) && !RemoteInput.wirelessKey(input)) return;
        Map<BlockPos, Map<String, Integer>> world = WORLDS.get(level);
        // Clearing never creates maps, so a zero signal for an unknown hub or world leaves the
        // store untouched.
        if (signal <= 0) {
            if (world == null) return;
            Map<String, Integer> values = world.get(hub);
            if (values == null) return;
            values.remove(input);
            if (values.isEmpty()) world.remove(hub);
            if (world.isEmpty()) WORLDS.remove(level);
            return;
        }
        // The position is made immutable before it becomes a key, since a mutable position could
        // change and strand its entry; stored values are clamped to redstone range, so 20 is kept
        // as 15.
        WORLDS.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(hub.immutable(), ignored -> new HashMap<>())
                .put(input, Math.clamp(signal, 0, 15));
    }

    /**
     * Returns an immutable snapshot, or an empty map when nothing is stored, so callers never see
     * later updates or null.
     */
    public static Map<String, Integer> signals(Level level, BlockPos hub) {
        Map<BlockPos, Map<String, Integer>> world = WORLDS.get(level);
        Map<String, Integer> values = world == null ? null : world.get(hub);
        return values == null ? Map.of() : Map.copyOf(values);
    }

    /** Removes the stored signals of one hub. */
    public static void clear(Level level, BlockPos hub) {
        Map<BlockPos, Map<String, Integer>> world = WORLDS.get(level);
        if (world == null) return;
        world.remove(hub);
        if (world.isEmpty()) WORLDS.remove(level);
    }

    /** Removes controller signal state owned by an unloaded chunk. */
    public static void clearChunk(Level level, ChunkPos chunk) {
        Map<BlockPos, Map<String, Integer>> world = WORLDS.get(level);
        if (world == null) return;
        // Shifting block coordinates right by 4 gives the chunk coordinate, and the arithmetic
        // shift also holds for negatives: x = -1 lands in chunk -1, not 0.
        world.keySet().removeIf(pos -> pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z);
        if (world.isEmpty()) WORLDS.remove(level);
    }

    /** Drops all stored signals of a world. */
    public static void clearWorld(Level level) {
        WORLDS.remove(level);
    }
}
