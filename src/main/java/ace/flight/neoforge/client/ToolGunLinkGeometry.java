/*
 * Checks whether two points are within a squared distance after mapping each to world space. A
 * point inside a Sable sub-level plot is transformed by that client sub-level's render pose. A
 * point outside any plot is used as given. Any point that cannot be resolved makes the check fail.
 */
package ace.flight.neoforge.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

final class ToolGunLinkGeometry {
    private ToolGunLinkGeometry() {
    }

    static boolean withinRange(
            Level level,
            Vec3 first,
            Vec3 second,
            double maxDistanceSq
    ) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        Vec3 firstWorld = worldPoint(level, container, first);
        Vec3 secondWorld = worldPoint(level, container, second);
        // maxDistanceSq is compared against squared distance, so an 8-block limit is passed as 64.
        return firstWorld != null
                && secondWorld != null
                && firstWorld.distanceToSqr(secondWorld) <= maxDistanceSq;
    }

    private static @Nullable Vec3 worldPoint(
            Level level,
            SubLevelContainer container,
            Vec3 point
    ) {
        if (!Double.isFinite(point.x)
                || !Double.isFinite(point.y)
                || !Double.isFinite(point.z)) {
            return null;
        }
        // The chunk containing the point selects the plot; an unloaded chunk makes the point
        // unresolvable.
        ChunkPos plot = new ChunkPos(BlockPos.containing(point));
        if (!level.hasChunk(plot.x, plot.z)) return null;
        LevelPlot levelPlot = container.getPlot(plot);
        if (levelPlot == null) return point;
        // A plot whose sub-level is missing, removed or not a client sub-level yields null rather
        // than an untransformed point.
        if (!(levelPlot.getSubLevel() instanceof ClientSubLevel subLevel)
                || subLevel.isRemoved()) {
            return null;
        }
        Vector3d world = subLevel.renderPose()
                .transformPosition(new Vector3d(point.x, point.y, point.z));
        // A non-finite transform result is rejected so it cannot reach the distance comparison.
        return world.isFinite()
                ? new Vec3(world.x, world.y, world.z)
                : null;
    }
}
