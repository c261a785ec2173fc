/*
 * Single-field payload requesting a navigation profile builder snapshot for one container id. The
 * id travels as one varint. read rebuilds the record through the canonical constructor, so a
 * negative id arriving on the wire throws during decoding instead of yielding a payload.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestNavigationProfileBuilderSnapshotPayload(int containerId)
    implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestNavigationProfileBuilderSnapshotPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(
                "create_flight_control",
                "request_navigation_profile_builder_snapshot"
            )
        );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestNavigationProfileBuilderSnapshotPayload>
        STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    /**
     * For example, -1 throws IllegalArgumentException with message negative_container_id, while 0
     * and above are accepted.
     */
    public RequestNavigationProfileBuilderSnapshotPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A varint keeps small ids short; values 0 to 127 take one byte.
        buffer.writeVarInt(this.containerId);
    }

    private static RequestNavigationProfileBuilderSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        return new RequestNavigationProfileBuilderSnapshotPayload(buffer.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
