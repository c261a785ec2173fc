/*
 * Payload under the open_fcc_afn_config id that carries only a container id as a varint. The
 * compact constructor rejects negative ids. Since read builds through that constructor, the check
 * also runs on every received packet.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestOpenFccAfnConfigPayload(int containerId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestOpenFccAfnConfigPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "open_fcc_afn_config")
        );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpenFccAfnConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    /**
     * -1 throws negative_container_id; 0 and positive ids are kept unchanged.
     */
    public RequestOpenFccAfnConfigPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Single varint body; read must consume exactly this one value.
        buffer.writeVarInt(this.containerId);
    }

    private static RequestOpenFccAfnConfigPayload read(RegistryFriendlyByteBuf buffer) {
        return new RequestOpenFccAfnConfigPayload(buffer.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
