/*
 * Calls an optional blueprint library by resolving its classes, one enum constant and its methods
 * reflectively. Each static entry point first obtains the lazily built Api. It then checks that
 * opaque Object arguments are instances of the expected library types, invokes the resolved
 * Method, and checks the return type before casting. All lookups happen once, in Api's
 * constructor, the first time any entry point runs. A missing class, method or enum constant makes
 * that constructor throw IllegalStateException. Unchecked failures inside the library reach
 * callers unwrapped.
 */
package ace.flight.neoforge.compat.toolgun;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Reflective access to the optional tool-gun blueprint compatibility API,
 * so that no compile-time dependency on its classes is needed.
 */
final class Toolgun036Reflection {
    /**
     * Every library class name below is built from this package prefix; nested types use the
     * binary name with $, as Class.forName requires.
     */
    private static final String ROOT = "com.enxv.aeronauticsstructuretool.blueprint.";

    private static final String PIPELINE =
            ROOT + "compat.BlockEntityCompatibilityPipeline";
    private static final String FLEXIBLE_CODEC =
            ROOT + "geometry.FlexibleBlockPosCodec";
    private static final String ENCODING =
            ROOT + "geometry.FlexibleBlockPosCodec$Encoding";
    private static final String REFERENCE_REMAPPER =
            ROOT + "geometry.LinkedBlockReferenceRemapper";
    private static final String PLOT_TRANSFORM =
            ROOT + "geometry.PlotBlockTransform";
    private static final String CAPTURE_PLAN =
            ROOT + "model.CapturePlan";
    private static final String CAPTURED_SUBLEVEL =
            ROOT + "model.CapturedSubLevel";
    private static final String LOADED_SUBLEVEL =
            ROOT + "model.LoadedSubLevel";

    private Toolgun036Reflection() {
    }

    /**
     * This is a static library call, so the invoke target is null; plot and visitor are passed
     * through without type checks.
     */
    static void forEachBlockEntity(CompoundTag plot, Consumer<CompoundTag> visitor) {
        Api api = api();
        invoke(api.forEachBlockEntity, null, plot, visitor);
    }

    /**
     * The parameter is typed Object so callers need no library types on their classpath.
     * requireInstance throws IllegalArgumentException before the call if the value is anything
     * else, null included.
     */
    static UUID capturedBlueprintId(Object capturedSubLevel) {
        Api api = api();
        Object result = invoke(api.capturedBlueprintId,
                requireInstance(api.capturedSubLevelType, capturedSubLevel,
                        "captured sublevel"));
        return requireResult(UUID.class, result,
                "CapturedSubLevel.blueprintId()");
    }

    static ServerSubLevel loadedServerSubLevel(Object loadedSubLevel) {
        Api api = api();
        Object result = invoke(api.loadedSubLevel,
                requireInstance(api.loadedSubLevelType, loadedSubLevel,
                        "loaded sublevel"));
        return requireResult(ServerSubLevel.class, result,
                "LoadedSubLevel.subLevel()");
    }

    /**
     * Makes two reflective hops: LoadedSubLevel.transform() yields a PlotBlockTransform, which is
     * type-checked before its toGlobalBlockPos(BlockPos) converts the shifted plot position.
     */
    static BlockPos toGlobalBlockPos(
            Object loadedSubLevel, BlockPos shiftedPlotPosition) {
        Api api = api();
        Object transform = invoke(api.loadedTransform,
                requireInstance(api.loadedSubLevelType, loadedSubLevel,
                        "loaded sublevel"));
        Object result = invoke(api.toGlobalBlockPos,
                requireInstance(api.plotTransformType, transform,
                        "plot transform"),
                shiftedPlotPosition);
        return requireResult(BlockPos.class, result,
                "PlotBlockTransform.toGlobalBlockPos()");
    }

    /**
     * Always writes with the NBT_BLOCK_POS encoding resolved in Api, so callers cannot choose
     * another format.
     */
    static void writeBlockPos(
            CompoundTag holder, String key, BlockPos position) {
        Api api = api();
        invoke(api.writeBlockPos, null, holder, key, position,
                api.nbtBlockPosEncoding);
    }

    /**
     * A null or non-BlockPos result from the library becomes an IllegalStateException naming the
     * returned type.
     */
    static BlockPos readRequiredBlockPos(
            CompoundTag holder, String key, String part) {
        Api api = api();
        Object result = invoke(api.readRequiredBlockPos, null,
                holder, key, part);
        return requireResult(BlockPos.class, result,
                "FlexibleBlockPosCodec.readRequired()");
    }

    /**
     * The argument order must match the remapForSave signature resolved in Api; the shared
     * encoding is inserted just before context.
     */
    static void remapReferenceForSave(
            CompoundTag source,
            String targetTag,
            String blueprintTag,
            Object capturePlan,
            String context) {
        Api api = api();
        invoke(api.remapReferenceForSave, null, source, targetTag,
                blueprintTag,
                requireInstance(api.capturePlanType, capturePlan,
                        "capture plan"),
                api.nbtBlockPosEncoding, context);
    }

    /**
     * Only current is type-checked; loadedByBlueprint is passed as it is. requireMappedTarget is
     * autoboxed into the varargs array and unboxed again by Method.invoke for the primitive
     * parameter.
     */
    static void remapReferenceForLoad(
            CompoundTag saved,
            String targetTag,
            String blueprintTag,
            Map<UUID, ?> loadedByBlueprint,
            Object current,
            boolean requireMappedTarget,
            String context) {
        Api api = api();
        invoke(api.remapReferenceForLoad, null, saved, targetTag,
                blueprintTag, loadedByBlueprint,
                requireInstance(api.loadedSubLevelType, current,
                        "loaded sublevel"),
                api.nbtBlockPosEncoding, requireMappedTarget, context);
    }

    /**
     * Each entry is checked on its own, so a foreign element fails here instead of later as a
     * ClassCastException. Example: a returned List holding two block entities yields an
     * unmodifiable two-element list. A null result or a non-List result throws
     * IllegalStateException naming its type.
     */
    static List<BlockEntity> findBlockEntities(
            Object plotTransform, ServerLevel level) {
        Api api = api();
        Object result = invoke(api.findBlockEntities,
                requireInstance(api.plotTransformType, plotTransform,
                        "plot transform"),
                level);
        if (result instanceof List<?> values) {
            List<BlockEntity> blockEntities = new ArrayList<>(values.size());
            for (Object value : values) {
                blockEntities.add(requireResult(BlockEntity.class, value,
                        "PlotBlockTransform.findBlockEntities() entry"));
            }
            return List.copyOf(blockEntities);
        } else {
            throw new IllegalStateException(
                    "Toolgun PlotBlockTransform.findBlockEntities() returned "
                            + resultType(result));
        }
    }

    /**
     * Returns the Api built once by ApiHolder's class initialization.
     */
    private static Api api() {
        // Lazy holder: the optional classes are resolved on first use only.
        return ApiHolder.INSTANCE;
    }

    /**
     * Throws IllegalArgumentException because a wrong argument is the caller's error; null always
     * fails, since isInstance(null) is false.
     */
    private static Object requireInstance(
            Class<?> expectedType, Object value, String part) {
        if (!expectedType.isInstance(value)) {
            throw new IllegalArgumentException(
                    "Toolgun " + part + " has type " + resultType(value)
                            + ", expected " + expectedType.getName());
        }
        return value;
    }

    /**
     * Throws IllegalStateException, unlike requireInstance, because a bad return value means the
     * library returned something other than the expected type.
     */
    private static <T> T requireResult(
            Class<T> expectedType, Object value, String operation) {
        if (expectedType.isInstance(value)) {
            return expectedType.cast(value);
        }
        throw new IllegalStateException(
                "Toolgun " + operation + " returned " + resultType(value)
                        + ", expected " + expectedType.getName());
    }

    private static String resultType(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }


    /**
     * Unwraps InvocationTargetException: RuntimeExceptions and Errors are rethrown unchanged, and
     * checked causes are wrapped. An IllegalArgumentException thrown by Method.invoke itself for a
     * wrong argument count or types is not caught and propagates directly.
     */
    private static Object invoke(Method method, Object target,
                Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Toolgun method is not accessible: " + method,
                    exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            } else if (cause instanceof Error error) {
                throw error;
            } else {
                throw new IllegalStateException(
                        "Toolgun method failed: " + method, cause);
            }
        }
    }

    /**
     * Passing false loads the class without running its static initializers. This class's own
     * loader is used, so the optional library must be visible to it.
     */
    private static Class<?> load(String className) {
        try {
            return Class.forName(
                    className, false,
                    Toolgun036Reflection.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(
                    "Toolgun compatibility class is unavailable: "
                            + className,
                    exception);
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, with exactly these parameter
     * types; a primitive parameter therefore needs boolean.class, not Boolean.class.
     */
    private static Method publicMethod(
            Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException(
                    "Toolgun compatibility method is unavailable: "
                            + owner.getName() + "." + name,
                    exception);
        }
    }

    /**
     * Looks the constant up by name() instead of valueOf, so a missing constant produces the
     * library-specific message.
     */
    private static Object enumConstant(Class<?> owner, String name) {
        if (!owner.isEnum()) {
            throw new IllegalStateException(
                    owner.getName() + " is not an enum");
        }
        for (Object constant : owner.getEnumConstants()) {
            if (constant instanceof Enum<?> enumConstant
                    && name.equals(enumConstant.name())) {
                return constant;
            }
        }
        throw new IllegalStateException(
                "Toolgun enum constant is unavailable: "
                        + owner.getName() + "." + name);
    }

    /**
     * The JVM runs Api's constructor once, on the first api() call, even when first calls happen
     * concurrently. If the constructor throws, that call gets ExceptionInInitializerError and
     * later calls get NoClassDefFoundError, so loading is never retried.
     */
    private static final class ApiHolder {
        private static final Api INSTANCE = new Api();
    }

    /**
     * Holds every resolved type, constant and Method. All fields are final and set only in the
     * constructor, so the object does not change after it is built.
     */
    private static final class Api {
        private final Class<?> capturePlanType;
        private final Class<?> capturedSubLevelType;
        private final Class<?> loadedSubLevelType;
        private final Class<?> plotTransformType;
        private final Object nbtBlockPosEncoding;
        private final Method forEachBlockEntity;
        private final Method capturedBlueprintId;
        private final Method loadedSubLevel;
        private final Method loadedTransform;
        private final Method toGlobalBlockPos;
        private final Method writeBlockPos;
        private final Method readRequiredBlockPos;
        private final Method remapReferenceForSave;
        private final Method remapReferenceForLoad;
        private final Method findBlockEntities;

        private Api() {
            // Types used only as parameter types stay local; the four types that entry points
            // check arguments against are kept as fields.
            Class<?> pipelineType = load(PIPELINE);
            Class<?> flexibleBlockPosCodecType = load(FLEXIBLE_CODEC);
            Class<?> encodingType = load(ENCODING);
            Class<?> referenceRemapperType = load(REFERENCE_REMAPPER);
            this.capturePlanType = load(CAPTURE_PLAN);
            this.capturedSubLevelType = load(CAPTURED_SUBLEVEL);
            this.loadedSubLevelType = load(LOADED_SUBLEVEL);
            this.plotTransformType = load(PLOT_TRANSFORM);
            // Resolved once here and reused for every write and remap call.
            this.nbtBlockPosEncoding = enumConstant(
                    encodingType, "NBT_BLOCK_POS");
            this.forEachBlockEntity = publicMethod(pipelineType,
                    "forEachBlockEntity", CompoundTag.class,
                    Consumer.class);
            this.capturedBlueprintId = publicMethod(capturedSubLevelType,
                    "blueprintId");
            this.loadedSubLevel = publicMethod(loadedSubLevelType,
                    "subLevel");
            this.loadedTransform = publicMethod(loadedSubLevelType,
                    "transform");
            this.toGlobalBlockPos = publicMethod(plotTransformType,
                    "toGlobalBlockPos", BlockPos.class);
            this.writeBlockPos = publicMethod(flexibleBlockPosCodecType,
                    "write", CompoundTag.class, String.class,
                    BlockPos.class, encodingType);
            this.readRequiredBlockPos = publicMethod(
                    flexibleBlockPosCodecType, "readRequired",
                    CompoundTag.class, String.class, String.class);
            this.remapReferenceForSave = publicMethod(referenceRemapperType,
                    "remapForSave", CompoundTag.class, String.class,
                    String.class, capturePlanType, encodingType,
                    String.class);
            // boolean.class matches the primitive boolean parameter, and Map.class matches the
            // erased generic map type.
            this.remapReferenceForLoad = publicMethod(referenceRemapperType,
                    "remapForLoad", CompoundTag.class, String.class,
                    String.class, Map.class, loadedSubLevelType,
                    encodingType, boolean.class, String.class);
            this.findBlockEntities = publicMethod(plotTransformType,
                    "findBlockEntities", ServerLevel.class);
        }
    }

}
