/*
 * Sends a redstone output editor snapshot tagged with a container id as a custom packet payload.
 * The codec writes the id as a varint and then hands the buffer to the snapshot's own `write`;
 * decoding reads the id and calls `RedstoneOutputEditorSnapshot.read` in the same order.
 */
package ace.flight.network;

import ace.flight.redstone.output.RedstoneOutputEditorSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncRedstoneOutputPayload(
        int containerId,
        RedstoneOutputEditorSnapshot snapshot
) implements CustomPacketPayload {
    public static final Type<SyncRedstoneOutputPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_redstone_output")
    );

    /**
     * Within the constructor call the arguments are evaluated left to right, so the varint is
     * always read before the snapshot, matching the encoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRedstoneOutputPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.containerId);
                payload.snapshot.write(buf);
            },
            buf -> new SyncRedstoneOutputPayload(
                    buf.readVarInt(),
                    RedstoneOutputEditorSnapshot.read(buf)
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
