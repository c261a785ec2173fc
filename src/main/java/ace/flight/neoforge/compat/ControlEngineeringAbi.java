/*
 * Decides whether another mod's thrust-core classes have the binary shape the thrust-core mixins
 * depend on, by inspecting raw bytecode without loading the classes. It reads three classes and
 * requires exact name and descriptor matches for a list of methods and fields. It also counts the
 * Supplier.get calls inside the physics tick. A class the resource function cannot supply makes
 * read throw, and that exception, like any other RuntimeException, turns the result into false.
 */
package ace.flight.neoforge.compat;

import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

public final class ControlEngineeringAbi {
    /**
     * Internal-name prefix using slashes, joined with class paths to form the names passed to the
     * resource function.
     */
    public static final String ROOT = "com/pb7ap8lthh/controlengineering/";

    private ControlEngineeringAbi() {}

    public static boolean supported(Function<String, byte[]> resources) {
        try {
            ClassNode core = read(resources, ROOT + "blockentity/thrustcore/AbstractThrustCoreBlockEntity");
            ClassNode physics = read(resources, ROOT + "integration/synaxis/device/thrustcore/ThrustCorePhysicsControl");
            ClassNode block = read(resources, ROOT + "block/ThrustCoreBlock");
            // The same descriptor is required for both write and read.
            String nbt = "(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V";
            if(!method(core, "write", nbt) || !method(core, "read", nbt) ||
                    !method(core, "frame", "()Lcom/pb7ap8lthh/controlengineering/component/thrustcore/ThrustCoreFrame;"))
                return false;
            // Five no-argument void lifecycle methods must all exist; the first one missing ends
            // the check with false.
            for(String name : new String[]{"tick", "onChunkUnloaded", "invalidate", "remove", "destroy"}) if(!method(core, name, "()V")) return false;
            if(!field(core, "controlState", "Lcom/pb7ap8lthh/controlengineering/component/thrustcore/ThrustCoreState;") ||
                    !field(core, "force", "Lcom/pb7ap8lthh/controlengineering/integration/synaxis/device/thrustcore/ThrustCorePhysicsControl;") ||
                    !field(core, "consumptionRuntime", "Lcom/pb7ap8lthh/controlengineering/component/thrustcore/ThrustCoreConsumption$Runtime;") ||
                    !method(core, "addToGoggleTooltip", "(Ljava/util/List;Z)Z"))
                return false;
            String tick = "(Lcom/verr1/synaxis/foundation/physics/PhysicsStepContext;)V";
            if(!method(physics, "tick", tick) || !method(physics, "disable", "()V") ||
                    !method(physics, "bind", "(Lcom/verr1/synaxis/foundation/physics/BodyId;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)V"))
                return false;
            // The physics tick must read its supplier exactly once
            long gets = physics.methods.stream().filter(m -> m.name.equals("tick") && m.desc.equals(tick))
                    .flatMap(m -> StreamSupport.stream(m.instructions.spliterator(), false))
                    .filter(i -> i instanceof MethodInsnNode call && call.owner.equals("java/util/function/Supplier") && call.name.equals("get") && call.desc.equals("()Ljava/lang/Object;"))
                    .count();
            return gets == 1L &&
                    method(block, "onRemove", "(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)V") &&
                    method(block, "useItemOn", "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/ItemInteractionResult;");
        } catch(RuntimeException exception) {
            return false;
        }
    }

    private static ClassNode read(Function<String, byte[]> resources, String name) {
        byte[] bytes = resources.apply(name);
        if(bytes == null)
            throw new IllegalArgumentException("missing " + name);
        ClassNode node = new ClassNode();
        // Parsing flag 0 keeps method code, which the instruction scan of the physics tick needs.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /**
     * Matches name and descriptor exactly, so an overload with a different signature does not
     * satisfy the check.
     */
    private static boolean method(ClassNode node, String name, String desc) {
        return node.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(desc));
    }

    private static boolean field(ClassNode node, String name, String desc) {
        return node.fields.stream().anyMatch(f -> f.name.equals(name) && f.desc.equals(desc));
    }
}
