/*
 * Checks, without loading them through the normal class path, whether an external set of classes
 * exposes the exact members that compatibility hooks rely on. A fixed list of class contracts
 * names each required class, its methods by name and JVM descriptor with required and forbidden
 * access bits, one enum constant, and for hook targets a check on the method body. Bytecode comes
 * either from Mixin's provider or from the class resources of a given loader, and both feed one
 * shared loop that reads each class into an ASM tree and stops at the first mismatch. Only when
 * every contract passes is the result compatible.
 */
package ace.flight.neoforge.compat.toolgun;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/** Classpath ABI probe for the optional ToolGun compatibility hooks. */
public final class ToolgunAbi {
    public static final String PIPELINE_CLASS =
            "com.enxv.aeronauticsstructuretool.blueprint.compat.BlockEntityCompatibilityPipeline";
    /**
     * Selectors join a method name with its JVM descriptor; method() splits them at the first '('
     * into the name and descriptor compared against MethodNode.name and desc. The trailing V marks
     * a void return.
     */
    public static final String REMAP_FOR_SAVE_METHOD =
            "remapForSave(Lnet/minecraft/nbt/CompoundTag;Lcom/enxv/aeronauticsstructuretool/blueprint/model/CapturePlan;Lcom/enxv/aeronauticsstructuretool/blueprint/model/CapturedSubLevel;)V";
    public static final String REMAP_FOR_LOAD_METHOD =
            "remapForLoad(Lnet/minecraft/nbt/CompoundTag;Ljava/util/Map;Lcom/enxv/aeronauticsstructuretool/blueprint/model/LoadedSubLevel;Ljava/util/Map;)V";
    public static final String REFRESH_AFTER_LOAD_METHOD =
            "refreshAfterLoad(Lnet/minecraft/server/level/ServerLevel;Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lcom/enxv/aeronauticsstructuretool/blueprint/geometry/PlotBlockTransform;)V";
    /**
     * Package prefix for the dotted class names below; they become resource paths only in
     * readClassResource.
     */
    private static final String ROOT = "com.enxv.aeronauticsstructuretool.blueprint.";
    private static final String FLEXIBLE_CODEC = ROOT + "geometry.FlexibleBlockPosCodec";
    /**
     * Nested type uses the binary '$' separator, so the same string works as a provider class name
     * and, after dot replacement, as a resource file name.
     */
    private static final String ENCODING = FLEXIBLE_CODEC + "$Encoding";
    private static final String REFERENCE_REMAPPER =
            ROOT + "geometry.LinkedBlockReferenceRemapper";
    private static final String LOADED_COORDINATES =
            ROOT + "geometry.LoadedSubLevelCoordinates";
    private static final String PLOT_TRANSFORM = ROOT + "geometry.PlotBlockTransform";
    private static final String CAPTURE_PLAN = ROOT + "model.CapturePlan";
    private static final String CAPTURED_SUBLEVEL = ROOT + "model.CapturedSubLevel";
    private static final String LOADED_SUBLEVEL = ROOT + "model.LoadedSubLevel";

    /**
     * Matching only needs names, descriptors, access bits and opcodes, so debug info and stack
     * frames are skipped; the instruction list is still kept for validateCodeShape.
     */
    private static final int READER_FLAGS = ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES;

    // Access masks required of public static and public instance methods.
    private static final int PUBLIC_STATIC = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
    /**
     * Instance methods require only ACC_PUBLIC here; that they are not static is enforced
     * separately by the forbidden mask set in instanceMethod.
     */
    private static final int PUBLIC_INSTANCE = Opcodes.ACC_PUBLIC;

    /**
     * Checked in list order and the probe stops at the first failure, so the reported detail names
     * the earliest mismatch; order inside a contract decides which missing member is reported.
     * CAPTURE_PLAN has no members and only has to exist and be public.
     */
    private static final List<ClassContract> CONTRACTS = List.of(
            contract(PIPELINE_CLASS,
                    tailMixinMethod(REMAP_FOR_SAVE_METHOD),
                    tailMixinMethod(REMAP_FOR_LOAD_METHOD),
                    headMixinMethod(REFRESH_AFTER_LOAD_METHOD),
                    staticMethod("forEachBlockEntity(Lnet/minecraft/nbt/CompoundTag;"
                            + "Ljava/util/function/Consumer;)V")),
            contract(FLEXIBLE_CODEC,
                    staticMethod("write(Lnet/minecraft/nbt/CompoundTag;Ljava/lang/String;"
                            + "Lnet/minecraft/core/BlockPos;"
                            + "Lcom/enxv/aeronauticsstructuretool/blueprint/geometry/FlexibleBlockPosCodec$Encoding;)V"),
                    staticMethod("readRequired(Lnet/minecraft/nbt/CompoundTag;Ljava/lang/String;"
                            + "Ljava/lang/String;)Lnet/minecraft/core/BlockPos;")),
            enumContract(ENCODING,
                    field("NBT_BLOCK_POS",
                            "Lcom/enxv/aeronauticsstructuretool/blueprint/geometry/FlexibleBlockPosCodec$Encoding;",
                            Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC
                            | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM)),
            contract(REFERENCE_REMAPPER,
                    staticMethod("remapForSave("
                            + "Lnet/minecraft/nbt/CompoundTag;Ljava/lang/String;Ljava/lang/String;"
                            + "Lcom/enxv/aeronauticsstructuretool/blueprint/model/CapturePlan;"
                            + "Lcom/enxv/aeronauticsstructuretool/blueprint/geometry/FlexibleBlockPosCodec$Encoding;"
                            + "Ljava/lang/String;)V"),
                    staticMethod("remapForLoad("
                            + "Lnet/minecraft/nbt/CompoundTag;Ljava/lang/String;Ljava/lang/String;"
                            + "Ljava/util/Map;Lcom/enxv/aeronauticsstructuretool/blueprint/model/LoadedSubLevel;"
                            + "Lcom/enxv/aeronauticsstructuretool/blueprint/geometry/FlexibleBlockPosCodec$Encoding;"
                            + "ZLjava/lang/String;)V")),
            contract(LOADED_COORDINATES,
                    staticMethod("toGlobalBlockPos("
                            + "Lcom/enxv/aeronauticsstructuretool/blueprint/model/LoadedSubLevel;"
                            + "Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;")),
            contract(PLOT_TRANSFORM,
                    instanceMethod("toGlobalBlockPos(Lnet/minecraft/core/BlockPos;)"
                            + "Lnet/minecraft/core/BlockPos;"),
                    instanceMethod("findBlockEntities("
                            + "Lnet/minecraft/server/level/ServerLevel;)Ljava/util/List;")),
            contract(CAPTURE_PLAN),
            contract(CAPTURED_SUBLEVEL,
                    instanceMethod("blueprintId()Ljava/util/UUID;")),
            contract(LOADED_SUBLEVEL,
                    instanceMethod("transform()"
                            + "Lcom/enxv/aeronauticsstructuretool/blueprint/geometry/PlotBlockTransform;"),
                    instanceMethod("subLevel()Ldev/ryanhcode/sable/sublevel/ServerSubLevel;")));

    private ToolgunAbi() {
    }

    /**
     * Inspect the classes Mixin may transform, using Mixin's bytecode provider instead of
     * forcing target classes through the normal classloader.
     */
    static ProbeResult probeMixinClasspath() {
        // Failing to obtain the Mixin service or its provider, by a runtime exception or a
        // LinkageError, becomes an unsupported result instead of propagating to the caller.
        try {
            IClassBytecodeProvider bytecodeProvider = MixinService.getService().getBytecodeProvider();
            // The false argument asks the provider not to run transformers, so the class is
            // checked as it stands on the classpath.
            return probe(className -> bytecodeProvider.getClassNode(className, false, READER_FLAGS));
        } catch (RuntimeException | LinkageError exception) {
            return ProbeResult.unsupported("could not access Mixin bytecode provider: "
                    + describe(exception));
        }
    }

    /** Probe using the class resources visible to the given class loader. */
    static ProbeResult probe(ClassLoader classLoader) {
        // Fails fast with NullPointerException on a null loader, before any contract is read.
        Objects.requireNonNull(classLoader, "classLoader");
        return probe(className -> readClassResource(classLoader, className));
    }

    private static ProbeResult probe(BytecodeSource bytecodeSource) {
        for (ClassContract contract : CONTRACTS) {
            ClassNode classNode;
            try {
                // Any exception or LinkageError from the source ends the probe with a describe()
                // message; with the Mixin provider a class it cannot find can surface here as a
                // thrown exception, while readClassResource returns null and is caught by the next
                // check.
                classNode = bytecodeSource.read(contract.className());
            } catch (Exception | LinkageError exception) {
                return ProbeResult.unsupported("could not inspect " + contract.className()
                        + ": " + describe(exception));
            }
            if (classNode == null) {
                return ProbeResult.unsupported("missing class " + contract.className());
            }
            if ((classNode.access & Opcodes.ACC_PUBLIC) == 0) {
                return ProbeResult.unsupported("class is not public " + contract.className());
            }
            // Only enum contracts test ACC_ENUM; ordinary contracts accept any public class.
            if (contract.enumType() && (classNode.access & Opcodes.ACC_ENUM) == 0) {
                return ProbeResult.unsupported("class is not an enum " + contract.className());
            }

            for (MethodContract methodContract : contract.methods()) {
                MethodNode method = findMethod(classNode, methodContract);
                if (method == null) {
                    return ProbeResult.unsupported("missing method " + contract.className()
                            + "." + methodContract.selector());
                }
                // Every required bit must be set: with PUBLIC_STATIC, access 0x0009 passes while a
                // public instance method (0x0001) fails here. Extra bits such as final or
                // synchronized are allowed.
                if ((method.access & methodContract.requiredAccess())
                        != methodContract.requiredAccess()) {
                    return ProbeResult.unsupported("method has incompatible access "
                            + contract.className() + "." + methodContract.selector());
                }
                // The forbidden mask is non-zero only for instance contracts, where it rejects
                // ACC_STATIC; for static contracts it is 0 and this test always passes.
                if ((method.access & methodContract.forbiddenAccess()) != 0) {
                    return ProbeResult.unsupported("method has incompatible static/instance shape "
                            + contract.className() + "." + methodContract.selector());
                }
                // Body checks run last, after the method is known to exist with the right access.
                ProbeResult codeResult = validateCodeShape(contract.className(), method, methodContract);
                if (!codeResult.compatible()) {
                    return codeResult;
                }
            }

            // Only the enum contract has fields; each is matched by name and descriptor, then by
            // access.
            for (FieldContract fieldContract : contract.fields()) {
                FieldNode field = findField(classNode, fieldContract);
                if (field == null) {
                    return ProbeResult.unsupported("missing field " + contract.className()
                            + "." + fieldContract.name());
                }
                // The constant must carry public, static, final and enum bits together, so an
                // ordinary static field of the enum's type does not satisfy it.
                if ((field.access & fieldContract.requiredAccess())
                        != fieldContract.requiredAccess()) {
                    return ProbeResult.unsupported("field has incompatible access "
                            + contract.className() + "." + fieldContract.name());
                }
            }
        }
        return ProbeResult.supported();
    }

    private static ClassNode readClassResource(ClassLoader classLoader, String className)
            throws IOException {
        // Dotted name to resource path: a.b.C$D becomes a/b/C$D.class, with '$' left untouched.
        String resourceName = className.replace('.', '/') + ".class";
        try (InputStream input = classLoader.getResourceAsStream(resourceName)) {
            // A resource the loader cannot find yields null, which the probe reports as a missing
            // class rather than an inspection error.
            if (input == null) {
                return null;
            }
            // The stream is closed by try-with-resources after parsing; an IOException or a parse
            // failure from ClassReader propagates to the probe's catch.
            ClassNode classNode = new ClassNode(Opcodes.ASM9);
            new ClassReader(input).accept(classNode, READER_FLAGS);
            return classNode;
        }
    }

    /**
     * Linear search by exact name and descriptor; overloads with other descriptors are ignored and
     * the first match wins.
     */
    private static MethodNode findMethod(ClassNode classNode, MethodContract contract) {
        for (MethodNode method : classNode.methods) {
            if (contract.name().equals(method.name)
                    && contract.descriptor().equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    private static ProbeResult validateCodeShape(
            String className,
            MethodNode method,
            MethodContract contract) {
        // Contracts for members that are only called need no body check.
        if (contract.codeRequirement() == CodeRequirement.NONE) {
            return ProbeResult.supported();
        }
        // Abstract and native methods have no instructions to inject into; a null or empty
        // instruction list is treated the same way.
        if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || method.instructions == null
                || method.instructions.size() == 0) {
            return ProbeResult.unsupported("Mixin target has no injectable method body "
                    + className + "." + contract.selector());
        }
        // TAIL targets need at least one plain RETURN opcode, so a void method that only exits by
        // throwing fails. BODY targets need only the non-empty body checked above and fall through
        // to success.
        if (contract.codeRequirement() == CodeRequirement.TAIL_RETURN) {
            for (int index = 0; index < method.instructions.size(); index++) {
                // Labels, line numbers and frames report opcode -1, so only real instructions can
                // match.
                if (method.instructions.get(index).getOpcode() == Opcodes.RETURN) {
                    return ProbeResult.supported();
                }
            }
            return ProbeResult.unsupported(
                    "Mixin TAIL target has no normal RETURN " + className + "."
                            + contract.selector());
        }
        return ProbeResult.supported();
    }

    private static FieldNode findField(ClassNode classNode, FieldContract contract) {
        for (FieldNode field : classNode.fields) {
            if (contract.name().equals(field.name)
                    && contract.descriptor().equals(field.desc)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Gives "SimpleName: message", or just the simple class name when the message is null or
     * blank; a NoClassDefFoundError with message "x/Y" yields "NoClassDefFoundError: x/Y".
     */
    private static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank()
                ? throwable.getClass().getSimpleName()
                : throwable.getClass().getSimpleName() + ": " + message;
    }

    /**
     * Ordinary contracts carry methods only and enum contracts carry fields only; neither factory
     * mixes them.
     */
    private static ClassContract contract(String className, MethodContract... methods) {
        return new ClassContract(className, false, List.of(methods), List.of());
    }

    private static ClassContract enumContract(String className, FieldContract... fields) {
        return new ClassContract(className, true, List.of(), List.of(fields));
    }

    /**
     * Forbidden mask 0: public and static are required and nothing else is checked.
     */
    private static MethodContract staticMethod(String selector) {
        return method(selector, PUBLIC_STATIC, 0, CodeRequirement.NONE);
    }

    private static MethodContract instanceMethod(String selector) {
        return method(selector, PUBLIC_INSTANCE, Opcodes.ACC_STATIC, CodeRequirement.NONE);
    }

    /**
     * All hook targets here must be public static; TAIL targets also need a RETURN, HEAD targets
     * only a non-empty body.
     */
    private static MethodContract tailMixinMethod(String selector) {
        return method(selector, PUBLIC_STATIC, 0, CodeRequirement.TAIL_RETURN);
    }

    private static MethodContract headMixinMethod(String selector) {
        return method(selector, PUBLIC_STATIC, 0, CodeRequirement.BODY);
    }

    private static MethodContract method(
            String selector,
            int requiredAccess,
            int forbiddenAccess,
            CodeRequirement codeRequirement) {
        // Splits at the first '(': "blueprintId()Ljava/util/UUID;" gives name "blueprintId" and
        // descriptor "()Ljava/util/UUID;". An index of 0 (empty name) or -1 (no descriptor) is
        // rejected, and because this runs while CONTRACTS is built during static initialization, a
        // bad selector makes the class fail to initialize.
        int descriptorStart = selector.indexOf('(');
        if (descriptorStart <= 0) {
            throw new IllegalArgumentException("Invalid method selector: " + selector);
        }
        return new MethodContract(selector.substring(0, descriptorStart),
                selector.substring(descriptorStart), requiredAccess, forbiddenAccess,
                codeRequirement);
    }

    private static FieldContract field(String name, String descriptor, int requiredAccess) {
        return new FieldContract(name, descriptor, requiredAccess);
    }

    /**
     * compatible reports whether the hooks can be used; detail holds the fixed success text or the
     * first failure reason found.
     */
    record ProbeResult(boolean compatible, String detail) {
        private static ProbeResult supported() {
            return new ProbeResult(true, "all required ABI capabilities are present");
        }

        private static ProbeResult unsupported(String detail) {
            return new ProbeResult(false, detail);
        }
    }

    private record ClassContract(
            String className,
            boolean enumType,
            List<MethodContract> methods,
            List<FieldContract> fields) {
    }

    private record MethodContract(
            String name,
            String descriptor,
            int requiredAccess,
            int forbiddenAccess,
            CodeRequirement codeRequirement) {
        /**
         * Rejoins name and descriptor for messages, giving back the selector string that was
         * passed in.
         */
        private String selector() {
            return name + descriptor;
        }
    }

    /**
     * NONE for members that are only called, BODY for HEAD hook targets, TAIL_RETURN for TAIL hook
     * targets.
     */
    private enum CodeRequirement {
        NONE,
        BODY,
        TAIL_RETURN
    }

    private record FieldContract(String name, String descriptor, int requiredAccess) {
    }

    @FunctionalInterface
    private interface BytecodeSource {
        /**
         * May throw any checked exception; probe turns every exception or LinkageError into an
         * unsupported result and a null return into a missing class.
         */
        ClassNode read(String className) throws Exception;
    }
}
