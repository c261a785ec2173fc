// Stand-in for Minecraft's ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The players of the server that are in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                result.add(player);
            }
        }
        return result;
    }

    Iterable<LevelChunk> chunks() {
        return loadedChunks();
    }

    /** One game tick: time moves on and every block entity's ticker runs. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // This tick only advances game time and runs block-entity tickers, and ignores
        // hasTimeLeft; Minecraft's level tick also handles weather, chunks, entities and scheduled
        // ticks.
        gameTime++;
        tickBlockEntities();
    }
}
