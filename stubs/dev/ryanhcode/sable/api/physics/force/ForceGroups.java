// Stand-in for Sable's ForceGroups: only the members this mod calls.
package dev.ryanhcode.sable.api.physics.force;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ForceGroups {
    public static final GroupRegistry REGISTRY = new GroupRegistry();

    public static final Supplier<ForceGroup> DRAG = register("drag");
    public static final Supplier<ForceGroup> LIFT = register("lift");
    public static final Supplier<ForceGroup> PROPULSION = register("propulsion");

    private ForceGroups() {
    }

    private static Supplier<ForceGroup> register(String path) {
        ForceGroup group = new ForceGroup(Component.translatable("force_group.sable." + path));
        REGISTRY.register(ResourceLocation.fromNamespaceAndPath("sable", path), group);
        return () -> group;
    }

    /** Force groups by id, both ways. */
    public static final class GroupRegistry {
        private final Map<ResourceLocation, ForceGroup> byId = new LinkedHashMap<>();
        private final Map<ForceGroup, ResourceLocation> byGroup = new LinkedHashMap<>();

        void register(ResourceLocation id, ForceGroup group) {
            byId.put(id, group);
            byGroup.put(group, id);
        }

        public ForceGroup get(ResourceLocation id) {
            return byId.get(id);
        }

        public ResourceLocation getKey(ForceGroup group) {
            return byGroup.get(group);
        }
    }
}
