// Stand-in for Sable's SubLevel: only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;

/**
 * A body whose blocks live in a plot of the level; its pose maps plot coordinates to the world.
 */
public abstract class SubLevel {
    private final UUID uniqueId;
    private final Level level;
    protected final Pose3d logicalPose = new Pose3d();
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId) {
        this.level = level;
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    public abstract LevelPlot getPlot();

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
