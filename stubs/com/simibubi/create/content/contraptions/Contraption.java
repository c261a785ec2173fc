// Stand-in for Create's Contraption: only the members this mod calls.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks a contraption carries, by position relative to its anchor.
 */
public class Contraption {
    public boolean disassembled;
    protected final Map<BlockPos, BlockInfo> blocks = new LinkedHashMap<>();

    public Map<BlockPos, BlockInfo> getBlocks() {
        return blocks;
    }

    public void addBlock(BlockPos localPos, BlockState state, CompoundTag nbt) {
        blocks.put(localPos, new BlockInfo(localPos, state, nbt));
    }

    /** One carried block: its local position, state and block entity data (or null). */
    public record BlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
