// Stand-in for Sable's ServerSubLevelContainer: only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3dc;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap();

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.physicsSystem = new SubLevelPhysicsSystem(this);
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return SubLevelContainer.getContainer(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerSubLevel getSubLevel(UUID id) {
        return (ServerSubLevel) super.getSubLevel(id);
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        List<ServerSubLevel> all = new ArrayList<>();
        for (SubLevel subLevel : subLevels.values()) all.add((ServerSubLevel) subLevel);
        return Collections.unmodifiableList(all);
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    /**
     * Makes a body whose blocks are in the plot around the given chunk, posed in the world, with
     * the given mass properties and plot-frame block box.
     */
    public ServerSubLevel createSubLevel(ChunkPos plotCenter, int plotRadius, Pose3dc pose, MassTracker mass,
            Vector3dc localMin, Vector3dc localMax) {
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), UUID.randomUUID(),
                new ServerLevelPlot(getLevel(), plotCenter, plotRadius), pose, mass, localMin, localMax);
        add(subLevel);
        return subLevel;
    }
}
