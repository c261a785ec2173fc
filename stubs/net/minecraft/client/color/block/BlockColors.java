// Stand-in for Minecraft's BlockColors: only the members this mod calls.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint providers by block; a block without one has no tint (-1). */
public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new IdentityHashMap<>();

    public void register(BlockColor blockColor, Block... blocks) {
        for (Block block : blocks) {
            blockColors.put(block, blockColor);
        }
    }

    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor blockColor = blockColors.get(state.getBlock());
        return blockColor == null ? -1 : blockColor.getColor(state, level, pos, tintIndex);
    }
}
