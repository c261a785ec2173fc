// Stand-in for Sable's ServerLevelPlot: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3d;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(ServerLevel level, ChunkPos center, int radius) {
        super(level, center, radius);
    }

    /** The plot's block entities that take part in the physics tick. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (PlotChunkHolder holder : getLoadedChunks()) {
            for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                if (blockEntity instanceof BlockEntitySubLevelActor actor && !blockEntity.isRemoved()) actors.add(actor);
            }
        }
        return actors;
    }

    /** The kinematic contraptions (moving structures) whose entities are in the plot's chunks. */
    public List<KinematicContraption> getContraptions() {
        List<KinematicContraption> contraptions = new ArrayList<>();
        for (ChunkPos pos : getChunks()) {
            AABB box = new AABB(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                    pos.getMaxBlockX() + 1, level.getMaxBuildHeight(), pos.getMaxBlockZ() + 1);
            for (Entity entity : level.getEntities((Entity) null, box, e -> e instanceof KinematicContraption)) {
                contraptions.add((KinematicContraption) entity);
            }
        }
        return contraptions;
    }

    /** Every block of the plot whose block is a lift provider, with its lift normal. */
    public List<BlockSubLevelLiftProvider.LiftProviderContext> getLiftProviders() {
        List<BlockSubLevelLiftProvider.LiftProviderContext> providers = new ArrayList<>();
        for (PlotChunkHolder holder : getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            ChunkPos chunkPos = chunk.getPos();
            for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
                    for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState state = chunk.getBlockState(pos);
                        if (state.getBlock() instanceof BlockSubLevelLiftProvider provider) {
                            Direction normal = provider.sable$getNormal(state);
                            providers.add(new BlockSubLevelLiftProvider.LiftProviderContext(pos, state,
                                    new Vector3d(normal.getStepX(), normal.getStepY(), normal.getStepZ())));
                        }
                    }
                }
            }
        }
        return providers;
    }
}
