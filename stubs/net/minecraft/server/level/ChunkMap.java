// Stand-in for Minecraft's ChunkMap: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** A holder for every loaded chunk; all loaded chunks tick in the stand-in. */
    public Iterable<ChunkHolder> getChunks() {
        List<ChunkHolder> holders = new ArrayList<>();
        for (LevelChunk chunk : level.chunks()) {
            // Fresh holders each call, unlike Minecraft's.
            holders.add(new ChunkHolder(chunk));
        }
        return holders;
    }
}
