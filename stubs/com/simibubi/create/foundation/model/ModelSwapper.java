// Stand-in for Create's ModelSwapper: only the members this mod calls.
package com.simibubi.create.foundation.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the model locations of a block so its models can be replaced.
 */
public final class ModelSwapper {
    private ModelSwapper() {
    }

    /** One model location per block state of the block. */
    public static List<ModelResourceLocation> getAllBlockStateModelLocations(Block block) {
        List<ModelResourceLocation> locations = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            locations.add(new ModelResourceLocation(id, BlockModelShaper.statePropertiesToString(state.getValues())));
        }
        return locations;
    }
}
