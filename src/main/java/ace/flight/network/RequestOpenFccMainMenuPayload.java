/*
 * Payload under the open_fcc_main_menu id holding a single container id. write and read exchange
 * that id as one varint. Construction, including decoding, throws for negative ids.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestOpenFccMainMenuPayload(int containerId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestOpenFccMainMenuPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "open_fcc_main_menu")
        );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpenFccMainMenuPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    /**
     * Guard applies to both direct construction and read, so a received -3 fails decoding.
     */
    public RequestOpenFccMainMenuPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Layout is just one varint, which read mirrors.
        buffer.writeVarInt(this.containerId);
    }

    private static RequestOpenFccMainMenuPayload read(RegistryFriendlyByteBuf buffer) {
        return new RequestOpenFccMainMenuPayload(buffer.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
