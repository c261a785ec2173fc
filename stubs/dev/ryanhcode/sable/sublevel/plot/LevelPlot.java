// Stand-in for Sable's LevelPlot: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The square of chunks (centre chunk plus radius) in which one sub-level's blocks are stored.
 */
public class LevelPlot {
    protected final Level level;
    private final ChunkPos center;
    private final int radius;
    private SubLevel subLevel;

    public LevelPlot(Level level, ChunkPos center, int radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    public void setSubLevel(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public boolean contains(ChunkPos pos) {
        return Math.abs(pos.x - center.x) <= radius && Math.abs(pos.z - center.z) <= radius;
    }

    public List<ChunkPos> getChunks() {
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = center.x - radius; x <= center.x + radius; x++) {
            for (int z = center.z - radius; z <= center.z + radius; z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        return chunks;
    }

    /** The block at the middle of the centre chunk, at sea level. */
    public BlockPos getCenterBlock() {
        return new BlockPos(center.getMiddleBlockX(), level.getSeaLevel(), center.getMiddleBlockZ());
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> holders = new ArrayList<>();
        for (ChunkPos pos : getChunks()) {
            if (level.hasChunk(pos.x, pos.z)) holders.add(new PlotChunkHolder(level.getChunk(pos.x, pos.z)));
        }
        return holders;
    }
}
