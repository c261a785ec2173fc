/*
 * Gates the thrust-core mixins on a bytecode compatibility check.
 */
package ace.flight.neoforge.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class ControlEngineeringMixinPlugin implements IMixinConfigPlugin {
    /**
     * Null until the first thrust-core mixin is queried, then caches the one check result for
     * every later query.
     */
    private Boolean supported;

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> sources, Set<String> targets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode classNode, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String target, ClassNode classNode, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public boolean shouldApplyMixin(String target, String mixin) {
        // Mixins whose simple class name lacks the thrust-core prefix are always applied.
        if(!mixin.substring(mixin.lastIndexOf('.') + 1).startsWith("ControlEngineeringThrustCore"))
            return true;
        if(supported == null)
            supported = ControlEngineeringAbi.supported(resource -> {
                // Looks the class up as a resource first. An IOException while reading returns
                // null without trying the fallback, which the check then treats as a missing
                // class.
                try (InputStream stream = getClass().getClassLoader().getResourceAsStream(resource + ".class")) {
                    if(stream != null)
                        return stream.readAllBytes();
                } catch(IOException ignored) {
                    return null;
                }
                // Fall back to the mixin bytecode provider when the class is not visible as a resource
                try {
                    // The bytecode provider takes dotted class names, while the check passes
                    // slash-separated internal names.
                    ClassNode node = MixinService.getService().getBytecodeProvider().getClassNode(resource.replace('/', '.'));
                    // Flag 0 writes the node back as it is, without recomputing frames or max
                    // values, which is enough because the bytes are only parsed again.
                    ClassWriter writer = new ClassWriter(0);
                    node.accept(writer);
                    return writer.toByteArray();
                } catch(Exception | LinkageError ignored) {
                    return null;
                }
            });
        return supported;
    }
}
