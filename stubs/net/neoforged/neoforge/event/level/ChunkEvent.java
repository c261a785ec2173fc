// Stand-in for NeoForge's ChunkEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelChunk chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public static class Unload extends ChunkEvent {
        public Unload(LevelChunk chunk, Level level) {
            super(chunk, level);
        }
    }
}
