/*
 * Carries an infinite-range flag addressed by container id and expected configuration revision.
 * Every construction, local or through read, checks that both ints are non-negative, and write and
 * read fix a three-field layout of two VarInts and a boolean.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccAfnInfiniteRangePayload(
    int containerId,
    int expectedConfigRevision,
    boolean infiniteRange
) implements CustomPacketPayload {
    public static final Type<SetFccAfnInfiniteRangePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_afn_infinite_range")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAfnInfiniteRangePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAfnInfiniteRangePayload::write, SetFccAfnInfiniteRangePayload::read);

    /**
     * Zero passes both checks. Only values below zero throw, and the message names the first field
     * that fails.
     */
    public SetFccAfnInfiniteRangePayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
        if (expectedConfigRevision < 0) {
            throw new IllegalArgumentException("negative_expected_config_revision");
        }
    }

    /**
     * Non-negative VarInts under 128 encode in one byte each, so id 3, revision 5 and flag true
     * make a three-byte body.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.containerId);
        buffer.writeVarInt(this.expectedConfigRevision);
        buffer.writeBoolean(this.infiniteRange);
    }

    /**
     * Decoding goes through the validating constructor, so a buffer whose first VarInt is negative
     * throws IllegalArgumentException rather than yielding a record.
     */
    private static SetFccAfnInfiniteRangePayload read(RegistryFriendlyByteBuf buffer) {
        return new SetFccAfnInfiniteRangePayload(
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readBoolean()
        );
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
