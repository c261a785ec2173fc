/*
 * Carries a client request to capture, replace or delete one AFN channel entry of a profile
 * builder: container id, two expected revisions, a slot index from -1 to 7, a channel name and a
 * delete flag. The compact constructor checks every record built, so decoded packets are checked
 * by the same code as locally created ones. write and read are bound into STREAM_CODEC and must
 * keep the same field order.
 */
package ace.flight.network;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CaptureNavigationProfileBuilderAfnChannelPayload(
        int containerId,
        long expectedConfigRevision,
        int expectedProbeRevision,
        int replaceIndex,
        String channelName,
        boolean delete
) implements CustomPacketPayload {
    public static final Type<CaptureNavigationProfileBuilderAfnChannelPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "capture_navigation_profile_builder_afn_channel")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CaptureNavigationProfileBuilderAfnChannelPayload> STREAM_CODEC =
            StreamCodec.ofMember(CaptureNavigationProfileBuilderAfnChannelPayload::write, CaptureNavigationProfileBuilderAfnChannelPayload::read);

    public CaptureNavigationProfileBuilderAfnChannelPayload {
        // Because read goes through this constructor, a packet with out-of-range numbers fails
        // here with IllegalArgumentException instead of yielding a record.
        if (containerId < 0 || expectedConfigRevision < 0 || expectedProbeRevision < 0 || replaceIndex < -1 || replaceIndex >= 8) {
            throw new IllegalArgumentException("invalid_afn_capture_request");
        }
        Objects.requireNonNull(channelName, "channelName");
        // The limit counts UTF-8 bytes, not characters: 50 three-byte characters make 150 bytes
        // and are rejected.
        if (channelName.getBytes(StandardCharsets.UTF_8).length > 128) {
            throw new IllegalArgumentException("afn_channel_name_too_long");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarLong(expectedConfigRevision);
        buffer.writeVarInt(expectedProbeRevision);
        // Shifting by one keeps the wire value non-negative (0 to 8), so -1 is sent as 0; read
        // subtracts the one back before the constructor checks the range.
        buffer.writeVarInt(replaceIndex + 1);
        buffer.writeUtf(channelName, 128);
        buffer.writeBoolean(delete);
    }

    private static CaptureNavigationProfileBuilderAfnChannelPayload read(RegistryFriendlyByteBuf buffer) {
        return new CaptureNavigationProfileBuilderAfnChannelPayload(
                buffer.readVarInt(),
                buffer.readVarLong(),
                buffer.readVarInt(),
                buffer.readVarInt() - 1,
                buffer.readUtf(128),
                buffer.readBoolean()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
