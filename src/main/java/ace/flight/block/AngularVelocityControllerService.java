/*
 * Drives the angular velocity controllers of server levels from the physics engine's tick events.
 * Block entities register themselves into a per-dimension set, which holds them weakly and prunes
 * them once they are removed or their chunk is unloaded. On each tick the physics system's level
 * is found by reflection. A snapshot of the matching controllers is taken under each set's lock,
 * and every controller then updates its redstone control and applies its velocity lock to the
 * sub-level containing it. Calls must begin with registerHooks for anything to run.
 */
package ace.flight.block;

import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class AngularVelocityControllerService {

    /**
     * Maps each dimension to its controllers. A dimension's entry is created on first registration
     * and dropped once its set becomes empty.
     */
    private static final ConcurrentHashMap<ResourceKey<Level>, Set<AngularVelocityControllerBlockEntity>> CONTROLLERS =
            new ConcurrentHashMap<>();
    /**
     * Guards registerHooks so repeated calls do not register the tick callbacks a second time.
     */
    private static boolean hooksRegistered;

    private AngularVelocityControllerService() {
    }

    public static void registerHooks() {
        if (hooksRegistered) {
            return;
        }
        // The same callback is attached to both the physics tick and the post-physics tick, so
        // controllers are applied on each of those events.
        SableEventPlatform.INSTANCE.onPhysicsTick(AngularVelocityControllerService::physicsTick);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(AngularVelocityControllerService::physicsTick);
        hooksRegistered = true;
    }

    public static void register(AngularVelocityControllerBlockEntity controller) {
        Level level = controller.getLevel();
        // Controllers in a client level or with no level are ignored, so only server-side block
        // entities are ever ticked.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        CONTROLLERS.computeIfAbsent(serverLevel.dimension(), ignored -> newControllerSet()).add(controller);
    }

    public static void unregister(AngularVelocityControllerBlockEntity controller) {
        // Removes the controller from whichever set holds it. Any set left empty is removed along
        // with its dimension entry, under the set's own lock.
        CONTROLLERS.entrySet().removeIf(entry -> {
            Set<AngularVelocityControllerBlockEntity> controllers = entry.getValue();
            synchronized (controllers) {
                controllers.remove(controller);
                return controllers.isEmpty();
            }
        });
    }

    /**
     * If the level cannot be resolved, the snapshot covers every dimension, and applyController
     * then skips its dimension check because eventLevel is null.
     */
    private static void physicsTick(SubLevelPhysicsSystem system, double timeStep) {
        ServerLevel level = resolveLevel(system);
        List<ControllerEntry> controllers = controllerSnapshot(level);
        if (controllers.isEmpty()) {
            return;
        }

        for (ControllerEntry entry : controllers) {
            applyController(level, entry.controllers(), entry.controller(), system);
        }
    }

    /**
     * Returns copies rather than live sets, so applyController can remove entries from a set while
     * the caller loops over the list. Each entry keeps its owning set for that purpose.
     */
    private static List<ControllerEntry> controllerSnapshot(@Nullable ServerLevel level) {
        List<ControllerEntry> controllers = new ArrayList<>();
        if (level != null) {
            Set<AngularVelocityControllerBlockEntity> dimensionControllers = CONTROLLERS.get(level.dimension());
            if (dimensionControllers != null) {
                synchronized (dimensionControllers) {
                    dimensionControllers.removeIf(controller -> !isControllerUsable(level, controller));
                    // The copy is taken inside the lock because iterating a synchronized set must
                    // be done while holding its monitor.
                    for (AngularVelocityControllerBlockEntity controller : List.copyOf(dimensionControllers)) {
                        controllers.add(new ControllerEntry(dimensionControllers, controller));
                    }
                }
            }
            return controllers;
        }

        CONTROLLERS.values().forEach(dimensionControllers -> {
            synchronized (dimensionControllers) {
                // Passing null skips the dimension check, so each controller is only tested for
                // being removed or unloaded.
                dimensionControllers.removeIf(controller -> !isControllerUsable(null, controller));
                for (AngularVelocityControllerBlockEntity controller : List.copyOf(dimensionControllers)) {
                    controllers.add(new ControllerEntry(dimensionControllers, controller));
                }
            }
        });
        // Dimension entries emptied by the pruning above are dropped here. The single-level branch
        // leaves its empty set in place.
        CONTROLLERS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        return controllers;
    }

    /**
     * The WeakHashMap backing lets a block entity that is no longer referenced elsewhere drop out
     * of the set even without unregister. The synchronized wrapper makes single calls atomic, but
     * iteration still needs the explicit locks used in this class.
     */
    private static Set<AngularVelocityControllerBlockEntity> newControllerSet() {
        Map<AngularVelocityControllerBlockEntity, Boolean> map = new WeakHashMap<>();
        return Collections.synchronizedSet(Collections.newSetFromMap(map));
    }

    /**
     * A controller is usable only if it has not been removed, sits in a server level, belongs to
     * expectedLevel's dimension when one is given, and has its chunk loaded.
     */
    private static boolean isControllerUsable(@Nullable ServerLevel expectedLevel, AngularVelocityControllerBlockEntity controller) {
        Level controllerLevel = controller.getLevel();
        if (controller.isRemoved() || !(controllerLevel instanceof ServerLevel level)) {
            return false;
        }
        if (expectedLevel != null && level.dimension() != expectedLevel.dimension()) {
            return false;
        }
        return level.hasChunkAt(controller.getBlockPos());
    }

    @Nullable
    private static ServerLevel resolveLevel(SubLevelPhysicsSystem system) {
        try {
            Method method = system.getClass().getMethod("getLevel");
            Object level = method.invoke(system);
            return level instanceof ServerLevel serverLevel ? serverLevel : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static void applyController(
            @Nullable ServerLevel eventLevel,
            Set<AngularVelocityControllerBlockEntity> controllers,
            AngularVelocityControllerBlockEntity controller,
            SubLevelPhysicsSystem system
    ) {
        Level controllerLevel = controller.getLevel();
        // The checks are repeated because a controller's state can change between the snapshot and
        // this call. An unusable one is removed from its owning set under that set's lock.
        if (controller.isRemoved() || !(controllerLevel instanceof ServerLevel level) || !level.hasChunkAt(controller.getBlockPos())) {
            synchronized (controllers) {
                controllers.remove(controller);
            }
            return;
        }
        // A controller from another dimension is skipped but kept, since it stays valid for its
        // own level's tick.
        if (eventLevel != null && level.dimension() != eventLevel.dimension()) {
            return;
        }

        BlockPos pos = controller.getBlockPos();
        try {
            // Controllers not inside a server sub-level are skipped. The redstone update and the
            // velocity lock both need the sub-level and its rigid body handle.
            Object subLevelObject = AttitudeTargetUtil.getContainingSubLevel(level, pos, controller);
            if (!(subLevelObject instanceof ServerSubLevel subLevel)) {
                return;
            }

            RigidBodyHandle handle = FlightPhysicsController.getHandle(subLevel);
            // The redstone control is updated before the velocity lock is applied, within the same
            // tick.
            AngularVelocityControllerBlockEntity.updateRedstoneControl(level, pos, controller.getBlockState(), controller, subLevel);
            controller.applyKinematicVelocityLock(subLevel, handle, system);
        } catch (Throwable ignored) {
            // Swallow failures so the remaining controllers in this tick still get processed.
        }
    }

    /**
     * Pairs a controller with the set it was read from, so applyController can remove it from
     * exactly that set.
     */
    private record ControllerEntry(Set<AngularVelocityControllerBlockEntity> controllers, AngularVelocityControllerBlockEntity controller) {
    }
}
