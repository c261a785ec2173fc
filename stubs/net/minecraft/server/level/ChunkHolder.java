// Stand-in for Minecraft's ChunkHolder: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final LevelChunk chunk;

    ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return chunk.getPos();
    }

    /**
     * Never null here; Minecraft's can be.
     */
    public LevelChunk getTickingChunk() {
        return chunk;
    }
}
