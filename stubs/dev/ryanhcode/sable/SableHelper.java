// Stand-in for Sable's SableHelper: only the members this mod calls.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Finds the sub-level whose plot holds a position and maps plot positions to the world.
 */
public class SableHelper {
    public SubLevel getContaining(Level level, Vector3dc position) {
        return getContaining(level, (int) Math.floor(position.x()) >> 4, (int) Math.floor(position.z()) >> 4);
    }

    public SubLevel getContaining(Level level, Vec3i pos) {
        return getContaining(level, pos.getX() >> 4, pos.getZ() >> 4);
    }

    public SubLevel getContaining(BlockEntity blockEntity) {
        return blockEntity.getLevel() == null ? null : getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    public SubLevel getContaining(Entity entity) {
        return entity.level() == null ? null : getContaining(entity.level(), entity.blockPosition());
    }

    private SubLevel getContaining(Level level, int chunkX, int chunkZ) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(chunkX, chunkZ));
        return plot == null ? null : plot.getSubLevel();
    }

    /** The world position of a position that may lie in a plot; other positions are returned as they are. */
    public Vector3d projectOutOfSubLevel(Level level, Vector3d position) {
        SubLevel subLevel = getContaining(level, position);
        return subLevel == null ? new Vector3d(position) : subLevel.logicalPose().transformPosition(position, new Vector3d());
    }

    public Vec3 projectOutOfSubLevel(Level level, Vec3 position) {
        Vector3d projected = projectOutOfSubLevel(level, new Vector3d(position.x, position.y, position.z));
        return new Vec3(projected.x, projected.y, projected.z);
    }

    /** Squared distance between a world point and a point that may lie in a plot. */
    public double distanceSquaredWithSubLevels(Level level, Vec3 from, double x, double y, double z) {
        Vector3d target = projectOutOfSubLevel(level, new Vector3d(x, y, z));
        return target.distanceSquared(from.x, from.y, from.z);
    }
}
