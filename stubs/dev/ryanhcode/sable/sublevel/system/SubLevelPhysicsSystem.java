// Stand-in for Sable's SubLevelPhysicsSystem: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.platform.SableEventPublishPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Runs the physics of one server level: each game tick is split into substeps; in each every
 * actor block entity gets its physics tick, the physics-tick listeners run, queued forces are
 * applied, constraints solved and bodies integrated, then the post listeners run.
 */
public class SubLevelPhysicsSystem {
    public static SubLevelPhysicsSystem currentlySteppingSystem;

    private final ServerSubLevelContainer container;
    private final PhysicsConfig config = new PhysicsConfig();
    private final PhysicsPipeline pipeline = new PhysicsPipeline(this);
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new LinkedHashMap<>();
    private boolean paused;
    private double partialPhysicsTick = 1.0;

    /** Steps once at the end of each tick of the server that owns the level. */
    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.neoforge.event.tick.ServerTickEvent.Post.class,
                event -> {
                    if (event.getServer() == getLevel().getServer()) tick();
                });
    }

    public static SubLevelPhysicsSystem get(Level level) {
        return SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer server ? server.physicsSystem() : null;
    }

    public static SubLevelPhysicsSystem getCurrentlySteppingSystem() {
        return currentlySteppingSystem;
    }

    public PhysicsConfig getConfig() {
        return config;
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public double getPartialPhysicsTick() {
        return partialPhysicsTick;
    }

    public boolean getPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return handles.computeIfAbsent(subLevel, RigidBodyHandle::new);
    }

    /** One game tick of physics. */
    public void tick() {
        tickPipelinePhysics(container);
    }

    /**
     * Runs the substeps in Sable's order: each body's pre-tick begin, its mass data and its actors'
     * physics ticks, each its own loop over the container's bodies; then the pre-physics event, the
     * queued forces, the pipeline step, removals, and the post-physics event.
     */
    public void tickPipelinePhysics(ServerSubLevelContainer container) {
        if (paused) {
            forgetRemoved(container);
            return;
        }
        int substeps = Math.max(1, config.substepsPerTick);
        double dt = 0.05 / substeps;
        SubLevelPhysicsSystem previous = currentlySteppingSystem;
        currentlySteppingSystem = this;
        try {
            for (int step = 0; step < substeps; step++) {
                partialPhysicsTick = (step + 1.0) / substeps;
                // Pre-tick begin: each body starts a fresh record of its queued forces.
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel.isRemoved()) continue;
                    for (QueuedForceGroup group : subLevel.getQueuedForceGroups().values()) group.clearRecorded();
                }
                // Mass data: each body's handle, which reads the body's mass tracker as it stands.
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    if (!subLevel.isRemoved()) getPhysicsHandle(subLevel);
                }
                // Pre-tick: each body runs its actors' physics ticks.
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    if (!subLevel.isRemoved()) subLevel.prePhysicsTick(this, getPhysicsHandle(subLevel), dt);
                }
                SableEventPublishPlatform.prePhysicsTick(this, dt);
                List<RigidBodyHandle> stepped = new ArrayList<>();
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel.isRemoved()) continue;
                    RigidBodyHandle handle = getPhysicsHandle(subLevel);
                    for (QueuedForceGroup group : subLevel.getQueuedForceGroups().values()) {
                        handle.applyForcesAndReset(group.getForceTotal());
                    }
                    stepped.add(handle);
                }
                pipeline.step(stepped, DimensionPhysicsData.getGravity(getLevel()),
                        DimensionPhysicsData.getUniversalDrag(getLevel()), dt);
                forgetRemoved(container);
                SableEventPublishPlatform.postPhysicsTick(this, dt);
            }
        } finally {
            currentlySteppingSystem = previous;
        }
    }

    /** Drops the handles of removed bodies; poses are already integrated and bodies never sleep. */
    private void forgetRemoved(ServerSubLevelContainer container) {
        List<ServerSubLevel> known = container.getAllSubLevels();
        handles.keySet().removeIf(subLevel -> subLevel.isRemoved() || !known.contains(subLevel));
    }

    /** Physics settings of the level. */
    public static class PhysicsConfig {
        public int substepsPerTick = 4;
    }
}
