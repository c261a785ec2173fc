// Stand-in for Sable's BlockSubLevelAssemblyListener: only the members this mod calls.
package dev.ryanhcode.sable.api.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block told when assembly moves it from one position (and level) to another.
 */
public interface BlockSubLevelAssemblyListener {
    void afterMove(ServerLevel oldLevel, ServerLevel newLevel, BlockState oldState, BlockPos oldPos, BlockPos newPos);
}
