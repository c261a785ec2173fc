// Stand-in for Create AFN's AFNRemoteWakeService: only the members this mod calls.
package com.createafn.remote;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import com.createafn.api.channel.ChannelIdentity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Remembers, per server, where each long-signal endpoint is anchored (dimension, block and the
 * sub-level carrying it), so it can be woken while its chunk is unloaded.
 */
public class AFNRemoteWakeService {
    private static final Map<MinecraftServer, RemoteDirectoryData> DIRECTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private AFNRemoteWakeService() {
    }

    /**
     * Anchors the endpoint at the block. A sub-level that is loaded has no saved storage pointer;
     * the pointer is only set for sub-levels held in storage.
     */
    public static void register(ServerLevel level, BlockPos pos, ChannelIdentity identity) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        RemoteDirectoryData data = DIRECTORIES.computeIfAbsent(level.getServer(), server -> new RemoteDirectoryData());
        synchronized (data) {
            data.endpoints.put(new EndpointKey(identity.deviceId(), identity.channelId()), new EndpointEntry(level.dimension(),
                    pos.immutable(), subLevel == null || subLevel.isRemoved() ? null : subLevel.getUniqueId(), null));
        }
    }

    public static void unregister(MinecraftServer server, ChannelIdentity identity) {
        RemoteDirectoryData data = existingDirectory(server);
        if (data == null) return;
        synchronized (data) {
            data.endpoints.remove(new EndpointKey(identity.deviceId(), identity.channelId()));
        }
    }

    /** The server's directory, or null before any endpoint was registered there. */
    private static RemoteDirectoryData existingDirectory(MinecraftServer server) {
        return DIRECTORIES.get(server);
    }

    static final class RemoteDirectoryData {
        private final Map<EndpointKey, EndpointEntry> endpoints = new HashMap<>();
    }

    record EndpointKey(UUID deviceId, UUID channelId) {
    }

    record EndpointEntry(ResourceKey<Level> dimension, BlockPos controllerPos, UUID physicalStructureId,
            StoragePointer physicalStoragePointer) {
    }

    /** Where a held sub-level is saved: the holding chunk and its slot there. */
    public record StoragePointer(ChunkPos chunkPos, short storageIndex, short subLevelIndex) {
    }
}
