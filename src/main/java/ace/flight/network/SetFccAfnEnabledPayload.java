/*
 * Carries an enabled flag keyed by a container id and an expected configuration revision rather
 * than by a block position. The compact constructor rejects a negative id or revision, and because
 * read builds the record through that constructor, the same check applies to decoded data.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccAfnEnabledPayload(int containerId, int expectedConfigRevision, boolean enabled)
    implements CustomPacketPayload {
    public static final Type<SetFccAfnEnabledPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_afn_enabled")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAfnEnabledPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAfnEnabledPayload::write, SetFccAfnEnabledPayload::read);

    /**
     * containerId is checked before expectedConfigRevision, so when both are negative the
     * exception message is negative_container_id.
     */
    public SetFccAfnEnabledPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
        if (expectedConfigRevision < 0) {
            throw new IllegalArgumentException("negative_expected_config_revision");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.containerId);
        buffer.writeVarInt(this.expectedConfigRevision);
        buffer.writeBoolean(this.enabled);
    }

    /**
     * A negative VarInt in the buffer, for example -1, reaches the constructor and throws
     * IllegalArgumentException during decoding instead of producing a payload.
     */
    private static SetFccAfnEnabledPayload read(RegistryFriendlyByteBuf buffer) {
        return new SetFccAfnEnabledPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
