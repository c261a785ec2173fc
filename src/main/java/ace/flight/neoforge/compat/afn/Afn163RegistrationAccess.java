/*
 * Reads saved endpoint registrations from the create_afn mod's remote wake service through
 * reflection, and only when that mod's version is exactly 1.6.3. installed checks the version and
 * loads the classes. inspect checks each member's type and opens it. find then looks up one
 * channel identity's entry on the server thread and copies it into plain records.
 * Registration.originalMayExist consults Sable sub-level storage to judge whether the registered
 * structure could still be present, answering true whenever it cannot tell.
 */
package ace.flight.neoforge.compat.afn;

import com.createafn.api.channel.ChannelIdentity;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

final class Afn163RegistrationAccess {
    /**
     * Plain copy of the entry's storage pointer (chunk plus storage and sub-level indices), so no
     * reflected AFN object leaves find.
     */
    record Pointer(ChunkPos chunk, short storage, short subLevel) {
    }
    /**
     * physicalStructure and pointer may be null, and position is an immutable copy taken in find.
     */
    record Registration(ServerLevel level, BlockPos position, UUID physicalStructure, Pointer pointer) {
        boolean originalMayExist() {
            // Without a structure id, the only evidence is the registered chunk. If it is not
            // loaded the original may still be there, and if it is loaded this returns false.
            if (physicalStructure == null) {
                return !level.hasChunkAt(position);
            }
            try {
                // Fail open: whenever the sub-level storage cannot be read or is inconclusive,
                // the original is assumed to possibly exist.
                ServerSubLevelContainer sublevels = SubLevelContainer.getContainer(level);
                if (sublevels == null) {
                    return true;
                } else if (sublevels.getSubLevel(physicalStructure) != null) {
                    return true;
                }
                final SubLevelHoldingChunkMap held = sublevels.getHoldingChunkMap();
                // A structure currently held in a holding chunk counts as present. Without a saved
                // pointer, nothing further can be checked.
                if (held.getHoldingSubLevel(physicalStructure) != null) {
                    return true;
                } else if (pointer == null) {
                    return true;
                }
                final SavedSubLevelPointer saved = new SavedSubLevelPointer(pointer.storage(), pointer.subLevel());
                // A holding chunk that cannot be loaded counts as unknown, so the answer stays
                // true.
                final SubLevelHoldingChunk chunk = held.getStorage().attemptLoadHoldingChunk(pointer.chunk());
                if (chunk == null) {
                    return true;
                } else if (!chunk.getSubLevelPointers().contains(saved)) {
                    return false;
                }
                final SubLevelData current = held.getStorage().attemptLoadSubLevel(pointer.chunk(), saved);
                // When the slot loads, it must carry the same uuid, and a different uuid returns
                // false. An unreadable slot still answers true.
                return current == null || physicalStructure.equals(current.uuid());
            } catch (final RuntimeException | LinkageError unavailable) {
                return true;
            }
        }
    }

    /**
     * Reflected handles into the AFN classes, resolved and checked once by inspect and then reused
     * by every find call.
     */
    private final Method directory;
    private final Constructor<?> key;
    private final Field endpoints;
    private final Field dimension;
    private final Field position;
    private final Field physicalStructure;
    private final Field pointer;
    private final Method pointerChunk;
    private final Method pointerStorage;
    private final Method pointerSubLevel;

    private Afn163RegistrationAccess(
        Method directory,
        Constructor<?> key,
        Field endpoints,
        Field dimension,
        Field position,
        Field physicalStructure,
        Field pointer
    ) throws ReflectiveOperationException {
        this.directory = directory;
        this.key = key;
        this.endpoints = endpoints;
        this.dimension = dimension;
        this.position = position;
        this.physicalStructure = physicalStructure;
        this.pointer = pointer;
        // The pointer field's type must offer chunkPos, storageIndex and subLevelIndex with
        // exactly these return types. Any mismatch throws here, so installed returns null instead
        // of find failing later.
        pointerChunk = pointer.getType().getMethod("chunkPos");
        pointerStorage = pointer.getType().getMethod("storageIndex");
        pointerSubLevel = pointer.getType().getMethod("subLevelIndex");
        if (pointerChunk.getReturnType() != ChunkPos.class
            || pointerStorage.getReturnType() != short.class
            || pointerSubLevel.getReturnType() != short.class) {
            throw new NoSuchMethodException("AFN pointer ABI");
        }
    }

    static Afn163RegistrationAccess installed() {
        // Only the exact version string 1.6.3 is accepted. An absent mod or any other version
        // returns null without loading any AFN class.
        final boolean exact = ModList.get().getModContainerById("create_afn")
            .map(mod -> mod.getModInfo().getVersion().toString().equals("1.6.3"))
            .orElse(false);
        if (!exact) {
            return null;
        }
        try {
            final Class<?> service = Class.forName("com.createafn.remote.AFNRemoteWakeService");
            final Class<?> data = Class.forName("com.createafn.remote.AFNRemoteWakeService$RemoteDirectoryData");
            final Class<?> key = Class.forName("com.createafn.remote.AFNRemoteWakeService$EndpointKey");
            final Class<?> entry = Class.forName("com.createafn.remote.AFNRemoteWakeService$EndpointEntry");
            return inspect(service, data, key, entry);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
            LogUtils.getLogger().warn("CFC AFN 1.6.3 saved-anchor recovery unavailable", error);
            return null;
        }
    }

    /**
     * Takes the four classes as arguments, so the member checks do not depend on loading them by
     * name.
     */
    static Afn163RegistrationAccess inspect(Class<?> service, Class<?> data, Class<?> keyClass, Class<?> entry)
        throws ReflectiveOperationException {
        final Method directory = service.getDeclaredMethod("existingDirectory", MinecraftServer.class);
        // find invokes this method with a null receiver, so it must be static, and it must return
        // the directory data class itself.
        if (directory.getReturnType() != data) {
            throw new NoSuchMethodException("AFN directory return type");
        }
        directory.setAccessible(true);
        final Constructor<?> key = keyClass.getDeclaredConstructor(UUID.class, UUID.class);
        key.setAccessible(true);
        final Field pointer = entry.getDeclaredField("physicalStoragePointer");
        pointer.setAccessible(true);
        return new Afn163RegistrationAccess(
            directory,
            key,
            field(data, "endpoints", Map.class),
            field(entry, "dimension", ResourceKey.class),
            field(entry, "controllerPos", BlockPos.class),
            field(entry, "physicalStructureId", UUID.class),
            pointer
        );
    }

    /**
     * The declared type must equal the expected class exactly, so a subtype or any other type is
     * rejected.
     */
    private static Field field(Class<?> owner, String name, Class<?> type) throws ReflectiveOperationException {
        final Field field = owner.getDeclaredField(name);
        if (field.getType() != type) {
            throw new NoSuchFieldException(owner.getName() + "." + name);
        }
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    Registration find(ServerLevel launcher, ChannelIdentity identity) {
        // Reading AFN's saved directory from any thread other than the server's main thread is
        // refused outright.
        if (!launcher.getServer().isSameThread()) {
            throw new IllegalStateException("afn_not_server_main_thread");
        }
        try {
            // A null directory and a missing key both return null, meaning no registration was
            // found.
            final Object data = directory.invoke(null, launcher.getServer());
            if (data == null) {
                return null;
            }
            // The endpoints map is keyed by an EndpointKey built from the identity's device id and
            // channel id, so the lookup depends on that key class's equality.
            final Object host = ((Map<?, ?>) endpoints.get(data))
                .get(key.newInstance(identity.deviceId(), identity.channelId()));
            if (host == null) {
                return null;
            }
            final ResourceKey<Level> dimensionKey = (ResourceKey<Level>) dimension.get(host);
            final ServerLevel level = launcher.getServer().getLevel(dimensionKey);
            // An entry that names a dimension this server does not have is an error, not a miss.
            if (level == null) {
                throw new IllegalArgumentException("afn_registered_dimension_unavailable");
            }
            final Object value = pointer.get(host);
            // The pointer is read through the checked accessors, and the boxed shorts are unboxed
            // into the record. A null pointer stays null.
            final Pointer copy = value == null ? null : new Pointer(
                (ChunkPos) pointerChunk.invoke(value),
                (Short) pointerStorage.invoke(value),
                (Short) pointerSubLevel.invoke(value)
            );
            return new Registration(
                level,
                ((BlockPos) position.get(host)).immutable(),
                (UUID) physicalStructure.get(host),
                copy
            );
        } catch (final ReflectiveOperationException error) {
            throw new IllegalArgumentException("afn_registration_lookup_unavailable", error);
        }
    }
}
