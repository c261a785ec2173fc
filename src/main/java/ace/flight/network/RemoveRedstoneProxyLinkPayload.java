/*
 * Network message asking for one redstone proxy link to be removed, identified by container id,
 * proxy UUID and target offset. It also carries the revision the sender expects. STREAM_CODEC
 * routes encoding to write and decoding to read, which must keep one field order: varint container
 * id, UUID, long revision, block position. Decoded values pass through the compact constructor, so
 * a null proxy id or offset fails at construction.
 */
package ace.flight.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RemoveRedstoneProxyLinkPayload(
    int containerId,
    UUID proxyId,
    long expectedRevision,
    BlockPos targetOffset
) implements CustomPacketPayload {
    /**
     * Both sides must register this create_flight_control id for the payload to be routed.
     */
    public static final CustomPacketPayload.Type<RemoveRedstoneProxyLinkPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_flight_control",
            "remove_redstone_proxy_link"
        ));

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveRedstoneProxyLinkPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    public RemoveRedstoneProxyLinkPayload {
        // Reassigning the checked value keeps the record from ever holding null for these two
        // components.
        proxyId = Objects.requireNonNull(proxyId, "proxyId");
        targetOffset = Objects.requireNonNull(targetOffset, "targetOffset");
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Order must mirror read, since the buffer carries no field tags.
        buf.writeVarInt(this.containerId);
        buf.writeUUID(this.proxyId);
        buf.writeLong(this.expectedRevision);
        buf.writeBlockPos(this.targetOffset);
    }

    private static RemoveRedstoneProxyLinkPayload read(RegistryFriendlyByteBuf buf) {
        return new RemoveRedstoneProxyLinkPayload(
            buf.readVarInt(),
            buf.readUUID(),
            buf.readLong(),
            buf.readBlockPos()
        );
    }
}
