// Stand-in for NeoForge's NetworkRegistry: only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Keeps each payload type's codec and handler, per direction, and carries payloads in-process:
 * the stand-in host has one connection, between the local client player and its server player.
 */
public final class NetworkRegistry {
    /** One registered payload type in one direction. */
    public record Registration(
            CustomPacketPayload.Type<?> type,
            StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler,
            String version) {
    }

    private static final Map<ResourceLocation, Registration> TO_SERVER = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Registration> TO_CLIENT = new LinkedHashMap<>();
    private static Player clientPlayer;
    private static ServerPlayer serverPlayer;

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean toServer, String version) {
        Map<ResourceLocation, Registration> table = toServer ? TO_SERVER : TO_CLIENT;
        if (table.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + (toServer ? "to server" : "to client"));
        }
        // The version is stored but never compared; NeoForge checks it against the other side's
        // version when connecting.
        table.put(type.id(), new Registration(type, codec, handler, version));
    }

    public static Map<ResourceLocation, Registration> getServerbound() {
        return Collections.unmodifiableMap(TO_SERVER);
    }

    public static Map<ResourceLocation, Registration> getClientbound() {
        return Collections.unmodifiableMap(TO_CLIENT);
    }

    /** Opens the host's one connection (both null closes it). */
    public static void connect(Player client, ServerPlayer server) {
        clientPlayer = client;
        serverPlayer = server;
    }

    public static ServerPlayer connectedServerPlayer() {
        return serverPlayer;
    }

    /** Sends from the client to the server player of the connection; false when not connected. */
    public static boolean sendToServer(CustomPacketPayload payload) {
        return deliver(TO_SERVER, payload, serverPlayer, "server");
    }

    /** Sends to the client of the given server player; false when that player has no client here. */
    public static boolean sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        if (target == null || target != serverPlayer) return false;
        return deliver(TO_CLIENT, payload, clientPlayer, "client");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean deliver(Map<ResourceLocation, Registration> table, CustomPacketPayload payload, Player receiver, String side) {
        ResourceLocation id = payload.type().id();
        Registration registration = table.get(id);
        if (registration == null) {
            throw new IllegalStateException("Payload " + id + " is not registered to be sent to the " + side);
        }
        // The payload crosses as bytes, as on a real connection, with the server's registries.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(server != null ? server.registryAccess() : RegistryAccess.EMPTY);
        StreamCodec codec = registration.codec();
        codec.encode(buffer, payload);
        CustomPacketPayload received = (CustomPacketPayload) codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        }
        if (receiver == null) return false;
        IPayloadContext context = new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                // Runs the work at once on the calling thread; NeoForge queues it for the main
                // thread instead.
                try {
                    work.run();
                    return CompletableFuture.completedFuture(null);
                } catch (RuntimeException e) {
                    return CompletableFuture.failedFuture(e);
                }
            }
        };
        ((IPayloadHandler) registration.handler()).handle(received, context);
        return true;
    }
}
