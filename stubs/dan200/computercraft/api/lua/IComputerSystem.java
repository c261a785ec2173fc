// Stand-in for ComputerCraft's IComputerSystem: only the members this mod calls.
package dan200.computercraft.api.lua;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The computer an API is made for: the level and position it is in.
 */
public interface IComputerSystem {
    ServerLevel getLevel();

    BlockPos getPosition();
}
