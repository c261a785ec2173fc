// Stand-in for Sable's SubLevelHoldingChunkMap: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import net.minecraft.world.level.ChunkPos;

/**
 * Unloaded sub-levels: the ones held in memory by id, and the stored ones by chunk and pointer.
 */
public class SubLevelHoldingChunkMap {
    private final Map<UUID, SubLevelData> holding = new HashMap<>();
    private final Storage storage = new Storage();

    public SubLevelData getHoldingSubLevel(UUID id) {
        return holding.get(id);
    }

    public void hold(SubLevelData data) {
        holding.put(data.uuid(), data);
    }

    public Storage getStorage() {
        return storage;
    }

    /** Saved holding chunks and sub-levels. */
    public static class Storage {
        private final Map<ChunkPos, SubLevelHoldingChunk> chunks = new HashMap<>();
        private final Map<ChunkPos, Map<SavedSubLevelPointer, SubLevelData>> subLevels = new HashMap<>();

        public SubLevelHoldingChunk attemptLoadHoldingChunk(ChunkPos pos) {
            return chunks.get(pos);
        }

        public SubLevelData attemptLoadSubLevel(ChunkPos pos, SavedSubLevelPointer pointer) {
            Map<SavedSubLevelPointer, SubLevelData> inChunk = subLevels.get(pos);
            return inChunk == null ? null : inChunk.get(pointer);
        }

        public void save(ChunkPos pos, SavedSubLevelPointer pointer, SubLevelData data) {
            chunks.computeIfAbsent(pos, p -> new SubLevelHoldingChunk()).getSubLevelPointers().add(pointer);
            subLevels.computeIfAbsent(pos, p -> new HashMap<>()).put(pointer, data);
        }
    }
}
