/*
 * Collects the block positions of engines and flap bearings welded to a flight computer. collect
 * resolves the computer's sub-level from its plot. It then filters the snapshot's engine and flap
 * references to those in the same dimension whose computerBody matches that sub-level's UUID. add
 * resolves each remaining reference to a world position and keeps it only if a live, matching
 * block entity owned by this computer sits there. A computer outside a live sub-level plot yields
 * an empty set.
 */
package ace.flight.neoforge.client;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.compat.weld.WeldedEngineLinks;
import ace.flight.compat.weld.WeldedFlapLinks;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class ToolGunWeldedTargets {
    private ToolGunWeldedTargets() {
    }

    static Set<BlockPos> collect(
            Level level,
            BlockPos computer,
            WeldedEngineLinks snapshot) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        ChunkPos plot = new ChunkPos(computer);
        LevelPlot levelPlot = container.getPlot(plot);
        if (levelPlot == null || levelPlot.getSubLevel() == null
                || levelPlot.getSubLevel().isRemoved()) {
            return Set.of();
        }
        // This UUID is what each reference's computerBody must equal to count as linked to this
        // computer.
        UUID root = levelPlot.getSubLevel().getUniqueId();
        Set<BlockPos> result = new HashSet<>();
        // Dimensions are compared as strings of the level's dimension location.
        String dimension = level.dimension().location().toString();
        for (WeldedEngineLinks.Reference reference : snapshot.references()) {
            if (!dimension.equals(reference.dimension())
                    || !root.equals(reference.computerBody())) {
                continue;
            }
            add(
                    level,
                    container,
                    computer,
                    reference.engineBody(),
                    reference.localPos(),
                    false,
                    result
            );
        }
        for (WeldedFlapLinks.Reference reference
                : snapshot.flaps().references()) {
            if (!dimension.equals(reference.dimension())
                    || !root.equals(reference.computerBody())) {
                continue;
            }
            add(
                    level,
                    container,
                    computer,
                    reference.bearingBody(),
                    reference.localPos(),
                    true,
                    result
            );
        }
        return result;
    }

    /**
     * Each check returns early, so nothing is added unless every condition holds.
     */
    private static void add(
            Level level,
            SubLevelContainer container,
            BlockPos computer,
            UUID bodyId,
            BlockPos localPos,
            boolean flap,
            Set<BlockPos> result) {
        SubLevel body = container.getSubLevel(bodyId);
        if (body == null || body.isRemoved()) return;
        // The local position is an offset from the body's plot centre block.
        BlockPos target = body.getPlot().getCenterBlock().offset(localPos);
        // >> 4 turns block coordinates into chunk coordinates: x = 37 gives 2 and x = −1 gives −1.
        // This avoids querying unloaded chunks.
        if (!level.hasChunk(target.getX() >> 4, target.getZ() >> 4)) return;
        BlockEntity entity = level.getBlockEntity(target);
        if (entity == null || entity.isRemoved()
                || !computer.equals(ActuatorLinkOwner.owner(entity))) {
            return;
        }
        if (flap) {
            if (!(entity instanceof IFCCFlapBearing bearing)
                    || !bearing.isFCCFlapBearingSupported()
                    || !target.equals(bearing.getFCCFlapBearingLinkAnchorPos(target))) {
                return;
            }
        } else if (!WeldedEngineLinks.supported(entity)
                || !target.equals(WeldedEngineLinks.anchor(entity, target))) {
            return;
        }
        // Stored as an immutable copy; duplicate positions from several references collapse in the
        // set.
        result.add(target.immutable());
    }
}
