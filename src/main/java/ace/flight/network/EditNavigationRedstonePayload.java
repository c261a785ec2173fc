/*
 * Carries an edit to one navigation redstone row: container id, session UUID, an action code, a
 * row and a value. The codec is two inline lambdas that must list the fields in the same order and
 * with matching encodings, VarInts for container id and action and fixed ints for row and value.
 * No range checks are made here on action, row or value.
 */
package ace.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EditNavigationRedstonePayload(int containerId, UUID session, int action, int row, int value)
        implements CustomPacketPayload {
    public static final Type<EditNavigationRedstonePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "edit_navigation_redstone")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, EditNavigationRedstonePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeVarInt(value.containerId);
                        buf.writeUUID(value.session);
                        buf.writeVarInt(value.action);
                        // Row and value use fixed four-byte ints, so a negative number costs four
                        // bytes instead of the five a negative VarInt needs; the reader must use
                        // readInt to match.
                        buf.writeInt(value.row);
                        buf.writeInt(value.value);
                    },
                    buf -> new EditNavigationRedstonePayload(
                            buf.readVarInt(),
                            buf.readUUID(),
                            buf.readVarInt(),
                            buf.readInt(),
                            buf.readInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
