/*
 * Payload under the request_redstone_proxy_editor_snapshot id that carries a container id as a
 * single varint. write and read form a one-field round trip. No constructor check exists, so any
 * int value, negatives included, decodes as sent.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestRedstoneProxyEditorSnapshotPayload(int containerId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestRedstoneProxyEditorSnapshotPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_flight_control",
            "request_redstone_proxy_editor_snapshot"
        ));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRedstoneProxyEditorSnapshotPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    private void write(RegistryFriendlyByteBuf buffer) {
        // Only field on the wire; read must take exactly one varint back.
        buffer.writeVarInt(this.containerId);
    }

    private static RequestRedstoneProxyEditorSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        return new RequestRedstoneProxyEditorSnapshotPayload(buffer.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
