/*
 * Bridges to display block entities from another mod that are reached only by class name and
 * reflection. capture turns a clicked display or console into an FcMapSource built from dimension,
 * controller position, containing structure id and a random id stored in the display's persistent
 * data. resolve later checks that all four still match. sample then reads the display's manual aim
 * point. Reflected methods are cached per class, and every failure surfaces as an
 * IllegalStateException whose message is a short code.
 */
package ace.flight.compat.firecontrol;

import ace.flight.navigation.FcMapSource;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class FireControlMapCompat {
    /**
     * Display and console classes are matched by their name string, so these checks do not need
     * the classes to be loadable.
     */
    private static final String DISPLAY =
            "com.hooya.stabilizedturret.content.display.ConnectedDisplayBlockEntity";
    private static final String CONSOLE =
            "com.hooya.stabilizedturret.content.display.ConnectedDisplayConsoleBlockEntity";
    /**
     * Persistent-data key holding a random id that marks one display, so a different display later
     * placed at the same position is told apart.
     */
    private static final String ID_TAG = "create_flight_control_fcmap_source_id";

    private FireControlMapCompat() {
    }

    public static boolean isSourceBlock(ResourceLocation key) {
        return key.getNamespace().equals("create_fire_control") && (key.getPath().equals("connected_display")
                || key.getPath().equals("connected_display_console"));
    }

    private record Access(Method controller, Method point, Method multi, Method persistent) {
    }

    /**
     * Computes the reflected methods once per display class. Any other class throws, and since
     * ClassValue records no value when computeValue throws, the lookup is tried again on the next
     * call. The block class is loaded through the display's own class loader without initializing
     * it.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        protected Access computeValue(Class<?> type) {
            try {
                if (!type.getName().equals(DISPLAY)) {
                    throw new IllegalArgumentException("fcmap_incompatible_source");
                }
                var block = Class.forName("com.hooya.stabilizedturret.content.display.ConnectedDisplayBlock",
                        false, type.getClassLoader());
                return new Access(block.getMethod("findController", Level.class, BlockPos.class),
                        type.getMethod("getManualAimPoint"), type.getMethod("isCruiseMultiSelect"),
                        type.getMethod("getPersistentData"));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("fcmap_incompatible_source", exception);
            }
        }
    };

    /**
     * A console is first swapped for the display it resolves to. The static findController is then
     * called with that entity's level and position to reach the controlling display, so any part
     * of a multi-block display yields the same controller.
     */
    private static BlockEntity controller(BlockEntity blockEntity) throws ReflectiveOperationException {
        if (blockEntity == null || blockEntity.isRemoved()) {
            throw new IllegalStateException("fcmap_source_unavailable");
        }
        if (blockEntity.getClass().getName().equals(CONSOLE)) {
            blockEntity = (BlockEntity) blockEntity.getClass().getMethod("resolveDisplay").invoke(blockEntity);
            if (blockEntity == null) {
                throw new IllegalStateException("fcmap_console_unbound");
            }
        }
        Access access = ACCESS.get(blockEntity.getClass());
        BlockEntity display = (BlockEntity) access.controller().invoke(
                null, blockEntity.getLevel(), blockEntity.getBlockPos());
        if (display == null || display.isRemoved()) {
            throw new IllegalStateException("fcmap_source_unavailable");
        }
        return display;
    }

    /**
     * Requires a server-level block entity on the server thread. The id is assigned lazily on
     * first capture, and setChanged marks the display so the new id is saved. Structure id is null
     * when the display is not on a sub-level, but a sub-level with no known id is an error.
     */
    public static FcMapSource capture(BlockEntity blockEntity) {
        try {
            if (blockEntity == null || !(blockEntity.getLevel() instanceof ServerLevel level)
                    || !level.getServer().isSameThread()) {
                throw new IllegalStateException("fcmap_not_server_thread");
            }
            BlockEntity display = controller(blockEntity);
            CompoundTag data = (CompoundTag) ACCESS.get(display.getClass()).persistent().invoke(display);
            if (!data.hasUUID(ID_TAG)) {
                data.putUUID(ID_TAG, UUID.randomUUID());
                display.setChanged();
            }
            Object structure = containing(level, display);
            UUID structureId = PhysicsStructureIdentity.getUuid(structure);
            if (structure != null && structureId == null) {
                throw new IllegalStateException("fcmap_structure_unavailable");
            }
            // Storing the controller's position rather than the clicked one means clicking a
            // console or another part of the same display captures an equal source.
            return new FcMapSource(level.dimension().location(), display.getBlockPos(), structureId, data.getUUID(ID_TAG));
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("fcmap_incompatible_source", exception);
        }
    }

    /**
     * The checks run from cheapest to most specific: thread, dimension, loaded chunk, block entity
     * class, structure, then the stored id. Each failing check throws its own code.
     */
    private static BlockEntity resolve(ServerLevel level, FcMapSource source)
            throws ReflectiveOperationException {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("fcmap_not_server_thread");
        }
        if (!source.dimension().equals(level.dimension().location())) {
            throw new IllegalStateException("fcmap_wrong_dimension");
        }
        if (!level.hasChunkAt(source.position())) {
            throw new IllegalStateException("fcmap_source_unloaded");
        }
        var candidate = level.getBlockEntity(source.position());
        if (candidate == null || candidate.isRemoved()
                || !candidate.getClass().getName().equals(DISPLAY)) {
            throw new IllegalStateException("fcmap_source_unavailable");
        }
        Object structure = containing(level, candidate);
        UUID structureId = PhysicsStructureIdentity.getUuid(structure);
        // Because && binds tighter than ||, this throws when a structure has no id or when the ids
        // differ. That includes a display that moved onto or off a sub-level since capture.
        if (structure != null && structureId == null
                || !Objects.equals(structureId, source.structureId())) {
            throw new IllegalStateException("fcmap_structure_changed");
        }
        CompoundTag data = (CompoundTag) ACCESS.get(candidate.getClass()).persistent().invoke(candidate);
        // A missing or different id means the display at this position is no longer the captured
        // one.
        if (!data.hasUUID(ID_TAG) || !source.sourceId().equals(data.getUUID(ID_TAG))) {
            throw new IllegalStateException("fcmap_source_replaced");
        }
        return candidate;
    }

    /**
     * Only the exception carrying the exact "not on a Sub-Level" message maps to null. Other
     * IllegalStateExceptions pass through unchanged, and any other exception is wrapped as
     * fcmap_structure_unavailable.
     */
    private static Object containing(Level level, BlockEntity blockEntity) {
        try {
            return AttitudeTargetUtil.getContainingSubLevel(
                    level, blockEntity.getBlockPos(), blockEntity);
        } catch (IllegalStateException exception) {
            if ("This block is not on a Sub-Level".equals(exception.getMessage())) {
                return null;
            }
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("fcmap_structure_unavailable", exception);
        }
    }

    /**
     * Turns every resolve failure, including linkage errors, into false instead of an exception.
     */
    public static boolean isAvailable(ServerLevel level, FcMapSource source) {
        try {
            resolve(level, source);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Rejects a display in multi-target mode, a point that is not a Vec3, and x or z that is
     * non-finite or beyond 30,000,000 in magnitude. The y component is not checked.
     */
    public static Vec3 sample(ServerLevel level, FcMapSource source) {
        try {
            BlockEntity display = resolve(level, source);
            Access access = ACCESS.get(display.getClass());
            if (Boolean.TRUE.equals(access.multi().invoke(display))) {
                throw new IllegalStateException("fcmap_multiple_targets");
            }
            Object point = access.point().invoke(display);
            if (!(point instanceof Vec3 vector)) {
                throw new IllegalStateException("fcmap_no_map_point");
            }
            if (!Double.isFinite(vector.x) || !Double.isFinite(vector.z)
                    || Math.abs(vector.x) > 30_000_000 || Math.abs(vector.z) > 30_000_000) {
                throw new IllegalStateException("fcmap_invalid_point");
            }
            return vector;
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("fcmap_incompatible_source", exception);
        }
    }
}
