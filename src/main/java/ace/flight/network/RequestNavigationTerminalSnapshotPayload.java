/*
 * Single-field payload requesting a navigation terminal snapshot for a container id. Encoding
 * writes the id as a varint, and decoding reads it back through the constructor. Because of that,
 * the non-negative rule holds for both locally built and received payloads.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestNavigationTerminalSnapshotPayload(int containerId)
    implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestNavigationTerminalSnapshotPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(
                "create_flight_control",
                "request_navigation_terminal_snapshot"
            )
        );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestNavigationTerminalSnapshotPayload>
        STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    /**
     * Throws IllegalArgumentException("negative_container_id") for values such as -5; zero passes.
     */
    public RequestNavigationTerminalSnapshotPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.containerId);
    }

    /**
     * Goes through the canonical constructor, so a negative decoded id aborts decoding.
     */
    private static RequestNavigationTerminalSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        return new RequestNavigationTerminalSnapshotPayload(buffer.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
