/*
 * Decides, when the mixin config loads, whether two groups of mixins may apply. It reads the
 * target classes' bytecode through the Mixin service without loading those classes and checks
 * their shape. onLoad sets enabled from the host interface and its nested group class, then sets
 * viewportEnabled from two screen classes, which also requires enabled. shouldApplyMixin later
 * reads only these two flags. An exception or linkage error while fetching bytecode counts as
 * incompatible, so a missing or reshaped target switches the mixins off instead of failing the
 * load.
 */
package ace.flight.neoforge.compat.afn;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

public final class AfnMenuMixinPlugin implements IMixinConfigPlugin {
    private boolean enabled;
    /**
     * Can only be true when enabled is true, so the viewport mixins never apply unless the host
     * check has passed.
     */
    private boolean viewportEnabled;

    @Override
    public void onLoad(String mixinPackage) {
        try {
            IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
            enabled = compatible(
                    provider.getClassNode("com.createafn.network.MenuBoardHost"),
                    provider.getClassNode("com.createafn.network.MenuBoardHost$BoardGroup"));
        } catch (Exception | LinkageError failure) {
            enabled = false;
        }
        // Only the host check logs a warning; a failed viewport check disables its mixins
        // silently.
        if (!enabled) LogUtils.getLogger().warn("CFC AFN menu editing disabled: MenuBoardHost ABI unavailable/incompatible");
        try {
            IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
            // The && short-circuits, so the screen classes are not read at all when the host check
            // failed.
            viewportEnabled = enabled && viewportCompatible(
                    provider.getClassNode("com.createafn.client.screen.FrequencyScreen"),
                    provider.getClassNode("com.createafn.client.screen.ContainerFrequencyScreen"));
        } catch (Exception | LinkageError failure) {
            viewportEnabled = false;
        }
    }

    /**
     * The set comparison is exact: the host interface must declare these four abstract methods and
     * no other abstract one, so an added or renamed abstract method disables the feature. Default
     * and static methods are ignored. The group class must also have a public constructor taking
     * two ints.
     */
    static boolean compatible(ClassNode host, ClassNode group) {
        var player = "Lnet/minecraft/world/entity/player/Player;";
        var stack = "Lnet/minecraft/world/item/ItemStack;";
        var expected = Set.of(
                "afnBoardGroup(I)Lcom/createafn/network/MenuBoardHost$BoardGroup;",
                "afnBoardGroupStacks(I)Ljava/util/List;",
                "afnCanEditBoard(I" + player + ")Z",
                "afnSetBoard(I" + stack + player + ")Z");
        var actual = new HashSet<String>();
        for (MethodNode method : host.methods) if ((method.access & Opcodes.ACC_ABSTRACT) != 0) actual.add(method.name + method.desc);
        return (host.access & Opcodes.ACC_INTERFACE) != 0 && actual.equals(expected)
                && group.methods.stream().anyMatch(m -> m.name.equals("<init>") && m.desc.equals("(II)V") && (m.access & Opcodes.ACC_PUBLIC) != 0);
    }

    /**
     * Requires ContainerFrequencyScreen to extend FrequencyScreen directly and FrequencyScreen to
     * extend the vanilla Screen. It also requires an instance updateViewport() with no arguments
     * and the listed instance fields with exact descriptors. The two panel fields must carry
     * compile-time constant values equal to 223 and 272, so a changed value disables the viewport
     * mixins just as a missing member does.
     */
    static boolean viewportCompatible(ClassNode frequency, ClassNode container) {
        return "com/createafn/client/screen/FrequencyScreen".equals(container.superName)
                && "net/minecraft/client/gui/screens/Screen".equals(frequency.superName)
                && frequency.methods.stream().anyMatch(m -> m.name.equals("updateViewport") && m.desc.equals("()V") && (m.access & Opcodes.ACC_STATIC) == 0)
                && field(frequency, "contentScale", "F") && field(frequency, "panelLeft", "I") && field(frequency, "panelTop", "I")
                && field(container, "parentScreen", "Lnet/minecraft/client/gui/screens/Screen;")
                && frequency.fields.stream().anyMatch(f -> f.name.equals("PANEL_WIDTH") && Integer.valueOf(223).equals(f.value))
                && frequency.fields.stream().anyMatch(f -> f.name.equals("PANEL_HEIGHT") && Integer.valueOf(272).equals(f.value));
    }

    /**
     * Matches on name and exact descriptor and rejects static fields; other access flags are not
     * checked.
     */
    private static boolean field(ClassNode node, String name, String descriptor) {
        return node.fields.stream().anyMatch(f -> f.name.equals(name) && f.desc.equals(descriptor) && (f.access & Opcodes.ACC_STATIC) == 0);
    }

    @Override
    public boolean shouldApplyMixin(String target, String mixin) {
        // Mixin class names ending in AfnMenuHostMixin follow the host check, and every other
        // mixin in this config follows the viewport flag.
        return mixin.endsWith("AfnMenuHostMixin") ? enabled : viewportEnabled;
    }

    @Override public String getRefMapperConfig() { return null; }

    @Override public List<String> getMixins() { return null; }

    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}

    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
}
