/*
 * Carries an approach distance for the block at pos as a whole number of meters. write and read,
 * bound through STREAM_CODEC, fix the layout as a packed position followed by a VarInt.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccApproachDistancePayload(BlockPos pos, int meters) implements CustomPacketPayload {
    public static final Type<SetFccApproachDistancePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_approach_distance"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccApproachDistancePayload> STREAM_CODEC = StreamCodec.ofMember(SetFccApproachDistancePayload::write, SetFccApproachDistancePayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // meters holds whole numbers only. For example, 40 encodes as a single VarInt byte, while
        // 300 needs two because it exceeds 127.
        buf.writeVarInt(this.meters);
    }

    private static SetFccApproachDistancePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccApproachDistancePayload(buf.readBlockPos(), buf.readVarInt());
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
