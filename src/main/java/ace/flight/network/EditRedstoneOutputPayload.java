/*
 * Carries an edit to one redstone output row: container id, session UUID, an action code and a
 * row. Two inline lambdas form the codec and must agree on field order and encoding, with
 * container id and action as VarInts and row as a fixed four-byte int. No value field is sent and
 * nothing is range-checked here.
 */
package ace.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EditRedstoneOutputPayload(int containerId, UUID session, int action, int row)
        implements CustomPacketPayload {
    public static final Type<EditRedstoneOutputPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "edit_redstone_output")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, EditRedstoneOutputPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeVarInt(value.containerId);
                        buf.writeUUID(value.session);
                        buf.writeVarInt(value.action);
                        // A fixed int keeps negative rows at four bytes; readInt on the reading
                        // side must stay paired with this.
                        buf.writeInt(value.row);
                    },
                    buf -> new EditRedstoneOutputPayload(
                            buf.readVarInt(),
                            buf.readUUID(),
                            buf.readVarInt(),
                            buf.readInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
