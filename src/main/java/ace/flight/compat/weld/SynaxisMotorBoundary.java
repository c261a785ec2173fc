/*
 * Decides through reflection whether a Synaxis constraint key belongs to the rotary joint of a
 * dynamic motor block that sits on one of an edge's two bodies. The Synaxis classes are resolved
 * once when the class loads. If that fails, or any lookup throws later, the check answers false.
 */
package ace.flight.compat.weld;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class SynaxisMotorBoundary {
    /**
     * Null when any Synaxis class or method cannot be resolved, which turns every check into
     * false.
     */
    private static final Api API = load();

    private SynaxisMotorBoundary() {}

    static boolean matches(Level level, Object key, String kind, UUID bodyA, UUID bodyB) {
        // Only GENERIC constraints can be motor boundaries here. Other kinds and a missing API are
        // rejected before any reflection happens.
        if (API == null || key == null || !"GENERIC".equals(kind)) return false;
        try {
            var owner = (Optional<?>) API.blockOwner.invoke(key);
            if (owner.isEmpty() || !level.dimension().equals(API.dimension.invoke(owner.get()))) return false;
            BlockPos pos = (BlockPos) API.position.invoke(owner.get());
            // Shifting block coordinates right by four gives chunk coordinates; for example x = 37
            // becomes chunk 2 and x = -1 becomes chunk -1. The check goes on only when that chunk
            // is loaded.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity == null || entity.isRemoved() || !API.motor.isInstance(entity)) return false;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock());
            if (!id.toString().equals("synaxis:dynamic_joint_motor")
                    && !id.toString().equals("synaxis:dynamic_revolute_motor")) return false;

            // The motor's body is the sub-level whose plot holds the motor's chunk. That body must
            // be one of the edge's two bodies, and the motor's rotary constraint key must equal
            // the given key.
            LevelPlot plot = SubLevelContainer.getContainer(level).getPlot(new ChunkPos(pos));
            if (plot == null || plot.getSubLevel() == null) return false;
            UUID ownerBody = plot.getSubLevel().getUniqueId();
            return (ownerBody.equals(bodyA) || ownerBody.equals(bodyB))
                    && key.equals(API.constraintKey.invoke(entity, "rotary"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static Api load() {
        try { return new Api(); } catch (ReflectiveOperationException | LinkageError ignored) { return null; }
    }

    private static final class Api {
        final Class<?> motor;
        final Method blockOwner;
        final Method dimension;
        final Method position;
        final Method constraintKey;

        Api() throws ReflectiveOperationException {
            String base = "com.verr1.synaxis.";
            motor = Class.forName(base + "content.blocks.motor.AbstractDynamicMotorBlockEntity");
            blockOwner = Class.forName(base + "foundation.physics.constraint.ConstraintKey").getMethod("blockOwner");
            var worldPos = Class.forName(base + "foundation.physics.WorldBlockPos");
            dimension = worldPos.getMethod("dimension");
            position = worldPos.getMethod("pos");
            constraintKey = motor.getMethod("constraintKey", String.class);
        }
    }
}
