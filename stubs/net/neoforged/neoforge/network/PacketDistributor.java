// Stand-in for NeoForge's PacketDistributor: only the members this mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToClient(player, more);
    }

    /** Sends to every player in the level within the radius of the point, except the excluded one. */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Only the host's one connected server player can receive here, while NeoForge sends to
        // every player in the level within the radius.
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        if (player == null || player == excluded || player.level() != level
                || player.distanceToSqr(x, y, z) > radius * radius) {
            return;
        }
        sendToPlayer(player, payload, payloads);
    }
}
