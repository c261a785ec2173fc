// Stand-in for Create's CreateRegistries: only the members this mod calls.
package com.simibubi.create.api.registry;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keys of Create's own registries.
 */
public final class CreateRegistries {
    public static final ResourceKey<Registry<ArmInteractionPointType>> ARM_INTERACTION_POINT_TYPE =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "arm_interaction_point_type"));

    private CreateRegistries() {
    }
}
