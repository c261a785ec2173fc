// Stand-in for Create's AllArmInteractionPointTypes: only the members this mod calls.
package com.simibubi.create.content.kinetics.mechanicalArm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Create's arm interaction point kinds this mod builds on.
 */
public final class AllArmInteractionPointTypes {
    private AllArmInteractionPointTypes() {
    }

    /** Depots: the arm places onto and takes from the held stack. */
    public static class DepotType extends ArmInteractionPointType {
        private static final ResourceLocation DEPOT = ResourceLocation.fromNamespaceAndPath("create", "depot");

        @Override
        public boolean canCreatePoint(Level level, BlockPos pos, BlockState state) {
            return DEPOT.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        }
    }
}
