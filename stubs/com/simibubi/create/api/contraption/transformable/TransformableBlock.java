// Stand-in for Create's TransformableBlock: only the members this mod calls.
package com.simibubi.create.api.contraption.transformable;

import com.simibubi.create.content.contraptions.StructureTransform;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that says how its state turns and mirrors when a contraption is placed back.
 */
public interface TransformableBlock {
    BlockState transform(BlockState state, StructureTransform transform);
}
