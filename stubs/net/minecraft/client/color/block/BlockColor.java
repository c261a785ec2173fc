// Stand-in for Minecraft's BlockColor: only the members this mod calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockColor {
    /** The tint for the layer, as 0xRRGGBB, or -1 for none; level and pos may be null. */
    int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex);
}
