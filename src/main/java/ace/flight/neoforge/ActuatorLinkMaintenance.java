/*
 * Once per server tick, before the tick body runs, walks every loaded level, collects the block
 * entities on each non-removed sub-level whose actuator-link owner lookup is non-null, and then
 * calls maintain on each one. register must be called once to attach the listener to the game
 * event bus; no state survives between ticks.
 */
package ace.flight.neoforge;

import ace.flight.compat.ActuatorLinkOwner;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class ActuatorLinkMaintenance {
    private ActuatorLinkMaintenance() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ActuatorLinkMaintenance::tick);
    }

    private static void tick(ServerTickEvent.Pre event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // A fresh list per level, so each level's actuators are maintained before the next
            // level is scanned.
            ArrayList<BlockEntity> actuators = new ArrayList<>();
            for (ServerSubLevel body : ServerSubLevelContainer.getContainer(level).getAllSubLevels()) {
                // Removed sub-levels are skipped, so their actors get no maintenance.
                if (body.isRemoved()) {
                    continue;
                }
                for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                    // Actors that are not block entities, or whose owner lookup is null, are left
                    // out.
                    if (actor instanceof BlockEntity entity && ActuatorLinkOwner.owner(entity) != null) {
                        actuators.add(entity);
                    }
                }
            }
            // Collect first, then maintain links outside the actor iteration.
            actuators.forEach(ActuatorLinkOwner::maintain);
        }
    }
}
