// Stand-in for Sable's SubLevelContainer: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The sub-levels of one level by id, with the plots that hold their blocks.
 */
public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Level level;
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The level's container, made on first use: a server one for a server level. */
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        if (level == null) return null;
        synchronized (CONTAINERS) {
            return (T) CONTAINERS.computeIfAbsent(level, l -> l instanceof ServerLevel server
                    ? new ServerSubLevelContainer(server)
                    : new ClientSubLevelContainer(l));
        }
    }

    public Level getLevel() {
        return level;
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return Collections.unmodifiableList(new ArrayList<>(subLevels.values()));
    }

    public LevelPlot getPlot(ChunkPos pos) {
        for (SubLevel subLevel : subLevels.values()) {
            if (subLevel.getPlot().contains(pos)) return subLevel.getPlot();
        }
        return null;
    }

    protected void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    public void remove(UUID id) {
        SubLevel subLevel = subLevels.remove(id);
        if (subLevel != null) subLevel.markRemoved();
    }
}
